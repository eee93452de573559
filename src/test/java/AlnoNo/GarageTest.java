/*
 * Buys the first kart in single-race mode and checks the garage: FIRE upgrades the selected part
 * while money covers its cost and its level is below 6, RIGHT moves to the next part, and the soft
 * key leads on to the first track.
 */
package AlnoNo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GarageTest {

    @Test
    public void fireBuysALevelWhileMoneyAllowsBelowLevelSixAndTheSoftKeyGoesOnToTheRace() {
        Phone phone = new Phone().toMainMenu();
        RaceGame game = phone.game;
        phone.toKartSelect(2);
        phone.press(Phone.FIRE);
        phone.waitScreen(5);
        assertEquals(1, game.playerKart);
        // 810 is left after buying, and the first part costs 70, so one FIRE brings money to 740
        // and raises that part to level 3.
        assertEquals(810, game.money[1]);
        phone.press(Phone.FIRE);
        assertEquals(740, game.money[1]);
        assertEquals(3, game.upgrades[1][0]);

        game.upgrades[1][0] = 6;
        phone.press(Phone.FIRE);
        assertEquals(740, game.money[1]);
        assertEquals(6, game.upgrades[1][0]);

        phone.press(Phone.RIGHT);
        assertEquals(1, game.selection);
        // The second part costs 80: with 79 the purchase is refused, and with exactly 80 it goes
        // through and money reaches 0.
        game.money[1] = 79;
        phone.press(Phone.FIRE);
        assertEquals(79, game.money[1]);
        assertEquals(2, game.upgrades[1][1]);
        game.money[1] = 80;
        phone.press(Phone.FIRE);
        assertEquals(0, game.money[1]);
        assertEquals(3, game.upgrades[1][1]);

        phone.press(Phone.SOFT);
        phone.waitScreen(3);
        assertEquals(1, game.newTrack);
    }
}
