import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: New game, the car grid, the controls page and the cut-scene lead to the race, saved at its start. */
public class NewRaceTest extends RaceFixture {
    @Test
    public void newRaceStartsTwelfthAtTheStageHour() throws Exception {
        Emu.press(m, -5);                       // New game
        menu(216);
        Emu.press(m, -4);
        Emu.press(m, -4);                       // car 3 is locked: FIRE does nothing
        assertEquals(2, g.blockArg);
        Emu.press(m, -5);
        assertEquals(0x20002000 | 216, g.mode);
        Emu.press(m, -3);
        Emu.press(m, -5);                       // car 2
        menu(204);
        assertEquals(1, GameScreen.counters[1]);
        Emu.press(m, -5);
        assertTrue(Emu.waitMode(g, 0x20003004, 10000));
        int[] s = slot(0);                      // saved at the stage start
        assertEquals(1, s[1]);
        assertEquals(12, s[12]);
        assertEquals(90, s[14]);
        Emu.press(m, -5);
        assertTrue(Emu.waitFor(() -> hud().equals("00:00 90 12/14"), 3000));
        assertEquals("Go!", message());
    }
}
