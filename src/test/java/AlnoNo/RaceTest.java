/*
 * Plays the first race of the three-race mode: the preview, the countdown, steering with the
 * arrows and with keys 4 and 6, a forced finish, and the soft key that places every other kart and
 * moves to the garage with raceIndex 1.
 */
package AlnoNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {

    @Test
    public void previewCountdownSteeringFinishSoftKeyEndAndGarage() {
        Phone phone = new Phone().toMainMenu();
        RaceGame game = phone.game;
        phone.toKartSelect(3);
        phone.press(Phone.FIRE);
        phone.waitScreen(3);
        assertTrue(game.previewMode);
        phone.press(Phone.FIRE);
        phone.waitRaceStart();
        int kart = game.playerKart;
        int start = game.segment[kart];
        Phone.waitFor("the karts to move", () -> game.speed[kart] > 100 && game.speed[6] > 100);

        // LEFT and key code 52 ('4') steer positive, while RIGHT and 54 ('6') steer negative.
        assertTrue(phone.steeringWhileHeld(Phone.LEFT) > 0);
        assertTrue(phone.steeringWhileHeld(Phone.RIGHT) < 0);
        assertTrue(phone.steeringWhileHeld(52) > 0);
        assertTrue(phone.steeringWhileHeld(54) < 0);

        // Setting lapsDone to lapCount makes the player finish without driving the laps.
        game.lapsDone[kart] = (short) game.lapCount;
        Phone.waitFor("the player to finish", () -> game.finished[kart]);
        int place = game.finishPosition[kart];
        assertTrue(place >= 1 && place <= 6);
        assertEquals(kart, game.kartAtPosition[place]);
        // Points and prize for the place are awarded on finishing, and money ends 10 above the
        // prize.
        assertEquals(game.awardPoints(kart, 1), game.totalPoints[kart]);
        assertEquals(10 + game.awardPoints(kart, 2), game.money[kart]);
        assertTrue(game.segment[kart] != start);
        assertFalse(game.allFinished);

        // The soft key before every kart has finished ends the race, and each kart gets a distinct
        // place from 1 to 6.
        phone.press(Phone.SOFT);
        assertTrue(game.allFinished);
        boolean[] placed = new boolean[7];
        for (int other = 1; other < 7; other++) {
            assertTrue(game.finished[other]);
            placed[game.finishPosition[other]] = true;
        }
        for (int p = 1; p < 7; p++) {
            assertTrue("place " + p, placed[p]);
        }
        phone.waitScreen(5);
        // The garage follows for the next race.
        assertEquals(1, game.raceIndex);
    }
}
