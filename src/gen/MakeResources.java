import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Writes the resources the game reads: /f1 ... /f7, /logos.png and one /<name>.mid for each sound
 * name in WBoy.startApp. The art is placeholder art (plain rectangles, one colour an image) and the
 * music is silent. The build runs it:  java src/gen/MakeResources.java <WBoy.java> <output folder>
 *
 * Each /fN is a run of entries, each a 16-bit little-endian length and that many bytes; see
 * GameEngine.openResource, readBytes and readImage.
 */
public class MakeResources {

    // Image colours. Objects facing the other way use the image after theirs, in the same colour.
    static final int BAR = 0x202060, DIGITS = 0xffffff, FONT = 0xffff00, UI = 0x4060c0, ACCENT = 0xff8000,
            PLAYER = 0xffd040, ITEMS = 0xff40a0, EFFECTS = 0xf0f0f0, ENEMIES = 0xc00000, BOSS = 0x800080,
            PLATFORMS = 0x8b5a2b, SPARE = 0x808080;

    // images[0][0..14]: score bar, digits, three 8 x 8 fonts, digits, UI, accent, spare, 9 and 10
    // (drawn unscaled, unused), player facing right and left, spare.
    static final int[][] F1 = {
            {168, 12, BAR}, {80, 8, DIGITS}, {128, 16, FONT}, {128, 16, DIGITS}, {128, 16, ACCENT},
            {80, 8, DIGITS}, {96, 96, UI}, {96, 96, ACCENT}, {8, 8, SPARE}, {8, 8, SPARE}, {8, 8, SPARE},
            {96, 96, PLAYER}, {96, 96, PLAYER}, {8, 8, SPARE}, {8, 8, SPARE}};
    // images[0][15..20]: items, effects (puffs, score pop-ups, fairies, the axe), spare.
    static final int[][] F2 = {
            {96, 96, ITEMS}, {96, 96, ITEMS}, {96, 96, EFFECTS}, {96, 96, EFFECTS}, {8, 8, SPARE}, {8, 8, SPARE}};
    // images[0][21..27], loaded for a game: enemies, the boss, platforms and the springboard, spare.
    static final int[][] F3 = {
            {96, 96, ENEMIES}, {96, 96, ENEMIES}, {96, 96, BOSS}, {96, 96, BOSS}, {96, 96, PLATFORMS},
            {96, 96, PLATFORMS}, {8, 8, SPARE}};
    // images[2][0..12], the menus: sprites 250-262, each drawn whole.
    static final int[][] F4 = {
            {84, 40, 0xffffff}, {12, 12, ACCENT}, {16, 16, PLAYER}, {16, 16, PLAYER}, {16, 16, PLAYER},
            {16, 16, PLAYER}, {16, 16, ITEMS}, {16, 16, ENEMIES}, {16, 16, ENEMIES}, {16, 16, ENEMIES},
            {16, 16, ENEMIES}, {16, 16, ITEMS}, {156, 8, UI}};
    // images[1][0..3]: tile sheets of 16 x 16 tiles of 6 x 6 px, sky above and ground from tile 128
    // on; then the overlay sheet.
    static final int[][] SHEETS = {
            {0x70b0ff, 0x208020}, {0x60c0c0, 0xa08040}, {0xffb070, 0x806040}, {0x404080, 0x606060}};
    static final int SKY = 0, GROUND = 128;

    // One byte per level: its tile sheet.
    static final int[] BACKGROUND_IMAGES = {
            0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3};

    // Block kinds: background layer, overlay layer, ground flags (bit 3 = first quarter), style.
    static final int[] TILE_ATTRS = {
            0, 0, 15, 0, // 0: flat ground
            1, 0, 9, 0}; // 1: ground in the first and last quarter, a pit between

