import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Display;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Starts MicroEmulator once per JVM with no window (as org.microemu.app.Headless does). */
final class Emulator {

    static NoUiDisplayComponent screen;
    static Common common;
    /** The last address the MIDlet handed to the platform. */
    static String requested;

    /**
     * Idempotent: the first call builds the one emulator for the whole JVM, and later calls return
     * here because screen is already set. It is synchronized so two callers cannot both build it.
     */
    static synchronized void init() {
        if (screen != null) {
            return;
        }
        screen = new NoUiDisplayComponent();
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
            // Keeps the address for tests to check. Returning false tells the MIDlet it need not
            // exit for the request to be served.
            public boolean platformRequest(String url) { requested = url; return false; }
        };
        common = new Common(context);
        // The list is mutable because Arrays.asList alone is fixed-size. The record stores are
        // held in memory, so Play.start can empty them with deleteStores.
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320"));
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }

    /** Sets a property of the MIDlet suite's descriptor, as a JAD would. */
    static void appProperty(String name, String value) throws Exception {
        init();
        // The descriptor is the private jad field of Common. A property only reaches MIDlets that
        // read it after this call, and it stays for the rest of the JVM.
        Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        ((Manifest) jad.get(common)).getMainAttributes().putValue(name, value);
    }

    /** Creates the MIDlet as the emulator would (constructor, then startApp) on the calling thread. */
    static <T extends MIDlet> T start(Class<T> type) throws Exception {
        init();
        // The context is set on this thread before the constructor runs, so the new MIDlet is
        // bound to it. getMIDletAccess below relies on that binding.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        T midlet = type.getDeclaredConstructor().newInstance();
        // Threads the MIDlet starts (and the display's event thread) find it through this.
        MIDletBridge.setCurrentMIDlet(midlet);
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.startApp();
        // startApp's setCurrent is only queued, so the wait lets the canvas be shown before the
        // caller drives it.
        sync(midlet);
        return midlet;
    }

    /** Waits until the display's event thread has handled everything queued so far (setCurrent is queued). */
    static void sync(MIDlet midlet) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        // A stuck event thread fails the test after ten seconds instead of hanging the run.
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("display event thread did not respond");
        }
    }

    /** Destroys the MIDlet the way the emulator does (destroyApp(true)). */
    static void stop(MIDlet midlet) throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        // A MIDlet with no access skips destroyApp but is still cleared as the current MIDlet.
        if (access != null) {
            access.destroyApp(true);
        }
        MIDletBridge.setCurrentMIDlet(null);
    }
}
