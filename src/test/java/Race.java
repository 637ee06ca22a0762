import static org.junit.Assert.assertTrue;

/** Keys that take a started game to its menus and a race, and what the canvas shows. */
final class Race {
    /** A fresh store and a first start, through the language menu, the sound question and the title to the main menu. */
    static LeMansMidletMerged toMenu() throws Exception {
        Emu.rms = new org.microemu.util.MemoryRecordStoreManager();
        LeMansMidletMerged m = Emu.start();
        GameScreen g = Emu.screen(m);
        assertTrue(Emu.waitMode(g, 0x20002000 | 148, 8000));
        tap(m, -5);
        assertTrue(Emu.waitFor(() -> GameScreen.introStage == 1, 15000));
        tap(m, -7);
        assertTrue(Emu.waitFor(() -> GameScreen.introStage == 3, 3000));
        tap(m, -6);
        tap(m, -6);
        assertTrue(Emu.waitMode(g, 0x20002000 | 180, 3000));
        return m;
    }

    /** From the main menu: New game, the first car, the controls and the cut-scene, which FIRE skips; a race, ready. */
    static void newRace(LeMansMidletMerged m) throws Exception {
        GameScreen g = Emu.screen(m);
        tap(m, -5);
        assertTrue(Emu.waitMode(g, 0x20002000 | 216, 3000));
        tap(m, -5);
        assertTrue(Emu.waitMode(g, 0x20002000 | 204, 3000));
        tap(m, -5);
        assertTrue(Emu.waitMode(g, 0x20003004, 20000));
        tap(m, -5);
        assertTrue(Emu.waitMode(g, 0x20003000, 20000));
    }

    /** A key tapped once the screen's tile transition, which drops commands, is over. */
    static void tap(LeMansMidletMerged m, int key) throws Exception {
        Emu.waitFor(() -> GameScreen.fadeGrid == null, 3000);
        Emu.press(m, key);
    }

    /** Taps keypad keys: digits, '*' and '#'. */
    static void type(LeMansMidletMerged m, String keys) throws Exception {
        for (char c : keys.toCharArray())
            Emu.press(m, c);
    }

    /** The texts of the visible text nodes of a display list, one line each. */
    static String texts(int[] list) {
        StringBuilder s = new StringBuilder();
        try {
            for (int e = 1; e < list[0] && list[e] != 0; e += list[e] >> 16)
                if (list[e] == 917764 && (list[e + 4] & 1) != 0)
                    for (int i = 0; i < list[e + 12]; i++)
                        s.append(GameScreen.labels[list[e + 11] + i]).append('\n');
        } catch (RuntimeException e) {     // a list the game thread is changing or has dropped
        }
        return s.toString();
    }

    /** Waits until a list of the canvas shows the text. */
    static boolean shows(java.util.function.Supplier<int[]> list, String text, long ms) throws Exception {
        return Emu.waitFor(() -> texts(list.get()).contains(text), ms);
    }

    /** Counter i as saved in slot 0: a byte 17, then the counters as ints. */
    static int saved(int i) throws Exception {
        return java.nio.ByteBuffer.wrap(Emu.savedBlock(0), 1 + 4 * i, 4).getInt();
    }
}
