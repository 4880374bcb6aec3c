/*
 * Runs the game on its own thread, aiming at one frame every 70 ms, turns key events into
 * per-frame bit masks, and draws into a 180 by 180 area centred on the screen. The constructor
 * loads strings and font and builds the canvas; startApp shows it and starts the thread once. Each
 * frame samples input, calls the subclass's update under the canvas lock, then repaints, and paint
 * calls render. The paused flag, set by pauseApp and cleared by the loop, reaches update as
 * wasPaused. Resource files are read as length-prefixed entries through one shared stream.
 */
import iScreen.BaseCanvas;
import iScreen.TrialScreen;
import iScreen.Command.CommandMidlet;
import iScreen.Command.SizedCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameEngine
        extends TrialScreen
        implements Runnable {
    /**
     * Set by the constructor; the static text helpers call through it, so they work only after a
     * GameEngine has been built.
     */
    public static GameEngine instance;
    /**
     * Also the lock that the key handlers, paint and the update step share.
     */
    public static BaseCanvas canvas;
    public static Font font;
    /**
     * Font height plus one pixel of spacing.
     */
    public static int lineHeight;
    /**
     * Left edge of the 180-wide area: a 240-wide screen gives (240 - 180) >> 1 = 30.
     */
    public static int offsetX;
    /**
     * Set only on screens taller than 128; on shorter ones it stays 0 and the area starts at the
     * top.
     */
    public static int offsetY;
    public static int screenWidth;
    public static int screenHeight;
    private static boolean paused;
    /**
     * Stays null until the first startApp, which uses it to start the loop only once.
     */
    protected static Thread gameThread;
    /**
     * The concrete class of the running engine, used to look up resource files.
     */
    private static Class resourceClass;
    /**
     * At most one stream is open at a time; openResource closes the old one first.
     */
    private static DataInputStream resourceStream;
    public static Image buffer;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    /**
     * Target of the text helpers; the first paint points it at bufferGraphics, and setGraphics can
     * point it elsewhere.
     */
    protected static Graphics currentGraphics;
    /**
     * Keys held now plus keys pressed and already released since the previous frame.
     */
    public static int inputState;
    public static int newlyPressed;
    /**
     * newlyPressed plus auto-repeat of held keys.
     */
    public static int justPressed;
    /**
     * Frames left before a held key repeats.
     */
    public static int repeatCounter;
    public static int lastInput;
    /**
     * One bit per key that is currently down; cleared bit by bit on release and all at once by
     * pauseApp.
     */
    protected static int keyState;
    protected static int pendingKeys;
    public static final Runtime runtime = Runtime.getRuntime();
    private static final Random random = new Random(System.currentTimeMillis());
    /**
     * Incremented once at the start of each loop pass.
     */
    public static int frameCount;
    /**
     * Indexed by string id; both tables hold 85 entries in the same positions, with ids 0 to 16
     * empty.
     */
    protected static String[] strings;

    /**
     * Language 1 selects the first table and any other value the second, so callers use the same
     * ids with either table.
     */
    protected void loadStrings(byte language) {
        if (language == 1) {
            strings = new String[]{
                    "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "CREDIT ", "START", "OPTION",
                    "BACK", "Title", "Pause", "Go", "ENTER KEY", "ONLY ONE PLAYER", "ROUND  BONUS", "DOLL  BONUS", "YOU COLLECTED", "HOW TO PLAY",
                    "Enter, 5, 7, 9            ", "Manual : Throw Axe", "Auto : Auto ON/OFF", "Up, 2, 8  .......... Jump", "Lf, 4  ...... Move left", "Rt, 6  .... Move right", "1  .... Sound ON/OFF", "(Skateboard)", "Enter, 5, 7, 9            ", "Manual : Throw Axe",
                    "Auto : Auto ON/OFF", "Up, 2, 8  .......... Jump", "Lf, 4 . Speed down", "Rt, 6  ....... Speed Up", "1  .... Sound ON/OFF", "HIGH SCORES", "1st", "2nd", "3rd", "4th",
                    "5th", "SETTINGS", "DIFFICULTY", "AUTOFIRE", "SOUNDS", "ITEMS BAR", "GAME RESET", "BACK", "EASY", "HARD",
                    "ON", "OFF", "ON", "OFF", "ON", "OFF", "RESET GAME", "DATA ?", "YES", "NO",
                    "NO VITALITY\\", "CONTINUE PLAY", "[YES]  NO", "YES  [NO]", "GET\\", "HISTORY", "Colorful items and", "the stage make", "this action game", "popular and famous.",
                    "It is transplanted", "to many ports since", "first publish in 1986.", "Now Loading...", "Exit"
            };
        } else {
            // Same positions as the first table; a few entries such as "CREDIT " and "ENTER KEY"
            // are identical in both.
            strings = new String[]{
                    "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "CREDIT ", "\u904a\u6232\u958b\u59cb", "\u9078\u9805\u8a2d\u5b9a",
                    "\u56de\u5230\u9996\u9801", "\u9996\u9801", "\u66ab\u505c", "\u518d\u958b", "ENTER KEY", "ONLY ONE PLAYER", "ROUND  BONUS", "DOLL  BONUS", "YOU COLLECTED", "\u64cd\u4f5c\u8aaa\u660e",
                    "\u6c7a\u5b9a, 5, 7, 9 \u3000\u3000", "\u3000 \u624b\u52d5 : \u65a7\u982d\u653b\u64ca", "\u3000 \u81ea\u52d5 : \u9023\u5c04\u5207\u63db", "\u4e0a, 2, 8\u3000\uff0e\uff0e\uff0e\u8df3", "\u5de6, 4\u3000\uff0e\u5411\u5de6\u79fb\u52d5", "\u53f3, 6\u3000\uff0e\u5411\u53f3\u79fb\u52d5", "1\u3000\uff0e\u8072\u97f3 ON/OFF", "\u64cd\u4f5c\u8aaa\u660e(\u6ed1\u677f)", "\u6c7a\u5b9a, 5, 7, 9 \u3000\u3000", "\u3000 \u624b\u52d5 : \u65a7\u982d\u653b\u64ca",
                    "\u3000 \u81ea\u52d5 : \u9023\u5c04\u5207\u63db", "\u4e0a, 2, 8\u3000\uff0e\uff0e\uff0e\u8df3", "\u5de6, 4\u3000\uff0e\uff0e\uff0e\u6e1b\u901f", "\u53f3, 6\u3000\uff0e\uff0e\uff0e\u52a0\u901f", "1\u3000\uff0e\u8072\u97f3 ON/OFF", "\u6700\u9ad8\u8a18\u9304", "1st", "2nd", "3rd", "4th",
                    "5th", "\u9078\u9805\u8a2d\u5b9a", "\u96e3\u6613\u5ea6", "\u81ea\u52d5\u9023\u5c04", "\u8072\u97f3", "\u9053\u5177\u6b04", "\u904a\u6232\u521d\u59cb\u5316", "\u8fd4\u56de", "\u7c21\u55ae", "\u666e\u901a",
                    "\u6709", "\u6c92\u6709", "\u6709", "\u6c92\u6709", "\u6709", "\u6c92\u6709", "\u8981\u56de\u5230\u904a\u6232", "\u6700\u521d\u72c0\u614b\u55ce\uff1f", "\u8981", "\u4e0d\u8981",
                    "NO VITALITY\\", "CONTINUE PLAY", "[YES]  NO", "YES  [NO]", "GET\\", "\u904a\u6232\u6b77\u53f2", "\u591a\u6a23\u5316\u7684\u9053\u5177\u8207", "\u8b8a\u5316\u8c50\u5bcc\u7684\u821e\u53f0", "\u4f7f\u9019\u6b3e\u52d5\u4f5c\u904a\u6232", "\u9060\u8fd1\u99b3\u540d\u3002\u3000\u3000",
                    "\u81ea1986\u5e74\u521d\u767b\u5834", "\u4ee5\u4f86\uff0c\u5df2\u7d93\u79fb\u690d", "\u904e\u5f88\u591a\u5e73\u53f0\u3002\u3000", "\u8f09\u5165\u4e2d...", "\u96e2\u958b"
            };
        }
    }

    /**
     * Calls the instance method, so a subclass's drawShadowedText takes effect for every helper
     * below.
     */
    public static void drawStyledText(int color, String text, int x, int y, int anchor) {
        instance.drawShadowedText(color, text, x, y, anchor);
    }

    public static void drawText(int color, String text, int x, int y) {
        drawStyledText(color, text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawTextCentered(int color, String text, int y) {
        // x 90 is the middle of the 180-wide area.
        drawStyledText(color, text, 90, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Looks the id up in the current table, then draws as drawStyledText does.
     */
    public static void drawStringId(int color, int stringId, int x, int y, int anchor) {
        drawStyledText(color, getString(stringId), x, y, anchor);
    }

    public static void drawStringIdAt(int color, int stringId, int x, int y) {
        drawText(color, getString(stringId), x, y);
    }

    public static void drawCenteredStringId(int color, int stringId, int y) {
        drawTextCentered(color, getString(stringId), y);
    }

    /**
     * Valid ids run 0 to 84; any other id throws ArrayIndexOutOfBoundsException.
     */
    public static String getString(int id) {
        return strings[id];
    }

    /**
     * Sets the font each time so text drawn here matches lineHeight, which was measured with the
     * same font.
     */
    public static void setGraphics(Graphics graphics) {
        currentGraphics = graphics;
        currentGraphics.setFont(font);
    }

    /**
     * Resource id 3 opens "/f3". Because the old stream is closed first, an exception here leaves
     * no stream open, and later reads return null or false.
     */
    public static void openResource(int resourceId) {
        closeResource();
        try {
            resourceStream = new DataInputStream(
                    resourceClass.getResourceAsStream("/f" + resourceId));
        } catch (Exception exception) {
        }
    }

    /**
     * Returns whether a stream was open; the collector is asked to run once the reference is
     * dropped.
     */
    public static boolean closeResource() {
        if (resourceStream == null) {
            return false;
        }
        try {
            resourceStream.close();
        } catch (Exception exception) {
        }
        resourceStream = null;
        System.gc();
        return true;
    }

    // Each entry starts with a little-endian 16-bit length.
    public static boolean skipResource(int count) {
        // A count of zero or less returns true without reading. Length bytes 0x10 then 0x02 give
        // 16 + 512 = 528 bytes skipped. At end of stream both reads return -1, giving -257, so the
        // allocation throws and the stream is closed.
        if (resourceStream == null) {
            return false;
        }
        while (count > 0) {
            try {
                int length = resourceStream.read() + (resourceStream.read() << 8);
                resourceStream.readFully(new byte[length]);
                --count;
            } catch (Exception exception) {
                closeResource();
                return false;
            }
        }
        return true;
    }

    public static byte[] readBytes() {
        // Reads one length-prefixed entry. It returns null when no stream is open; on a read error
        // or an entry cut short it closes the stream and returns null.
        if (resourceStream == null) {
            return null;
        }
        System.gc();
        try {
            // Low byte first, so an entry holds at most 65535 bytes.
            int length = resourceStream.read() + (resourceStream.read() << 8);
            byte[] data = new byte[length];
            resourceStream.readFully(data);
            return data;
        } catch (Exception exception) {
            closeResource();
            return null;
        }
    }

    /**
     * Decodes the next entry as an image. When readBytes returns null, data.length throws and is
     * caught; a failed decode also closes the stream, so later reads return null until
     * openResource runs again.
     */
    public static Image readImage() {
        try {
            byte[] data = readBytes();
            return Image.createImage(data, 0, data.length);
        } catch (Exception exception) {
            closeResource();
            return null;
        }
    }

    /**
     * Interruption or any other exception only ends the sleep early.
     */
    public static void sleep(long delayMs) {
        try {
            Thread.sleep(delayMs);
        } catch (Exception exception) {
        }
    }

    /**
     * Slot 0 takes the left label, slot 1 the right.
     */
    public static void setSoftKeyLabels(String left, String right) {
        CommandMidlet.setSoftCommand(0, left);
        CommandMidlet.setSoftCommand(1, right);
    }

    /**
     * The canvas initializer reads SizedCanvas sizes and writes the static screen fields, so they
     * are set once the constructor returns. paused starts true so the first update receives
     * wasPaused true.
     */
    public GameEngine() {
        // CommandMidlet.textMode chooses the table.
        loadStrings(CommandMidlet.textMode);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight() + 1;
        instance = this;
        resourceClass = getClass();
        canvas = new BaseCanvas() {
            // Set by showNotify and consumed by the next paint, which then blacks out the whole
            // screen and asks render for a full redraw.
            private boolean needsClear;
            private final GameEngine engine = GameEngine.this;

            {
                screenWidth = SizedCanvas.screenWidth;
                screenHeight = SizedCanvas.screenHeight;
                // A 176-wide screen gives -2, so the area then overhangs each side by 2 pixels.
                offsetX = screenWidth - 180 >> 1;
                if (screenHeight > 128) {
                    offsetY = screenHeight - 180 >> 1;
                }
                // The first paint replaces this buffer with a new one of the same size, so
                // anything drawn here beforehand is not kept.
                buffer = Image.createImage(174, 168);
                bufferGraphics = buffer.getGraphics();
            }

            protected synchronized void paint(Graphics g) {
                boolean cleared = needsClear;
                needsClear = false;
                // Each paint draws through its own Graphics, which is valid for that call only. The
                // first paint also makes the buffer, and from then on currentGraphics draws into it.
                boolean first = screenGraphics == null;
                screenGraphics = g;
                screenGraphics.setFont(font);
                if (first) {
                    buffer = Image.createImage(174, 168);
                    bufferGraphics = buffer.getGraphics();
                    bufferGraphics.setFont(font);
                    currentGraphics = bufferGraphics;
                }
                if (cleared) {
                    // Translation is cumulative, so it is undone first to fill the whole screen
                    // from its origin.
                    screenGraphics.translate(-screenGraphics.getTranslateX(), -screenGraphics.getTranslateY());
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    screenGraphics.setColor(0, 0, 0);
                    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                // Translates by the difference from the current offset, so the origin lands on the
                // area's corner whatever translation the Graphics arrived with.
                screenGraphics.translate(offsetX - screenGraphics.getTranslateX(), offsetY - screenGraphics.getTranslateY());
                // Drawing outside the 180 by 180 area is clipped.
                screenGraphics.setClip(0, 0, 180, 180);
                // fullRedraw is true only on the first paint after showNotify.
                engine.render(cleared);
                engine.paintOverlay(screenGraphics);
            }

            public synchronized void showNotify() {
                // pauseApp clears the key masks and sets paused, so the next update sees wasPaused
                // true; needsClear makes the next paint a full redraw.
                instance.pauseApp();
                setPaused(isPaused());
                needsClear = true;
            }

            // Clears held keys so none stay down while the canvas is hidden.
            protected void hideNotify() {
                instance.pauseApp();
            }

            // Held keys go to keyState; pendingKeys keeps presses until the next frame reads them.
            protected synchronized void keyPressed(int keyCode) {
                // Bits: digits 0 to 9 use bits 0 to 9, star 0x400, pound 0x800, up 0x1000, left
                // 0x2000, right 0x4000, down 0x8000, fire 0x10000, and codes 101 and 102 bits 17
                // and 18.
                switch (keyCode) {
                    case Canvas.KEY_NUM0:
                        keyState |= 0x1;
                        pendingKeys |= 0x1;
                        break;
                    case Canvas.KEY_NUM1:
                        keyState |= 0x2;
                        pendingKeys |= 0x2;
                        break;
                    case Canvas.KEY_NUM2:
                        keyState |= 0x4;
                        pendingKeys |= 0x4;
                        break;
                    case Canvas.KEY_NUM3:
                        keyState |= 0x8;
                        pendingKeys |= 0x8;
                        break;
                    case Canvas.KEY_NUM4:
                        keyState |= 0x10;
                        pendingKeys |= 0x10;
                        break;
                    case Canvas.KEY_NUM5:
                        keyState |= 0x20;
                        pendingKeys |= 0x20;
                        break;
                    case Canvas.KEY_NUM6:
                        keyState |= 0x40;
                        pendingKeys |= 0x40;
                        break;
                    case Canvas.KEY_NUM7:
                        keyState |= 0x80;
                        pendingKeys |= 0x80;
                        break;
                    case Canvas.KEY_NUM8:
                        keyState |= 0x100;
                        pendingKeys |= 0x100;
                        break;
                    case Canvas.KEY_NUM9:
                        keyState |= 0x200;
                        pendingKeys |= 0x200;
                        break;
                    case Canvas.KEY_STAR:
                        keyState |= 0x400;
                        pendingKeys |= 0x400;
                        break;
                    case Canvas.KEY_POUND:
                        keyState |= 0x800;
                        pendingKeys |= 0x800;
                        break;
                    // Besides the masks, these two codes publish their bit in
                    // CommandMidlet.commandResult, which release sets back to 0.
                    case 101:
                        keyState |= 131072;
                        pendingKeys |= 131072;
                        CommandMidlet.commandResult = 131072;
                        break;
                    case 102:
                        keyState |= 262144;
                        pendingKeys |= 262144;
                        CommandMidlet.commandResult = 262144;
                        break;
                    default:
                        // Reached only by keys not matched above, so a digit key always sets its
                        // digit bit and never a direction; codes with no game action are ignored.
                        switch (getGameAction(keyCode)) {
                            case Canvas.UP:
                                keyState |= 0x1000;
                                pendingKeys |= 0x1000;
                                break;
                            case Canvas.LEFT:
                                keyState |= 0x2000;
                                pendingKeys |= 0x2000;
                                break;
                            case Canvas.RIGHT:
                                keyState |= 0x4000;
                                pendingKeys |= 0x4000;
                                break;
                            case Canvas.DOWN:
                                keyState |= 0x8000;
                                pendingKeys |= 0x8000;
                                break;
                            case Canvas.FIRE:
                                keyState |= 0x10000;
                                pendingKeys |= 0x10000;
                                break;
                        }
                        break;
                }
            }

            protected synchronized void keyReleased(int keyCode) {
                // Only keyState is cleared; the pendingKeys bit stays until the next frame, so a
                // tap shorter than a frame still shows up once.
                switch (keyCode) {
                    case Canvas.KEY_NUM0:
                        keyState &= ~0x1;
                        break;
                    case Canvas.KEY_NUM1:
                        keyState &= ~0x2;
                        break;
                    case Canvas.KEY_NUM2:
                        keyState &= ~0x4;
                        break;
                    case Canvas.KEY_NUM3:
                        keyState &= ~0x8;
                        break;
                    case Canvas.KEY_NUM4:
                        keyState &= ~0x10;
                        break;
                    case Canvas.KEY_NUM5:
                        keyState &= ~0x20;
                        break;
                    case Canvas.KEY_NUM6:
                        keyState &= ~0x40;
                        break;
                    case Canvas.KEY_NUM7:
                        keyState &= ~0x80;
                        break;
                    case Canvas.KEY_NUM8:
                        keyState &= ~0x100;
                        break;
                    case Canvas.KEY_NUM9:
                        keyState &= ~0x200;
                        break;
                    case Canvas.KEY_STAR:
                        keyState &= ~0x400;
                        break;
                    case Canvas.KEY_POUND:
                        keyState &= ~0x800;
                        break;
                    case 101:
                        keyState &= ~131072;
                        // Releasing either code zeroes commandResult even if the other is still
                        // down.
                        CommandMidlet.commandResult = 0;
                        break;
                    case 102:
                        keyState &= ~262144;
                        CommandMidlet.commandResult = 0;
                        break;
                    default:
                        switch (getGameAction(keyCode)) {
                            case Canvas.UP:
                                keyState &= ~0x1000;
                                break;
                            case Canvas.LEFT:
                                keyState &= ~0x2000;
                                break;
                            case Canvas.RIGHT:
                                keyState &= ~0x4000;
                                break;
                            case Canvas.DOWN:
                                keyState &= ~0x8000;
                                break;
                            case Canvas.FIRE:
                                keyState &= ~0x10000;
                                break;
                        }
                        break;
                }
            }
        };
        initCommands(canvas);
        paused = true;
    }

    public void startApp() {
        // Later calls do nothing here because the loop thread is already running.
        if (gameThread == null) {
            Display.getDisplay(this).setCurrent(canvas);
            // Runs any pending paint before the loop begins.
            canvas.serviceRepaints();
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public void pauseApp() {
        // Keys are cleared so none remain held after a resume.
        paused = true;
        keyState = 0;
        pendingKeys = 0;
    }

    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

    public void run() {
        // Deadline for the end of the current frame.
        long startTime = System.currentTimeMillis();
        do {
            ++frameCount;
            applyCommands(canvas);
            synchronized (canvas) { // keyPressed sets pendingKeys under the same lock
                // OR-ing in pendingKeys keeps a key that was pressed and released between frames
                // visible for this one frame.
                inputState = keyState | pendingKeys;
                pendingKeys = 0;
            }
            // newlyPressed holds bits down now but not last frame.
            newlyPressed = inputState & ~lastInput;
            justPressed = newlyPressed;
            // Held keys repeat after 6 frames, then every frame.
            if (inputState != lastInput) {
                repeatCounter = 6;
            } else if (--repeatCounter == 0) {
                justPressed = inputState;
                repeatCounter = 1;
            }
            lastInput = inputState;
            // True on the first frame, since the constructor set paused, and on the first frame
            // after any pauseApp.
            boolean wasPaused = paused;
            paused = false;
            GameApp.updateSound();
            // paint runs on the emulator's event thread and holds the canvas's lock; update takes
            // the same lock, so a paint never sees a state that update is halfway through.
            synchronized (canvas) {
                update(wasPaused);
            }
            canvas.repaint();
            canvas.serviceRepaints();
            // Aim for one frame every 70 ms.
            long delay = startTime - System.currentTimeMillis();
            if (delay > 5L) {
                sleep(delay);
                startTime += 70L;
            } else {
                sleep(5L);
                startTime = System.currentTimeMillis() + 70L;
            }
        } while (!ready);
        if (ready) {
            destroyApp(false);
        }
    }

    /**
     * Called on the game thread, once per frame, while holding the canvas lock.
     */
    public abstract void update(boolean wasPaused);

    /**
     * Called from paint after the origin and clip are set to the 180 by 180 area.
     */
    public abstract void render(boolean fullRedraw);

    public void drawShadowedText(int color, String text, int x, int y, int anchor) {
        // Text anchors cannot use VCENTER. It is swapped for TOP and y is raised half a line: a
        // lineHeight of 15 raises it 7.
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor ^= Graphics.VCENTER;
            anchor ^= Graphics.TOP;
            y -= lineHeight >> 1;
        }
        // A dark outline is drawn at four one-pixel offsets, then the text in its own colour on
        // top.
        currentGraphics.setColor(0x202020);
        currentGraphics.drawString(text, x - 1, y, anchor);
        currentGraphics.drawString(text, x + 1, y, anchor);
        currentGraphics.drawString(text, x, y - 1, anchor);
        currentGraphics.drawString(text, x, y + 1, anchor);
        currentGraphics.setColor(color);
        currentGraphics.drawString(text, x, y, anchor);
    }

    public static void drawImageRegion(int srcX, int srcY, int width, int height, int destX, int destY) {
        // Nothing is drawn unless both width and height are positive.
        if (width > 0 && height > 0) {
            // Draws from buffer onto the Graphics of the latest paint, with transform 0 and a
            // top-left anchor.
            SoundManager.drawImageRegion(screenGraphics, buffer, srcX, srcY, width, height, 0, destX, destY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Returns the value it stores.
     */
    static boolean setPaused(boolean value) {
        paused = value;
        return value;
    }

    static boolean isPaused() {
        return paused;
    }
}
