/*
 * Plays one game to its podium ending using the Race and Emu helpers: key sequences place the car
 * second and start the ending, then the test follows the pan, the final text, the reward screen,
 * the end scroll and the save, and finally picks the new car on the grid.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 15: the 24 hours end on the podium: the pan, the final text, a car unlocked and saved, the end scroll, the menu. */
public class EndingTest {
    LeMansMidletMerged m;

    @After
    public void stop() throws Exception {
        Emu.stop(m);
    }

    @Test
    public void podiumEndingUnlocksTheRewardCar() throws Exception {
        m = Race.toMenu();
        GameScreen g = Emu.screen(m);
        Race.newRace(m);
        Race.type(m, "*732663");            // 2nd
        Race.type(m, "*363");               // the ending
        assertTrue(Emu.waitMode(g, 0x20003003, 20000));
        // The pan is seen to run once camX grows past the value read here.
        int x = GameScreen.camX;
        assertTrue(Emu.waitFor(() -> GameScreen.camX > x, 3000));
        assertTrue(Emu.waitMode(g, 0x20002000 | 304, 30000));
        assertTrue(Race.texts(GameScreen.menuElements).contains(g.getMessage(161)));

        // carUnlocks[0] is taken as the reward car's index; counters[13] holds one unlock bit per
        // car, and its value 3 covers the first two cars.
        int car = GameScreen.carUnlocks[0];
        assertEquals(3, GameScreen.counters[13]);
        Race.tap(m, -5);
        assertTrue(Emu.waitMode(g, 0x20002000 | 320, 5000));
        // The shift binds tighter than the OR, so for car 2 this is 3 | 4 = 7.
        assertEquals(3 | 1 << car, GameScreen.counters[13]);
        assertTrue(Race.shows(() -> GameScreen.menuElements, g.getMessage(427), 3000));
        assertTrue(Race.shows(() -> GameScreen.menuElements, g.getMessage(431 + 3 * car), 15000));

        Race.tap(m, -6);
        assertTrue(Emu.waitMode(g, 0x20003006, 5000));
        assertTrue(Race.texts(GameScreen.raceElements).contains(g.getMessage(170)));
        int y = GameScreen.raceElements[GameScreen.keyMenuIndex + 2];
        assertTrue(Emu.waitFor(() -> GameScreen.raceElements[GameScreen.keyMenuIndex + 2] < y, 5000));
        synchronized (g) {
            GameScreen.bannerTimer = 1000 << 4;   // the scroll near its end
        }
        assertTrue(Emu.waitMode(g, 0x20002000 | 180, 10000));
        // Race.saved reads counter 13 back from slot 0 of the store, so the unlock was saved and
        // is not only held in memory.
        assertEquals(3 | 1 << car, Race.saved(13));

        Race.tap(m, -5);                    // the car grid offers the new car
        assertTrue(Emu.waitMode(g, 0x20002000 | 216, 3000));
        // Each -4 tap moves the grid selection by one, so car taps reach the reward car, which
        // counters[1] then confirms.
        for (int i = 0; i < car; i++)
            Race.tap(m, -4);
        Race.tap(m, -5);
        assertTrue(Emu.waitMode(g, 0x20002000 | 204, 3000));
        assertEquals(car, GameScreen.counters[1]);
    }
}
