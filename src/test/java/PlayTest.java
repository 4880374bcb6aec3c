import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.media.PlayerListener;

import org.junit.Test;

/** Jobs 8, 9, 10, 17 and 18: playing a level, pausing, losing lives, autofire, music; and the rules of play. */
public class PlayTest {
    static Phone phone(boolean easy, boolean autofire) throws Exception {
        Phone phone = Phone.start("TXT: 1");
        phone.title();
        phone.set("GameApp.toggles.0", easy);
        phone.set("GameApp.toggles.1", autofire);
        return phone;
    }

    static boolean axeInFlight(Phone phone) throws Exception {
        return phone.num("GameApp.extras.0.state") == 1 || phone.num("GameApp.extras.1.state") == 1;
    }

    /** Job 8: the intro, walking, jumping, fruit, vitality, the egg's axe and an enemy felled by it. */
    @Test
    public void playLevel() throws Exception {
        Phone phone = phone(false, false); // hard: the player starts without the axe
        phone.intro(1);
        int lastX = 0;
        for (boolean intro = true; intro; ) { // the wipe, then the player walks in; the last pass sees play start
            phone.frames(1);
            synchronized (phone.canvas()) {
                intro = phone.num("GameApp.stage") == 5;
                int tick = phone.num("GameApp.tick");
                if (intro) {
                    assertEquals("visible at tick " + tick, tick >= 12, phone.flag("GameApp.player.visible"));
                }
                assertTrue(phone.num("GameApp.player.worldX") >= lastX);
                lastX = phone.num("GameApp.player.worldX");
            }
        }
        assertEquals(72 * Phone.FIXED, lastX);
        phone.need(phone.at(4, 7, 5), "play");
        assertFalse(phone.flag("GameApp.player.running"));
        phone.tap("SELECT");
        assertFalse("no axe yet", axeInFlight(phone));

        int health = phone.num("GameApp.player.health");
        phone.press("RIGHT");
        phone.need(phone.until("GameApp.player.score", 50, 30), "the fruit at 144");
        assertTrue("the fruit's vitality", phone.num("GameApp.player.health") > health + 1024);
        phone.need(phone.until("GameApp.player.running", true, 60), "the axe from the egg at 240");
        phone.release("RIGHT");
        int score = phone.num("GameApp.player.score");
        for (int i = 0; i < 12 && phone.num("GameApp.player.score") == score; i++) {
            phone.tap("SELECT");
        }
        assertEquals("the walker felled", score + 100, phone.num("GameApp.player.score"));
        assertEquals(1, phone.num("GameApp.tiles.2.subState"));

        health = phone.num("GameApp.player.health");
        phone.frames(5);
        assertTrue("vitality drains", phone.num("GameApp.player.health") < health);
        phone.need(phone.until("GameApp.player.grounded", true, 30), "standing");
        int y = phone.num("GameApp.player.worldY");
        phone.tap("UP");
        assertTrue("a jump", phone.num("GameApp.player.worldY") < y - 8 * Phone.FIXED);
        phone.need(phone.until("GameApp.player.worldY", y, 30), "the landing");
        assertFalse(phone.flag("GameApp.player.gone"));
    }

    /** Job 9: Pause stops play and Go resumes it; hiding the app pauses too; Title ends the game into the high scores. */
    @Test
    public void pause() throws Exception {
        Phone phone = phone(true, false);
        phone.play(0);
        phone.set("GameApp.player.score", 1230);
        phone.soft("Pause");
        int tick = phone.num("GameApp.tick");
        int x = phone.num("GameApp.player.worldX");
        phone.frames(10);
        assertEquals(tick, phone.num("GameApp.tick"));
        assertEquals(x, phone.num("GameApp.player.worldX"));
        assertTrue(phone.softLabels().endsWith("|Title|Go|"));
        phone.soft("Go");
        phone.frames(3);
        assertFalse(phone.flag("GameApp.gamePaused"));
        assertTrue(phone.num("GameApp.tick") > tick);

        phone.interrupt();
        assertTrue(phone.flag("GameApp.gamePaused"));
        tick = phone.num("GameApp.tick");
        phone.frames(5);
        assertEquals(tick, phone.num("GameApp.tick"));
        phone.soft("Title");
        phone.title();
        assertEquals(1230, phone.num("GameApp.highScores.0"));
    }

