import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 13: the clock reaches the stage's end: results, then the next stage; after the last stage, the ending. */
public class StageEndTest {
    LeMansMidletMerged m;

    @After
    public void stop() throws Exception {
        Emu.stop(m);
    }

    @Test
    public void stageEndShowsTheResultsAndLeadsOn() throws Exception {
        m = Race.toMenu();
        GameScreen g = Emu.screen(m);
        Race.newRace(m);
        Emu.press(m, -1);                   // throttle on
        assertTrue(Emu.waitFor(() -> GameScreen.segmentsPassed > 0, 5000));
        synchronized (g) {                  // 01:59 on the clock; stage 0 ends at 02:00
            GameScreen.clockHourOnes = 1;
            GameScreen.clockMinuteTens = 5;
            GameScreen.clockMinuteOnes = 9;
        }
        assertTrue(Emu.waitMode(g, 0x20002000 | 292, 5000));
        String shown = Race.texts(GameScreen.menuElements);
        int seg = GameScreen.segmentsPassed;
        assertTrue(shown, shown.contains(g.getMessage(411) + " 02:00\n"));
        assertTrue(shown, shown.contains(g.getMessage(413) + GameScreen.racePosition + "\n"));
        assertTrue(shown, shown.contains((seg * 503 >> 16) + " " + g.getMessage(414) + "\n"));
        assertTrue(shown, shown.contains(seg * 9 / GameScreen.trackRecords.length + " " + g.getMessage(415) + "\n"));
        assertEquals(1, GameScreen.counters[2]);
        Race.tap(m, -6);                    // Continue: stage 1, saved as it starts
        assertTrue(Emu.waitMode(g, 0x20003000, 20000));
        assertEquals(1, Race.saved(2));
        assertEquals(seg, Race.saved(4));
        assertEquals(2, GameScreen.clockHourOnes);

        synchronized (g) {
            GameScreen.counters[2] = 11;    // the last stage
        }
        Race.type(m, "*6398");
        assertTrue(Emu.waitMode(g, 0x20002000 | 292, 5000));
        assertEquals(14, GameScreen.counters[2]);
        Race.tap(m, -5);                    // FIRE runs the page's command too
        assertTrue(Emu.waitMode(g, 0x20003003, 20000));
    }
}
