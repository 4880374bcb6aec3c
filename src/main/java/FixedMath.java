/*
 * Converts between integer values and 8-bit fractional fixed point, where one whole unit is 256,
 * and between fixed values and cells of 6 whole units.
 */
import iScreen.DeviceChecker;

public class FixedMath
        extends DeviceChecker {
    public static boolean debugEnabled = false;

    public static final int toFixed(int value) {
        return value << 8;
    }

    public static final int shiftToFixed(int value) {
        return value << 8;
    }

    public static final int toInt(int value) {
        return value >> 8;
    }

    /**
     * Rounds toward negative infinity: fixed -256 is whole -1, and -1 / 6 is 0 with remainder -1,
     * so the result is cell -1 rather than 0.
     */
    public static final int fixedToCell(int value) {
        return (value >> 8) / 6 - ((value >> 8) % 6 < 0 ? 1 : 0);
    }

    public static final int fixedToUnit(int value) {
        return value / 24576;
    }

    public static final int cellToHalfFixed(int value) {
        return value * 6 << 7;
    }

    public static final int divBy16(int value) {
        return value / 16;
    }

    public static final int divBy393216(int value) {
        return value / 393216;
    }

    /**
     * Cell 2 becomes 12 whole units, fixed 3072; cellToHalfFixed gives half of that, 1536.
     */
    public static final int cellToFixed(int value) {
        return value * 6 << 8;
    }

    public static final int fixedToQuarter(int value) {
        return value * 4 / 24576;
    }

    public static final int quarterToFixed(int value) {
        return value * 24576 / 4;
    }

    public static final boolean inRange(int min, int value, int max) {
        return min <= value && value <= max;
    }

    public static final int fixedFloor(int value) {
        return value >> 8;
    }

    public static final int shiftLeft8(int value) {
        return value << 8;
    }
}
