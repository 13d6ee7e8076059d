/*
 * Draws every screen of the game on a 101x80 canvas and turns menu choices into state changes.
 * paint switches on GameLoop.state and builds each screen from shared helpers: the striped
 * background, the header bar, the slot rows, the boxed tables, and the gameplay view with its
 * parallax layers, track and runners. Images are read in turn from one resource stream, so the
 * constructor must run before initGame, and the order of readImage calls decides which image each
 * sprite gets. Screen changes go through beginTransition (a growing clip, state 4) or showMessage
 * (state 14, with nextState stored), and handleCommand maps a chosen menu label to flag, menu and
 * state changes. Static fields cache the values the HUD shows, so the HUD is redrawn only when one
 * of them changes, which is signalled through needsRepaint.
 */
import com.siemens.mp.color_game.Sprite;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Uses vibrationEnabled, soundEnabled and lightEnabled and the melody and key helpers inherited
 * from GameInput.
 */
public class GameScreen extends GameInput {
    public GameLoop gameLoop;
    public GameLevel gameLevel;
    private Sprite hudSprite;
    private Sprite slideSprite;
    private Sprite flySprite;
    private Sprite groundSprite;
    private Sprite backdropSprite;
    private Sprite sparkSprite;
    private Sprite splashSprite;
    private Sprite iconSprite;
    private Sprite headerSprite;
    private Sprite arrowLeftSprite;
    private Sprite arrowRightSprite;
    private Sprite hillSprite;
    /**
     * Loaded when the object is built; every text position and box size on these screens comes
     * from its lineHeight and measureWidth.
     */
    public BitmapFont font = new BitmapFont("/font.font");
    /**
     * Opened in the constructor and then read in sequence by readImage, so each read moves on to
     * the next stored image.
     */
    private static DataInputStream imageStream;
    /**
     * These menus are static and are replaced as a group by buildMenus; handleCommand compares
     * GameLoop.selector with them by identity to decide where a cancel returns.
     */
    public static ListMenu mainMenu;
    public static ListMenu settingsMenu;
    public static ListMenu confirmMenu;
    public static ListMenu retryMenu;
    public static ListMenu pauseMenu;
    public static ListMenu levelMenu;
    public static ListMenu scoresMenu;
    /**
     * Index of the first wrapped line that paintScrollingText shows; that method clamps it to zero
     * and pulls it back when it runs past the end of the text.
     */
    public int scrollOffset;
    public String message;
    public static int centerX;
    public static int centerY;
    public static int titleY;
    public static int menuY;
    /**
     * Trail of the last 30 spark positions, oldest at index 0 and newest at index 29, shifted
     * along by one entry each frame in paintSparks.
     */
    private int[] sparkXs;
    private int[] sparkYs;
    private int sparkX;
    private int sparkY;
    private int sparkVelX;
    private int sparkVelY;
    /**
     * Top-left corner of the growing transition clip; both start at the screen center and drop by
     * 2 each frame until they reach 0.
     */
    private int transitionX;
    private int transitionY;
    /**
     * nextState is set by both beginTransition and showMessage as the state to move to next;
     * previousState is the screen that is repainted under the first transition frame.
     */
    public int previousState;
    public int nextState;
    private int slideX;
    private int slideY;
    private int slideDelay;
    /**
     * flyX is kept in eighths of a pixel, as paintFlyer notes; flyY is a world y that has the
     * vertical scroll subtracted before drawing.
     */
    private int flyX;
    private int flyY;
    private int flyVelocity;
    private int flyDelay;
    /**
     * Scroll value seen on the previous frame, so the flyer moves by the scroll change and not by
     * the absolute scroll value.
     */
    private int lastScrollX;
    /**
     * The four color tables are indexed by category in paintScoreSlots, so getMaxCategory() must
     * not exceed 4 for these lookups to stay in range.
     */
    private static final int[] barFillColors = {0xCD7F32, 0xC0C0C0, 0xFFD700, 0x40C0FF};
    private static final int[] barShadowColors = {0x7A4A1C, 0x707070, 0x9C8200, 0x206080};
    private static final int[] barLightColors = {0xF0B070, 0xFFFFFF, 0xFFF080, 0xA0E8FF};
    private static final int[] barDarkColors = {0xA05F24, 0x909090, 0xC8A800, 0x3090C0};
    /**
     * Width in pixels of the HUD speed bar, equal to the human runner's speed >> 6, kept so
     * paintHud can tell when it changes.
     */
    private static int barWidth;
    /**
     * Last drawn HUD marker offsets for the two CPU runners; previousBarValue is the same value
     * for the human runner.
     */
    private static final int[] previousBarValues = new int[2];
    private static int previousBarValue;
    /**
     * Holds the rank character that was last drawn in the HUD, so paintHud can compare the current
     * rank against it.
     */
    private static String cachedScoreText;
    /**
     * Set by many paths to force a full HUD redraw and cleared only in paintHud. States 14 and 21
     * also draw their message only while it is set.
     */
    public static boolean needsRepaint;
    /**
     * Shared by paintMessageBar, where it is the x of the scrolling text, and paintBackdrop, where
     * it is the hill scroll counter, so its value carries across those screens; textScrollReset
     * makes the next message bar restart at the right edge.
     */
    public int textScrollX;
    public boolean textScrollReset;
    /**
     * stripeOffset goes 0, 2, … 16 and back down in steps of 2, with stripeGrowing giving the
     * direction; stripePhase drifts the whole grid by 0 to 15 pixels.
     */
    private int stripeOffset;
    private boolean stripeGrowing;
    private int stripePhase;
    /**
     * While true, paintNameEntry slides the picked character from the picker toward its name slot
     * and commits it when it arrives.
     */
    public boolean typingActive;
    private int typingX;
    /**
     * True after a paintHighScores frame in which no runner had pointsDue left to count up.
     */
    public boolean scoresSettled;

    /**
     * The HUD caches are static and outlive any one instance, so they are cleared here; the splash
     * is the first image in the stream.
     */
    public GameScreen() {
        // Must come before any readImage call, because readImage reads only from this stream.
        this.imageStream = new DataInputStream(getClass().getResourceAsStream("/images.bin"));
        this.splashSprite = new Sprite(readImage());
        barWidth = 0;
        previousBarValue = 0;
        previousBarValues[0] = 0;
        previousBarValues[1] = 0;
        cachedScoreText = "1";
    }

    /**
     * Reads the next eleven images in a fixed order, which must match their order in images.bin,
     * and sets up the layout values and animation state. It must run after the constructor, which
     * has already read the splash image.
     */
    public void initGame() {
        // Layout values for the 101x80 screen: titleY works out to 32.
        centerX = 50;
        centerY = 40;
        titleY = centerY - 8;
        menuY = 31;
        this.backdropSprite = new Sprite(readImage());
        this.sparkSprite = new Sprite(readImage());
        this.hudSprite = new Sprite(readImage());
        this.groundSprite = new Sprite(readImage());
        this.hillSprite = new Sprite(readImage());
        this.slideSprite = new Sprite(readImage());
        this.flySprite = new Sprite(readImage());
        this.iconSprite = new Sprite(readImage());
        this.arrowRightSprite = new Sprite(readImage());
        this.headerSprite = new Sprite(readImage());
        this.arrowLeftSprite = new Sprite(readImage());
        // Trail length 30 matches the 29-element arraycopy and index 29 used in paintSparks.
        this.sparkXs = new int[30];
        this.sparkYs = new int[30];
        this.sparkY = 0;
        this.sparkX = 0;
        this.sparkVelX = 5;
        this.sparkVelY = 2;
        this.stripePhase = 0;
        this.stripeOffset = 0;
        // Starting in the growing direction makes the first stripe frame go from offset 0 to 2.
        this.stripeGrowing = true;
    }

