/*
 * Runs a side-scrolling stage and a pool of actors. The static side loads a stage from byte tables
 * (block shapes, tile attributes, placement records), keeps the camera, repaints a wrapping tile
 * buffer in drawScene() and answers terrain queries through groundY() and cameraFor(). Each
 * instance is one pool slot driven by a numeric state. setType() loads its size, flags, score and
 * health from packetData. Each update() call advances that state's behaviour and moves the slot by
 * its velocity, render() draws it, and checkCollisions() applies this object's hits to a pool.
 * State 125 marks a free slot, which deactivate() sets and the spawn helpers search for;
 * loadStage() must run before the terrain and drawing methods, since they read currentShape and
 * the running sums it builds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Enemy {
    /**
     * Shared player object that many states read and change (running, sprinting, autoWalking,
     * fast, score, position); it must be set before update() or render() runs.
     */
    static Player2 player;

    /**
     * Points indexed by scoreIndex; checkCollisions() awards entry 2 for an ordinary non-lethal
     * hit and entry 4 for a non-lethal hit on state 102.
     */
    static final int[] scoreValues = { 0, 10, 20, 50, 100, 200, 500, 1000, 2000, 3000, 5000, 10000, 0 };

    // Health of state 102, indexed by stage / 4.
    static final int[] healthTable = { 8, 10, 14, 17, 20, 23, 26, 30 };

    // Horizontal speed of state 102, indexed by stage / 16.
    static final int[] speedTable = { 2, 2, 4, 2, 4, 2, 4, 4 };

    // GameApp.images[1] index used as the tile image for each stage.
    static byte[] backgroundImages;

    // Four bytes per block shape: background layer, overlay layer, ground flags, frame.
    static byte[] tileAttrs;

    // Eight bytes of properties per state; see readFrame().
    static byte[] packetData;

    // Four entries per stage, picked by position in pickFrame().
    static byte[] stageItems;

    // Layout index of each stage into shapeData and attrPacket.
    static byte[] stageLayouts;

    // Placement records, five bytes each: type, x high, x low, y offset, stage mask.
    static byte[][] attrPacket;

    // Three bytes per block: tileAttrs entry, y step, camera y step.
    static byte[][] shapeData;

    static byte[] stompScores;

    // Half-wave table read by cos(); the second half is mirrored and negated.
    static byte[] cosTable;
    /**
     * Only the low two bits matter: attackType() maps them to one of states 52 to 55.
     */
    static int attackKind;
    /**
     * stage / 4 picks the placement mask bit, the boss health entry and the boss frame set; stage
     * & 3 == 3 selects the lower camera limit.
     */
    static int stage;
    /**
     * Camera origin in the same fixed-point units as worldX and worldY; loadStage() and
     * clampCameraTo() derive cameraY from cameraX with cameraFor().
     */
    static int cameraX;
    static int cameraY;

    // Used for map repaint
    static int prevCameraX;
    static int prevCameraY;
    /**
     * Camera origin in whole units (FixedMath.toInt), subtracted from each actor's converted
     * position when drawing.
     */
    static int screenOffsetX;
    static int screenOffsetY;

    // Running sums of column 1 of the current shape table, filled in loadStage().
    static int[] leftShapeIndices = new int[64];

    // Running sums of column 2 of the current shape table, filled in loadStage().
    static int[] topAndBottomShapeIndices = new int[64];
    /**
     * Block table of the loaded layout, three bytes per block for 64 blocks, chosen by
     * loadStage().
     */
    static byte[] currentShape;
    /**
     * Picks the branch in update() and render() and the row of packetData; 125 means the slot is
     * free.
     */
    int state;
    /**
     * Field 3 of the frame table. checkCollisions() reacts only to types 4, 5 and 7, and type 5 is
     * skipped by the common move at the end of update().
     */
    int type;
    int subState;
    /**
     * Ticks spent in the current state or phase; update() stores timer + 1 unless a branch chooses
     * another next value.
     */
    int timer;
    /**
     * Half extents in fixed point, taken from the frame table after its 3/4 scaling; setPosition()
     * derives left, right, top and bottom from them.
     */
    int halfWidth;
    int halfHeight;
    boolean collidable;
    boolean grounded;
    int worldX;
    int worldY;
    int left;
    int right;
    int top;
    int bottom;
    int velocityX;
    int velocityY;
    boolean visible;
    boolean facingLeft;
    /**
     * While this is false, update() only refreshes inView and returns; setType() clears it.
     */
    boolean engaged;
    /**
     * Set by deactivate() and cleared by setType().
     */
    boolean gone;
    /**
     * Fixed-point value from the signed frame field 4; a zero entry is stored as Integer.MIN_VALUE
     * instead.
     */
    int bonusAmount;
    int scoreIndex;
    int health;
    boolean reachedEnd;
    /**
     * Whether the bounds overlapped the padded camera rectangle at the last update(); render()
     * draws nothing while it is false.
     */
    boolean inView;
    /**
     * Meaning depends on the state: speed for walkers and bouncers, half period for oscillating
     * platforms, ground contact bits for 58 and 59, pause or flash countdown for 100 to 102.
     */
    int variant;

    static {
        // Eleven layout slots, indexed by the values stored in stageLayouts.
        shapeData = new byte[11][];
        attrPacket = new byte[11][];
    }

    // Frame field table: eight fields per state, indexed as state * 8 + field.
    private static final int FRAME_HALF_WIDTH = 0;
    private static final int FRAME_HALF_HEIGHT = 1;
    private static final int FRAME_FLAGS = 2;
    private static final int FRAME_VISUAL_ID = 3;
    private static final int FRAME_BONUS_AMOUNT = 4;
    private static final int FRAME_SCORE_INDEX = 5;
    private static final int FRAME_HEALTH = 6;
    private static final int FRAME_VARIANT = 7;

    /**
     * Reads one field of a state's eight-byte row as an unsigned byte; the two half-size fields
     * are scaled by 3/4, so a stored 20 gives 15.
     */
    private static final int readFrame(int state, int field) {
        int value = packetData[state * 8 + field] & 0xff;
        if (field == FRAME_HALF_WIDTH || field == FRAME_HALF_HEIGHT) {
            value = (value * 3) / 4;
        }
        return value;
    }

    /**
     * Same as readFrame() but keeps the byte's sign, so the bonus and variant fields can be
     * negative; a stored -8 stays -8, or becomes -6 for a size field.
     */
    private static final int readFrameRaw(int state, int field) {
        int value = packetData[state * 8 + field];
        if (field == FRAME_HALF_WIDTH || field == FRAME_HALF_HEIGHT) {
            value = (value * 3) / 4;
        }
        return value;
    }

    /**
     * For t = 40, t % 64 is 40, so entry 64 - 40 - 1 = 23 is read, negated and scaled: -(entry 23)
     * * 3 / 4. t = 64 reads entry 0 again, so the period is 64 steps.
     */
    private static final int cos(int t) {
        return (t % 64 < 32 ? cosTable[t % 64] & 255 : -(cosTable[64 - t % 64 - 1] & 255)) * 3 / 4;
    }

    private static final int placementSigned(int entry, int record, int column) {
        // Signed read, used for the y offset and the stage mask. placement() gives the unsigned
        // value.
        return attrPacket[entry][record * 5 + column];
    }

    /**
     * Unsigned read, used for the record type and the two x bytes.
     */
    private static final int placement(int entry, int record, int column) {
        return attrPacket[entry][record * 5 + column] & 0xff;
    }

    /**
     * kind 6 gives 52 + (6 & 3) = 54.
     */
    private static final int attackType(int kind) {
        return 52 + (kind & 3);
    }

    /**
     * Column 0 indexes tileAttrs; columns 1 and 2 are signed steps that loadStage() sums into the
     * running-sum arrays.
     */
    public static final int blockShape(int block, int column) {
        return currentShape[block * 3 + column];
    }

    public static final int tileAttr(int entry, int column) {
        return tileAttrs[entry * 4 + column];
    }

    /**
     * Makes newStage current: selects its layout, builds the running sums, fills the tiles pool
     * from matching placement records and puts the camera at the start.
     */
    static void loadStage(int newStage) {
        stage = newStage;
        byte layout = stageLayouts[newStage];
        // Stages 0 to 3 use bit 0 and 28 to 31 use bit 7; stage 13 gives 13 / 4 = 3, bit value 8.
        // The signed mask read still works for bit 7, since sign extension keeps that bit set.
        int stageMask = 1 << newStage / 4;
        currentShape = shapeData[layout];
        // leftShapeIndices[b] is the sum of column 1 over blocks 0..b, so steps 2, 0, -1 give 2,
        // 2, 1. groundY() and drawScene() use it as each block's vertical offset in cells;
        // cameraFor() uses the column 2 sums.
        leftShapeIndices[0] = blockShape(0, 1);
        topAndBottomShapeIndices[0] = blockShape(0, 2);
        for (int block = 1; block < 64; block++) {
            leftShapeIndices[block] = leftShapeIndices[block - 1] + blockShape(block, 1);
            topAndBottomShapeIndices[block] = topAndBottomShapeIndices[block - 1] + blockShape(block, 2);
        }

        int slot = 0;
        for (int record = 0; record < attrPacket[layout].length / 5; record++) {
            /**
             * Records whose mask lacks this stage's bit take no slot, so the matching records fill
             * tiles from slot 0 without gaps.
             */
            if ((placementSigned(layout, record, 4) & stageMask) == 0) {
                continue;
            }
            /**
             * x is the two bytes joined as high * 256 + low and converted from cells; the signed y
             * byte goes through cellToHalfFixed and, since onGround is true, is an offset from the
             * terrain at x.
             */
            GameApp.tiles[slot++].setType(placement(layout, record, 0),
                    FixedMath.cellToFixed(placement(layout, record, 1) * 256 + placement(layout, record, 2)),
                    FixedMath.cellToHalfFixed(placementSigned(layout, record, 3)), true);
        }

        // Every remaining slot up to index 191 becomes the free state 125, so the spawn helpers
        // can reuse it.
        for (; slot < 192; slot++) {
            GameApp.tiles[slot].setType(125, 0, 0, false);
        }

        // Only slot 0 gets reachedEnd, and state 72 is the only branch of update() that reads it.
        GameApp.tiles[0].reachedEnd = true;
        // The camera starts at x 3072 with its y taken from the terrain there.
        int startX = 3072;
        setCamera(startX, cameraFor(startX));
    }

    /**
     * Jumps the camera. Previous and current positions become equal, so a later drawScene(false)
     * computes an empty column range and draws no cells; only drawScene(true) repaints the buffer
     * after a jump.
     */
    static void setCamera(int i, int j) {
        cameraX = i;
        cameraY = j;
        prevCameraX = i;
        prevCameraY = j;
        screenOffsetX = FixedMath.toInt(i);
        screenOffsetY = FixedMath.toInt(j);
    }

    /**
     * Scrolls forward only: cameraX moves just when the actor is more than 18432 ahead of it in x,
     * never back, and is then capped at a stage-dependent limit. The previous position is saved
     * first so drawScene() can repaint only the cells that changed.
     */
    static void clampCameraTo(Enemy enemy) {
        prevCameraX = cameraX;
        prevCameraY = cameraY;
        if (cameraX < enemy.worldX - 18432) {
            cameraX = enemy.worldX - 18432;
            // Stages 3, 7, 11 and so on (stage & 3 == 3) use the smaller cap.
            if ((stage & 3) == 3) {
                if (cameraX > 1517567) {
                    cameraX = 1517567;
                }
            } else if (cameraX > 1526783) {
                cameraX = 1526783;
            }
        }
        cameraY = cameraFor(cameraX);
        screenOffsetX = FixedMath.toInt(cameraX);
        screenOffsetY = FixedMath.toInt(cameraY);
    }

    // Redraws the 29 x 25 tile cells that scrolled into view, then blits the wrapped buffer.
    static void drawScene(boolean full) {
        // The back buffer is a ring of 29 by 25 cells of 6 by 6 pixels (174 by 150 pixels), shown
        // through a 168 by 144 window.
        Graphics graphics = GameApp.bufferGraphics;
        Image tileImage = GameApp.images[1][backgroundImages[stage]];
        Image overlayImage = GameApp.images[1][4];

        byte cols = 29;
        byte rows = 25;

        int prevLeft;
        int prevRight;
        int prevTop;
        int prevBottom;
        // With full, the previous range is -1 to -1. No scanned cell counts as already drawn, so
        // every cell of the current view is painted.
        if (full) {
            prevLeft = -1;
            prevRight = -1;
            prevTop = -1;
            prevBottom = -1;
        } else {
            // Render range for the previous camera
            prevLeft = FixedMath.fixedToCell(prevCameraX);
            prevRight = (prevLeft + cols) - 1;
            prevTop = FixedMath.fixedToCell(prevCameraY);
            prevBottom = (prevTop + rows) - 1;
        }

        // Render range for the current camera
        int cellX = FixedMath.fixedToCell(cameraX);
        int cellY = FixedMath.fixedToCell(cameraY);

        // If the top cell row changed, every column of the view is scanned; otherwise only columns
        // from the old left cell + 29 onward, the ones that scrolled in.
        int startX = (prevTop != cellY) ? cellX : FixedMath.fixedToCell(prevCameraX) + cols;
        int endX = cellX + cols;

        int startY;
        int endY;

        // If cameraY did not decrease and the left column is unchanged, only rows from the old top
        // + 25 are scanned. If it decreased, rows run from the new top to the old top. A changed
        // left column scans all 25 rows.
        if (cameraY >= prevCameraY) {
            if (prevLeft == cellX)
                startY = FixedMath.fixedToCell(prevCameraY) + rows;
            else
                startY = cellY;
            endY = cellY + rows;
        } else {
            startY = cellY;
            if (prevLeft == cellX)
                endY = FixedMath.fixedToCell(prevCameraY);
            else
                endY = cellY + rows;
        }

        for (int column = startX; column < endX; column++) {
            int block = FixedMath.divBy16(column);
            int columnInBlock = column % 16;
            // Blocks are 16 cells wide; subtracting the block's running offset turns the view row
            // into a row of that block's tile map.
            int rowBase = -leftShapeIndices[block];
            boolean overlayStarted = false;
            for (int row = startY; row < endY; row++) {
                // Cells already inside the previous view rectangle are skipped by jumping to its
                // last row. Passing full = true sets the previous bounds to -1, so nothing is
                // skipped and the whole view is redrawn.
                if (FixedMath.inRange(prevTop, row, prevBottom - 1) && FixedMath.inRange(prevLeft, column, prevRight - 1)) {
                    row = prevBottom - 1;
                    continue;
                }
                // Tile maps have 16 entries per row; indices 0 to 639 (40 rows) lie in the map,
                // and anything outside draws the image's top-left tile.
                int tileIndex = (rowBase + row) * 16 + columnInBlock;
                int destX = (column % cols) * 6;
                // Rows wrap modulo 25 into the ring. Adding 100, a multiple of 25, keeps rows down
                // to -100 non-negative without changing where they land.
                int destY = ((row + 100) % rows) * 6;
                if (!FixedMath.inRange(0, tileIndex, 639)) {
                    SoundManager.drawImageRegion(graphics, tileImage, 0, 0, 6, 6, 0, destX, destY, Graphics.TOP | Graphics.LEFT);
                    continue;
                }
                // Down each column, base tiles are drawn until the first non-zero overlay entry.
                // From then on only the overlay image is drawn for the rest of that column, zero
                // entries included.
                if (!overlayStarted) {
                    int tile = GameApp.frameData[tileAttr(currentShape[block * 3], 0)][tileIndex] & 0xff;
                    // Tile sheets are 16 tiles wide: tile 37 is cut from (37 % 16 * 6, 37 / 16 *
                    // 6) = (30, 12).
                    SoundManager.drawImageRegion(graphics, tileImage, tile % 16 * 6, tile / 16 * 6, 6, 6, 0, destX, destY, Graphics.TOP | Graphics.LEFT);
                }
                int overlay = GameApp.spriteData[tileAttr(currentShape[block * 3], 1)][tileIndex] & 0xff;
                overlayStarted |= overlay != 0;
                if (overlayStarted)
                    SoundManager.drawImageRegion(graphics, overlayImage, overlay % 16 * 6, overlay / 16 * 6, 6, 6, 0, destX, destY, Graphics.TOP | Graphics.LEFT);
            }
        }

        int scrollX = FixedMath.toInt(cameraX) % 174;
        // Adding 600 (100 rows of 6 pixels) keeps the ring origin non-negative, matching the +100
        // row shift above.
        int scrollY = (FixedMath.toInt(cameraY) + 600) % 150;
        int firstWidth;
        // The first blit runs from the ring origin to the ring's edge, at most 168 by 144, and the
        // other three fill the wrapped remainder. With scrollX = 10, firstWidth is 164, and a
        // 4-pixel strip from x 0 of the ring goes to screen x 164.
        if (174 - scrollX < 168)
            firstWidth = 174 - scrollX;
        else
            firstWidth = 168;
        int firstHeight;
        if (150 - scrollY < 144)
            firstHeight = 150 - scrollY;
        else
            firstHeight = 144;
        GameEngine.drawImageRegion(scrollX, scrollY, firstWidth, firstHeight, 0, 0);
        GameEngine.drawImageRegion(0, scrollY, 168 - firstWidth, firstHeight, firstWidth, 0);
        GameEngine.drawImageRegion(scrollX, 0, firstWidth, 144 - firstHeight, 0, firstHeight);
        GameEngine.drawImageRegion(0, 0, 168 - firstWidth, 144 - firstHeight, firstWidth, firstHeight);
    }

    // Terrain slope calculation

    static int groundMode(int block) {
        // Column 2 of the block's tileAttrs entry; block & 63 keeps the index within the 64
        // blocks. Values 16 to 22 are the shapes handled in groundY(), and other values are read
        // there as four solid bits.
        return tileAttr(blockShape(block & 63, 0), 2);
    }

    /**
     * Ground y at fixed-point x pos. pos is clamped to 64 blocks of 24576 units. The block index
     * and the offset inside the block then pick a shape, measured in cells from the block's
     * leftShapeIndices offset.
     */
    static int groundY(int pos, boolean checkGaps) {
        if (pos < 0)
            pos = 0;
        else if (pos >= 1572864)
            pos = 1572863;

        int blockIdx = FixedMath.fixedToUnit(pos);
        pos %= 24576;
        int mode = groundMode(blockIdx);
        // Modes 19 and 20 are straight ramps across the block, 24 to 20 cells and 20 to 24 cells;
        // at mid-block (pos 12288) both give 22.
        if (mode == 19)
            return FixedMath.cellToFixed(leftShapeIndices[blockIdx] + 24) - FixedMath.cellToFixed(4) * pos / 24576;
        if (mode == 20)
            return FixedMath.cellToFixed(leftShapeIndices[blockIdx] + 20) + FixedMath.cellToFixed(4) * pos / 24576;
        // Modes 21 and 22 are two half ramps meeting mid-block: 21 runs 22, 20, 22 and 22 runs 22,
        // 24, 22.
        if (mode == 21)
            if (pos < 12288)
                return FixedMath.cellToFixed(leftShapeIndices[blockIdx] + 22) - FixedMath.cellToFixed(4) * pos / 24576;
            else
                return FixedMath.cellToFixed(leftShapeIndices[blockIdx] + 18) + FixedMath.cellToFixed(4) * pos / 24576;
        if (mode == 22)
            if (pos < 12288)
                return FixedMath.cellToFixed(leftShapeIndices[blockIdx] + 22) + FixedMath.cellToFixed(4) * pos / 24576;
            else
                return FixedMath.cellToFixed(leftShapeIndices[blockIdx] + 26) - FixedMath.cellToFixed(4) * pos / 24576;
        // Mode 16 is flat at 10 cells; 17 and 18 are steps that switch between 26 and 22 cells at
        // mid-block.
        if (mode == 16)
            return FixedMath.cellToFixed(leftShapeIndices[blockIdx] + 10);
        if (mode == 17)
            return FixedMath.cellToFixed(leftShapeIndices[blockIdx] + (pos < 12288 ? 26 : 22));
        if (mode == 18)
            return FixedMath.cellToFixed(leftShapeIndices[blockIdx] + (pos < 12288 ? 22 : 26));
        // Any other mode is flat at 22 cells, with bits 3 to 0 covering the block's four quarters
        // in order. With checkGaps, a clear bit returns Integer.MAX_VALUE, which comparisons
        // against bottom read as no ground. Mode 12 (binary 1100) gives ground in the first two
        // quarters and gaps in the last two.
        if (checkGaps && (mode & 1 << (3 - (pos * 4) / 24576)) == 0)
            return Integer.MAX_VALUE;
        else
            return FixedMath.cellToFixed(leftShapeIndices[blockIdx] + 22);
    }

    /**
     * Ground query for contact tests; returns Integer.MAX_VALUE over gaps.
     */
    static int groundYChecked(int pos) {
        return groundY(pos, true);
    }

    /**
     * Samples the terrain at cameraX plus shiftToFixed(84); 84 is half the 168-pixel window. The
     * result blends the column 2 running sums of that block and the next by toInt(offset) out of
     * 96.
     */
    static int cameraFor(int cameraX) {
        cameraX += FixedMath.shiftToFixed(84);
        int blockIdx = FixedMath.fixedToUnit(cameraX);
        // Block 63 has no next block to blend with, so its stored sum is returned directly.
        if (blockIdx == 63)
            return topAndBottomShapeIndices[blockIdx];
        int offset = cameraX % 24576;
        // The weights add up to 96: at toInt(offset) = 24 the result is (72 * A + 24 * B) / 96 =
        // (3A + B) / 4 of the two converted sums.
        return (FixedMath.cellToFixed(topAndBottomShapeIndices[blockIdx]) * (96 - FixedMath.toInt(offset))
                + FixedMath.cellToFixed(topAndBottomShapeIndices[blockIdx + 1]) * FixedMath.toInt(offset)) / 96;
    }

    static int pickFrame(int x) {
        // 393216 is 16 blocks of 24576, so x picks one of the stage's four entries, one per
        // quarter of the 64 blocks.
        byte kind = stageItems[stage * 4 + FixedMath.divBy393216(x)];
        // Kinds 0 to 4 give state 48 (0x30) while the player is not running; kinds 5 to 7 ignore
        // running, and any other kind gives the free state 125.
        if (FixedMath.inRange(0, kind, 4) && !player.running)
            return 0x30;
        switch (kind) {
            case 0:
            case 4:
                return player.powered ? 45 : 49;

            case 1:
            case 5:
                return 47;

            case 2:
            case 6:
                return 60;

            case 3:
            case 7:
                return 46;
        }
        return 125;
    }

    /**
     * 43008 and 36864 are 168 and 144 times 256, the window size used in drawScene(); the
     * rectangle is padded by 1536 at the sides and 6144 at top and bottom.
     */
    static boolean inCameraRange(Enemy enemy) {
        return enemy.left <= cameraX + 43008 + 1536 && enemy.right >= cameraX - 1536
                && enemy.top <= cameraY + 36864 + 6144 && enemy.bottom >= cameraY - 6144;
    }

    /**
     * Column 3 of the tileAttrs entry for the block under x; render() adds it to 192 for scenery
     * states.
     */
    static int blockFrameAt(int x) {
        int pos = FixedMath.fixedToUnit(x);
        return tileAttr(currentShape[pos * 3], 3);
    }

    static void resetAll(Enemy[] enemies) {
        for (int i = enemies.length - 1; i >= 0; i--) {
            enemies[i].deactivate();
        }
    }

    /**
     * Takes the highest-indexed free slot and makes it state 60 or 61 at source's position;
     * returns false, spawning nothing, when no slot has state 125.
     */
    static boolean spawn(Enemy[] pool, Enemy source, boolean primary) {
        for (int i = pool.length - 1; i >= 0; i--) {
            if (pool[i].state == 125) {
                pool[i].spawnFrom(source, primary);
                return true;
            }
        }
        return false;
    }

    /**
     * Same search, making the slot a state 1 object at the player.
     */
    static boolean spawnFromPlayer(Enemy[] pool) {
        for (int i = pool.length - 1; i >= 0; i--) {
            if (pool[i].state == 125) {
                pool[i].followPlayer();
                return true;
            }
        }
        return false;
    }

    /**
     * Same search, making a state 103 object with the given velocity; its y is absolute, not
     * relative to the terrain.
     */
    static boolean spawnAt(Enemy[] pool, int x, int y, int vx, int vy) {
        for (int i = pool.length - 1; i >= 0; i--)
            if (pool[i].state == 125) {
                pool[i].setType(103, x, y, false);
                pool[i].velocityX = vx;
                pool[i].velocityY = vy;
                return true;
            }

        return false;
    }

    // Enemy instance initialization
    Enemy() {
        // New slots start free (state 125), not as state 0.
        deactivate();
    }

    // Enemy instance initialization
    void setType(int newState, int x, int y, boolean onGround) {
        // Loads every per-state property from the frame table and clears timer, subState,
        // velocity, engaged, gone and reachedEnd. Because engaged is cleared, a branch of update()
        // that converts an object and wants it kept active must set engaged again, as
        // timeoutElapsed() and state 61 do.
        state = newState;
        type = readFrame(newState, FRAME_VISUAL_ID);
        subState = 0;
        timer = 0;
        halfWidth = FixedMath.toFixed(readFrame(state, FRAME_HALF_WIDTH));
        halfHeight = FixedMath.toFixed(readFrame(state, FRAME_HALF_HEIGHT));
        // Flag bits: 1 collidable, 2 grounded, 4 hides it, and a clear 8 sets facingLeft.
        collidable = (readFrame(state, FRAME_FLAGS) & 1) != 0;
        grounded = (readFrame(state, FRAME_FLAGS) & 2) != 0;
        visible = (readFrame(state, FRAME_FLAGS) & 4) == 0;
        facingLeft = (readFrame(state, FRAME_FLAGS) & 8) == 0;
        bonusAmount = FixedMath.cellToFixed(readFrameRaw(state, FRAME_BONUS_AMOUNT));
        // Integer.MIN_VALUE stands for "no amount", so a real amount of zero is never stored.
        if (bonusAmount == 0)
            bonusAmount = Integer.MIN_VALUE;
        scoreIndex = readFrame(state, FRAME_SCORE_INDEX);
        health = readFrame(state, FRAME_HEALTH);

        // With onGround, y is an offset from the terrain at x; otherwise y is absolute.
        // Positioning comes after the new half sizes so the bounds use them.
        if (onGround)
            placeAt(x, y);
        else
            setPosition(x, y);

        velocityX = 0;
        velocityY = 0;
        engaged = false;
        gone = false;
        reachedEnd = false;
        // Read signed so states can start with a negative variant, such as the platform phase
        // offset in update().
        variant = readFrameRaw(state, FRAME_VARIANT);
    }

    /**
     * Used by spawn(): starts state 60 or 61 already engaged, in subState 1, which update() holds
     * for three ticks.
     */
    void spawnFrom(Enemy source, boolean primary) {
        setType(primary ? 60 : 61, source.worldX, source.worldY, false);
        visible = true;
        engaged = true;
        subState = 1;
    }

    /**
     * Starts a state 1 object at the player with the player's facing, engaged and collidable
     * whatever its frame flags say.
     */
    void followPlayer() {
        setType(1, player.worldX, player.worldY, false);
        visible = true;
        engaged = true;
        facingLeft = player.facingLeft;
        collidable = true;
    }

    /**
     * Bounds are worldX ± halfWidth and worldY ± halfHeight; overlap and ground tests read the
     * bounds, so position changes made here keep them current.
     */
    void setPosition(int x, int y) {
        worldX = x;
        worldY = y;
        left = worldX - halfWidth;
        right = worldX + halfWidth;
        top = worldY - halfHeight;
        bottom = worldY + halfHeight;
    }

    // Compute Y from the terrain height and place the enemy there.

    void placeAt(int x, int y) {
        // For grounded states the centre goes to ground + y - halfHeight, which puts bottom at
        // ground + y.
        setPosition(x, groundY(x, false) + y - (grounded ? halfHeight : 0));
    }

    void update() {
        // inx becomes the stored timer at the end, and branches overwrite it to restart (0), wrap
        // (inx %= n) or jump a phase. A setType() or setPhase() here zeroes timer, but the final
        // timer = inx overwrites that, so such branches also set inx = 0 when the new state must
        // start at tick 0.
        int inx = timer + 1;
        inView = inCameraRange(this);
        if (!engaged)
            return;
        // Off-screen objects are freed only when farther than 336 (x) or 288 (y) units past the
        // camera origin on some side and not moving back toward the view.
        if (!inView && (worldX < cameraX - FixedMath.toFixed(336) && velocityX <= 0
                || worldX > cameraX + FixedMath.toFixed(336) && velocityX >= 0
                || worldY < cameraY - FixedMath.toFixed(288) && velocityY <= 0
                || worldY > cameraY + FixedMath.toFixed(288) && velocityY >= 0)) {
            deactivate();
            return;
        }
        boolean move = true;
        switch (state) {
            case 1:
                // State 1: tick 0 places it beside the player (closer when powered), tick 1
                // launches it, and later ticks add gravity 256 until it touches ground or leaves
                // the view. subState 1, set by reverse(), ends at tick 3.
                if (subState == 0) {
                    if (timer == 0) {
                        if (player.powered)
                            setPosition(player.worldX + (facingLeft ? -FixedMath.toFixed(8) * 3 / 4 : FixedMath.toFixed(8) * 3 / 4), player.worldY - FixedMath.toFixed(6) * 3 / 4);
                        else
                            setPosition(player.worldX + (facingLeft ? -FixedMath.toFixed(10) * 3 / 4 : FixedMath.toFixed(10) * 3 / 4), player.worldY - FixedMath.toFixed(12) * 3 / 4);
                    } else if (timer == 1) {
                        worldX = player.worldX;
                        velocityX = facingLeft ? 2880 : -2880;
                        velocityY = -128;
                    } else if (groundFlags() == 0 && inCameraRange(this) || timer <= 2)
                        velocityY += 256;
                    else
                        deactivate();
                } else if (timer == 3)
                    deactivate();
                break;

            case 2:
                // Visible on stage 27 unless all 28 low bits of collectedKeys | starMask are set,
                // and always on stage 31. It copies the player's timer instead of counting its
                // own.
                visible = (stage == 27 && ((player.collectedKeys | GameApp.starMask) & 0xfffffff) != 0xfffffff || stage == 31);
                subState = player.subState != 8 ? 0 : 1;
                inx = player.timer;
                break;

            case 8:
            case 9:
                // States 8 and 9 convert at once to 101 and 100, using bottom as the new y.
                setType(state != 8 ? 101 : 100, worldX, bottom, false);
                break;

            case 10:
                if (timer == 1)
                    deactivate();
                break;

            case 11:
                if (timer == 2)
                    deactivate();
                break;

            case 12:
                // At tick 2 becomes 50 or 51 by the player's key bit for GameApp.level, with
                // -cellToFixed(8) as its terrain offset.
                if (timer == 2)
                    setType((player.collectedKeys & 1 << GameApp.level) == 0 ? 50 : 51, worldX, -FixedMath.cellToFixed(8), true);
                break;

            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                // Freed once timer passes 14.
                if (timer > 14)
                    deactivate();
                break;

            case 32:
            case 34:
            case 36:
            case 38:
            case 40:
                // Even states 32 to 40 step to the next odd state while the player sprints. bottom
                // - groundY is passed as the terrain offset, so the new state keeps its height
                // over the ground. There is no break, so both then run the timeout below.
                if (player.sprinting)
                    setType(state + 1, worldX, bottom - groundY(worldX, false), true);

            case 31:
            case 33:
            case 35:
            case 37:
            case 39:
            case 41:
            case 42:
                // 3000 / 70 = 42, so the change to state 10 happens at timer 43; inx = 0 starts
                // state 10 at tick 0.
                if (timeoutElapsed(3000))
                    inx = 0;
                break;

            case 43:
                // Like the states above: 43 becomes 44, and the timeout is 2200 / 70 = 31 ticks.
                if (player.sprinting)
                    setType(44, worldX, worldY, false);

            case 44:
                if (timeoutElapsed(2200))
                    inx = 0;
                break;

            case 48:
                // First tick only: hides for good if the player is running, otherwise shows.
                if (timer == 0)
                    if (player.running)
                        deactivate();
                    else
                        visible = true;
                break;

            case 50:
                if (timer == 0 && (player.collectedKeys & 1 << GameApp.level) != 0)
                    setType(51, worldX, worldY, false);
                break;

            case 57:
                // A nonzero subState is consumed once; if the player is airborne it turns into an
                // attack state offset along x.
                if (subState != 0) {
                    subState = 0;
                    if (!player.grounded)
                        setType(attackType(attackKind), worldX + FixedMath.toFixed(32) * 3 / 4, worldY, false);
                }
                break;

            case 58:
            case 59:
                // Falls with gravity 576 and keeps the edge contact bits (1 left, 2 right) in
                // variant.
                moveByVelocity();
                velocityY += 576;
                variant = groundFlags();
                // Resolves on landing after the first tick, or at health 0. State 58 becomes a
                // burst if pickFrame() gives 60. Otherwise it turns into the picked state at its
                // left edge (variant 1), centre (3) or right edge, placed with terrain offset
                // -cellToFixed(1), and x is then reset to savedX while the new y is kept. State 59
                // always becomes a burst.
                if (variant != 0 && timer != 0 || health == 0) {
                    if (state == 58)
                        if (pickFrame(worldX) == 60) {
                            spawn(GameApp.bursts, this, true);
                            deactivate();
                        } else {
                            int savedX = worldX;
                            int spawnX = variant != 3 ? variant != 1 ? right : left : worldX;
                            setType(pickFrame(worldX), spawnX, -FixedMath.cellToFixed(1), true);
                            setPosition(savedX, worldY);
                        }
                    else {
                        spawn(GameApp.bursts, this, false);
                        deactivate();
                    }
                    inx = 0;
                } else if (!inCameraRange(this))
                    deactivate();
                break;

            case 60:
            case 61:
                // Both chase a point 16 by 24 (scaled by 3/4) from the player: subState 1 waits 3
                // ticks, 2 steers with capped acceleration for 20 ticks, 3 rides with the player,
                // and 4 leaves.
                switch (subState) {
                    case 1:
                        if (timer >= 3) {
                            subState = 2;
                            // Initial velocity points toward the target on each axis, at 6 and 8
                            // (scaled).
                            velocityX = worldX < player.worldX - FixedMath.toFixed(16) * 3 / 4 ? FixedMath.toFixed(6) * 3 / 4 : -FixedMath.toFixed(6) * 3 / 4;
                            velocityY = worldY < player.worldY - FixedMath.toFixed(24) * 3 / 4 ? FixedMath.toFixed(8) * 3 / 4 : -FixedMath.toFixed(8) * 3 / 4;
                            if (!inCameraRange(this))
                                deactivate();
                            timer = 0;
                        }
                        break;

                    case 2:
                        if (worldX < player.worldX - FixedMath.toFixed(16) * 3 / 4) {
                            velocityX += FixedMath.toFixed(2) * 3 / 4;
                            if (velocityX > FixedMath.toFixed(10) * 3 / 4)
                                velocityX = FixedMath.toFixed(10) * 3 / 4;
                        } else {
                            velocityX -= FixedMath.toFixed(2) * 3 / 4;
                            if (velocityX < -FixedMath.toFixed(10) * 3 / 4)
                                velocityX = -FixedMath.toFixed(10) * 3 / 4;
                        }
                        if (worldY < player.worldY - FixedMath.toFixed(24) * 3 / 4) {
                            velocityY += FixedMath.toFixed(3) * 3 / 4;
                            if (velocityY > FixedMath.toFixed(12) * 3 / 4)
                                velocityY = FixedMath.toFixed(12) * 3 / 4;
                        } else {
                            velocityY -= FixedMath.toFixed(3) * 3 / 4;
                            if (velocityY < -FixedMath.toFixed(12) * 3 / 4)
                                velocityY = -FixedMath.toFixed(12) * 3 / 4;
                        }
                        // After 20 steering ticks, 60 sets player.autoWalking and 61 sets
                        // player.fast.
                        if (timer >= 20) {
                            subState = 3;
                            if (state == 60)
                                player.autoWalking = true;
                            else
                                player.fast = true;
                            timer = 0;
                        }
                        break;

                    case 3:
                        setPosition(player.worldX - FixedMath.toFixed(16) * 3 / 4, player.worldY - FixedMath.toFixed(24) * 3 / 4);
                        velocityX = velocityY = 0;
                        if (state == 60) {
                            if (player.gone || timer >= 160)
                                subState = 4;
                        } else {
                            // While player.autoWalking is set, 61 clears fast, awards
                            // scoreValues[scoreIndex] and becomes state 13 + (scoreIndex - 3). It
                            // is kept engaged so that state's timeout runs.
                            if (player.autoWalking) {
                                player.fast = false;
                                player.addScore(scoreValues[scoreIndex]);
                                setType(13 + (scoreIndex - 3), worldX, worldY, false);
                                engaged = true;
                                break;
                            }
                            // Otherwise 61 leaves when the player is gone or
                            // fixedFloor(player.health) is 2 or less.
                            if (player.gone || FixedMath.fixedFloor(player.health) <= 2) {
                                subState = 4;
                                player.fast = false;
                            }
                        }
                        break;

                    case 4:
                        velocityX = FixedMath.toFixed(3) * 3 / 4 + player.velocityX;
                        velocityY = -FixedMath.toFixed(3) * 3 / 4;
                        // Freed once its bottom is less than cameraY; state 60 clears autoWalking
                        // first.
                        if (cameraY > bottom) {
                            if (state == 60)
                                player.autoWalking = false;
                            deactivate();
                        }
                        break;
                }
                break;

            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
                // Bouncers: tick 0 takes speed from variant, then gravity is 768 a tick. A step
                // reported by turnDirection() reverses x and hops with -1536. On ground while
                // falling, a fall speed of 2304 or more lands and stops, and a smaller one
                // rebounds with an eighth of its speed.
                if (timer == 0) {
                    velocityX = FixedMath.toFixed(variant) * 3 / 4;
                    velocityY = 0;
                    visible = true;
                }
                velocityY += 768;
                if (turnDirection() != 0) {
                    velocityX = -velocityX;
                    velocityY = -1536;
                } else if (groundFlags() != 0 && velocityY > 0)
                    if (velocityY >= 2304) {
                        worldY = groundYChecked(worldX) - halfHeight;
                        velocityY = 0;
                    } else
                        velocityY = -(velocityY >> 3);
                break;

            case 70:
                // Falls only when knocked (subState 1); otherwise stands still.
                fallStep(false);
                break;

            case 71:
                // Knocked: moves with fallStep()'s velocity. Otherwise it falls with gravity 1536
                // and, on landing, bounces off again if the player's x lies in [worldX - 70
                // scaled, worldX], or rests. These states move themselves here; the common move at
                // the end skips them.
                if (fallStep(false))
                    moveByVelocity();
                else {
                    moveByVelocity();
                    velocityY += 1536;
                    if (groundFlags() != 0) {
                        setPosition(worldX, groundYChecked(worldX) - halfHeight);
                        if (FixedMath.inRange(worldX - FixedMath.toFixed(70) * 3 / 4, player.worldX, worldX))
                            bounceOff();
                        else {
                            grounded = true;
                            velocityX = 0;
                            velocityY = 0;
                        }
                    }
                }
                break;

            case 72:
                if (fallStep(false))
                    moveByVelocity();
                else {
                    moveByVelocity();
                    velocityY += 1536;
                    if (groundFlags() != 0) {
                        setPosition(worldX, groundYChecked(worldX) - halfHeight);
                        // State 72 bounces off again while the player's x is more than 40 (scaled)
                        // beyond its own.
                        if (worldX + FixedMath.toFixed(40) * 3 / 4 < player.worldX)
                            bounceOff();
                        else {
                            grounded = true;
                            velocityX = 0;
                            velocityY = 0;
                        }
                    }
                    // Past x toFixed(5654) * 3 / 4, the slot marked reachedEnd becomes state 12
                    // and bounces the player. The return skips the common move and the timer
                    // store, so state 12 keeps timer 0 from setType().
                    if (reachedEnd && worldX > FixedMath.toFixed(5654) * 3 / 4) {
                        setType(12, worldX, bottom, false);
                        player.bounceOff(false);
                        return;
                    }
                }
                break;

            case 73:
                // Three timer bands. Below 256 it bobs on an 8-tick cycle until worldX -
                // player.worldX drops under 112 (scaled), then jumps to 256. From 256 it moves
                // diagonally until the ground is within 20 of its bottom, then jumps to 512. From
                // 512 it bobs using timer & 7 with no end.
                if (!fallStep(true))
                    if (timer < 256) {
                        velocityY += FixedMath.inRange(2, timer, 5) ? FixedMath.toFixed(2) * 3 / 4 : -FixedMath.toFixed(2) * 3 / 4;
                        if (worldX - player.worldX < FixedMath.toFixed(112) * 3 / 4)
                            inx = 256;
                        else
                            inx %= 8;
                    } else if (timer < 512)
                        if (groundY(worldX, false) <= bottom + FixedMath.toFixed(20) * 3 / 4) {
                            inx = 512;
                            velocityY = 0;
                        } else {
                            velocityX = -FixedMath.toFixed(2) * 3 / 4;
                            velocityY = FixedMath.toFixed(12) * 3 / 4;
                        }
                    else
                        velocityY += FixedMath.inRange(2, timer & 7, 5) ? FixedMath.toFixed(2) * 3 / 4 : -FixedMath.toFixed(2) * 3 / 4;
                break;

            case 74:
            case 75:
                if (!fallStep(true)) {
                    velocityX = -(FixedMath.toFixed(4) * 3 / 4 >> 1);
                    // cos() repeats every 64 steps, so timer * 64 / 15 repeats every 15 ticks for
                    // 74 and timer * 64 / 20 every 20 ticks for 75; at timer 15 the index is 64,
                    // which reads entry 0 again.
                    velocityY = state == 74 ? -8 * cos((timer * 64) / 15) : -11 * cos((timer * 64) / 20);
                }
                break;

            case 76:
                // Creeps one scaled unit toward smaller x on every tenth tick (timer % 10 == 9).
                if (!fallStep(true) && timer % 10 == 9)
                    worldX -= FixedMath.toFixed(1) * 3 / 4;
                break;

            case 77:
                fallStep(true);
                break;

            case 78:
                visible = true;
                if (!fallStep(false))
                    velocityY = timer < 2 ? -FixedMath.toFixed(12) * 3 / 4 : 0;
                break;

            case 79:
                if (!fallStep(true)) {
                    // Hop cycle: a -22 (scaled) launch at tick 0, then +2 a tick, and inx %= 23
                    // restarts it. Before rounding, the 23 speeds -22, -20, ..., 22 add up to
                    // zero, so each hop ends where it began; state 80 uses 28 and 29 the same way.
                    if (timer == 0)
                        velocityY = -FixedMath.toFixed(22) * 3 / 4;
                    else
                        velocityY += FixedMath.toFixed(2) * 3 / 4;
                    inx %= 23;
                }
                break;

            case 80:
                if (!fallStep(true)) {
                    if (timer == 0)
                        velocityY = -FixedMath.toFixed(28) * 3 / 4;
                    else
                        velocityY += FixedMath.toFixed(2) * 3 / 4;
                    inx %= 29;
                }
                break;

            case 81:
                if (!fallStep(false)) {
                    if (timer == 0) {
                        // Same hop on a 25-tick cycle, with a constant x drift set at tick 0.
                        velocityX = -(FixedMath.toFixed(3) * 3 / 4 + (FixedMath.toFixed(5) * 3 / 4) / 25);
                        velocityY = -FixedMath.toFixed(24) * 3 / 4;
                    } else {
                        velocityY += FixedMath.toFixed(2) * 3 / 4;
                    }
                    inx %= 25;
                }
                break;

            case 82:
            case 83:
            case 84:
                if (!fallStep(false)) {
                    // Walks at variant (scaled) and follows the terrain height each tick.
                    velocityX = FixedMath.toFixed(variant) * 3 / 4;
                    worldY = groundYChecked(worldX) - halfHeight;
                }
                break;

            case 85:
                if (subState == 0) {
                    if (timer != 0)
                        velocityY += FixedMath.toFixed(2) * 3 / 4;
                    // Lands when the next step would reach the ground. It then sits at ground -
                    // halfHeight / 2 in subState 1 for two ticks and is freed.
                    if (groundYChecked(worldX) < bottom + velocityY) {
                        setPhase(1);
                        inx = 0;
                        setPosition(worldX, groundYChecked(worldX) - halfHeight / 2);
                        velocityX = velocityY = 0;
                    }
                } else {
                    velocityX = velocityY = 0;
                    if (timer >= 2)
                        deactivate();
                }
                break;

            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98:
                // Moving platforms. Tick 0 turns variant into a half period of 3 +
                // cellToFixed(variant) / 768 ticks; a negative variant also starts timer at that
                // half period, half a cycle out of phase. Later ticks reduce timer modulo the full
                // period for this tick's tests only, since inx still sets the stored value. The
                // platform moves at +768, waits 3 ticks, moves at -768, waits 3; a half period of
                // 10 moves on ticks 0-6 and 10-16.
                if (!fallStep(true))
                    if (timer == 0) {
                        if (variant < 0) {
                            variant = -variant;
                            inx = 3 + FixedMath.cellToFixed(variant) / 768;
                        }
                        variant = 3 + FixedMath.cellToFixed(variant) / 768;
                    } else {
                        timer %= variant * 2;
                        if (FixedMath.inRange(0, timer, (variant - 3) - 1))
                            velocityY = 768;
                        else if (FixedMath.inRange(variant, timer, ((variant << 1) - 3) - 1))
                            velocityY = -768;
                        else
                            velocityY = 0;
                    }
                break;

            case 99:
                if (!fallStep(true)) {
                    switch (subState) {
                        case 0:
                            // Waits until the player is within 56 (scaled) in x, then moves at 768
                            // in y until its bottom is within 8 (scaled) of the ground, stopping
                            // in subState 5.
                            if (worldX - player.worldX <= FixedMath.toFixed(56) * 3 / 4)
                                subState = 4;
                            break;

                        case 4:
                            if (groundYChecked(worldX) - bottom <= FixedMath.toFixed(8) * 3 / 4) {
                                subState = 5;
                                velocityY = 0;
                            } else {
                                velocityY = 768;
                            }
                            break;
                    }
                }
                break;

            case 100:
            case 101:
                // Knocked (subState 1): drifts at 2064 in x. Once out of view, variant 0, set when
                // the player's x was smaller at the hit, turns it into state 42 at cameraX +
                // toFixed(140) * 3 / 4; any other variant frees it.
                if (fallStep(true)) {
                    velocityX = 2064;
                    if (!inCameraRange(this))
                        if (variant == 0) {
                            setType(42, cameraX + FixedMath.toFixed(140) * 3 / 4, FixedMath.cellToFixed(-3), true);
                            inx = 0;
                        } else
                            deactivate();
                    break;
                }
                switch (subState) {
                    case 0:
                        // A positive variant (3 after a non-lethal hit) freezes it for that many
                        // ticks: no motion, and inx = timer holds the timer.
                        if (variant > 0) {
                            variant--;
                            velocityX = velocityY = 0;
                            inx = timer;
                            break;
                        }
                        velocityX = 2064;
                        velocityY += 192;
                        // State 101 jumps while player.jumping is set and stepCount is 0.
                        if (state == 101 && player.jumping && player.stepCount == 0) {
                            velocityY = -1920;
                            subState = 2;
                        }
                        break;

                    case 2:
                        velocityX = 2064;
                        velocityY += 192;
                        break;

                }
                // With the player gone and no jump under way, it stops moving and takes subState
                // 3. Otherwise it moves here and lands when the ground lies between its top and
                // bottom. move = false keeps the common step from moving it a second time.
                if (player.gone && subState != 2) {
                    subState = player.gone ? 3 : 0;
                } else {
                    moveByVelocity();
                    if (groundYChecked(worldX) < bottom && groundYChecked(worldX) >= top) {
                        setPosition(worldX, groundYChecked(worldX) - halfHeight);
                        velocityY = 384;
                        subState = player.gone ? 3 : 0;
                    }
                }
                move = false;
                break;

            case 102:
                // Counts down every tick; while it is positive, render() uses the 228 frame set
                // instead of 220, so a non-lethal hit (variant = 3) shows for three ticks.
                variant--;
                switch (subState) {
                    case 0:
                        // First tick: health comes from healthTable by stage group, then walking
                        // starts.
                        health = healthTable[stage / 4];
                        setPhase(6);
                        inx = 0;
                        break;

                    case 6:
                        // Walks toward smaller x at speedTable[stage / 16]. At 72 (scaled) from
                        // the camera's left edge it turns into phase 8; after 20 ticks it stops in
                        // phase 7.
                        velocityX = -FixedMath.toFixed(speedTable[stage / 16]) * 3 / 4;
                        if (worldX - cameraX <= FixedMath.toFixed(72) * 3 / 4) {
                            subState = 8;
                            velocityX = -velocityX;
                        }
                        if (timer > 20) {
                            setPhase(7);
                            inx = 0;
                        }
                        break;

                    case 7:
                    case 9:
                        velocityX = 0;
                        // Adds stage / 10 to the timer's step, so later stages stand for less
                        // time. On stage 20 the timer goes 0, 3, ..., 18; at 18 inx is 21 > 20, so
                        // one state 103 object goes into the tiles pool if a slot is free, and
                        // timer 21 then ends the phase. Phase 7 returns to 6 and phase 9 to 8.
                        inx += stage / 10;
                        if (timer > 20) {
                            setPhase(subState < 9 ? 6 : 8);
                            inx = 0;
                        } else if (inx > 20) {
                            spawnAt(GameApp.tiles, worldX + FixedMath.toFixed(16) * 3 / 4, worldY - FixedMath.toFixed(16) * 3 / 4, -FixedMath.toFixed(10) * 3 / 4, -FixedMath.toFixed(7) * 3 / 4);
                            GameApp.playSfx(1, 14);
                        }
                        break;

                    case 8:
                        velocityX = FixedMath.toFixed(speedTable[stage / 16]) * 3 / 4;
                        // Turns back at 32 (scaled) from the window's right edge (cameraX +
                        // toFixed(168)) or past x toFixed(8030) * 3 / 4.
                        if (cameraX + FixedMath.toFixed(168) - worldX <= FixedMath.toFixed(32) * 3 / 4 || worldX >= FixedMath.toFixed(8030) * 3 / 4) {
                            subState = 6;
                            velocityX = -velocityX;
                        }
                        if (timer > 20) {
                            setPhase(9);
                            inx = 0;
                        }
                        break;

                    case 10:
                        velocityX = 0;
                        collidable = false;
                        // Phase 10 is set by checkCollisions() on defeat. After 4 ticks: on stage
                        // 27 without all 28 low bits of collectedKeys | starMask, or on stage 31,
                        // it goes to phase 12 and sets player.pendingSpawn; otherwise to phase 11.
                        // Either way tiles slot 2 becomes state 56 at worldY + 8 (scaled).
                        if (timer >= 4) {
                            if (stage == 27 && ((player.collectedKeys | GameApp.starMask) & 0xfffffff) != 0xfffffff || stage == 31)
                            {
                                setPhase(12);
                                player.pendingSpawn = true;
                            }
                            else {
                                setPhase(11);
                            }
                            GameApp.tiles[2].setType(56, worldX, worldY + FixedMath.toFixed(8) * 3 / 4, false);
                            inx = 0;
                        }
                        break;

                    case 11:
                        if (timer == 0)
                            GameApp.playSfx(1, 15);
                        // Flies off with a fixed velocity until the off-screen check frees it.
                        velocityX = FixedMath.toFixed(4) * 3 / 4;
                        velocityY = -FixedMath.toFixed(16) * 3 / 4;
                        break;

                    case 12:
                        if (timer == 0)
                            GameApp.playSfx(1, 13);
                        if (timer >= 2)
                            deactivate();
                        break;
                }
                break;

            case 103:
                // Bouncing throw with gravity 192. When its bottom passes the ground it is put
                // back on the ground and rebounds at 8/10 of its speed, so 1000 becomes -800.
                velocityY += 192;
                if (bottom > groundYChecked(worldX)) {
                    velocityY = -velocityY * 8 / 10;
                    setPosition(worldX, groundYChecked(worldX) - halfHeight);
                }
                if (!inCameraRange(this))
                    deactivate();
                break;

            case 107:
            case 108:
                // 38-tick cycle: outside ticks 4-33 the speed changes by one scaled unit a tick
                // one way, and during ticks 15-22 the other way; 109 to 111 use the opposite
                // signs.
                if (timer > 3 && timer < 34) {
                    if (FixedMath.inRange(15, timer, 22))
                        velocityY += FixedMath.toFixed(1) * 3 / 4;
                } else {
                    velocityY -= FixedMath.toFixed(1) * 3 / 4;
                }
                inx %= 38;
                break;

            case 109:
            case 110:
            case 111:
                if (timer > 3 && timer < 34) {
                    if (FixedMath.inRange(15, timer, 22))
                        velocityY -= FixedMath.toFixed(1) * 3 / 4;
                } else {
                    velocityY += FixedMath.toFixed(1) * 3 / 4;
                }
                inx %= 38;
                break;

            case 112:
                velocityY += 192;
                break;

            case 113:
            case 114:
            case 115:
                velocityY = -768;
                // Freed once its left edge passes cameraX. Otherwise it wraps by 256 (scaled) when
                // its bottom reaches the window's top edge; 116 and 117 wrap at the bottom edge,
                // cameraY + 36864.
                if (left < cameraX) {
                    deactivate();
                } else if (bottom <= cameraY) {
                    setPosition(worldX, worldY + FixedMath.toFixed(256) * 3 / 4);
                }
                break;

            case 116:
            case 117:
                velocityX = 0;
                velocityY = 768;
                if (left < cameraX) {
                    deactivate();
                } else if (top >= cameraY + 36864) {
                    setPosition(worldX, worldY - FixedMath.toFixed(256) * 3 / 4);
                }
                break;

            case 118:
            case 119:
                // Moves at variant * 192 for ticks 0-20 and stands for 21-23; at inx 24 the cycle
                // restarts with the direction reversed. States 120 to 124 move 16 ticks of an
                // 18-tick cycle.
                velocityX = timer >= 21 ? 0 : variant * 192;
                if (inx == 24) {
                    inx = 0;
                    variant = -variant;
                }
                break;

            case 120:
            case 121:
            case 122:
            case 123:
            case 124:
                velocityX = timer >= 16 ? 0 : variant * 192;
                if (inx == 18) {
                    inx = 0;
                    variant = -variant;
                }
                break;
        }
        // Common step: moves every state except those whose branch cleared move, objects of type
        // 5, and states 71 and 72, which move themselves.
        if (move & (type != 5 && state != 71 && state != 72))
            moveByVelocity();
        timer = inx;
    }

    void render() {
        // inView comes from update(), so the drawing follows the last update() call.
        if(!inView){
            return;
        }
        switch (state) {
            case 1:
                // Cycles frames 127, 124, 125, 126 from tick 0.
                drawFrame(124 + (timer + 3 & 3));
                break;

            case 2:
                if (subState == 0) {
                    drawFrame(159 + (timer >> 1 & 1));
                    break;
                }
                // Shows 161 for ticks 0-3 and 163 afterwards. After tick 20 it also draws tile 121
                // midway between its x and the player's, 18 units up, through drawTile, so visible
                // does not hide it.
                drawFrame(timer < 4 ? 161 + (timer >> 2) : 163);
                if (timer > 20)
                    GameApp.drawTile(GameApp.screenGraphics, 121, (FixedMath.toInt(worldX + player.worldX) >> 1) - screenOffsetX, FixedMath.toInt(worldY) - screenOffsetY - 18, 0, Graphics.HCENTER | Graphics.VCENTER);
                break;

            case 3:
                drawFrame(128);
                break;

            case 4:
                drawFrame(129);
                break;

            case 5:
                drawFrame(130);
                break;

            case 6:
                drawFrame(131);
                break;

            case 7:
                drawFrame(132);
                break;

            case 8:
                drawFrame(42);
                break;

            case 9:
                drawFrame(43);
                break;

            case 10:
                drawFrame(timer != 0 ? 41 : 40);
                break;

            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
                // Ticks 0-2 show 166, 167, 166; later ticks fall through to the next rule, frame
                // 50 + state - 13, so state 15 draws 52.
                if (timer < 3) {
                    drawFrame(timer != 1 ? 166 : 167);
                    break;
                }

            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                drawFrame(50 + (state - 13));
                break;

            case 32:
                drawFrame(28);
                break;

            case 33:
                drawFrame(83);
                break;

            case 34:
                drawFrame(29);
                break;

            case 35:
                drawFrame(84);
                break;

            case 36:
                drawFrame(30);
                break;

            case 37:
                drawFrame(36);
                break;

            case 38:
                drawFrame(31);
                break;

            case 39:
                drawFrame(37);
                break;

            case 40:
                drawFrame(32);
                break;

            case 41:
                drawFrame(48);
                break;

            case 42:
                drawFrame(35);
                break;

            case 43:
                drawFrame(33);
                break;

            case 44:
                drawFrame(33);
                break;

            case 45:
                drawFrame(34);
                break;

            case 46:
                drawFrame(85);
                break;

            case 47:
                drawFrame(38);
                break;

            case 48:
                drawFrame(124);
                break;

            case 49:
                drawFrame(133);
                break;

            case 50:
                drawFrame(82);
                break;

            case 51:
                drawFrame(39);
                break;

            case 52:
                drawFrame(44);
                break;

            case 53:
                drawFrame(45);
                break;

            case 54:
                drawFrame(46);
                break;

            case 55:
                drawFrame(47);
                break;

            case 56:
                if (timer < 3) {
                    drawFrame(timer != 1 ? 166 : 167);
                } else {
                    drawFrame(69 + stage / 4 + (stage == 31 && timer >= 32 ? 1 : 0));
                }
                break;

            case 58:
                drawFrame(engaged || health == 1 ? 79 : 78);
                break;

            case 59:
                drawFrame(engaged || health == 1 ? 81 : 80);
                break;

            case 60:
                if (subState == 1)
                    drawFrame(timer == 2 ? 167 : 166);
                else
                    drawFrame(86 + (timer & 1));
                break;

            case 61:
                if (subState == 1)
                    drawFrame(timer == 2 ? 167 : 166);
                else
                    drawFrame(88);
                break;

            case 62:
                drawFrame(89);
                break;

            case 63:
                drawFrame(168 + (timer >> 1) % 3);
                break;

            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
                drawFrame(171 + timer % 3);
                break;

            case 70:
                // (2 - health << 1) parses as (2 - health) << 1: health 2 adds 0 and health 1 adds
                // 2, moving to the next frame pair. The two walk frames alternate every 10 ticks.
                drawFrame(subState != 0 ? 174 : 90 + (timer / 10 & 1) + (2 - health << 1));
                break;

            case 71:
            case 72:
                // Grounded: 94 and 95 alternate every 10 ticks. Airborne: 176 with negative
                // velocityY, 177 otherwise. The health offset is added in both cases, and subState
                // 1 shows 175 with no offset.
                drawFrame(subState != 0 ? 175 : (grounded ? 94 + (timer / 10 & 1) : velocityY >= 0 ? 177 : 176) + (2 - health << 1));
                break;

            case 73:
                drawFrame(subState != 0 ? 100 : 98 + (timer & 1));
                break;

            case 74:
            case 75:
                drawFrame(subState != 0 ? 103 : 101 + (timer & 1));
                break;

            case 76:
                drawFrame(subState != 0 ? 109 : 107 + (timer / 10 & 1));
                break;

            case 77:
                if (subState == 0) {
                    drawFrame(113 + (timer & 3));
                    drawFrame(110 + (timer & 1));
                } else {
                    drawFrame(112);
                }
                break;

            case 78:
                // timer & 0x1f above 26 (ticks 27-31 of every 32) shows 182; otherwise 180 and 181
                // alternate.
                drawFrame(subState != 0 ? 183 : (timer & 0x1f) > 26 ? 182 : 180 + (timer & 1));
                break;

            case 79:
            case 80:
                drawFrame(subState != 0 ? 187 : velocityY >= 0 ? 185 + (timer & 1) : 184);
                break;

            case 81:
                if (subState == 0)
                    drawFrame(velocityY >= 0 ? 118 : 117);
                else
                    drawFrame(119);
                break;

            case 82:
            case 83:
            case 84:
                drawFrame(subState != 0 ? 188 : 188 + (timer / 3 & 3));
                break;

            case 85:
                drawFrame(subState != 0 ? 120 : 49);
                break;

            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98:
            case 99:
                drawFrame(subState != 1 ? 104 + (timer >> 2 & 1) : 106);
                break;

            case 100:
            case 101:
                switch (subState) {
                    case 0:
                        // Each lost health point moves to a set six frames later, so health 1 in
                        // subState 0 cycles frames 211-214.
                        drawFrame(205 + (2 - health) * 6 + timer % 4);
                        break;

                    case 1:
                        drawFrame(217 + timer % 3);
                        break;

                    case 2:
                        drawFrame(207 + (2 - health) * 6);
                        break;

                    case 3:
                        drawFrame(209 + (2 - health) * 6 + timer / 4 % 2);
                        break;
                }
                break;

            case 102:
                switch (subState) {
                    case 6:
                    case 8:
                        // The boss is drawn with drawTile rather than drawFrame, so visible does
                        // not hide it. The body goes at +3 in y and the head at -15, with the head
                        // set (220, or 228 while variant > 0) offset by stage / 4.
                        GameApp.drawTile(GameApp.screenGraphics, 236 + (timer >> 2 & 1), FixedMath.toInt(worldX) - screenOffsetX, FixedMath.toInt(worldY) - screenOffsetY + 3, facingLeft ? 0 : 2, Graphics.HCENTER | Graphics.VCENTER);
                        GameApp.drawTile(GameApp.screenGraphics, (variant <= 0 ? 220 : 228) + stage / 4, FixedMath.toInt(worldX) - screenOffsetX, FixedMath.toInt(worldY) - screenOffsetY - 15, facingLeft ? 0 : 2, Graphics.HCENTER | Graphics.VCENTER);
                        break;

                    case 7:
                    case 9:
                        GameApp.drawTile(GameApp.screenGraphics, timer >= 20 ? 239 : 238, FixedMath.toInt(worldX) - screenOffsetX, FixedMath.toInt(worldY) - screenOffsetY + 3, facingLeft ? 0 : 2, Graphics.HCENTER | Graphics.VCENTER);
                        GameApp.drawTile(GameApp.screenGraphics, (variant <= 0 ? 220 : 228) + stage / 4, FixedMath.toInt(worldX) - screenOffsetX, FixedMath.toInt(worldY) - screenOffsetY - 15, facingLeft ? 0 : 2, Graphics.HCENTER | Graphics.VCENTER);
                        // An effect frame at (+12, -12) cycles with GameApp.frameCount and
                        // switches to 244-247 from tick 6.
                        GameApp.drawTile(GameApp.screenGraphics, (timer >= 6 ? 244 : 240) + (GameApp.frameCount & 3), (FixedMath.toInt(worldX) - screenOffsetX) + 12, FixedMath.toInt(worldY) - screenOffsetY - 12, facingLeft ? 0 : 2, Graphics.HCENTER | Graphics.VCENTER);
                        break;

                    case 10:
                        if (stage != 31 && (stage != 27 || ((player.collectedKeys | GameApp.starMask) & 0xfffffff) == 0xfffffff)) {
                            // The +1 head part is skipped on stage 31 and on stage 27 while the 28
                            // bits are incomplete. The two head parts sit at y offsets 9 - 6 *
                            // timer and -15 + 6 * timer, which meet at timer 2.
                            GameApp.drawTile(GameApp.screenGraphics, (variant <= 0 ? 220 : 228) + stage / 4 + 1, FixedMath.toInt(worldX) - screenOffsetX, (FixedMath.toInt(worldY) - screenOffsetY) + (12 - timer * 8) * 3 / 4, facingLeft ? 0 : 2, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        GameApp.drawTile(GameApp.screenGraphics, 236 + (timer >> 2 & 1), FixedMath.toInt(worldX) - screenOffsetX, FixedMath.toInt(worldY) - screenOffsetY + 3, facingLeft ? 0 : 2, Graphics.HCENTER | Graphics.VCENTER);
                        GameApp.drawTile(GameApp.screenGraphics, (variant <= 0 ? 220 : 228) + stage / 4, FixedMath.toInt(worldX) - screenOffsetX, (FixedMath.toInt(worldY) - screenOffsetY) - (20 - timer * 8) * 3 / 4, facingLeft ? 0 : 2, Graphics.HCENTER | Graphics.VCENTER);
                        break;

                    case 11:
                        GameApp.drawTile(GameApp.screenGraphics, 236 + (timer >> 2 & 1), FixedMath.toInt(worldX) - screenOffsetX, FixedMath.toInt(worldY + 32) - screenOffsetY, facingLeft ? 0 : 2, Graphics.HCENTER | Graphics.VCENTER);
                        GameApp.drawTile(GameApp.screenGraphics, (variant <= 0 ? 220 : 228) + stage / 4 + 1, FixedMath.toInt(worldX) - screenOffsetX, FixedMath.toInt(worldY) - screenOffsetY - 15, facingLeft ? 0 : 2, Graphics.HCENTER | Graphics.VCENTER);
                        break;

                    case 12:
                        drawFrame(248 + (timer & 1));
                        break;
                }
                break;

            case 103:
                drawFrame(244 + (GameApp.frameCount & 3));
                break;

            case 104:
                drawFrame(164);
                break;

            case 105:
                drawFrame(165);
                break;

            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
            case 116:
            case 117:
            case 118:
            case 119:
            case 120:
            case 121:
            case 122:
            case 123:
            case 124:
                // These states take their frame from the terrain: 192 plus column 3 of the block
                // under worldX.
                drawFrame(192 + blockFrameAt(worldX));
                break;

            case 115:
                // Draws frame 194 twice, 32 (scaled) on each side of worldX, by shifting worldX
                // and then moving it back by the first step.
                worldX -= FixedMath.toFixed(32) * 3 / 4;
                drawFrame(194);
                worldX += FixedMath.toFixed(64) * 3 / 4;
                drawFrame(194);
                worldX -= FixedMath.toFixed(32) * 3 / 4;
                break;
        }

    }

    /**
     * Box test in which touching edges count; only the other object's collidable flag is checked.
     */
    boolean overlaps(Enemy enemy) {
        return enemy.collidable && left <= enemy.right && right >= enemy.left && top <= enemy.bottom && bottom >= enemy.top;
    }

    void moveByVelocity() {
        setPosition(worldX + velocityX, worldY + velocityY);
    }

    /**
     * Marks the slot free for the spawn helpers; other fields keep their values until the next
     * setType().
     */
    void deactivate() {
        state = 125;
        visible = engaged = false;
        gone = true;
        collidable = false;
    }

    /**
     * Returns 0 when either edge stands on a block of mode 19 or above. Otherwise a probe starts
     * 1536 less than bottom and moves by another -1536 while the ground under both edges has
     * smaller y than the probe. When the two edges then agree the result is 0; otherwise it is 1
     * if only the right edge's ground is past the probe, -1 if only the left's.
     */
    int turnDirection() {
        if (groundMode(FixedMath.fixedToUnit(left)) >= 19 || groundMode(FixedMath.fixedToUnit(right)) >= 19)
            return 0;
        int leftGround = groundYChecked(left);
        int rightGround = groundYChecked(right);
        int probeY = bottom - 1536;
        int leftAbove;
        int rightAbove;
        // Raise the probe until one side's ground is no longer above it.
        while (true) {
            leftAbove = leftGround < probeY ? 1 : 0;
            rightAbove = rightGround < probeY ? 1 : 0;
            if (leftAbove == 0 || rightAbove == 0)
                break;
            probeY -= 1536;
        }
        // Example: left ground at bottom and right ground 4000 less than bottom give 0 and 1 at
        // the first probe, so the result is 1.
        if (leftAbove == rightAbove)
            return 0;
        return leftAbove == 0 ? 1 : -1;
    }

    int groundFlags() {
        // Bit 1 means the ground under the left edge is at or before bottom, bit 2 the same for
        // the right edge; gaps (Integer.MAX_VALUE) never count.
        return (groundYChecked(left) > bottom ? 0 : 1) | (groundYChecked(right) > bottom ? 0 : 2);
    }

    void setPhase(int phase) {
        // Callers inside update() also set inx = 0, because update() overwrites timer when it
        // ends.
        subState = phase;
        timer = 0;
    }

    void drawFrame(int frame) {
        if (!visible)
            return;
        // Uses drawTile transform 0 when facingLeft and 2 otherwise, anchored at the frame's
        // centre.
        GameApp.drawTile(GameApp.screenGraphics, frame, FixedMath.toInt(worldX) - screenOffsetX, FixedMath.toInt(worldY) - screenOffsetY, facingLeft ? 0 : 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    void reverse() {
        // subState 1 is the phase that fallStep() acts on. The method also flips facing, stops
        // collisions and pushes +768 in x when now facingLeft, -768 otherwise.
        subState = 1;
        timer = 0;
        collidable = false;
        facingLeft = !facingLeft;
        velocityX = facingLeft ? 768 : -768;
        velocityY = 576;
    }

    void checkCollisions(Enemy[] pool) {
        // Applies this object's hits to a pool, scanning slots 191 down to 0 and reacting only to
        // overlapping objects of type 4, 5 or 7. A handled hit ends the scan and frees this
        // object. A hit on state 62 or 64-69 only reverses this object and stops, and a low hit on
        // state 102 reverses it and keeps scanning.
        if (!collidable)
            return;
        // pool must have at least 192 entries, the pool size used by loadStage().
        for (int idx = 191; idx >= 0; idx--) {
            Enemy enemy = pool[idx];
            if ((enemy.type != 4 && enemy.type != 5 && enemy.type != 7) || !overlaps(enemy))
                continue;

            switch (enemy.type) {
                case 4:
                    // Type 4 is ignored during this object's first two ticks; after that it
                    // becomes an attack state.
                    if (timer < 2) {
                        continue;
                    }
                    enemy.setType(attackType(attackKind), enemy.worldX, enemy.worldY, false);
                    reverse();
                    break;

                case 5:
                    // Type 5 loses one health per hit and becomes engaged when health reaches 0,
                    // after which later hits pass over it.
                    if (enemy.engaged) {
                        continue;
                    }
                    enemy.health--;
                    enemy.engaged = enemy.health == 0;
                    break;

                case 7:
                    // Invisible targets and states 63 and 103 are passed over.
                    if (!enemy.visible || enemy.state == 63 || enemy.state == 103) {
                        continue;
                    }
                    if (enemy.state == 62 || FixedMath.inRange(64, enemy.state, 69)) {
                        reverse();
                        return;
                    }
                    // State 102 is hurt only when this object's worldY is more than 8 (scaled)
                    // less than the boss's.
                    if (enemy.state == 102 && enemy.worldY - worldY <= FixedMath.toFixed(8) * 3 / 4) {
                        reverse();
                        continue;
                    }
                    // A lethal hit scores the target's scoreIndex and knocks it into subState 1
                    // with a push set by this object's facing. State 102 enters defeat phase 10
                    // instead, and 100 or 101 record in variant which side the player was on (0
                    // when the player's x is smaller).
                    if (--enemy.health <= 0) {
                        player.addScore(scoreValues[enemy.scoreIndex]);
                        enemy.subState = 1;
                        enemy.engaged = true;
                        enemy.collidable = false;
                        if (enemy.state == 102) {
                            enemy.setPhase(10);
                        } else {
                            enemy.velocityX = facingLeft ? 960 : -960;
                            enemy.velocityY = -3072;
                        }
                        if (enemy.state == 100 || enemy.state == 101) {
                            enemy.variant = player.worldX < enemy.worldX ? 0 : 1;
                        }
                        break;
                    }
                    // Non-lethal: a grounded 71 bounces off when the player's x is not past this
                    // object's, states 100 to 102 get a 3-tick variant countdown, and a fixed
                    // score is added.
                    if (enemy.state == 71 && enemy.grounded && player.worldX <= worldX) {
                        enemy.bounceOff();
                    }
                    if (enemy.state == 100 || enemy.state == 101 || enemy.state == 102) {
                        enemy.variant = 3;
                    }
                    player.addScore(scoreValues[enemy.state == 102 ? 4 : 2]);
                    GameApp.playSfx(1, 23);
                    break;

                default:
                    break;
            }

            // Reached by every case that breaks, type 4 after reverse() included: the hit uses up
            // this object.
            deactivate();
            return;
        }

    }

    boolean fallStep(boolean keepX) {
        // Only subState 1, the knocked-away phase, falls. With keepX false, horizontal motion
        // stops; with it true, it is kept.
        if (subState != 1) {
            return false;
        }
        if (!keepX) {
            velocityX = 0;
        }
        velocityY += 768;
        return true;
    }

    void bounceOff() {
        // Leaves the ground with -4608 in y; the x push when facingLeft is larger than the
        // opposite push.
        grounded = false;
        velocityX = facingLeft ? FixedMath.toFixed(69) * 3 / 4 >> 2 : -(FixedMath.toFixed(27) * 3 / 4 >> 2);
        velocityY = -4608;
    }

    int addHealth(int amount) {
        // Clamped to 0..32767, so health 10 with amount -15 gives 0.
        health += amount;
        if (health < 0)
            health = 0;
        else if (health > 32767)
            health = 32767;
        return health;
    }

    boolean timeoutElapsed(int millis) {
        visible = true;
        // Waits until timer exceeds millis / 70 ticks, then becomes state 10. visible is set on
        // every call, even before the timeout.
        if (timer > millis / 70) {
            setType(10, worldX, bottom, false);
            // engaged is set again because setType() clears it and update() ignores objects that
            // are not engaged.
            engaged = true;
            return true;
        } else {
            return false;
        }
    }

}
