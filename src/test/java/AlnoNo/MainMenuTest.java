/*
 * Checks that the main menu selection wraps both ways over five entries, that entries 1 to 4 open
 * screens 8, 13, 14 and 6 and come back, and that entry 5 ends the MIDlet so the emulator's
 * launcher becomes current.
 */
package AlnoNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMenuTest {

    @Test
    public void theMenuWrapsEachEntryOpensItsScreenAndExitEndsTheMidlet() {
        Phone phone = new Phone().toMainMenu();
        RaceGame game = phone.game;
        assertEquals(1, game.menuSelection);
        phone.press(Phone.UP);
        // UP from entry 1 wraps to 5, and RIGHT from 5 wraps back to 1.
        assertEquals(5, game.menuSelection);
        phone.press(Phone.RIGHT);
        assertEquals(1, game.menuSelection);

        phone.choose(1);
        phone.waitScreen(8);
        // In both the mode and options menus, entry 4 leads back to screen 2.
        phone.choose(4);
        phone.waitScreen(2);
        phone.choose(2);
        phone.waitScreen(13);
        phone.choose(4);
        phone.waitScreen(2);
        phone.choose(3);
        phone.waitScreen(14);
        phone.press(Phone.SOFT);
        phone.waitScreen(2);
        phone.choose(4);
        phone.waitScreen(6);
        phone.press(Phone.SOFT);
        phone.waitScreen(2);

        phone.choose(5);
        Phone.waitFor("the host's launcher", () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet() != phone.midlet);
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
