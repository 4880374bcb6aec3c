import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

/** Jobs 11 to 14: the end of a level and its tally, the boss, the ending, the high scores. */
public class LevelEndTest {
    static Phone playing(int level, String... descriptorLines) throws Exception {
        Phone phone = Phone.start(descriptorLines);
        phone.play(level);
        return phone;
    }

    /** Takes the player to the boss's screen (the camera stops there), back to its left side, facing the boss. */
    static void enterArena(Phone phone) throws Exception {
        phone.set("GameApp.toggles.1", false); // no autofire: the axes fly when the test says
        phone.set("GameApp.player.worldX", 6000 * Phone.FIXED);
        phone.press("LEFT");
        phone.frames(12);
        phone.release("LEFT");
        phone.press("RIGHT");
        phone.need(phone.until("GameApp.player.facingLeft", true, 5), "facing the boss"); // the game's name for facing right
        phone.release("RIGHT");
    }

    /** Throws axes at the boss until it leaves the doll (in slot 2); false if it never does. */
    static boolean defeatBoss(Phone phone) throws Exception {
        for (int i = 0; i < 150 && phone.num("GameApp.tiles.2.state") != 56; i++) {
            phone.tap("SELECT");
        }
        return phone.num("GameApp.tiles.2.state") == 56;
    }

    /** Lands the player on the platform of the boss's screen. */
    static void onPlatform(Phone phone) throws Exception {
        synchronized (phone.canvas()) {
            phone.set("GameApp.player.worldX", 6072 * Phone.FIXED);
            phone.set("GameApp.player.worldY", 70 * Phone.FIXED);
            phone.set("GameApp.player.velocityX", 0);
        }
    }

    /** Job 11: the player walks off, then the tally pays the vitality in steps of 250 and the key's bonus; the next level's intro. */
    @Test
    public void levelEndAndTally() throws Exception {
        Phone phone = playing(0, "TXT: 1");
        phone.set("GameApp.player.collectedKeys", 1); // level 0's key
        phone.set("GameApp.player.worldX", 5950 * Phone.FIXED);
        phone.press("RIGHT");
        phone.need(phone.at(4, 9, 40), "the end of the level");
        phone.release("RIGHT");
        phone.frames(2);
        assertEquals(9, phone.track()); // stage clear
        phone.need(phone.at(4, 10, 100), "the tally");
        int start, score, frame, steps = 0;
        synchronized (phone.canvas()) { // the score and the frame count of the same frame
            start = score = phone.num("GameApp.player.score");
            frame = phone.frame();
        }
        for (boolean tally = true; tally; ) {
            phone.frames(1);
            synchronized (phone.canvas()) {
                tally = phone.num("GameApp.stage") == 10;
                int gain = phone.num("GameApp.player.score") - score;
                int frames = phone.frame() - frame;
                assertTrue(gain + " in " + frames + " frames", gain <= 250 * frames);
                steps += gain == 250 && frames == 1 ? 1 : 0;
                score += gain;
                frame += frames;
            }
        }
        int roundBonus = phone.num("GameApp.lastScore");
        assertTrue(roundBonus > 2000);
        assertTrue(steps > 0);
        assertEquals("the round bonus, then as much for the key", score, start + 2 * roundBonus);
        assertEquals(1, phone.num("GameApp.starMask") & 1);
        phone.need(phone.at(4, 5, 5), "the next level's intro");
        assertEquals(1, phone.num("GameApp.level"));
        assertEquals(1, phone.num("GameApp.maxLevel"));
        assertEquals(1, Phone.record("9")[28]);
    }

