import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiDeviceReceiver;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Transmitter;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The phone a test holds: MicroEmulator without a window, installing the built jar from a
 * descriptor (.jad) as a phone does. Each start loads the game's classes anew, so a restart starts
 * from scratch and keeps only the record stores. Keys and soft buttons go through the phone's
 * buttons; the game's state is read by its classes' own field names, for example
 * {@code get("GameApp.player.worldX")}.
 */
final class Phone {
    static final File JAR = new File("target/wboy.jar");
    static final int FIXED = 256; // the game's positions carry 8 fraction bits

    private ClassLoader gameClasses; // the running game's: each start loads the classes anew

    /** Starts WBoy from a fresh phone: new record stores, the jar's descriptor plus these lines. */
    static Phone start(String... descriptorLines) throws Exception {
        return start(JAR, descriptorLines);
    }

    static Phone start(File jar, String... descriptorLines) throws Exception {
        File jad = File.createTempFile("wboy", ".jad");
        jad.deleteOnExit();
        StringBuilder text = new StringBuilder("MIDlet-Name: WBoy\nMIDlet-Vendor: Northwind Games\n"
                + "MIDlet-Version: 1.0.0\nMIDlet-1: WBoy,,WBoy\nMIDlet-Jar-URL: " + jar.toURI() + "\n");
        for (String line : descriptorLines) {
            text.append(line).append('\n');
        }
        try (FileOutputStream out = new FileOutputStream(jad)) {
            out.write(text.toString().getBytes("UTF-8"));
        }
        exitCurrent();
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--rms", "memory", jad.getPath()});
        Phone phone = new Phone();
        phone.awaitStart();
        return phone;
    }

    /** Quits the game as its Exit command does, and starts it again on the same phone. */
    void restart() throws Exception {
        exitCurrent();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        awaitStart();
    }

    private void awaitStart() throws Exception {
        for (int i = 0; !(midlet() != null && midlet().getClass().getName().equals("WBoy")); i++) {
            if (i == 3000) {
                throw new AssertionError("WBoy did not start (midlet " + midlet() + ")");
            }
            Thread.sleep(20);
        }
        gameClasses = midlet().getClass().getClassLoader();
        frames(1);
    }

    private static void exitCurrent() throws Exception {
        MIDlet current = MIDletBridge.getCurrentMIDlet();
        if (current == null || current instanceof Launcher) {
            return;
        }
        Class<?> midi = Class.forName("iScreen.MidiPlayer", false, current.getClass().getClassLoader());
        List<MidiDevice> synthesizers = synthesizers((Object[]) field(midi, "players").get(null));
        field(current.getClass(), "ready").set(current, true);
        Thread thread = (Thread) field(current.getClass(), "gameThread").get(null);
        if (thread != null) { // the phone shows its launcher from the quitting game's thread: a start before that would be replaced
            thread.join(60000);
            if (thread.isAlive()) {
                throw new AssertionError("the game did not quit");
            }
        }
        for (MidiDevice synthesizer : synthesizers) {
            synthesizer.close();
        }
    }

