package AlnoNo;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class GameCanvas extends FullCanvas {

    int state = 0;
    int counter = 0;
    int subState = 0;
    int subStep = 0;
    int keyLeft = -1;
    int keyRight = -2;
    int keyUp = -3;
    int keyDown = -4;
    int selectKey = this.getKeyCode(FIRE);
    int keyMenu = -7;
    /**
     * Key codes are indexed by absolute value: positive codes here, negative codes in
     * negKeyPressedFlags, so -3 sets index 3 of the negative table.
     */
    boolean[] keyPressedFlags = new boolean[100];
    boolean[] negKeyPressedFlags = new boolean[100];
    boolean keyTracking = true;
    boolean firstPaint = true;
    boolean needsInit = true;
    Random random = new Random();
    RaceGame screen;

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
        // State 0 draws nothing; state 1 is the first paint, which builds the RaceGame and moves
        // to state 12.
        if (state == 0) {
            System.out.println("???? Paint" + state + "," + subStep + "," + subState);
        } else if (state == 1) {
            initScreen(graphics);
            // State 12 is the language menu, so it is the first screen drawn after init.
            state = 12;
            subStep = 0;
            screen.engine.graphics = graphics;
            firstPaint = false;
        } else {
            if (screen == null) {
                return;
            }
            // Every later frame is drawn shifted by the engine offsets.
            graphics.translate(screen.engine.offsetX, screen.engine.offsetY);
            // subState values 1, 2 and 3 take priority over the main state.
            if ((subState == 1) | (subState == 3)) {
                screen.engine.graphics = graphics;
                screen.handleMenuBack(1, 0, 0, 0, "");
            } else if (subState == 2) {
                screen.engine.graphics = graphics;
                screen.updateStart();
            } else if (state == 3) {
                screen.engine.graphics = graphics;
                screen.updateGameLoop();
            } else if (state == 5) {
                screen.engine.graphics = graphics;
                screen.updateRace();
            } else if (state == 9) {
                screen.engine.graphics = graphics;
                screen.updateCarSelect();
            } else if (state == 2) {
                screen.engine.graphics = graphics;
                screen.updateMainMenu();
            } else if (state == 4) {
                screen.engine.graphics = graphics;
                screen.drawIntroScreen();
            } else if (state == 6) {
                screen.engine.graphics = graphics;
                screen.drawCredits();
            } else if (state == 7) {
                screen.engine.graphics = graphics;
                screen.updateResults();
            } else if (state == 8) {
                screen.engine.graphics = graphics;
                screen.updateOptions();
            } else if (state == 10) {
                screen.engine.graphics = graphics;
                screen.updateRanking();
            } else if (state == 11) {
                screen.engine.graphics = graphics;
                screen.updateMenuList();
            } else if (state == 12) {
                screen.engine.graphics = graphics;
                screen.drawLanguageMenu();
            } else if (state == 13) {
                screen.engine.graphics = graphics;
                screen.updateSoundMenu();
            } else if (state == 14) {
                screen.engine.graphics = graphics;
                screen.drawCredits();
            }
        }
        needsInit = false;
    }

    protected void keyReleased(int key) {
        // Codes outside -99..99 are ignored, as they would fall outside the flag tables.
        if ((key >= 100) | (key <= -100)) {
            return;
        }
        // When keyTracking is false, releases are not recorded and a pressed key stays down until
        // releaseKey or clearKeys.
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
     * Unlike keyReleased, this does no range check, so key must lie in -99..99.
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
     * Same -99..99 precondition as releaseKey.
     */
    boolean isKeyDown(int key) {
        if (key >= 0) {
            return keyPressedFlags[key];
        }
        return negKeyPressedFlags[-key];
    }

    /**
     * Returns 0 when nothing is down, which is the same value as a pressed key code 0.
     * Non-negative codes are checked before negative ones.
     */
    int firstPressedKey() {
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

    boolean isActionPressed() {
        // Logical | evaluates every lookup; the result is true if any listed code is held.
        return isKeyDown(-6) | isKeyDown(-5)
                | isKeyDown(13) | isKeyDown(32) | isKeyDown(-32)
                | isKeyDown(selectKey) | isKeyDown(KEY_NUM0);
    }

    boolean isLeftPressed() {
        // Each direction accepts several codes, positive and negative, plus the configurable key
        // field.
        return isKeyDown(-1) | isKeyDown(-10) | isKeyDown(-59)
                | isKeyDown(1) | isKeyDown(10)
                | isKeyDown(keyLeft);
    }

    boolean isRightPressed() {
        return isKeyDown(-2) | isKeyDown(-11) | isKeyDown(-60)
                | isKeyDown(2) | isKeyDown(11)
                | isKeyDown(keyRight);
    }

    boolean isUpPressed() {
        return isKeyDown(-3) | isKeyDown(-12)
                | isKeyDown(-61) | isKeyDown(3) | isKeyDown(12)
                | isKeyDown(keyUp);
    }

    boolean isDownPressed() {
        // Code 13 also appears in isActionPressed, so that key counts as both down and action.
        return isKeyDown(-4) | isKeyDown(-13) | isKeyDown(-62)
                | isKeyDown(4) | isKeyDown(13)
                | isKeyDown(keyDown);
    }

    protected void showNotify() {

        if (screen != null && screen.engine != null) {
            screen.engine.clipped = false;
            // Resetting the frame timer after being hidden keeps the time spent hidden out of the
            // next frame's timing.
            screen.engine.resetFrameTimer();
        }
    }

    protected void hideNotify() {
        if (screen != null && screen.engine != null) {
            screen.engine.clipped = true;
        }
    }
}
