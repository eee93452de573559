/*
 * Full-screen canvas that records which keys are held and, on each repaint, calls one screen
 * routine chosen by state and transition. Key events set flags in two 100-entry arrays: one
 * indexed by non-negative codes, the other by negated negative codes. The game polls these through
 * isKeyDown and the direction and fire helpers. The first paint in state 1 builds a RaceGame,
 * links it to this canvas and moves to state 12. Later paints hand the current Graphics to
 * screen.eng before drawing, and showNotify and hideNotify toggle screen.eng.clipped.
 */
package AlnoNo;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

class GameCanvas extends FullCanvas {

    int state = 0;
    int previousState = 0;
    int transition = 0;
    int stateInit = 0;
    int keyUp = -1;
    int keyDown = -2;
    int keyLeft = -3;
    int keyRight = -4;
    /**
     * Taken from the device's mapping of the FIRE action, so its value differs between handsets.
     */
    int selectKey = this.getKeyCode(FIRE);
    int softKey = -7;
    boolean[] keyPressedFlags = new boolean[100];
    /**
     * A negative code is stored at its negation, so code -7 sets index 7.
     */
    boolean[] negKeyPressedFlags = new boolean[100];
    /**
     * When false, keyReleased ignores releases, so a key stays flagged until releaseKey or
     * clearKeys clears it.
     */
    boolean keyTracking = true;
    boolean firstPaint = true;
    boolean needsInit = true;
    Random random = new Random();
    RaceGame screen;

    /**
     * The canvas link is set before init so that init can already reach this canvas.
     */
    void initScreen(Graphics graphics) {
        screen = new RaceGame();
        screen.canvas = this;
        screen.init(graphics);
    }

    void flushRepaint() {
        this.repaint();
        this.serviceRepaints();
    }

    protected void paint(Graphics graphics) {
        if (state == 0) {
            System.out.println("???? Paint" + state + "," + stateInit + "," + transition);
        } else if (state == 1) {
            // Creating the screen here ends the startApp loop that waits for screen to become
            // non-null.
            initScreen(graphics);
            state = 12;
            stateInit = 0;
            screen.eng.graphics = graphics;
            firstPaint = false;
        } else {
            // Guards against paints that arrive in a later state before state 1 has created the
            // screen.
            if (screen == null) {
                return;
            }
            // Shifts the drawing origin by the engine offsets before any routine below draws.
            graphics.translate(screen.eng.offsetX, screen.eng.offsetY);
            // transition values 1, 2 and 3 take priority over the main state.
            if ((transition == 1) | (transition == 3)) {
                screen.eng.graphics = graphics;
                screen.finishScreen(1, 0, 0, 0, "");
            } else if (transition == 2) {
                screen.eng.graphics = graphics;
                screen.loading();
            } else if (state == 3) {
                screen.eng.graphics = graphics;
                screen.race();
            } else if (state == 5) {
                screen.eng.graphics = graphics;
                screen.garage();
            } else if (state == 9) {
                screen.eng.graphics = graphics;
                screen.kartSelect();
            } else if (state == 2) {
                screen.eng.graphics = graphics;
                screen.mainMenu();
            } else if (state == 4) {
                screen.eng.graphics = graphics;
                screen.splash();
            } else if (state == 6) {
                screen.eng.graphics = graphics;
                screen.textScreen();
            } else if (state == 7) {
                screen.eng.graphics = graphics;
                screen.results();
            } else if (state == 8) {
                screen.eng.graphics = graphics;
                screen.modeMenu();
            } else if (state == 10) {
                screen.eng.graphics = graphics;
                screen.pause();
            } else if (state == 11) {
                screen.eng.graphics = graphics;
                screen.controls();
            } else if (state == 12) {
                screen.eng.graphics = graphics;
                screen.languageMenu();
            } else if (state == 13) {
                screen.eng.graphics = graphics;
                screen.optionsMenu();
            } else if (state == 14) {
                screen.eng.graphics = graphics;
                screen.textScreen();
            }
        }
        // Cleared after every paint, including the state 0 and state 1 branches.
        needsInit = false;
    }

