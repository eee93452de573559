/*
 * Pauses the MIDlet through the emulator bridge and shows another Displayable, checking that the
 * engine stays clipped and draws no frames; after startApp and showing the canvas again, clipped
 * clears and frames resume.
 */
package AlnoNo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HostPauseTest {

    @Test
    public void pauseAppMarksTheEngineHiddenAndShowingTheCanvasAgainClearsIt() throws Exception {
        Phone phone = new Phone().toMainMenu();
        GameEngine eng = phone.game.eng;
        Display display = Display.getDisplay(phone.midlet);
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        assertTrue(eng.clipped);
        display.setCurrent(new Form("call"));
        long paused = System.currentTimeMillis();
        Phone.sleep(500);
        assertTrue(eng.clipped);
        // No frame may be drawn later than 200 ms after the pause, although 500 ms have passed.
        assertTrue(eng.lastFrameTime < paused + 200);

        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        display.setCurrent(phone.canvas);
        Phone.waitFor("the canvas to be shown", () -> !eng.clipped);
        // A frame more than 400 ms after the pause shows that drawing restarted, not an old
        // timestamp.
        Phone.waitFor("a frame after the pause", () -> eng.lastFrameTime > paused + 400);
        assertFalse(eng.clipped);
    }
}
