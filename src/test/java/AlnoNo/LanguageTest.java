package AlnoNo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {

    @Test
    public void theChosenLanguageIsLoadedAndTheIntroLeadsToTheMainMenu() {
        Phone phone = new Phone();
        phone.waitScreen(12);
        phone.press(Phone.DOWN);
        assertEquals(2, phone.game.eng.language);
        phone.press(Phone.FIRE);
        assertEquals(4, phone.canvas.state);
        assertEquals("Gioca", phone.game.texts[1]);
        phone.waitScreen(2);
        assertEquals("Gioca", phone.game.menuItems[1]);
    }
}
