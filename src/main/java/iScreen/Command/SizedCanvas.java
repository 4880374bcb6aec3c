/*
 * Each construction overwrites the shared static screen size with this canvas's width and height.
 */
package iScreen.Command;

import javax.microedition.lcdui.Canvas;

public abstract class SizedCanvas extends Canvas {
    public static int screenWidth;
    public static int screenHeight;
    public SizedCanvas() {
        screenWidth = getWidth();
        screenHeight = getHeight();
    }
}