    /**
     * The synthesizers the game's MIDI players play on. The phone closes a quitting game's sequencers
     * but not these, which would go on mixing silence for the rest of the test run.
     */
    private static List<MidiDevice> synthesizers(Object[] players) throws Exception {
        List<MidiDevice> synthesizers = new ArrayList<>();
        for (Object player : players == null ? new Object[0] : players) {
            Sequencer sequencer = player == null ? null : (Sequencer) field(player.getClass(), "sequencer").get(player);
            for (Transmitter transmitter : sequencer == null ? new ArrayList<Transmitter>() : sequencer.getTransmitters()) {
                if (transmitter.getReceiver() instanceof MidiDeviceReceiver) {
                    synthesizers.add(((MidiDeviceReceiver) transmitter.getReceiver()).getMidiDevice());
                }
            }
        }
        return synthesizers;
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** True once the game has ended itself (its loop stopped and the phone shows its launcher). */
    boolean ended() {
        return midlet() instanceof Launcher;
    }

    // ---- reading and setting the game's state ----

    /**
     * The value at the path, read while the game's canvas is held, so between two frames: the game
     * updates and paints only while it holds the canvas.
     */
    Object get(String path) throws Exception {
        synchronized (canvas()) {
            return resolve(path);
        }
    }

    /** The class named by the path (its first names), or the value its further names lead to. */
    private Object resolve(String path) throws Exception {
        String[] names = path.split("\\.");
        int first = 1;
        while (classOf(join(names, first)) == null) {
            first++;
        }
        Class<?> type = classOf(join(names, first));
        if (first == names.length) {
            return type;
        }
        Object owner = null;
        for (int i = first; i < names.length; i++) {
            owner = names[i].matches("\\d+") ? Array.get(owner, Integer.parseInt(names[i])) : field(type, names[i]).get(owner);
            type = owner == null ? null : owner.getClass();
        }
        return owner;
    }

    int num(String path) throws Exception {
        return ((Number) get(path)).intValue();
    }

    boolean flag(String path) throws Exception {
        return (Boolean) get(path);
    }

    /** Sets a value between two frames. */
    void set(String path, Object value) throws Exception {
        int last = path.lastIndexOf('.');
        String name = path.substring(last + 1);
        synchronized (canvas()) {
            Object owner = resolve(path.substring(0, last));
            if (name.matches("\\d+")) {
                Array.set(owner, Integer.parseInt(name), value);
            } else if (owner instanceof Class) {
                field((Class<?>) owner, name).set(null, value);
            } else {
                field(owner.getClass(), name).set(owner, value);
            }
        }
    }

    /** Calls a method of the game: static ("GameApp.insertScore") or of an object ("GameApp.player.addScore"). */
    Object call(String path, Object... args) throws Exception {
        int last = path.lastIndexOf('.');
        synchronized (canvas()) {
            Object owner = resolve(path.substring(0, last));
            for (Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass(); c != null; c = c.getSuperclass()) {
                for (Method method : c.getDeclaredMethods()) {
                    if (method.getName().equals(path.substring(last + 1)) && method.getParameterCount() == args.length) {
                        method.setAccessible(true);
                        return method.invoke(owner instanceof Class ? null : owner, args);
                    }
                }
            }
        }
        throw new NoSuchMethodException(path);
    }

    private Class<?> classOf(String name) {
        try {
            return Class.forName(name, true, gameClasses);
        } catch (ClassNotFoundException notAClass) {
            return null;
        }
    }

    private static String join(String[] names, int count) {
        StringBuilder joined = new StringBuilder(names[0]);
        for (int i = 1; i < count; i++) {
            joined.append('.').append(names[i]);
        }
        return joined.toString();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException notHere) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    Object canvas() throws Exception {
        return resolve("GameEngine.canvas");
    }

    /** The MIDI track playing (its index in WBoy's sound names), or -1. */
    int track() throws Exception {
        return num("SoundManager.currentTrack");
    }

    /** True while the phone's player of this track is started. */
    boolean playing(int track) throws Exception {
        Player player = player(track);
        return player != null && player.getState() == Player.STARTED;
    }

    Player player(int track) throws Exception {
        return (Player) ((Object[]) get("SoundManager.players"))[track];
    }

    /**
     * Waits until this looping track has just begun a round. The phone starts a looping track again
     * from its end-of-track notice, which Java Sound hands on from a thread of its own; a stop that
     * falls between the end and that notice is undone by it.
     */
    void earlyInRound(int track) throws Exception {
        Player player = player(track);
        need(until(() -> player.getMediaTime() < 500000, 60), "the start of a round of track " + track);
    }

    // ---- time ----

    /** A condition on the game's state. */
    interface Check {
        boolean test() throws Exception;
    }

    /**
     * The frames the game has updated, to be read in the same hold of the canvas as the values it
     * goes with. The game's loop counts a frame before its update takes the canvas, so while the
     * loop stands between the two (blocked at the canvas, or in applyCommands or updateSound) the
     * count is one ahead; the loop's stack tells where it stands.
     */
    int frame() throws Exception {
        synchronized (canvas()) {
            Thread loop = (Thread) get("GameEngine.gameThread");
            for (;;) {
                int count = num("GameEngine.frameCount");
                ThreadInfo info = loop == null ? null : ManagementFactory.getThreadMXBean().getThreadInfo(loop.getId(), Integer.MAX_VALUE);
                StackTraceElement[] stack = info == null ? new StackTraceElement[0] : info.getStackTrace();
                int run = 0;
                while (run < stack.length && !(stack[run].getClassName().equals("GameEngine") && stack[run].getMethodName().equals("run"))) {
                    run++;
                }
                if (run == stack.length) {
                    return count; // not started, or ended
                }
                String callee = run > 0 ? stack[run - 1].getMethodName() : null;
                boolean atCanvas = run == 0 && info.getThreadState() == Thread.State.BLOCKED;
                if ((callee != null || atCanvas) && count == num("GameEngine.frameCount")) {
                    boolean ahead = atCanvas || callee.equals("applyCommands") || callee.equals("updateSound");
                    return ahead ? count - 1 : count;
                }
                Thread.yield(); // the loop is on a line of its own: look again
            }
        }
    }

    /** Waits until the game has updated n more frames, or has ended; fails if they do not come. */
    void frames(int n) throws Exception {
        int target = frame() + n;
        long deadline = System.currentTimeMillis() + 1000L * (30 + n);
        while ((num("GameEngine.frameCount") < target || frame() < target) && !ended()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError(n + " frames did not run (frame " + frame() + ", midlet " + midlet() + ")");
            }
            Thread.sleep(5);
        }
    }