    // States: from, to, then half width, half height (stored x 4/3), flags (1 collidable, 2 on the
    // ground, 4 hidden, 8 faces right), type, wake distance (cells), score index, health, variant.
    static final int[][] STATES = {
            {0, 0, 8, 16, 3, 0, 0, 0, 0, 0}, // the player
            {1, 1, 6, 6, 0, 0, 0, 0, 0, 0}, // the thrown axe
            {2, 2, 8, 16, 6, 2, 40, 0, 0, 0}, // the ending figure
            {3, 9, 8, 8, 0, 0, 0, 0, 0, 0},
            {10, 30, 8, 8, 0, 0, 40, 0, 0, 0}, // puffs and score pop-ups
            {31, 44, 8, 8, 3, 3, 20, 3, 8, 0}, // fruit
            {45, 49, 8, 8, 3, 3, 20, 5, 0, 0}, // skateboard, milk, axe
            {50, 51, 8, 8, 3, 3, 20, 7, 0, 0}, // key
            {52, 55, 8, 8, 3, 3, 20, 6, 0, 0}, // hidden bonus, extra life
            {56, 56, 8, 12, 1, 3, 60, 11, 0, 0}, // the doll
            {57, 57, 8, 8, 5, 4, 0, 0, 0, 0}, // hidden trigger
            {58, 59, 8, 8, 3, 5, 0, 0, 1, 0}, // eggs
            {60, 61, 8, 8, 0, 0, 0, 9, 0, 0}, // fairies
            {62, 63, 8, 8, 3, 7, 40, 3, 1, 0}, // rock, fire
            {64, 69, 8, 8, 3, 7, 40, 4, 1, -2}, // rollers
            {70, 72, 8, 8, 3, 7, 40, 4, 2, 0},
            {73, 81, 8, 8, 3, 7, 40, 4, 1, 0},
            {82, 84, 8, 12, 3, 7, 30, 4, 1, -2}, // walkers
            {85, 85, 8, 8, 3, 7, 40, 4, 1, 0},
            {86, 98, 8, 8, 3, 7, 40, 4, 1, 8},
            {99, 99, 8, 8, 3, 7, 40, 4, 1, 0},
            {100, 101, 8, 8, 3, 7, 40, 4, 2, 0},
            {102, 102, 16, 8, 3, 7, 8, 9, 8, 0}, // the boss, woken at the screen where the camera stops
            {103, 103, 4, 4, 1, 7, 40, 0, 1, 0}, // its shots
            {104, 105, 8, 4, 3, 8, 40, 0, 0, 0}, // springboard
            {106, 117, 16, 4, 1, 9, 40, 0, 0, 0}, // platforms
            {118, 124, 16, 4, 1, 9, 40, 0, 0, 2},
            {125, 125, 0, 0, 0, 0, 0, 0, 0, 0}}; // a free slot

    // What an egg gives in each quarter of the map, per level (see Enemy.pickFrame).
    static final int[] STAGE_ITEMS = {
            0, 6, 5, 7, 2, 4, 1, 3, 3, 0, 6, 5, 1, 2, 7, 4, 0, 6, 5, 7, 2, 4, 1, 3, 3, 0, 6, 5, 1, 2, 7, 4,
            0, 6, 5, 7, 2, 4, 1, 3, 3, 0, 6, 5, 1, 2, 7, 4, 0, 6, 5, 7, 2, 4, 1, 3, 3, 0, 6, 5, 1, 2, 7, 4,
            0, 6, 5, 7, 2, 4, 1, 3, 3, 0, 6, 5, 1, 2, 7, 4, 0, 6, 5, 7, 2, 4, 1, 3, 3, 0, 6, 5, 1, 2, 7, 4,
            0, 6, 5, 7, 2, 4, 1, 3, 3, 0, 6, 5, 1, 2, 7, 4, 0, 6, 5, 7, 2, 4, 1, 3, 3, 0, 6, 5, 1, 2, 7, 4};

    // Sprites: from, to, then image set, image, x, y, width, height (set 0 images other than 9 and
    // 10 are drawn at 3/4; a width of 0 draws the whole image).
    static final int[][] SPRITES = {
            {0, 4, 0, 6, 0, 0, 8, 8}, // frame corners
            {5, 19, 0, 6, 0, 0, 12, 12}, // items-bar icons, lives
            {20, 27, 0, 6, 0, 0, 12, 16}, // round and area digits
            {28, 39, 0, 15, 0, 0, 16, 16}, // items
            {40, 43, 0, 17, 0, 0, 16, 16}, // puffs
            {44, 47, 0, 15, 0, 0, 16, 16},
            {48, 67, 0, 17, 0, 0, 20, 12}, // score pop-ups
            {68, 68, 0, 6, 0, 0, 12, 12},
            {69, 85, 0, 15, 0, 0, 16, 16}, // doll, eggs, key, items
            {86, 88, 0, 17, 0, 0, 16, 16}, // fairies
            {89, 123, 0, 21, 0, 0, 16, 16}, // enemies
            {124, 132, 0, 17, 0, 0, 8, 8}, // the axe
            {133, 134, 0, 11, 0, 0, 20, 8}, // the skateboard under the player
            {135, 158, 0, 11, 0, 0, 16, 32}, // the player
            {159, 163, 0, 21, 0, 0, 16, 32}, // the ending figure
            {164, 165, 0, 25, 0, 0, 16, 8}, // springboard
            {166, 167, 0, 17, 0, 0, 16, 16},
            {168, 187, 0, 21, 0, 0, 16, 16},
            {188, 191, 0, 21, 0, 0, 16, 24}, // walkers
            {192, 197, 0, 25, 0, 0, 32, 8}, // platforms
            {198, 199, 0, 6, 0, 0, 48, 16}, // round and area labels
            {200, 201, 0, 7, 0, 0, 8, 16}, // page frames, menu cursor
            {202, 202, 0, 6, 0, 0, 96, 24},
            {203, 203, 0, 7, 0, 0, 104, 64},
            {204, 204, 0, 6, 0, 0, 96, 64},
            {205, 219, 0, 21, 0, 0, 16, 16},
            {220, 239, 0, 23, 0, 0, 32, 24}, // the boss
            {240, 247, 0, 23, 0, 0, 12, 12}, // its shots
            {248, 249, 0, 23, 0, 0, 32, 24},
            {250, 250, 2, 0, 0, 0, 0, 0}, {251, 251, 2, 1, 0, 0, 0, 0}, {252, 252, 2, 2, 0, 0, 0, 0}, // menus
            {253, 253, 2, 3, 0, 0, 0, 0}, {254, 254, 2, 4, 0, 0, 0, 0}, {255, 255, 2, 5, 0, 0, 0, 0},
            {256, 256, 2, 6, 0, 0, 0, 0}, {257, 257, 2, 7, 0, 0, 0, 0}, {258, 258, 2, 8, 0, 0, 0, 0},
            {259, 259, 2, 9, 0, 0, 0, 0}, {260, 260, 2, 10, 0, 0, 0, 0}, {261, 261, 2, 11, 0, 0, 0, 0},
            {262, 262, 2, 12, 0, 0, 0, 0}};

