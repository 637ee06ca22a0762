import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 18: the key sequences on the car grid and in a race (*6398 and *363 are in StageEndTest and EndingTest). */
public class KeySequenceTest {
    LeMansMidletMerged m;

    @After
    public void stop() throws Exception {
        Emu.stop(m);
    }

    @Test
    public void sequencesDoWhatTheyName() throws Exception {
        m = Race.toMenu();
        GameScreen g = Emu.screen(m);
        Race.tap(m, -5);
        assertTrue(Emu.waitMode(g, 0x20002000 | 216, 3000));
        Race.type(m, "*865625");            // all cars, offered once the grid is built again
        assertTrue(Emu.waitFor(() -> GameScreen.counters[13] == 4095, 2000));
        Race.tap(m, -7);
        assertTrue(Emu.waitMode(g, 0x20002000 | 180, 3000));
        Race.tap(m, -5);
        assertTrue(Emu.waitMode(g, 0x20002000 | 216, 3000));
        Race.tap(m, -2);                    // car 4, locked at first
        Race.tap(m, -5);
        assertTrue(Emu.waitMode(g, 0x20002000 | 204, 3000));
        assertEquals(4, GameScreen.counters[1]);
        Race.tap(m, -5);
        assertTrue(Emu.waitMode(g, 0x20003004, 20000));
        Race.tap(m, -5);
        assertTrue(Emu.waitMode(g, 0x20003000, 20000));

        String[] places = { "*34778", "*732663", "*84473" };
        for (int p = 3; p >= 1; p--) {
            Race.type(m, places[p - 1]);
            assertEquals(p, GameScreen.racePosition);
        }
        Race.type(m, "43274327");
        assertTrue(Race.shows(() -> GameScreen.raceElements, "Used: ", 1000));
        assertFalse(GameScreen.debugEnabled);
        Race.type(m, "37748666");
        assertTrue(Emu.waitFor(() -> GameScreen.debugEnabled, 1000));
        Race.type(m, "0");                  // the messages from 500 on
        assertTrue(Race.shows(() -> GameScreen.raceElements, g.getMessage(500), 1000));
        Race.type(m, "**");                 // back, round to 538
        assertTrue(Race.shows(() -> GameScreen.raceElements, g.getMessage(538), 1000));
    }
}