    protected void keyReleased(int key) {
        // Only codes -99..99 are kept, so both array indexes stay within 0..99; for example, -99
        // maps to index 99 and -100 is dropped.
        if ((key >= 100) | (key <= -100)) {
            return;
        }
        if (keyTracking) {
            if (key >= 0) {
                keyPressedFlags[key] = false;
            } else {
                negKeyPressedFlags[-key] = false;
            }
        }
    }

    protected void keyPressed(int key) {
        if ((key >= 100) | (key <= -100)) {
            return;
        }
        if (key >= 0) {
            keyPressedFlags[key] = true;
        } else {
            negKeyPressedFlags[-key] = true;
        }
    }

    /**
     * Unlike keyReleased, this has no range check and ignores keyTracking, so callers must pass
     * codes within -99..99.
     */
    void releaseKey(int key) {
        if (key >= 0) {
            keyPressedFlags[key] = false;
        } else {
            negKeyPressedFlags[-key] = false;
        }
    }

    void clearKeys() {
        for (int i = 0; i < keyPressedFlags.length; i++) {
            keyPressedFlags[i] = false;
        }
        for (int i = 0; i < negKeyPressedFlags.length; i++) {
            negKeyPressedFlags[i] = false;
        }
    }

    /**
     * Codes outside -99..99 throw ArrayIndexOutOfBoundsException.
     */
    boolean isKeyDown(int key) {
        if (key >= 0) {
            return keyPressedFlags[key];
        }
        return negKeyPressedFlags[-key];
    }

    /**
     * Scans non-negative codes upward, then negative ones. If 5 and -3 are both held it returns 5,
     * and it returns 0 when no key is held.
     */
    int lastKey() {
        for (int i = 0; i < keyPressedFlags.length; i++) {
            if (keyPressedFlags[i]) {
                return i;
            }
        }
        for (int i = 0; i < negKeyPressedFlags.length; i++) {
            if (negKeyPressedFlags[i]) {
                return -i;
            }
        }
        return 0;
    }

    /**
     * The non-short-circuit | evaluates every check, so the result is true if any listed code is
     * held.
     */
    boolean firePressed() {
        return isKeyDown(-6) | isKeyDown(-5)
                | isKeyDown(13) | isKeyDown(32) | isKeyDown(-32)
                | isKeyDown(selectKey) | isKeyDown(KEY_NUM0);
    }

    /**
     * keyUp starts at -1, which repeats the first check unless the field is changed.
     */
    boolean upPressed() {
        return isKeyDown(-1) | isKeyDown(-10) | isKeyDown(-59)
                | isKeyDown(1) | isKeyDown(10)
                | isKeyDown(keyUp);
    }

    boolean downPressed() {
        return isKeyDown(-2) | isKeyDown(-11) | isKeyDown(-60)
                | isKeyDown(2) | isKeyDown(11)
                | isKeyDown(keyDown);
    }

    boolean leftPressed() {
        return isKeyDown(-3) | isKeyDown(-12)
                | isKeyDown(-61) | isKeyDown(3) | isKeyDown(12)
                | isKeyDown(keyLeft);
    }

    boolean rightPressed() {
        // Code 13 also appears in firePressed, so that key counts as both right and action.
        return isKeyDown(-4) | isKeyDown(-13) | isKeyDown(-62)
                | isKeyDown(4) | isKeyDown(13)
                | isKeyDown(keyRight);
    }

    /**
     * Skipped while the screen or engine is absent, for example before the first paint.
     */
    protected void showNotify() {

        if (screen != null && screen.eng != null) {
            screen.eng.clipped = false;
            screen.eng.resetFrame();
        }
    }

    protected void hideNotify() {
        if (screen != null && screen.eng != null) {
            screen.eng.clipped = true;
        }
    }
}
