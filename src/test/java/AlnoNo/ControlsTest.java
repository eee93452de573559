/*
 * Rebinds the left-steering key through options and the controls screen, then checks that the
 * binding survives a return to the main menu and steers in a race while the default left key no
 * longer does.
 */
package AlnoNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ControlsTest {

    @Test
    public void aReboundKeyIsStoredLoadedByTheNextMainMenuAndSteers() {
        Phone phone = new Phone().toMainMenu();
        RaceGame game = phone.game;
        phone.choose(2);
        phone.waitScreen(13);
        phone.choose(3);
        phone.waitScreen(11);
        assertEquals(1, game.controlRow);
        // The cursor starts on row 1, and two DOWN presses reach row 3, the row whose key is
        // stored in keyLeft and whose name is stored in keyNames[3].
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        assertEquals(3, game.controlRow);
        phone.press(Phone.FIRE);
        assertTrue(game.awaitingKey);
        phone.press(49);
        assertEquals(49, game.eng.keyLeft);
        assertEquals(phone.canvas.getKeyName(49), game.eng.keyNames[3]);
        phone.press(Phone.SOFT);
        phone.waitScreen(13);

        // Zeroing keyLeft first means the 49 seen at the main menu must come from the stored keys,
        // not from the field set above.
        game.eng.keyLeft = 0;
        phone.choose(4);
        phone.waitScreen(2);
        assertEquals(49, game.eng.keyLeft);
        assertEquals(-4, game.eng.keyRight);

        phone.toRace(3);
        assertTrue(phone.steeringWhileHeld(49) > 0);
        assertEquals(0, phone.steeringWhileHeld(Phone.LEFT));
    }
}
