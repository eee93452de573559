/*
 * Steps sound and difficulty in the options menu, checks that music stops and restarts with the
 * volume, that leaving stores both settings, and that the next main menu loads them back over
 * changed fields.
 */
package AlnoNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void soundAndLevelStepAndBackStoresThemForTheNextMainMenu() {
        Phone phone = new Phone().toMainMenu();
        RaceGame game = phone.game;
        assertEquals(50, game.eng.volume);
        assertEquals(3, game.difficulty);
        phone.choose(2);
        phone.waitScreen(13);
        // Music 1 plays while the volume is 50; entry 1 toggles the volume between 0 and 50 and
        // stops or restarts the music with it.
        assertTrue(game.eng.isPlaying(1));
        phone.choose(1);
        assertEquals(0, game.eng.volume);
        assertFalse(game.eng.isPlaying(1));
        phone.choose(1);
        assertEquals(50, game.eng.volume);
        assertTrue(game.eng.isPlaying(1));
        phone.choose(1);
        assertEquals(0, game.eng.volume);

        // Difficulty starts at 3, and each choice adds one, wrapping from 6 to 1.
        int[] levels = {4, 5, 6, 1, 2};
        for (int level : levels) {
            phone.choose(2);
            assertEquals(level, game.difficulty);
        }
        assertTrue(game.menuItems[2].endsWith(" >>"));
        phone.choose(4);
        phone.waitScreen(2);
        assertEquals(0, game.eng.readSetting("Sound", 50));
        assertEquals(2, game.eng.readSetting("Level", 3));
        // Changing the fields after the save shows that the values seen back on the main menu come
        // from the store.
        game.difficulty = 3;
        game.eng.volume = 50;

        phone.choose(3);
        phone.waitScreen(14);
        phone.press(Phone.SOFT);
        phone.waitScreen(2);
        assertEquals(0, game.eng.volume);
        assertEquals(2, game.difficulty);
        assertFalse(game.eng.isPlaying(1));
    }
}