    // Layout of each level: 0 for the first three of each group of four, 1 (the boss) for the fourth.
    static final int[] DIFFICULTY = {
            0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1};

    // Block kinds of the 64 blocks of each layout. Ground and camera steps are 0, but the camera
    // starts 4 cells down so that more ground shows.
    static final String[] BLOCKS = {
            "0000000010000000000000000000000000000000000000000000000000000000",
            "0000000000000000000000000000000000000000000000000000000000000000"};
    static final int CAMERA_START = 4;

    // Placed objects: state, x (6 px cells), y offset (3 px units, up is negative), group mask (-1 all).
    static final int[][] LAYOUT_0 = {
            {33, 24, 0, -1}, {58, 40, 0, -1}, {82, 72, 0, -1}, {62, 100, 0, -1}, {35, 112, 0, -1},
            {50, 160, 0, -1}, {104, 184, 0, -1}, {106, 210, -12, -1}, {37, 256, 0, -1}, {33, 320, 0, -1},
            {35, 384, 0, -1}, {37, 448, 0, -1}, {33, 512, 0, -1}, {35, 576, 0, -1}, {37, 640, 0, -1},
            {33, 704, 0, -1}, {35, 768, 0, -1}, {37, 832, 0, -1}, {33, 896, 0, -1}, {35, 960, 0, -1}};
    // The third object (slot 2) is where the boss leaves the doll.
    static final int[][] LAYOUT_1 = {
            {33, 24, 0, -1}, {35, 88, 0, -1}, {37, 152, 0, -1}, {33, 216, 0, -1}, {35, 280, 0, -1},
            {37, 344, 0, -1}, {33, 408, 0, -1}, {35, 472, 0, -1}, {37, 536, 0, -1}, {33, 600, 0, -1},
            {35, 664, 0, -1}, {37, 728, 0, -1}, {33, 792, 0, -1}, {35, 856, 0, -1}, {37, 920, 0, -1},
            {102, 1004, 0, -1}, {106, 1012, -12, -1}, {2, 1016, 0, 0xc0}};

    // Score indexes handed out in turn for stomps while the fairy walks with the player.
    static final int[] STOMP_SCORES = {4, 5, 6, 7, 8};

    // Half a sine wave, 0 ... 255 ..., for Enemy.cos.
    static final int[] COS_TABLE = {
            0, 25, 50, 74, 98, 120, 142, 162, 180, 197, 212, 225, 236, 244, 250, 254,
            255, 254, 250, 244, 236, 225, 212, 197, 180, 162, 142, 120, 98, 74, 50, 25};

