/*
 * Starts the game after registering its track names once, and draws a loading screen with a logo,
 * a loading label, a line from the application descriptor and a progress bar in a 180 by 180 area.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WBoy
        extends GameApp {
    private static Image logoImage;

    public WBoy() {
        iScreen.Command.CommandMidlet.scratch = 2;
    }

    public void startApp() {
        // Tracks are registered only before the loop thread exists; SoundManager's class and
        // display fields are set before the names are loaded.
        if (GameEngine.gameThread == null) {
            SoundManager.appClass = getClass();
            SoundManager.display = Display.getDisplay(this);
            String[] soundNames = {
                    "allclear",
                    "bosssen",
                    "bossstage1",
                    "bossstage2",
                    "gameover",
                    "intro",
                    "miss",
                    "name1",
                    "name2",
                    "stageclear",
                    "tensi",
                    "tuujyou",
                    "1up",
                    "bossdown",
                    "bosskougeki",
                    "bossnige",
                    "coin",
                    "dmg",
                    "food",
                    "itemget",
                    "jump",
                    "jumpbane",
                    "jyuuyouitem",
                    "onodmg",
                    "ononage",
                    "taiatari"
            };
            SoundManager.loadSounds(soundNames);
        }
        // Always delegates; GameEngine.startApp ignores calls after the first.
        super.startApp();
    }

    protected final void drawLoadingScreen(Graphics graphics, int chunkSize) {
        String version = "Powered by iScreen";
        try {
            // The default line stays when this lookup throws or the descriptor has no COPY.
            String copy = GameEngine.instance.getAppProperty("COPY");
            if (copy != null) {
                version = copy;
            }
        } catch (Throwable throwable) {
        }
        // Progress is clamped at 256, and the bar fills 100 * progress / 256 pixels, so 128 gives
        // 50 of 100.
        GameApp.loadProgress += chunkSize;
        if (GameApp.loadProgress > 256) {
            GameApp.loadProgress = 256;
        }
        try {
            // The logo is loaded on the first call and reused after that.
            if (logoImage == null) {
                logoImage = Image.createImage("/logos.png");
            }
        } catch (Exception exception) {
        }
        graphics.setFont(GameEngine.font);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 180, 180);
        graphics.drawImage(logoImage, 90, 15, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0xffffff);
        graphics.drawString("NORTHWIND GAMES", 90, 83, Graphics.BOTTOM | Graphics.HCENTER);
        // String id 83 from the current table is drawn under the logo.
        graphics.drawString(GameEngine.getString(83), 90, 109, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(version, 90, 173, Graphics.BOTTOM | Graphics.HCENTER);
        // A filled rectangle 102 by 14 frames the bar; the orange fill starts one pixel inside it
        // and is at most 100 by 12.
        graphics.fillRect(40, 90, 102, 14);
        graphics.setColor(0xff8040);
        graphics.fillRect(41, 91, 100 * GameApp.loadProgress / 256, 12);
    }
}