    /** Job 12: the boss patrols and shoots; axes defeat it; the doll, then a platform, end the level. */
    @Test
    public void bossLevel() throws Exception {
        Phone phone = playing(3, "TXT: 1", "DEBUG: Y"); // DEBUG: the boss's shots do no harm
        int score = phone.num("GameApp.player.score");
        enterArena(phone);
        boolean shot = false;
        boolean turned = false;
        int bossX = phone.num("GameApp.tiles.15.worldX");
        for (int i = 0; i < 120 && !(shot && turned); i++) {
            phone.frames(1);
            int x = phone.num("GameApp.tiles.15.worldX");
            turned |= x > bossX;
            bossX = x;
            for (int slot = 185; slot < 192; slot++) { // shots take free slots from the end
                shot |= phone.num("GameApp.tiles." + slot + ".state") == 103;
            }
        }
        assertTrue("patrols", turned);
        assertTrue("shoots", shot);
        assertTrue("defeated", defeatBoss(phone));
        assertTrue(phone.num("GameApp.player.score") >= score + 3000);
        phone.press("RIGHT");
        phone.need(phone.until("GameApp.player.pendingSpawn", true, 40), "the doll taken");
        phone.release("RIGHT");
        assertEquals(7, phone.num("GameApp.stage"));
        onPlatform(phone);
        phone.need(phone.at(4, 9, 20), "the end of the level");
    }

    /** Job 13: level 27 cleared without all keys: the ending run, 10 000 a key, 100 000 a life when not easy, then the menus. */
    @Test
    public void ending() throws Exception {
        Phone phone = playing(27, "TXT: 1", "DEBUG: Y");
        phone.set("GameApp.player.collectedKeys", 0b101);
        phone.set("GameApp.toggles.0", false); // not easy
        enterArena(phone);
        phone.need(phone.until("GameApp.tiles.15.subState", 6, 20), "the boss awake");
        phone.set("GameApp.tiles.15.health", 1); // level 27's boss takes 26 axes
        assertTrue("defeated", defeatBoss(phone));
        assertTrue(phone.flag("GameApp.player.pendingSpawn")); // level 27 without all keys: no doll to take
        onPlatform(phone);
        phone.need(phone.at(4, 11, 20), "the ending run");
        phone.need(phone.at(4, 12, 150), "the doll bonus");
        phone.need(phone.until(() -> phone.num("GameApp.tick") > 96 && phone.num("GameApp.tick") < 105 // set at 96, paid from 105
                && phone.num("GameApp.bonus") == 20000, 200), "its key bonus of 20 000");
        phone.need(phone.until(() -> phone.num("GameApp.tick") >= 160, 200), "the tally's end"); // the wipe to the final screen: 160 to 172
        int score, lives;
        synchronized (phone.canvas()) {
            assertEquals(12, phone.num("GameApp.stage"));
            score = phone.num("GameApp.player.score");
            lives = phone.num("GameApp.player.lives");
        }
        assertTrue(lives > 0);
        phone.need(phone.at(4, 13, 20), "the final screen");
        assertEquals(score + lives * 100000, phone.num("GameApp.player.score"));
        assertEquals(0, phone.num("GameApp.player.lives"));
        phone.tap("SELECT");
        phone.title();
        assertEquals(score + lives * 100000, phone.num("GameApp.highScores.0"));
    }

    /** Job 14: a game's score enters the top five, which record "9" keeps across restarts. */
    @Test
    public void highScores() throws Exception {
        Phone phone = playing(0, "TXT: 1");
        phone.set("GameApp.player.score", 7770);
        phone.soft("Pause");
        phone.soft("Title");
        phone.title();
        assertEquals(7770, ByteBuffer.wrap(Phone.record("9")).getInt(0));
        for (String key : new String[]{"RIGHT", "RIGHT", "RIGHT"}) {
            phone.tap(key);
        }
        assertEquals(7, phone.num("GameApp.stage")); // the high-score page
        phone.restart();
        phone.title();
        assertEquals(7770, phone.num("GameApp.highScores.0"));
        assertEquals(7770, phone.num("GameApp.bestScore"));
    }

    /** A score enters at the first place it beats, lower places move down and the fifth drops; a tie with the fifth does not enter. */
    @Test
    public void highScoreInsertion() throws Exception {
        Phone phone = Phone.start("TXT: 1");
        phone.title();
        int[] table = {500, 400, 300, 200, 100};
        for (int i = 0; i < 5; i++) {
            phone.set("GameApp.highScores." + i, table[i]);
        }
        for (int score : new int[]{100, 350}) {
            phone.play(0);
            phone.set("GameApp.player.score", score);
            phone.soft("Pause");
            phone.soft("Title");
        }
        phone.title();
        assertArrayEquals(new int[]{500, 400, 350, 300, 200}, (int[]) phone.get("GameApp.highScores"));
    }
}
