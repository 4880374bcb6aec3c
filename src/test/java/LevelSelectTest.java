import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: the level select. */
public class LevelSelectTest {
    static final int STAR = 0xff40a0;

    /** Left and right step through the unlocked levels with wrap; a star marks a level cleared with its key; fire starts, Title leaves. */
    @Test
    public void levelSelect() throws Exception {
        Phone phone = Phone.start("TXT: 1");
        phone.title();
        phone.set("GameApp.maxLevel", 5);
        phone.set("GameApp.starMask", 1 << 5);
        phone.levelSelect();
        int[] right = {1, 2, 3, 4, 5, 0};
        for (int level : right) {
            phone.tap("RIGHT");
            assertEquals(level, phone.num("GameApp.level"));
        }
        phone.tap("LEFT");
        assertEquals(5, phone.num("GameApp.level"));
        assertEquals(1, phone.num("GameApp.levelTens")); // round 2
        assertEquals(1, phone.num("GameApp.levelOnes")); // area 2
        phone.frames(2);
        assertEquals(STAR, phone.pixel(157, 151));
        phone.tap("LEFT");
        phone.frames(2);
        assertTrue(phone.pixel(157, 151) != STAR);

        phone.soft("Title");
        phone.levelSelect();
        assertEquals(4, phone.num("GameApp.level"));
        phone.tap("SELECT");
        phone.need(phone.at(4, 5, 10), "level 4's intro");
        assertEquals(4, phone.num("Enemy.stage"));
    }
}
