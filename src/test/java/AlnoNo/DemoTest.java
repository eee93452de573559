/*
 * Leaves the main menu idle until the demo race starts on screen 3, checks its captions from
 * about01.txt and that the karts drive, then waits for the return to screen 2 and checks that a
 * key press resets the idle count.
 */
package AlnoNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DemoTest {

    @Test
    public void anIdleMainMenuRunsTheDemoRaceWithCaptionsAndComesBack() {
        Phone phone = new Phone().toMainMenu();
        RaceGame game = phone.game;
        Phone.sleep(1000);
        assertTrue(game.menuIdle > 0);
        assertEquals(2, phone.canvas.state);
        // Jumping menuIdle to 150 shortens the wait for the demo to start.
        game.menuIdle = 150;

        phone.waitScreen(3);
        assertTrue(game.demoMode);
        assertEquals("/about01.txt", game.textFile);
        // textIndex 4 is where the second pair of captions, left and right, is expected on screen.
        Phone.waitFor("the second caption pair", () -> game.textIndex == 4);
        assertEquals("Six drivers,", game.leftText);
        assertEquals("one track a race.", game.rightText);
        Phone.waitFor("the karts to drive", () -> game.speed[1] > 100 && game.speed[game.focusKart] > 100);
        phone.waitScreen(2);
        assertFalse(game.demoMode);

        Phone.sleep(500);
        game.menuIdle = 100;
        phone.press(Phone.DOWN);
        // A key press on the main menu is expected to drop the idle count from 100 to below 10.
        assertTrue(game.menuIdle < 10);
    }
}
