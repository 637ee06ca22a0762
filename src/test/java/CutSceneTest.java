import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The cut-scene (mode 0x3004, script 151) between the controls page and the race: it plays, and FIRE/5 skips it. */
public class CutSceneTest {
    LeMansMidletMerged m;

    @After
    public void stop() throws Exception {
        Emu.stop(m);
    }

    @Test
    public void cutScenePlaysIntoTheRaceOrIsSkipped() throws Exception {
        m = Race.toMenu();
        GameScreen g = Emu.screen(m);
        for (int skip = 0; skip < 2; skip++) {
            Race.tap(m, -5);                // New game, the first car, the controls
            Race.tap(m, -5);
            Race.tap(m, -5);
            assertTrue(Emu.waitMode(g, 0x20003004, 20000));
            assertTrue(Race.shows(() -> GameScreen.activeElements, g.getMessage(180), 2000));
            if (skip == 0) {                // the script runs 3.5 s, then the race
                assertFalse(Emu.waitMode(g, 0x20003000, 2000));
                assertTrue(Emu.waitMode(g, 0x20003000, 5000));
                Race.tap(m, -7);            // pause menu, Quit race: the main menu
                assertTrue(Emu.waitMode(g, 0x20002000 | 276, 3000));
                Race.tap(m, -2);
                Race.tap(m, -2);
                Race.tap(m, -5);
                assertTrue(Emu.waitMode(g, 0x20002000 | 180, 5000));
            } else {
                Emu.press(m, '5');
                assertTrue(Emu.waitMode(g, 0x20003000, 1500));
            }
        }
    }
}
