/*
 * Ends the single race and checks that the standings list karts in non-increasing total points
 * with the player at its own place, that FIRE turns to the next page, and that FIRE again returns
 * to the main menu.
 */
package AlnoNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResultsTest {

    @Test
    public void theLastRaceLeadsToStandingsThenThePodiumAndFireReturnsToTheMenu() {
        Phone phone = new Phone().toMainMenu();
        RaceGame game = phone.game;
        phone.toRace(2);
        int kart = game.playerKart;
        game.lapsDone[kart] = (short) game.lapCount;
        Phone.waitFor("the player to finish", () -> game.finished[kart]);
        phone.press(Phone.SOFT);

        // Screen 7 opens after the last race of the mode, here the only one.
        phone.waitScreen(7);
        assertEquals(0, game.resultsPage);
        for (int place = 1; place < 6; place++) {
            assertTrue(game.totalPoints[game.kartAtPosition[place]] >= game.totalPoints[game.kartAtPosition[place + 1]]);
        }
        assertEquals(kart, game.kartAtPosition[game.finishPosition[kart]]);
        phone.press(Phone.FIRE);
        assertEquals(1, game.resultsPage);
        phone.press(Phone.FIRE);
        phone.waitScreen(2);
    }
}
