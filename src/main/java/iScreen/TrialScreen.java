/*
 * Gates play on a stored credit count through a state machine advanced by repeated updateTrial
 * calls. The first call moves state 0 to 1; the next loads the count from record store "p",
 * falling back to the AGES-CREDIT property or 5, and picks state 3 if credits remain, otherwise 2.
 * In state 3 each call spends and saves one credit and returns true; state 2 sets the two soft-key
 * labels and lets drawMessages paint.
 */
package iScreen;

import iScreen.Command.CommandMidlet;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class TrialScreen extends AppMidlet {
    protected static int state = 0;
    private static int creditsLeft;
    private static byte[] creditData;
    private String[] messages = {
        "",
        "\u8a66\u73a9\u7d50\u675f",
        "",
        "\u4e0b\u8f09\u6b63\u5f0f\u7248\u672c\uff1f",
        "",
        "",
    };

    protected final boolean updateTrial() {
        switch (state) {
        case 0:
            state = 1;
            break;
        case 1:
            creditData = CommandMidlet.loadRecord("p");
            if (creditData == null || creditData.length == 0) {
                creditData = new byte[12];
                readCredit();
            } else {
                creditsLeft = CommandMidlet.readInt(creditData, 0);
            }
            // E.g. a stored count of 1 gives state 3, is spent to 0 and saved; the next launch
            // reads 0 and gets state 2.
            state = (creditsLeft > 0) ? 3 : 2;
            if (state == 2) {
                setSoftCommand(0, "\u662f");
                setSoftCommand(1, "\u5426");
            }
            break;
        }
        if (state == 3) {
            creditsLeft--;
            saveCredit();
            return true;
        }
        return false;
    }

    protected final void drawMessages(Graphics g) {
        if (state != 2) {
            return;
        }
        g.setFont(Font.getDefaultFont());
        int i, lineHeight = 21;
        g.setColor(0);
        g.fillRect(0, 0, 180, 180);
        int length = messages.length;
        g.setColor(0xffffff);
        for (i = length - 1; i >= 0; i--) {
            // Vertically centred in a fixed 180-pixel area: (180 - 6*21)/2 = 27, so lines start at
            // y 27, 48, 69 and so on.
            g.drawString(messages[i], 90, (180 - (messages.length) * lineHeight) / 2 + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private final void readCredit() {
        creditsLeft = 5;
        // Stays 5 when the property is missing or not a number.
        int i = 5;
        try {
            i = Integer.parseInt(getAppProperty("AGES-CREDIT"));
        } catch (Throwable t) {
        }
        creditsLeft = i;
    }

    private static final void saveCredit() {
        CommandMidlet.writeInt(creditData, 0, creditsLeft);
        CommandMidlet.saveRecord("p", creditData);
    }
}
