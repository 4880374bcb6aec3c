import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.function.BiFunction;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** Jobs 1, 15 and 16: the start, the loading screen, the language and the debug descriptor; the resource reader. */
public class StartTest {
    static final int WHITE = 0xffffff, LOGO = 0xc0c0c0, BAR = 0xff8040;

    /** Job 1: the splash with its logo, texts and bar, then the title; the settings record gets its defaults. */
    @Test
    public void startAndLoadingScreen() throws Exception {
        Phone phone = Phone.start();
        assertNull(Phone.record("9"));
        boolean seen = false;
        for (int i = 0; i < 50 && !seen; i++) { // a look each frame
            synchronized (phone.canvas()) { // no paint and no update while the screen is read
                if (phone.num("GameApp.mode") == 2 && phone.num("GameApp.stage") >= 2) {
                    seen = true;
                    assertEquals(LOGO, phone.pixel(90, 30));
                    int lit = 11 * 121 - phone.count(0, 30, 72, 150, 82);
                    assertTrue("NORTHWIND GAMES", lit > 50);
                    lit = 11 * 121 - phone.count(0, 30, 109, 150, 119);
                    assertTrue("Now Loading... (string 83)", lit > 30);
                    assertTrue("the COPY line", copyLineLit(phone));
                    assertEquals(WHITE, phone.pixel(40, 90)); // the bar's frame
                    assertEquals(BAR, phone.pixel(45, 96)); // and what has filled
                    assertEquals(0, phone.count(BAR, 135, 92, 140, 100)); // not yet the whole bar
                }
            }
            phone.frames(1);
        }
        assertTrue("the loading screen", seen);
        phone.title();
        byte[] settings = Phone.record("9");
        assertEquals(30, settings.length);
        assertEquals(0, settings[28]); // max level
        assertEquals(15, settings[29]); // all four options on
    }

    /** Job 15: TXT 1 gives the English texts, any other value or none the Chinese ones. */
    @Test
    public void language() throws Exception {
        Phone phone = Phone.start("TXT: 1");
        phone.title();
        assertEquals("START", phone.call("GameEngine.getString", 18));
        assertTrue(phone.softLabels().contains("|Exit|"));
        for (String other : new String[]{"TXT: 2", "MIDlet-Description: no TXT"}) {
            phone = Phone.start(other);
            phone.title();
            assertEquals("\u904a\u6232\u958b\u59cb", phone.call("GameEngine.getString", 18));
            assertTrue(phone.softLabels().contains("|\u96e2\u958b|"));
        }
    }

    /** Job 16: DEBUG unlocks the levels up to 27; hits do no damage, but a fall still kills. */
    @Test
    public void debug() throws Exception {
        Phone phone = Phone.start("TXT: 1", "DEBUG: Y");
        phone.levelSelect();
        assertEquals(27, phone.num("GameApp.maxLevel"));
        phone.tap("LEFT");
        assertEquals(27, phone.num("GameApp.level"));
        phone.tap("RIGHT");
        assertEquals(0, phone.num("GameApp.level"));
        phone.tap("SELECT");
        phone.need(phone.at(4, 7, 200), "play");
        phone.set("GameApp.toggles.0", false); // hard: the rock would cost vitality
        phone.set("GameApp.player.worldX", 560 << 8); // the rock stands at 600
        phone.press("RIGHT");
        phone.need(phone.until("GameApp.player.subState", 5, 30) || phone.num("GameApp.player.worldX") > 640 << 8, "past the rock");
        assertTrue("no knock-back", phone.num("GameApp.player.subState") != 5);
        assertTrue("no damage", phone.num("GameApp.player.health") > 6144 - 1024);
        phone.need(phone.until("GameApp.player.gone", true, 60), "the fall into the pit at 792");
        phone.release("RIGHT");
        assertTrue(phone.at(4, 14, 5));
    }

    /** Resources are 16-bit little-endian lengths and entries; reading past the end closes the stream. */
    @Test
    public void resourceEntries() throws Exception {
        Phone phone = Phone.start();
        phone.title();
        synchronized (phone.canvas()) { // the game reads no resource meanwhile
            phone.call("GameEngine.openResource", 7);
            assertEquals(32, ((byte[]) phone.call("GameEngine.readBytes")).length); // a tile sheet per level
            assertEquals(8, ((byte[]) phone.call("GameEngine.readBytes")).length); // two block kinds
            assertEquals(true, phone.call("GameEngine.skipResource", 27));
            assertEquals(32, ((byte[]) phone.call("GameEngine.readBytes")).length); // the sine table, last
            assertNull(phone.call("GameEngine.readBytes"));
            assertEquals(false, phone.call("GameEngine.closeResource")); // already closed
            phone.call("GameEngine.openResource", 9); // no such resource
            assertNull(phone.call("GameEngine.readImage"));
            assertEquals(false, phone.call("GameEngine.closeResource"));
        }
    }

    /**
     * A resource cut short inside an entry closes the stream, and the loader tries the same step
     * again: cut in the last entry's length, or in its data.
     */
    @Test
    public void loaderRetriesAShortResource() throws Exception {
        for (int cut : new int[]{33, 1}) { // f7 keeps the first byte of its last entry's length, or all but its last byte
            Phone phone = Phone.start(copyJar((name, data) -> name.equals("f7") ? Arrays.copyOf(data, data.length - cut) : data));
            phone.need(phone.at(2, 3, 100), "the tables' loading step");
            phone.frames(30);
            assertEquals(2, phone.num("GameApp.mode"));
            assertEquals(3, phone.num("GameApp.stage"));
            assertFalse("cut " + cut, phone.at(3, 4, 5));
        }
    }

    /** Job 1 without COPY in the descriptor: the loading screen keeps its own line, and the title follows. */
    @Test
    public void loadingScreenWithoutCopy() throws Exception {
        Phone phone = Phone.start(copyJar((name, data) -> name.equals("META-INF/MANIFEST.MF")
                ? new String(data, UTF_8).replaceAll("COPY: .*\\r?\\n", "").getBytes(UTF_8) : data));
        phone.need(phone.until(() -> phone.num("GameApp.mode") == 2 && phone.num("GameApp.stage") >= 2
                && copyLineLit(phone), 50), "the loading screen's last line");
        phone.title();
    }

    /** The loading screen's last line (COPY, or the game's own) has been drawn. */
    static boolean copyLineLit(Phone phone) throws Exception {
        return 11 * 141 - phone.count(0, 20, 162, 160, 172) > 50;
    }

    /** A copy of the built jar with each entry's bytes passed through change. */
    static File copyJar(BiFunction<String, byte[], byte[]> change) throws Exception {
        File jar = File.createTempFile("wboy-changed", ".jar");
        jar.deleteOnExit();
        try (ZipFile original = new ZipFile(Phone.JAR); ZipOutputStream copy = new ZipOutputStream(new FileOutputStream(jar))) {
            for (Enumeration<? extends ZipEntry> e = original.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                try (InputStream in = original.getInputStream(entry)) {
                    copy.putNextEntry(new ZipEntry(entry.getName()));
                    copy.write(change.apply(entry.getName(), in.readAllBytes()));
                }
            }
        }
        return jar;
    }
}
