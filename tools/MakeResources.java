/*
 * Builds each resource file in memory through a DataOutputStream over a ByteArrayOutputStream,
 * then hands the bytes to save. Text and font come from STRINGS and GLYPHS, images are PNGs drawn
 * with BufferedImage and ImageIO, data.bin holds trigonometric tables rounded to bytes, and
 * levels.bin is built from TRACKS. landingY serves both the tile art and level, so painted
 * surfaces match the heights a track climbs. Each write method reads only the static tables, so
 * main's order does not change any file.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the MIDlet's resource files (text.dat, font.font, images.bin, data.bin, levels.bin) into
 * src/main/resources. Not run by the build: run it by hand with `java tools/MakeResources.java`
 * after changing it. Art is blank placeholders, one colour a kind; the font's glyphs are real.
 */
public class MakeResources {
    /**
     * A relative path, so the tool must be run from the project root.
     */
    static final String OUT = "src/main/resources/";

    /**
     * A string's position here is its index in text.dat, and StartTest expects exactly 114;
     * inserting one shifts every later index.
     */
    static final String[] STRINGS = {
        "ROOKIE CUP", "AMATEUR CUP", "PRO CUP", "MASTER CUP",
        "START", "FINISH", "PLATFORM", "MUD", "LOOP",
        "BACK", "TEST RIDE", "SAVE", "LOAD", "INSERT COLUMN", "DELETE COLUMN",
        "COPY COLUMNS", "PASTE", "NEW LEVEL", "HELP", "EXIT EDITOR",
        "CAN'T START A RANGE INSIDE A LOOP", "CAN'T END OR PASTE INSIDE A LOOP",
        "THE RANGE WOULD RUN PAST COLUMN 300", "CAN'T INSERT INSIDE A LOOP", "THE LEVEL IS FULL",
        "TILE ", "SELECT", " EMPTY", "START X ", "END X ", "PASTE AT X ", "NOTHING COPIED",
        "LAY PIECES", "SET END POINT",
        "ARROWS: MOVE\n5: PLACE TILE\n* #: CHANGE TILE\nRIGHT SOFT KEY: SELECT, 5 REMOVES\nLEFT SOFT KEY: MENU",
        "PLACE A START FIRST", "PLACE A FINISH FIRST", "THE FINISH IS LEFT OF THE START",
        "CUP WON!\nNEXT CUP UNLOCKED", "CUP LOST.\nTRY AGAIN",
        "CHALLENGE", "EDITOR", "RECORDS", "SETTINGS", "EXIT",
        "VIBRATION ON", "VIBRATION OFF", "SOUND ON", "SOUND OFF",
        "GO!", "PRESS A KEY", "CHOOSE A CUP", "BACK", "OK", "CHOOSE A TRACK",
        "SCORE ", "ENTER YOUR NAME", "YOUR NAME", "NAME", "POS", "PTS", "-",
        "RESUME", "RESTART RACE", "QUIT RACE",
        "SANDPIT", "FOREST", "QUARRY", "VALLEY",
        "RIGHT: GAS\nLEFT: BRAKE\nUP: NOSE UP\nDOWN: NOSE DOWN\nSOFT KEYS: PAUSE\n"
            + "JUMPS AND FLIPS PAY A BONUS WHEN YOU LAND ON YOUR WHEELS. 3 LAPS: 15, 10 AND 5 POINTS.",
        "DUNES", "RIDGE", "CANYON", "MARSH", "CLIFFS",
        "RAPIDS", "MOUNTAIN", "GORGE", "SWAMP", "MESA",
        "VOLCANO", "GLACIER", "JUNGLE", "DESERT", "ARENA",
        "LOCKED", "YES", "NO", "RESET PROGRESS", "YES, RESET", "CONTINUE", "NEW GAME", "MENU",
        "START NEW", "A NEW CHAMPIONSHIP ERASES THE SAVED ONE.", "RESET ALL PROGRESS AND RECORDS?",
        "CHAMPIONSHIP", "CHAMPION!", "FINAL CUP LOST.\nTRY AGAIN", "NO RECORD: ONLY A WINNER SETS ONE",
        "RESTART CUP", "OTHER TRACK", "NAME", "SCORE", "RECORD WAS ", "RECORD TO BEAT ",
        "PLACE ", "SCORE ", "YES, RESTART", "RESTARTING THE CUP LOSES ITS POINTS.",
        "NEW RECORD!", "WELL DONE!", "PROGRESS CAN'T BE SAVED: NOT ENOUGH STORAGE", "LEVEL SAVED",
    };

