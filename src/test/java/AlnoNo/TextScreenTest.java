/*
 * Opens about and help from the main menu, checks each screen's first wrapped line and its last
 * line index, checks that three DOWN presses scroll help by at least four lines, and checks that
 * the soft key returns.
 */
package AlnoNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextScreenTest {

    @Test
    public void aboutAndHelpShowTheirFilesScrollDownAndReturnOnTheSoftKey() {
        Phone phone = new Phone().toMainMenu();
        RaceGame game = phone.game;
        phone.choose(3);
        phone.waitScreen(14);
        assertEquals("Kart racing", game.textLines[0]);
        assertEquals(10, game.eng.lastLine);
        phone.press(Phone.SOFT);
        phone.waitScreen(2);

        phone.choose(4);
        phone.waitScreen(6);
        assertTrue(game.textLines[0], game.textLines[0].startsWith("The kart "));
        assertTrue(game.eng.lastLine > 6);
        int first = game.firstLine;
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        // Three presses must move the first shown line down by 4 or more.
        assertTrue(game.firstLine + " after " + first, game.firstLine >= first + 4);
        phone.press(Phone.SOFT);
        phone.waitScreen(2);
    }
}