    public static void main(String[] args) throws IOException {
        File out = new File(args[1]);
        out.mkdirs();
        write(new File(out, "f1"), images(F1));
        write(new File(out, "f2"), images(F2));
        write(new File(out, "f3"), images(F3));
        write(new File(out, "f4"), images(F4));

        ByteArrayOutputStream f5 = new ByteArrayOutputStream();
        for (int[] sheet : SHEETS) {
            entry(f5, png(96, 96, sheet[0], sheet[1]));
        }
        entry(f5, png(96, 96, 0, 0));
        write(new File(out, "f5"), f5.toByteArray());

        // Background layers: 40 rows of 16 tile numbers, ground from row 22; 0 flat, 1 with the pit.
        // Overlay layers: all 0, which draws nothing. Layers no block uses stay empty.
        ByteArrayOutputStream f6 = new ByteArrayOutputStream();
        entry(f6, layer(false));
        entry(f6, layer(true));
        for (int i = 2; i < 56; i++) {
            entry(f6, new byte[0]);
        }
        entry(f6, new byte[640]);
        for (int i = 1; i < 21; i++) {
            entry(f6, new byte[0]);
        }
        write(new File(out, "f6"), f6.toByteArray());

        ByteArrayOutputStream f7 = new ByteArrayOutputStream();
        entry(f7, bytes(BACKGROUND_IMAGES));
        entry(f7, bytes(TILE_ATTRS));
        entry(f7, rows(STATES, 126, 8));
        entry(f7, bytes(STAGE_ITEMS));
        entry(f7, rows(SPRITES, 263, 6));
        entry(f7, bytes(DIFFICULTY));
        for (int i = 0; i < 11; i++) {
            entry(f7, i < BLOCKS.length ? blocks(BLOCKS[i]) : new byte[0]);
        }
        int[][][] layouts = {LAYOUT_0, LAYOUT_1};
        for (int i = 0; i < 11; i++) {
            entry(f7, i < layouts.length ? objects(layouts[i]) : new byte[0]);
        }
        entry(f7, bytes(STOMP_SCORES));
        entry(f7, bytes(COS_TABLE));
        write(new File(out, "f7"), f7.toByteArray());

        write(new File(out, "logos.png"), png(64, 48, 0xc0c0c0, 0xc0c0c0));
        Matcher names = Pattern.compile("\"(\\w+)\"").matcher(soundNames(new File(args[0])));
        while (names.find()) {
            write(new File(out, names.group(1) + ".mid"), SILENT_MIDI);
        }
    }

    // A MIDI file with one track: a tempo of 120 beats a minute, and its end one second later.
    static final byte[] SILENT_MIDI = bytes(new int[]{
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 12,
            0x00, 0xff, 0x51, 0x03, 0x07, 0xa1, 0x20,
            0x81, 0x40, 0xff, 0x2f, 0x00});

    /** The string array that WBoy.startApp hands to SoundManager.loadSounds. */
    static String soundNames(File wboy) throws IOException {
        String source = new String(Files.readAllBytes(wboy.toPath()), "UTF-8");
        Matcher array = Pattern.compile("soundNames = \\{(.*?)\\};", Pattern.DOTALL).matcher(source);
        if (!array.find()) {
            throw new IOException("no sound names in " + wboy);
        }
        return array.group(1);
    }

    static byte[] images(int[][] images) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int[] image : images) {
            entry(out, png(image[0], image[1], image[2], image[2]));
        }
        return out.toByteArray();
    }

    /** A plain image; its lower half takes the second colour (the ground tiles of a sheet). */
    static byte[] png(int width, int height, int colour, int lowerColour) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(colour));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(lowerColour));
        g.fillRect(0, height / 2, width, height - height / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static byte[] layer(boolean pit) {
        byte[] layer = new byte[640];
        for (int row = 22; row < 40; row++) {
            for (int column = 0; column < 16; column++) {
                boolean inPit = pit && column >= 4 && column < 12;
                layer[row * 16 + column] = (byte) (inPit ? SKY : GROUND);
            }
        }
        return layer;
    }

    /** A table of count rows: each range row gives from, to, then the fields of the rows from..to. */
    static byte[] rows(int[][] ranges, int count, int fields) {
        byte[] table = new byte[count * fields];
        for (int[] range : ranges) {
            for (int row = range[0]; row <= range[1]; row++) {
                for (int field = 0; field < fields; field++) {
                    table[row * fields + field] = (byte) range[2 + field];
                }
            }
        }
        return table;
    }

    static byte[] blocks(String kinds) {
        byte[] table = new byte[64 * 3];
        for (int block = 0; block < 64; block++) {
            table[block * 3] = (byte) (kinds.charAt(block) - '0');
        }
        table[2] = CAMERA_START;
        return table;
    }

    static byte[] objects(int[][] layout) {
        byte[] table = new byte[layout.length * 5];
        for (int i = 0; i < layout.length; i++) {
            int[] object = layout[i];
            table[i * 5] = (byte) object[0];
            table[i * 5 + 1] = (byte) (object[1] >> 8);
            table[i * 5 + 2] = (byte) object[1];
            table[i * 5 + 3] = (byte) object[2];
            table[i * 5 + 4] = (byte) object[3];
        }
        return table;
    }

    static byte[] bytes(int[] values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    static void entry(ByteArrayOutputStream out, byte[] data) {
        out.write(data.length & 0xff);
        out.write(data.length >> 8);
        out.write(data, 0, data.length);
    }

    static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
