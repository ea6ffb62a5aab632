/*
 * Runs the app's lifecycle: the constructor gets the Display, builds the AppCanvas and starts its
 * game thread; startApp shows the canvas, and destroyApp stops the game and clears both shared
 * static fields.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {

    public static Display display;
    public static AppCanvas canvas;

    public final void startApp() {
        display.setCurrent(canvas);
    }

    public final void pauseApp() {
        canvas.hideNotify();
        notifyPaused();
    }

    public final void destroyApp(boolean mustDestroy) {
        // The static stopGame runs only if the canvas was built.
        if (canvas != null) {
            AppCanvas.stopGame();
        }
        canvas = null;
        if (display != null) {
            display.setCurrent(null);
        }
        display = null;
        notifyDestroyed();
    }

    public final void quit() {
        destroyApp(false);
    }

    public MainMidlet() {
        display = Display.getDisplay(this);

        // A failure here is only printed, leaving canvas possibly null.
        try {
            canvas = new AppCanvas(this);
            AppCanvas.gameThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