    /** Runs frames until the check, made while the canvas is held, passes; false if maxFrames pass first. */
    boolean until(Check check, int maxFrames) throws Exception {
        int last = frame() + maxFrames;
        for (;;) {
            synchronized (canvas()) {
                if (check.test()) {
                    return true;
                }
                if (frame() >= last || ended()) {
                    return false;
                }
            }
            frames(1);
        }
    }

    /** Runs frames until the value at path equals the expected one; false if maxFrames pass first. */
    boolean until(String path, Object expected, int maxFrames) throws Exception {
        return until(() -> expected.equals(get(path)), maxFrames);
    }

    /** Runs frames until the game's mode and stage are these; false if maxFrames pass first. */
    boolean at(int mode, int stage, int maxFrames) throws Exception {
        return until(() -> num("GameApp.mode") == mode && num("GameApp.stage") == stage, maxFrames);
    }

    // ---- getting around the game as a player does ----

    /** Waits for the title screen. */
    void title() throws Exception {
        need(at(3, 4, 300), "the title");
        frames(1);
    }

    /** From the title: fire (main menu), then fire on START; waits for the level select. */
    void levelSelect() throws Exception {
        title();
        tap("SELECT");
        tap("SELECT");
        need(at(4, 4, 100), "the level select");
        frames(2);
    }

    /** From the title through the level select, fire on this level; waits for its intro. */
    void intro(int level) throws Exception {
        levelSelect();
        if (level > 0) {
            set("GameApp.maxLevel", Math.max(level, num("GameApp.maxLevel")));
            set("GameApp.level", level);
            frames(2);
        }
        tap("SELECT");
        need(at(4, 5, 10), "the intro");
    }

    /** The level's intro, then waits for play. */
    void play(int level) throws Exception {
        intro(level);
        need(at(4, 7, 200), "play");
    }

    void need(boolean reached, String what) throws Exception {
        if (!reached) {
            throw new AssertionError("never reached " + what + " (mode " + get("GameApp.mode") + ", stage "
                    + get("GameApp.stage") + ", frame " + get("GameEngine.frameCount") + ", midlet " + midlet() + ")");
        }
    }

    // ---- the phone's buttons ----

