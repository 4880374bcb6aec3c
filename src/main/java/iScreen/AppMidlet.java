package iScreen;

import iScreen.Command.CommandMidlet;
import javax.microedition.lcdui.Font;

public abstract class AppMidlet extends CommandMidlet {
    protected boolean active = true;
    protected static boolean ready2 = false;
    public AppMidlet() {
        // This sets font and fontHeight, and stores the sample character's width in textWidth.
        measureFont(Font.SIZE_SMALL, "\u5b57");
    }
}
