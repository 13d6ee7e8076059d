/*
 * Edits a two-layer side-scrolling level in which each column from 0 to 300 holds up to two
 * entries, each a tile id paired with a height, plus a list of line objects that tile 12 entries
 * point to by number. The public input methods (the four moves, confirm, activate, pause,
 * nextTile, prevTile) drive an integer state machine, and the current state decides what each key
 * does and what paint draws. Editing changes the column buffers and the object list; commitLevel
 * flattens them into GameLevel.mapData and GameLevel.markers for play, and saveGame and loadGame
 * write and read the same data as a single record. reset, or loadGame with a stored record, must
 * create the buffers before any other call, because nearly every method reads them.
 */
import com.siemens.mp.color_game.Sprite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class  LevelEditor {
	/**
	 * Height change applied to posY after a tile with this index is placed in confirm, so the
	 * cursor follows a slope; for example, placing tile 5 moves posY by -16 before it is clamped
	 * to 0..255.
	 */
	private static final byte[] yOffsets = {(byte)0, (byte)0, (byte)-2, (byte)-4, (byte)-8, (byte)-16, (byte)16, (byte)8, (byte)4, (byte)2};
	/**
	 * Baseline per tile used by nextTile and prevTile: posY moves by lastDy minus the new tile's
	 * value, so after placing tile 4 (lastDy 7), switching to tile 5 (value 15) moves posY by -8.
	 */
	private static final byte[] yDefaults = {(byte)0, (byte)0, (byte)0, (byte)0, (byte)7, (byte)15, (byte)0, (byte)0, (byte)-3, (byte)-1, (byte)8, (byte)8, (byte)0, (byte)0};

	/**
	 * Holds one of the STATE_ constants; previousState is saved by pause and showMessage so the
	 * editor can return to it.
	 */
	public int state;
	public int previousState;
	private ListMenu menu;
	private ListMenu mainMenu;
	private GameScreen view;
	/**
	 * Two layers indexed by column; each item is a BytePair or null, and layer 1 is filled before
	 * layer 0.
	 */
	private ObjectBuffer[] columns;
	/**
	 * Line objects indexed by the number stored in the second byte of each tile 12 entry.
	 */
	private ObjectBuffer objects;
	/**
	 * Set by commitLevel once GameLevel data has been built, and cleared by exit.
	 */
	public static boolean ready = false;
	/**
	 * Line object being built in the two edge states; during insertion it is also stored in
	 * objects at index objectCount.
	 */
	private LineWalker cursor;
	private String message;
	private GameLevel game;
	/**
	 * Counts down once per paint of a blinking frame: the frame is drawn for values 9 to 1, hidden
	 * for 0 to -10, and reset to 10 at -10, so it shows for 9 frames and hides for 11.
	 */
	private int blinkTimer;
	/**
	 * Height of the black bands at the top and bottom of the 80-pixel screen; text and masks are
	 * placed using it.
	 */
	private final int margin;
    /**
     * Number of finished line objects, which is also the index the next one is written to.
     */
    private int objectCount;
    /**
     * posX is a column from 0 to 300 (8 pixels each); posY is a height from 0 to 255.
     */
    private int posX;
    private int posY;
    /**
     * 99 means no placement chain is active, so switching tiles leaves posY alone.
     */
    private byte lastDy;
    /**
     * Tile chosen for placement, from 1 to maxTile; 12 starts a line object and 14 places the
     * nine-column layout.
     */
    private int tile;
    /**
     * Layer (0 or 1) picked in the select state.
     */
    private byte selected;
    /**
     * False when the chosen tile would land within 32 of an existing entry in this column; see
     * updateValidity.
     */
    private boolean placeable;
    
	/**
	 * Both steps grow by one on each repeated key event, so holding a key speeds up movement; a
	 * fresh press sets them back to 1.
	 */
	private int yStep;
	private int xStep;
	/**
	 * First column of the copy range, or -1 until the first confirm in the copy state marks it.
	 */
	private int anchorX;

    /**
     * Display names for tiles 10 and up; paint reads them at index tile - 10.
     */
    private static final String[] labels = {

            StringTable.strings[4]

            , StringTable.strings[5]

            , StringTable.strings[6]

            , StringTable.strings[7]

            , StringTable.strings[8]
    };

    /**
     * Five labels give 14, so the tile choice wraps within 1..14.
     */
    private static final int maxTile = 9 + labels.length;


	public LevelEditor(final GameLevel game, final GameScreen view){
		this.game = game;
		this.view = view;
		// The constructor does not call reset, so the buffers are null until reset or loadGame
		// runs.
		margin = this.view.font.lineHeight;
		buildMenu();
	}

	public void reset() {
		columns  = new ObjectBuffer[2];
		objects = new ObjectBuffer(10);
		// Counts i down from columns.length - 1 to 0.
		for (int i = columns.length; i-- != 0; ){
			columns[i] = new ObjectBuffer(10);
			columns[i].clear();
		}
		objects.clear();
		blinkTimer = 10;
		state = STATE_OBJECT_NORMAL;

		// previousState is also set to normal, so leaving a message or the menu right after reset
		// lands in placement mode.
		previousState = STATE_OBJECT_NORMAL;
		posX = 0;
		// Starts the cursor at mid height.
		posY = 128;
		tile = 1;
		menu = mainMenu;
		yStep = 1;
		xStep = 1;
		objectCount = 0;
		selected = 0;
		cursor = new LineWalker();
		// Starts with no placement chain, so the first tile switch does not move posY.
		lastDy = (byte)99;
		placeable = true;
	}

	private void buildMenu(){
		// handleCommand matches selected items by their text, so these string indices must stay in
		// line with the ones compared there.
		mainMenu = new ListMenu(view.font, 5, 0x5a1000, 0xff1800);
  		mainMenu.setItems(new String[]{


            StringTable.strings[9]

            , StringTable.strings[10]

            , StringTable.strings[11]

            , StringTable.strings[12]

            , StringTable.strings[13]

            , StringTable.strings[14]

            , StringTable.strings[15]

            , StringTable.strings[16]

            , StringTable.strings[17]

            , StringTable.strings[18]

            , StringTable.strings[19]
        });
	}

	// --------------------------------
	// Input
	// --------------------------------

	public void moveUp(boolean repeat){

		// In the select state, up picks the layer whose entry height is nearest at or below posY;
		// in a message it scrolls the text; during line insertion it does nothing.
		switch (state){
			case STATE_MAIN:
				menu.selectPrevious();
				break;
			case STATE_SELECT:
				selectNearestBelow();
				break;
			case STATE_MESSAGE:
				view.scrollOffset--;
				GameScreen.needsRepaint = true;
				break;
			case STATE_EDGE_INSERT:
				break;
			case STATE_EDGE_RESIZE:
				if (repeat){
					yStep++;
				}
				else {
					yStep = 1;
				}
				posY -= yStep;
				if (posY < 0){
					posY = 0;
				}
				// Keeps the line's height (posY - startY) at -128 or more, since saveGame stores
				// it in one signed byte.
				while (posY - cursor.startY < -128){
					posY++;
				}
				break;
			default:
				if (repeat){
					yStep++;
				}
				else {
					yStep = 1;
				}
				posY -= yStep;
				if (posY < 0){
					posY = 0;
				}
				// Moving by hand ends the placement chain, so the next tile switch does not shift
				// posY.
				lastDy = (byte)99;
				updateValidity();
				break;
		}
	}

	public void moveDown(boolean repeat){
		switch (state){
			case STATE_MAIN:
				menu.selectNext();
				break;
			case STATE_SELECT:
				selectNearestAbove();
				break;
			case STATE_MESSAGE:
				view.scrollOffset++;
				GameScreen.needsRepaint = true;
				break;
			case STATE_EDGE_INSERT:
				break;
			case STATE_EDGE_RESIZE:
				if (repeat){
					yStep++;
				}
				else {
					yStep = 1;
				}
				posY += yStep;
				if (posY > 255){
					posY = 255;
				}
				// Keeps the line's height at 127 or less, the most a signed byte can hold.
				while (posY - cursor.startY > 127){
					posY--;
				}
				break;
			default:
				if (repeat){
					yStep++;
				}
				else {
					yStep = 1;
				}
				posY += yStep;
				if (posY > 255){
					posY = 255;
				}
				lastDy = (byte)99;
				updateValidity();
				break;
		}
	}

	public void moveLeft(boolean repeat){
		switch (state){
			case STATE_MAIN:
				break;
			case STATE_SELECT:
				// In the select state, left and right step one column and then pick the layer
				// entry nearest in height to posY.
				if (posX > 0){
					posX--;
				}
				selectNearest();
				break;
			case STATE_EDGE_INSERT:
				// Steps back over the last inserted column and clears the tile 12 entry for this
				// object at that column, undoing one step of moveRight.
				if (cursor.travel > 0){
					if (posX > 0){
						cursor.travel--;
						posX--;
					}
				}
				for (int i = 0; i < 2; i++){
					BytePair block = (BytePair)columns[i].getItem(posX);
					if (block != null && block.first == 12 && block.getSecondUnsigned() == objectCount){
						columns[i].setItem(null, posX);
						break;
					}
				}
				break;
			case STATE_EDGE_RESIZE:
				// Only moves while the line's width, ((posX - travel/2) * 8) - startX, stays above
				// zero, the same formula confirm uses to store it.
				if (((posX - (cursor.travel >> 1)) << 3) - cursor.startX > 0){
					if (posX > 0){
						posX--;
					}
				}
				break;
			default:
				if (repeat){
					xStep++;
				}
				else {
					xStep = 1;
				}
				posX -= xStep;
				if (posX < 0){
					posX = 0;
				}
				lastDy = (byte)99;
				updateValidity();
				break;
		}
	}

	public void moveRight(boolean repeat){
		switch (state){
			case STATE_MAIN:
				break;
			case STATE_SELECT:
				if (posX < 300){
					posX++;
				}
				selectNearest();
				break;
			case STATE_EDGE_INSERT:
				// Adds at most 10 columns to a line; each step writes a tile 12 entry pointing at
				// objectCount into the first free layer and moves right, and the step is skipped
				// when both layers at this column are full.
				if (cursor.travel < 10){
					for (int i = 2; i-- != 0;){
						if (columns[i].getItem(posX) == null){
							objects.setItem(cursor, objectCount);
							columns[i].setItem(new BytePair((byte)12, (byte)objectCount), posX);
							posX++;
							cursor.travel++;
							break;
						}
					}
				}
				break;
			case STATE_EDGE_RESIZE:
				// Stops once posX * 8 - startX reaches 127, so the width fits a signed byte, and
				// also keeps the far end within column 300.
				if ((posX << 3) - cursor.startX < 127){
					if ((posX) + (cursor.travel >> 1) < 300){
						posX++;
					}
				}
				break;
			default:
				if (repeat){
					xStep++;
				}
				else {
					xStep = 1;
				}
				posX += xStep;
				if (posX > 300){
					posX = 300;
				}
				lastDy = 99;
				updateValidity();
				break;
		}
	}

	// --------------------------------
	// Update
	// --------------------------------

	public void confirm(){
		switch (state){
			case STATE_MAIN:
				// In the menu, confirm runs the highlighted command.
				handleCommand(menu.items[menu.selectedIndex]);
				break;
			case STATE_OBJECT_NORMAL:
				if (tile == 12){
					// A line needs one free layer at this column; its start is kept in pixels
					// (posX * 8) and posY.
					if (canPlace(1, 0, 1)){
						state = STATE_EDGE_INSERT;
						cursor = new LineWalker();
						placeable = true;
						cursor.startX = posX << 3;
						cursor.startY = posY;
						cursor.travel = 0;
					}
					break;
				}
				else if (tile == 14){
					// The layout needs nine columns with both layers free and posY of at least 56
					// for its tallest pieces. It places 16 pieces over columns posX to posX + 8
					// and leaves the cursor on the column just after it, so at posX 100 the pieces
					// cover 100..108 and posX ends at 109.
					if (canPlace(9, 56, 2) && placeable){
						placeObject(posX, posY, 29);
						placeObject(posX++, posY - 47, 16);
						placeObject(posX++, posY, 26);
						placeObject(posX, posY - 3, 15);
						placeObject(posX++, posY - 50, 17);
						placeObject(posX, posY, 14);
						placeObject(posX++, posY - 50, 18);
						placeObject(posX, posY, 24);
						placeObject(posX++, posY - 51, 25);
						placeObject(posX, posY, 19);
						placeObject(posX++, posY - 50, 23);
						placeObject(posX, posY - 3, 20);
						placeObject(posX++, posY - 50, 22);
						placeObject(posX, posY, 27);
						placeObject(posX++, posY - 47, 21);
						placeObject(posX++, posY, 28);
					}
					// The layout can push posX past the last column, so it is clamped back to 300.
					if (posX > 300){
						posX = 300;
					}
					break;
				}
				// Plain tile: place it, step one column right and adjust posY by the tile's slope
				// so the next piece joins up, then start a placement chain with its baseline.
				if (tile > 0 && placeable){
					placeObject(posX, posY, tile);
					if (posX < 300){
						posX++;
					}
					if (tile < yOffsets.length){
						posY += yOffsets[tile];
						if (posY < 0){
							posY = 0;
						}
						else if (posY > 255){
							posY = 255;
						}
					}
					if (tile < yDefaults.length){
						lastDy = yDefaults[tile];
					}
					updateValidity();
				}
				break;
			case STATE_COLUMN_DELETE:
				deleteColumn();
				break;
			case STATE_COLUMN_INSERT:
				insertColumn();
				break;
			case STATE_SELECT:
				removePiece(selected);
				break;
			case STATE_COPY:
				// The first confirm in the copy state marks the anchor; the second copies
				// anchorX..posX and switches to paste.
				if (anchorX == -1){
					markAnchor();
					break;
				}
				copyRange();
				break;
			case STATE_PASTE:
				paste();
				break;
			case STATE_MESSAGE:
				view.scrollOffset = 0;
				state = previousState;
				break;
			case STATE_EDGE_INSERT:
				// Confirming fixes the start height, adds one last column, then moves the cursor
				// to the middle of the run before resizing. For example, startX 80 (column 10) and
				// travel 4 give posX 12.
				cursor.startY = posY;
				for (int i = 2; i-- != 0;){
					if (columns[i].getItem(posX) == null){
						objects.setItem(cursor, objectCount);
						columns[i].setItem(new BytePair((byte)12, (byte)objectCount), posX);
						cursor.travel++;
						break;
					}
				}
				posX = (cursor.startX >> 3) + (cursor.travel >> 1);
				state = STATE_EDGE_RESIZE;
				break;
			case STATE_EDGE_RESIZE:
				// The cursor sits travel/2 columns right of where its end is measured, so that is
				// taken off first; with startX 80, travel 4 and posX 15 the width is (15 - 2) * 8
				// - 80 = 24. Incrementing objectCount then keeps this object from being
				// overwritten.
				cursor.width = ((posX - (cursor.travel >> 1)) << 3) - cursor.startX;
				cursor.height = posY - cursor.startY;
				objects.setItem(cursor, objectCount);
				objectCount++;
				cursor.reset();
				state = STATE_OBJECT_NORMAL;
				break;
		}
	}

	/**
	 * Uses layer 1, then layer 0; when both are full the tile is dropped without notice. The
	 * height goes into a byte and is read back unsigned as 0..255.
	 */
	private void placeObject(int x, int y, int tile){
		for (int i = 2; i-- != 0;){
			if (columns[i].getItem(x) == null){
				columns[i].setItem(new BytePair((byte)tile, (byte)y), x);
				break;
			}
		}
	}

	private void markAnchor(){
		// Copy cannot start on an inner column of a layout, so a layout is never split by a copy.
		if (isBlocked()){
			showMessage(StringTable.strings[20]);
			return;
		}
		anchorX = posX;
	}

	private void copyRange(){
		if (isBlocked()){
			showMessage(StringTable.strings[21]);
			return;
		}
		for (int i = 2; i-- != 0;){
			columns[i].copyRange(anchorX, posX);
		}
		state = STATE_PASTE;
	}

	private void paste(){
		if (isBlocked()){
			showMessage(StringTable.strings[21]);
			return;
		}
		for (int i = 2; i-- != 0;){
			// Rejects the paste when either layer's clipboard would run past column 300.
			if (columns[i].clipboardSize() + posX > 301){
				showMessage(StringTable.strings[22]);
				return;
			}
		}
		for (int i = 2; i-- != 0;){
			columns[i].pasteAt(posX);
		}
	}

	private void insertColumn(){
		if (isBlocked()){
			showMessage(StringTable.strings[23]);
			return;
		}
		// Insertion shifts both layers right from posX, so it is refused when column 300 is in
		// use, because that entry would be pushed past the last column.
		for (int i = 2; i-- != 0;){
			if (columns[i].capacity() > 300){
				columns[i].trimToSize();
			}
			if (columns[i].getItem(300) != null){
				showMessage(StringTable.strings[24]);
				return;
			}
		}
		for (int i = 2; i-- != 0;){
			columns[i].insertAt(null, posX);
		}
	}

	private void deleteColumn(){
		// Each layer's entry is removed through removePiece first, so a layout piece takes its
		// whole layout with it, and then both layers shift left over the deleted column.
		for (int z = 2; z-- != 0;){
			removePiece(z);
		}
		for (int z = 2; z-- != 0;){
			columns[z].removeAt(posX);
		}
	}

	// True when a piece of a multi-column layout stands at the cursor
	private boolean isBlocked(){
		// Tiles 16 and 29 form a layout's first column, so operations may still start at a
		// layout's left edge.
		for (int z = 2; z-- != 0;){
			BytePair block = (BytePair)columns[z].getItem(posX);
			if (block != null){
				if (block.first >= 14
						&& block.first != 16
						&& block.first != 29){
					return true;
				}
			}
		}
		return false;
	}

	// --------------------------------
	// Paint
	// --------------------------------

	public void paint(final Graphics g){
		// The level is drawn first and each state's overlay on top of it.
		paintObjects(g);
		switch (state){
			case STATE_MAIN:
				// Centres the menu on the 101 by 80 screen.
				mainMenu.paint(g, (101 - mainMenu.panelWidth - 7) >> 1, (80 - mainMenu.panelHeight) >> 1);

                view.paintLabel(g,

                        StringTable.strings[53]

                        , false, 8, -1);
				break;
			case STATE_OBJECT_NORMAL:
                // Tile 14 shows a preview of the whole layout instead of a single sprite.
                if (tile == 14){
					drawLayout(g, GameScreen.centerX, GameScreen.titleY, 20);
				}
				else {
					drawSelectedTile(g);
				}
				view.font.drawText(g, "X " + posX, 10, 80 - margin + 1, 20);
				view.font.drawText(g, "Y " + posY, 66, 80 - margin + 1, 20);
				// Tiles above 9 show their label, for example tile 14 uses labels[4]; lower tiles
				// show a string followed by the number.
				if (tile > 9){
					drawText(g, labels[tile - 10], 0);
				}
        		else {
					drawText(g, StringTable.strings[25] + tile, 0);
				}
				break;
			case STATE_MESSAGE:
				view.paintScrollingText(g, message, 0);

                view.paintLabel(g,

                        StringTable.strings[53]

                        , false, 8, 0x5a1000);
				break;
			case STATE_EDGE_INSERT:
				drawSelectedTile(g);
				drawText(g, StringTable.strings[32], 72);
				drawText(g, StringTable.strings[6], 0);
				break;
			case STATE_COLUMN_DELETE:
				drawBlink(g, 8);
				drawText(g, StringTable.strings[14] + " X " + posX, 72);
				break;
			case STATE_COLUMN_INSERT:
				drawBlink(g, 1);
				drawText(g, StringTable.strings[13] + " X " + posX, 72);
				break;
			case STATE_SELECT:
				final int colInfoId;
				// Clips to 72 pixels so the selected entry does not draw over the bottom text
				// line.
				g.setClip(0, 0, 101, 72);
				colInfoId = drawColumnTop(g, selected);
				g.setClip(0, 0, 101, 80);
				// A result of 0 means the column is empty in the selected layer.
				drawText(g, StringTable.strings[26] + " X " + posX + (colInfoId != 0 ? " OBJ " + colInfoId : StringTable.strings[27]), 72);
				break;
			case STATE_COPY:
				drawBlink(g, 1);
				if (anchorX == -1){
					drawText(g, StringTable.strings[28] + posX, 72);
				}
				else {
					drawText(g, StringTable.strings[29] + posX, 72);
				}
				break;
			case STATE_PASTE:
				drawBlink(g, 1);
				// Shows the paste prompt when either layer holds copied columns, and a different
				// message otherwise.
				for (int z = 2; z-- != 0;){
					if (columns[z].hasClipboard()){
						drawText(g, StringTable.strings[30] + posX, 72);
						return;
					}
				}
				drawText(g, StringTable.strings[31], 72);
				break;
			case STATE_EDGE_RESIZE:
				drawText(g, StringTable.strings[33], 72);
				drawText(g, StringTable.strings[6], 0);
				g.setClip(0, 0, 101, 64);
				g.setColor(0xff);
				// Half the run in whole columns, in pixels: travel 5 gives (20 & 0xf8) = 16, two
				// columns.
				int offset = (cursor.travel << 2) & 0xf8;
				// Draws the line from its start point, placed relative to the cursor, to the
				// screen centre, which marks the current end.
				g.drawLine(cursor.startX - (posX << 3) + GameScreen.centerX + offset,
									cursor.startY - posY + GameScreen.titleY + 5,
									GameScreen.centerX, GameScreen.titleY + 5);
				g.setClip(0, 0, 101, 80);
				// Draws one tile 12 sprite per inserted column around the centre, with one more on
				// the right when travel is odd; travel 5 draws five sprites.
				for (int x = GameScreen.centerX - offset; x < GameScreen.centerX + offset + ((cursor.travel & 1) << 3); x += 8){
					game.sprites[12].setPosition(x, GameScreen.titleY);
					game.sprites[12].paint(g);
				}
				break;
		}
	}
	private void drawText(Graphics g, String text, int y){
		// Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the text is centred on the screen.
		view.font.drawText(g, text, GameScreen.centerX, y, 17);
	}
	private void showMessage(String text){
		// Saves the current state so confirming the message returns to it.
		message = text;
		previousState = state;
		state = STATE_MESSAGE;
	}
	private void paintObjects(final Graphics g){
		final int firstColumn;
		// Starts seven columns left of the cursor, so the cursor column lands in the eighth
		// 8-pixel slot.
		firstColumn = posX - 6 - 1;
		view.paintSkyline(g, posX << 3, posY);
		// Layer 1 is drawn before layer 0, so layer 0 sprites appear on top.
		for (int i = 2; i-- != 0;){
			int sclX = firstColumn;
			for (int x = -8; x < 101; x += 8, sclX++){
				if (sclX >= 0){
					if (sclX < columns[i].capacity()){
						final BytePair block = (BytePair)columns[i].getItem(sclX);
						if (block == null){
							continue;
						}
						final int posY;
						// Line entries take their height from the object's start height, not from
						// their own byte.
						if (block.first == 12){
							final LineWalker object = (LineWalker)objects.getItem(block.getSecondUnsigned());
							posY = object.startY;
						}
						else {
							posY = block.getSecondUnsigned();
						}
						game.sprites[block.first].setPosition(x + 2, posY - this.posY + GameScreen.titleY);
						game.sprites[block.first].paint(g);
					}
					else {
						// Columns beyond the buffer's capacity hold nothing, so the row ends
						// there.
						break;
					}
				}
			}
		}
		//paint mask
		g.setColor(0);
		// Black bands over the top and bottom give the text lines a plain background.
		g.fillRect(0, 80 - margin, 101, margin);
		g.fillRect(0, 0, 101, margin);
	}
    private void drawLayout(final Graphics g, final int x0, final int y0, final int face){

        // Preview of the layout placed in confirm, at the same column and height offsets; sprite 1
        // stands in for pieces 29, 26, 27 and 28.
        int x = x0;
        int y = y0;

		game.sprites[16].setPosition(x, y - 47);
		game.sprites[16].paint(g);
		game.sprites[1].setPosition(x, y);
		game.sprites[1].paint(g); x += 8;
		game.sprites[1].setPosition(x, y);
		game.sprites[1].paint(g); x += 8;
		game.sprites[15].setPosition(x, y - 3);
		game.sprites[15].paint(g);
		game.sprites[17].setPosition(x, y - 50);
		game.sprites[17].paint(g); x += 8;
		game.sprites[14].setPosition(x, y);
		game.sprites[14].paint(g);
		game.sprites[18].setPosition(x, y - 50);
		game.sprites[18].paint(g); x += 8;
		game.sprites[24].setPosition(x, y);
		game.sprites[24].paint(g);
		game.sprites[25].setPosition(x, y - 51);
		game.sprites[25].paint(g); x += 8;
		game.sprites[19].setPosition(x, y);
		game.sprites[19].paint(g);
		game.sprites[23].setPosition(x, y - 50);
		game.sprites[23].paint(g); x += 8;
		game.sprites[20].setPosition(x, y - 3);
		game.sprites[20].paint(g);
		game.sprites[22].setPosition(x, y - 50);
		game.sprites[22].paint(g); x += 8;
		game.sprites[1].setPosition(x, y);
		game.sprites[1].paint(g);
		game.sprites[21].setPosition(x, y - 47);
		game.sprites[21].paint(g); x += 8;
		game.sprites[1].setPosition(x, y);
		game.sprites[1].paint(g);

		drawCursor(g, GameScreen.centerX, GameScreen.titleY, true);
    }

	// Blinking frame around a layout; for a layout being placed, a cross when it does not fit
	private void drawCursor(final Graphics g, final int cx, final int cy, final boolean layout){
		// The frame is 72 pixels wide (nine columns) and 70 tall, reaching 51 pixels above the
		// base.
		if (--blinkTimer > 0){
			g.setColor(0xff);
			g.drawRect(cx, cy - 51, 72, 70);
		}
		else if (blinkTimer < -9){ // blink lag
			blinkTimer = 10;
		}
        // The cross is only drawn when previewing a layout that would not fit here.
        if (layout && (!canPlace(9, 56, 2) || !placeable)){
			g.setColor(0xff1800);
			g.drawLine(cx, cy - 48, cx + 72, cy + 8);
			g.drawLine(cx, cy + 8, cx + 72, cy - 48);
		}
	}

	private void drawSelectedTile(final Graphics g){
		if (tile > 0){
			final Sprite sprite = game.sprites[tile];
			sprite.setPosition(GameScreen.centerX, GameScreen.titleY);
			sprite.paint(g);
			if (--blinkTimer > 0){
				g.setColor(0xff);
                g.drawRect(GameScreen.centerX, GameScreen.titleY, 8, sprite.getHeight());
			}
            else if (blinkTimer < -9){ // blink lag
				blinkTimer = 10;
			}
			// The red cross tells the user that confirm will not place the tile here.
			if (!canPlace(1, 0, 1) || !placeable){
                g.setColor(0xff1800);
                g.drawLine(GameScreen.centerX, GameScreen.titleY, GameScreen.centerX + 8, GameScreen.titleY + sprite.getHeight());
                g.drawLine(GameScreen.centerX, GameScreen.titleY + sprite.getHeight(), GameScreen.centerX + 8, GameScreen.titleY);
			}
		}
	}

	private void drawBlink(final Graphics g, final int width){
		if (--blinkTimer > 0){
			g.setColor(0xff);
			// A bar of the given width at the cursor column, running between the two bands.
			g.drawRect(GameScreen.centerX, margin, width, 80 - (margin << 1) - 1);
		}
		else if (blinkTimer < -9){
			blinkTimer = 10;
		}
	}

	// --------------------------------
	// Command
	// --------------------------------

	public void handleCommand(final TextLabel command){
		// Commands are picked by comparing the item text with the same strings buildMenu used.
		if (command.text.equals(

                StringTable.strings[9]

        )) {
			state = STATE_OBJECT_NORMAL;
		}
        else if (command.text.equals(

                StringTable.strings[14]

        )) {
			state = STATE_COLUMN_DELETE;
		}
        else if (command.text.equals(

                StringTable.strings[13]

        )) {
			state = STATE_COLUMN_INSERT;
		}
        else if (command.text.equals(

                StringTable.strings[10]

        )) {
			// Play only starts when commitLevel accepts the level and has built the game data.
			if (commitLevel()){
				game.challengeMode = true;
				GameScreen.pauseMenu.setItemEnabled(StringTable.strings[41], true);
				game.startLevel(1);
				GameLoop.state = 10;
				state = STATE_OBJECT_NORMAL;
			}
		}
		else if (command.text.equals(

                StringTable.strings[11]

        )) {
			if (saveGame()){
            showMessage(

                    StringTable.strings[113]

            );
			}
		}
		else if (command.text.equals(

                StringTable.strings[12]

        )) {
			// The state is restored before loadGame so that, when there is no record, the help
			// message loadGame shows is not overridden.
			state = previousState;
			loadGame();
		}
		else if (command.text.equals(

                StringTable.strings[15]

        )) {
			// -1 makes the first confirm in the copy state mark the anchor.
			anchorX = -1;
			state = STATE_COPY;
		}
		else if (command.text.equals(

                StringTable.strings[16]

        )) {
			state = STATE_PASTE;
		}
		else if (command.text.equals(

                StringTable.strings[17]

        )) {
			reset();
		}
		else if (command.text.equals(

                StringTable.strings[18]

        )) {
			showHelp();
		}
		else if (command.text.equals(

                StringTable.strings[19]

        )) {
			exit();
		}
	}

	public void exit(){
		// Drops the editor buffers and disables the pause item that commitLevel's path turned on.
		ready = false;
		columns = null;
		objects = null;

        GameScreen.pauseMenu.setItemEnabled(StringTable.strings[41], false);

        System.gc();
		view.startGame();
	}

	private boolean canPlace(int pieces, int yOffset, int minSpace){
		// Checks that the piece's top (posY - yOffset) stays at or above 0, that all its columns
		// fit within 300, and that each column has at least minSpace free layers. For example,
		// canPlace(9, 56, 2) at posX 295 fails because 295 + 8 = 303.
		if (posY - yOffset < 0){
			return false;
		}
		if ((posX) + pieces - 1 > 300){
			return false;
		}
		for (int i = pieces; i-- != 0;){
			int space = 0;
			for (int j = 2; j-- != 0;){
				if (columns[j].getItem(posX + i) == null){
					space++;
				}
			}
			if (space < minSpace){
				return false;
			}
		}
		return true;
	}

	private void updateValidity(){
		// Compares the landing heights at the left (0) and right (7) edges of the chosen tile with
		// those of each entry in this column, skipping line entries; a difference under 32 at
		// either edge makes the spot unplaceable.
		placeable = true;
		int blockBottomY = Player.getLandingY(tile, posY, 0);
		int blockTopY = Player.getLandingY(tile, posY, 7);
		for (int z = 2; z-- != 0;){
			BytePair block = (BytePair)columns[z].getItem(posX);
			if (block != null && block.first != 12){
				int spriteBottomY = Player.getLandingY(block.first, block.getSecondUnsigned(), 0);
				int spriteTopY = Player.getLandingY(block.first, block.getSecondUnsigned(), 7);
				if (Math.abs(blockBottomY - spriteBottomY) < 32){
					placeable = false;
					continue;
				}
				else if (Math.abs(blockTopY - spriteTopY) < 32){
					placeable = false;
					continue;
				}
			}
		}
	}

	/**
	 * For layout pieces, moves the cursor frame back to the layout's origin using the piece's
	 * column offset * 8 and height offset, which match confirm, and returns true; other tiles
	 * return false. For example, piece 17 sits two columns right of the origin and 50 above the
	 * base, so x is 16 and y is 50.
	 */
	private boolean drawSprite(Graphics g, int id){
		int y = 0;
		int x = 0;
        switch (id){
		    case 14:	x = 24; y = 0; break;
		    case 15:	x = 16; y = 3; break;
		    case 16:	x = 0; y = 47; break;
		    case 17:	x = 16; y = 50; break;
		    case 18:	x = 24; y = 50; break;
		    case 19:	x = 40; y = 0; break;
		    case 20:	x = 48; y = 3; break;
		    case 21:	x = 56; y = 47; break;
		    case 22:	x = 48; y = 50; break;
		    case 23:	x = 40; y = 50; break;
		    case 24:	x = 32; y = 0; break;
		    case 25:	x = 32; y = 51; break;
		    case 26:	x = 8; y = 0; break;
		    case 27:	x = 56; y = 0; break;
		    case 28:	x = 64; y = 0; break;
		    case 29:	x = 0; y = 0; break;
		    default: return false;
		}
		drawCursor(g, GameScreen.centerX - x, GameScreen.titleY + y, false);
        return true;
	}
	private void removePiece(int i){

        final BytePair block;
		int z;
		// Works on layer i at the cursor column; an empty entry leaves everything unchanged.
		block = (BytePair)columns[i].getItem(posX);
		if (block == null){
			return;
		}
        z = block.getSecondUnsigned();
		// Each layout piece gives its offset to the layout's first column and base height, the
		// reverse of the offsets used in confirm, so the whole layout is removed together.
		switch ((int)block.first & 0xff){
            case 14:
                removeLayout(posX - 3, z);
                break;
            case 15:
                removeLayout(posX - 2, z + 3);
                break;
            case 16:
                removeLayout(posX, z + 47);
                break;
            case 17:
                removeLayout(posX - 2, z + 50);
                break;
            case 18:
                removeLayout(posX - 3, z + 50);
                break;
            case 19:
                removeLayout(posX - 5, z);
                break;
            case 20:
                removeLayout(posX - 6, z + 3);
                break;
            case 21:
                removeLayout(posX - 7, z + 47);
                break;
            case 22:
                removeLayout(posX - 6, z + 50);
                break;
            case 23:
                removeLayout(posX - 5, z + 50);
                break;
            case 24:
                removeLayout(posX - 4, z);
                break;
            case 25:
                removeLayout(posX - 4, z + 51);
                break;
            case 26:
                removeLayout(posX - 1, z);
                break;
            case 27:
                removeLayout(posX - 7, z);
                break;
            case 28:
                removeLayout(posX - 8, z);
                break;
            case 29:
                removeLayout(posX, z);
                break;
            // Plain tiles and line entries clear only this entry; an object that is no longer
            // referenced is dropped later by removeUnusedObjects.
            default:
                columns[i].setItem(null, posX);
                break;
        }
    }

	// Removes every piece of the layout whose first column is px0 and base height py0
	private void removeLayout(final int px0, final int py0){

        int px = px0;
        int py = py0;

		// Uses the same offsets as confirm's layout placement, and each removal needs both the
		// tile and its height to match, so other entries in these columns survive.
		removeMatching(px, py, 29);
		removeMatching(px++, py - 47, 16);
		removeMatching(px++, py, 26);
		removeMatching(px, py - 3, 15);
		removeMatching(px++, py - 50, 17);
		removeMatching(px, py, 14);
		removeMatching(px++, py - 50, 18);
		removeMatching(px, py, 24);
		removeMatching(px++, py - 51, 25);
		removeMatching(px, py, 19);
		removeMatching(px++, py - 50, 23);
		removeMatching(px, py - 3, 20);
		removeMatching(px++, py - 50, 22);
		removeMatching(px, py, 27);
		removeMatching(px++, py - 47, 21);
		removeMatching(px, py, 28);
	}

	private void removeMatching(int x, int y, int tile){
		// Checks both layers, so a matching entry is cleared whichever layer it ended up in.
		for (int i = 2; i-- != 0;){
			BytePair block = (BytePair)columns[i].getItem(x);
			if (block != null && block.first == tile && block.getSecondUnsigned() == y){
				columns[i].setItem(null, x);
			}
		}
	}

	private int drawColumnTop(Graphics g, int i){
		final Sprite sprite;

		// Also sets posY to the entry's height, so the view scrolls to the selected entry; it
		// returns the tile id read unsigned, or 0 when the layer is empty here.
		if (posX >= columns[i].capacity()){
			return 0;
		}
		final BytePair block;
		block = (BytePair)columns[i].getItem(posX);
		if (block != null){
			sprite = game.sprites[block.first & 0xff];
			posY = block.first != 12 ? block.getSecondUnsigned()
				: ((LineWalker)objects.getItem(block.getSecondUnsigned())).startY;
			// Layout pieces get the whole-layout frame; other tiles get a frame the size of their
			// sprite.
			if (!drawSprite(g, block.first)){
				if (--blinkTimer > 0){
					g.setColor(0xff);
					g.drawRect(GameScreen.centerX, GameScreen.titleY, 8, sprite.getHeight());
				}
				else if (blinkTimer < -9){
					blinkTimer = 10;
				}
			}
			return block.first & 0xff;
		}
		if (--blinkTimer > 0){
			g.setColor(0xff);
			g.drawRect(GameScreen.centerX, GameScreen.titleY, 8, 16);
		}
		else if (blinkTimer < -9){
			blinkTimer = 10;
		}
		return 0;
	}

    private void selectNearestAbove() {
		// Only looks at the other layer's entry and picks it when its height is greater than posY;
		// with no such entry the selection stays as it is.
		int nearestDistance = 1000;
		int nearest = selected;
		for (int i = columns.length; i-- != 0;){
			if (i != selected){
				final BytePair block = (BytePair)columns[i].getItem(posX);
				if (block != null){
					final int ey = block.first != 12 ? block.getSecondUnsigned()
								: ((LineWalker)objects.getItem(block.getSecondUnsigned())).startY;
					if (ey > posY && ey - posY < nearestDistance){
						nearestDistance = ey - posY;
						nearest = i;
					}
				}
			}
		}
		selected = (byte)nearest;
    }

    private void selectNearestBelow(){
		int nearestDistance = 1000;
		int nearest = selected;
		for (int i = columns.length; i-- != 0;){
			if (i != selected){
				final BytePair block = (BytePair)columns[i].getItem(posX);
				if (block != null){
					final int ey = block.first != 12 ? block.getSecondUnsigned()
								: ((LineWalker)objects.getItem(block.getSecondUnsigned())).startY;
					// An entry at exactly posY also counts, and ties go to the layer checked last.
					if (ey <= posY && posY - ey <= nearestDistance){
						nearestDistance = posY - ey;
						nearest = i;
					}
				}
			}
		}
		selected = (byte)nearest;
    }

    private void selectNearest(){
		int nearestDistance = 1000;
		int nearest = selected;
		for (int i = columns.length; i-- != 0;){
			final BytePair block = (BytePair)columns[i].getItem(posX);
			if (block != null){
				final int ey = block.first != 12 ? block.getSecondUnsigned()
							: ((LineWalker)objects.getItem(block.getSecondUnsigned())).startY;
				final int dist = Math.abs(ey - posY);
				// The current layer is included; since i counts down and ties replace, layer 0
				// wins when both are equally near.
				if (dist <= nearestDistance){
					nearestDistance = dist;
					nearest = i;
				}
			}
		}
		selected = (byte)nearest;
	}

    // --------------------------------
	// State change and utility
	// --------------------------------

	public void pause(){
		// Opens the main menu and remembers where to return.
		previousState = state;
		state = STATE_MAIN;
	}

	public void activate(){
		// Toggles between placing and selecting; from other states it returns to placing, but both
		// line states ignore it so a line in progress is not abandoned.
		if (state == STATE_OBJECT_NORMAL){
			state = STATE_SELECT;
			selectNearest();
		}
		else if (state != STATE_EDGE_RESIZE && state != STATE_EDGE_INSERT){
			updateValidity();
			state = STATE_OBJECT_NORMAL;
		}
	}

	public void nextTile(){
		if (state != STATE_OBJECT_NORMAL){
			return;
		}
		tile++;
		// Wraps from maxTile back to 1.
		if (tile > maxTile){
			tile = 1;
		}
		// During a placement chain, moves posY so the new tile's baseline meets the last placed
		// piece; tile 14 falls outside yDefaults and never shifts.
		if (tile < yDefaults.length && lastDy != 99){
			posY += lastDy - yDefaults[tile];
			lastDy = yDefaults[tile];
			if (posY < 0){
				posY = 0;
			}
			else if (posY > 255){
				posY = 255;
			}
		}
		updateValidity();
	}

	public void prevTile(){
		if (state != STATE_OBJECT_NORMAL){
			return;
		}
		tile--;
		// Wraps from 1 to maxTile.
		if (tile < 1){
			tile = maxTile;
		}
		if (tile < yDefaults.length && lastDy != 99){
			posY += lastDy - yDefaults[tile];
			lastDy = yDefaults[tile];
			if (posY < 0){
				posY = 0;
			}
			else if (posY > 255){
				posY = 255;
			}
		}
		updateValidity();
	}

	// ----------------------
	// File operations
	// ----------------------

	private int[] findObject(int tile){
		// Scans layer 1 and then layer 0, each from the rightmost column, and returns {layer,
		// column, height} for the first match, or null.
		for (int i = 2; i-- != 0;){
			for (int j = columns[i].capacity(); j-- != 0;){
				final BytePair block = (BytePair)columns[i].getItem(j);
				if (block != null && block.first == tile){
					return new int[]{i, j, block.getSecondUnsigned()};
				}
			}
		}
		return null;
	}

	// Drops line objects that no column refers to and renumbers the references behind them
	private void removeUnusedObjects(){
		// Marks every object index referenced by a tile 12 entry in either layer.
		final boolean[] used = new boolean[objectCount];
		for (int j = 2; j-- != 0;){
			for (int k = columns[j].capacity(); k-- != 0;){
				final BytePair block = ((BytePair)columns[j].getItem(k));
				if (block != null && block.first == 12){
					used[block.getSecondUnsigned()] = true;
				}
			}
		}
		// Walks downward so removing index i does not move the lower indexes still to be checked;
		// references above i drop by one. For example, with objects 0, 1 and 2 and object 1
		// unused, references to 2 become 1.
		for (int i = used.length; --i >= 0;){
			if (!used[i]){
				objectCount--;
				objects.removeAt(i);
				for (int j = 2; --j >= 0;){
					for (int k = columns[j].capacity(); --k >= 0;){
						final BytePair block = ((BytePair)columns[j].getItem(k));
						if (block != null && block.first == 12 && block.getSecondUnsigned() > i){
							block.second--;
							columns[j].setItem(block, k);
						}
					}
				}
			}
		}
		// Only trims when objects remain.
		if (objectCount > 0){
			objects.trimToSize();
		}
	}

	private void showHelp(){

        showMessage(

                StringTable.strings[34]

        );
	}

	private void loadDefaults(){
		// An empty record store gets a player start (tile 10) at column 0 and two tile 1 pieces,
		// with the cursor after them.
		placeObject(0, 128, 10);
		placeObject(1, 136, 1);
		placeObject(2, 136, 1);
		posX = 3;
		posY = 136;
	}

	private boolean commitLevel(){

		// A level needs a tile 10 and a tile 11, and the tile 11 found must not be left of the
		// tile 10 found.
		int[] playerPos = findObject(10);
		if (playerPos == null){
			showMessage(

                    StringTable.strings[35]

            );
			return false;
		}
		int[] finishF = findObject(11);
		if (finishF == null){
			showMessage(

                    StringTable.strings[36]

            );
			return false;
		}
		if (finishF[1] < playerPos[1]){
			showMessage(

                    StringTable.strings[37]

            );
			return false;
		}
		removeUnusedObjects();
		// Old game data is released before the new arrays are built.
		game.unloadData();
		GameLevel.mapData = new byte[2][];
		for (int k, i = 2; --i >= 0;){
			columns[i].trimToSize();
			k = columns[i].capacity();
			// Two bytes per column: tile id at 2j and height at 2j + 1; empty columns stay 0, 0.
			GameLevel.mapData[i] = new byte[k << 1];
			for (int j = k; --j >= 0;){
				final BytePair block = ((BytePair)columns[i].getItem(j));
				if (block != null){
					GameLevel.mapData[i][(j << 1) + 1] = block.second;
					GameLevel.mapData[i][(j << 1)] = block.first;
				}
			}
		}
		// The game gets the same LineWalker objects the editor holds, in index order.
		GameLevel.markers = new LineWalker[objectCount];
		for (int i = objectCount; i-- != 0;){
			GameLevel.markers[i] = (LineWalker)objects.getItem(i);
		}
		ready = true;
		return true;
	}

	private boolean saveGame(){
		for (int i = columns.length; --i >= 0;){
			columns[i].trimToSize();
		}
		removeUnusedObjects();
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("DirtRider", true);
			final ByteArrayOutputStream bout = new ByteArrayOutputStream();
			final DataOutputStream dout = new DataOutputStream(bout);
			// Record layout: a version byte 2; for layer 1 and then layer 0 a short column count
			// followed by tile and height bytes per column (0, 0 when empty); then an object count
			// byte and startY, width and height bytes per object from the highest index down.
			dout.writeByte(2);
			byte[] record;
			for (int i = 2; --i >= 0;){
				dout.writeShort(columns[i].capacity());
				for (int j = 0; j < columns[i].capacity(); j++){
					final BytePair block = ((BytePair)columns[i].getItem(j));
					if (block != null){
						dout.writeByte(block.first);
						dout.writeByte(block.second);
					}
					else {
						dout.writeByte(0);
						dout.writeByte(0);
					}
				}
			}
			dout.writeByte(objectCount);
			for (int i = objectCount; --i >= 0;){
				final LineWalker object;
				object = ((LineWalker)objects.getItem(i));
				dout.writeByte(object.startY);
				dout.writeByte(object.width);
				dout.writeByte(object.height);
			}
			record = bout.toByteArray();
			dout.close();
			bout.close();
			// The level always lives in record 1: it is added when the store is empty and
			// overwritten otherwise.
			if (recordStore.getNumRecords() == 0){
				recordStore.addRecord(record, 0, record.length);
			}
			else {
				recordStore.setRecord(1, record, 0, record.length);
			}
			recordStore.closeRecordStore();
			return true;
		}
    	catch (Exception e) {
			// On any failure the store is closed and false is returned.
			closeStore(recordStore);
			return false;
		}
	}

	public boolean loadGame(){
		RecordStore recordStore = null;
		try {
            recordStore = RecordStore.openRecordStore("DirtRider", true);
			if (recordStore.getNumRecords() > 0){
				byte[] data;
				ByteArrayInputStream bin;
				DataInputStream din;
				data = recordStore.getRecord(1);

                bin = new ByteArrayInputStream(data);
				din = new DataInputStream(bin);
				// format version
				din.readByte();
				// The old buffers are released before new ones of the stored sizes are allocated.
				columns = null;
				System.gc();
				columns  = new ObjectBuffer[2];
				for (int length, i = 2; --i >= 0;){
					length = din.readShort();
					columns[i] = new ObjectBuffer(length);
					for (int j = 0; j < length; j++){
						final byte tile = din.readByte();
						final byte height = din.readByte();
						// Tile 0 marks an empty column, matching the 0, 0 pair saveGame writes.
						if (tile != 0){
							columns[i].setItem(new BytePair(tile, height), j);
						}
						else {
							columns[i].setItem(null, j);
						}
					}
				}

				int[] playerPos;
				// The columns must be read first, because the cursor is moved to the player start
				// found in them.
				playerPos = findObject(10);
				if (playerPos != null){
					posX = playerPos[1];
					posY = playerPos[2];
				}
				// The count is read unsigned, and objects are read from the highest index down,
				// matching saveGame's order so the tile 12 references still fit.
				objectCount = din.readByte() & 0xff;
				objects = null;
				System.gc();
				objects = new ObjectBuffer(objectCount);
				for (int i = objectCount; --i >= 0;){
					final LineWalker object = new LineWalker();
					// startY is read unsigned (0..255) while width and height stay signed.
					object.startY = din.readByte() & 0xff;
					object.width = din.readByte();
					object.height = din.readByte();
					objects.setItem(object, i);
				}
				din.close();
				bin.close();
			}
			else {
				// With no stored record, the defaults go into the current buffers and the help
				// text is shown.
				loadDefaults();
				showHelp();
			}
			recordStore.closeRecordStore();
			// Refreshes placeable for the cursor's new position.
			updateValidity();
			return true;
		}
		catch (Exception e) {
			closeStore(recordStore);
			return false;
		}
	}

	private static void closeStore(RecordStore recordStore){
		if (recordStore != null){
			try {
				// Errors while closing are ignored, since this only runs after another failure.
				recordStore.closeRecordStore();
			}
			catch (Exception e) {
			}
		}
	}

	// --------------------------------
	// States
	// --------------------------------

	private static final int STATE_MAIN = 0;
	/**
	 * While the cursor is in the main menu, STATE_MAIN is in effect; the other constants each
	 * select the behaviour of the input methods and paint.
	 */
	private static final int STATE_OBJECT_NORMAL = 1;
	private static final int STATE_COLUMN_DELETE = 2;
	private static final int STATE_COLUMN_INSERT = 3;
	private static final int STATE_SELECT = 4;
	private static final int STATE_COPY = 5;
	private static final int STATE_PASTE = 6;
	private static final int STATE_MESSAGE = 7;

	/**
	 * The two line states: the first picks the columns a line covers, the second sets its end
	 * point.
	 */
	private static final int STATE_EDGE_INSERT = 8;
	private static final int STATE_EDGE_RESIZE = 9;

}