    /**
     * Taps a button: "1".."9", "0", "*", "#", "UP", "DOWN", "LEFT", "RIGHT", "SELECT". The phone
     * lets go of it 50 ms after the press, from its release timer; the game keeps the press for
     * its next frame. Waits until the release has reached the game (a mark put after it on the
     * same timer and event queue), so a slow test thread never holds the key into a repeat.
     */
    void tap(String name) throws Exception {
        CountDownLatch released = new CountDownLatch(1);
        input().buttonPressed(button(name), '\0');
        input().buttonReleased(button(name), '\0');
        ((Timer) field(J2SEInputMethod.class, "keyReleasedDelayTimer").get(input())).schedule(new TimerTask() {
            public void run() {
                Display.getDisplay(midlet()).callSerially(released::countDown);
            }
        }, 51);
        if (!released.await(60, TimeUnit.SECONDS)) {
            throw new AssertionError(name + " never reached the game");
        }
        frames(2);
    }

    void press(String name) throws Exception {
        int keys = num("GameEngine.keyState");
        input().buttonPressed(button(name), '\0');
        reached(keys, name);
    }

    void release(String name) throws Exception {
        int keys = num("GameEngine.keyState");
        input().buttonReleased(button(name), '\0');
        reached(keys, name);
    }

    /**
     * Waits until the game's held keys are no longer these. The phone passes a key on from its
     * event thread, and a release only 50 ms later from a timer of its own; a press that came
     * before the last release had reached the game would not be new to it.
     */
    private void reached(int keys, String name) throws Exception {
        for (int i = 0; num("GameEngine.keyState") == keys; i++) {
            if (i == 5000) {
                throw new AssertionError(name + " never reached the game");
            }
            Thread.sleep(2);
        }
    }

    /** Presses the soft button that shows this command label. */
    void soft(String label) throws Exception {
        for (Enumeration<?> e = DeviceFactory.getDevice().getSoftButtons().elements(); e.hasMoreElements(); ) {
            J2SEButton button = (J2SEButton) e.nextElement();
            Command command = ((SoftButton) button).getCommand();
            if (command != null && command.getLabel().equals(label)) {
                input().buttonPressed(button, '\0');
                input().buttonReleased(button, '\0');
                frames(2);
                return;
            }
        }
        throw new IllegalStateException("no soft command " + label);
    }

    /** The labels the soft buttons show, left to right. */
    String softLabels() {
        StringBuilder labels = new StringBuilder();
        for (Enumeration<?> e = DeviceFactory.getDevice().getSoftButtons().elements(); e.hasMoreElements(); ) {
            Command command = ((SoftButton) e.nextElement()).getCommand();
            labels.append(command == null ? "" : command.getLabel()).append('|');
        }
        return labels.toString();
    }

    private static J2SEInputMethod input() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    private static J2SEButton button(String name) {
        for (Enumeration<?> e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements(); ) {
            J2SEButton button = (J2SEButton) e.nextElement();
            if (button.getName().equals(name)) {
                return button;
            }
        }
        throw new IllegalArgumentException("no button " + name);
    }

    // ---- what the phone keeps and shows ----

    /** The record store's record 1, or null when the store does not exist. */
    static byte[] record(String name) throws Exception {
        for (String store : RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()) {
            if (store.equals(name)) {
                RecordStore rs = RecordStore.openRecordStore(name, false);
                byte[] data = rs.getRecord(1);
                rs.closeRecordStore();
                return data;
            }
        }
        return null;
    }

    /** The colour (0xRRGGBB) shown at x, y of the game's 180 x 180 area. */
    int pixel(int x, int y) throws Exception {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
        synchronized (canvas()) { // the game paints the screen only while it holds the canvas
            return screen.getRGB(display.getDisplayPaintable().x + num("GameEngine.offsetX") + x,
                    display.getDisplayPaintable().y + num("GameEngine.offsetY") + y) & 0xffffff;
        }
    }

    /** How many pixels of the game's area inside x0..x1, y0..y1 show this colour. */
    int count(int colour, int x0, int y0, int x1, int y1) throws Exception {
        int n = 0;
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                n += pixel(x, y) == colour ? 1 : 0;
            }
        }
        return n;
    }

    /** Another screen takes the display for a moment (a call, say), then the game's canvas comes back. */
    void interrupt() throws Exception {
        Display display = Display.getDisplay(midlet());
        display.setCurrent(new Form("Call"));
        frames(3);
        display.setCurrent((Displayable) canvas());
        frames(3);
    }
}
