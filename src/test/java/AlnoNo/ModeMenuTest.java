/*
 * For each of the three modes, checks the race count and every kart's starting money, then buys
 * the first kart, passes the garage in the single race, and quits from the track screen with HASH
 * and FIRE; at the end, entry 4 of the mode menu returns.
 */
package AlnoNo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ModeMenuTest {

    @Test
    public void eachModeSetsTheRaceCountAndStartingMoneyAndBackReturns() {
        Phone phone = new Phone().toMainMenu();
        RaceGame game = phone.game;
        // Each row gives the mode entry, the races in that mode, and the starting money.
        int[][] modes = {{1, 9, 850}, {2, 1, 1650}, {3, 3, 850}};
        for (int[] mode : modes) {
            phone.toKartSelect(mode[0]);
            assertEquals(mode[1], game.raceCount);
            for (int kart = 1; kart < game.kartSlots; kart++) {
                assertEquals(mode[2], game.money[kart]);
            }
            phone.press(Phone.FIRE);
            // Only the single race goes through the garage, screen 5, before the track.
            if (mode[1] == 1) {
                phone.waitScreen(5);
                phone.press(Phone.SOFT);
            }
            phone.waitScreen(3);
            phone.press(Phone.HASH);
            phone.waitScreen(10);
            phone.press(Phone.FIRE);
            phone.waitScreen(2);
        }
        phone.choose(1);
        phone.waitScreen(8);
        phone.choose(4);
        phone.waitScreen(2);
    }
}
