import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

/** Jobs 1, 2 and 4: start-up with saves, the language menus, and moving through the menus. */
public class MenuTest {
    static final int MENU = 0x20002000 | 180;

    @Before
    public void fresh() {
        Emu.rms = new MemoryRecordStoreManager();
    }

    @After
    public void stop() throws Exception {
        Emu.stop(Steps.m);
    }

    @Test
    public void savedStartGoesStraightOnAndTheFlyByEndsInTheMenu() throws Exception {
        // As saveAll lays it out: 7 blocks; -1 settings with vibration off, 4 the language (French).
        byte[] save = { 0, 0, 0, 7, 0, 0, 0, 0, 0, 0, 0, 5, 1, 0, 0, 1, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 1, 1 };
        RecordStore rs = Emu.rms.openRecordStore("RSAD8", true);
        rs.addRecord(save, 0, save.length);
        rs.closeRecordStore();
        Steps.start();
        GameScreen g = Steps.g;
        Steps.question();
        assertEquals(0, g.blockId);                     // no language menu
        assertFalse(Steps.m.vibrateOn);
        assertTrue(Steps.texts().contains("|Oui|Non|"));
        Steps.press(-6);
        assertTrue(Emu.waitFor(() -> GameScreen.introStage == 3, 3000));
        Steps.press(-6);                                // the title shows whole, the fly-by starts
        // the fly-by runs 28 s; its clock is moved on to the last second
        assertTrue(Emu.waitFor(() -> {
            if (GameScreen.introStage == 5 && GameScreen.stageTimer < 27000) GameScreen.stageTimer = 27000;
            return g.mode == MENU;
        }, 5000));
        Steps.await(180);
        assertTrue(Steps.shows("Nouvelle partie"));
    }

    @Test
    public void languageMenusLoadTheStringsAndStoreTheChoice() throws Exception {
        Steps.start();
        assertTrue(Emu.waitMode(Steps.g, 0x20002000 | 148, 5000));
        assertEquals("Language|English|Français|Italiano|Deutsch|Español|Select|", Steps.texts());
        Steps.press(56, 56, -6);                        // Italiano
        Steps.toMenu(false);
        assertArrayEquals(new byte[] { 2 }, Emu.savedBlock(4));
        assertTrue(Steps.shows("Nuova partita"));
        Steps.press(-2, -2, -5, -2, -2, -5);            // options, language
        Steps.await(24);
        Steps.press(-2, -2, -2, -5);                    // Deutsch
        Steps.await(48);
        assertTrue(Steps.texts().startsWith("Optionen|Ton|"));
        assertArrayEquals(new byte[] { 3 }, Emu.savedBlock(4));
    }

    @Test
    public void keysMoveSelectGoBackAndScrollTheHelpPage() throws Exception {
        Steps.firstStart(false);
        GameScreen g = Steps.g;
        Steps.press(56, -2);
        assertEquals(2, g.blockArg);
        Steps.press(-1, 50, 50);                        // up from the first row wraps to the last
        assertEquals(4, g.blockArg);
        Steps.press(-2, -2, -2, -2, 53);                // help
        Steps.await(76);
        int[] l = GameScreen.menuElements, ids = g.menuLayout;
        assertEquals(0, l[ids[1] + 4]);                 // no up arrow, a down arrow
        assertEquals(1, l[ids[2] + 4]);
        Emu.key(Steps.m, -2, true);
        assertTrue(Emu.waitFor(() -> l[ids[2] + 4] == 0, 5000));
        Emu.key(Steps.m, -2, false);
        assertEquals(1, l[ids[1] + 4]);
        assertEquals(134 - l[ids[3] + 17], l[ids[3] + 11]);   // the text's end shows
        Steps.press(50);
        assertEquals(1, l[ids[2] + 4]);                 // 2 scrolls back up
        Steps.press(-7);
        Steps.await(180);
        Steps.press(-7);                                // no Back on the main menu
        assertEquals(MENU, g.mode);
    }
}