    /** Ends the last life with this score: no lives left, and the vitality runs out. */
    static void lastLife(Phone phone, int score) throws Exception {
        phone.set("GameApp.player.score", score);
        phone.set("GameApp.player.lives", 0);
        phone.set("GameApp.player.health", 1);
    }

    /** Job 10: a death restarts from the checkpoint with a life less; with none left, game over and the continue prompt. */
    @Test
    public void loseLifeGameOverContinue() throws Exception {
        Phone phone = phone(true, false);
        phone.play(0);
        int lives = phone.num("GameApp.player.lives");
        phone.set("GameApp.player.worldX", 2000 * Phone.FIXED); // past the checkpoint at 1536
        phone.frames(2);
        phone.set("GameApp.player.health", 1);
        phone.need(phone.at(4, 14, 10), "the death");
        phone.frames(2);
        assertEquals(6, phone.track()); // miss
        phone.need(phone.at(4, 6, 80), "the restart");
        assertEquals(lives - 1, phone.num("GameApp.player.lives"));
        assertEquals((1536 - 24) * Phone.FIXED, phone.num("GameApp.player.worldX"));
        phone.need(phone.at(4, 7, 60), "play again");

        lastLife(phone, 4000);
        phone.need(phone.at(4, 15, 80), "game over");
        phone.frames(2);
        assertEquals(4, phone.track()); // the game-over jingle
        phone.need(phone.at(4, 16, 100), "the continue prompt");
        phone.tap("SELECT"); // YES
        phone.need(phone.at(4, 6, 5), "the level again");
        assertEquals(2, phone.num("GameApp.player.lives"));
        assertEquals(4000, phone.num("GameApp.highScores.0"));
        phone.need(phone.at(4, 7, 60), "play once more");

        lastLife(phone, 2500);
        phone.need(phone.at(4, 16, 250), "the continue prompt again");
        phone.tap("RIGHT"); // NO
        phone.tap("SELECT");
        phone.title();
        assertEquals(2500, phone.num("GameApp.highScores.1"));
    }

    /** Job 17: with autofire on the axe flies by itself; 7 switches that off and 9 on again. */
    @Test
    public void autofire() throws Exception {
        Phone phone = phone(true, true);
        phone.play(0);
        phone.need(phone.until(() -> axeInFlight(phone), 15), "an axe thrown with no key pressed");
        phone.tap("7");
        assertFalse(phone.flag("GameApp.flashOn"));
        phone.frames(12);
        for (int i = 0; i < 25; i++) {
            phone.frames(1);
            assertFalse("no axe while switched off", axeInFlight(phone));
        }
        phone.tap("9");
        phone.need(phone.until(() -> axeInFlight(phone), 15), "the axe again");
    }

    /** Job 18: each scene's track: the boss level's intro then its loop, the boss's own, stopped while paused. */
    @Test
    public void music() throws Exception {
        Phone phone = phone(true, true);
        // bossstage1 lasts about a second, which a busy machine may spend before the test looks;
        // the phone tells its listeners when a one-shot has played to its end.
        AtomicInteger ends = new AtomicInteger();
        phone.player(2).addPlayerListener((player, event, data) -> {
            if (PlayerListener.END_OF_MEDIA.equals(event)) {
                ends.incrementAndGet();
            }
        });
        phone.intro(3);
        phone.need(phone.until(() -> ends.get() == 1 && phone.track() == 3, 60), // bossstage2
                "bossstage1 played once to its end, then its loop");
        assertTrue(phone.playing(3));
        phone.need(phone.at(4, 7, 60), "play");
        phone.set("GameApp.player.worldX", 5200 * Phone.FIXED);
        phone.frames(3);
        assertEquals(1, phone.track()); // bosssen
        phone.earlyInRound(1);
        phone.soft("Pause");
        assertEquals(-1, phone.track());
        assertFalse(phone.playing(1));
        phone.soft("Go");
        phone.frames(2);
        assertEquals(1, phone.track());
        assertTrue(phone.playing(1));
    }

