/*
 * Base MIDlet that reads application properties into static flags, drives two soft-key commands
 * and keeps byte arrays in record stores. Its constructor also hands the Display and the concrete
 * class to MidiPlayer. Soft keys need a fixed order: initCommands allocates the arrays and
 * registers the listener, setSoftCommand queues a label, applyCommands puts queued commands on the
 * canvas, and commandAction stores the press in commandResult. Each record store holds one record,
 * id 1.
 */
package iScreen.Command;

import iScreen.MidiPlayer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public abstract class CommandMidlet extends MIDlet implements CommandListener {
    // Key masks: each pairs a high bit with the bit of a keypad digit (5, 4, 2, 6, 8)
    public static int fireKeyMask = 65568;
    public static int leftKeyMask = 8208;
    public static int upKeyMask = 4100;
    public static int rightKeyMask = 16448;
    public static int downKeyMask = 33024;
    /**
     * OR of the four directional masks, so a single AND tests for any direction.
     */
    public static int directionKeyMask = leftKeyMask | rightKeyMask | upKeyMask | downKeyMask;
    public static int[] commandTypes = {Command.SCREEN, Command.SCREEN};
    public static byte textMode = 0;
    public static boolean debugMode = false;
    public static boolean networkEnabled = false;
    protected static Font font;
    protected static int fontHeight = 0;
    protected static int textWidth = 0;
    protected static int scratch = 0;
    protected static int scratchIndex = 0;
    public static int commandResult;
    public static int pendingCommands;
    private static Command[] softCommands;
    private static Command[] activeCommands;
    protected boolean ready = false;
    public CommandMidlet() {
        MidiPlayer.appClass = getClass();
        MidiPlayer.display = Display.getDisplay(this);

        // Each property read has its own try: a missing property gives null, so parseByte or
        // charAt throws and the default value stays.
        try {
            textMode = Byte.parseByte(getAppProperty("TXT"));
        } catch (Throwable t) {
        }

        try {
            if (getAppProperty("DEBUG").charAt(0) == 'Y') {
                debugMode = true;
            }
        } catch (Throwable t) {
        }

        try {
            if (getAppProperty("MIDxlet-Network").charAt(0) == 'Y') {
                networkEnabled = true;
            }
        } catch (Throwable t) {
        }
    }

    public static void measureFont(int size, String sample) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        fontHeight = font.getHeight();
        textWidth = font.stringWidth(sample);
    }

    /**
     * Must run before setSoftCommand, which writes into softCommands.
     */
    public void initCommands(Canvas canvas) {
        softCommands = new Command[2];
        activeCommands = new Command[2];
        canvas.setCommandListener(this);
    }

    public void commandAction(Command c, Displayable s) {
        // Matched by reference against the latest softCommands entries; the results are the single
        // bits 1<<17 and 1<<18, above the highest key-mask bit 1<<16.
        if (c == softCommands[0]) {
            commandResult = 131072;
        } else if (c == softCommands[1]) {
            commandResult = 262144;
        }
    }

    public static void setSoftCommand(int commandIndex, String label) {
        // Clears any earlier press, marks the slot for applyCommands (index 1 sets bit 2) and
        // builds the command with priority index+1; a null label becomes a single space.
        commandResult = 0;
        pendingCommands |= 1 << commandIndex;
        softCommands[commandIndex] = new Command((label == null) ? " " : label, commandTypes[commandIndex], commandIndex + 1);
    }

    public void applyCommands(Canvas canvas) {
        if (pendingCommands == 0) {
            return;
        }
        int commandIndex, commandMask;
        // Each pending slot removes its previously shown command before adding the new one, so a
        // slot never shows two commands.
        for (commandIndex = 0; commandIndex < softCommands.length; commandIndex++) {
            commandMask = 1 << commandIndex;
            if ((pendingCommands & commandMask) != 0) {
                if (activeCommands[commandIndex] != null) {
                    canvas.removeCommand(activeCommands[commandIndex]);
                    activeCommands[commandIndex] = null;
                }
                canvas.addCommand(softCommands[commandIndex]);
                activeCommands[commandIndex] = softCommands[commandIndex];
            }
        }

        // Cleared so later calls do nothing until setSoftCommand queues again.
        pendingCommands = 0;
    }

    public void paintOverlay(Graphics g) {
    }

    // Persistence

    public static byte[] loadRecordNumber(int number) {
        // The store name is the decimal text of number, e.g. 3 gives "3".
        return loadRecord("" + number);
    }

    public static byte[] loadRecord(String recordName) {
        try {
            // Opened without creating: a missing store returns an empty array and any other
            // failure returns null, so callers can tell them apart.
            RecordStore recordStore = RecordStore.openRecordStore(recordName, false);
            byte[] record = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            return record;
        } catch (RecordStoreNotFoundException rsnfe) {
            return new byte[0];
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean saveRecordNumber(int number, byte[] data) {
        return saveRecord("" + number, data);
    }

    public static boolean saveRecord(String recordName, byte[] data) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(recordName, true);
            // An empty store gets its record through addRecord, later saves overwrite record 1;
            // any exception, null data included, yields false.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
            recordStore.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static int readInt(byte[] array, int offset) {
        // Big-endian; masking with 0xff stops sign extension, so bytes 0,0,1,-1 give 511 rather
        // than 255.
        return ((array[offset] & 0xff) << 24) + ((array[offset + 1] & 0xff) << 16) + ((array[offset + 2] & 0xff) << 8) + (array[offset + 3] & 0xff);
    }

    public static void writeInt(byte[] array, int offset, int i) {
        // Most significant byte first; each cast keeps the low 8 bits, matching readInt.
        array[offset] = (byte) (i >> 24);
        array[offset + 1] = (byte) (i >> 16);
        array[offset + 2] = (byte) (i >> 8);
        array[offset + 3] = (byte) i;
    }
}