    /**
     * Creates every menu afresh with labels from StringTable and sets each toggle item to the
     * label that matches its current flag, so calling it again rebuilds the menus from the current
     * saved data.
     */
    public void buildMenus() {
        this.mainMenu = new ListMenu(this.font, 3, 5902336, 16717824);
        this.mainMenu.setItems(new String[]{StringTable.strings[90], StringTable.strings[91], StringTable.strings[40], StringTable.strings[41], StringTable.strings[42], StringTable.strings[43], StringTable.strings[18], StringTable.strings[44]});
        // A negative savedCategory means nothing is stored, so the strings[90] item, whose handler
        // copies savedCategory and savedItem into the current selection, is disabled.
        if (NameEntry.savedCategory < 0) {
            this.mainMenu.setItemEnabled(StringTable.strings[90], false);
        }

        this.settingsMenu = new ListMenu(this.font, 3, 5902336, 16717824);
        this.settingsMenu.setItems(new String[]{StringTable.strings[46], StringTable.strings[48], StringTable.strings[88], StringTable.strings[9]});
        this.pauseMenu = new ListMenu(this.font, 3, 5902336, 16717824);
        this.pauseMenu.setItems(new String[]{StringTable.strings[62], StringTable.strings[46], StringTable.strings[48], StringTable.strings[63], StringTable.strings[100], StringTable.strings[101], StringTable.strings[41], StringTable.strings[18], StringTable.strings[64]});
        // strings[45] is the label shown while vibration is on and strings[46] while it is off;
        // selecting one calls the handler that flips the flag and swaps the label. Sound works the
        // same way with strings[47] and strings[48].
        if (this.vibrationEnabled) {
            this.settingsMenu.renameItem(StringTable.strings[46], StringTable.strings[45]);
            this.pauseMenu.renameItem(StringTable.strings[46], StringTable.strings[45]);
        }

        if (this.soundEnabled) {
            this.pauseMenu.renameItem(StringTable.strings[48], StringTable.strings[47]);
            this.settingsMenu.renameItem(StringTable.strings[48], StringTable.strings[47]);
        }

        this.confirmMenu = new ListMenu(this.font, 2, 5902336, 16717824);
        this.confirmMenu.setItems(new String[]{StringTable.strings[86], StringTable.strings[87]});
        this.retryMenu = new ListMenu(this.font, 2, 5902336, 16717824);
        this.retryMenu.setItems(new String[]{StringTable.strings[89], StringTable.strings[87]});
        this.levelMenu = new ListMenu(this.font, 2, 5902336, 16717824);
        this.levelMenu.setItems(new String[]{StringTable.strings[93], StringTable.strings[87]});
        this.scoresMenu = new ListMenu(this.font, 2, 5902336, 16717824);
        this.scoresMenu.setItems(new String[]{StringTable.strings[108], StringTable.strings[87]});
    }

    /**
     * slideDelay counts down once per paintSlideItem call, so the slide item appears after 100
     * gameplay frames; flyDelay 0 makes the flyer appear on the next frame.
     */
    public void resetTimers() {
        this.slideDelay = 100;
        this.flyDelay = 0;
    }

    public void paint(Graphics g) {
        switch(GameLoop.state) {
            case 0:
                // Limits gameplay drawing to rows 12 to 79 of the screen.
                g.setClip(0, 12, 101, 68);
                this.paintGameplay(g);
                this.paintHud(g);
                break;
            case 1:
                this.gameLoop.editor.paint(g);
                break;
            case 2:
                this.paintGameplay(g);
                // Forcing needsRepaint redraws the whole HUD each frame, because the gameplay
                // layers have just been painted over it.
                needsRepaint = true;
                this.paintHud(g);
                // Subtraction binds tighter than >>, so the panel is centered: a 61-pixel-wide
                // panel gives x = (101 - 61) >> 1 = 20.
                GameLoop.selector.paint(g, 101 - GameLoop.selector.panelWidth >> 1, 80 - GameLoop.selector.panelHeight >> 1);
                this.paintLabel(g, StringTable.strings[53], false, 8, 5902336);
                break;
            case 3:
                // Sparks stay within y 0 to 32 above the menu; paintSparks leaves the clip on the
                // last trail point, so the full screen clip is restored before the menu is drawn.
                this.paintSparks(g, 32);
                g.setClip(0, 0, 101, 80);
                GameLoop.selector.paint(g, 101 - GameLoop.selector.panelWidth >> 1, 51);
                this.paintLabel(g, StringTable.strings[53], false, 8, 5902336);
                break;
            case 4:
                this.paintTransition(g);
                break;
            case 5:
            case 20:
                // The splash is drawn once and then dropped so its memory can be reclaimed; later
                // frames in these states draw nothing.
                if (this.splashSprite != null) {
                    this.splashSprite.paint(g);
                    this.splashSprite = null;
                    System.gc();
                }

                return;
            case 6:
            case 16:
            case 18:
                g.setColor(16717824);
                g.fillRect(0, 0, 101, 80);
                this.paintStripes(g);
                // The second line shows the category name only if that category is unlocked and
                // strings[85] otherwise, and state 18 adds a space and strings[42].
                this.paintMessageBar(g, GameLoop.state == 16 ? StringTable.strings[96] : StringTable.strings[51], (NameEntry.categoryIndex <= NameEntry.unlockedCategory ? NameEntry.getCategoryName() : StringTable.strings[85]) + (GameLoop.state == 18 ? " " + StringTable.strings[42] : ""));
                this.paintScoreSlots(g);
                this.paintLabel(g, StringTable.strings[92], false, 4, -1);
                this.paintLabel(g, StringTable.strings[53], false, 8, -1);
                break;
            case 7:
            case 13:
                this.paintStripes(g);
                this.paintMessageBar(g, GameLoop.state == 7 ? StringTable.strings[54] : NameEntry.getCategoryName(), NameEntry.getItemName());
                this.paintLevelSlots(g);
                if (GameLoop.state == 7) {
                    this.paintLabel(g, StringTable.strings[52], false, 4, -1);
                } else {
                    this.paintLabel(g, StringTable.strings[92], false, 4, -1);
                }

                this.paintLabel(g, StringTable.strings[53], false, 8, -1);
                break;
            case 8:
                this.paintStripes(g);
                // The human runner's current score is appended to the title text.
                this.paintMessageBar(g, StringTable.strings[55] + this.gameLevel.humanPlayer.score, StringTable.strings[56]);
                this.paintNameEntry(g);
                this.paintLabel(g, StringTable.strings[53], false, 8, -1);
                break;
            case 9:
                this.paintStripes(g);
                this.paintMessageBar(g, StringTable.strings[57], StringTable.strings[56]);
                this.paintNameEntry(g);
                if (this.gameLevel.challengeMode) {
                    this.paintLabel(g, StringTable.strings[52], false, 4, -1);
                } else {
                    this.paintLabel(g, StringTable.strings[92], false, 4, -1);
                }

                this.paintLabel(g, StringTable.strings[53], false, 8, -1);
                break;
            case 10:
                this.paintGameplay(g);
                needsRepaint = true;
                this.paintHud(g);
                // Shows the countdown number while it is nonzero and strings[49] once it reaches
                // 0, in a narrow box 25 pixels wide.
                this.paintScrollingText(g, this.gameLevel.countdown != 0L ? String.valueOf(this.gameLevel.countdown) : StringTable.strings[49], 25);
                break;
            case 11:
            case 19:
                this.paintHighScores(g);
                this.paintLabel(g, StringTable.strings[53], false, 8, -1);
                break;
            case 12:
                this.paintSparks(g, 32);
                g.setClip(0, 0, 101, 80);
                // Passing true for blink makes this label appear only in alternate seconds.
                this.paintLabel(g, StringTable.strings[50], true, 8, 16717824);
                break;
            case 14:
            case 21:
                // showMessage sets needsRepaint, so a message set that way is drawn.
                if (needsRepaint) {
                    this.paintScrollingText(g, this.message, 0);
                    needsRepaint = true;
                    this.paintLabel(g, StringTable.strings[53], false, 8, 5902336);
                }
                break;
            case 15:
                this.paintStripes(g);
                this.paintResults(g);
                this.paintLabel(g, StringTable.strings[53], false, 8, -1);
                break;
            case 17:
                this.paintBackdrop(g);
        }

    }

