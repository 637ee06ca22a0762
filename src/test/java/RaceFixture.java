import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.microemu.util.MemoryRecordStoreManager;

/** Starts the game on an empty store and brings it to the main menu as a player does; reads what a race shows. */
public abstract class RaceFixture {
    static LeMansMidletMerged m;
    static GameScreen g;

    @Before
    public void start() throws Exception {
        begin();
    }

    @After
    public void stop() throws Exception {
        Emu.stop(m);
    }

    static void begin() throws Exception {
        Emu.rms = new MemoryRecordStoreManager();
        m = Emu.start();
        g = Emu.screen(m);
        assertTrue(Emu.waitMode(g, 0x20002000 | 148, 5000));
        Emu.press(m, -5);
        assertTrue(Emu.waitFor(() -> GameScreen.introStage == 1, 10000));
        Emu.press(m, -7);
        assertTrue(Emu.waitFor(() -> GameScreen.introStage == 3, 3000));
        Emu.press(m, -6);
        Emu.press(m, -6);
        menu(180);
    }

    /** Waits for a menu block and for its tile transition to end (commands are ignored while it runs). */
    static void menu(int block) throws Exception {
        assertTrue("block " + block, Emu.waitMode(g, 0x20002000 | block, 8000));
        assertTrue(Emu.waitFor(() -> GameScreen.fadeGrid == null, 3000));
    }

    /** From the main menu: New game, the first car, the controls page, the cut-scene skipped; the race runs. */
    static void newRace() throws Exception {
        Emu.press(m, -5);
        menu(216);
        Emu.press(m, -5);
        menu(204);
        Emu.press(m, -5);
        assertTrue(Emu.waitMode(g, 0x20003004, 10000));
        Emu.press(m, -5);
        assertTrue(Emu.waitMode(g, 0x20003000, 3000));
    }

    /** The HUD as drawn: clock HH:MM, seconds left, position and its suffix frame (11 st .. 14 th). */
    static String hud() {
        int[] e = GameScreen.raceElements;
        int c = GameScreen.hudRows[7], t = GameScreen.hudRows[9], p = GameScreen.hudRows[10];
        return "" + e[c + 9] + e[c + 23] + ":" + e[c + 51] + e[c + 65] + " " + e[t + 23] + e[t + 9]
                + " " + e[p + 9] + e[p + 23] + "/" + e[p + 37];
    }

    /** The race message on screen, or null. */
    static String message() {
        int[] e = GameScreen.raceElements;
        int i = GameScreen.messageIndex;
        return e != null && e[i + 4] == 1 ? GameScreen.labels[e[i + 11]] : null;
    }

    /** The ints of a stored slot after its leading byte 17: 15 counters, then the rivals' positions. */
    static int[] slot(int id) throws Exception {
        byte[] b = Emu.savedBlock(id);
        assertEquals(17, b[0]);
        int[] v = new int[(b.length - 1) / 4];
        java.nio.ByteBuffer.wrap(b, 1, v.length * 4).asIntBuffer().get(v);
        return v;
    }
}
