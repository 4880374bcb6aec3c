/*
 * Runs the whole game as a frame-based state machine: update() and render() are called once per
 * frame and dispatch on mode to the trial, loading, menu and in-game handlers, and the loading,
 * menu and in-game handlers then branch on stage and count frames in tick. Handlers never change
 * stage directly; they schedule the next state through setNext, goNext or setTick, and saveState
 * applies it at the start of the next update(). The player, enemy and tile pools, the loaded image
 * and byte tables, and the menu and score fields are static and shared by every handler. Drawing
 * caches the static parts of a screen in an off-screen buffer, rebuilt when dirty is set or tick
 * is 0, and copies it to the screen each frame before drawing the moving parts. High scores,
 * unlocked levels, star bits and option toggles persist in one 30-byte record.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import iScreen.Command.CommandMidlet;

public class GameApp extends GameEngine {

    // ---- state machine ----
    static int prevMode, prevStage, prevTick; // copy of the state before the last switch (used e.g. to remember the previous stage)
    /**
     * mode picks the handler pair: 0 uses updateTrial/drawMessages, 2 loadStage/drawLoading, 3
     * updateLogic/drawStage and 4 runLogic/drawLogicFrame. The next* fields hold the state
     * scheduled during a frame. Because saveState copies them only at the start of the next
     * update(), every stage check later in the same frame still sees the old stage.
     */
    static int mode, stage, tick, nextMode, nextStage, nextTick;

    // ---- UI and menus ----
    static int cursor, // menu cursor row
               bestScore,
               score, bonus,
               lastScore, // tally value of the previous tick
               lastLives, lastBars,
               lastShown;
    /**
     * dirty is set by render(forceDraw) and by stage setup code; draw methods rebuild their
     * buffered background while it is set and then clear it. wasPaused holds gamePaused as it was
     * before this frame's update, so handlePause can detect the frame a pause begins. flashOn is
     * flipped by fire-type presses in updatePlay.
     */
    static boolean dirty, gamePaused, wasPaused, flashOn;
    /**
     * Persisted as bits 0-3 of record byte 29. Index 0 set skips the life bonus in updateFinish, 1
     * adds extra key bits in updatePlay, 2 mirrors SoundManager.soundEnabled, and 3 shows the
     * progress box and corner tiles.
     */
    static boolean[] toggles = new boolean[4]; // option toggles
    /**
     * Kept in descending order by insertScore, so index 0 is the best score; written as five ints
     * at the start of the settings record.
     */
    static int[] highScores = new int[5];
    /**
     * A bit is set by updateScoring at tick 96, shown as a star in the level select, and saved as
     * the int at record byte 20.
     */
    static int starMask; // bits = levels finished with their key collected

    // ---- game progress ----
    static int level, maxLevel, // current / highest unlocked level
               levelTens, levelOnes; // level / 4 and level % 4

    // ---- entity pools ----
    static Player2 player;
    static Enemy[] extras, bursts; // secondary pools
    static Enemy[] tiles; // background tile objects (192 slots)
    static Image[][] images = new Image[3][]; // UI images by group

    // ---- binary asset chunks from resource 6 ----
    static byte[][] frameData = new byte[56][],
                    spriteData = new byte[21][];

    // 6 bytes per sprite: image set, image index, source x, source y, width, height
    static byte[] spriteTable;

    // ---- sound state ----
    private static byte pendingSound = -1;
    private static int soundOn = 0;
    /**
     * When a cue with a follow-up is playing, pendingSound holds the cue and queuedSound the
     * looping track that updateSound starts once the cue stops. Otherwise queuedSound keeps the
     * current looping track (or -1), so updateSoundState can restart it after unmuting.
     */
    private static byte queuedSound = -1;

    protected static int loadProgress;

    static {
        // Every array and pool is allocated once, at class load, and reused for every level.
        // Enemy.player is pointed at the same Player2 instance that this class drives.
        images[0] = new Image[28];
        images[1] = new Image[5];
        images[2] = new Image[13];
        player = new Player2();
        Enemy.player = player;
        extras = new Enemy[2];
        for (int i = 0; i < 2; i++) {
            extras[i] = new Enemy();
        }
        bursts = new Enemy[3];
        for (int i = 0; i < 3; i++) {
            bursts[i] = new Enemy();
        }
        tiles = new Enemy[192];
        for (int i = 0; i < 192; i++) {
            tiles[i] = new Enemy();
        }
    }

    /** Checks whether any bit of the mask is set in a value (bitwise AND != 0) */
    private static final boolean hasBits(int value, int mask) {
		return (value & mask) != 0;
	}
    /**
     * Only records the wanted state; a later call in the same frame overwrites an earlier one, so
     * the last call made during a frame wins.
     */
    static void setNext(int nextMode, int nextStage, int nextTick) {
        GameApp.nextMode = nextMode;
        GameApp.nextStage = nextStage;
        GameApp.nextTick = nextTick;
    }
    /** Schedules the given stage and tick in the current mode */
    static void goNext(int nextStage, int nextTick) {
        setNext(mode, nextStage, nextTick);
    }
    /**
     * Because runLogic and updateLogic call setTick(tick + 1) first, a later setTick(tick) cancels
     * that increment and holds the tick. Loaders use this to retry a failed step, and
     * updateLevelEnd uses it to wait.
     */
    static void setTick(int nextTick) {
        setNext(mode, stage, nextTick);
    }
    /**
     * Must run first in update(): it applies what the previous frame scheduled and remembers the
     * old state, which loadLevel and the option menu read back through prevStage.
     */
    static void saveState() {
        prevMode  = mode;
        prevStage = stage;
        prevTick  = tick;
        mode      = nextMode;
        stage     = nextStage;
        tick      = nextTick;
    }

    // ------------------------------------------------------------------------
    // # updateLogic
    // run per frame from update(); advances state machine and handles input.
    // ------------------------------------------------------------------------
    /** Loads the shared resources step by step, then the saved settings; goes on to mode 3 when done. */
    static void loadStage() {
        // Each block tests the stage as it was at the start of the frame, so the goNext calls made
        // here never let a later block run in the same frame, and at most one load step happens
        // per frame.
        if (stage == 0) {
            goNext(1, 0);
        }
        if (stage == 1) {
            openResource(1);
            for (int i = 0; i < 15; i++)
                images[0][i] = readImage();
            // If closeResource reports failure, nothing is scheduled, so the next fields keep the
            // current stage and the same step is read again next frame.
            if (closeResource())
                goNext(2, 0);
        }
        if (stage == 2) {
            openResource(2);
            for (int i = 15; i < 21; i++)
                images[0][i] = readImage();
            if (closeResource()) {
                goNext(3, 0);
            }
        }
        if (stage == 3) {
            openResource(7);

            // The chunks are read in a fixed order from one resource, so this order must match the
            // order in which they are stored.
            Enemy.backgroundImages = readBytes();
            Enemy.tileAttrs = readBytes();
            Enemy.packetData = readBytes();
            Enemy.stageItems = readBytes();

            spriteTable = readBytes();
            Enemy.stageLayouts = readBytes();
            for (int i = 0; i < 11; i++) {
                Enemy.shapeData[i] = readBytes();
            }
            for (int i = 0; i < 11; i++) {
                Enemy.attrPacket[i] = readBytes();
            }
            Enemy.stompScores = readBytes();
            Enemy.cosTable = readBytes();
            if (closeResource())
                goNext(4, 0);
        }
        if (stage == 4) {
            goNext(5, 0);
        }
        // loadSettings returns false while the record can't be read or a fresh default can't be
        // saved, which repeats stage 5 every frame until it succeeds.
        if (stage == 5 && loadSettings()) {
            bestScore = highScores[0];
            goNext(6, 0);
        }
        // Switches to mode 3, stage 0, tick 0, the menu.
        if (stage == 6) {
            setNext(3, 0, 0);
        }
        System.gc();
    }
    void updateLogic() {
        int pressed, mask;
        // Only one key counts per frame, tested in this order: fire (from newlyPressed), then up,
        // down, left and right (from justPressed). For example, fire and left pressed together
        // yield only fire.
        pressed = 0;
        if ((newlyPressed & CommandMidlet.fireKeyMask) != 0) {
			pressed = CommandMidlet.fireKeyMask;
		} else if ((justPressed & CommandMidlet.upKeyMask) != 0) {
			pressed = CommandMidlet.upKeyMask;
		} else if ((justPressed & CommandMidlet.downKeyMask) != 0) {
			pressed = CommandMidlet.downKeyMask;
		} else if ((justPressed & CommandMidlet.leftKeyMask) != 0) {
			pressed = CommandMidlet.leftKeyMask;
		} else if ((justPressed & CommandMidlet.rightKeyMask) != 0) {
			pressed = CommandMidlet.rightKeyMask;
		}
        mask = pressed & (CommandMidlet.fireKeyMask | CommandMidlet.upKeyMask | CommandMidlet.downKeyMask | CommandMidlet.leftKeyMask | CommandMidlet.rightKeyMask);
        // On models other than SHARP, bit 0x40000 of the command result on the title screen sets
        // ready and skips the rest of the frame, including the tick increment.
        if (stage == 4 && !FixedMath.isModel("SHARP") && (CommandMidlet.commandResult & 0x40000) > 0) {
            ready = true;
            return;
        }
        setTick(tick + 1);
        // Stage 0 schedules stage 1, but the stage is still 0, so the image loading below also
        // runs in this same frame.
        if (stage == 0) {
            System.gc();
            setSoftKeyLabels(null, null);
            goNext(1, 0);
        }
        // On success the title (stage 4) follows. On a failed read the partly loaded images are
        // dropped and the load is tried again next frame; a failure at stage 0 moves on to stage 1
        // first.
        if (stage == 0 || stage == 1) { /* load the menu images */
            openResource(4);
            for (int i = 0; i < images[2].length; i++)
                images[2][i] = readImage();
            if (closeResource())
                goNext(4, 0);
            else
                clearImages(images[2]);
            System.gc();
        }
        if (stage == 2) { /* release the menu images */
            clearImages(images[2]);
            goNext(3, 0);
        }
        // For stage 2, this setNext overwrites the goNext(3, 0) above, so stages 2 and 3 both lead
        // straight to mode 4, stage 0.
        if (stage == 2 || stage == 3) { /* leave the menu and start the game */
            setNext(4, 0, 0);
        }
        if (stage == 4 || stage == 5 || stage == 6 || stage == 7 || stage == 8) { /* title and info pages, cycled with left / right */
            // Input is ignored on the first frame of a page so that the key that opened the page
            // does not act on it as well.
            if (tick != 0) {
                mask &= CommandMidlet.fireKeyMask | CommandMidlet.leftKeyMask | CommandMidlet.rightKeyMask;
                if (hasBits(mask, CommandMidlet.fireKeyMask)) {
                    goNext(9, 0);
                }
                if (hasBits(mask, CommandMidlet.leftKeyMask)) {
                    // Steps back through the five pages 4 to 8 with wrap-around: from stage 4, (0
                    // + 4) % 5 + 4 = 8; right from stage 8 gives (4 + 1) % 5 + 4 = 4.
                    goNext((stage - 4 + 5 - 1) % 5 + 4, 0);
                }
                if (hasBits(mask, CommandMidlet.rightKeyMask)) {
                    goNext((stage - 4 + 1) % 5 + 4, 0);
                }
            }
            // When this command bit is set the frame ends here, before the soft command is
            // cleared.
            if ((CommandMidlet.commandResult & 0x20000) != 0) {
                return;
            }
            if (nextStage == 9) {
                CommandMidlet.setSoftCommand(0, null);
            }
        }
        if (stage == 9) { /* main menu */
            // Each visit to the main menu starts on row 0.
            if (tick == 0) {
                cursor = 0;
            } else {
                mask &= CommandMidlet.fireKeyMask | CommandMidlet.upKeyMask | CommandMidlet.downKeyMask;
                if (hasBits(mask, CommandMidlet.fireKeyMask)) {
                    // Row 0 starts the game (stage 2 hands over to mode 4), row 1 opens the
                    // options and row 2 returns to the title page.
                    if (cursor == 0) {
                        goNext(2, 0);
                    }
                    if (cursor == 1) {
                        goNext(10, 0);
                    }
                    if (cursor == 2) {
                        goNext(4, 0);
                    }
                }
                if (hasBits(mask, CommandMidlet.upKeyMask)) {
                    // Adding 3 - 1 instead of subtracting 1 keeps the value non-negative before
                    // the modulo: from row 0, (0 + 2) % 3 = 2.
                    cursor = (cursor + 3 - 1) % 3;
                }
                if (hasBits(mask, CommandMidlet.downKeyMask)) {
                    cursor = (cursor + 1) % 3;
                }
            }
        }
        if (stage == 10) { /* option menu */
            if (tick == 0) {
                // Returning from the record-clear screen puts the cursor back on row 4, the row
                // that opened it.
                cursor = prevStage == 11 ? 4 : 0;
            } else {
                // Rows 0-3 are toggles and flip on fire, left or right. Row 4 (record clear)
                // and row 5 (save and back) react only to fire.
                if (hasBits(mask, CommandMidlet.fireKeyMask | CommandMidlet.leftKeyMask | CommandMidlet.rightKeyMask)) {
                    if (FixedMath.inRange(0, cursor, 3)) {
                        toggles[cursor] = !toggles[cursor];
                        if (cursor == 2) {
                            // The sound toggle takes effect at once; the other toggles are only
                            // read where they are used.
                            SoundManager.soundEnabled = toggles[2];
                        }
                    } else {
                        mask &= CommandMidlet.fireKeyMask;
                        if (hasBits(mask, CommandMidlet.fireKeyMask)) {
                            if (cursor == 4) {
                                goNext(11, 0);
                            }
                            if (cursor == 5) {
                                // Settings are written only when leaving through row 5.
                                saveSettings();
                                goNext(4, 0);
                            }
                        }
                    }
                }
                // Six rows with wrap-around; from row 0, up gives (0 + 5) % 6 = 5.
                if (hasBits(mask, CommandMidlet.upKeyMask)) {
                    cursor = (cursor + 6 - 1) % 6;
                }
                if (hasBits(mask, CommandMidlet.downKeyMask)) {
                    cursor = (cursor + 1) % 6;
                }
            }
        }
        if (stage == 11) { /* record clear */
            if (tick == 0) {
                // Starts on row 1, so confirming without moving returns to the options without
                // clearing anything.
                cursor = 1;
            } else {
                mask &= CommandMidlet.fireKeyMask | CommandMidlet.upKeyMask | CommandMidlet.downKeyMask;
                if (hasBits(mask, CommandMidlet.fireKeyMask)) {
                    goNext(10, 0);
                    // Only row 0 wipes the record; either choice returns to the option menu.
                    if (cursor == 0) {
                        resetSave();
                    }
                }
                if (hasBits(mask, CommandMidlet.upKeyMask | CommandMidlet.downKeyMask)) {
                    // Addition binds tighter than &, so this is (cursor + 1) & 1, which flips
                    // between rows 0 and 1 for either key.
                    cursor = cursor + 1 & 1;
                }
            }
        }
    }
    static void drawStage() {
        if (stage == 4) { /* title screen */
            // The static background goes into the buffer only on the first frame or after a forced
            // redraw; later frames only copy it and draw the moving parts.
            if (dirty || tick == 0) {
                clearScreen();
                drawHud();
            }
            screenGraphics.setColor(0, 0, 0);
            screenGraphics.fillRect(0, 0, 180, 180);
            clipCanvas();
            drawImageRegion(0, 0, 168, 168, 0, 0);
            drawSprite(screenGraphics, 251, 150, 94);
            for (int i = 3; i >= 0; i--) {
                // (i - frameCount / 2) & 3 steps each sprite through four frames, one step every
                // two frames, with the four copies offset by one frame each; for i = 3 the first
                // row sits at y = (124 + 12) * 3 / 4 = 102.
                drawSprite(screenGraphics, 252 + (i - frameCount / 2 & 3), 24, (124 + 3 * (i + 1)) * 3 / 4);
                drawSprite(screenGraphics, 257 + (i - frameCount / 2 & 3), 56, (162 + 3 * (i + 1)) * 3 / 4);
            }
            drawSprite(screenGraphics, 256, 24, 93);
            drawSprite(screenGraphics, 261, 56, 121);
            drawPair(screenGraphics, 84, 84, 168);
        }
        if (stage == 5) { /* text page */
            drawTextPage(29, 30, 36);
        }
        if (stage == 6) { /* text page */
            drawTextPage(37, 38, 44);
        }
        if (stage == 7) { /* high scores */
            if (dirty || tick == 0) {
                clearScreen();
                setGraphics(bufferGraphics);
                // Centres the title in the 168-pixel width: the free width is halved by the right
                // shift.
                drawStringIdAt(0xFFFF, 45, (168 - font.stringWidth(getString(45))) >> 1, 7);
                for (int i = 46; i <= 50; i++) {
                    // Rank labels and scores share rows y = (67 + 27k) * 3 / 4, which gives 50,
                    // 70, 90, 111 and 131 for k = 0..4; scores are right-aligned at x 144.
                    drawStringIdAt(0xFFFFFF, i, 24, (67 + 27 * (i - 46)) * 3 / 4);
                    drawStyledText(0xFFFFFF, "" + highScores[i - 46], 144, (67 + 27 * (i - 46)) * 3 / 4, Graphics.TOP | Graphics.RIGHT);
                }
            }
            clipCanvas();
            drawImageRegion(0, 0, 168, 168, 0, 0);
            drawPair(screenGraphics, 84, 84, 168);
        }
        if (stage == 8) { /* text page */
            drawTextPage(75, 76, 82);
        }
        if (stage == 9) { /* main menu */
            if (dirty || tick == 0) {
                clearScreen();
                drawHud();
                drawBox(bufferGraphics, 12, 78, 144, 72);
                drawLines(bufferGraphics, 39, 96, 18, 3);
            }
            clipCanvas();
            drawImageRegion(0, 0, 168, 168, 0, 0);
            drawCursor(screenGraphics, 27, 93, cursor);
        }
        if (stage == 10) { /* option menu */
            if (dirty || tick == 0) {
                clearScreen();
                drawBox(bufferGraphics, 0, 0, 168, 168);
                drawLines(bufferGraphics, 18, 45, 52, 6);
                drawCenteredStringId(0xFFFF, 51, 12);
            }
            clipCanvas();
            drawImageRegion(0, 0, 168, 168, 0, 0);
            drawCursor(screenGraphics, 12, 45, cursor);
            setGraphics(screenGraphics);
            for (int i = 3; i >= 0; i--) {
                // Row i shows string 58 + 2i when on and 59 + 2i when off; for example row 1
                // switched on uses string 60.
                drawStringId(0xFFFF00, (toggles[i] ? 58 : 59) + (i << 1), 159, 45 + 21 * i, Graphics.VCENTER | Graphics.RIGHT);
            }
        }
        if (stage == 11) { /* record clear confirm */
            if (dirty || tick == 0) {
                clearScreen();
                drawBox(bufferGraphics, 0, 0, 168, 168);
                setGraphics(bufferGraphics);
                // Draws string 67 at y 45 and string 66 at y 24, then the two choices from string
                // 68 down from y 102.
                for (int i = 67; i >= 66; i--) {
                    drawStringId(0xFFFFFF, i, 12, 24 + (i - 66) * 21, Graphics.VCENTER | Graphics.LEFT);
                    drawLines(bufferGraphics, 60, 102, 68, 2);
                }
            }
            clipCanvas();
            drawImageRegion(0, 0, 168, 168, 0, 0);
            drawCursor(screenGraphics, 54, 102, cursor);
        }
    }
    /** Fills the back buffer with the menu background. */
    static void clearScreen() {
        // The dark fill is 6 pixels wider than the light one, which leaves a dark strip at x 168
        // to 173.
        bufferGraphics.setColor(33, 0, 0);
        bufferGraphics.fillRect(0, 0, 174, 168);
        bufferGraphics.setColor(219, 219, 182);
        bufferGraphics.fillRect(0, 0, 168, 168);
    }
    /** Draws the fixed menu decorations into the back buffer. */
    static void drawHud() {
        drawSprite(bufferGraphics, 250, 42, 6);
        drawSprite(bufferGraphics, 204, 30, 49);
        drawSprite(bufferGraphics, 262, 6, 153);
    }
    /** Draws a text page. Params = (title, first line, last line). */
    static void drawTextPage(int title, int firstItem, int lastItem) {
        if (dirty || tick == 0) {
            clearScreen();
            setGraphics(bufferGraphics);
            // Each line is centred on x 84; rows fall at y = (36 + 27k) * 3 / 4, so 27, 47, 67 and
            // so on.
            drawStringIdAt(0xFFFF, title, 84 - font.stringWidth(getString(title)) / 2, 4);
            for (int i = firstItem; i <= lastItem; i++) {
                drawStringIdAt(0xFFFFFF, i, 84 - font.stringWidth(getString(i)) / 2, (36 + 27 * (i - firstItem)) * 3 / 4);
            }
        }
        clipCanvas();
        drawImageRegion(0, 0, 168, 168, 0, 0);
        drawPair(screenGraphics, 84, 84, 168);
    }

    // ------------------------------------------------------------------------
    // # Main Logic
    // runLogic() advances the current stage of the game mode,
    // drawLogicFrame() draws it.
    // ------------------------------------------------------------------------
    /** Runs one frame of the game mode: pause handling, then the current stage's logic. */
    static void runLogic() {
        // Stages up to 4 (loading, saving, level select) run without pause handling; from stage 5
        // on, a paused frame stops here before the tick advances.
        if (stage > 4) {
            handlePause();
            if (gamePaused) {
                return;
            }
        }
        setTick(tick + 1);
        switch (stage) {
            case 0:
                goNext(1, 0);
                loadData();
                break;
            case 1:
                loadData();
                break;
            // No break: stage 2 drops the level images, schedules stage 3 and then runs stage 3's
            // work in the same frame, so the score is saved on the way out.
            case 2:
                clearImages(images[1]);
                for (int i = 21; i < 28; i++)
                    images[0][i] = null;
                goNext(3, 0);
            case 3:
                // Enters the score into the table, saves, then hands over to mode 3 (the menus) at
                // stage 0.
                insertScore();
                saveSettings();
                setNext(3, 0, 0);
                break;
            case 4:
                updateLevelSelect();
                break;
            // Stage 5 starts a level fresh; stage 6 restarts it after a miss or a continue.
            case 5:
            case 6:
                loadLevel();
                break;
            case 7:
                updatePlay();
                break;
            case 8:
                updateBursts();
                break;
            case 9:
                updateLevelEnd();
                break;
            // Stage 10 tallies after a normal level; stage 12 after the ending run, with a
            // key-count bonus.
            case 12:
            case 10:
                updateScoring();
                break;
            case 11:
                updateEndingRun();
                break;
            case 13:
                updateFinish();
                break;
            case 14:
                updateMiss();
                break;
            case 15:
                updateGameOver();
                break;
            case 16:
                updateContinue();
        }
    }

    static void drawLogicFrame() {
        // Stages 0 to 3 have no case and draw nothing here.
        switch (stage) {
            case 4:
                drawLevelSelect();
                break;
            case 5:
            case 6:
                drawIntro();
                break;
            case 7:
            case 8:
                // dirty is cleared here because drawScene only reads it.
                drawScene(dirty);
                dirty = false;
                break;
            case 9:
                drawTransition();
                break;
            case 12:
            case 10:
                drawBonus();
                break;
            case 11:
                drawEndingRun();
                break;
            case 13:
                drawFinish();
                break;
            case 14:
                drawMiss();
                break;
            case 15:
                drawGameOver();
                break;
            case 16:
                drawContinue();
        }
    }

    static void loadData() {
        // Tick 0 loads images 21 to 27; on failure setTick(tick) keeps tick at 0, so the read is
        // tried again next frame.
        if (tick == 0) {
            openResource(3);
            for (int i = 21; i < 28; i++)
                images[0][i] = readImage();
            if (!closeResource())
                setTick(tick);
        }
        if (tick == 1) {
            openResource(6);

            // 56 frame chunks, then 21 sprite chunks; this order must match the resource.
            for (int i = 0; i < 56; i++)
                frameData[i] = readBytes();
            for (int i = 0; i < 21; i++)
                spriteData[i] = readBytes();
            if (!closeResource()) {
                setTick(tick);
                return;
            }
            goNext(4, 0);
        }
    }
    static void updateLevelSelect() {
        // First frame: force a full redraw, park the camera at the origin and place the player for
        // the selection screen.
        if (tick == 0) { // first frame: initialize
            dirty = true;
            setSoftKeyLabels(getString(21), null);
            Enemy.setCamera(0, 0); // lock camera to origin
            player.setType(0, FixedMath.toFixed(84), FixedMath.toFixed(124) * 3 / 4, false);
            flashOn = true;
            // Caps the unlocked range at level 27, pulling the current level down with it.
            if (maxLevel > 27) {
                maxLevel = 27;
                if (level > 27) {
                    level = 27;
                }
            }
            // With maxLevel 5 and a remembered level 7, 7 % 6 gives level 1.
            setLevel(level % (maxLevel + 1)); // clamp to unlocked range
        } else {
            // This command bit returns to stage 2, which saves and goes back to the menus; the
            // sound state is reapplied from the toggle.
            if ((CommandMidlet.commandResult & 0x20000) != 0) {
                goNext(2, 0);
                updateSoundState(!toggles[2]); // toggles index 2 = sound
            } else if ((newlyPressed & CommandMidlet.fireKeyMask) != 0) { // confirm input — enter game
                // Fire starts the chosen level with a fresh load (stage 5) and clears any earlier
                // pause.
                goNext(5, 0);
                setSoftKeyLabels(getString(22), null);
                gamePaused = false;
            } else {
                // With maxLevel 5: left on level 0 gives 5 % 6 = 5, left on level 3 gives 8 % 6 =
                // 2, and right on level 5 gives 6 % 6 = 0.
                if ((justPressed & CommandMidlet.leftKeyMask) != 0) {
                    level += maxLevel; // one step back after the modulo below
                } else if ((justPressed & CommandMidlet.rightKeyMask) != 0) {
                    level++;
                }
                setLevel(level % (maxLevel + 1)); // wraps around within the unlocked levels
            }
            player.update();
        }
    }
    static void drawLevelSelect() {
        // The background, labels and fixed sprites go into the buffer only on a forced redraw; the
        // level digits, player and star are drawn on top every frame.
        if (dirty) {
            bufferGraphics.setColor(181, 181, 181);
            bufferGraphics.fillRect(0, 0, 168, 156);
            drawSprite(bufferGraphics, 202, 60, 21);
            drawText(4, 24, bufferGraphics, 54, 42);
            drawText(4, 25, bufferGraphics, 36, 54);
            drawSprite(bufferGraphics, 198, 49, 117);
            drawSprite(bufferGraphics, 199, 49, 135);
        }
        drawBar(dirty || tick == 0);
        clipBoard();
        drawImageRegion(0, 0, 168, 156, 0, 0);
        // The level is shown as two digit sprites, level / 4 and level % 4; level 13 shows 3 and
        // 1.
        drawSprite(screenGraphics, 20 + levelTens, 111, 117);
        drawSprite(screenGraphics, 20 + levelOnes, 111, 135);
        drawPair(screenGraphics, 84, 132, 108);
        player.render();
        // The star appears only when the bit for the selected level is set in starMask.
        if ((starMask & 1 << level) != 0) {
            drawTile(screenGraphics, 82, 151, 133, 0, Graphics.HCENTER | Graphics.VCENTER);
            drawText(3, 74, screenGraphics, 139, 142);
        }
        dirty = false;
    }
    static void loadLevel() {
        if (tick == 0) {
            // Saved on every level start, so a newly reached maxLevel is stored even if the game
            // is left in mid-level.
            saveSettings();
            dirty = true;
            Enemy.loadStage(level);
            if (stage == 5) {
                clearImages(images[1]);
                openResource(5);
                // Resource 5 holds the five backgrounds in order. The code skips imageKind
                // entries, reads one, skips to entry 4 and reads it; for imageKind 1 it skips 1,
                // reads entry 1, skips 2 and reads entry 4.
                byte imageKind = Enemy.backgroundImages[level];
                skipResource(imageKind);
                images[1][imageKind] = readImage();
                skipResource(4 - imageKind - 1);
                images[1][4] = readImage();
                // A failed read holds tick at 0, so the whole tick-0 setup is repeated next frame.
                if (!closeResource()) {
                    setTick(tick);
                    return;
                }
                System.gc();
                // Both images are drawn into the buffer at the origin; entry 4 is drawn after the
                // level's own background.
                bufferGraphics.drawImage(images[1][imageKind], 0, 0, Graphics.TOP | Graphics.LEFT);
                bufferGraphics.drawImage(images[1][4], 0, 0, Graphics.TOP | Graphics.LEFT);
                player.startFresh();
                for (int i = 191; i >= 0; i--)
                    if (tiles[i].type == 2) {
                        tiles[i].update();
                    }
            } else {
                // A restart that comes from the continue prompt (stage 16) uses a different player
                // restart than a restart after a miss.
                if (prevStage == 16) {
                    player.restartWithoutTimer();
                } else {
                    player.restartLevel();
                }
                // The camera keeps the player at the same offset as at a level start: 3072 when
                // the player is at 18432, and shifted by the same distance otherwise.
                if (player.worldX == 18432) {
                    Enemy.setCamera(3072, 0);
                } else {
                    Enemy.setCamera(player.worldX - 18432 + 3072, 0);
                }
                // Rounds worldX to the nearest multiple of 393216 (196608 is half of it); for
                // example worldX 500000 gives 393216, and every tile left of that is deactivated.
                int min = (player.worldX + 196608) / 393216 * 393216;
                for (int i = 191; i >= 0; i--)
                    if (tiles[i].worldX < min) {
                        tiles[i].deactivate();
                    } else if (tiles[i].type == 2) {
                        tiles[i].update();
                    }
            }
            // The extra and burst pools start empty on each load.
            Enemy.resetAll(extras);
            Enemy.resetAll(bursts);
            // levelOnes == 3 marks the last level of each group of four, which has its own music
            // and its own end rule in updatePlay.
            if (levelOnes == 3) {
                playMusic((byte) 2, (byte) 3, true);
            } else {
                playMusic((byte) 5, (byte) 11, true);
            }
        } else if (tick == 44) {
            goNext(7, 0);
        }
        if (stage == 5) {
            // During the 44-tick intro the player's range start grows from 0 to 18432, except on
            // level 0. The player appears from tick 12, when drawIntro's wipe ends.
            int min = level == 0 ? 18432 : 18432 * tick / 44;
            player.visible = tick >= 12;
            player.placeAt(min, FixedMath.shiftLeft8(0));
        }
        player.update();
        Enemy.clampCameraTo(player);
    }
    static void drawIntro() {
        drawScene(dirty);
        clipPanel();
        drawSprite(screenGraphics, 198, 66, 12);
        drawSprite(screenGraphics, 20 + levelTens, 78, 30);
        drawSprite(screenGraphics, 199, 60, 48);
        drawSprite(screenGraphics, 20 + levelOnes, 78, 66);
        // A dark band covers the panel and shrinks from the right over 12 ticks: width 168 at tick
        // 0, 84 at tick 6 and none from tick 12.
        if (tick < 12) {
            screenGraphics.setColor(33, 0, 0);
            screenGraphics.fillRect(0, 0, 168 - 168 * tick / 12, 144);
        }
        dirty = false;
    }
    static void updatePlay() {
        // Fire or the two extra key bits flip flashOn on every new press.
        if ((newlyPressed & (CommandMidlet.fireKeyMask | 0x80 | 0x200)) != 0) {
            flashOn = !flashOn;
        }
        // With toggle 1 on, fireKeyMask|0x80|0x200 is always added to the held keys. While flashOn is
        // set, these bits are also added to the new presses every 5th frame.
        if (toggles[1]) {
            player.update(inputState | (CommandMidlet.fireKeyMask | 0x80 | 0x200), flashOn && frameCount % 5 == 0 ? newlyPressed | (CommandMidlet.fireKeyMask | 0x80 | 0x200) : newlyPressed);
        } else {
            player.update(inputState, newlyPressed);
        }
        // Order per frame: player, then tiles, player-against-tile checks, extras and their tile
        // checks, camera, and last the bursts, which may switch to stage 8.
        for (int i = 191; i >= 0; i--)
            tiles[i].update();
        player.updateObjects(tiles);
        for (int i = 1; i >= 0; i--)
            extras[i].update();
        for (int i = 1; i >= 0; i--)
            extras[i].checkCollisions(tiles);
        Enemy.clampCameraTo(player);
        // A player flagged gone leads to the miss sequence (stage 14).
        if (player.gone) {
            goNext(14, 0);
        }
        // Any burst with subState 1 freezes play in stage 8 for 20 ticks; a burst in state 60 also
        // plays a cue, then the level's own track.
        for (int i = 2; i >= 0; i--) {
            bursts[i].update();
            if (bursts[i].subState == 1) {
                goNext(8, 0);
                if (bursts[i].state == 60) {
                    playMusic((byte) 10, levelOnes == 3 ? (byte) 3 : (byte) 11, false);
                }
            }
        }
        if (levelOnes == 3) {
            if (player.pendingSpawn && player.grounded2) {
                // 268435455 is 0x0FFFFFFF, bits 0 to 27. Level 31 always goes to the ending run,
                // and level 27 does too unless every bit from 0 to 27 is set in collectedKeys or
                // starMask; every other group-end level goes to the normal level end.
                if (level != 31 && (level != 27 || ((player.collectedKeys | starMask) & 268435455) == 268435455)) {
                    goNext(9, 0);
                } else {
                    goNext(11, 0);
                }
            }
            // While worldX is inside this band, music 1 is restarted as a loop on every frame.
            if (FixedMath.inRange(FixedMath.toFixed(6912) * 3 / 4, player.worldX, FixedMath.toFixed(6976) * 3 / 4)) {
                playMusic((byte) 1, (byte) 26, true);
            }
        } else if (Enemy.cameraX == 1526783) {
            goNext(9, 0);
        }
    }
    static void updateBursts() {
        // Only bursts in subState 1 or 2 move; the player, tiles and extras stay frozen until tick
        // 20 returns to play.
        for (int i = 2; i >= 0; i--)
            if (bursts[i].subState == 1 || bursts[i].subState == 2) {
                bursts[i].update();
            }
        if (tick == 20) {
            goNext(7, 0);
        }
    }
    static void updateLevelEnd() {
        int j;
        // Clearing player.active makes this block run only once, so the jingle is not restarted
        // when the tick is held at 0.
        if (tick == 0 && player.active) {
            player.active = false;
            playMusic((byte) 9, (byte) 26, false);
        }
        // While the player walks on in view, the tick is held at 0, so the award check below runs
        // every frame. The 12-tick fade to stage 10 starts only after Enemy.inCameraRange turns
        // false.
        if (Enemy.inCameraRange(player)) {
            player.update(player.powered ? 0 : 64, 0);
            for (int i = 191; i >= 0; i--)
                tiles[i].update();
            player.updateObjects(tiles);
            for (int i = 1; i >= 0; i--)
                extras[i].update();
            for (int i = 1; i >= 0; i--)
                extras[i].checkCollisions(tiles);
            if (tick == 0) {
                for (j = 2; j >= 0; j--) {
                    // A burst in state 61 at that moment gives scoreValues[10] points and turns
                    // into a type-20 object.
                    if (bursts[j].state == 61) {
                        player.fast = false;
                        player.addScore(Enemy.scoreValues[10]);
                        bursts[j].setType(20, bursts[j].worldX, bursts[j].worldY, false);
                        bursts[j].engaged = true;
                    }
                    bursts[j].update();
                }
            }
            setTick(0);
        } else if (tick == 12) {
            goNext(10, 0);
        }
    }
    /** Draws the scene; fades it out over 12 ticks once the stage is no longer complete. */
    static void drawTransition() {
        drawScene(dirty);
        if (!Enemy.inCameraRange(player)) {
            clipPanel();
            screenGraphics.setColor(33, 0, 0);
            // The dark band grows from the top by 12 pixels per tick; at tick 6 it covers 72 of
            // the 144 rows.
            screenGraphics.fillRect(0, 0, 168, 144 * tick / 12);
        }
        dirty = false;
    }
    static void updateScoring() {
        // score and bonus hold the amounts still to move into player.score during this tally.
        if (tick == 0) {
            score = 0;
            bonus = 0;
        }
        if (inRangeTally(0, 31)) { // tally the time bonus until it stops changing
            score += player.computeTimeBonus();
            // The tally stops early once a frame adds nothing, by jumping straight to tick 32.
            if (score == lastScore) {
                setTick(32);
            } else {
                lastScore = score;
            }
        } else if (inRangeTally(48, 87)) {
            // Moves up to 250 points per tick; a score of 1100 moves as 250, 250, 250, 250 and
            // then the last 100, after which the tick jumps to 88.
            if (score < 250) {
                player.addScore(score);
                score = 0;
                setTick(88);
            } else {
                player.addScore(250);
                score -= 250;
            }
        } else if (tick == 96) {
            if (stage == 10) {
                // If the level's key was collected, the star bit is set and the bonus equals the
                // time bonus tallied above; without the key, the bonus phase is skipped.
                if ((player.collectedKeys & 1 << level) != 0) {
                    starMask |= 1 << level;
                    bonus = lastScore;
                } else {
                    setTick(145);
                }
            } else {
                // After the ending run, each collected key bit is worth 10000 points.
                bonus = bitCount(player.collectedKeys) * 10000;
            }
        } else if (inRangeTally(105, 144)) {
            // The tick is held at 105 while 250 points still move per tick, so the bonus phase
            // lasts as long as the amount needs.
            if (bonus < 250) {
                player.addScore(bonus);
                bonus = 0;
                setTick(145);
            } else {
                player.addScore(250);
                bonus -= 250;
                setTick(105);
            }
        } else if (tick == 172) {
            goNext(stage == 10 ? 5 : 13, 0);
            setLevel(level + 1);
        }
    }
    private static boolean inRangeTally(int from, int to) {
        return FixedMath.inRange(from, tick, to);
    }
    static void drawBonus() {
        // The labels go into the buffer once; score and bonus are drawn over the copied panel
        // every frame.
        if (dirty || tick == 0) {
            bufferGraphics.setColor(255, 181, 181);
            bufferGraphics.fillRect(0, 0, 168, 156);
            drawSprite(bufferGraphics, 204, 24, 25);
            drawText(3, 26, bufferGraphics, 42, 24);
            drawText(3, 27, bufferGraphics, 48, 78);
            if (stage == 12) {
                drawText(3, 28, bufferGraphics, 33, 120);
                drawNumber(5, bitCount(player.collectedKeys), bufferGraphics, 126, 120);
            }
        }
        drawBar(dirty);
        drawHeader(dirty);
        clipStatus();
        drawImageRegion(0, 0, 156, 132, 0, 0);
        drawNumber(5, score, screenGraphics, 90, 42);
        drawNumber(5, bonus, screenGraphics, 90, 90);
        drawTile(screenGraphics, 82, 78, 106, 0, Graphics.HCENTER | Graphics.VCENTER);
        drawFrame();
        // From tick 160 a dark band grows from the left, reaching the full width at tick 172, when
        // the stage changes.
        if (tick >= 160) {
            screenGraphics.setColor(33, 0, 0);
            screenGraphics.fillRect(0, 0, 168 * (tick - 160) / 12, 144);
        }
        dirty = false;
    }
    static void updateEndingRun() {
        if (tick == 0 && player.active) {
            player.active = false;
            playMusic((byte) 0, (byte) 26, true);
        }
        // The player is fed a fixed input value of 64 each frame and no new presses while the
        // world keeps updating.
        player.update(64, 0);
        for (int i = 191; i >= 0; i--)
            tiles[i].update();
        player.updateObjects(tiles);
        for (int i = 1; i >= 0; i--)
            extras[i].update();
        for (int i = 1; i >= 0; i--)
            extras[i].checkCollisions(tiles);
        // Once the player is in phase 8, its own timer drives the exit to stage 12 at 72.
        if (player.subState == 8) {
            if (player.timer >= 72) {
                goNext(12, 0);
            }
        } else if (player.worldX > FixedMath.toFixed(8080) * 3 / 4) {
            player.setPosition(FixedMath.toFixed(8080) * 3 / 4, player.worldY);
            player.velocityX = 0;
            player.velocityY = 0;
            player.setPhase(8);
        }
    }
    static void drawEndingRun() {
        drawScene(dirty);
        // The fade follows the player's timer: it starts at 60 and covers all 144 rows at 72.
        if (player.subState == 8 && player.timer >= 60) {
            clipPanel();
            screenGraphics.setColor(33, 0, 0);
            screenGraphics.fillRect(0, 0, 168, 144 * (player.timer - 60) / 12);
        }
        dirty = false;
    }
    /** Final stage after the last tally: turns the remaining lives into score. */
    static void updateFinish() {
        if (tick == 0) {
            playMusic((byte) 4, (byte) 26, false);
            // With 3 lives left, 300000 points are added; toggle 0 switched on skips this bonus.
            if (!toggles[0]) {
                player.addScore(player.lives * 100000); // 100k pts for every remaining life
            }
            // Lives are zeroed, so the bonus can't be counted twice and the header shows no life
            // icons.
            player.lives = 0;
        }
        // Fire leaves to stage 2, which enters the score into the table and returns to the menus.
        if ((newlyPressed & CommandMidlet.fireKeyMask) != 0) {
            goNext(2, 0);
        }
    }
    static void drawFinish() {
        if (dirty || tick == 0) {
            // Everything is drawn straight to the screen here, with no buffered background.
            clipPanel();
            screenGraphics.setColor(33, 0, 0);
            screenGraphics.fillRect(0, 0, 168, 144);
            drawSprite(screenGraphics, 203, 45, 48);
        }
        drawBar(dirty || tick == 0);
        drawHeader(dirty || tick == 0);
        dirty = false;
    }
    /** After the player is finished: restarts the level or ends the game. */
    static void updateMiss() {
        if (tick == 0) {
            playMusic((byte) 6, (byte) 26, false);
        } else {
            // With no lives left, tick 56 leads to game over; otherwise the level restarts at tick
            // 68.
            if (tick == 56 && player.lives == 0) {
                goNext(15, 0); // no lives left
            }
            if (tick == 68) {
                goNext(6, 0); // restart the level
            }
        }
        // The world keeps running during the miss, with the player getting no input.
        player.update(0, 0);
        for (int l = 191; l >= 0; l--)
            tiles[l].update();
        for (int l = 1; l >= 0; l--)
            extras[l].update();
        for (int l = 1; l >= 0; l--)
            extras[l].checkCollisions(tiles);
        for (int l = 2; l >= 0; l--)
            bursts[l].update();
    }
    static void drawMiss() {
        drawScene(dirty);
        // Text 70 is shown only while the player's health is 0.
        if (player.health == 0) {
            drawText(2, 70, screenGraphics, 48, 48);
        }
        // The wipe starts at tick 56 and covers all 168 columns by tick 68.
        if (tick > 56) {
            clipBoard();
            screenGraphics.setColor(33, 0, 0);
            screenGraphics.fillRect(0, 0, 168 * (tick - 56) / 12, 168);
        }
        dirty = false;
    }
    /** Plays a jingle, then moves on to stage 16 after 80 ticks. */
    static void updateGameOver() {
        if (tick == 0) {
            playMusic((byte) 4, (byte) 26, false);
        } else if (tick == 80) { // wait 80 frames
            goNext(16, 0);
        }
    }
    /** Continue prompt: left / right picks, fire confirms. */
    static void updateContinue() {
        if (tick == 0) {
            cursor = 0;
        } else if ((newlyPressed & CommandMidlet.fireKeyMask) != 0) {
            // Row 0 continues: the level restarts (stage 6), and loadLevel sees prevStage 16. Row
            // 1 leaves through stage 2.
            if (cursor == 0) {
                goNext(6, 0);
                // insertScore clears player.score when the score enters the table, so it is not
                // entered again when the game later reaches stage 2 or 3.
                insertScore();
            } else {
                goNext(2, 0);
            }
        } else if ((newlyPressed & CommandMidlet.rightKeyMask) != 0) {
            cursor = 1;
        } else if ((newlyPressed & CommandMidlet.leftKeyMask) != 0) {
            cursor = 0;
        }
    }
    /** Draws the frozen scene with an overlay sprite. */
    static void drawGameOver() {
        // Only the background of the scene is drawn, so the frozen view shows no tiles, player or
        // extras.
        drawBar(dirty);
        drawHeader(dirty);
        clipPanel();
        Enemy.drawScene(dirty);
        drawSprite(screenGraphics, 203, 45, 48);
        drawDialog(dirty, false);
        drawCorners();
        dirty = false;
    }
    /** Draws the continue prompt. */
    static void drawContinue() {
        drawGameOver();
        clipBoard();
        // The prompt box is drawn on top of the full game-over frame each time.
        screenGraphics.setColor(0, 0, 128);
        screenGraphics.fillRect(20, 78, 128, 30);
        drawText(2, 71, screenGraphics, 42, 84); // prompt label
        drawText(2, cursor == 0 ? 72 : 73, screenGraphics, 54, 96); // current choice
    }
    static void setLevel(int l) {
        // Splits the level into group and position: level 13 gives levelTens 3 and levelOnes 1.
        // maxLevel only ever rises here.
        level = l;
        levelTens = l / 4;
        levelOnes = l % 4;
        if (l > maxLevel) {
            maxLevel = l;
        }
    }
    /**
     * Draws the top status bar: a row of life icons and a 32-segment colored
     * energy gauge. If {@code full} is true, the background is redrawn first.
     */
    static void drawHeader(boolean full) {
        // The top line shows up to seven life icons and a 32-segment health gauge; each part is
        // redrawn only when its value changes or on a full redraw.
        int b;
        clipTop();
        if (full) {
            screenGraphics.setColor(33, 0, 0);
            screenGraphics.fillRect(0, 0, 168, 12);
        }
        // One icon fewer than lives is shown, at x = 12 * i; with 0 lives, b is -1 and no icons
        // are drawn.
        b = player.lives - 1;
        if (full || b != lastLives) {
            lastLives = b;
            int i = b;
            if (b > 6) {
                i = 6;
            }
            while (i >= 0) {
                drawSprite(screenGraphics, 19, i * 16 * 3 / 4, 0);
                i--;
            }
        }
        b = FixedMath.fixedFloor(player.health);
        if (full || b != lastBars) {
            lastBars = b;
            // Segments 8 and up are yellow, bright below the health value b and dark from it.
            // Segments 0 to 7 are red, bright below b. For b = 12: segments 31 to 12 dark yellow,
            // 11 to 8 bright yellow, 7 to 0 bright red.
            int k = b > 8 ? b : 8;
            screenGraphics.setColor(148, 148, 0);
            int i = 31;
            for (; i >= k; i--) {
                // Segment i sits at x = (96 + 4i) * 3 / 4, from 72 for i = 0 to 165 for i = 31.
                screenGraphics.fillRect((96 + 4 * i) * 3 / 4, 2, 2, 7);
            }
            screenGraphics.setColor(255, 255, 0);
            for (; i >= 8; i--) {
                screenGraphics.fillRect((96 + 4 * i) * 3 / 4, 2, 2, 7);
            }
            screenGraphics.setColor(148, 0, 0);
            for (; i >= b; i--) {
                screenGraphics.fillRect((96 + 4 * i) * 3 / 4, 2, 2, 7);
            }
            screenGraphics.setColor(255, 0, 0);
            for (; i >= 0; i--) {
                screenGraphics.fillRect((96 + 4 * i) * 3 / 4, 2, 2, 7);
            }
        }
        // The cached values are refreshed on every call, so the change checks above compare
        // against the last frame.
        lastLives = player.lives - 1;
        lastBars = b;
    }
    /**
     * Draws the bottom progress box into the back buffer when toggle 3 is on:
     * three tiles around the current level group, plus an icon while running.
     * Redrawn if {@code full} is true.
     */
    static void drawDialog(boolean full, boolean bottom) {
        // With toggle 3 off, nothing is drawn, not even the cached copy.
        if (toggles[3]) {
            clipPanel();
            if (full) {
                bufferGraphics.setColor(33, 0, 0);
                bufferGraphics.fillRect(0, 150, 54, 12);
                bufferGraphics.setColor(181, 181, 181);
                bufferGraphics.drawRect(1, 151, 15, 9);
                // Shows three groups ending at the current one, pulled in at the start. With
                // levelTens 3 the groups are 1, 2 and 3: sprites 8 and 10 for passed groups, 11
                // for the current one, at x 18, 30 and 42.
                int firstGroup = levelTens - 2;
                if (firstGroup < 0) {
                    firstGroup = 0;
                } else if (firstGroup == 5) {
                    firstGroup = 4;
                }
                int i = 2;
                while (i >= 0) {
                    drawSprite(bufferGraphics, 5 + (firstGroup + i) * 2 + (firstGroup + i < levelTens ? 1 : 0), (24 + i * 16) * 3 / 4, 150);
                    i--;
                }
            }
            if (player.running) {
                drawSprite(bufferGraphics, 68, 0, 150);
            }
            // The box is composed in the buffer at y 150 and copied to the top-left of the panel.
            drawImageRegion(0, 150, 54, 12, 0, 0);
        }
    }
    /** Draws the top bars, the background, all objects, the progress box and the corners. */
    static void drawScene(boolean full) {
        drawBar(full || tick == 0);
        drawHeader(full);
        clipPanel();
        Enemy.drawScene(full);
        // In the last 18 units before the end camera value, on levels whose background index is 1,
        // the clip narrows to 150 + distance pixels, so at distance 10 objects are cut off at x
        // 160.
        int distance = FixedMath.toInt(1526783 - Enemy.cameraX);
        if (Enemy.backgroundImages[level] == 1 && distance <= 18) {
            screenGraphics.setClip(0, 0, 150 + distance, 144);
        }
        // Draw order sets the overlap: tiles first, then the player, extras and bursts on top.
        for (int i = 0; i < 192; i++)
            tiles[i].render();
        player.render();
        for (int i = 1; i >= 0; i--)
            extras[i].render();
        for (int i = 2; i >= 0; i--)
            bursts[i].render();
        // Resets the clip that may have been narrowed above before the overlay is drawn.
        clipPanel();
        drawDialog(full, false);
        drawCorners();
    }
    /** Draws the frame corners over the play area when toggle 3 is on. */
    static void drawCorners() {
        if (toggles[3]) {
            // Five spriteTable entries (0 to 4) frame the panel; entry 4 sits at x 54, just right
            // of the progress box.
            drawTile(screenGraphics, 4, 54, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawTile(screenGraphics, 0, 0, 12, 0, Graphics.TOP | Graphics.LEFT);
            drawTile(screenGraphics, 1, 168, 0, 0, Graphics.TOP | Graphics.RIGHT);
            drawTile(screenGraphics, 2, 0, 144, 0, Graphics.BOTTOM | Graphics.LEFT);
            drawTile(screenGraphics, 3, 168, 144, 0, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    static void drawFrame() {
        // Same corner entries as drawCorners, placed for the 156 by 132 area set up by clipStatus.
        drawTile(screenGraphics, 0, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawTile(screenGraphics, 1, 156, 0, 0, Graphics.TOP | Graphics.RIGHT);
        drawTile(screenGraphics, 2, 0, 132, 0, Graphics.BOTTOM | Graphics.LEFT);
        drawTile(screenGraphics, 3, 156, 132, 0, Graphics.BOTTOM | Graphics.RIGHT);
    }
    /** Draws the score / best score bar; skipped when the score is unchanged unless {@code full}. */
    static void drawBar(boolean full) {
        // Skips the redraw when nothing changed, which also leaves the clip untouched.
        if (!full && lastShown == player.score) {
            return;
        }
        clipHeader();
        if (full) {
            screenGraphics.setColor(33, 0, 0);
            screenGraphics.fillRect(0, 0, 168, 12);
            screenGraphics.drawImage(images[0][0], 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        lastShown = player.score;
        // The shown number is score / 10 followed by a fixed 0 digit; a score of 1234 appears as
        // 1230. The best score is drawn the same way.
        drawNumber(1, 0, screenGraphics, 44, 5);
        drawNumber(1, lastShown / 10, screenGraphics, 36, 5);
        drawNumber(1, 0, screenGraphics, 104, 5);
        drawNumber(1, bestScore / 10, screenGraphics, 96, 5);
        restoreClip();
    }
    /** Draws a region of an image as described by a spriteTable entry. */
    static void drawTile(Graphics g, int kind, int x, int y, int frameIdx, int anchor) {
        // Source x and y are read as unsigned bytes, so they reach 0 to 255; width and height are
        // read as signed.
        int off = kind * 6; // spriteTable stride = 6: image set, image index, source x/y, width/height
        byte imageSet = spriteTable[off];
        byte spriteId = spriteTable[off + 1];
        int srcX = spriteTable[off + 2] & 255;
        int srcY = spriteTable[off + 3] & 255;
        int width = spriteTable[off + 4];
        int height = spriteTable[off + 5];
        // Every entry except entries 9 and 10 of image set 0 is scaled to three quarters: source x
        // 200 becomes 150 and width 16 becomes 12.
        if (imageSet != 0 || (spriteId != 9 && spriteId != 10)) {
            srcX = 3 * srcX / 4;
            srcY = 3 * srcY / 4;
            width = 3 * width / 4;
            height = 3 * height / 4;
        }
        // frameIdx 2 picks the next image in the same set; any other value uses the listed image.
        SoundManager.drawImageRegion(g, images[imageSet][spriteId + (frameIdx == 2 ? 1 : 0)], srcX, srcY, width, height, 0, x, y, anchor);
    }

    static void drawSprite(Graphics g, int idx, int x, int y) {
        // A width of 0 in the table means the whole image is drawn unscaled; otherwise the listed
        // region is drawn through drawTile.
        if (spriteTable[idx * 6 + 4] == 0) {
            g.drawImage(images[spriteTable[idx * 6]][spriteTable[idx * 6 + 1]], x, y, Graphics.TOP | Graphics.LEFT);
        } else
            drawTile(g, idx, x, y, 0, Graphics.TOP | Graphics.LEFT);
    }
    static void drawBox(Graphics g, int x, int y, int w, int h) {
        // Filled blue box with four 5-by-5 corner squares and an inner border inset by 3 pixels.
        g.setColor(74, 74, 181);
        g.fillRect(x, y, w, h);
        g.setColor(181, 181, 255);
        g.drawRect(x + 1, y + 1, 5, 5);
        g.drawRect(x + 1, y + h - 7, 5, 5);
        g.drawRect(x + w - 7, y + 1, 5, 5);
        g.drawRect(x + w - 7, y + h - 7, 5, 5);
        g.setColor(107, 222, 255);
        g.drawRect(x + 3, y + 3, w - 7, h - 7);
    }

    static void drawLines(Graphics g, int x, int y, int textId, int count) {
        setGraphics(g);
        // Draws count consecutive strings from the last one up: for textId 39 and count 3, string
        // 41 at y + 42, 40 at y + 21 and 39 at y.
        while (--count >= 0)
            drawStringId(0xFFFFFF, textId + count, x, y + count * 21, Graphics.VCENTER | Graphics.LEFT);
    }

    static void drawCursor(Graphics g, int x, int y, int cursorRow) {
        // 1 px jitter on x, toggling every 4 frames
        drawTile(g, 201, x + (frameCount >> 2 & 1), y + 21 * cursorRow, 0, Graphics.HCENTER | Graphics.VCENTER);
    }
    static void drawPair(Graphics g, int centerX, int y, int halfWidth) {
        int pulse = frameCount >> 2; // index drives 1 px jitter
        // The two markers sit halfWidth / 2 either side of centerX and jitter inward by 1 pixel
        // every 4 frames; drawPair(g, 84, 84, 168) places them at x 0 and 168.
        halfWidth >>= 1;
        drawTile(g, 200, centerX - halfWidth + (pulse & 1), y, 0, Graphics.VCENTER | Graphics.LEFT); // left frame
        drawTile(g, 201, centerX + halfWidth - (pulse & 1), y, 0, Graphics.VCENTER | Graphics.RIGHT); // right frame
    }
    static void drawNumber(int imageIndex, int v, Graphics g, int x, int y) {
        Image img = images[0][imageIndex];
        // Digits are drawn right to left, 8 pixels apart and right-aligned, from a 10-digit strip;
        // 305 draws 5 at x, 0 at x - 8 and 3 at x - 16. The do-while always draws at least one
        // digit, so 0 shows as "0".
        do {
            SoundManager.drawImageRegion(g, img, v % 10 * 8, 0, 8, 8, 0, x, y, Graphics.TOP | Graphics.RIGHT);
            v /= 10;
            x -= 8;
        } while (v != 0);
    }
    /** Draws a string with an 8x8 bitmap font image (16 glyphs per row, starting at '@'). */
    static void drawText(int imageKind, int textId, Graphics g, int x, int y) {
        String t = getString(textId);
        int cx = x - t.length();
        Image img = images[0][imageKind];
        for (int i = 0; i < t.length(); i++) {
            // Characters below '@' get a negative code and leave a blank cell; 'A' (code 1) takes
            // the glyph at (8, 0) and 'Q' (code 17) the one at (8, 8).
            int code = t.charAt(i) - 64;
            if (code >= 0) {
                SoundManager.drawImageRegion(g, img, code % 16 * 8, code / 16 * 8, 8, 8, 0, cx, y, Graphics.TOP | Graphics.LEFT);
            }
            cx += 8;
        }
    }
    /** Restores the graphics translation/clip to the full canvas. */
    static void restoreClip() {
        // Subtracting the current translation brings the origin back to (0, 0) before the clip is
        // opened to the whole canvas.
        screenGraphics.translate(-screenGraphics.getTranslateX(), -screenGraphics.getTranslateY());
        screenGraphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
    }

    /** Clips to the full 168x168 inner matrix (origin 6,6). */
    static void clipCanvas() {
        // translate() is relative, so the current translation is subtracted to set an absolute
        // origin at (6 + offsetX, 6 + offsetY).
        screenGraphics.translate(6 + offsetX - screenGraphics.getTranslateX(), 6 + offsetY - screenGraphics.getTranslateY());
        screenGraphics.setClip(0, 0, 168, 168);
    }
    /** Clips to the upper status line (168x12, origin 6,6). */
    static void clipHeader() {
        screenGraphics.translate(6 + offsetX - screenGraphics.getTranslateX(), 6 + offsetY - screenGraphics.getTranslateY());
        screenGraphics.setClip(0, 0, 168, 12);
    }
    /** Clips to the 168x156 area below the top line (origin 6,18). */
    static void clipBoard() {
        screenGraphics.translate(6 + offsetX - screenGraphics.getTranslateX(), 18 + offsetY - screenGraphics.getTranslateY());
        screenGraphics.setClip(0, 0, 168, 156);
    }
    static void clipTop() {
        screenGraphics.translate(6 + offsetX - screenGraphics.getTranslateX(), 18 + offsetY - screenGraphics.getTranslateY());
        // Same origin as clipBoard, but only 12 rows tall, which is the line drawHeader draws in.
        screenGraphics.setClip(0, 0, 168, 12);
    }
    /** Clips to the main scroll body (origin offset {6,30}). */
    static void clipPanel() {
        screenGraphics.translate(6 + offsetX - screenGraphics.getTranslateX(), 30 + offsetY - screenGraphics.getTranslateY());
        screenGraphics.setClip(0, 0, 168, 144);
    }
    /** Clips to the 156x132 inner panel (origin 12,42). */
    static void clipStatus() {
        screenGraphics.translate(12 + offsetX - screenGraphics.getTranslateX(), 42 + offsetY - screenGraphics.getTranslateY());
        screenGraphics.setClip(0, 0, 156, 132);
    }
    static void playMusic(byte music, byte sfx, boolean looping) {
        // Cues 3 and 11 mean "play music once, then loop the cue": the follow-up is queued for
        // updateSound. Any other value, such as the 26 most callers pass, plays music directly.
        if (sfx == 3 || sfx == 11) {
            SoundManager.playSound(music, 1);
            queuedSound = sfx;
            pendingSound = music;
        } else {
            // There is no follow-up here; only a looping track is remembered, so updateSoundState
            // can restart it after unmuting.
            pendingSound = -1;
            if (looping) {
                SoundManager.playSound(music, -1);
            } else {
                SoundManager.playSound(music, 1);
            }
            if (looping) {
                queuedSound = music;
            } else {
                queuedSound = -1;
            }

        }
    }
    public static void updateSound() {
        // Once the one-shot cue has stopped, its follow-up loop starts, unless the game is paused;
        // either way the pending cue is cleared, so this fires once.
        if (pendingSound > 0 && SoundManager.isStopped(pendingSound)) {
            if (!gamePaused) {
                SoundManager.playSound(queuedSound, -1);
            }
            pendingSound = -1;
        }
    }
    /** Plays a one-shot cue {@code sndId} when soundOn is 1; {@code id} is not used. */
    static void playSfx(int id, int sndId) {
        if (soundOn == 1) {
            SoundManager.playSound((byte) sndId, 1);
        }
    }
    static void clearImages(Image[] arr) {
        // Drops every reference so the images can be collected; callers reload them before use.
        for (int i = arr.length - 1; i >= 0; i--)
            arr[i] = null;
        System.gc();
    }
    static void handlePause() {
        // The pause can begin through update()'s pausing flag (the first branch) or through
        // command bit 0x20000 (the last branch). While paused, 0x20000 resumes and 0x40000 leaves
        // to stage 2.
        if (!wasPaused && gamePaused) {
            setSoftKeyLabels(getString(23), getString(21));
            updateSoundState(true);
        } else if (gamePaused) {
            if ((CommandMidlet.commandResult & 0x20000) != 0) {
                gamePaused = false;
                setSoftKeyLabels(getString(22), null);
                updateSoundState(!toggles[2]);
            } else if ((CommandMidlet.commandResult & 0x40000) != 0) {
                goNext(2, 0);
            }
        } else if ((CommandMidlet.commandResult & 0x20000) != 0) {
            gamePaused = true;
            setSoftKeyLabels(getString(23), getString(21));
            updateSoundState(true);
        }
    }
    static boolean loadSettings() {
        // Record 9 is read; null means it could not be read, and false makes loadStage try again
        // next frame.
        byte[] buffer = CommandMidlet.loadRecordNumber(9);
        if (buffer == null) {
            return false;
        }
        if (buffer.length != 0) {
            // Layout: bytes 0 to 19 hold five high scores, 20 to 23 starMask, 28 maxLevel and 29
            // the four toggle bits.
            for (int i = 0; i < 20; i += 4) {
                highScores[i / 4] = CommandMidlet.readInt(buffer, i);
            }
            starMask = CommandMidlet.readInt(buffer, 20);
            maxLevel = buffer[28];
            int i2 = 3;
            while (i2 >= 0) {
                toggles[i2] = (buffer[29] & 1 << i2) != 0;
                i2--;
            }
        } else {
            // An empty record means a first run: every toggle is switched on, no level beyond 0 is
            // unlocked, and the defaults are saved at once.
            toggles[0] = true;
            toggles[1] = true;
            toggles[2] = true;
            toggles[3] = true;
            maxLevel = 0;
            if (!saveSettings()) {
                return false;
            }
        }
        SoundManager.soundEnabled = toggles[2];
        return true;
    }
    static boolean saveSettings() {
        // Bytes 24 to 27 are never written and stay 0.
        byte[] buffer = new byte[30];
        for (int i = 0; i < 20; i += 4) {
            CommandMidlet.writeInt(buffer, i, highScores[i / 4]);
        }
        CommandMidlet.writeInt(buffer, 20, starMask);
        buffer[28] = (byte) maxLevel;
        buffer[29] = 0;
        int i2 = 3;
        while (i2 >= 0) {
            // Toggle i is stored as bit i of byte 29.
            buffer[29] = (byte) (buffer[29] | (toggles[i2] ? 1 : 0) << i2);
            i2--;
        }
        return CommandMidlet.saveRecordNumber(9, buffer);
    }
    static boolean resetSave() {
        // Also zeroes Enemy.attackKind. A new score array replaces the old one, and the blank
        // state is saved right away.
        Enemy.attackKind = 0;
        bestScore = 0;
        highScores = new int[5];
        starMask = 0;
        maxLevel = 0;
        return saveSettings();
    }
    static void insertScore() {
        // The score takes the first slot it strictly beats, and lower entries move down one,
        // dropping the last. With [500, 400, 300, 200, 100], a score of 350 gives [500, 400, 350,
        // 300, 200]; a tie does not enter.
        int newScore = player.score;
        int i = 0;
        while (i < 5) {
            if (newScore > highScores[i]) {
                int j = 3;
                while (j >= i) {
                    highScores[j + 1] = highScores[j];
                    j--;
                }
                highScores[i] = newScore;
                player.score = 0;
                return;
            }
            i++;
        }
    }
    /** Counts the set bits of a value. */
    static int bitCount(int value) {
        int count = 0;
        // Each pass clears the lowest set bit, so the loop runs once per set bit; 0b1011 takes
        // three passes.
        while (value != 0) {
            count++;
            value &= value - 1;
        }
        return count;
    }

    public GameApp() {
        try {
            // A missing or empty property throws, and the catch then picks mode 2, the same as any
            // value not starting with 'Y'.
            if (getAppProperty("MIDxlet-Network").charAt(0) == 'Y') {
                nextMode = 0;
            } else {
                nextMode = 2;
            }
        } catch (Throwable th) {
            nextMode = 2;
        }
        nextStage = 0;
        nextTick = 0;
    }

    @Override
    public void update(boolean pausing) {
        // The state scheduled last frame takes effect before anything else reads mode or stage.
        saveState();
        wasPaused = gamePaused;
        gamePaused |= pausing;
        // Key bit 2 flips sound anywhere except during a paused game outside the level select.
        if ((!gamePaused || mode != 4 || stage == 4) && (newlyPressed & 2) != 0) {
            toggles[2] = !toggles[2];
            SoundManager.soundEnabled = toggles[2];
            updateSoundState(!toggles[2]);
        }
        if (mode == 0) {
            // Mode 0 moves to loading once updateTrial returns true. While TrialScreen.state is 2,
            // bit 0x20000 requests the download URL and bit 0x40000 sets ready.
            if (updateTrial()) {
                setNext(2, 0, 0);
            }
            else if (iScreen.TrialScreen.state == 2) {
                if ((CommandMidlet.commandResult & 0x20000) != 0) {
                    String url = null;
                    try {
                        url = getAppProperty("MIDlet-Download-URL");
                    } catch (Throwable th) {
                    }
                    try {
                        if (url != null)
							platformRequest(url);
						ready = true;
                    } catch (Throwable th2) {
                    }
				} else if ((CommandMidlet.commandResult & 0x40000) != 0)
					ready = true;
            }
        }
        if (mode == 2) {
            loadStage();
            try {
                // A DEBUG property starting with 'Y' unlocks all 32 levels; a missing property is
                // ignored.
                if (getAppProperty("DEBUG").charAt(0) == 'Y') {
                    maxLevel = 31;
                    FixedMath.debugEnabled = true;
                }
            } catch (Throwable th3) {
            }
        }
        if (mode == 3) {
            updateLogic();
            // Apart from SHARP models, the soft-key hint shows only on the title page, and the
            // command result is cleared after each menu frame so a command is handled once.
            if (!FixedMath.isModel("SHARP")) {
                if (stage == 4) {
                    if (!hintShown) {
                        setSoftKeyLabels(null, getString(84));
                        hintShown = true;
                    }
                } else if (hintShown) {
                    setSoftKeyLabels(null, null);
                    hintShown = false;
                }
                CommandMidlet.commandResult = 0;
            }
        }
        if (mode == 4) {
            runLogic();
        }
        // bestScore follows the live score in every mode, so the score bar shows a new record at
        // once.
        if (player.score > bestScore) {
            bestScore = player.score;
        }
    }
    @Override
    public void render(boolean forceDraw) {
        // A forced redraw marks every cached buffer dirty and blacks out the full 180 by 180 area
        // first.
        dirty |= forceDraw;
        if (forceDraw) {
            screenGraphics.setColor(0, 0, 0);
            screenGraphics.fillRect(0, 0, 180, 180);
        }
        if (mode == 0) {
            drawMessages(screenGraphics);
        }
        if (mode == 2) {
            drawLoading(37);
        }
        if (mode == 3) {
            drawStage();
        }
        if (mode == 4) {
            drawLogicFrame();
        }
    }

    /**
     * Tracks whether the title-page hint labels are shown, so they are set and cleared once per
     * change.
     */
    private boolean hintShown = false;

    private static void updateSoundState(boolean muted) {
        if (muted) {
            SoundManager.stopSounds();
        } else if (mode == 4 && stage > 4 && stage < 15 && soundOn == 0 && queuedSound != -1) {
            playMusic(queuedSound, (byte) 26, true);
        }
    }


    /**
     * Empty here, so drawLoading draws nothing unless a subclass overrides it.
     */
    protected void drawLoadingScreen(Graphics g, int chunkSize) {
    }
    protected final void drawLoading(int chunkSize) {
        drawLoadingScreen(screenGraphics, chunkSize);
    }
}
