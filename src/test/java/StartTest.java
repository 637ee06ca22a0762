import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

/** Job 1 and 2: the first start goes through the language menu, the attract screen and the title to the main menu. */
public class StartTest {
    LeMansMidletMerged midlet;
    GameScreen screen;

    @Before
    public void start() throws Exception {
        Emu.rms = new MemoryRecordStoreManager();
        midlet = Emu.start();
        screen = Emu.screen(midlet);
    }

    @After
    public void stop() throws Exception {
        Emu.stop(midlet);
    }

    @Test
    public void firstStartReachesTheMainMenu() throws Exception {
        assertTrue(Emu.waitMode(screen, 0x20002000 | 148, 5000));
        Emu.press(midlet, -5);
        assertTrue(Emu.waitMode(screen, 0x20003005, 8000));
        assertTrue(Emu.waitFor(() -> GameScreen.introStage == 1, 5000));
        Emu.press(midlet, -7);          // the sound question: no
        assertEquals(0, midlet.getSetting(0));
        assertTrue(Emu.waitFor(() -> GameScreen.introStage == 3, 2000));
        Emu.press(midlet, -6);          // the title shows whole
        Emu.press(midlet, -6);          // then the main menu
        assertTrue(Emu.waitMode(screen, 0x20002000 | 180, 3000));
        assertArrayEquals(new byte[] { 0 }, Emu.savedBlock(4));
    }
}
