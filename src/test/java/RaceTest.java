/*
 * Exercises races and rider physics in one emulated game that every test shares, started once in
 * start(). One test plays a race through the running loop; the others stop the loop, load a track
 * with startRace and step frames with Game.tick, forcing positions, speed, phase and state fields
 * directly. Positions are fixed point with 8 fraction bits, so pixel values are shifted left by 8
 * when set and right by 8 when read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class RaceTest {
    private static Game game;

    @BeforeClass
    public static void start() throws Exception {
        Game.clearStores();
        game = Game.start();
    }

    @Test
    public void aRaceFromTheTitleScreenEndsInStandings() throws Exception {
        game.mainMenu();
        game.newChampionship();
        game.press(Game.SOFT_LEFT);
        game.waitState(10);
        game.waitState(0, 5000);
        game.rideToFinish();
        String message = (String) game.get(game.canvas, "message");
        // The finish message starts with string 106 followed by place 1.
        assertTrue(message, message.startsWith(game.string(106) + "1\n"));
        game.press(Game.SOFT_LEFT);
        game.waitState(11);
        // One second lets the standings settle before they are read.
        Thread.sleep(1000);
        Object[] standings = (Object[]) game.call(game.get(game.canvas, "gameLevel"), "getSortedPlayers");
        assertEquals("PL 1", game.get(standings[0], "name"));
        // The three riders get 15, 10 and 5 points, in the order of getSortedPlayers.
        assertEquals(15, game.get(standings[0], "points"));
        assertEquals(10, game.get(standings[1], "points"));
        assertEquals(5, game.get(standings[2], "points"));
        // Leaves the loop stopped so that the test can step the game itself.
        game.stopLoop();
    }

    /** The flat level 19 started, the human in the air over it, moving right at top speed. */
    private Object airborne(int phase) throws Exception {
        game.stopLoop();
        // Track 19 with 3 laps; three ticks put the bike on the track before it is lifted.
        game.startRace(19, 3);
        game.set("Runner", "paintEnabled", true);
        Object human = game.human();
        game.tick(3);
        for (String part : new String[] {"back", "front"}) {
            Object player = game.get(human, part);
            // Both parts rise by 100 pixels, 100 << 8 in fixed point, so the bike keeps its shape.
            game.set(player, "posY", (Integer) game.get(player, "posY") - (100 << 8));
        }
        game.set(human, "speed", 1024);
        // The caller picks the starting phase: 0 for the landing test, 56 for the crash test.
        game.set(human, "phase", phase);
        return human;
    }

    @Test
    public void airTimePaysItsBonusOnLanding() throws Exception {
        Object human = airborne(0);
        // Twenty-four ticks in the air pay nothing; UP is held only while phase is between 61 and
        // 105, and the landing tick then pays 500 with the rider back in state 0.
        for (int i = 0; i < 24; i++) {
            // Up lifts the nose, which drops in the air, so that the bike lands on its wheels.
            int phase = (Integer) game.get(human, "phase");
            if (phase > 60 && phase < 106) {
                game.down(Game.UP);
            } else {
                game.up(Game.UP);
            }
            game.tick(1);
            assertEquals(0, game.get(human, "score"));
        }
        game.up(Game.UP);
        game.tick(1);
        assertEquals(0, game.get(human, "state"));
        assertEquals(500, game.get(human, "score"));
    }

    @Test
    public void landingUpsideDownCrashesAndRespawnsOnTheTrack() throws Exception {
        Object human = airborne(56);
        int ticks = 0;
        // From phase 56 the landing must reach state 4 within 80 ticks and pay nothing.
        while ((Integer) game.get(human, "state") != 4) {
            assertTrue(++ticks < 80);
            game.tick(1);
        }
        assertEquals(0, game.get(human, "score"));
        // Fifty ticks later the rider is riding again, back wheel between y 100 and 160, and
        // twenty more ticks show it stays that way.
        game.tick(50);
        assertEquals(0, game.get(human, "state"));
        int y = (Integer) game.get(game.get(human, "back"), "posY") >> 8;
        assertTrue("respawned at y " + y, y > 100 && y < 160);
        game.tick(20);
        assertEquals(0, game.get(human, "state"));
    }

    @Test
    public void aLaunchedRiderTumblesUntilEachPartLands() throws Exception {
        Object human = airborne(0);
        // launch throws the rider off: two ticks later both parts are active, and after 45 more
        // the back part has landed and is inactive again.
        game.call(human, "launch");
        game.tick(2);
        assertTrue(game.get(game.get(human, "back"), "active") == Boolean.TRUE);
        assertTrue(game.get(game.get(human, "front"), "active") == Boolean.TRUE);
        game.tick(45);
        assertFalse(game.get(game.get(human, "back"), "active") == Boolean.TRUE);
    }

    @Test
    public void theLoopCarriesTheRiderRoundAndPaysItsBonus() throws Exception {
        game.stopLoop();
        Object human = game.get(game.startRace(2, 3), "humanPlayer");
        boolean looped = false;
        // Over 150 accelerated ticks on track 2 the rider must enter state 1 at least once and
        // never go above it.
        for (int i = 0; i < 150; i++) {
            game.call(human, "accelerate");
            game.tick(1);
            int state = (Integer) game.get(human, "state");
            assertTrue("crashed in state " + state, state <= 1);
            looped |= state == 1;
        }
        assertTrue(looped);
        // 20 * 8 << 8 groups as (20 * 8) << 8 = 160 << 8 = 40960, that is 20 columns of 8 pixels.
        assertTrue((Integer) game.call(human, "getDistance") > 20 * 8 << 8);
        assertEquals(500, game.get(human, "score"));
    }

    @Test
    public void aRespawnWhoseSavedRowIsEmptyThereSearchesBackToTheGround() throws Exception {
        // Cup 3's fourth track: columns 35 to 39 of the ground row are the last platform's gap.
        game.stopLoop();
        Object human = game.get(game.startRace(12, 3), "humanPlayer");
        // A saved respawn at x 292, column 36 of 8 pixels and inside the gap, on ground row 1,
        // with state 4 and one timer tick left, so the next tick respawns.
        game.set(human, "savedX", 292 << 8);
        game.set(human, "savedGround", 1);
        game.set(human, "state", 4);
        game.set(human, "stateTimer", (short) 1);
        // The tick runs in a daemon thread joined for at most 5 s, so an endless respawn search
        // fails the assert instead of hanging the run.
        Thread step = new Thread(() -> {
            try {
                game.tick(1);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        step.setDaemon(true);
        step.start();
        step.join(5000);
        assertFalse("the respawn search does not end", step.isAlive());
        assertEquals(0, game.get(human, "state"));
        int x = (Integer) game.get(game.get(human, "back"), "posX") >> 8;
        // Below x 248, column 31, lies before the gap.
        assertTrue("respawned at x " + x, x < 248);
    }

    @Test
    public void unfinishedRidersArePlacedByHowFarTheyGot() throws Exception {
        game.stopLoop();
        // Track 0 with one lap; NameEntry is set to cup 0's first track.
        Object level = game.startRace(0, 1);
        game.set("NameEntry", "categoryIndex", (short) 0);
        game.set("NameEntry", "itemIndex", (short) 0);
        Object human = game.get(level, "humanPlayer");
        Object[] cpus = (Object[]) game.get(level, "cpuPlayers");
        // The human is placed 12 pixels before segmentLength at top speed, the CPU riders at 181
        // and 342 pixels.
        game.set(game.get(human, "back"), "posX", (Integer) game.get(human, "segmentLength") - (12 << 8));
        game.set(human, "speed", 1024);
        game.set(game.get(cpus[0], "back"), "posX", 181 << 8);
        game.set(game.get(cpus[1], "back"), "posX", 342 << 8);
        game.set(level, "pauseFrames", 100);
        // The human's finish ends the race (state 14) within 20 ticks; the unfinished riders are
        // then ranked by distance, 342 second and 181 third.
        for (int i = 0; i < 20 && game.state() == 0; i++) {
            game.tick(1);
        }
        assertEquals(14, game.state());
        assertEquals(1, game.get(human, "place"));
        assertEquals(2, game.get(cpus[1], "place"));
        assertEquals(3, game.get(cpus[0], "place"));
    }

    @Test
    public void aRiderWhoFallsIntoTheLastGapIsRespawnedOnTheSameLapAndPlaced() throws Exception {
        // Cup 3's fourth track ends with a platform gap. Held right from the ground before it, the
        // rider crosses the waiting platform at top speed and falls off its end.
        game.stopLoop();
        Object level = game.startRace(12, 3);
        // Category 2 and item 3 make this cup 3's fourth track, as the comment above names it.
        game.set("NameEntry", "categoryIndex", (short) 2);
        game.set("NameEntry", "itemIndex", (short) 3);
        Object human = game.get(level, "humanPlayer");
        Object back = game.get(human, "back");
        // Starts at x 240, on the ground before the platform, at top speed.
        game.set(back, "posX", 240 << 8);
        game.set(human, "speed", 1024);
        boolean fell = false;
        // Runs until the back wheel has dropped below y 250 and then returned above y 160 through
        // the respawn; meanwhile no rider may be placed and the lap must stay 0.
        while (!fell || (Integer) game.get(back, "posY") > 160 << 8) {
            game.call(human, "accelerate");
            game.tick(1);
            fell |= (Integer) game.get(back, "posY") > 250 << 8;
            assertEquals("riders placed", 0, game.get("GameLevel", "finishedCount"));
            assertEquals(0, game.get(human, "lap"));
        }
        assertEquals(0, game.get(human, "state"));
        // The respawn puts the rider before the gap, under x 248.
        assertTrue((Integer) game.get(back, "posX") < 248 << 8);
        // Up to 10000 accelerated ticks then finish the race, and the human must be placed between
        // 1 and 3.
        for (int i = 0; i < 10000 && game.state() == 0; i++) {
            game.call(human, "accelerate");
            game.tick(1);
        }
        assertEquals(14, game.state());
        int place = (Integer) game.get(human, "place");
        assertTrue("place " + place, place >= 1 && place <= 3);
    }
}
