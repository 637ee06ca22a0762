import static org.junit.Assert.*;

import javax.microedition.media.Player;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;

/** Jobs 6 and 7: pausing and resuming the application, and exiting from the main menu. */
public class LifecycleTest {
    @After
    public void stop() throws Exception {
        Emu.stop(Steps.m);
    }

    @Test
    public void pauseStopsMusicAndUpdatesAndResumeRestartsTheMusicOnce() throws Exception {
        Steps.firstStart(true);
        GameScreen g = Steps.g;
        Player music = Steps.music();
        assertEquals(Player.STARTED, music.getState());
        assertEquals(1, Steps.musicStarts());           // menu music 222
        g.playerUpdate(music, "started", null);         // as a phone posts it; MicroEmulator's MIDI player does not
        MIDletAccess app = MIDletBridge.getMIDletAccess(Steps.m);
        app.pauseApp();
        assertNotEquals(Player.STARTED, music.getState());
        Steps.press(-2);                                // no updates while paused
        int frames = GameScreen.frameCount;
        Steps.press(-2);
        assertEquals(frames, GameScreen.frameCount);
        app.startApp();
        assertTrue(Emu.waitFor(() -> music.getState() == Player.STARTED, 2000));
        Steps.press(-2);
        assertEquals(1, g.blockArg);                    // the presses while paused are dropped
        assertEquals(2, Steps.musicStarts());
    }

    @Test
    public void resumeWithTheSoundOffIsTakenOnce() throws Exception {
        Steps.firstStart(false);
        MIDletAccess app = MIDletBridge.getMIDletAccess(Steps.m);
        app.pauseApp();
        app.startApp();
        assertTrue(Emu.waitFor(() -> !Steps.g.resumeSoundPending, 2000));   // not tried again on every pass
    }

    @Test
    public void exitFromTheMainMenuReleasesSavesAndEnds() throws Exception {
        Steps.firstStart(false);
        Steps.g.cameraX3 = 258;                         // 0 in play; shows the byte order
        Steps.press(-1);                                // exit
        Emu.key(Steps.m, -5, true);
        assertTrue(Emu.waitFor(() -> MIDletBridge.getMIDletContext(Steps.m) == null, 3000));
        assertNull(GameScreen.textures);
        assertArrayEquals(new byte[] { 2, 1 }, Emu.savedBlock(-2));
        assertArrayEquals(new byte[] { 0, 0, 1, 1, 100 }, Emu.savedBlock(-1));
        assertArrayEquals(new byte[] { 0 }, Emu.savedBlock(4));
    }
}
