import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** Job 8: throttle, brake and steering move the car; the clock, the countdown, the line, overtaking and the track edge show. */
public class DrivingTest extends RaceFixture {
    @Test
    public void drivingMovesTheCarAndRunsTheClock() throws Exception {
        newRace();
        Emu.press(m, -6);                       // a pause at once takes the start banner away
        menu(276);
        Emu.press(m, -5);
        List<String> passed = Arrays.asList("Overtaken one!", "Passed!", "Up one place", "Nice move!");
        assertTrue(Emu.waitFor(() -> GameScreen.racePosition == 11 && passed.contains(message()), 5000));
        assertTrue(Emu.waitFor(() -> hud().matches("00:0[3-9] 9[0-9] 1[01]/14") && GameScreen.throttle == 256, 5000));
        assertEquals("99", hud().substring(6, 8));      // the line at record 26 added time
        Emu.key(m, -2, true);                   // brake to a stop
        assertTrue(Emu.waitFor(() -> GameScreen.speed == 0 && GameScreen.gear == 0, 5000));
        Emu.key(m, -2, false);
        assertTrue(Emu.waitFor(() -> message() == null, 8000));
        Emu.press(m, 50);                       // '2': the throttle stays on
        int z = GameScreen.carZ, yaw = GameScreen.carYaw;
        assertTrue(Emu.waitFor(() -> GameScreen.gear == 1 && GameScreen.carZ > z, 5000));
        assertEquals(256, GameScreen.throttle);
        Emu.key(m, 52, true);                   // '4' steers left, towards the edge
        assertTrue(Emu.waitFor(() -> GameScreen.carYaw < yaw - 2000, 3000));
        Emu.key(m, 52, false);
        List<String> hit = Arrays.asList("Scratched!", "Careful!", "Bodywork hit", "Minor damage");
        assertTrue(Emu.waitFor(() -> hit.contains(message()), 15000));
        assertTrue(GameScreen.damage >= 51 && GameScreen.speed < 65536);
    }
}