    /**
     * The camera comes from the human runner's back position, which is fixed point with 8 fraction
     * bits (hence >> 8). Layers are painted from back to front: skyline, slide item, flyer, track,
     * CPU runners, and the human runner last so it lies on top.
     */
    private void paintGameplay(Graphics g) {
        int scrollX = this.gameLevel.humanPlayer.back.posX >> 8;
        int scrollY = this.gameLevel.humanPlayer.back.posY >> 8;
        // Clamps the vertical scroll so the parallax offsets derived from it stay bounded.
        if (scrollY > 255) {
            scrollY = 255;
        }

        // tileOffset is scrollX / 4 rounded down to an even number, minus 6, and tileShift is
        // scrollX mod 8; for scrollX 100 this gives 25 → 24 → 18 and shift 4.
        int tileOffset = (scrollX >> 2 & 65534) - 6;
        int tileShift = scrollX & 7;
        // Distance in whole pixels; paintSkyline scrolls by a quarter of it and the flyer is
        // passed distance >> 2, while the slide item gets only half the vertical scroll.
        int distance = this.gameLevel.humanPlayer.getDistance() >> 8;
        this.paintSkyline(g, distance, scrollY);
        this.paintSlideItem(g, scrollY >> 1);
        this.paintFlyer(g, distance >> 2, scrollY >> 1);
        this.gameLevel.paintTrack(g, tileOffset, tileShift, scrollY);

        // Counts i down from 1 to 0 over the two CPU runners.
        for(int i = 2; i-- != 0; ) {
            this.gameLevel.cpuPlayers[i].paint(g, distance, scrollY);
        }

        this.gameLevel.humanPlayer.paint(g, 0, 0);
    }

    /**
     * Animated scene for state 17: a hill strip scrolling by textScrollX, the ground, the slide
     * item with its text plate, and the runners on a fixed stretch of track.
     */
    private void paintBackdrop(Graphics g) {
        // The post-increment compare keeps textScrollX in 0 to 256 (257 becomes 1), so the hill x
        // runs from 0 to 128 and a second copy 128 pixels to the left fills the rest of the
        // screen.
        if(this.textScrollX++ >= 256) {
            this.textScrollX -= 256;
        }

        int hillX = this.textScrollX >> 1;
        int y = 0;
        if (y >= -41 && y <= 80) {
            this.hillSprite.setPosition(hillX, y);
            this.hillSprite.paint(g);
            this.hillSprite.move(-128, 0);
            this.hillSprite.paint(g);
        }

        y += 41;
        this.groundSprite.setPosition(0, y);
        this.groundSprite.paint(g);
        this.paintSlideItem(g, 0);
        // Fixed track window: offset 40, shift -2, vertical scroll 116, which the runner calls
        // below also use.
        this.gameLevel.paintTrack(g, 40, -2, 116);

        for(int i = 2; i-- != 0; ) {
            // Each runner's x is its distance minus its back position in pixels plus 182, so it is
            // placed by how far it has run and not by the camera.
            this.gameLevel.cpuPlayers[i].paint(g, (this.gameLevel.cpuPlayers[i].getDistance() >> 8) - (this.gameLevel.cpuPlayers[i].back.posX >> 8) + 182, 116);
        }

        this.gameLevel.humanPlayer.paint(g, (this.gameLevel.humanPlayer.getDistance() >> 8) - (this.gameLevel.humanPlayer.back.posX >> 8) + 182, 116);
    }

    /**
     * Enters the main menu state with mainMenu as the active selector and calls playMelody(0, 1).
     */
    public void startGame() {
        GameLoop.state = 3;
        GameLoop.selector = this.mainMenu;
        GameInput.playMelody(0, 1);
    }

    /**
     * The clip rectangle starts with zero size at the center; paintTransition grows it each frame
     * until the new screen fills it.
     */
    public void beginTransition(int target) {
        this.previousState = GameLoop.state;
        GameLoop.state = 4;
        this.nextState = target;
        this.transitionX = centerX;
        this.transitionY = centerY;
    }

    /**
     * On the first frame, when the corner still sits at the center, the old screen is repainted in
     * full, and leaving state 3 stops its melody. Each frame then sets the state to nextState so
     * paint draws the target screen inside the clip, and sets it back to 4 until both corners
     * reach 0.
     */
    private void paintTransition(Graphics g) {
        if (this.transitionX == centerX && this.transitionY == centerY) {
            GameLoop.state = this.previousState;
            this.paint(g);
            if (this.previousState == 3) {
                GameInput.stopMelody();
            }
        }

        GameLoop.state = this.nextState;
        if (this.transitionX > 0) {
            this.transitionX -= 2;
        }

        if (this.transitionY > 0) {
            this.transitionY -= 2;
        }

        // Subtraction binds before <<, so the clip is twice the distance from the corner to the
        // center: after one frame it is at (48, 38) and 4x4. transitionY reaches 0 after 20 frames
        // and transitionX after 25.
        g.setClip(this.transitionX, this.transitionY, centerX - this.transitionX << 1, centerY - this.transitionY << 1);
        this.paint(g);
        if (this.transitionX > 0 || this.transitionY > 0) {
            GameLoop.state = 4;
        }

    }

