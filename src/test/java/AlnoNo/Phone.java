package AlnoNo;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MainPRG in MicroEmulator, headless, in this JVM, and presses keys with the codes that
 * MicroEmulator sends. One per JVM: the emulator keeps static state.
 */
class Phone {
    /**
     * MIDP game key codes as MicroEmulator sends them. 42 and 35 are the * and # keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -7;
    static final int STAR = 42, HASH = 35;

    final MainPRG midlet;
    final GameCanvas canvas;
    final RaceGame game;

    Phone() {
        // Set before the emulator starts, so AWT needs no display.
        System.setProperty("java.awt.headless", "true");
        // With the system class loader, MainPRG is the class this test sees, so the casts below
        // work. With memory RMS, no settings outlive the JVM.
        Thread host = new Thread(() -> Headless.main(
                new String[] {"--usesystemclassloader", "--rms", "memory", "AlnoNo.MainPRG"}));
        // A daemon thread, so the emulator does not keep the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        // The MIDlet becomes current before its canvas and screen exist, so all three are awaited.
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() instanceof MainPRG
                && ((MainPRG) MIDletBridge.getCurrentMIDlet()).canvas != null
                && ((MainPRG) MIDletBridge.getCurrentMIDlet()).canvas.screen != null);
        midlet = (MainPRG) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        game = canvas.screen;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // After 60 s the wait fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the canvas shows the screen and has run its init, for a quarter second. */
    void waitScreen(int state) {
        // Both conditions must hold: the screen change has finished, and the new state has run its
        // init.
        BooleanSupplier shown = () -> canvas.state == state && canvas.transition == 0 && canvas.stateInit == 1;
        long since = System.currentTimeMillis();
        // The screen must stay shown for 250 ms without a break; any lapse starts the count again.
        while (System.currentTimeMillis() - since < 250) {
            if (!shown.getAsBoolean()) {
                waitFor("screen " + state, shown);
                since = System.currentTimeMillis();
            }
            sleep(20);
        }
    }

    /** Presses a key until the game has taken it (or a second has passed), then lets it go. */
    void press(int key) {
        canvas.keyPressed(key);
        long end = System.currentTimeMillis() + 1000;
        // The game clears the key once it has read it. Waiting for that means no press is lost to
        // a slow frame.
        while (canvas.isKeyDown(key) && System.currentTimeMillis() < end) {
            sleep(10);
        }
        canvas.keyReleased(key);
        // The pause lets a second press of the same key count as a new one.
        sleep(150);
    }

    /** Holds a key for some frames. */
    void hold(int key, int millis) {
        canvas.keyPressed(key);
        sleep(millis);
        canvas.keyReleased(key);
    }

    /** The player's steering while a key is held, read before it is let go and settles. */
    int steeringWhileHeld(int key) {
        canvas.keyPressed(key);
        // 600 ms lets the steering build up before it is read.
        sleep(600);
        int steering = game.steering[game.playerKart];
        canvas.keyReleased(key);
        // The wait lets the steering settle before the next call reads it.
        sleep(600);
        return steering;
    }

    /** Turns the rotating menu to an entry and fires it. */
    void choose(int entry) {
        // Loops forever if the menu has no such entry.
        while (game.menuSelection != entry) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the start: picks the first language and waits for the main menu after the intro. */
    Phone toMainMenu() {
        waitScreen(12);
        press(FIRE);
        waitScreen(2);
        return this;
    }

    /** From the main menu: a mode (1 cup of nine, 2 single race, 3 three races) to kart select. */
    void toKartSelect(int mode) {
        choose(1);
        waitScreen(8);
        choose(mode);
        waitScreen(9);
        // zoomShift reaches 0 when the carousel has finished zooming in.
        waitFor("the kart carousel", () -> game.zoomShift == 0);
    }

    /** From the main menu: a mode's first race with kart 1, past the garage and the track preview. */
    void toRace(int mode) {
        toKartSelect(mode);
        press(FIRE);
        if (mode == 2) {
            waitScreen(5);
            press(SOFT);
        }
        waitScreen(3);
        // FIRE leaves the track preview and starts the countdown.
        press(FIRE);
        waitRaceStart();
    }

    /** From the race screen: waits for the karts to start after the countdown. */
    void waitRaceStart() {
        waitScreen(3);
        // Countdown at 80 or more, with the preview off, means the karts may move.
        waitFor("the countdown", () -> game.countdown >= 80 && !game.previewMode);
    }
}
