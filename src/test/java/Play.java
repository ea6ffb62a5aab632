import java.awt.image.BufferedImage;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEMutableImage;

/** Drives the real MainMidlet on MicroEmulator's headless device the way a player does. */
final class Play {

    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static MainMidlet midlet;

    /** Starts the MIDlet with empty record stores and waits for the sound question. */
    static void start() throws Exception {
        // Any running MIDlet is ended first, so its game thread cannot touch the new stores.
        stop();
        Emulator.init();
        // Emptied only here. restart keeps them, which is what the continue and options tests
        // depend on.
        MIDletBridge.getRecordStoreManager().deleteStores();
        restart();
    }

    /** Starts the MIDlet again, keeping the record stores. */
    static void restart() throws Exception {
        stop();
        fresh();
        midlet = Emulator.start(MainMidlet.class);
        // Kept because the game clears gameThread when it ends, and until still needs the thread
        // to see whether it is alive.
        game = AppCanvas.gameThread;
        Emulator.screen.addDisplayRepaintListener(image -> painted());
        until("the sound question", () -> AppCanvas.inMenuDialog && AppCanvas.dialogIndex == 9);
    }

    static Map<Field, Object> initial;

    /**
     * Puts the canvas's static fields back to the values they had before the first MIDlet ran, as a
     * phone starts each MIDlet in a new VM; the emulator's own launcher loads it anew likewise.
     */
    static void fresh() throws Exception {
        Emulator.init();
        // The snapshot is taken once, before the first MIDlet's constructor runs, because fresh is
        // called ahead of Emulator.start.
        if (initial == null) {
            initial = new HashMap<Field, Object>();
            for (Field field : AppCanvas.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    // Arrays are copied deeply so later writes by the game cannot change the
                    // snapshot.
                    initial.put(field, copy(field.get(null)));
                }
            }
        }
        for (Map.Entry<Field, Object> entry : initial.entrySet()) {
            // A new copy each time, so one run's arrays are never shared with the next.
            entry.getKey().set(null, copy(entry.getValue()));
        }
    }

    static Object copy(Object value) {
        // Values that are not arrays are returned as they are. Nested arrays are copied element by
        // element.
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
                // Bounded, so a game thread that never ends cannot hang the test run.
                game.join(10000);
            }
            Emulator.stop(midlet);
        }
        midlet = null;
    }

    /** Answers the sound question and skips the intro to the main menu. */
    static void toMenu(boolean sound) throws Exception {
        key(sound ? SOFT_LEFT : SOFT_RIGHT);
        until("the intro", () -> AppCanvas.infoReady);
        key(FIRE);
        until("the main menu", () -> !AppCanvas.infoMode && AppCanvas.screen == 0 && AppCanvas.menuStack[0] == 0);
    }

    /** The running MIDlet's game thread, kept when the game clears its field. */
    static Thread game;

    interface Check {
        boolean done() throws Exception;
    }

    interface Step {
        void run() throws Exception;
    }

    /** A check that until waits on, and how it ended. */
    static final class Watch {
        final Check check;
        final CountDownLatch done = new CountDownLatch(1);
        Throwable failure;

        Watch(Check check) {
            this.check = check;
        }

        synchronized void run() {
            try {
                // Once the watch has ended, later paints do not run the check again. The lock
                // keeps the event thread and until's own call from running it at the same time.
                if (done.getCount() == 0 || !check.done()) {
                    return;
                }
            } catch (Throwable e) {
                // Kept so that until rethrows it on the test's thread, where JUnit reports it.
                failure = e;
            }
            done.countDown();
        }
    }

    static volatile Watch watching;

    /**
     * Runs the watched check on the display's event thread after each paint, which it does holding
     * the paint lock, when the game thread is in its main loop's requestRepaint: that pass asked for
     * this paint after its processKeys and its frame's update, and cannot leave serviceRepaints until
     * the lock is let go. So the check sees that pass's whole result, and the screen drawn from it,
     * and nothing moves while it runs; a key or field it sets is seen at the next pass's first read.
     * Each pass is checked, so a short window is not missed. The repaint request hands the pass's
     * writes to the event thread, and the lock hands the check's writes back.
     */
    static void painted() {
        Watch watch = watching;
        if (watch != null) {
            String stack = Arrays.toString(game.getStackTrace());
            // waitForRepaint asks for a paint in the middle of a pass.
            if (stack.contains("requestRepaint") && !stack.contains("waitForRepaint")) {
                watch.run();
            }
        }
    }

    /** Waits until the check holds, run after a pass as painted says, or at once when the game thread has ended. */
    static void until(String what, Check condition) throws Exception {
        Watch watch = new Watch(condition);
        watching = watch;
        try {
            // Twenty seconds in all before the wait fails.
            long end = System.currentTimeMillis() + 20000;
            while (!watch.done.await(10, TimeUnit.MILLISECONDS)) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                // A thread that has ended asks for no more paints, so the check is run from here
                // instead.
                if (!game.isAlive()) {
                    watch.run();
                }
            }
        } finally {
            watching = null;
        }
        if (watch.failure instanceof Exception) {
            throw (Exception) watch.failure;
        }
        if (watch.failure != null) {
            throw (Error) watch.failure;
        }
    }

    /** Runs the step (keys and fields the test sets, or its checks) after the next pass. */
    static void frame(Step step) throws Exception {
        until("a pass of the game", () -> {
            step.run();
            return true;
        });
    }

    /** A value of the game's, read after the next pass. */
    static <T> T read(Supplier<T> value) throws Exception {
        AtomicReference<T> read = new AtomicReference<T>();
        frame(() -> read.set(value.get()));
        return read.get();
    }

    /**
     * Presses and releases the key that code gives after the first pass at whose end the condition
     * holds, so the pass that takes it starts from what both saw. Returns once that pass has ended.
     */
    static void keyWhen(String what, Check condition, IntSupplier code) throws Exception {
        until(what, () -> {
            if (!condition.done()) {
                return false;
            }
            int key = code.getAsInt();
            AppCanvas.instance.keyPressed(key);
            AppCanvas.instance.keyReleased(key);
            return true;
        });
        // An empty key queue means the pass that took the key has run.
        until("the pass that takes the key to end", () -> AppCanvas.keyQueueSize == 0);
    }

    static void key(int code) throws Exception {
        keyWhen("a pass of the game", () -> true, () -> code);
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    /** Moves the menu cursor down to the row that shows the given item and selects it. */
    static void choose(int item) throws Exception {
        // i counts DOWN presses. After n_items of them the cursor has been round every row.
        for (int i = 0; read(() -> AppCanvas.visible_items[AppCanvas.cursor] != item); i++) {
            if (i == read(() -> AppCanvas.n_items)) {
                throw new AssertionError("item " + item + " is not on the screen");
            }
            key(DOWN);
        }
        key(FIRE);
    }

    /** From the main menu: the mode's item, the event's item where the mode asks, then Start with the given players. */
    static void startGame(int mode, int event, int players) throws Exception {
        choose(mode);
        // Mode 17 has no event choice, and mode 19 has no player screen.
        if (mode != 17) {
            choose(20 + event);
        }
        if (mode != 19) {
            // DOWN to the player-count row, RIGHT once per extra player, then UP back to Start.
            key(DOWN);
            for (int i = 1; i < players; i++) {
                key(RIGHT);
            }
            key(UP);
            key(FIRE);
        }
        until("the event's title", () -> AppCanvas.inGame && AppCanvas.phaseState == 1);
    }

    /** Confirms the event's title, help and the player's prompt, one FIRE a pass, until the event runs. */
    static void toEvent() throws Exception {
        until("the event", () -> {
            // Presses only when the queue is empty, so no FIRE is left over to reach the running
            // event.
            if (AppCanvas.keyQueueSize == 0
                    && (AppCanvas.phaseState == 1 || AppCanvas.phaseState == 9 || AppCanvas.phaseState == 2)) {
                AppCanvas.instance.keyPressed(FIRE);
                AppCanvas.instance.keyReleased(FIRE);
            }
            return AppCanvas.phaseState == 4 && (AppCanvas.hasStarted || AppCanvas.raceState > 1);
        });
    }

    /** Moves the running event to just before its end, as if the player had got there. */
    static void skipToEnd() throws Exception {
        switch (read(() -> AppCanvas.eventList[AppCanvas.eventIndex])) {
            case 1:
                until("the run", () -> {
                    if (AppCanvas.raceState != 2) {
                        return false;
                    }
                    AppCanvas.checkpointIndex = 4;
                    AppCanvas.checkpointArmed = true;
                    AppCanvas.raceSpeed = 8000;
                    AppCanvas.trackScroll = -8100 << 8;
                    return true;
                });
                break;
            case 2:
                // 65 * 2048 + 16784 = 149904.
                frame(() -> AppCanvas.animIndex = 65 * 2048 + 16784);
                break;
            case 3:
                frame(() -> {
                    AppCanvas.effectTimer = 12000;
                    // Puts loadTimer 2000 ms back from the current time.
                    AppCanvas.loadTimer = AppCanvas.currentTime - 2000;
                    AppCanvas.raceState = 10;
                });
                break;
            default:
                // 198656 + 7168 + 2048 = 207872.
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
        } while (read(() -> AppCanvas.phaseState == 2));
    }

    static byte[] record(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // Record 1 only. null covers a store that does not exist and any other failure.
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
            // The first method with that name and argument count is used, and invoke with a null
            // target reaches static methods only.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The screen's colour at (x, y), read in a check: the screen then shows the pass it reads. */
    static int pixel(int x, int y) {
        // The mask drops the alpha byte and leaves 0xRRGGBB.
        return ((BufferedImage) ((J2SEMutableImage) Emulator.screen.getDisplayImage()).getImage()).getRGB(x, y)
                & 0xFFFFFF;
    }
}
