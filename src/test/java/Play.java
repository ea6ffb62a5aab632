import java.awt.image.BufferedImage;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.EventDispatcher;

/** Drives the real MainMidlet on MicroEmulator's headless device the way a player does. */
final class Play {

    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static MainMidlet midlet;

    /** Starts the MIDlet with empty record stores and waits for the sound question. */
    static void start() throws Exception {
        stop();
        Emulator.init();
        MIDletBridge.getRecordStoreManager().deleteStores();
        restart();
    }

    /** Starts the MIDlet again, keeping the record stores. */
    static void restart() throws Exception {
        stop();
        fresh();
        midlet = Emulator.start(MainMidlet.class);
        until("the sound question", () -> AppCanvas.inMenuDialog && AppCanvas.dialogIndex == 9);
        // The main loop clears the key queue once after it sets up the first screen.
        Thread.sleep(300);
    }

    static Map<Field, Object> initial;

    /**
     * Puts the canvas's static fields back to the values they had before the first MIDlet ran, as a
     * phone starts each MIDlet in a new VM; the emulator's own launcher loads it anew likewise.
     */
    static void fresh() throws Exception {
        Emulator.init();
        if (initial == null) {
            initial = new HashMap<Field, Object>();
            for (Field field : AppCanvas.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    initial.put(field, copy(field.get(null)));
                }
            }
        }
        for (Map.Entry<Field, Object> entry : initial.entrySet()) {
            entry.getKey().set(null, copy(entry.getValue()));
        }
    }

    static Object copy(Object value) {
        if (value == null || !value.getClass().isArray()) {
            return value;
        }
        int length = Array.getLength(value);
        Object copy = Array.newInstance(value.getClass().getComponentType(), length);
        for (int i = 0; i < length; i++) {
            Array.set(copy, i, copy(Array.get(value, i)));
        }
        return copy;
    }

    static void stop() throws Exception {
        if (midlet != null && MainMidlet.display != null) {
            // The canvas is hidden and the game thread ends while the display still runs: a late
            // hideNotify would act on the next MIDlet's game, and a thread waiting in
            // serviceRepaints for a display that is gone would wait for ever.
            Thread game = AppCanvas.gameThread;
            MainMidlet.display.setCurrent(null);
            Emulator.sync(midlet);
            AppCanvas.stopGame();
            if (game != null) {
                game.join(10000);
            }
            Emulator.stop(midlet);
        }
        midlet = null;
    }

    /** Answers the sound question and skips the intro to the main menu. */
    static void toMenu(boolean sound) throws Exception {
        key(sound ? SOFT_LEFT : SOFT_RIGHT);
        until("the intro", () -> AppCanvas.busyFlag);
        key(FIRE);
        until("the main menu", () -> !AppCanvas.infoMode && AppCanvas.screen == 0 && AppCanvas.state[0] == 0);
    }

    /**
     * Runs the change, holding the display's paint lock, while the game thread waits on that lock in
     * its main loop's requestRepaint: it is then neither in processKeys nor in the frame's update,
     * and must take the lock again to go on, so the change happens before its next read. Keys and
     * fields the tests set while the game runs go through here, so none is lost or undone.
     */
    static void frame(Runnable change) throws Exception {
        Field dispatcher = Display.class.getDeclaredField("eventDispatcher");
        Field paintLock = EventDispatcher.class.getDeclaredField("serviceRepaintsLock");
        dispatcher.setAccessible(true);
        paintLock.setAccessible(true);
        Object lock = paintLock.get(dispatcher.get(MainMidlet.display));
        until("the game thread to wait for its paint", () -> {
            synchronized (lock) {
                Thread game = AppCanvas.gameThread;
                ThreadInfo info = game == null ? null
                        : ManagementFactory.getThreadMXBean().getThreadInfo(game.getId(), Integer.MAX_VALUE);
                // Only EventDispatcher.serviceRepaints waits on this lock; waitForRepaint paints in the
                // middle of a frame.
                if (info == null || info.getLockInfo() == null
                        || info.getLockInfo().getIdentityHashCode() != System.identityHashCode(lock)
                        || Arrays.toString(info.getStackTrace()).contains("waitForRepaint")) {
                    return false;
                }
                change.run();
                return true;
            }
        });
    }

    /** Presses and releases a key, then lets the game thread take it. */
    static void key(int code) throws Exception {
        frame(() -> {
            AppCanvas.instance.keyPressed(code);
            AppCanvas.instance.keyReleased(code);
        });
        until("the key queue to empty", () -> AppCanvas.keyQueueSize == 0);
        Thread.sleep(60);
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    interface Check {
        boolean done() throws Exception;
    }

    static void until(String what, Check condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.done()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Moves the menu cursor down to the row that shows the given item and selects it. */
    static void choose(int item) throws Exception {
        for (int i = 0; i < AppCanvas.n_items && AppCanvas.visible_items[AppCanvas.cursor] != item; i++) {
            key(DOWN);
        }
        if (AppCanvas.visible_items[AppCanvas.cursor] != item) {
            throw new AssertionError("item " + item + " is not on the screen");
        }
        key(FIRE);
    }

    /** From the main menu: the mode's item, the event's item where the mode asks, then Start with the given players. */
    static void startGame(int mode, int event, int players) throws Exception {
        choose(mode);
        if (mode != 17) {
            choose(20 + event);
        }
        if (mode != 19) {
            key(DOWN);
            for (int i = 1; i < players; i++) {
                key(RIGHT);
            }
            key(UP);
            key(FIRE);
        }
        until("the event's title", () -> AppCanvas.inGame && AppCanvas.phaseState == 1);
    }

    /** Confirms the event's title, help and the player's prompt until the event runs. */
    static void toEvent() throws Exception {
        until("the event", () -> {
            frame(() -> {
                if (AppCanvas.phaseState == 1 || AppCanvas.phaseState == 9 || AppCanvas.phaseState == 2) {
                    AppCanvas.instance.keyPressed(FIRE);
                    AppCanvas.instance.keyReleased(FIRE);
                }
            });
            Thread.sleep(100);
            return AppCanvas.phaseState == 4 && (AppCanvas.hasStarted || AppCanvas.raceState > 1);
        });
    }

    /** Moves the running event to just before its end, as if the player had got there. */
    static void skipToEnd() throws Exception {
        switch (AppCanvas.levelCounts[AppCanvas.levelIndex]) {
            case 1:
                until("the run", () -> AppCanvas.raceState == 2);
                frame(() -> {
                    AppCanvas.inputLength = 4;
                    AppCanvas.failed = true;
                    AppCanvas.loadTotal = 8000;
                    AppCanvas.loadProgress = -8100 << 8;
                });
                break;
            case 2:
                frame(() -> AppCanvas.animIndex = 65 * 2048 + 16784);
                break;
            case 3:
                frame(() -> {
                    AppCanvas.effectTimer = 12000;
                    AppCanvas.loadTimer = AppCanvas.currentTime - 2000;
                    AppCanvas.raceState = 10;
                });
                break;
            default:
                frame(() -> AppCanvas.animTimer = 198656 + 7168 + 2048);
                break;
        }
        until("the result", () -> AppCanvas.phaseState == 11);
    }

    /** Plays the current event to its result dialog for every player, then confirms the dialogs. */
    static void playThrough() throws Exception {
        do {
            toEvent();
            skipToEnd();
            key(FIRE);
        } while (AppCanvas.phaseState == 2);
    }

    static byte[] record(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** Calls one of the canvas's private methods by name. */
    static Object call(String name, Object... args) throws Exception {
        for (Method method : AppCanvas.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The screen's colour at (x, y), read on the display thread between two paints. */
    static int pixel(int x, int y) throws Exception {
        final int[] rgb = new int[1];
        MainMidlet.display.callSerially(() -> rgb[0] = ((BufferedImage) ((J2SEMutableImage) Emulator.screen
                .getDisplayImage()).getImage()).getRGB(x, y) & 0xFFFFFF);
        Emulator.sync(midlet);
        return rgb[0];
    }
}
