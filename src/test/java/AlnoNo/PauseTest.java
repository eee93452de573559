/*
 * In a three-race mode, checks that STAR opens the pause screen without inRacePause and freezes
 * the player's kart, that the soft key resumes the race, and that HASH opens it with inRacePause
 * set, so FIRE returns to the main menu with raceIndex 0.
 */
package AlnoNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    @Test
    public void starPausesAndTheSoftKeyResumesHashOffersToQuitAndFireQuits() {
        Phone phone = new Phone().toMainMenu();
        RaceGame game = phone.game;
        phone.toRace(3);
        int kart = game.playerKart;
        Phone.waitFor("the player to move", () -> game.speed[kart] > 100);

        phone.press(Phone.STAR);
        phone.waitScreen(10);
        assertFalse(game.inRacePause);
        int segment = game.segment[kart];
        int x = game.posX[kart];
        // A second of pause with no change in segment or posX shows the race is frozen.
        Phone.sleep(1000);
        assertEquals(segment, game.segment[kart]);
        assertEquals(x, game.posX[kart]);
        phone.press(Phone.SOFT);
        phone.waitScreen(3);
        assertTrue(game.countdown >= 80);
        Phone.waitFor("the race to go on", () -> game.posX[kart] != x || game.segment[kart] != segment);

        phone.press(Phone.HASH);
        phone.waitScreen(10);
        assertTrue(game.inRacePause);
        phone.press(Phone.FIRE);
        phone.waitScreen(2);
        assertEquals(0, game.raceIndex);
    }
}
