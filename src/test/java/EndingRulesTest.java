import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the jobs, run on a game at the final text of the 24 hours (block 304). */
public class EndingRulesTest {
    static LeMansMidletMerged m;
    static GameScreen g;
    static int[] c = GameScreen.counters;

    @BeforeClass
    public static void start() throws Exception {
        m = Race.toMenu();
        g = Emu.screen(m);
        Race.newRace(m);
        Race.type(m, "*363");
        assertTrue(Emu.waitMode(g, 0x20003003, 20000));
        synchronized (g) {
            GameScreen.camX = -8;           // the pan's last step
        }
        assertTrue(Emu.waitMode(g, 0x20002000 | 304, 5000));
    }

    @AfterClass
    public static void stop() throws Exception {
        Emu.stop(m);
    }

    @Test
    public void soundReplacesTheLastAfterItsWaitOrWhenMoreUrgent() {
        synchronized (g) {
            GameScreen.currentSound = -1;
            GameScreen.currentSoundPriority = 50;
            GameScreen.frameCount = 10;
            g.playSoundIfDue(230, 60, 40);    // less urgent, its 40 frames not over
            assertEquals(-1, GameScreen.currentSound);
            g.playSoundIfDue(227, 25, 20);    // more urgent, 2 frames on
            assertEquals(227, GameScreen.currentSound);
            assertEquals(25, GameScreen.currentSoundPriority);
            assertEquals(0, GameScreen.frameCount);
            GameScreen.frameCount = 5;
            g.playSoundIfDue(228, 25, 30);    // as urgent, its wait not over
            assertEquals(227, GameScreen.currentSound);
            GameScreen.frameCount = 1;
            g.playSoundIfDue(225, 1, 80);     // more urgent, but within 2 frames
            assertEquals(227, GameScreen.currentSound);
            GameScreen.frameCount = 40;
            g.playSoundIfDue(230, 60, 40);    // its wait over
            assertEquals(230, GameScreen.currentSound);
            GameScreen.frameCount = 40;
            g.playSoundIfDue(-1, 0, 0);       // no sound
            assertEquals(230, GameScreen.currentSound);
        }
    }

    @Test
    public void resetGameStateKeepsCounters0And1And13() {
        synchronized (g) {
            int[] was = c.clone();
            for (int i = 0; i < c.length; i++)
                c[i] = 100 + i;
            g.resetGameState();
            assertArrayEquals(new int[] { 100, 101, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12, 113, 90 }, c);
            assertArrayEquals(GameScreen.rivalGaps, GameScreen.rivalProgress);
            c[13] = 1;                          // the first two cars stay open
            g.resetGameState();
            assertEquals(3, c[13]);
            System.arraycopy(was, 0, c, 0, c.length);
        }
    }

    @Test
    public void podiumUnlocksTheCarsRewardOnce() {
        int none = 0;
        while (GameScreen.carUnlocks[none] > 0)
            none++;
        int reward = 1 << GameScreen.carUnlocks[0];
        synchronized (g) {
            c[1] = 0;
            c[13] = 3;
            c[12] = 4;                          // off the podium: the end scroll
            g.dispatchCommand(0x40000800);
            assertEquals(3, c[13]);
            assertEquals(0x3006, g.mode);
            c[12] = 3;                          // on it: the reward, block 320
            g.dispatchCommand(0x40000800);
            assertEquals(3 | reward, c[13]);
            assertEquals(0x2000 | 320, g.mode);
            c[12] = 1;                          // already unlocked
            g.dispatchCommand(0x40000800);
            assertEquals(3 | reward, c[13]);
            assertEquals(0x3006, g.mode);
            c[1] = none;                        // a car without a reward
            g.dispatchCommand(0x40000800);
            assertEquals(3 | reward, c[13]);
            assertEquals(0x3006, g.mode);
        }
    }
}
