import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** Starts the game's MIDlet in MicroEmulator with no window and an in-memory record store. */
public final class Emu {
    /** Kept across starts, so a restarted MIDlet sees its saves; assign a new one for an empty store. */
    public static MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
    private static Common common;
    private static Set<Thread> before;
    private static volatile Throwable error;

    public static LeMansMidletMerged start() throws Exception {
        if (common == null) {
            System.setProperty("java.awt.headless", "true");
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            common = (Common) f.get(new Headless());
            Message.addListener((level, title, text, t) -> {
                if (level == Message.ERROR) error = t != null ? t : new Exception(text);
            });
        }
        before = Thread.getAllStackTraces().keySet();
        error = null;
        common.setRecordStoreManager(rms);
        common.initParams(new ArrayList<>(Arrays.asList("--usesystemclassloader", "--quiet",
                "--resizableDevice", "240", "320", "LeMansMidletMerged")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay())
                .setDisplayPaintable(new Rectangle(0, 0, 240, 320));
        common.initMIDlet(true);
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (error != null || !(m instanceof LeMansMidletMerged)) throw new IllegalStateException("not started: " + m, error);
        return (LeMansMidletMerged) m;
    }

    /** The canvas once the MIDlet has shown it. */
    public static GameScreen screen(MIDlet m) throws InterruptedException {
        for (int i = 0; i < 200 && MIDletBridge.getMIDletContext(m) != null; i++) {
            Displayable d = Display.getDisplay(m).getCurrent();
            if (d != null) return (GameScreen) d;
            Thread.sleep(10);
        }
        return null;
    }

    /** A key as the device sends it: key states change now, keyPressed/keyReleased run on the event thread. */
    public static void key(MIDlet m, int keyCode, boolean pressed) {
        if (pressed) MIDletBridge.getMIDletAccess(m).getDisplayAccess().keyPressed(keyCode);
        else MIDletBridge.getMIDletAccess(m).getDisplayAccess().keyReleased(keyCode);
    }

    /** A key pressed and released as a player taps it, with time for the game loop to see it. */
    public static void press(MIDlet m, int keyCode) throws InterruptedException {
        key(m, keyCode, true);
        Thread.sleep(150);
        key(m, keyCode, false);
        Thread.sleep(250);
    }

    /** Waits until the condition holds; false after ms. */
    public static boolean waitFor(java.util.function.BooleanSupplier c, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
            if (c.getAsBoolean()) return true;
        return c.getAsBoolean();
    }

    /** Waits until the canvas is in the given mode (flag bits included); false after ms. */
    public static boolean waitMode(GameScreen g, int mode, long ms) throws InterruptedException {
        return waitFor(() -> g.mode == mode, ms);
    }

    /** Block id (-2..4) of the save record RSAD8 as stored: an int count, then per block a size and its bytes. */
    public static byte[] savedBlock(int id) throws Exception {
        byte[] r = null;
        for (int rec = 1; r == null && rec < 100; rec++)
            try {
                r = record("RSAD8", rec);
            } catch (javax.microedition.rms.InvalidRecordIDException e) {
            }
        if (r == null) return null;
        java.io.DataInputStream d = new java.io.DataInputStream(new java.io.ByteArrayInputStream(r));
        int n = d.readInt();
        for (int i = 0; i < n; i++) {
            byte[] b = new byte[d.readInt()];
            d.readFully(b);
            if (i == id + 2) return b.length == 0 ? null : b;
        }
        return null;
    }

    /** A record's bytes, or null if the store does not exist; the store stays open or closed as it was. */
    public static byte[] record(String store, int id) throws Exception {
        Field f = MemoryRecordStoreManager.class.getDeclaredField("recordStores");
        f.setAccessible(true);
        RecordStoreImpl rs = (RecordStoreImpl) ((Map<?, ?>) f.get(rms)).get(store);
        if (rs == null) return null;
        boolean open = rs.isOpen();
        rs.setOpen(true);
        try {
            return rs.getRecord(id);
        } finally {
            rs.setOpen(open);
        }
    }

    /** destroyApp(true) as the device does, then ends the threads started since start(). */
    public static void stop(MIDlet m) throws Exception {
        if (MIDletBridge.getMIDletContext(m) != null) MIDletBridge.getMIDletAccess(m).destroyApp(true);
        Common.dispose();
        long end = System.currentTimeMillis() + 3000;
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t) && !t.isDaemon() && t != Thread.currentThread())
                while (t.isAlive() && System.currentTimeMillis() < end) {
                    t.interrupt();
                    t.join(20);
                }
    }
}