    // Five rows a glyph, glyphs split by '|', '#' a pixel; the characters in the same order.
    static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,!?:-'()/<>+%*#";
    /**
     * Row r of every glyph is GLYPHS[r]; split at '|', it gives one cell for each character of
     * CHARS, and a cell's length is that glyph's width. M is '#...#' (5 wide), N is '#..#' (4
     * wide) and '.' is one column. No cell may be wider than the frame width of 5.
     */
    static final String[] GLYPHS = {
        ".#.|##.|.##|##.|###|###|.##|#.#|###|..#|#.#|#..|#...#|#..#|.#.|##.|.#.|##.|.##|###|#.#|#.#|#...#|#.#|#.#|###"
            + "|.#.|.#.|##.|##.|#.#|###|.##|###|.#.|.#.|.|.|#|##.|.|...|#|.#|#.|..#|..#|#..|...|#.#|...|#.#",
        "#.#|#.#|#..|#.#|#..|#..|#..|#.#|.#.|..#|#.#|#..|##.##|##.#|#.#|#.#|#.#|#.#|#..|.#.|#.#|#.#|#...#|#.#|#.#|..#"
            + "|#.#|##.|..#|..#|#.#|#..|#..|..#|#.#|#.#|.|.|#|..#|#|...|#|#.|.#|..#|.#.|.#.|.#.|..#|#.#|###",
        "###|##.|#..|#.#|##.|##.|#.#|###|.#.|..#|##.|#..|#.#.#|#.##|#.#|##.|#.#|##.|.#.|.#.|#.#|#.#|#.#.#|.#.|.#.|.#."
            + "|#.#|.#.|.#.|.#.|###|##.|##.|.#.|.#.|.##|.|.|#|.#.|.|###|.|#.|.#|.#.|#..|..#|###|.#.|.#.|#.#",
        "#.#|#.#|#..|#.#|#..|#..|#.#|#.#|.#.|#.#|#.#|#..|#...#|#..#|#.#|#..|##.|#.#|..#|.#.|#.#|#.#|##.##|#.#|.#.|#.."
            + "|#.#|.#.|#..|..#|..#|..#|#.#|.#.|#.#|..#|.|#|.|...|#|...|.|#.|.#|#..|.#.|.#.|.#.|#..|#.#|###",
        "#.#|##.|.##|##.|###|#..|.##|#.#|###|.#.|#.#|###|#...#|#..#|.#.|#..|.##|#.#|##.|.#.|###|.#.|#...#|#.#|.#.|###"
            + "|.#.|###|###|##.|..#|##.|.#.|.#.|.#.|##.|#|#|#|.#.|.|...|.|.#|#.|#..|..#|#..|...|#.#|...|#.#",
    };

    public static void main(String[] args) throws IOException {
        writeText();
        writeFont();
        writeImages();
        writeData();
        writeLevels();
    }

