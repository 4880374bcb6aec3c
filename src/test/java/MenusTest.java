import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

/** Jobs 3 to 6: the title and its pages, the main menu, the settings, the sound key. */
public class MenusTest {

    static Phone titleScreen() throws Exception {
        Phone phone = Phone.start("TXT: 1");
        phone.title();
        return phone;
    }

    void tapAndExpect(Phone phone, String key, int stage) throws Exception {
        phone.tap(key);
        phone.frames(1);
        assertEquals(key, stage, phone.num("GameApp.stage"));
    }

    /** Job 3: left and right cycle title, how to play, how to play (skateboard), high scores, history; Exit quits. */
    @Test
    public void titleAndInfoPages() throws Exception {
        Phone phone = titleScreen();
        for (int stage : new int[]{5, 6, 7, 8, 4}) {
            tapAndExpect(phone, "RIGHT", stage);
        }
        for (int stage : new int[]{8, 7, 6, 5, 4}) {
            tapAndExpect(phone, "LEFT", stage);
        }
        tapAndExpect(phone, "RIGHT", 5);
        tapAndExpect(phone, "SELECT", 9);
        tapAndExpect(phone, "UP", 9); // BACK
        tapAndExpect(phone, "SELECT", 4);
        phone.soft("Exit");
        phone.frames(5);
        assertTrue(phone.ended());
    }

    /** Job 4: up and down move the cursor with wrap; START opens the level select, OPTION the settings, BACK the title. */
    @Test
    public void mainMenu() throws Exception {
        Phone phone = titleScreen();
        tapAndExpect(phone, "SELECT", 9);
        for (int row : new int[]{1, 2, 0}) {
            phone.tap("DOWN");
            assertEquals(row, phone.num("GameApp.cursor"));
        }
        phone.tap("UP");
        assertEquals(2, phone.num("GameApp.cursor"));
        tapAndExpect(phone, "SELECT", 4);
        tapAndExpect(phone, "SELECT", 9);
        phone.tap("DOWN");
        tapAndExpect(phone, "SELECT", 10);
        phone.tap("UP"); // row 5, BACK
        tapAndExpect(phone, "SELECT", 4);
        tapAndExpect(phone, "SELECT", 9);
        phone.tap("SELECT");
        assertTrue(phone.at(4, 4, 50));
    }

    /** Job 5: the four options flip; GAME RESET asks first; BACK saves, and a restart shows what was saved. */
    @Test
    public void settings() throws Exception {
        Phone phone = titleScreen();
        phone.set("GameApp.highScores.0", 1000);
        phone.set("GameApp.starMask", 5);
        phone.set("GameApp.maxLevel", 3);
        tapAndExpect(phone, "SELECT", 9);
        phone.tap("DOWN");
        tapAndExpect(phone, "SELECT", 10);
        phone.tap("SELECT"); // difficulty
        phone.tap("DOWN");
        phone.tap("LEFT"); // autofire
        phone.tap("DOWN");
        phone.tap("RIGHT"); // sounds
        phone.tap("DOWN");
        phone.tap("SELECT"); // items bar
        assertArrayEquals(new boolean[4], (boolean[]) phone.get("GameApp.toggles"));
        assertFalse(phone.flag("SoundManager.soundEnabled"));

        phone.tap("DOWN");
        tapAndExpect(phone, "SELECT", 11); // GAME RESET: the cursor starts on NO
        tapAndExpect(phone, "SELECT", 10);
        assertEquals(4, phone.num("GameApp.cursor"));
        assertEquals(1000, phone.num("GameApp.highScores.0"));
        tapAndExpect(phone, "SELECT", 11);
        phone.tap("UP"); // YES
        tapAndExpect(phone, "SELECT", 10);
        assertEquals(0, phone.num("GameApp.highScores.0"));
        assertEquals(0, phone.num("GameApp.starMask"));
        assertEquals(0, phone.num("GameApp.maxLevel"));
        assertEquals(0, ByteBuffer.wrap(Phone.record("9")).getInt(0));

        phone.tap("DOWN"); // BACK
        tapAndExpect(phone, "SELECT", 4);
        assertEquals(0, Phone.record("9")[29]);
        phone.restart();
        phone.title();
        assertArrayEquals(new boolean[4], (boolean[]) phone.get("GameApp.toggles"));
        assertFalse(phone.flag("SoundManager.soundEnabled"));
    }

    /** Record "9": five scores, the stars, the max level and the options, written and read back at their places. */
    @Test
    public void settingsRecordLayout() throws Exception {
        Phone phone = titleScreen();
        int[] scores = {50000, 40000, 30000, 20000, 10000};
        for (int i = 0; i < 5; i++) {
            phone.set("GameApp.highScores." + i, scores[i]);
        }
        phone.set("GameApp.starMask", 0x12345);
        phone.set("GameApp.maxLevel", 7);
        phone.tap("SELECT");
        phone.tap("DOWN");
        tapAndExpect(phone, "SELECT", 10);
        phone.tap("DOWN");
        phone.tap("SELECT"); // autofire off
        phone.tap("DOWN");
        phone.tap("DOWN");
        phone.tap("SELECT"); // items bar off
        phone.tap("DOWN");
        phone.tap("DOWN"); // BACK
        tapAndExpect(phone, "SELECT", 4);

        ByteBuffer record = ByteBuffer.wrap(Phone.record("9"));
        for (int i = 0; i < 5; i++) {
            assertEquals(scores[i], record.getInt(i * 4));
        }
        assertEquals(0x12345, record.getInt(20));
        assertEquals(7, record.get(28));
        assertEquals(0b0101, record.get(29)); // difficulty and sounds on

        phone.restart();
        phone.title();
        assertArrayEquals(scores, (int[]) phone.get("GameApp.highScores"));
        assertEquals(0x12345, phone.num("GameApp.starMask"));
        assertEquals(7, phone.num("GameApp.maxLevel"));
        assertArrayEquals(new boolean[]{true, false, true, false}, (boolean[]) phone.get("GameApp.toggles"));
        assertEquals(50000, phone.num("GameApp.bestScore"));
    }

    /** Job 6: key 1 flips the sound anywhere but in a paused game; music stops and comes back with it. */
    @Test
    public void soundKey() throws Exception {
        Phone phone = titleScreen();
        phone.tap("1");
        assertFalse(phone.flag("GameApp.toggles.2"));
        assertFalse(phone.flag("SoundManager.soundEnabled"));
        phone.tap("1");
        assertTrue(phone.flag("GameApp.toggles.2"));

        phone.play(0);
        phone.need(phone.until("SoundManager.currentTrack", (byte) 11, 60), "the level's loop");
        phone.earlyInRound(11);
        phone.tap("1");
        assertEquals(-1, phone.track());
        assertFalse(phone.playing(11));
        phone.tap("1");
        assertEquals(11, phone.track());
        assertTrue(phone.playing(11));

        phone.soft("Pause");
        phone.tap("1");
        assertTrue(phone.flag("GameApp.toggles.2"));
    }
}
