/*
 * Checks start-up, key, mode, settings, save-record, image and string rules by calling the midlet
 * and screen directly. Each test gets a fresh in-memory record store, so the game stops at the
 * language menu, block 148. The game thread is stopped there, so calls from the test run alone and
 * the loop cannot undo them.
 */
import static org.junit.Assert.*;

import java.util.zip.Deflater;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

/** The rules the start-up, menu and settings jobs rest on, with the game loop stopped at the language menu. */
public class RulesTest {
    LeMansMidletMerged m;
    GameScreen g;

    @Before
    public void start() throws Exception {
        Emu.rms = new MemoryRecordStoreManager();
        m = Emu.start();
        g = Emu.screen(m);
        assertTrue(Emu.waitMode(g, 0x20002000 | 148, 5000));
        g.stopThread();
        Thread.sleep(100);                              // the loop ends its last pass
    }

    @After
    public void stop() throws Exception {
        Emu.stop(m);
    }

    /**
     * Feeds the codes to handleKeyPress one by one, in order.
     */
    void keys(int... codes) {
        for (int k : codes) g.handleKeyPress(k);
    }

    @Test
    public void keyMasksAndSequences() {
        // One key can set several bits: FIRE (-5) sets 0x300000, and '*' sets bits 10 and 22.
        assertEquals(0x300000, g.getKeyMask(-5));
        assertEquals(1 << 10 | 1 << 22, g.getKeyMask(42));
        assertEquals(0x8000, g.getKeyMask(-6));
        g.clearKeys();
        // UP (-1, bit 0x40000) and '8' (56, bit 0x100) are pressed, then UP is released.
        keys(-1, 56);
        g.handleKeyRelease(-1);
        assertEquals(0x40100, g.heldKeys);              // a release counts at the next tick
        assertEquals(0x40000, g.releasedKeys);
        keys(-3, 42, 56, 54, 53, 54, 50, 53);           // *865625 after a key that is no digit
        assertEquals(1, g.flags);
        keys(42, 54, 51, -3, 57, 56);                   // *63, LEFT, 98
        // LEFT broke the sequence, so no new bit is set.
        assertEquals(1, g.flags);
        keys(-3, 42, 54, 51, 57, 56);                   // *6398
        assertEquals(3, g.flags);
        // The bits build up: 1, then 3, then 0x43; this sequence counts without a leading '*'.
        keys(52, 51, 50, 55, 52, 51, 50, 55);           // 43274327
        assertEquals(0x43, g.flags);
    }

    @Test
    public void modeBitsAndTheReadyFlag() {
        g.flags = 1;
        g.setMode(0x20001004);
        assertEquals(0x1004, g.mode);                   // flag bits are dropped
        assertEquals(0, g.flags);                       // key sequences end with the screen
        // Only the low mode bits change, 4 to 2, and the mode before is kept in previousMode.
        g.setModeBits(2);
        assertEquals(0x1002, g.mode);
        assertEquals(0x1004, g.previousMode);
        g.setEnabled(false);
        // reset sets the 0x20000000 bit again, which getMode reports, and turns the screen back
        // on.
        g.reset();
        assertEquals(0x20001002, g.getMode());
        assertTrue(g.enabled);
    }

    @Test
    public void settingsExcludeEachOtherAndAreBlockMinusOne() {
        assertSame(m.settings, m.getBlock(-1));         // so setSetting reaches saveAll
        // Turning one of settings 0 and 1 on turns the other off; setting 0 drives soundOn and
        // setting 1 drives altSoundOn.
        m.setSetting(1, 1);
        m.setSetting(0, 1);
        assertEquals(0, m.getSetting(1));
        assertTrue(m.soundOn && !m.altSoundOn);
        m.setSetting(1, 1);
        assertEquals(0, m.getSetting(0));
        m.applySettings(new byte[] { 1, 1, 0, 1, 100 }); // both on: setting 0 wins
        assertArrayEquals(new byte[] { 1, 0, 0, 1, 100 }, m.settings);
        assertFalse(m.vibrateOn);
        assertEquals(1, m.toggledSetting(2, 0));
    }

    @Test
    public void saveAllWritesWhatLoadSaveDataReads() throws Exception {
        // saveAll writes one record, RSAD8, from the settings and the blocks; the expected array
        // pins its layout byte for byte, and loadSaveData must read the same record back.
        m.setSetting(2, 0);
        m.setBlock(-2, new byte[] { (byte) 200, 1 }, false);
        m.setBlock(4, new byte[] { 3 }, true);
        byte[] save = { 0, 0, 0, 7, 0, 0, 0, 2, (byte) 200, 1, 0, 0, 0, 5, 1, 0, 0, 1, 100, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 3 };
        assertArrayEquals(save, m.readRecord("RSAD8"));
        m.loadSaveData();
        assertEquals(456, g.cameraX3);
        assertArrayEquals(new byte[] { 3 }, m.getBlock(4));
        assertEquals(1, m.getSetting(0));
        assertFalse(m.vibrateOn);
    }

    @Test
    public void absentDataIsNullAndImagesBuildFromPackedRowsAndShrinks() {
        assertNull(LeMansMidletMerged.readBytes(6));    // in no pack and no loose file
        byte[] rows = { 0, 1, 0, 0, 0, 1 };             // 2x2, filter byte and two pixels a row
        // Packs the raw rows as a zlib stream; n is the number of packed bytes handed on.
        Deflater z = new Deflater();
        z.setInput(rows);
        z.finish();
        byte[] packed = new byte[64];
        int n = z.deflate(packed);
        byte[] palette = { 0, 0, 0, (byte) 255, 0, 0 };
        // Palette index 0 is black and 1 is red, so rows 1,0 and 0,1 give red, black / black, red
        // as opaque ARGB.
        Image png = GameScreen.makePngImage(2, 2, 8, packed, n, palette, 255, 1);
        int[] argb = new int[4];
        png.getRGB(argb, 0, 2, 0, 0, 2, 2);
        assertArrayEquals(new int[] { 0xFFFF0000, 0xFF000000, 0xFF000000, 0xFFFF0000 }, argb);
        Image[] frames = new Image[3];
        int[] offsets = new int[6];                     // the shrink takes all 4 pixels in a step
        assertEquals(3, g.scaleFrames(frames, offsets, 0, 4, 4, 4 << 8, 0, 3, new byte[16], palette, 0x80));
        // The last of the 3 frames is shrunk to one pixel wide.
        assertEquals(1, frames[2].getWidth());
        assertEquals(3, offsets[4]);
    }

    @Test
    public void stringsByLanguageWithFallbacks() {
        m.locale = "de-at";
        m.stringsPath = null;
        // Setting stringsPath to null and calling clearCache make the next getString choose the
        // strings file again for the new locale.
        m.clearCache();
        assertEquals("Zurück", m.getString(12));        // /sr_de.ini by the language part
        assertEquals("AUS", m.getString(603));
        assertNull(m.getString(99));
        m.setLanguage("fr");
        assertEquals("Retour", m.getString(12));
        for (int id = 430; id < 540; id++) m.getString(id);   // more than the cache holds
        // After the cache overflows, id 12 is read again with the same result.
        assertEquals("Retour", m.getString(12));
        assertEquals("Comet", m.getString(431));
        m.locale = "pt";
        m.stringsPath = null;
        m.clearCache();
        assertEquals("Back", m.getString(12));          // /sr.ini
    }
}
