/*
 * Starts the emulator and checks that the language wheel finds the two shipped languages, English
 * first and Italiano second.
 */
package AlnoNo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void hostStartsTheMidletOnTheLanguageWheel() {
        Phone phone = new Phone();
        phone.waitScreen(12);
        assertEquals(2, phone.game.eng.languageCount);
        assertEquals("English", phone.game.languageNames[1]);
        assertEquals("Italiano", phone.game.languageNames[2]);
    }
}
