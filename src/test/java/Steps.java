import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import javax.microedition.media.Player;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.util.MemoryRecordStoreManager;

/** What a player does and sees, shared by MenuTest, SettingsTest and LifecycleTest. */
final class Steps {
    static LeMansMidletMerged m;
    static GameScreen g;
    static int vibrated;

    /** A phone starts each run with fresh statics; one JVM keeps the attract stage of the last run. */
    static void start() throws Exception {
        GameScreen.introStage = 0;
        m = Emu.start();
        g = Emu.screen(m);
    }

    /** A first start: English on the language menu by FIRE, then on to the main menu. */
    static void firstStart(boolean sound) throws Exception {
        Emu.rms = new MemoryRecordStoreManager();
        start();
        assertTrue(Emu.waitMode(g, 0x20002000 | 148, 5000));
        Emu.press(m, -5);
        toMenu(sound);
    }

    /** The attract screen: the sound question (left soft key yes, right no), then the title by the soft key. */
    static void toMenu(boolean sound) throws Exception {
        question();
        Emu.press(m, sound ? -6 : -7);
        assertTrue(Emu.waitFor(() -> GameScreen.introStage == 3, 3000));
        press(-6, -6);
        await(180);
    }

    /** Waits for the block's screen, ready, with no tile transition (which ignores selections). */
    static void await(int block) throws Exception {
        assertTrue(Emu.waitFor(() -> g.mode == (0x20002000 | block) && GameScreen.fadeGrid == null, 5000));
    }

    /** The sound question with its two soft-key labels. */
    static void question() throws Exception {
        assertTrue(Emu.waitFor(() -> g.mode == 0x20003005 && texts().matches(".*\\?\\|[^|]+\\|[^|]+\\|"), 15000));
    }

    static boolean shows(String text) throws Exception {
        return Emu.waitFor(() -> texts().contains(text), 3000);
    }

    static void press(int... keys) throws Exception {
        for (int k : keys) Emu.press(m, k);
    }

    /** The visible text nodes of the screen, each line followed by '|'. */
    static String texts() {
        int[] l = GameScreen.activeElements;
        StringBuilder b = new StringBuilder();
        for (int p = 1; l != null && p < l[0] && l[p] != 0; p += l[p] >> 16)
            if (l[p] == 917764 && (l[p + 4] & 1) != 0)
                for (int i = 0; i < l[p + 12]; i++) b.append(GameScreen.labels[l[p + 11] + i]).append('|');
        return b.toString();
    }

    /** The game's own player of the menu music 222, in the slot that playWithVolume picks. */
    static Player music() throws Exception {
        return g.players[musicSlot()];
    }

    /** How often the game has started the menu music since it loaded it (its playCounts). */
    static int musicStarts() throws Exception {
        return ((short[]) field("playCounts"))[musicSlot()];
    }

    private static int musicSlot() throws Exception {
        int[] ids = (int[]) field("slotIds");
        int slot = -1;
        for (int i = 0; i < ids.length; i++) if (ids[i] == 222) slot = i;
        return slot;
    }

    private static Object field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(g);
    }

    /** Adds up the milliseconds the device is asked to vibrate. */
    static void countVibration() {
        Device d = DeviceFactory.getDevice();
        vibrated = 0;
        Class<?>[] type = { Device.class };
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), type, (p, f, a) -> {
            if (f.getName().equals("vibrate")) vibrated += (Integer) a[0];
            return f.invoke(d, a);
        }));
    }
}
