/*
 * MIDlet that shows a GameCanvas and forces paints until the first one builds the game screen. It
 * then runs a maximum-priority thread that calls flushScreen repeatedly until the canvas state
 * becomes -1, and then calls destroyApp.
 */
package AlnoNo;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainPRG extends MIDlet implements Runnable {

    
    Display display;
    GameCanvas canvas;
    Thread thread ;

    /**
     * Loops until something sets canvas.state to -1.
     */
    public void run() {
        canvas.needsInit = true;
        while (canvas.state != -1) {
            canvas.screen.eng.flushScreen();
            Thread.yield();
        }
        destroyApp(false);
    }
    public void startApp() {
        // The canvas is created only on the first start, so a resume reuses it.
        if (canvas == null) {
            try {
                display = Display.getDisplay(this);
                canvas = new GameCanvas();
                display.setCurrent(canvas);
            } catch (Exception ex) {
            }
        }
        if (thread == null) {
            thread = new Thread(this);
            // Repaint until the first paint has created the game screen
            while (canvas.screen == null) {
                canvas.state = 1;
                canvas.flushRepaint();
                Thread.yield();
            }
            // The thread starts only after screen exists, so run never reads a null screen.
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
            Thread.yield();
        }
    }
    public void pauseApp() {
        display.setCurrent(null);
        canvas.screen.eng.clipped = true;
    }
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
    
    public static void doNothing() {
    }
    
    public void exit() {
        notifyDestroyed();
    }    
}