    /**
     * Draws a drifting checkerboard of 16-pixel cells on black. Alternate cells hold squares of
     * size stripeOffset - 1 and 16 - stripeOffset - 1, so one set grows while the other shrinks,
     * and stripePhase shifts the grid diagonally.
     */
    private void paintStripes(Graphics g) {
        boolean filled = true;
        boolean rowStart = !filled;
        g.setColor(0);
        g.fillRect(0, 0, 101, 80);
        g.setColor(7602176);
        // The offset moves back and forth between 0 and 16 in steps of 2, changing direction at
        // each end.
        if (this.stripeGrowing) {
            this.stripeOffset += 2;
            if (this.stripeOffset >= 16) {
                this.stripeGrowing = false;
            }
        } else {
            this.stripeOffset -= 2;
            if (this.stripeOffset <= 0) {
                this.stripeGrowing = true;
            }
        }

        // The inset is 8 - stripeOffset / 2, which centers the first set of squares in their
        // cells: offset 12 gives inset 2.
        int inset = 8 - (this.stripeOffset >> 1);

        for(int y = -16 - this.stripePhase; y < 80; y += 16) {
            // rowStart holds the state the previous row began with; flipping when they match makes
            // each row begin opposite to the one above, however many cells a row holds.
            if (rowStart == filled) {
                filled = !filled;
            }

            rowStart = filled;

            for(int x = -16 - this.stripePhase; x < 101; x += 16) {
                if (filled) {
                    g.fillRect(x + inset, y + inset, this.stripeOffset - 1, this.stripeOffset - 1);
                } else {
                    g.fillRect(x + inset, y + inset, 16 - this.stripeOffset - 1, 16 - this.stripeOffset - 1);
                }

                filled = !filled;
            }
        }

        // The phase cycles through 0 to 15, one cell width, so the drift loops without a visible
        // jump.
        if (this.stripePhase < 15) {
            ++this.stripePhase;
        } else {
            this.stripePhase = 0;
        }

    }

    /**
     * Draws the header bar with a centered title and a box below it in which text scrolls left.
     * The clip is saved and restored because the box narrows it.
     */
    private void paintMessageBar(Graphics g, String title, String text) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setColor(16208384);
        g.fillRect(0, 0, 101, 10);
        g.drawLine(0, 10, 101, 10);
        g.setColor(11216648);
        g.drawLine(0, 11, 101, 11);
        this.headerSprite.paint(g);
        this.font.drawText(g, title, centerX, 1, 17);
        int textWidth = this.font.measureWidth(text);
        int boxWidth = 79;
        // (101 - 79) >> 1 centers the box at x = 11.
        int boxX = 101 - boxWidth >> 1;
        g.setColor(16356490);
        g.drawRect(boxX, 49, boxWidth, 13);
        g.setColor(16717824);
        g.fillRect(boxX + 1, 50, boxWidth - 1, 12);
        g.clipRect(boxX + 1, 50, boxWidth - 1, 12);
        // Scroll the text leftwards; restart from the right edge once it has left the box
        this.textScrollX -= 4;
        // With text 40 pixels wide, the text restarts at x = 90 once its x drops below 11 - 40 =
        // -29; textScrollReset forces an immediate restart.
        if (this.textScrollX < boxX - textWidth || this.textScrollReset) {
            this.textScrollX = boxX + boxWidth;
            this.textScrollReset = false;
        }

        this.font.drawText(g, text, this.textScrollX, 52, 20);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Spaces count slots 12 pixels wide evenly across 75 pixels, starting 13 pixels in. For 4
     * slots the gap is (75 - 48) / 5 = 5, the step is 17 and the first slot is at x 18; the
     * selected slot gets an extra outline.
     */
    private void paintLevelSlots(Graphics g) {
        int count = NameEntry.getItemCount();
        int x = (75 - count * 12) / (count + 1);
        int step = x + 12;
        x += 13;
        if (GameLoop.state == 7) {
            // Arrows appear only in state 7, using getItemLimit() + 1 as the count so the right
            // arrow stops at that limit.
            this.paintScrollArrows(g, NameEntry.itemIndex, NameEntry.getItemLimit() + 1);
        }

        for(int i = 0; i < count; ++i) {
            g.setColor(29440);
            g.drawRect(x, 22, 11, 16);
            g.setColor(771072);
            g.fillRect(x + 1, 23, 9, 14);
            g.drawRect(x + 1, 23, 9, 14);
            if (i == NameEntry.itemIndex) {
                g.setColor(16777215);
                g.drawRect(x - 1, 21, 13, 18);
            }

            this.font.drawText(g, String.valueOf(i + 1), x + 6, 26, 17);
            x += step;
        }

    }

    /**
     * Uses the same spacing as paintLevelSlots with 15-pixel slots: 3 categories give a gap of (75
     * - 45) / 4 = 7, a step of 22 and a first x of 20. Categories above unlockedCategory are
     * filled with a single flat color; unlocked ones get a figure in that index's colors. The icon
     * sprite is drawn over every slot.
     */
    private void paintScoreSlots(Graphics g) {
        int count = NameEntry.getMaxCategory();
        int x = (75 - count * 15) / (count + 1);
        int y = 22;
        int step = x + 15;
        x += 13;
        // State 16 shows the slots without scroll arrows.
        if (GameLoop.state != 16) {
            this.paintScrollArrows(g, NameEntry.categoryIndex, count);
        }

        for(int i = 0; i < count; ++i) {
            if (i == NameEntry.categoryIndex) {
                g.setColor(16777215);
                g.drawRect(x - 1, y - 1, 16, 18);
            }

            if (i > NameEntry.unlockedCategory) {
                g.setColor(5395026);
                g.fillRect(x, y, 14, 16);
            } else {
                g.setColor(barFillColors[i]);
                g.fillRect(x + 6, y + 3, 5, 12);
                g.setColor(barShadowColors[i]);
                g.fillRect(x + 4, y + 3, 2, 7);
                g.setColor(barLightColors[i]);
                g.drawLine(x + 6, y + 3, x + 6, y + 10);
                g.setColor(barDarkColors[i]);
                g.drawLine(x + 7, y + 3, x + 7, y + 10);
            }

            this.iconSprite.setPosition(x, y);
            this.iconSprite.paint(g);
            x += step;
        }

    }

    /**
     * The left arrow shows unless index is 0 and the right arrow unless index is the last one;
     * with index 0 of 3, only the right arrow appears.
     */
    private void paintScrollArrows(Graphics g, int index, int count) {
        g.setColor(16777215);
        if (index > 0) {
            this.arrowLeftSprite.setPosition(0, 25);
            this.arrowLeftSprite.paint(g);
        }

        if (index < count - 1) {
            this.arrowRightSprite.setPosition(88, 25);
            this.arrowRightSprite.paint(g);
        }

    }

