package iScreen;

import iScreen.Command.CommandMidlet;

public abstract class AppMidlet extends CommandMidlet {
    protected boolean active = true;
    protected static boolean ready2 = false;
    public AppMidlet() {
        // 8 is Font.SIZE_SMALL. This sets font and fontHeight, and stores the sample character's
        // width in textWidth.
        measureFont(8, "\u5b57");
    }
}
