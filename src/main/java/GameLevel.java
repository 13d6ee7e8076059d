/*
 * Loads a race track and runs one race between a human runner and two computer runners. The
 * constructor fetches sprites and lookup tables. loadLevel fills the static tile map and marker
 * list. startLevel places every runner at the tile-10 start and sets the lap length from the
 * tile-11 finish. Each frame, update moves the markers and runners and, once the human finishes,
 * builds the result message. paintTrack draws markers and tiles, and map rows hold flat (tile, y)
 * byte pairs that are also passed to each runner's update.
 */
import com.siemens.mp.color_game.Sprite;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class GameLevel
{

	private GameScreen canvas;
	private GameLoop loader;

	/**
	 * Indexed by tile code. Slot 0 stays null, since paintTrack never draws tile 0, and slots 24
	 * and 26–29 share the image object held in slot 1.
	 */
	public Sprite[] sprites;
	// each row holds (tile, y) byte pairs
	public static byte[][] mapData;
	/**
	 * Indexed by the id byte stored after each tile-12 cell. They are created by loadLevel, and
	 * their extents are set by resetMarkers.
	 */
	public static LineWalker[] markers;
	public static byte[] loopPath;
	public static byte[] loopPhases;
	public static byte[] loopExitPath;

	public Runner humanPlayer;
	public final Runner[] cpuPlayers = new Runner[2];

	/**
	 * These three fields are set by computeScale and read by toScreenX to map a runner's distance
	 * onto a span of about 32 units.
	 */
	private int scaleShift;
	private int scale;
	private int origin;

	/**
	 * At least 1 once startLevel has run.
	 */
	public static int lapCount;

	/**
	 * Byte length of the longest map row, used as the horizontal wrap width in paintTrack.
	 */
	private int maxRowLength;
	private long startTime;

	public static int finishedCount;
	/**
	 * Whole seconds left before the start, from 3 down to 0.
	 */
	public long countdown;

	public boolean challengeMode;
	/**
	 * Number of update calls, after a start, during which the CPU runners are not moved.
	 */
	public int pauseFrames;


	/**
	 * readImage takes no argument, so each call's result depends only on its place in this
	 * sequence. The data stream is closed only after Runner.loadTables, so reads should not be
	 * reordered or added after it.
	 */
	public GameLevel(GameScreen canvas, GameLoop loader)
	{
		this.canvas = canvas;
		this.loader = loader;
		this.loadResources();
		this.createSprites();

		// The rider and wheel sprites are shared by all three runners, and only the human gets the
		// two bonus sprites.
		Sprite rider = new Sprite(GameScreen.readImage(), 12, 12);
		Sprite wheel = new Sprite(GameScreen.readImage(), 5, 5);
		Sprite bonus500 = new Sprite(GameScreen.readImage(), 11, 5);
		Sprite bonus1000 = new Sprite(GameScreen.readImage(), 13, 5);

		humanPlayer = new Runner("PL 1");
		this.humanPlayer.setSprites(rider, wheel, bonus500, bonus1000);

		// Counts i down from 1 to 0, creating "CPU 2" before "CPU 1".
		int i = 2;
		while (i-- != 0)
		{
			this.cpuPlayers[i] = new Runner("CPU " + (i + 1));
			this.cpuPlayers[i].setSprites(rider, wheel, null, null);
		}

		this.cpuPlayers[0].setSpeedTarget(800, 4);
		this.cpuPlayers[1].setSpeedTarget(900, 5);


		Runner.loadTables();
		GameLoop.closeDataStream();
	}

	/**
	 * Requires a loaded level containing tiles 10 and 11. Otherwise findTile returns null and the
	 * array reads below throw.
	 */
	public void startLevel(int laps)
	{
		GameScreen.pauseMenu.setItemEnabled(StringTable.strings[62], true);
		// 0 laps still plays one lap, so later multiplications by lapCount never become
		// zero.
		GameLevel.lapCount = laps == 0 ? 1 : laps;
		finishedCount = 0;

		// findTile returns {row, byte column, y}.
		int[] start = findTile(10, 0);
		// With 0 laps the search for tile 11 starts at column 50, skipping any earlier occurrence.
		int[] finish = laps == 0 ? findTile(11, 50) : findTile(11, 0);

		// Two bytes per tile and 8 pixels per tile give 4 pixels per byte column. For example,
		// column 6 is tile 3, so x is 24.
		int x = start[1] * 4;
		int y = start[2] + 8;
		int startRow = start[0];
		// The finish tile's column is shifted into the same fixed-point scale as distances (<< 10),
		// plus a constant offset of 1792.
		int lapLength = (finish[1] << 10) + 1792;
		int finishRow = finish[2];

		humanPlayer.start(x, y, startRow, lapLength, finishRow, lapCount);
		int i = 2;
		while (i-- != 0)
		{
			cpuPlayers[i].start(x, y, startRow, lapLength, finishRow, lapCount);
		}

		// Marker extents are rebuilt from the map at every start.
		resetMarkers();
		startTime = 0;

		countdown = 3;
		pauseFrames = 6;
		// computeScale multiplies by lapCount, so it must run after lapCount is set.
		this.computeScale();

		maxRowLength = 0;
		for (i = mapData.length; i != 0; --i)
		{
			if (mapData[i - 1].length > maxRowLength)
			{
				maxRowLength = mapData[i - 1].length;
			}
		}
		canvas.resetTimers();
	}

	public void resetScores()
	{
		humanPlayer.points = 0;
		NameEntry.itemIndex = 0;
		NameEntry.savedItem = 0;
		int i = 2;
		while (i-- != 0)
		{
			cpuPlayers[i].points = 0;
		}
	}

	private void loadResources()
	{
		GameLevel.loopExitPath = GameLoop.readData(44);
		GameLevel.loopPath = GameLoop.readData(138);
		GameLevel.loopPhases = GameLoop.readData(69);
	}

	private void createSprites()
	{
		this.sprites = new Sprite[30];
		Sprite proto = new Sprite(GameScreen.readImage());
		this.sprites[1] = proto;
		this.sprites[2] = new Sprite(GameScreen.readImage());
		this.sprites[3] = new Sprite(GameScreen.readImage());
		this.sprites[4] = new Sprite(GameScreen.readImage());
		this.sprites[5] = new Sprite(GameScreen.readImage());
		this.sprites[9] = new Sprite(GameScreen.readImage());
		this.sprites[8] = new Sprite(GameScreen.readImage());
		this.sprites[7] = new Sprite(GameScreen.readImage());
		this.sprites[6] = new Sprite(GameScreen.readImage());
		this.sprites[10] = new Sprite(GameScreen.readImage());
		this.sprites[11] = new Sprite(GameScreen.readImage());
		this.sprites[12] = new Sprite(GameScreen.readImage());
		this.sprites[13] = new Sprite(GameScreen.readImage());
		this.sprites[14] = new Sprite(GameScreen.readImage());
		this.sprites[15] = new Sprite(GameScreen.readImage());
		this.sprites[16] = new Sprite(GameScreen.readImage());
		this.sprites[17] = new Sprite(GameScreen.readImage());
		this.sprites[18] = new Sprite(GameScreen.readImage());
		this.sprites[19] = new Sprite(GameScreen.readImage());
		this.sprites[20] = new Sprite(GameScreen.readImage());
		this.sprites[21] = new Sprite(GameScreen.readImage());
		this.sprites[22] = new Sprite(GameScreen.readImage());
		this.sprites[23] = new Sprite(GameScreen.readImage());
		this.sprites[24] = proto;
		this.sprites[25] = new Sprite(GameScreen.readImage());
		this.sprites[29] = proto;
		this.sprites[26] = this.sprites[27] = this.sprites[28] = proto;
	}

	/**
	 * Example: with the start in column 4, the end in column 67 and 1 lap, span is 64, which
	 * halves once to 32 with scaleShift 1, so scale is 0. With a span of 20, scale is (12 << 8) /
	 * 20 = 153, so a raw value of 20 becomes 20 + 11 = 31.
	 */
	private void computeScale()
	{
		scaleShift = 0;
		origin = findTile(10, 0)[1];
		int endCol = findTile(11, 0)[1];
		int span = (endCol - origin + 1) * lapCount;
		while (span > 32)
		{
			span >>= 1;
			++scaleShift;
		}
		// Shift binds looser than subtraction, so this computes (32 - span) << 8.
		scale = 32 - span << 8;
		scale /= span;
	}

	public int toScreenX(Runner player)
	{
		// Distance >> 10 gives the byte column, because lap length uses the same << 10 scale. The
		// mask rounds down to an even column, a tile boundary, and origin is then subtracted.
		int raw = (player.getDistance() >> 10 & 0xFFFE) - origin;
		raw >>= scaleShift;
		return raw + ((scale * raw) >> 8);
	}

	/**
	 * Builds each marker's extent from tile-12 cells: first hit sets the start, later columns
	 * further right extend travel by 4 pixels per column step. The active flag is borrowed as a
	 * "seen" marker and cleared at the end.
	 */
	private void resetMarkers()
	{
		// No level has been loaded yet.
		if (markers == null)
		{
			return;
		}

		int i = markers.length;
		while (i != 0)
		{
			markers[i - 1].reset();
			--i;
		}
		// Every id byte must be below markers.length. Rows are scanned from last to first.
		i = mapData.length;
		while (i != 0)
		{
			for (int col = 0; col < mapData[i - 1].length; col += 2)
			{
				if (mapData[i - 1][col] == 12)
				{
					int id = (mapData[i - 1][col + 1] & 0xFF);
					if (!markers[id].active)
					{
						// offsetX is in pixels, while offsetY records the rightmost byte column
						// seen. Example: tile-12 cells in columns 10 and 14 give offsetX 40 and
						// travel 56 - 40 + 8 = 24, which is three 8-pixel segments.
						markers[id].offsetX = col << 2;
						markers[id].offsetY = col;
						markers[id].active = true;
						markers[id].travel = 8;
					}
					else if (markers[id].offsetY < col)
					{
						markers[id].offsetY = col;
						markers[id].travel = (col << 2) - markers[id].offsetX + 8;
					}
				}
			}
			--i;
		}
		i = markers.length;
		while (i != 0)
		{
			markers[i - 1].active = false;
			--i;
		}
	}

	public void update()
	{
		// posX carries 8 fraction bits, and >> 8 gives pixels.
		int px = humanPlayer.back.posX >> 8;
		int i = markers.length;
		while (i != 0)
		{
			// An active marker keeps stepping until its right edge falls more than 10 pixels
			// behind the human. An inactive one wakes when its left edge is 1 to 100 pixels ahead.
			if (markers[i - 1].active)
			{
				markers[i - 1].step(1);
				if (markers[i - 1].getRight() - px < -10)
				{
					markers[i - 1].active = false;
				}
			}
			else
			{
				int left = markers[i - 1].getLeft() - px;
				if (left < 101 && left > 0)
				{
					markers[i - 1].active = true;
				}
			}
			--i;
		}

		// The human is updated even while pauseFrames holds the CPU runners still.
		humanPlayer.updateState(mapData, markers);

		if (pauseFrames != 0)
		{
			--pauseFrames;
		}
		else if (GameLoop.state == 17)
		{
			// In state 17 the CPU runners accelerate and move without reference to the human's
			// distance.
			i = 2;
			while (i-- != 0)
			{
				cpuPlayers[i].accelerate();
				cpuPlayers[i].updateState(mapData, markers);
			}
		}
		else
		{
			int playerDist = humanPlayer.getDistance();
			i = 2;
			while (i-- != 0)
			{
				cpuPlayers[i].update(mapData, markers, playerDist);
			}
		}

		// Returns on every frame until the human finishes, and never builds results in state 17.
		if (!humanPlayer.isFinished() || GameLoop.state == 17)
		{
			return;
		}
		String msg = StringTable.strings[106] + humanPlayer.place + "\n";
		msg = msg + StringTable.strings[107] + humanPlayer.score + "\n";
		GameInput.playMelody(4, 1);
		GameLoop.timer = 10;

		// Each pass places the unfinished runner that got furthest
		int pass = 2;
		while (pass-- != 0)
		{
			// bestDist starts at 0, so a runner with distance 0 is never picked.
			Runner rival = null;
			int bestDist = 0;
			i = 2;
			while (i-- != 0)
			{
				if (!cpuPlayers[i].isFinished() && cpuPlayers[i].getDistance() > bestDist)
				{
					rival = cpuPlayers[i];
					bestDist = rival.getDistance();
				}
			}
			if (rival != null)
			{
				rival.advanceLap();
			}
		}

		int delay;
		if (LevelEditor.ready)
		{
			GameScreen.pauseMenu.setItemEnabled(StringTable.strings[62], false);
			GameLoop.selector = GameScreen.pauseMenu;
			GameScreen.pauseMenu.selectedIndex = 3;
			delay = 2;
		}
		else
		{
			// A score below the stored entry for the current item is reported without saving.
			if (humanPlayer.score < NameEntry.getEntryValue())
			{
				if (!LevelEditor.ready)
				{
					msg = msg + StringTable.strings[105] + NameEntry.getEntryValue();
				}
				if (challengeMode)
				{
					delay = 15;
					canvas.textScrollReset = true;
					canvas.textScrollX = 0;
				}
				else
				{
					delay = 11;
				}
			}
			else if (humanPlayer.place == 1)
			{
				msg = msg + StringTable.strings[110] + "\n";
				msg = msg + StringTable.strings[111] + "\n";
				msg = msg + StringTable.strings[104] + NameEntry.getEntryValue();
				if (challengeMode)
				{
					delay = 8;
					NameEntry.startNameEntry(humanPlayer.name);
				}
				else
				{
					delay = 11;
					NameEntry.saveEntry(humanPlayer.name, humanPlayer.score);
				}
				canvas.textScrollReset = true;
			}
			else
			{
				delay = 11;
				msg = msg + StringTable.strings[99];
				if (challengeMode)
				{
					delay = 15;
					canvas.textScrollReset = true;
					canvas.textScrollX = 0;
				}
			}
		}

		// The screen is repainted and flushed before the result message is shown for the chosen
		// delay.
		GameScreen.needsRepaint = true;
		canvas.repaint();
		canvas.serviceRepaints();
		canvas.showMessage(msg, delay);
	}

	public void updateCountdown()
	{
		// startTime 0 means the countdown has not begun, so the first call records the current
		// time.
		if (startTime == 0)
		{
			Runner.paintEnabled = true;
			startTime = System.currentTimeMillis();
		}
		// Example: after 1500 ms countdown is 2, and from 3000 to 3999 ms it is 0. At 4000 ms it
		// goes negative, which ends the countdown and resets startTime for the next race.
		countdown = 3 - (System.currentTimeMillis() - startTime) / 1000;
		if (countdown < 0)
		{
			countdown = 0;
			startTime = 0;
			GameLoop.state = 0;
		}
	}

	public char getRankChar()
	{
		if (humanPlayer.isFinished())
		{
			return (char)('0' + humanPlayer.place);
		}

		// One plus the number of CPU runners strictly ahead, so a tie ranks the human higher.
		char place = '1';
		int playerDist = humanPlayer.getDistance();
		int i = 2;
		while (i-- != 0)
		{
			if (cpuPlayers[i].getDistance() > playerDist)
			{
				++place;
			}
		}
		return place;
	}

	public void paintTrack(final Graphics g, int startCol, int scrollX, int laneOffset)
	{
		int i = markers.length;
		while (i-- != 0)
		{
			if (!markers[i].active)
			{
				continue;
			}
			// Shift binds looser than subtraction: the byte column minus startCol is halved to a
			// tile count, then multiplied by 8 pixels.
			int drawX = ((markers[i].offsetX >> 2) - startCol >> 1 << 3) + markers[i].currentX - scrollX - 12;
			int drawY = markers[i].currentY;
			// Travel is always 8 plus a multiple of 8, from even column differences, so the loop
			// reaches exactly 0.
			for (int len = markers[i].travel; len != 0; len -= 8)
			{
				sprites[12].setPosition(drawX, drawY - laneOffset + GameScreen.centerY);
				sprites[12].paint(g);
				drawX += 8;
			}
		}

		// The first tile column is drawn 12 pixels left of the scroll position, so partly visible
		// tiles at the left edge are included.
		scrollX = -8 - scrollX - 4;

		for (i = mapData.length; i-- != 0;)
		{
			int rowLen = mapData[i].length;
			int col = startCol;
			for (int drawX = scrollX; drawX < 101; drawX += 8)
			{
				// With lapCount above 1 the map wraps horizontally, and negative columns wrap
				// back once the human is past lap 0.
				if (lapCount > 1 && col >= maxRowLength)
				{
					col = 0;
				}
				else if (col < 0 && humanPlayer.lap > 0)
				{
					col = maxRowLength + col;
				}
				if (col >= 0 && col < rowLen)
				{
					int tile = mapData[i][col];
					// Tile 12 cells are drawn through the marker loop above.
					if (tile != 0 && tile != 12)
					{
						int drawY = (mapData[i][col + 1] & 0xFF) - laneOffset + GameScreen.centerY;
						// Tiles 14 and above skip the top and left culling, and every tile is
						// skipped once drawY reaches 80.
						if ((tile >= 14 || drawY > -24 && drawX > -8) && drawY < 80)
						{
							sprites[tile].setPosition(drawX, drawY);
							sprites[tile].paint(g);
						}
					}
				}
				col += 2;
			}
		}
	}

	/**
	 * Returns a new array, with the runners still held by the level.
	 */
	public Runner[] getSortedPlayers()
	{
		Runner[] sorted = new Runner[cpuPlayers.length + 1];
		sorted[0] = humanPlayer;
		int i = 1;
		while (i < sorted.length)
		{
			sorted[i] = cpuPlayers[i - 1];
			++i;
		}
		// Selection sort: by descending points normally, by ascending place when challengeMode is set.
		i = 0;
		while (i < sorted.length)
		{
			int best = i;
			int j = i;
			while (j < sorted.length)
			{
				if (!challengeMode && sorted[best].points < sorted[j].points)
				{
					best = j;
				}
				else if (challengeMode && sorted[best].place > sorted[j].place)
				{
					best = j;
				}
				++j;
			}
			if (best != i)
			{
				Runner temp = sorted[i];
				sorted[i] = sorted[best];
				sorted[best] = temp;
			}
			++i;
		}
		return sorted;
	}

	/**
	 * Scans rows from last to first and returns the first match. startCol should be even to stay
	 * on tile bytes. Returns null when the tile is absent.
	 */
	private int[] findTile(int target, int startCol)
	{
		int i = mapData.length;
		while (i != 0)
		{
			for (int col = startCol; col < mapData[i - 1].length; col += 2)
			{
				if (mapData[i - 1][col] == target)
				{
					return new int[] { i - 1, col, (mapData[i - 1][col + 1] & 0xFF) };
				}
			}
			--i;
		}
		return null;
	}

	/**
	 * Drops references so the previous level can be collected before the next one is read.
	 */
	public void unloadData()
	{
		mapData = null;
		markers = null;
		System.gc();
	}

	public void loadLevel(int level)
	{
		unloadData();
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameLoop.readLevel(level)));
			// The format is a row count byte, then for each row a short pair count followed by
			// twice that many bytes. After that come a marker count byte and three bytes per
			// marker. Rows and markers are filled from last to first, and any exception ends
			// loading silently.
			int rows = in.readByte();
			mapData = new byte[rows][];
			int r = rows;
			while (r-- != 0)
			{
				int shortLen = in.readShort() << 1;
				mapData[r] = new byte[shortLen];
				for (int c = 0; c < shortLen; ++c)
				{
					mapData[r][c] = in.readByte();
				}
			}
			int wCount = in.readByte();
			markers = new LineWalker[wCount];
			for (int w = wCount; w-- != 0;)
			{
				markers[w] = new LineWalker();
				markers[w].startY = in.readByte() & 0xFF;
				markers[w].width = in.readByte();
				markers[w].height = in.readByte();
			}
			in.close();
		}
		catch (Exception e)
		{
		}
	}
}