    /**
     * Draws a centered table with a header row (strings[102] on the left, strings[103] on the
     * right) and one row per item: a rank, the entry name at +16, and the value aligned right. The
     * clip is saved and restored around the table.
     */
    private void paintResults(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int count = NameEntry.getItemCount();
        int width = 78;
        int height = this.font.lineHeight * (count + 2);
        // left = (101 - 78) >> 1 = 11; with lineHeight 8 and 3 items the height is 40 and top is
        // 20.
        int left = 101 - width >> 1;
        int top = 80 - height >> 1;
        int headerHeight = this.font.lineHeight + 3;
        this.paintBorderedBox(g, left, top, width, height, 16717824, true);
        g.clipRect(left, top, width, height);
        g.setColor(16208384);
        g.fillRect(left + 1, top + 1, width - 2, headerHeight - 1);
        g.drawRect(left + 1, top + 1, width - 2, headerHeight - 1);
        g.setColor(771072);
        g.fillRect(left + 1, top + 1, this.font.measureWidth(StringTable.strings[102]) + 2, headerHeight);
        g.drawRect(left + 1, top + 1, this.font.measureWidth(StringTable.strings[102]) + 2, headerHeight);
        g.setColor(255);
        g.fillRect(left + width - 2 - this.font.measureWidth(StringTable.strings[103]), top + 1, this.font.measureWidth(StringTable.strings[103]) + 2, headerHeight);
        g.fillRect(left + width - 2 - this.font.measureWidth(StringTable.strings[103]), top + 1, this.font.measureWidth(StringTable.strings[103]) + 2, headerHeight);
        g.setColor(11216648);
        g.drawLine(left + 1, top + 1 + headerHeight, left + width - 1, top + 1 + headerHeight);
        top += 4;
        this.font.drawText(g, StringTable.strings[102], left + 2, top, 20);
        this.font.drawText(g, StringTable.strings[103], left + width - 1, top, 24);
        top += this.font.lineHeight + 4;

        for(int i = 0; i < count; ++i) {
            int rowOffset = -1;
            int rowExtra = 0;
            // The first row's rank box extends 2 pixels higher to meet the header, and the last
            // row's box is 1 pixel taller.
            if (i == 0) {
                rowOffset -= 2;
                rowExtra += 2;
            } else if (i == count - 1) {
                ++rowExtra;
            }

            g.setColor(771072);
            // Every rank box is sized by the width of "4", so each rank box is the width of one
            // digit.
            g.fillRect(left + 1, top + rowOffset, this.font.measureWidth("4") + 2, this.font.lineHeight + 1 + rowExtra);
            g.drawRect(left + 1, top + rowOffset, this.font.measureWidth("4") + 2, this.font.lineHeight + 1 + rowExtra);
            g.setColor(255);
            g.fillRect(left + width - 2 - this.font.measureWidth(String.valueOf(NameEntry.getValueAt(i))), top + rowOffset, this.font.measureWidth(String.valueOf(NameEntry.getValueAt(i))) + 2, this.font.lineHeight + 1 + rowExtra);
            g.drawRect(left + width - 2 - this.font.measureWidth(String.valueOf(NameEntry.getValueAt(i))), top + rowOffset, this.font.measureWidth(String.valueOf(NameEntry.getValueAt(i))) + 2, this.font.lineHeight + 1 + rowExtra);
            this.font.drawText(g, String.valueOf(i + 1), left + 2, top, 20);
            this.font.drawText(g, NameEntry.getEntryName(i), left + 16, top, 20);
            this.font.drawText(g, String.valueOf(NameEntry.getValueAt(i)), width + left - 1, top, 24);
            top += this.font.lineHeight;
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws a table of runners in the order getSortedPlayers returns, with columns for name, rank
     * (i + 1) at +40 and points at +60. Pending points are counted up one per frame per runner, so
     * the totals tick upward over several frames; scoresSettled stays false while any runner still
     * has pointsDue.
     */
    private void paintHighScores(Graphics g) {
        Runner[] runners = this.gameLevel.getSortedPlayers();
        this.paintStripes(g);
        int width = 86;
        int height = this.font.lineHeight * (runners.length + 2);
        int left = 101 - width >> 1;
        int top = 80 - height >> 1;
        this.paintBorderedBox(g, left, top, width, height, 16717824, true);
        g.setColor(16208384);
        g.fillRect(left + 1, top + 1, width - 2, this.font.lineHeight + 3 - 1);
        g.drawRect(left + 1, top + 1, width - 2, this.font.lineHeight + 3 - 1);
        g.setColor(11216648);
        g.drawLine(left + 1, top + 4 + this.font.lineHeight, left + width - 1, top + 4 + this.font.lineHeight);
        left += 5;
        top += 4;
        this.font.drawText(g, StringTable.strings[58], left, top, 20);
        this.font.drawText(g, StringTable.strings[59], left + 40, top, 20);
        this.font.drawText(g, StringTable.strings[60], left + 60, top, 20);
        top += this.font.lineHeight + 4;
        this.scoresSettled = true;

        for(int i = 0; i < runners.length; ++i) {
            int rowY = top + i * this.font.lineHeight;
            this.font.drawText(g, runners[i].name, left, rowY, 20);
            this.font.drawText(g, String.valueOf(runners[i].points), left + 60, rowY, 20);
            this.font.drawText(g, String.valueOf(i + 1), left + 40, rowY, 20);
            // The count moves after the value is drawn, so the number shown lags the stored points
            // by one frame.
            if (runners[i].pointsDue > 0) {
                runners[i].pointsDue--;
                runners[i].points++;
                this.scoresSettled = false;
            }
        }

    }

    /**
     * The next repaint in state 14 draws the text because needsRepaint is set; nextState records
     * which state follows the message.
     */
    public void showMessage(String text, int target) {
        this.message = text;
        needsRepaint = true;
        GameLoop.state = 14;
        this.nextState = target;
    }

    /**
     * Wraps text to width - 6 and shows a window of lines starting at scrollOffset, in a panel
     * sized to the lines shown and centered on screen. A width of 0 means the default width of 91.
     */
    public void paintScrollingText(Graphics g, String text, int width) {
        if (width == 0) {
            width = 91;
        }

        String[] lines = this.font.wrapText(text, width - 6);
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }

        int lastLine = this.scrollOffset + 80 / this.font.lineHeight - 1;

        while(lastLine > lines.length) {
            --lastLine;
            if (this.scrollOffset > 0) {
                --this.scrollOffset;
            }
        }

        // The panel height fits exactly the lines shown, plus 3 pixels of padding.
        int height = (lastLine - this.scrollOffset) * this.font.lineHeight + 3;
        int left = 101 - width >> 1;
        int top = 80 - height >> 1;
        this.paintPanel(g, left, top, width, height);

        for(int i = this.scrollOffset; i < lastLine; ++i) {
            this.font.drawText(g, lines[i], centerX, top + 2, 17);
            top += this.font.lineHeight;
        }

    }

    /**
     * fillRect with width - 1 covers one pixel less than drawRect with the same size, so the
     * outline closes the fill and the panel takes exactly width x height.
     */
    public void paintPanel(Graphics g, int x, int y, int width, int height) {
        g.setColor(16208384);
        g.fillRect(x, y, width - 1, height - 1);
        g.setColor(11216648);
        g.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * Fills and outlines the box in color, then draws a bevel one pixel outside the right and
     * bottom edges in one color and along the top and left in another; horizontalEdges false
     * leaves out the top and bottom lines.
     */
    private void paintBorderedBox(Graphics g, int x, int y, int width, int height, int color, boolean horizontalEdges) {
        g.setColor(color);
        g.fillRect(x, y, width - 1, height - 1);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(11216648);
        if (horizontalEdges) {
            g.drawLine(x, y + height, x + width, y + height);
        }

        g.drawLine(x + width, y, x + width, y + height);
        g.setColor(16356490);
        if (horizontalEdges) {
            g.drawLine(x, y, x + width, y);
        }

        g.drawLine(x, y, x, y + height);
    }

    /**
     * Draws a label on the bottom line: anchor bit 4 puts it at the left (x 1), bit 8 at the right
     * (x 100), and bit 1 centers it. A negative background means no backing fill, and blink hides
     * the label in odd seconds.
     */
    public void paintLabel(Graphics g, String text, boolean blink, int anchor, int background) {
        if (blink && (System.currentTimeMillis() / 1000L & 1L) != 0L) {
            return;
        }

        // When lightEnabled is set, left and right are swapped, so anchor 4 draws at the right and
        // anchor 8 at the left.
        if (this.lightEnabled) {
            if ((anchor & 4) != 0) {
                anchor = 8;
            } else if ((anchor & 8) != 0) {
                anchor = 4;
            }
        }

        if ((anchor & 4) != 0) {
            if (background >= 0) {
                g.setColor(background);
                g.fillRect(0, 80 - this.font.lineHeight - 1, this.font.measureWidth(text) + 2, this.font.lineHeight + 1);
            }

            this.font.drawText(g, text, 1, 80 - this.font.lineHeight, 16 | anchor);
        } else if ((anchor & 8) != 0) {
            if (background >= 0) {
                g.setColor(background);
                g.fillRect(99 - this.font.measureWidth(text), 80 - this.font.lineHeight - 1, this.font.measureWidth(text) + 2, this.font.lineHeight + 1);
            }

            this.font.drawText(g, text, 100, 80 - this.font.lineHeight, 16 | anchor);
        } else if ((anchor & 1) != 0) {
            if (background >= 0) {
                g.setColor(background);
                g.fillRect(101 - this.font.measureWidth(text) - 1 >> 1, 80 - this.font.lineHeight - 2, this.font.measureWidth(text) + 2, this.font.lineHeight + 2);
            }

            this.font.drawText(g, text, centerX, 80 - this.font.lineHeight - 1, 16 | anchor);
        }

    }

    /**
     * Stacks horizontal layers downward from y = centerY - scrollY / 2: a fill above, a 41-pixel
     * hill strip, a 30-pixel fill band, a 46-pixel ground strip, then a fill below. Each layer is
     * drawn only when part of it lies on the screen.
     */
    public void paintSkyline(Graphics g, int distance, int scrollY) {
        int offset;
        // Masking with 255 and then subtracting 128 once is the same as taking distance / 4 mod
        // 128; distance 700 gives 175 → 47, so the two strip copies sit at x -47 and 81.
        offset = (distance >> 2 & 255);
        if (offset >= 128) {
            offset -= 128;
        }

        int x = -offset;
        int y = centerY - (scrollY >> 1);
        if (y >= -20 && y < 80) {
            g.setColor(4904703);
            g.fillRect(0, 0, 101, y);
        }

        if (y >= -41 && y <= 80) {
            this.hillSprite.setPosition(x, y);
            this.hillSprite.paint(g);
            this.hillSprite.move(128, 0);
            this.hillSprite.paint(g);
        }

        y += 41;
        if (y >= -30 && y <= 80) {
            g.setColor(4904703);
            g.fillRect(0, y, 101, 30);
        }

        y += 30;
        if (y >= -46 && y <= 80) {
            this.groundSprite.setPosition(x, y);
            this.groundSprite.paint(g);
            this.groundSprite.move(128, 0);
            this.groundSprite.paint(g);
        }

        y += 46;
        if (y >= -11 && y <= 80) {
            g.setColor(6542947);
            g.fillRect(0, y, 101, 16 + centerY);
        }

    }

    /**
     * Uses slideDelay as a small state machine: a positive value counts down, 0 spawns the item at
     * the right edge with a random y, and -1 means it is moving left one pixel per frame. A
     * respawn delay of 200 is set once it is off screen, and this check happens only while the
     * item's y is on screen.
     */
    private void paintSlideItem(Graphics g, int scrollY) {
        if (this.slideDelay > 0) {
            --this.slideDelay;
        } else {
            if (this.slideDelay == 0) {
                this.slideDelay = -1;
                this.slideX = 101;
                if (GameLoop.state == 17) {
                    this.slideY = GameLoop.randomBelow(40);
                } else {
                    this.slideY = GameLoop.randomBelow(64);
                }
            }

            --this.slideX;
            int y = this.slideY - scrollY;
            if (y > -16 && y < 80) {
                // In state 17 the item carries a text plate: the first sprite copy sits textWidth
                // - 61 pixels right of slideX and is clipped to start at the plate's left edge
                // (slideX + 39), the second is moved back to slideX, and the plate and strings[97]
                // are drawn over both. It respawns once slideX is below -107 - textWidth.
                if (GameLoop.state == 17) {
                    int textWidth = this.font.measureWidth(StringTable.strings[97]);
                    if (this.slideX < -107 - textWidth) {
                        this.slideDelay = 200;
                    }

                    g.setClip(this.slideX + 39, y, 101, 15);
                    this.slideSprite.setPosition(this.slideX + textWidth + 39 - 107 + 7, y);
                    this.slideSprite.paint(g);
                    g.setClip(0, 0, 101, 80);
                    this.slideSprite.move(-textWidth + 107 - 7 - 39, 0);
                    this.slideSprite.paint(g);
                    g.setColor(16087111);
                    g.fillRect(this.slideX + 39, y, textWidth - 1, 14);
                    this.font.drawText(g, StringTable.strings[97], this.slideX + 39, y + 3, 20);
                } else {
                    if (this.slideX < -107) {
                        this.slideDelay = 200;
                    }

                    this.slideSprite.setPosition(this.slideX, y);
                    this.slideSprite.paint(g);
                }

            }
        }
    }

    /**
     * Spawns the flyer at x 808 eighths (101 pixels, the right edge) with a world y of 156 to 185.
     * Each frame it moves 1/8 pixel plus the scroll change since the last frame, and it respawns
     * 100 frames after passing -9 pixels.
     */
    private void paintFlyer(Graphics g, int scrollX, int scrollY) {
        if (this.flyDelay > 0) {
            --this.flyDelay;
        } else {
            if (this.flyDelay == 0) {
                this.flyDelay = -1;
                this.flyX = 808;
                this.flyY = GameLoop.randomBelow(30) + 80 + 76;
                this.flyVelocity = 1;
                this.lastScrollX = scrollX;
            }

            // flyX is kept in eighths of a pixel
            this.flyX -= this.flyVelocity + (scrollX - this.lastScrollX << 3);
            // Unary minus applies before the shift, so the limit is -72 eighths, which is -9
            // pixels.
            if (this.flyX < -9 << 3) {
                this.flyDelay = 100;
            }

            int y = this.flyY - scrollY;
            if (y > -8 && y < 80) {
                this.flySprite.setPosition(this.flyX >> 3, y);
                this.flySprite.paint(g);
            }

            this.lastScrollX = scrollX;
        }
    }

    /**
     * Paints the backdrop and then a 30-point bouncing trail. Hitting the left or top edge
     * reverses the velocity, while hitting the right edge (86) or maxY picks a new speed of 1 to 8
     * back the other way. Each trail point shows the spark sprite through an i/2-pixel square
     * clip, so older points are smaller, and the clip is left set.
     */
    private void paintSparks(Graphics g, int maxY) {
        this.backdropSprite.paint(g);
        // Moving entries 1..29 down by one drops the oldest point and frees index 29 for the new
        // position.
        System.arraycopy(this.sparkXs, 1, this.sparkXs, 0, 29);
        System.arraycopy(this.sparkYs, 1, this.sparkYs, 0, 29);
        this.sparkX += this.sparkVelX;
        this.sparkY += this.sparkVelY;
        if (this.sparkX < 0) {
            this.sparkX = 0;
            this.sparkVelX = -this.sparkVelX;
        } else if (this.sparkX > 86) {
            this.sparkX = 86;
            this.sparkVelX = -(1 + GameLoop.randomBelow(8));
        }

        if (this.sparkY < 0) {
            this.sparkY = 0;
            this.sparkVelY = -this.sparkVelY;
        } else if (this.sparkY > maxY) {
            this.sparkY = maxY;
            this.sparkVelY = -(1 + GameLoop.randomBelow(8));
        }

        this.sparkXs[29] = this.sparkX;
        this.sparkYs[29] = this.sparkY;

        // Index 0 and 1 give a zero-sized clip, so the oldest two points draw nothing, and the
        // newest point (index 29) shows through a 14x14 square.
        for(int i = 30; i-- != 0; ) {
            g.setClip(this.sparkXs[i], this.sparkYs[i], i >> 1, i >> 1);
            this.sparkSprite.paint(g);
        }

    }

    /**
     * Compares the rank character, the human marker offset, both CPU marker offsets and the speed
     * bar width with their static caches. If any has changed, or needsRepaint was already set, it
     * redraws the whole HUD once and clears the flag; markers are drawn at x = 44 plus the
     * toScreenX offset.
     */
    private void paintHud(Graphics g) {
        String rankText = String.valueOf(this.gameLevel.getRankChar());
        if (!cachedScoreText.equals(rankText)) {
            cachedScoreText = rankText;
            needsRepaint = true;
        }

        int value = this.gameLevel.toScreenX(this.gameLevel.humanPlayer);
        if (previousBarValue != value) {
            previousBarValue = value;
            needsRepaint = true;
        }

        for(int i = 2; i-- != 0; ) {
            int cpuValue = this.gameLevel.toScreenX(this.gameLevel.cpuPlayers[i]);
            if (previousBarValues[i] != cpuValue) {
                previousBarValues[i] = cpuValue;
                needsRepaint = true;
            }
        }

        // Speed 1280 gives a 20-pixel bar; below 64 the width is 0, so the rectangle sizes of -1
        // draw nothing.
        value = this.gameLevel.humanPlayer.speed >> 6;
        if (barWidth != value) {
            barWidth = value;
            needsRepaint = true;
        }

        if (needsRepaint) {
            needsRepaint = false;
            this.hudSprite.paint(g);
            this.font.drawText(g, cachedScoreText, 94, 2, 20);
            g.setColor(16777215);
            g.fillRect(16, 4, barWidth - 1, 2);
            g.drawRect(16, 4, barWidth - 1, 2);
            g.setColor(4259839);

            for(int i = 2; i-- != 0; ) {
                g.drawLine(44 + previousBarValues[i], 3, 44 + previousBarValues[i], 7);
            }

            // The human marker is drawn after the CPU markers so it stays visible where they
            // overlap.
            g.setColor(16728128);
            g.drawLine(44 + previousBarValue, 3, 44 + previousBarValue, 7);
        }
    }

    /**
     * Draws the name entry row: a "< ch >" picker around x 18 and four name slots whose centers
     * are at 55 + 8 × i, with the slot at charPos highlighted.
     */
    private void paintNameEntry(Graphics g) {
        int barHeight = this.font.lineHeight + 3;
        int top = 20;
        g.setColor(0);
        g.fillRect(0, top, 100, barHeight - 1);
        g.setColor(16777215);
        g.drawRect(0, top - 1, 101, 0);
        g.setColor(8421504);
        g.drawRect(0, top + barHeight, 101, 0);
        int x = 10;
        char ch = (char)NameEntry.currentChar;
        int arrowHalf = this.font.charWidth('<') >> 1;
        this.font.drawChars(g, new char[]{'<'}, x - arrowHalf, top + 2, 20);
        x += 8;
        // typingX is updated only while no slide is running, so a slide starts from where the
        // picked character was last drawn.
        if (!this.typingActive) {
            this.typingX = x - (this.font.charWidth(ch) >> 1);
            this.font.drawChars(g, new char[]{ch}, this.typingX, top + 2, 20);
        }

        x += 8;
        this.font.drawChars(g, new char[]{'>'}, x - arrowHalf, top + 2, 20);
        g.setColor(128);
        g.fillRect(51, top + 1, 31, barHeight - 2 - 1);
        g.setColor(4210943);
        g.fillRect(51 + NameEntry.charPos * 8, top + 1, 7, barHeight - 2 - 1);

        for(int i = 4; i-- != 0; ) {
            // the slot being typed into is drawn by the sliding character instead
            if (this.typingActive && i == NameEntry.charPos) {
                continue;
            }

            this.font.drawChars(g, new char[]{NameEntry.nameChars[i]}, 55 + i * 8 - (this.font.charWidth(NameEntry.nameChars[i]) >> 1), top + 2, 20);
        }

        // The character moves 8 pixels a frame, so from about x 18 it reaches slot 2 (center 71)
        // on the seventh frame. A space, or a character equal to the one already in the slot,
        // snaps at once; then the flag clears and NameEntry.commitChar runs.
        if (this.typingActive) {
            this.typingX += 8;
            int targetX = 55 + NameEntry.charPos * 8 - (this.font.charWidth(ch) >> 1);
            if (this.typingX >= targetX || ch == ' ' || ch == NameEntry.nameChars[NameEntry.charPos]) {
                this.typingX = targetX;
                this.typingActive = false;
                NameEntry.commitChar();
            }

            this.font.drawChars(g, new char[]{ch}, this.typingX, top + 2, 20);
        }

    }

    // Reads the next length-prefixed image from images.bin; null on failure
    public static Image readImage() {
        Image image = null;

        try {
            // Each record is a 4-byte big-endian length followed by that many bytes of image data,
            // and any failure leaves image as null.
            int length = imageStream.readInt();
            byte[] data = new byte[length];
            imageStream.readFully(data);
            image = Image.createImage(data, 0, length);
        } catch (Exception e) {
        }

        return image;
    }

    /**
     * Finds the branch by comparing the label text with StringTable entries, so items are
     * identified by their displayed text, and a toggle item that has been renamed goes to the
     * opposite branch next time.
     */
    public void handleCommand(TextLabel label) {
        // With saved progress it shows a message and offers levelMenu; otherwise it starts at
        // category 0 with item index -1 and moves to state 16.
        if (label.text.equals(StringTable.strings[91])) {
            this.gameLevel.challengeMode = false;
            if (NameEntry.savedCategory >= 0) {
                this.showMessage(StringTable.strings[94], 3);
                GameLoop.selector = this.levelMenu;
                this.levelMenu.selectNext();
            } else {
                NameEntry.itemIndex = -1;
                NameEntry.categoryIndex = 0;
                this.pauseMenu.setItemEnabled(StringTable.strings[101], false);
                this.pauseMenu.setItemEnabled(StringTable.strings[100], true);
                this.beginTransition(16);
            }
        } else if (label.text.equals(StringTable.strings[90])) {
            NameEntry.categoryIndex = NameEntry.savedCategory;
            NameEntry.itemIndex = NameEntry.savedItem;
            this.gameLevel.challengeMode = false;
            this.pauseMenu.setItemEnabled(StringTable.strings[101], false);
            this.pauseMenu.setItemEnabled(StringTable.strings[100], true);
            this.beginTransition(16);
        } else if (label.text.equals(StringTable.strings[40])) {
            NameEntry.itemIndex = 0;
            NameEntry.categoryIndex = 0;
            this.gameLevel.challengeMode = true;
            this.pauseMenu.setItemEnabled(StringTable.strings[101], true);
            this.pauseMenu.setItemEnabled(StringTable.strings[100], false);
            this.beginTransition(6);
        } else if (label.text.equals(StringTable.strings[41])) {
            // From the main menu the editor is reset and reloaded before the transition; from any
            // other menu the state jumps to 1 and nothing is reloaded.
            if (GameLoop.selector == this.mainMenu) {
                this.gameLoop.editor.reset();
                this.gameLoop.editor.loadGame();
                Runner.paintEnabled = true;
                this.beginTransition(1);
                this.pauseMenu.setItemEnabled(StringTable.strings[101], false);
                this.pauseMenu.setItemEnabled(StringTable.strings[100], false);
            } else {
                GameLoop.state = 1;
            }
        } else if (label.text.equals(StringTable.strings[42])) {
            // Resets the message bar's scrolling so the state 18 text starts again at the right
            // edge.
            this.beginTransition(18);
            this.textScrollReset = true;
            this.textScrollX = 0;
        } else if (label.text.equals(StringTable.strings[43])) {
            GameLoop.selector = this.settingsMenu;
        } else if (label.text.equals(StringTable.strings[18])) {
            // Passing the current state means the screen returns to where it was once the message
            // is closed.
            this.showMessage(StringTable.strings[69], GameLoop.state);
        } else if (label.text.equals(StringTable.strings[44])) {
            GameLoop.selector = this.confirmMenu;
            this.confirmMenu.selectNext();
        } else if (label.text.equals(StringTable.strings[9])) {
            GameLoop.selector = this.mainMenu;
        } else if (label.text.equals(StringTable.strings[47])) {
            this.settingsMenu.renameItem(StringTable.strings[47], StringTable.strings[48]);
            this.pauseMenu.renameItem(StringTable.strings[47], StringTable.strings[48]);
            this.soundEnabled = false;
            GameInput.stopMelody();
        } else if (label.text.equals(StringTable.strings[48])) {
            this.settingsMenu.renameItem(StringTable.strings[48], StringTable.strings[47]);
            this.pauseMenu.renameItem(StringTable.strings[48], StringTable.strings[47]);
            this.soundEnabled = true;
            if (GameLoop.selector == this.settingsMenu) {
                GameInput.playMelody(0, 1);
            }
        } else if (label.text.equals(StringTable.strings[45])) {
            this.settingsMenu.renameItem(StringTable.strings[45], StringTable.strings[46]);
            this.pauseMenu.renameItem(StringTable.strings[45], StringTable.strings[46]);
            this.vibrationEnabled = false;
        } else if (label.text.equals(StringTable.strings[46])) {
            this.settingsMenu.renameItem(StringTable.strings[46], StringTable.strings[45]);
            this.pauseMenu.renameItem(StringTable.strings[46], StringTable.strings[45]);
            this.vibrationEnabled = true;
        } else if (label.text.equals(StringTable.strings[88])) {
            this.showMessage(StringTable.strings[95], 3);
            GameLoop.selector = this.retryMenu;
            this.retryMenu.selectNext();
        } else if (label.text.equals(StringTable.strings[86])) {
            this.gameLoop.quit();
        } else if (label.text.equals(StringTable.strings[87])) {
            if (GameLoop.selector == this.retryMenu) {
                GameLoop.selector = this.settingsMenu;
            } else if (GameLoop.selector == this.scoresMenu) {
                GameLoop.selector = this.pauseMenu;
            } else {
                GameLoop.selector = this.mainMenu;
            }
        } else if (label.text.equals(StringTable.strings[89])) {
            NameEntry.init();
            this.gameLevel.humanPlayer.points = 0;
            this.gameLevel.humanPlayer.name = "PL 1";

            for(int i = 2; i-- != 0; ) {
                this.gameLevel.cpuPlayers[i].points = 0;
            }

            this.gameLoop.saveGame();
            this.buildMenus();
            GameLoop.selector = this.settingsMenu;
        } else if (label.text.equals(StringTable.strings[93])) {
            NameEntry.itemIndex = -1;
            NameEntry.categoryIndex = 0;
            this.pauseMenu.setItemEnabled(StringTable.strings[101], false);
            this.pauseMenu.setItemEnabled(StringTable.strings[100], true);
            this.beginTransition(16);
        } else if (label.text.equals(StringTable.strings[108])) {
            this.gameLevel.resetScores();
            GameLoop.state = 16;
        } else if (label.text.equals(StringTable.strings[63])) {
            // Restarts the level through the countdown state, calling startLevel(1) if
            // LevelEditor.ready is set and startLevel(3) if not.
            GameLoop.state = 10;
            if (LevelEditor.ready) {
                this.gameLevel.startLevel(1);
            } else {
                this.gameLevel.startLevel(3);
            }
        } else if (label.text.equals(StringTable.strings[100])) {
            this.showMessage(StringTable.strings[109], 2);
            GameLoop.selector = this.scoresMenu;
            this.scoresMenu.selectNext();
        } else if (label.text.equals(StringTable.strings[101])) {
            GameLoop.state = 6;
        } else if (label.text.equals(StringTable.strings[62])) {
            GameLoop.state = 0;
        } else if (label.text.equals(StringTable.strings[64])) {
            // Leaves the current game: the level data is dropped and the menus are rebuilt, then
            // it either exits the editor or returns to the main menu.
            this.gameLevel.unloadData();
            this.gameLevel.challengeMode = false;
            this.buildMenus();
            if (LevelEditor.ready) {
                this.gameLoop.editor.exit();
            } else {
                this.startGame();
            }
        }

    }

    /**
     * Replaces the splash with the /s.png resource and reports false if loading it throws.
     */
    public boolean loadSplashSprite() {
        try {
            this.splashSprite = new Sprite(Image.createImage("/s.png"));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Called when the display is hidden; if a game is running it releases held keys, switches to
     * the pause state with pauseMenu, and forces an immediate repaint so the paused screen is
     * already drawn.
     */
    public void hideNotify() {
        if (GameLoop.state == 0) {
            GameInput.releaseKeys();
            GameLoop.state = 2;
            GameLoop.selector = this.pauseMenu;
            this.repaint();
            this.serviceRepaints();
        }

    }
}