    /** Without DEBUG a rock knocks the player back and costs vitality. */
    @Test
    public void rockCostsVitality() throws Exception {
        Phone phone = phone(false, false);
        phone.play(0);
        phone.set("GameApp.player.worldX", 560 * Phone.FIXED); // the rock stands at 600
        int health = phone.num("GameApp.player.health");
        phone.press("RIGHT");
        phone.need(phone.until("GameApp.player.subState", 5, 20), "the knock-back");
        phone.release("RIGHT");
        assertTrue(phone.num("GameApp.player.health") < health - 1024);
        assertFalse(phone.flag("GameApp.player.gone"));
    }

    /** Touching an enemy costs the life. */
    @Test
    public void enemyTouchKills() throws Exception {
        Phone phone = phone(false, false); // unarmed, so nothing fells the walker first
        phone.play(0);
        phone.set("GameApp.player.worldX", 300 * Phone.FIXED); // wakes the walker at 432
        phone.press("RIGHT");
        phone.need(phone.until("GameApp.player.gone", true, 40), "the touch");
        phone.release("RIGHT");
        assertTrue(phone.at(4, 14, 5));
    }

    /** Landing on the springboard throws the player high; a platform carries him above the ground. */
    @Test
    public void springboardAndPlatform() throws Exception {
        Phone phone = phone(true, true);
        phone.play(0);
        synchronized (phone.canvas()) {
            phone.set("GameApp.player.worldX", 1104 * Phone.FIXED);
            phone.set("GameApp.player.worldY", 60 * Phone.FIXED);
        }
        phone.need(phone.until("GameApp.tiles.6.state", 105, 20), "the springboard pressed");
        int top = phone.num("GameApp.player.worldY");
        for (int i = 0; i < 10; i++) {
            phone.frames(1);
            top = Math.min(top, phone.num("GameApp.player.worldY"));
        }
        assertTrue("thrown up to " + top / Phone.FIXED, top < 50 * Phone.FIXED); // a jump from the ground reaches 75

        phone.frames(30); // back down
        int standing;
        synchronized (phone.canvas()) {
            phone.set("GameApp.player.worldX", 1260 * Phone.FIXED); // the platform, 36 above the ground
            phone.set("GameApp.player.worldY", 50 * Phone.FIXED);
            standing = phone.num("GameApp.tiles.7.top") - phone.num("GameApp.player.halfHeight");
        }
        assertTrue(standing < 100 * Phone.FIXED);
        phone.need(phone.until("GameApp.player.worldY", standing, 20), "on the platform");
        phone.frames(5);
        assertEquals(standing, phone.num("GameApp.player.worldY"));
        assertTrue(phone.flag("GameApp.player.grounded2"));
    }

    /** An armed player gets the skateboard from the first egg; it holds a speed that left and right change. */
    @Test
    public void skateboard() throws Exception {
        Phone phone = phone(true, true);
        phone.play(0);
        phone.press("RIGHT");
        phone.need(phone.until("GameApp.player.powered", true, 60), "the skateboard");
        phone.release("RIGHT");
        phone.frames(3);
        assertEquals(1152, phone.num("GameApp.player.velocityX"));
        phone.press("RIGHT");
        phone.frames(3);
        assertEquals(1920, phone.num("GameApp.player.velocityX"));
        phone.release("RIGHT");
        phone.press("LEFT");
        phone.frames(3);
        assertEquals(384, phone.num("GameApp.player.velocityX"));
        phone.release("LEFT");
    }

    /** Extra lives at 30 000, 120 000, 210 000 and 300 000, several from one gain; the score stops at 9 999 990. */
    @Test
    public void extraLivesAndScoreCap() throws Exception {
        Phone phone = phone(true, true);
        phone.play(0);
        phone.soft("Pause");
        int lives = phone.num("GameApp.player.lives");
        int[][] gains = {{29990, 0}, {10, 1}, {100000, 1}, {200000, 2}};
        for (int[] gain : gains) {
            phone.call("GameApp.player.addScore", gain[0]);
            lives += gain[1];
            assertEquals("after " + gain[0], lives, phone.num("GameApp.player.lives"));
        }
        phone.call("GameApp.player.addScore", 9999999);
        assertEquals(9999990, phone.num("GameApp.player.score"));
    }
}
