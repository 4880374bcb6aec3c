import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** Job 2: the trial gate, which the descriptor in the jar keeps on. */
public class TrialTest {
    static final String URL = "http://localhost/wboy.jad";

    static int credits() throws Exception {
        return ByteBuffer.wrap(Phone.record("p")).getInt();
    }

    /** Each start spends a credit; with none left the trial-over prompt: its first command opens the URL and quits, the second quits. */
    @Test
    public void trialGate() throws Exception {
        List<String> requests = new Vector<>();
        Message.addListener((level, title, text, throwable) -> { // the phone's own errors (a launcher slow to start) aside
            if (level == Message.INFO) {
                requests.add(text);
            }
        });
        Phone phone = Phone.start("TXT: 1", "AGES-CREDIT: 2", "MIDlet-Download-URL: " + URL);
        phone.title();
        assertEquals(1, credits());
        phone.restart();
        phone.title();
        assertEquals(0, credits());

        phone.restart();
        phone.frames(5);
        for (String key : new String[]{"SELECT", "5", "1", "RIGHT"}) {
            phone.tap(key);
        }
        phone.frames(10);
        assertEquals(0, phone.num("GameApp.mode"));
        assertEquals(2, phone.num("iScreen.TrialScreen.state"));
        assertTrue(phone.softLabels().endsWith("|\u5426|\u662f|"));
        synchronized (phone.canvas()) {
            assertEquals(0, phone.pixel(10, 10));
            assertTrue("the message", 176 * 60 - phone.count(0, 2, 40, 177, 99) > 50);
        }
        phone.soft("\u662f");
        phone.frames(5);
        assertTrue(phone.ended());
        for (int i = 0; i < 500 && requests.isEmpty(); i++) { // the phone passes the request on from a thread of its own
            Thread.sleep(10);
        }
        assertTrue(requests.toString(), requests.toString().contains(URL));

        requests.clear();
        phone.restart();
        phone.frames(5);
        phone.soft("\u5426");
        phone.frames(5);
        assertTrue(phone.ended());
        Thread.sleep(200);
        assertEquals("[]", requests.toString());
        assertEquals(0, credits());
    }

    /** A first start whose AGES-CREDIT is no number gets five credits. */
    @Test
    public void unreadableCreditCountGivesFive() throws Exception {
        Phone phone = Phone.start("AGES-CREDIT: many");
        phone.title();
        assertEquals(4, credits());
    }
}
