import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 11, 7 and 12: save and quit to the main menu, continue the saved race, quit it without saving. */
public class SaveQuitTest extends RaceFixture {
    @Test
    public void saveQuitContinueAndQuit() throws Exception {
        newRace();
        assertTrue(Emu.waitFor(() -> GameScreen.throttle == 256, 8000));   // the start's autopilot is over
        Emu.key(m, 54, true);                   // '6': a slide wears the tyres
        assertTrue(Emu.waitFor(() -> GameScreen.tyreWear > 0, 3000));
        Emu.key(m, 54, false);
        Emu.press(m, -6);
        menu(276);
        Emu.press(m, -2);
        Emu.press(m, -5);                       // Save and quit
        menu(180);
        int[] s = slot(0);
        assertEquals(GameScreen.segmentsPassed, s[4]);
        assertEquals(GameScreen.carZ, s[10]);
        assertEquals(GameScreen.racePosition, s[12]);
        assertEquals(GameScreen.tyreWear, s[6]);
        assertNull(GameScreen.raceElements);
        Emu.press(m, -2);
        Emu.press(m, -5);                       // Continue
        menu(88);
        Emu.press(m, -5);
        assertTrue(Emu.waitFor(() -> g.mode == 0x20003000 && GameScreen.hudRows != null, 10000));
        synchronized (g) {
            assertTrue(GameScreen.segmentsPassed - s[4] < 5);
            assertTrue(Math.abs(GameScreen.carZ - s[10]) < 3000);
            assertTrue(GameScreen.racePosition <= s[12] && GameScreen.racePosition >= s[12] - 1);
            assertEquals(s[6], GameScreen.tyreWear);
            assertTrue(hud().startsWith("00:0"));
        }
        byte[] saved = Emu.savedBlock(0);       // the continued stage saved again at its start
        assertTrue(Emu.waitFor(() -> GameScreen.segmentsPassed > s[4] + 5, 5000));
        Emu.press(m, -6);
        menu(276);
        Emu.press(m, -2);
        Emu.press(m, -2);
        Emu.press(m, -5);                       // Quit race
        menu(180);
        assertNull(GameScreen.raceElements);
        assertArrayEquals(saved, Emu.savedBlock(0));
    }
}
