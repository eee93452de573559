/*
 * Checks game rules on a RaceGame with no emulator: lap-time formatting, points and prize per
 * place, race positions from finishers, laps, segments and offsets, standings sorting, part prices
 * per race, and that every built track closes on itself.
 */
package AlnoNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest {

    /**
     * A new RaceGame for each test method, so arrays set in one test do not reach another.
     */
    RaceGame game = new RaceGame();

    @Test
    public void lapTimesShowTheChosenFieldsAndDashesWhenUnset() {
        // formatTime takes milliseconds plus the first and last fields to show (1 minutes, 2
        // seconds, 3 hundredths): 83456 ms is 1 min 23 s 45 hundredths.
        assertEquals("1:23:45", game.formatTime(83456L, 1, 3));
        assertEquals("0:05:07", game.formatTime(5070L, 1, 3));
        assertEquals("23:45", game.formatTime(83456L, 2, 3));
        assertEquals("1:23", game.formatTime(83456L, 1, 2));
        // 999999 ms is printed as dashes, the form for an unset time.
        assertEquals("--:--:--", game.formatTime(999999L, 1, 3));
    }

    @Test
    public void pointsAndPrizeFollowThePlaceAndOnlyThePlayerKeepsAllTheMoney() {
        // Mode 1 returns the points, mode 2 the prize, and mode 0 adds them to the kart; places 5
        // and 6 get nothing.
        int[][] byPlace = {{6, 250}, {4, 125}, {2, 75}, {1, 50}, {0, 0}, {0, 0}};
        for (int place = 1; place <= 6; place++) {
            game.finishPosition[place] = (short) place;
            assertEquals(byPlace[place - 1][0], game.awardPoints(place, 1));
            assertEquals(byPlace[place - 1][1], game.awardPoints(place, 2));
        }
        game.playerKart = 2;
        game.money[2] = 100;
        game.money[1] = 100;
        game.awardPoints(2, 0);
        game.awardPoints(1, 0);
        // The player, kart 2 in place 2, keeps the whole 125 prize (100 to 225), while kart 1 in
        // place 1 gets 75 rather than 250 (100 to 175); both gain their points.
        assertEquals(225, game.money[2]);
        assertEquals(4, game.totalPoints[2]);
        assertEquals(175, game.money[1]);
        assertEquals(6, game.totalPoints[1]);
    }

    @Test
    public void positionsCountFinishersLapsSegmentsAndDistanceAhead() {
        // Kart 3 has finished in place 1, so it ranks first; the rest rank by laps, then segment,
        // then forwardOffset.
        game.finished[3] = true;
        game.finishPosition[3] = 1;
        game.lapsDone[4] = 3;
        game.lapsDone[1] = 2;
        game.lapsDone[2] = 2;
        game.lapsDone[5] = 2;
        game.lapsDone[6] = 1;
        game.segment[1] = 10;
        game.segment[2] = 20;
        game.segment[5] = 20;
        game.forwardOffset[2] = 100;
        game.forwardOffset[5] = 200;
        // Kart 4 leads on 3 laps; karts 5 and 2 tie on 2 laps and segment 20, with 5 ahead on
        // offset 200 against 100; kart 1 at segment 10 follows, and kart 6 on one lap is last.
        assertEquals(1, game.computePosition(3));
        assertEquals(2, game.computePosition(4));
        assertEquals(3, game.computePosition(5));
        assertEquals(4, game.computePosition(2));
        assertEquals(5, game.computePosition(1));
        assertEquals(6, game.computePosition(6));
        assertEquals(2, game.finishTimer[3]);
    }

    @Test
    public void standingsRankByTotalPointsAndKeepTheFinishingOrderOnTies() {
        // Karts 3 and 6 tie on 10 points, and kart 3 finished ahead, so it stays first; karts 2
        // and 5 tie on 0 and keep that order.
        short[] kartAtPlace = {0, 1, 2, 3, 4, 5, 6};
        short[] points = {0, 2, 0, 10, 6, 0, 10};
        for (int place = 1; place <= 6; place++) {
            game.kartAtPosition[place] = kartAtPlace[place];
            game.finishPosition[kartAtPlace[place]] = (short) place;
            game.totalPoints[place] = points[place];
        }
        game.sortStandings();
        short[] expected = {0, 3, 6, 4, 1, 2, 5};
        for (int place = 1; place <= 6; place++) {
            assertEquals("place " + place, expected[place], game.kartAtPosition[place]);
            // finishPosition is rewritten to match the new order.
            assertEquals(place, game.finishPosition[expected[place]]);
        }
    }

    @Test
    public void partsCostMoreWithEachRaceOfTheCup() {
        int[] base = {70, 80, 100, 120};
        for (int part = 0; part < 4; part++) {
            assertEquals(base[part], game.upgradeCost(part));
        }
        // At raceIndex 4, part 3 costs 140, 20 above its base of 120.
        game.raceIndex = 4;
        assertEquals(140, game.upgradeCost(3));
    }

    @Test
    public void everyTrackMeetsItselfAtTheStartLine() {
        // buildTrack needs the sine table, so it is filled first; each of the 16 tracks must end
        // at angle 0 and within 60 in height of the start.
        game.eng = new GameEngine();
        game.eng.initSineTable();
        for (int track = 1; track <= 16; track++) {
            game.buildTrack(track);
            int last = game.segmentCount - 1;
            assertEquals("track " + track, 0, game.segmentAngle[last]);
            assertTrue("track " + track, Math.abs(game.segmentHeight[last]) <= 60);
            assertEquals(0, game.segmentAngle[0]);
        }
    }
}
