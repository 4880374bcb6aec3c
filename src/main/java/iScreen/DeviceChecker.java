/*
 * Tests whether the argument is a substring of one fixed model name.
 */
package iScreen;

public abstract class DeviceChecker {
    public static boolean isModel(String model) {
        if (("SONYERICSSON-K700I").indexOf(model) < 0) {
            return false;
        }
        return true;
    }
}
