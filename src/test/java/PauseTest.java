import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 10: a soft key, or hiding the application, opens the pause menu over the frozen race; Resume goes on without reloading. */
public class PauseTest extends RaceFixture {
    @Test
    public void pauseFreezesTheRaceUntilResumed() throws Exception {
        newRace();
        Thread.sleep(500);
        int[] race = GameScreen.raceElements;
        for (int hide = 0; hide < 2; hide++) {
            if (hide == 0) Emu.press(m, -6);
            else MIDletBridge.getMIDletAccess(m).pauseApp();
            assertTrue(Emu.waitFor(() -> (g.mode & 0xFFFF) == (0x2000 | 276), 3000));
            String frozen = GameScreen.carX + " " + GameScreen.carZ + " " + hud();
            Thread.sleep(500);
            assertEquals(frozen, GameScreen.carX + " " + GameScreen.carZ + " " + hud());
            if (hide == 1) MIDletBridge.getMIDletAccess(m).startApp();
            menu(276);
            assertSame(race, GameScreen.activeElements);     // the menu is drawn over the race
            Emu.press(m, -5);                   // Resume
            assertEquals(0x20003000, g.mode);   // no reload
            assertSame(race, GameScreen.raceElements);
            assertTrue(Emu.waitFor(() -> !frozen.equals(GameScreen.carX + " " + GameScreen.carZ + " " + hud()), 3000));
        }
    }
}
