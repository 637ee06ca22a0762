/*
 * Drives the options screen through Steps with key presses, as a player would, after a first start
 * on fresh storage with the sound question answered no. Each test reaches the options page, block
 * 48, from the main menu.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 3 and 5: the options rows, and erasing the saves. */
public class SettingsTest {
    @Before
    public void start() throws Exception {
        Steps.firstStart(false);
        Steps.press(-2, -2, -5);                        // options
        Steps.await(48);
    }

    @After
    public void stop() throws Exception {
        Emu.stop(Steps.m);
    }

    @Test
    public void onOffRowsToggleSoundAndVibrationAndAreSavedAtExit() throws Exception {
        LeMansMidletMerged m = Steps.m;
        assertTrue(Steps.shows("Sound|OFF|Vibration|ON|"));
        assertTrue(m.vibrateOn);
        // FIRE flips the Sound row on and starts the menu music; '5' (53) flips it back and the
        // music stops.
        Steps.press(-5);
        assertTrue(Steps.shows("Sound|ON|"));
        assertEquals(1, m.getSetting(0));
        assertEquals(Player.STARTED, Steps.music().getState());   // menu music 222
        Steps.press(53);
        assertTrue(Steps.shows("Sound|OFF|"));
        assertEquals(0, m.getSetting(0));
        assertNotEquals(Player.STARTED, Steps.music().getState());
        // From here every vibrate request is added up: switching vibration off vibrates nothing,
        // and switching it on vibrates for 800 ms.
        Steps.countVibration();
        Steps.press(-2, -5);
        assertTrue(Steps.shows("Vibration|OFF|"));
        assertEquals(0, Steps.vibrated);
        Steps.press(-5);
        assertTrue(Steps.shows("Vibration|ON|"));
        assertEquals(800, Steps.vibrated);
        Steps.press(-5);
        assertArrayEquals(new byte[] { 1, 0, 1, 1, 100 }, Emu.savedBlock(-1));   // as stored with the language
        // Stopping the midlet writes block -1 again; the stored bytes are checked separately
        // before and after exit.
        Emu.stop(m);
        assertArrayEquals(new byte[] { 0, 0, 0, 1, 100 }, Emu.savedBlock(-1));
    }

    @Test
    public void resetErasesTheSavesAndTheNextStartAsksTheLanguage() throws Exception {
        Steps.press(-2, -5, -2, -2, -5);                // vibration off, reset saved data
        Steps.await(112);
        assertTrue(Steps.shows("Erase all saved data?|"));
        Steps.press(-6);                                // yes
        // Yes leads to the main menu; the record store is deleted, but the settings in memory
        // stay.
        Steps.await(180);
        assertNull(Emu.record("RSAD8", 1));             // the store is gone
        assertArrayEquals(new byte[] { 1, 0, 1, 1, 100 }, Steps.m.settings);
        Emu.stop(Steps.m);
        // With no store left, a new start stops at the language menu again.
        Steps.start();
        assertTrue(Emu.waitMode(Steps.g, 0x20002000 | 148, 5000));
    }
}
