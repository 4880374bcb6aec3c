import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Faults that show only in the host: what the phone paints, and when. */
public class HostFaultsTest {
    static final int SCORE_BAR = 0x202060, LIFE_ICON = 0x4060c0, VITALITY = 0xff0000, SKY = 0x70b0ff, GROUND = 0x208020;

    /** Each paint draws through its own Graphics: the score bar, lives and vitality stay on screen. */
    @Test
    public void hudShowsDuringPlay() throws Exception {
        Phone phone = Phone.start();
        phone.play(0);
        phone.frames(10);
        assertEquals(SCORE_BAR, phone.pixel(156, 7));
        assertEquals(LIFE_ICON, phone.pixel(8, 20));
        assertEquals(VITALITY, phone.pixel(78, 22));
    }

    /** The game's update waits while the phone paints (both hold the canvas), so no paint sees half a frame. */
    @Test
    public void updateWaitsForPaint() throws Exception {
        Phone phone = Phone.start();
        phone.title();
        for (int i = 0; i < 3; i++) {
            synchronized (phone.canvas()) {
                int tick = phone.num("GameApp.tick");
                Thread.sleep(300); // four frames' time
                assertEquals(tick, phone.num("GameApp.tick"));
            }
            phone.frames(2);
        }
    }

    /** A level's intro shows the whole map at once, not what the level select left behind. */
    @Test
    public void levelIntroShowsTheMap() throws Exception {
        Phone phone = Phone.start();
        phone.intro(0);
        phone.need(phone.until(() -> phone.num("GameApp.tick") >= 14, 100), "the end of the intro's wipe (tick 12) and its paint");
        synchronized (phone.canvas()) {
            assertEquals(5, phone.num("GameApp.stage"));
            assertEquals(SKY, phone.pixel(20, 100));
            assertEquals(SKY, phone.pixel(160, 60));
            assertEquals(GROUND, phone.pixel(20, 165));
            assertEquals(GROUND, phone.pixel(160, 165));
        }
    }
}
