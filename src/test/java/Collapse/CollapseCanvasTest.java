/*
 * Runs the game on the test thread: start loads a canvas through a recording host, click and
 * clickCell queue a mouse event and run one frame, and frames calls the private doFrame directly,
 * so there is no loop thread and no sleep. lay and set write the board and other private fields by
 * reflection before a step; the asserts read state, score, grid and sprite slots back the same
 * way, or compare the commands the host recorded.
 */
package Collapse;

import static org.junit.Assert.*;

import inknet.AppletHost;
import inknet.User;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Cursor;
import java.awt.Event;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

import sprite.AnimateSprite;
import sprite.ButtonSprite;
import sprite.GameCanvas;
import sprite.SpriteBase;
import sprite.TextSprite;

/**
 * The game as the host joins it: loaded with the shipped data file and media, events queued
 * and frames run as the frame loop runs them; results read from what the host is sent and,
 * where nothing else shows them, from the canvas's fields.
 */
public class CollapseCanvasTest
	{
	static final int IDLE = 0, PLAYING = 1, CASHING_OUT = 2, LEVEL_END = 6, PAUSED = 7, BUY_PROMPT = 8;

	/**
	 * Keeps every command the game sends, in order, so a test can compare the whole list as one
	 * string; nCashOut holds the last score passed to cashOut, or -1 if there was none.
	 */
	static class Host extends User
		{
		Vector sent = new Vector();
		int nCashOut = -1;

		Host(final String strBuyUrl)
			{
			// Only BUYURL gets an answer; with a null address, the end of the trial stops play
			// without a buy prompt.
			super(new Applet()
				{
				public String getParameter(String strName)
					{
					return "BUYURL".equals(strName) ? strBuyUrl : null;
					}
				});
			}

		public void runCommand(String strCommand)
			{
			sent.addElement(strCommand);
			}

		public void cashOut(int nScore)
			{
			nCashOut = nScore;
			}
		}

	Host user;
	CollapseCanvas canvas;

	void start(String strBuyUrl) throws Exception
		{
		user = new Host(strBuyUrl);
		canvas = AppletHost.load(user);
		}

	void play() throws Exception
		{
		start(null);
		click(150, 180);
		}

	Field field(String strName) throws Exception
		{
		// Walks up from CollapseCanvas through its superclasses, so fields that GameCanvas
		// declares, such as m_sprites and m_clips, are found as well.
		for(Class c = CollapseCanvas.class;;c = c.getSuperclass())
			try
				{
				Field f = c.getDeclaredField(strName);
				f.setAccessible(true);
				return f;
				}
			catch(NoSuchFieldException e)
				{
				}
		}

	Object get(String strName) throws Exception
		{
		return field(strName).get(canvas);
		}

	int num(String strName) throws Exception
		{
		return ((Integer)get(strName)).intValue();
		}

	void set(String strName, Object value) throws Exception
		{
		field(strName).set(canvas, value);
		}

	SpriteBase sprite(int n) throws Exception
		{
		return ((SpriteBase[])get("m_sprites"))[n];
		}

	void frames(int n) throws Exception
		{
		// doFrame is private to GameCanvas; each call is one frame of the loop, handing over the
		// queued events and then calling nextFrame, without the 40 ms wait.
		Method m = GameCanvas.class.getDeclaredMethod("doFrame");
		m.setAccessible(true);
		while (n-- > 0)
			m.invoke(canvas);
		}

	void click(int x, int y) throws Exception
		{
		canvas.setEvent(new Event(canvas, 0, Event.MOUSE_DOWN, x, y, 0, 0));
		frames(1);
		}

	void clickCell(int row, int col) throws Exception
		{
		// Aims at the centre of a 24-pixel cell, with columns from x 16 and rows counted upward
		// from y 328; clickCell(1, 9) clicks 244, 316.
		click(16 + col * 24 + 12, 328 - row * 24 + 12);
		}

	/**
	 * Lays the board, the rows given from the top down to row 1: '.' empty, 0-3 a colour, a-d the
	 * clear tile of colour 0-3, w wild. Rows not given and row 0 are empty; new tiles wait.
	 */
	void lay(String... rows) throws Exception
		{
		int grid[][] = (int[][])get("grid");
		AnimateSprite tiles[] = (AnimateSprite[])get("tiles");
		for(int row=0;row<14;++row)
			for(int col=0;col<12;++col)
				{
				// The last string is row 1; a key index less one gives -1 for '.', 0 to 3 for
				// colours, 4 to 7 for a to d and 8 for w.
				int n = row > 0 && row <= rows.length ? ".0123abcdw".indexOf(rows[rows.length - row].charAt(col)) - 1 : -1;
				// The clear tiles a to d are stored as 4, 6, 8 and 10, and the wild tile as 12.
				// Each tile sprite, at row * 12 + col, takes that code as its frame and is shown
				// only when its cell is filled.
				grid[col][row] = n < 4 ? n : n < 8 ? 4 + (n - 4) * 2 : 12;
				tiles[row * 12 + col].setFrame(grid[col][row]);
				tiles[row * 12 + col].show(n >= 0);
				}
		set("dropCountdown", new Integer(1000));
		}

	int tileCount() throws Exception
		{
		int grid[][] = (int[][])get("grid"), n = 0;
		for(int row=1;row<14;++row)
			for(int col=0;col<12;++col)
				if (grid[col][row] != -1)
					++n;
		return n;
		}

	void settle() throws Exception
		{
		// The cap of 100 frames stops the loop if a fall or a slide never finishes.
		for(int i=0;i<100 && (((Boolean)get("fallPending")).booleanValue() || ((Boolean)get("slidePending")).booleanValue());++i)
			frames(1);
		}

	/**
	 * Runs the level out: the next push ends it.
	 */
	void endLevel(int nLevel) throws Exception
		{
		set("level", new Integer(nLevel));
		set("levelTimer", new Integer(1));
		set("spawnCol", new Integer(12));
		set("dropCountdown", new Integer(1));
		// On entry the state is still PLAYING, so the i == 0 term forces at least one frame; when
		// the game stops instead of going on, all 400 frames run.
		for(int i=0;i<400 && (num("state") != PLAYING || i == 0);++i)
			frames(1);
		}

	@Test
	public void startShowsFullBoardUnderStartOverlay() throws Exception
		{
		start(null);
		assertEquals(42, ((int[])get("m_nDataFile")).length);
		assertEquals(3, num("unlockLevel"));
		assertEquals(IDLE, num("state"));
		assertTrue(((SpriteBase)get("startOverlay")).visible());
		assertEquals(13 * 12, tileCount());
		assertFalse(sprite(9).visible());
		}

	@Test
	public void missingDataFileLeavesGameUnbuilt() throws Exception
		{
		// With the data file missing, m_nDataFile stays null, and neither setImages nor keyDown
		// fills sprite slot 2.
		canvas = new CollapseCanvas();
		canvas.InitCanvas(getClass().getResource("/Collapse/"), new Host(null), "missing.dat", 36);
		assertNull(get("m_nDataFile"));
		canvas.setImages(null, null);
		assertFalse(canvas.keyDown(null, 's'));
		assertNull(sprite(2));
		}

	@Test
	public void clickOnIdleStartsLevelOne() throws Exception
		{
		play();
		assertEquals(PLAYING, num("state"));
		assertEquals("[LEVEL 1]", user.sent.toString());
		assertEquals(1, num("level"));
		assertEquals(25, num("levelTimer"));
		assertEquals(4 * 12, tileCount());
		assertFalse(((SpriteBase)get("startOverlay")).visible());
		}

	@Test
	public void groupOfThreeClearsFallsAndSlides() throws Exception
		{
		play();
		lay("..2.........",
			"1000.3.11...");
		// An empty cell and a pair of 1s leave board and score as they were; the three 0s clicked
		// next score 3.
		clickCell(1, 9);
		clickCell(1, 7);
		assertEquals(8, tileCount());
		assertEquals(0, num("score"));
		clickCell(1, 1);
		assertEquals(3, num("score"));
		settle();
		int grid[][] = (int[][])get("grid");
		// The 2 falls into row 1; the tiles to the left then close up rightward and those to the
		// right leftward, into columns 3 to 7.
		int row1[] = {-1, -1, -1, 1, 2, 3, 1, 1, -1, -1, -1, -1};
		for(int col=0;col<12;++col)
			assertEquals(row1[col], grid[col][1]);
		assertEquals(5, tileCount());
		}

	@Test
	public void specialTilesClearWhateverTheirCount() throws Exception
		{
		play();
		lay("1...........",
			"........0...",
			"a.1..1......");
		// The clear tile of colour 0 takes itself and the lone 0 that doesn't touch it, scoring 2;
		// the 1s stay.
		clickCell(1, 0);
		assertEquals(3, tileCount());
		assertEquals(2, num("score"));

		lay("111111111111",
			"111111111111",
			"111111111111",
			"111111111111",
			"111111111111",
			"111111111111",
			"111111111111",
			"1111w1111111",
			"111111111111");
		clickCell(2, 4);
		// distance squared under 20 from the wild tile, within rows 1 to 9: 44 cells
		assertEquals(9 * 12 - 44, tileCount());
		}

	@Test
	public void bonusesForEmptiedBoardAndLargeGroup() throws Exception
		{
		play();
		lay("000.........");
		clickCell(1, 1);
		// Emptying the board adds 10,000 to the group's 3; sprite 22 shows the figure with a
		// comma.
		assertEquals(3 + 10000, num("score"));
		assertTrue(sprite(23).visible());
		assertEquals("Bonus: 10,000!!!", ((TextSprite)sprite(22)).getText());

		lay("00000.......",
			"00000......1",
			"00000......1");
		clickCell(1, 0);
		// 15 tiles: 15 + 12*2 + 9*4 + 6*6 + 1*10 = 121, times level + 2
		assertEquals(10003 + 363, num("score"));
		assertEquals("Bonus: 363!!!", ((TextSprite)sprite(24)).getText());
		assertTrue(sprite(24).visible());
		}

	@Test
	public void tilesSpawnAndRowsRiseUntilTheBoardOverflows() throws Exception
		{
		play();
		frames(8);
		assertEquals(-1, ((int[][])get("grid"))[0][0]);
		frames(1);
		assertTrue(((int[][])get("grid"))[0][0] != -1);
		// The row captured here is row 1 ten frames later and row 0 is empty, so four rows become
		// five, while the level timer drops from 25 to 24.
		frames(110);
		int row0[] = new int[12];
		for(int col=0;col<12;++col)
			row0[col] = ((int[][])get("grid"))[col][0];
		frames(10);
		for(int col=0;col<12;++col)
			{
			assertEquals(row0[col], ((int[][])get("grid"))[col][1]);
			assertEquals(-1, ((int[][])get("grid"))[col][0]);
			}
		assertEquals(5 * 12, tileCount());
		assertEquals(24, num("levelTimer"));

		// A tile in row 13 plus a push due on the next frame overflows the board: the host cashes
		// out 77, and within 100 frames the game is idle again.
		lay("222222222222");
		((int[][])get("grid"))[0][13] = 1;
		set("score", new Integer(77));
		set("spawnCol", new Integer(12));
		set("dropCountdown", new Integer(1));
		frames(1);
		assertEquals(CASHING_OUT, num("state"));
		assertEquals(77, user.nCashOut);
		frames(100);
		assertEquals(IDLE, num("state"));
		}

	@Test
	public void levelEndCollapsesAndStartsNextLevel() throws Exception
		{
		play();
		lay("111111111111");
		endLevel(1);
		// the row rose to row 2; 12 empty rows of 12 cells at 2 a cell, and 100 a clear row
		assertEquals(144 * 2 + 12 * 100, num("score"));
		assertEquals("[LEVEL 1, LEVEL 2]", user.sent.toString());
		assertEquals(2, num("level"));
		assertEquals(5 * 12, tileCount());
		}

	@Test
	public void trialLimitStopsTheGame() throws Exception
		{
		play();
		// Without a buy address, the end of level 3 still sends LEVEL 4, then stops: the host
		// cashes out the score and sprite slot 31 is never filled.
		endLevel(3);
		assertEquals("[LEVEL 1, LEVEL 4]", user.sent.toString());
		assertEquals(IDLE, num("state"));
		assertEquals(num("score"), user.nCashOut);
		assertNull(sprite(31));

		for(int i=0;i<2;++i)
			{
			// Each pass starts a fresh host and canvas. A click at x 220 sends casino and one at x
			// 100 sends nothing; both close the prompt and disable its buttons.
			start("http://localhost/buy");
			click(150, 180);
			endLevel(3);
			assertEquals(BUY_PROMPT, num("state"));
			assertTrue(sprite(31).visible());
			assertTrue(((ButtonSprite)sprite(32)).enabled());
			click(i == 0 ? 220 : 100, 232);
			assertEquals(i == 0 ? "[LEVEL 1, LEVEL 4, casino]" : "[LEVEL 1, LEVEL 4]", user.sent.toString());
			assertEquals(IDLE, num("state"));
			assertFalse(sprite(31).visible());
			assertFalse(((ButtonSprite)sprite(33)).enabled());
			}
		}

	@Test
	public void pauseByKeyAndButton() throws Exception
		{
		play();
		// While paused, the tiles are hidden and 20 frames leave dropCountdown where it was.
		canvas.keyDown(null, 'p');
		assertEquals(PAUSED, num("state"));
		assertTrue(sprite(27).visible());
		assertFalse(((AnimateSprite[])get("tiles"))[12].visible());
		int nCountdown = num("dropCountdown");
		frames(20);
		assertEquals(nCountdown, num("dropCountdown"));
		canvas.keyDown(null, 'x');
		assertEquals(PLAYING, num("state"));
		assertTrue(((AnimateSprite[])get("tiles"))[12].visible());

		click(400, 316);
		assertEquals(PAUSED, num("state"));
		click(150, 180);
		assertEquals(PAUSED, num("state"));
		click(400, 316);
		assertEquals(PLAYING, num("state"));
		}

	@Test
	public void handCursorOverPauseButton() throws Exception
		{
		play();
		// The cursor changes only once the frame that handles the queued event has run.
		canvas.setEvent(new Event(canvas, 0, Event.MOUSE_MOVE, 400, 316, 0, 0));
		frames(1);
		assertEquals(Cursor.HAND_CURSOR, canvas.getCursor().getType());
		canvas.setEvent(new Event(canvas, 0, Event.MOUSE_DRAG, 150, 180, 0, 0));
		frames(1);
		assertEquals(Cursor.DEFAULT_CURSOR, canvas.getCursor().getType());
		}

	@Test
	public void soundKeyTurnsSoundOffAndOn() throws Exception
		{
		start(null);
		final int nPlayed[] = new int[1];
		AudioClip clip = new AudioClip()
			{
			public void play()
				{
				++nPlayed[0];
				}

			public void loop()
				{
				}

			public void stop()
				{
				}
			};
		set("m_clips", new Object[] {null, clip});
		// Slot 0 has no clip and index 16 is past the end of the array, so of the four calls only
		// the one after 's' plays.
		canvas.keyDown(null, 'S');
		canvas.playSound(1);
		assertEquals(0, nPlayed[0]);
		canvas.keyDown(null, 's');
		canvas.playSound(1);
		canvas.playSound(0);
		canvas.playSound(16);
		assertEquals(1, nPlayed[0]);
		}

	@Test
	public void risenScoreIsReported() throws Exception
		{
		play();
		// The lone 1 stays, so there is no board bonus; SCORE 3 has reached the host within 17
		// frames, and 32 more frames send nothing.
		lay("000........1");
		clickCell(1, 0);
		frames(17);
		assertEquals("[LEVEL 1, SCORE 3]", user.sent.toString());
		frames(32);
		assertEquals(2, user.sent.size());
		}

	@Test
	public void scoringTableAndFormat() throws Exception
		{
		play();
		Method award = CollapseCanvas.class.getDeclaredMethod("awardMatch", new Class[] {int.class, boolean.class});
		award.setAccessible(true);
		// Group sizes and their points with the flag off; by the tiers in the comment below, 10
		// tiles give 10 + 7*2 + 4*4 + 1*6 = 46.
		int expected[][] = {{3, 3}, {4, 6}, {7, 19}, {10, 46}, {15, 121}, {20, 251}, {30, 661}, {50, 2071}};
		for(int i=0;i<expected.length;++i)
			{
			set("score", new Integer(0));
			award.invoke(canvas, new Object[] {new Integer(expected[i][0]), Boolean.FALSE});
			assertEquals(expected[i][1], num("score"));
			}
		// four colours: 12 tiles are large, times level + 2, times 10
		set("tileVariants", new Integer(4));
		set("score", new Integer(0));
		award.invoke(canvas, new Object[] {new Integer(12), Boolean.TRUE});
		assertEquals((12 + 18 + 24 + 18) * 3 * 10, num("score"));
		set("score", new Integer(0));
		award.invoke(canvas, new Object[] {new Integer(11), Boolean.TRUE});
		// With four colours, 11 tiles aren't large, so they earn only the tier sum, 59.
		assertEquals(11 + 16 + 20 + 12, num("score"));

		Method format = CollapseCanvas.class.getDeclaredMethod("formatScore", new Class[] {int.class});
		format.setAccessible(true);
		int nValues[] = {0, 1050, 1005003, 12345678};
		String strFormatted[] = {"0", "1,050", "1,005,003", "12,345,678"};
		for(int i=0;i<nValues.length;++i)
			assertEquals(strFormatted[i], format.invoke(canvas, new Object[] {new Integer(nValues[i])}));
		}
	}
