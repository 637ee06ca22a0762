import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: in the pit zone # asks for the pit, FIRE/5 changes tyres, UP held leaves. */
public class PitStopTest extends RaceFixture {
    @Test
    public void pitStopChangesTyresAndLeaves() throws Exception {
        synchronized (g) {                      // as a save 1040 records into the race, leading, leaves them
            GameScreen.counters[2] = 0;
            GameScreen.counters[4] = 1040;
            GameScreen.counters[6] = 40000;
            GameScreen.counters[12] = 1;
            GameScreen.counters[14] = 90;
        }
        Emu.press(m, -2);
        Emu.press(m, -5);                       // Continue
        menu(88);
        Emu.press(m, -5);
        assertTrue(Emu.waitMode(g, 0x20003000, 10000));
        assertTrue(Emu.waitFor(() -> "Press # for pit stop".equals(message()), 3000));
        Emu.press(m, 35);
        assertTrue(Emu.waitMode(g, 0x20003002, 3000));
        assertEquals(0, GameScreen.damage);
        assertTrue(Emu.waitFor(() -> GameScreen.fadeGrid == null, 3000));  // the crew waits for the tiles
        Emu.press(m, 53);                       // '5': new tyres
        assertEquals(40000 - 1024, GameScreen.tyreWear);
        Emu.key(m, -1, true);
        assertTrue(Emu.waitMode(g, 0x20003001, 3000));
        Emu.key(m, -1, false);
        assertTrue(Emu.waitFor(() -> GameScreen.speed > 0, 3000));
    }
}
