/*
 * Forces a game over by leaving one second on the race clock, then checks the time-up message,
 * which counters the reset clears or keeps, and the return to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 14: the seconds left reach 0: a game-over message, the progress reset, then the main menu. */
public class GameOverTest {
    LeMansMidletMerged m;

    @After
    public void stop() throws Exception {
        Emu.stop(m);
    }

    @Test
    public void timeUpEndsTheGame() throws Exception {
        m = Race.toMenu();
        GameScreen g = Emu.screen(m);
        Race.newRace(m);
        int[] c = GameScreen.counters;
        synchronized (g) {
            c[2] = 3;                       // some progress
            c[13] = 7;
            // Tens 0 and ones 1 make one second, so the clock runs out well inside the 5 s wait
            // below.
            GameScreen.timeLeftTens = 0;        // 1 second left
            GameScreen.timeLeftOnes = 1;
        }
        assertTrue(Emu.waitFor(() -> c[2] == 0, 5000));
        String shown = Race.texts(GameScreen.raceElements);
        boolean over = false;
        for (int id = 535; id <= 538; id++)
            over |= shown.contains(g.getMessage(id));
        assertTrue(shown, over);
        // The reset sets the position back to 12 and counter 14 to 90, but keeps the unlock bits
        // in counter 13.
        assertEquals(12, c[12]);
        assertEquals(90, c[14]);
        assertEquals(7, c[13]);
        assertEquals(0x20003000, g.mode);
        assertTrue(Emu.waitMode(g, 0x20002000 | 180, 20000));
        assertNull(GameScreen.raceElements);    // the race is over
    }
}