    /**
     * try-with-resources closes the stream even if write throws, and an existing file is replaced.
     */
    static void save(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(OUT + name)) {
            out.write(data);
        }
    }

    /**
     * The layout is an int count, then each string as writeUTF output: a two-byte length and
     * modified UTF-8, in which '\n' is one byte.
     */
    static void writeText() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(STRINGS.length);
        for (String s : STRINGS) {
            out.writeUTF(s);
        }
        save("text.dat", bytes.toByteArray());
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /**
     * The layout is two zero bytes, the frame width and line height, CHARS as writeUTF, one width
     * byte per character, then an int length and the PNG strip. The 52 characters make a 260 by 7
     * strip, and drawing rows at y = r + 1 leaves a blank line above and below the five glyph
     * rows.
     */
    static void writeFont() throws IOException {
        int frameWidth = 5, lineHeight = 7, count = CHARS.length();
        String[][] rows = new String[5][];
        for (int r = 0; r < 5; r++) {
            rows[r] = GLYPHS[r].split("\\|");
        }
        BufferedImage strip = new BufferedImage(frameWidth * count, lineHeight, BufferedImage.TYPE_INT_ARGB);
        byte[] widths = new byte[count];
        for (int c = 0; c < count; c++) {
            // A width comes from row 0 alone; the other rows are drawn at their own length.
            widths[c] = (byte) rows[0][c].length();
            for (int r = 0; r < 5; r++) {
                for (int x = 0; x < rows[r][c].length(); x++) {
                    if (rows[r][c].charAt(x) == '#') {
                        // Lit pixels are opaque white; the rest of the ARGB strip stays 0, fully
                        // transparent.
                        strip.setRGB(c * frameWidth + x, r + 1, 0xFFFFFFFF);
                    }
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(frameWidth);
        out.writeByte(lineHeight);
        out.writeUTF(CHARS);
        out.write(widths);
        byte[] image = png(strip);
        out.writeInt(image.length);
        out.write(image);
        save("font.font", bytes.toByteArray());
    }

    static BufferedImage box(int width, int height, int rgb) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // OR with 0xFF000000 makes every pixel opaque, whatever rgb's top byte holds.
                image.setRGB(x, y, 0xFF000000 | rgb);
            }
        }
        return image;
    }

    /**
     * Clears the inside to transparent, leaving a border 2 pixels wide at the top, left and right
     * and 1 at the bottom; the 14 by 16 icon is cleared for x 2 to 11 and y 2 to 14.
     */
    static BufferedImage frame(BufferedImage image) {
        for (int y = 2; y < image.getHeight() - 1; y++) {
            for (int x = 2; x < image.getWidth() - 2; x++) {
                image.setRGB(x, y, 0);
            }
        }
        return image;
    }

    // A tile: its colour below the surface that Player.getLandingY gives, 5 pixels down (a wheel
    // rests on it), clear above.
    static BufferedImage tile(int tile, int height, int rgb) {
        BufferedImage image = new BufferedImage(8, height, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 8; x++) {
            // Tiles 10 and 11 fill the whole column. For tile 3 at x = 4, landingY gives -2, so
            // the fill starts at y 3; for tile 5 at x = 7, it gives -1, so the fill starts at y 4.
            int top = tile == 10 || tile == 11 ? 0 : Math.max(0, landingY(tile, 0, x) + 5);
            for (int y = top; y < height; y++) {
                image.setRGB(x, y, 0xFF000000 | rgb);
            }
        }
        return image;
    }

    /**
     * The file is a bare run of int length plus PNG: 12 screen images, 24 tiles and 4 rider
     * strips, 40 in all. No count or name is stored, so an image's place in this order is all that
     * identifies it.
     */
    static void writeImages() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        BufferedImage[] images = {
            box(101, 80, 0x102040), // splash
            box(101, 80, 0x203060), // backdrop
            box(101, 80, 0xFFD040), // spark
            box(101, 12, 0x303030), // hud
            box(128, 46, 0x2E7D32), // ground
            box(128, 41, 0x5D8AA8), // hill
            box(107, 15, 0xB0B0B0), // slide
            box(9, 8, 0xFFFFFF), // fly
            frame(box(14, 16, 0xFFC107)), // icon: a frame, the cup's colour bars show inside
            box(10, 10, 0xFFFFFF), // arrow right
            box(101, 10, 0xF75300), // header
            box(10, 10, 0xFFFFFF), // arrow left
        };
        for (BufferedImage image : images) {
            byte[] data = png(image);
            out.writeInt(data.length);
            out.write(data);
        }
        // Not numeric: 9, 8, 7, 6 follow 5, and the file keeps this order.
        int[] tiles = {1, 2, 3, 4, 5, 9, 8, 7, 6, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 25};
        for (int t : tiles) {
            BufferedImage image;
            // Tile 12, the platform piece that level places, is 8 by 4; 16 and 21 are 40 tall, 17,
            // 18, 22, 23 and 25 are 6 tall, and the rest are 21-tall surface tiles.
            if (t == 12) {
                image = box(8, 4, 0x9E9E9E);
            } else if (t == 16 || t == 21) {
                image = box(8, 40, 0xFF6F00);
            } else if (t == 17 || t == 18 || t == 22 || t == 23 || t == 25) {
                image = box(8, 6, 0xFF6F00);
            } else {
                // 10 and 11 are the start and finish that level places; 13, the mud tile, is dark
                // brown; 14 and up are orange; 1 to 9 are brown.
                int rgb = t == 10 ? 0x00E676 : t == 11 ? 0xFFFFFF : t == 13 ? 0x4E342E : t >= 14 ? 0xFF6F00 : 0x8B5A2B;
                image = tile(t, 21, rgb);
            }
            byte[] data = png(image);
            out.writeInt(data.length);
            out.write(data);
        }
        BufferedImage[] riders = {box(144, 12, 0x1565C0), box(30, 5, 0x212121), box(22, 5, 0xFFFF00), box(26, 5, 0xFF00FF)};
        for (BufferedImage image : riders) {
            byte[] data = png(image);
            out.writeInt(data.length);
            out.write(data);
        }
        save("images.bin", bytes.toByteArray());
    }

    // The same surface heights as Player.getLandingY.
    static int landingY(int tile, int tileY, int mo) {
        // mo is the pixel column inside the 8-wide tile, 0 to 7, and a smaller result is higher on
        // screen. Tile 4 goes from 7 at mo 0 to 0 at mo 7, tile 7 from 0 to 7, and tile 5 climbs
        // two pixels a column, from 13 to -1.
        switch (tile) {
            case 2: return tileY - (mo >> 2);
            case 3: return tileY - (mo >> 1);
            case 4: return tileY - mo + 7;
            case 5: return tileY - (mo << 1) + 13;
            case 6: return tileY - (14 - (mo << 1)) + 13;
            case 7: return tileY - (7 - mo) + 7;
            case 8: return tileY - (3 - (mo >> 1));
            case 9: return tileY - (1 - (mo >> 2));
            case 10: case 11: return tileY + 8;
            case 13: return tileY + 2;
            default: return tileY;
        }
    }

    static void writeData() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The loop: half a circuit from the bottom up the far side to the top (the way back is
        // its mirror), then the run-out along the ground.
        byte[] path = new byte[138], phases = new byte[69], runOut = new byte[44];
        for (int k = 0; k < 69; k++) {
            double t = Math.PI * k / 68;
            path[2 * k] = (byte) Math.round(4 + 27 * Math.sin(t));
            path[2 * k + 1] = (byte) Math.round(-24 + 24 * Math.cos(t));
            phases[k] = (byte) (2 * Math.round(t / (2 * Math.PI) * 56));
        }
        // x steps by 2 from 6 to 48, and each y stays at the default 0.
        for (int k = 0; k < 22; k++) {
            runOut[2 * k] = (byte) (6 + 2 * k);
        }
        // The data.bin order is runOut, path, phases, cycle, the seven limb tables, frames and
        // offsets: 1315 bytes with no lengths between them.
        bytes.write(runOut);
        bytes.write(path);
        bytes.write(phases);
        // Per phase, the bike turned nose up by phase / 112 of a circle about the back wheel.
        int[][] figure = {{0, 0}, {4, -3}, {10, 0}, {8, -7}, {3, -5}, {5, -10}, {8, -7}};
        byte[] cycle = new byte[112], frames = new byte[56], offsets = new byte[112];
        byte[][] limbs = new byte[7][112];
        // Only even p is computed: x goes at p and y at p + 1, giving 56 angles per table.
        for (int p = 0; p < 112; p += 2) {
            double a = 2 * Math.PI * p / 112, cos = Math.cos(a), sin = Math.sin(a);
            cycle[p] = (byte) Math.round(10 * cos);
            cycle[p + 1] = (byte) Math.round(-10 * sin);
            for (int i = 0; i < 7; i++) {
                limbs[i][p] = (byte) Math.round(figure[i][0] * cos + figure[i][1] * sin);
                limbs[i][p + 1] = (byte) Math.round(-figure[i][0] * sin + figure[i][1] * cos);
            }
            // Twelfths of the turn: p = 56 gives 6 and p = 110 gives 11.
            frames[p >> 1] = (byte) ((p * 12 / 112) % 12);
            // Rotates (4, -9) the same way and stores x - 4 and 4 - y: p = 0 gives (0, 13), and p
            // = 56 gives (-8, -5).
            long cx = Math.round(4 * cos - 9 * sin), cy = Math.round(-4 * sin - 9 * cos);
            offsets[p] = (byte) (cx - 4);
            offsets[p + 1] = (byte) (4 - cy);
        }
        bytes.write(cycle);
        for (byte[] limb : limbs) {
            bytes.write(limb);
        }
        bytes.write(frames);
        bytes.write(offsets);
        save("data.bin", bytes.toByteArray());
    }

    // Tracks: F flat, U2-U5 up, D6-D9 down, M mud, each with a column count; P platform pieces and
    // the gap it crosses; L a loop. The start is column 0, the finish the last column.
    static final String[] TRACKS = {
        "F10 U2x4 F6 D9x4 F6 M4 F8 U3x3 F4 D8x3 F10",
        "F8 U2x3 F4 D9x3 F6 M3 F6 U3x2 F3 D8x2 F10",
        "F10 L F8 U3x2 F4 D8x2 F12",
        "F8 U3x3 F3 D8x3 F4 M5 F4 U2x4 F3 D9x4 F10",
        "F8 U4x2 F4 D7x2 F6 M4 F6 P3x4 F30",
        "F10 L F6 U3x3 F4 D8x3 F10",
        "F6 U2x5 F3 D7x2 F4 M6 F6 U3x2 F3 D9x4 F10",
        "F8 P3x5 F6 U4x2 F4 D8x4 F10",
        "F8 M4 F6 L F6 U2x3 F4 D7x2 F10",
        "F8 U4x3 F4 D6x1 D9x3 F6 M5 F8 L F10",
        "F8 U3x3 U5x1 F4 D7x3 F6 P3x4 F30",
        "F10 L F6 M6 F6 U4x2 F4 D6x1 D8x2 F10",
        "F8 U2x4 U4x2 F4 D7x2 D9x4 F6 P4x5 F30",
        "F8 M8 F6 U3x4 F3 D8x4 F6 L F10",
        "F8 U4x2 U5x1 F4 D6x1 D7x2 F6 L F6 M4 F10",
        "F8 P3x4 F6 U3x3 F4 D8x3 F6 M6 F10",
        "F10 L F6 U4x3 F4 D7x3 F6 P3x5 F30",
        "F8 U2x6 F4 D9x6 F6 M5 F6 U3x3 F3 D8x3 F10",
        "F8 U4x2 F4 D7x2 F6 L F6 P3x4 F6 M4 F10",
        "F40",
    };

    static void writeLevels() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String track : TRACKS) {
            byte[] level = level(track);
            out.writeInt(level.length);
            out.write(level);
        }
        save("levels.bin", bytes.toByteArray());
    }

    /**
     * Two layers of 600 ints hold 300 (tile, y) columns; layer 1 carries the ground and layer 0
     * only the loop's second pieces. h is the surface height where the next column starts. A track
     * longer than 300 columns throws ArrayIndexOutOfBoundsException.
     */
    static byte[] level(String track) throws IOException {
        int[][] rows = new int[2][600];
        int col = 0, h = 150, platforms = 0;
        ByteArrayOutputStream objectBytes = new ByteArrayOutputStream();
        // Start tile 10 goes at h - 8, where landingY puts its surface at h.
        put(rows[1], col++, 10, h - 8);
        for (String part : track.split(" ")) {
            char kind = part.charAt(0);
            // F10 gives {10}, and U2x4 gives {2, 4}.
            String[] n = part.substring(1).split("x");
            if (kind == 'L') {
                // Nine columns. Each puts its first tile in layer 1 at h plus an offset and, where
                // given, a second tile in layer 0; h does not change.
                int[][] pieces = {{29, 0, 16, -47}, {26, 0}, {15, -3, 17, -50}, {14, 0, 18, -50},
                    {24, 0, 25, -51}, {19, 0, 23, -50}, {20, -3, 22, -50}, {27, 0, 21, -47}, {28, 0}};
                for (int[] piece : pieces) {
                    put(rows[1], col, piece[0], h + piece[1]);
                    if (piece.length > 2) {
                        put(rows[0], col, piece[2], h + piece[3]);
                    }
                    col++;
                }
            } else if (kind == 'P') {
                // The platform's pieces stand where it starts; it crosses the gap and back.
                int pieces = Integer.parseInt(n[0]), gap = Integer.parseInt(n[1]);
                for (int i = 0; i < pieces; i++) {
                    // Platform columns store the platform's number instead of a height.
                    put(rows[1], col++, 12, platforms);
                }
                // The gap columns stay tile 0. The object stores h, the gap at 8 pixels a column,
                // and a zero byte, so P3x4 gives {h, 32, 0}.
                col += gap;
                objectBytes.write(new byte[] {(byte) h, (byte) (gap * 8), 0});
                platforms++;
            } else {
                // For U and D, only the digit is read, so D6x1 is one column of tile 6.
                int tile = kind == 'F' ? 1 : kind == 'M' ? 13 : Integer.parseInt(n[0]);
                int count = Integer.parseInt(kind == 'F' || kind == 'M' ? n[0] : n[1]);
                for (int i = 0; i < count; i++) {
                    // y puts the surface at the tile's first pixel column at h: a flat tile sits
                    // at h, tile 4 at h - 7 and tile 6 at h + 1.
                    put(rows[1], col++, tile, h - landingY(tile, 0, 0));
                    // h moves by the rise across mo 0 to 7, plus one pixel for tiles 2 to 9. That
                    // gives -2 and +2 for tiles 2 and 9, -4 and +4 for 3 and 8, -8 and +8 for 4
                    // and 7, and -15 and +15 for 5 and 6, so U2x4 then D9x4 returns to the same
                    // height.
                    h += landingY(tile, 0, 7) - landingY(tile, 0, 0) + (tile >= 2 && tile <= 9 ? (tile <= 5 ? -1 : 1) : 0);
                }
            }
        }
        // col becomes the column count; F40 gives 42.
        put(rows[1], col++, 11, h - 8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // After a leading 2, layer 1 is written before layer 0, each as a short count and a byte
        // pair per column; writeByte keeps only the low 8 bits of each value.
        out.writeByte(2);
        for (int r = 1; r >= 0; r--) {
            out.writeShort(col);
            for (int c = 0; c < col; c++) {
                out.writeByte(rows[r][2 * c]);
                out.writeByte(rows[r][2 * c + 1]);
            }
        }
        // Line objects go out from the last to the first, as the editor saves them.
        byte[] objects = objectBytes.toByteArray();
        out.writeByte(platforms);
        // i-- != 0 tests before it decrements, so the body sees platforms - 1 down to 0.
        for (int i = platforms; i-- != 0;) {
            out.write(objects, i * 3, 3);
        }
        return bytes.toByteArray();
    }

    static void put(int[] row, int col, int tile, int y) {
        row[2 * col] = tile;
        row[2 * col + 1] = y;
    }
}
