/*
 * Checks that the kart carousel wraps between 0 and 5, and that FIRE buys the selected kart only
 * when money exceeds its price, the sum of each part's cost times its level, after which the
 * garage opens.
 */
package AlnoNo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KartSelectTest {

    @Test
    public void theCarouselPicksAKartAndFireBuysItOnlyWhenMoneyIsAboveItsPrice() {
        Phone phone = new Phone().toMainMenu();
        RaceGame game = phone.game;
        phone.toKartSelect(2);
        assertEquals(0, game.selection);
        phone.press(Phone.RIGHT);
        // RIGHT from 0 wraps to 5, and two LEFT presses then go 5, 0, 1.
        assertEquals(5, game.selection);
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        assertEquals(1, game.selection);

        int price = 0;
        for (int part = 0; part < 4; part++) {
            price += game.upgradeCost(part) * game.upgrades[2][part];
        }
        Phone.sleep(300);
        assertEquals(price, game.price);
        // Selection 1 is kart 2; money equal to the price is refused and the screen stays at 9,
        // while one unit more buys the kart and leaves 1.
        game.money[2] = (short) price;
        phone.press(Phone.FIRE);
        Phone.sleep(500);
        assertEquals(9, phone.canvas.state);
        assertEquals(0, game.playerKart);

        game.money[2] = (short) (price + 1);
        phone.press(Phone.FIRE);
        phone.waitScreen(5);
        assertEquals(2, game.playerKart);
        assertEquals(1, game.money[2]);
    }
}
