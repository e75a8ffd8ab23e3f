/*
 * Runs a falling-tile puzzle on a sprite canvas: tiles enter one at a time along the bottom feed
 * row 0, and each time that row is full the whole board is pushed up one row, ending the game if
 * the top row was already occupied. Clicks remove groups of three or more connected tiles of one
 * value, or fire clear and wild tiles, after which the board settles over several frames by
 * letting tiles fall to row 1 and sliding columns toward the centre. nextFrame drives play through
 * the state field, while handleClick, keyDown and processEvent change state or grid from input.
 * setImages must run before play, since it reads the board geometry from m_nDataFile, builds both
 * tile sprite layers and calls resetBoard.
 */
package Collapse;

import inknet.User;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.net.URL;
import java.util.Random;

import sprite.AnimateSprite;
import sprite.ButtonSprite;
import sprite.FancyContainer;
import sprite.GameCanvas;
import sprite.NumberSprite;
import sprite.Sprite;
import sprite.SpriteBase;
import sprite.TextSprite;

public class CollapseCanvas extends GameCanvas

	{
	/**
	 * Indexes into m_sprites; the buy-prompt sprites use the literal slots 30 to 33 instead of
	 * named constants.
	 */
	private final int SPRITE_CONTAINER=2;
	private final int SPRITE_SCORE=5;
	private final int SPRITE_LEVEL=6;
	private final int SPRITE_MOVES=7;
	private final int SPRITE_ACTION=9;
	private final int SPRITE_BOARD_BACKGROUND=13;
	private final int SPRITE_BONUS_TEXT=22;
	private final int SPRITE_FLASH=23;
	private final int SPRITE_MESSAGE=24;
	private final int SPRITE_TITLE=27;
	private final int SPRITE_POPUP_TEXT=28;
	private final int SPRITE_FRAME=29;
	private final int SPRITE_EXTRA=35;
	/**
	 * Values held by state; setState runs the entry side effects for each one, and nextFrame and
	 * handleClick switch on it.
	 */
	private final int STATE_IDLE=0;
	private final int STATE_PLAYING=1;
	private final int STATE_CASHING_OUT=2;
	private final int STATE_COLLAPSING=4;
	private final int STATE_ROW_BONUS=5;
	private final int STATE_LEVEL_END=6;
	private final int STATE_PAUSED=7;
	private final int STATE_BUY_PROMPT=8;
	private final int TILE_0=0;
	private final int TILE_1=1;
	private final int TILE_2=2;
	private final int TILE_3=3;
	private final int TILE_4=4;
	private final int TILE_5=5;
	private final int TILE_6=6;
	private final int TILE_7=7;
	private final int TILE_8=8;
	private final int TILE_9=9;
	private final int TILE_10=10;
	private final int TILE_11=11;
	private final int TILE_12=12;
	private final int TILE_13=13;
	private final int TILE_14=14;
	private final int TILE_15=15;
	/**
	 * Grid values 0 to tileVariants-1 are plain colours; a clear tile of colour n is stored as
	 * TILE_CLEAR_FIRST + 2n (4, 6, 8 or 10) and TILE_WILD is 12. The odd frame just after each of
	 * these is its alternate image, which nextFrame swaps in and out while the grid keeps the even
	 * value.
	 */
	private final int TILE_CLEAR_FIRST=4;
	private final int TILE_WILD=12;
	/**
	 * Live-tile frames 14 to 18 are the burst shown on emptied cells during the level-end
	 * collapse; reserve tiles run from FRAME_EMPTY up to FRAME_BURST_END and are then hidden by
	 * animateTiles.
	 */
	private final int FRAME_BURST_FIRST=14;
	private final int FRAME_BURST_LAST=18;
	private final int FRAME_EMPTY=19;
	private final int FRAME_BURST_END=21;
	final int TILE_FRAME_COUNT=22;
	/**
	 * tiles holds two layers of colCount*rowCount sprites: live tiles at row*colCount+col, and
	 * reserve tiles for removal bursts at the same index plus spriteOffset.
	 */
	private int spriteOffset;

	volatile private int state = STATE_IDLE;
	private int score = 0;
	private int reportedScore = 0;
	private int levelTimer = 0;
	private int levelTimerStart = 0;
	private int level = 0;
	private int rowCount,colCount, cellSize;
	private int row0Y;
	/**
	 * resetBoard fills rows 1 to fillRows-1; tickLevel changes this per level, and setImages sets
	 * it to rowCount so the idle board is full.
	 */
	private int fillRows = 6;
	/**
	 * grid[col][row] holds a tile value or -1 for empty; row 0 is the bottom feed row where new
	 * tiles appear, and it is never matched, cleared or clicked.
	 */
	private int grid[][];
	/**
	 * Number of plain colours; values wrap modulo this both when spawning and when the selected
	 * tile cycles.
	 */
	private int tileVariants;
	private int boardTopY,boardFloorY,boardLeftX,boardRightX;
	/**
	 * selectedRow and selectedCol mark one tile whose value cycles every 10 frames counted by
	 * selectTimer; every move of tiles shifts them so they follow that tile, and -1 means no
	 * selection.
	 */
	private int selectedRow = -1, selectedCol = -1, selectTimer;
	/**
	 * Next column of row 0 to receive a tile; once it reaches colCount the next countdown pushes
	 * the board up instead.
	 */
	private int spawnCol;
	private int stateTimer = 0;
	private int cashOutTimer = 0;
	/**
	 * dropCountdown counts frames to the next spawn or push and is reloaded from dropInterval;
	 * unlockLevel, when above 0, is the highest level that may be started before the game ends at
	 * a level break.
	 */
	private int dropCountdown = 0, dropInterval, unlockLevel;
	/**
	 * Columns at each edge already excluded from sliding.
	 */
	private int settledCols;
	/**
	 * Scan position of the level-end collapse, which walks from the top row down to row 1 and left
	 * to right within each row.
	 */
	private int collapseRow,collapseCol;
	private int messageTimer = 0;
	private int flashTimer = 0;
	/**
	 * Frames left until animateTiles next advances the reserve burst sprites; reloaded to 3.
	 */
	private int animTick = 1;

	/**
	 * Last cursor shape applied, so updateCursor only switches the cursor when the hover result
	 * changes.
	 */
	private boolean cursorOnButton = false;
	private boolean marked[][];
	/**
	 * Set while tiles still have falling or sliding steps to run; nextFrame waits for allTilesIdle
	 * before taking each next step.
	 */
	private boolean fallPending = false, slidePending = false;
	private boolean playerMoved = false;

	/**
	 * True while every cell scanned so far in the current collapse row was empty.
	 */
	private boolean rowClear;
	private Random random;
	private Font titleFont = null;
	private Font  smallFont = null;
	private FontMetrics fontMetrics = null;

	private Color darkRed = new Color(204, 0, 0);
	private Color brightRed = new Color(255, 0, 0);

	private AnimateSprite tiles[] = null;
	private AnimateSprite startOverlay = null;
	private AnimateSprite collapseOverlay = null;
	private AnimateSprite cashOutOverlay = null;

	private String buyUrl;

	/**
	 * S toggles sound in any state once initialisation is done; P pauses during play, and any key
	 * resumes from pause. Returns true only when the key was used.
	 */
	public synchronized boolean keyDown(Event event, int key)
		{
		if (!m_bInitDone) return false;
		switch(key)
			{
			case 's':
			case 'S': enableSound(!m_bSoundEnabled); return true;
			}
		switch(state)
			{
			case STATE_PLAYING:
				switch(key)
					{
					case 'p':
					case 'P': togglePause(); return true;
					}
				break;
			case STATE_PAUSED:
				switch(key)
					{
					default: togglePause(); return true;
					}
			default: break;
			}
		return false;
		}

	/**
	 * Marks every tile in rows 1 and up that has colour num, is wild, or is the clear tile of
	 * colour num; used when a clear tile is clicked.
	 */
	private void markColor(int num)
		{
		for(int i=1;i<rowCount;++i)
			for(int j=0;j<colCount;++j)
				if (grid[j][i] == num || grid[j][i] == TILE_WILD || grid[j][i] ==  (TILE_CLEAR_FIRST + num * 2))
					marked[j][i] = true;
		}


	/**
	 * For each marked cell, starts the reserve burst at FRAME_EMPTY, empties the grid cell, hides
	 * the live tile and unmarks it; removing the selected tile drops the selection.
	 */
	private void clearMarked()
		{
		for(int i=0;i<rowCount;++i)
			for(int j=0;j<colCount;++j)
				{
				if (!marked[j][i]) continue;
				getReserveTile(i,j).setFrame(FRAME_EMPTY);
				getReserveTile(i,j).show(true);
				if (selectedCol == j && selectedRow == i)
					selectedRow = selectedCol = -1;
				grid[j][i] = -1;
				getTile(i,j).show(false);
				marked[j][i] = false;
				}
		}

	/**
	 * Builds the text three digits at a time from the right, zero-padding inner groups: for 1005
	 * the loop inserts 5, pads it to 005, adds a comma and leaves 1 for the front, giving 1,005.
	 */
	private String formatScore(int score)
		{
		int num;
		StringBuffer buf = new StringBuffer(10);

		while (score >= 1000)
			{
			num = score % 1000;
			score /= 1000;
			buf.insert(0,num);
			if (num < 10)
				buf.insert(0,"00");
			else if (num < 100)
				buf.insert(0,"0");
			buf.insert(0,",");
			}
		buf.insert(0,score);
		return buf.toString();
		}

	/**
	 * While paused the occupied tiles are hidden and the title text shown; resuming reverses both,
	 * and the action button's frame shows which state is active.
	 */
	private void togglePause()
		{
		boolean running = false;
		if (state == STATE_PLAYING)
			{
			running = false;
			setState(STATE_PAUSED);
			((AnimateSprite)m_sprites[SPRITE_ACTION]).setFrame(1);
			}
		else if (state == STATE_PAUSED)
			{
			running = true;
			setState(STATE_PLAYING);
			((AnimateSprite)m_sprites[SPRITE_ACTION]).setFrame(0);
			}
		m_sprites[SPRITE_TITLE].show(!running);
		for(int i=0;i<rowCount;++i)
			for(int j=0;j<colCount;++j)
				if (grid[j][i] != -1)
					getTile(i,j).show(running);
		}

	/**
	 * Moves each tile down one row into an empty cell below it, scanning rows 1 to rowCount-2
	 * upward per column, so a gap pulls the whole stack above it down by one per call. The
	 * destination cell's sprite copies the source frame, jumps to the source position and animates
	 * back to its own cell, keeping each sprite index tied to its cell. When nothing fell, a
	 * column slide starts instead.
	 */
	private boolean dropTiles()
		{
		for(int i=0;i<colCount;++i)
			for(int j=1;j<rowCount-1;++j)
				{
				if (grid[i][j+1] != -1 && grid[i][j] == -1)
					{
					int off1 = j * colCount + i;
					int off2 = off1 + colCount;
					AnimateSprite t = tiles[off1];
					t.setFrame(tiles[off2].getFrame());
					placeTile(t,j+1,i,false);
					if (selectedCol == i && selectedRow == j+1)
						--selectedRow;
					grid[i][j] = grid[i][j+1];
					grid[i][j+1] = -1;
					tiles[off2].show(false);
					placeTile(t,j,i,true);
					t.show(true);
					// fallPending is never cleared here, so callers reset it first to learn
					// whether this call moved anything.
					fallPending = true;
					}
				}
		if (!fallPending)
			slideColumns();
		return fallPending;
		}

	/**
	 * Ignores row 0, so tiles waiting in the feed row don't block the full-clear bonus.
	 */
	private boolean isBoardEmpty()
		{
		for(int i=1;i<rowCount;++i)
			for(int j=0;j<colCount;++j)
				if (grid[j][i] != -1)
					return false;
		return true;
		}

	/**
	 * Handles the event saved in m_saveEvent: mouse down goes to handleClick, and moves and drags
	 * update the cursor.
	 */
	public boolean processEvent()
		{
		if(m_saveEvent!=null)
			{
			Event e= m_saveEvent;

			if(e.id==Event.MOUSE_DOWN)
				handleClick(e);
			else if(e.id==Event.MOUSE_MOVE || e.id==Event.MOUSE_DRAG)
				updateCursor(e);
			// periodic score report posted from nextFrame
			else if (e.id == Event.ACTION_EVENT && score > reportedScore
							&& state != STATE_IDLE && state != STATE_CASHING_OUT && state != STATE_BUY_PROMPT)
				{
				// The SCORE command carries the full total, and reportedScore keeps further
				// reports from repeating it until the score rises.
				reportedScore = score;
				m_user.runCommand("SCORE " + reportedScore);
				}
			}
		return true;
		}

	/**
	 * Reserve layer: the same row-major index as getTile, shifted by spriteOffset.
	 */
	private AnimateSprite getReserveTile(int row, int col)
		{
		return tiles[row * colCount + col + spriteOffset];
		}

	/**
	 * Shows the hand cursor over the visible action button or, in the buy prompt, over an enabled
	 * buy button; button 33 is only tested when button 32 reported no hit.
	 */
	private void updateCursor(Event e)
		{
		boolean on = false;
		if  (m_sprites[SPRITE_ACTION].visible() && m_sprites[SPRITE_ACTION].hittest(e.x,e.y))
			on = true;
		else if (state == STATE_BUY_PROMPT && buyUrl != null)
			{
			if (((ButtonSprite)m_sprites[32]).enabled())
				on = ((ButtonSprite)m_sprites[32]).onMouseMove(e.x,e.y);
			if (((ButtonSprite)m_sprites[33]).enabled() && !on)
				on = ((ButtonSprite)m_sprites[33]).onMouseMove(e.x,e.y);
			}
		if (on != cursorOnButton)
			{
			if (on)
				handCursor();
			else
				normalCursor();
			cursorOnButton = on;
			}
		}


	/**
	 * Recursive four-way flood fill from (col,row) over cells equal to num, wild, or the clear
	 * tile of colour num; the row > 1 test keeps it out of row 0, and marked stops revisits.
	 * Recursion depth can reach the number of matching cells.
	 */
	private void markConnected(int col,int row,int num)
		{
		marked[col][row] = true;
		if (row > 1 && (grid[col][row-1] == num || grid[col][row-1] == TILE_WILD || grid[col][row-1] == (TILE_CLEAR_FIRST + num * 2))&& !marked[col][row-1])
			markConnected(col,row-1,num);
		if (row < (rowCount-1) && (grid[col][row+1] == num || grid[col][row+1] == TILE_WILD || grid[col][row+1] ==  (TILE_CLEAR_FIRST + num * 2))&& !marked[col][row+1])
			markConnected(col,row+1,num);
		if (col > 0 && (grid[col-1][row] == num || grid[col-1][row] == TILE_WILD || grid[col-1][row] == (TILE_CLEAR_FIRST + num * 2)) && !marked[col-1][row])
			markConnected(col-1,row,num);
		if (col < (colCount-1) && (grid[col+1][row] == num || grid[col+1][row] == TILE_WILD || grid[col+1][row] ==  (TILE_CLEAR_FIRST + num * 2)) && !marked[col+1][row])
			markConnected(col+1,row,num);

		}

	/**
	 * Defaults the data file name to Collapse.dat and sizes m_sprites to 36 slots before loading
	 * the data file.
	 */
	public void InitCanvas(URL url, User pInk, String strFileName, int nSpriteCount)
		{
		super.InitCanvas(url, pInk, strFileName, nSpriteCount);
		if(strFileName==null || strFileName.length()==0)
			m_strDataFile = "Collapse.dat";
		m_sprites = new SpriteBase[36];
		loadDataFile(url);
		}

	public boolean initGame()
		{
		return true;
		}

	/**
	 * Once a pass meets a column with no tiles above row 0, every later column in that pass pulls
	 * its tiles one column toward the centre, so the outer block closes the gap by one per call.
	 * With 8 columns and settledCols 0, the right pass visits columns 4 to 6 pulling from 5 to 7,
	 * and the left pass visits 3 down to 1 pulling from 2 to 0. Row 0 is never moved.
	 */
	private boolean slideColumns()
		{
		for(int i=0;;)
			{
			int col,dir;
			if (i == 0)
				{
				col = colCount/2;
				dir = 1;
				}
			else
				{
				col = colCount/2-1;
				dir = -1;
				}
			boolean empty = false;
			// Both passes start at the centre and move outward: i == 0 walks right from
			// colCount/2, i == 1 walks left from colCount/2-1. settledCols narrows the range by
			// one column on each side per successful slide, which makes the repeated calls end.
			while(i==0 ? col<colCount - settledCols-1 : col > settledCols)
				{
				// empty latches true for the rest of the pass, so the emptiness test is skipped
				// after the first empty column.
				if (!empty)
					{
					empty = true;
					for(int k=1;k<rowCount;++k)
						{
						if (grid[col][k] != -1)
							{
							empty = false;
							break;
							}
						}
					}
				if (empty)
					{
					for(int k=1;k<rowCount;++k)
						{
						if (grid[col+dir][k] != -1 && grid[col][k] == -1)
							{
							int off1 = k * colCount + col;
							int off2 = off1 + dir;
							AnimateSprite t = tiles[off1];
							t.setFrame(tiles[off2].getFrame());
							placeTile(t,k,col+dir,false);
							if (selectedCol == col+dir && selectedRow == k)
								selectedCol -= dir;
							grid[col][k] = grid[col+dir][k];
							grid[col+dir][k] = -1;
							tiles[off2].show(false);
							placeTile(t,k,col,true);
							t.show(true);
							}
						}
					}
				col += dir;
				}
			// slidePending is set whenever a pass found an empty column, even if nothing moved;
			// the growing settledCols shrinks the scan until no empty column lies within it and
			// the call returns false.
			if (empty)
				slidePending = true;
			if (++i == 2)
				break;
			}
		// settledCols is reset to 0 on each successful click in handleClick, so every new clear
		// can slide columns across the whole board again.
		if (slidePending)
			++settledCols;
		return slidePending;
		}

	/**
	 * Called once per frame. The counters animTick, messageTimer and flashTimer run in every
	 * state; the switch then advances only the active state before the base class frame step.
	 */
	public synchronized void nextFrame()
		{
		--animTick;
		if (animTick == 0)
			{
			animateTiles();
			animTick = 3;
			}
		if (messageTimer > 0)
			{
			--messageTimer;
			if (messageTimer == 0)
				m_sprites[SPRITE_MESSAGE].show(false);
			}
		if (flashTimer > 0)
			{
			--flashTimer;
			if (flashTimer <= 0)
				{
				m_sprites[SPRITE_FLASH].show(false);
				m_sprites[SPRITE_BONUS_TEXT].show(false);
				}
			}
		// Advances each live-tile burst by one frame until it reaches FRAME_BURST_LAST, where it
		// stops.
		if (state == STATE_ROW_BONUS || state == STATE_COLLAPSING)
			for(int i=rowCount-1;i>0;--i)
				for(int j=0;j<colCount;++j)
					{
					int frame = getTile(i,j).getFrame();
					if (frame >= FRAME_BURST_FIRST && frame < FRAME_BURST_LAST)
						getTile(i,j).setFrame(frame+1);
					}

		if (state == STATE_PLAYING)
			{
			// Every 16th frame posts an action event, so processEvent sends a score report when
			// the score has risen.
			if ((m_nFrameCount % 16) == 0 && score > reportedScore)
				setEvent(new Event(this,Event.ACTION_EVENT,"score"));
			// Swaps each clear or wild tile between its even and odd frame so it blinks.
			for(int i=rowCount-1;i >= 0;--i)
				for(int j=0;j<colCount;++j)
					{
					int frame = getTile(i,j).getFrame();
					if (frame >= TILE_CLEAR_FIRST)
						if (frame % 2 == 0)
							getTile(i,j).setFrame(frame+1);
						else getTile(i,j).setFrame(frame-1);
					}
			}
		switch(state)
			{
			case STATE_PLAYING:
				{
				if (selectedRow != -1)
					{
					--selectTimer;
					if (selectTimer == 0)
						{
						// The selected tile cycles through the plain colours; with 4 variants, 3
						// becomes 0.
						grid[selectedCol][selectedRow] = (grid[selectedCol][selectedRow] + 1) % tileVariants;
						getTile(selectedRow,selectedCol).setFrame(grid[selectedCol][selectedRow]);
						selectTimer = 10;
						}
					}
				// Each falling or sliding step waits until the occupied tiles in rows 1 to
				// rowCount-2 stop animating; a false return means that phase has ended, which
				// plays a sound.
				if (fallPending || slidePending)
					{
					if (allTilesIdle())
						{
						if (fallPending)
							{
							fallPending = false;
							if (!dropTiles())
								playSound(2);
							}
						else
							{
							slidePending = false;
							if (!slideColumns())
								playSound(4);
							}
						}
					}
				// A spawn or push happens once every dropInterval frames.
				--dropCountdown;
				if (dropCountdown == 0)
					{
					if (spawnCol < colCount)
						{
						int clear = 0;
						int wild = 0;
						// A wild tile is tried first, then a clear tile, then making the new tile
						// the selected one; each roll draws a fresh random number and applies only
						// to the levels named in its test. For example, levels 4 and 5 give a wild
						// tile with odds of 1 in 150, while levels 1 and 6 never do.
						if ((level > 6 && (Math.abs(random.nextInt()) % 125) == 0) ||
								(level > 3 && level < 6 && (Math.abs(random.nextInt()) % 150) == 0) ||
								(level > 1 && level < 4 && (Math.abs(random.nextInt()) % 175) == 0))
							wild = 1;
						else if ((level > 5 && (Math.abs(random.nextInt()) % 75) == 0) ||
								(level > 3 && level < 6 && (Math.abs(random.nextInt()) % 125) == 0))
							clear = 1;
						else if (selectedRow == -1 && level > 5 && (Math.abs(random.nextInt()) % 10) == 0)
							{
							selectTimer = 10;
							selectedRow = 0;
							selectedCol = spawnCol;
							}

						// The colour is rolled even for wild tiles; for a clear tile it picks
						// which colour the tile clears.
						int num = Math.abs(random.nextInt()) % tileVariants;
						if (clear != 0)
							grid[spawnCol][0] = TILE_CLEAR_FIRST + num * 2;
						else if (wild != 0)
							grid[spawnCol][0] = TILE_WILD;
						else
							grid[spawnCol][0] = num;
						tiles[spawnCol].setFrame(grid[spawnCol][0]);
						tiles[spawnCol].show(true);
						++spawnCol;
						playSound(9);
						}
					else if(!fallPending && !slidePending)
						{
						// With row 0 full and no settling in progress the board is pushed up one
						// row; while tiles still fall or slide, the push waits for a later
						// countdown. end is decided before the shift, because a tile already in
						// the top row would be pushed off the board.
						boolean end = false;
						for(int k=0;k<colCount;++k)
							if (grid[k][rowCount-1] != -1)
								end = true;
						playSound(8);
						// Shifts every column up one row starting at the top, so no value is
						// overwritten before it is copied; the selection moves up with its tile.
						for(int i=rowCount-1;i>0;--i)
							for(int j=0;j<colCount;++j)
								{
								if (j == selectedCol && selectedRow == i-1)
									++selectedRow;
								grid[j][i] = grid[j][i-1];
								if (grid[j][i] != -1)
									{
									getTile(i,j).setFrame(grid[j][i]);
									getTile(i,j).show(true);
									}
								else getTile(i,j).show(false);
								}
						for(int j=0;j<colCount;++j)
							{
							grid[j][0] = -1;
							getTile(0,j).show(false);
							}
						spawnCol = 0;
						// After the shift, a tile now sitting in the top row plays a warning
						// sound.
						if (end == false)
							for(int k=0;k<colCount;++k)
								if (grid[k][rowCount-1] != -1)
									{
									playSound(13);
									break;
									}
						if (end)
							{
							setState(STATE_CASHING_OUT);
							}
						else if (tickLevel() == true)
							{
							// tickLevel returned true because this push used up the level's
							// pushes, and it has already loaded the next level's settings.
							setState(STATE_COLLAPSING);
							collapseRow = rowCount-1;
							collapseCol = 0;
							rowClear = true;
							}
						}
					// Reloaded even when the push was held back, so a pending push retries one
					// interval later.
					dropCountdown = dropInterval;
					}
				break;
				}
			// Waits the 100 frames set by setState before hiding the overlay.
			case STATE_CASHING_OUT: --cashOutTimer;
				if (cashOutTimer == 0)
					{
					cashOutOverlay.show(false);
					if (buyUrl != null)
						setState(STATE_BUY_PROMPT);
					else
						setState(STATE_IDLE);
					}
				break;
			case STATE_COLLAPSING:
				{
				boolean settle = true;
				// Per-row bonus for rows found completely empty, computed from the level just
				// entered: finishing level 1 (now 2, 3 colours) gives 100, and finishing level 4
				// (now 5, 4 colours) gives 400 + 200 = 600.
				int mult = (level-1) * 100 + ((tileVariants-3) * (level-4) * 200);
				// Skips over filled cells within one frame but stops after the first empty cell,
				// so empty cells burst one per frame, each worth level points.
				while (settle && collapseRow > 0 && collapseCol < colCount)
					{
					if (grid[collapseCol][collapseRow] == -1)
						{
						getTile(collapseRow,collapseCol).setFrame(FRAME_BURST_FIRST);
						getTile(collapseRow,collapseCol).show(true);
						settle = false;
						playSound(7);
						score += level;
						((NumberSprite)m_sprites[SPRITE_SCORE]).setNumber(score);

						}
					else rowClear = false;
					// At a row's last column, a row with no tiles pays mult and shows the popup
					// beside it; the scan then moves down one row.
					if (collapseCol == colCount-1)
						{
						if (rowClear)
							{
							playSound(6);
							score += mult;
							((NumberSprite)m_sprites[SPRITE_SCORE]).setNumber(score);
							((TextSprite)m_sprites[SPRITE_POPUP_TEXT]).setText(m_strStrings[0] + " + " + formatScore(mult));
							m_sprites[SPRITE_POPUP_TEXT].setPosition(20,boardFloorY - collapseRow * cellSize);
							m_sprites[SPRITE_POPUP_TEXT].show(true);
							}
						else m_sprites[SPRITE_POPUP_TEXT].show(false);
						collapseCol = 0;
						--collapseRow;
						rowClear = true;
						}
					else ++collapseCol;
					}
				// Reaching row 0 without stopping ends the scan: the burst sprites fly down off
				// the board now, and the tiles follow 60 frames later.
				if (settle)
					{
					setState(STATE_ROW_BONUS);
					sendTilesDown(true);
					}
				break;
				}
			case STATE_ROW_BONUS:
				--stateTimer;
				if (stateTimer == 0)
					{
					sendTilesDown(false);
					setState(STATE_LEVEL_END);
					}
				break;
			// After 60 more frames the new level starts on a fresh board, or, once past a positive
			// unlockLevel, the game ends with a cash-out and either the buy prompt or the idle
			// screen.
			case STATE_LEVEL_END:
				--stateTimer;
				if (stateTimer == 0)
					{
					m_user.runCommand("LEVEL " + level);
					if (level <= unlockLevel || unlockLevel <= 0)
						{
						resetBoard();
						setState(STATE_PLAYING);
						((NumberSprite)m_sprites[SPRITE_MOVES]).setNumber(levelTimer);
						((NumberSprite)m_sprites[SPRITE_LEVEL]).setNumber(level);
						}
					else
						{
						if (buyUrl != null)
							{
							((ButtonSprite)m_sprites[32]).enable(true);
							((ButtonSprite)m_sprites[33]).enable(true);
							m_sprites[31].show(true);
							collapseOverlay.show(false);
							// Sets state directly, so setState's buy-prompt branch, which shows
							// sprite 30, does not run here; sprite 31 is shown instead.
							state = STATE_BUY_PROMPT;
							}
						else setState(STATE_IDLE);
						m_user.cashOut(score);
						}
					}
				break;
			}
		super.nextFrame();
		}

	/**
	 * Counts one push against levelTimer. At zero it enters the next level, loads its push count,
	 * drop speed, colour count and fill height, and returns true. Otherwise it speeds drops up
	 * after every 21 pushes and once more when fewer than 4 remain. Level 1 (25 pushes, interval
	 * 10): at 4 left, 25-4 = 21 drops the interval to 9; at 3 left the second branch drops it to 8
	 * and zeroes levelTimerStart, so neither branch fires again.
	 */
	private boolean tickLevel()
		{
		--levelTimer;
		if (levelTimer == 0)
			{
			++level;
			// tileVariants changes only at levels 1 and 4, and fillRows only up to level 6; later
			// levels keep those values.
			switch(level)
				{
				case 1: levelTimer = 25;
					dropInterval = 10;
					tileVariants = 3;
					fillRows = 5;
					break;
				case 2: levelTimer = 30;
					dropInterval = 8;
					fillRows = 6;
					break;
				case 3: levelTimer = 30;
					dropInterval = 6;
					fillRows = 7;
					break;
				case 4: levelTimer = 30;
					dropInterval = 8;
					tileVariants = 4;
					fillRows = 6;
					break;
				case 5: dropInterval = 6;
					levelTimer = 35;
					fillRows = 7;
					break;
				case 6: dropInterval = 6;
					levelTimer = 50;
					fillRows = 8;
					break;
				case 7: levelTimer = 50;
					dropInterval = 5;
					break;
				case 8: levelTimer = 75;
					dropInterval = 5;
					break;
				case 9: levelTimer = 100;
					dropInterval = 4;
					break;
				case 10: levelTimer = 100;
					dropInterval = 3;
					break;
				// From level 11 the push count grows by 50 per level, giving 150 at level 11.
				default: dropInterval = 2;
					levelTimer = 100 + 50 * (level -10);
					break;
				}
			// levelTimerStart records the count at the last speed-up and is the base for the
			// 21-push rule.
			levelTimerStart = levelTimer;
			dropCountdown = dropInterval;
			((NumberSprite)m_sprites[SPRITE_MOVES]).setNumber(0);
			return true;
			}
		else
			if (levelTimerStart-levelTimer > 20 && dropInterval > 1)
				{
				levelTimerStart = levelTimer;
				--dropInterval;
				}
			else if (levelTimer < 4 && levelTimerStart > 0 && dropInterval > 1)
				{
				playSound(15);
				levelTimerStart = 0;
				--dropInterval;
				}

		((NumberSprite)m_sprites[SPRITE_MOVES]).setNumber(levelTimer);
		return false;
		}

	/**
	 * Fills rows 1 to fillRows-1 with random plain colours, empties row 0 and the rows above, and
	 * restarts spawning at column 0. Every live tile is put back at its cell without animation,
	 * which also returns sprites that sendTilesDown moved below the board.
	 */
	private void resetBoard()
		{
		spawnCol = 0;
		selectedRow = selectedCol = -1;
		for(int i=0;i<rowCount;++i)
			for(int j=0;j<colCount;++j)
				{
				AnimateSprite t = getTile(i,j);
				marked[j][i] = false;
				if (i < fillRows && i != 0)
					{
					int new_val = Math.abs(random.nextInt()) % tileVariants;
					grid[j][i] = new_val;
					t.setFrame(new_val);
					t.show(true);
					}
				else
					{
					grid[j][i] = -1;
					t.show(false);
					}
				placeTile(t,i,j,false);
				}
		}

	/**
	 * Example: 10 tiles score 10 + 14 + 16 + 6 = 46. A large plain match (over 14 with 3 colours,
	 * over 11 with 4) is multiplied by level+2, and by 10 more with 4 colours: 15 tiles at level 2
	 * with 3 colours give 121 times 4 = 484. Blasts pass msg as false and get no multiplier.
	 */
	private void awardMatch(int numMatch,boolean msg)
		{
		// points per tile grow the more tiles are cleared at once;
		// large clears also earn a bonus multiplier and a message
		int bonus = numMatch;
		if (numMatch > 3)
			bonus  += (numMatch-3) * 2;
		if (numMatch > 6)
			bonus += (numMatch - 6) * 4;
		if (numMatch > 9)
			bonus += (numMatch - 9) * 6;
		if (numMatch > 14)
			bonus += (numMatch - 14) * 10;
		if (numMatch > 19)
			bonus += (numMatch - 19) * 15;
		if (numMatch > 29)
			bonus += (numMatch - 29) * 30;
		if (numMatch > 49)
			bonus += (numMatch - 49) * 50;
		if (msg && ((tileVariants == 3 && numMatch > 14) ||
				(tileVariants == 4 && numMatch > 11)))
			{
			bonus *= level + 2;
			if (tileVariants == 4)
				bonus *= 10;
			((TextSprite)m_sprites[SPRITE_MESSAGE]).setText(m_strStrings[0] + ": " + formatScore(bonus) + "!!!");
			int width = fontMetrics.stringWidth(((TextSprite)m_sprites[SPRITE_MESSAGE]).getText());
			// Centres the text in the span from x 0 to the board's right edge.
			m_sprites[SPRITE_MESSAGE].setPosition((boardLeftX + colCount * cellSize -width)/2,225);
			messageTimer = 50;
			m_sprites[SPRITE_MESSAGE].show(true);
			playSound(11);
			}
		score += bonus;
		((NumberSprite)m_sprites[SPRITE_SCORE]).setNumber(score);
		}

	/**
	 * Marks every tile in rows 1 and up whose squared distance from (col,row) is below 20: offsets
	 * (4,1) and (3,3) fall inside, (4,2) does not.
	 */
	private void markBlast(int col,int row)
		{
		for(int i=1;i<rowCount;++i)
			for(int j=0;j<colCount;++j)
				if (grid[j][i] != -1)
					{
					if ((Math.abs(col-j) * Math.abs(col-j) + Math.abs(row-i) * Math.abs(row-i)) < 20)
						marked[j][i] = true;
					}

		}

	private int countMarked()
		{
		int num = 0;
		for(int i=0;i<rowCount;++i)
			for(int j=0;j<colCount;++j)
				if (marked[j][i])
					++num;
		return num;
		}

	/**
	 * Row 0 is drawn at row0Y and each higher row cellSize further up the screen; anim chooses a
	 * move through setDestination over an immediate jump.
	 */
	private void placeTile(AnimateSprite t,int row,int col,boolean anim)
		{
		int x,y;

		x = boardLeftX + col * cellSize;
		y = row0Y - row * cellSize;
		if (anim)
			t.setDestination(x,y,2);
		else t.setPosition(x,y);
		}

	private void clearMarks()
		{
		for(int i=0;i<rowCount;++i)
			for(int j=0;j<colCount;++j)
				marked[j][i] = false;
		}

	/**
	 * With closeRow false, sends visible tiles in filled cells to two cells below the floor; with
	 * closeRow true, sends the visible sprites in empty cells, which are the collapse bursts. The
	 * last setDestination argument is 2*(row+1), so it grows with the row.
	 */
	private void sendTilesDown(boolean closeRow)
		{
		for(int col=0;col<colCount;++col)
			for(int row=0;row<rowCount;++row)
				if (((grid[col][row] != -1 && closeRow == false) ||
						(grid[col][row] == -1 && closeRow))
						&& getTile(row,col).visible())
					getTile(row,col).setDestination(getTile(row,col).getX(),
							boardFloorY + 2 * cellSize,
							2 * (row+1));
		}

  /**
   * Checks only occupied cells in rows 1 to rowCount-2, the rows that dropTiles animates into.
   */
  private boolean allTilesIdle()
    {
    for(int i=0;i<colCount;++i)
      for(int j=1;j<rowCount-1;++j)
        {
        AnimateSprite t = getTile(j,i);
        if (grid[i][j] != -1 && t.Animating())
          return false;
        }
    return true;
    }

  /**
   * Reads the board from m_nDataFile in order: cell size, rows, columns, left x and row 0's y,
   * then x,y pairs for each fixed sprite. Images are consumed in a fixed order through next_index,
   * so a branch that skips sprites must still advance both indexes.
   */
  public void setImages(Image[] images, Object[] clips)
		{
		int dataIndex = 0;
		int next_index = 0;

		m_nTempSprite = 36;
		m_clips= clips;
		if (m_nDataFile == null)
			return;

		Dimension d = size();
		setImageSize(d.width, d.height);

		cellSize = m_nDataFile[dataIndex++];
		rowCount = m_nDataFile[dataIndex++];
		colCount = m_nDataFile[dataIndex++];
		boardLeftX = m_nDataFile[dataIndex++];
		// Pixel bounds of the board derived from row0Y and cellSize, used by handleClick's hit
		// test.
		boardRightX = boardLeftX + colCount * cellSize-1;
		row0Y = m_nDataFile[dataIndex++];
		boardTopY = row0Y - (rowCount-1) * cellSize+1;
		boardFloorY = row0Y + cellSize-1;
		grid = new int[colCount][rowCount];
		marked = new boolean[colCount][rowCount];
		random = new Random();

		Sprite backdrop = new Sprite();
		backdrop.setImage(images[next_index++]);
		backdrop.setPosition(0,0);
		FancyContainer container = new FancyContainer(d.width,d.height,this);
		container.add(backdrop);
		backdrop.getFancy();
		backdrop.flushImage();
		container.setBGColor(Color.white);
		m_sprites[SPRITE_CONTAINER] = container;

		Sprite board_background = new Sprite();
		board_background.setImage(images[next_index++]);
		board_background.setPosition(m_nDataFile[dataIndex],m_nDataFile[dataIndex+1]);
		dataIndex += 2;
		m_sprites[SPRITE_BOARD_BACKGROUND] = board_background;

		startOverlay = new AnimateSprite(images[next_index++],1,1,null);
		startOverlay.setPosition(m_nDataFile[dataIndex],m_nDataFile[dataIndex+1]);
		dataIndex += 2;
		startOverlay.setShadowOffset(10,10,true);
		startOverlay.getFancy();
		startOverlay.flushImage();

		cashOutOverlay = new AnimateSprite(images[next_index++],1,1,null);
		cashOutOverlay.setPosition(m_nDataFile[dataIndex],m_nDataFile[dataIndex+1]);
		dataIndex += 2;
		cashOutOverlay.setShadowOffset(10,10,true);
		cashOutOverlay.show(false);
		cashOutOverlay.getFancy();
		cashOutOverlay.flushImage();

		collapseOverlay = new AnimateSprite(images[next_index++],1,1,null);
		collapseOverlay.setPosition(m_nDataFile[dataIndex],m_nDataFile[dataIndex+1]);
		dataIndex += 2;
		collapseOverlay.setShadowOffset(10,10,true);
		collapseOverlay.show(false);
		collapseOverlay.getFancy();
		collapseOverlay.flushImage();

		Sprite flash = new Sprite();
		flash.setImage(images[next_index++]);
		flash.setPosition(m_nDataFile[dataIndex],m_nDataFile[dataIndex+1]);
		dataIndex += 2;
		m_sprites[SPRITE_FLASH] = flash;
		m_sprites[SPRITE_FLASH].show(false);
		Sprite frame = new Sprite();
		frame.setImage(images[next_index++]);
		frame.setPosition(m_nDataFile[dataIndex],m_nDataFile[dataIndex+1]);
		dataIndex += 2;
		m_sprites[SPRITE_FRAME] = frame;
		// Two sprite layers, live and reserve, each built from copies of one 22-frame tile strip.
		tiles = new AnimateSprite[colCount * rowCount * 2];

		Sprite t = new AnimateSprite(images[next_index],1,FRAME_BURST_END+1,null);
		t.show(false);
		t.getFancy();
		t.flushImage();
		// The reserve layer is added to the container before the live layer.
		spriteOffset = colCount * rowCount;
		for(int i=0;i<colCount * rowCount;++i)
			{
			Sprite sprite = t.copy();
			sprite.setPosition(boardLeftX + (i % colCount) * cellSize,row0Y - (i / colCount) * cellSize);
			sprite.show(false);
			container.add(sprite);
			tiles[spriteOffset + i] = (AnimateSprite)sprite;
			}
		for(int i=0;i<colCount * rowCount;++i)
			{
			Sprite sprite = t.copy();
			sprite.setPosition(boardLeftX + (i % colCount) * cellSize,row0Y - (i / colCount) * cellSize);
			container.add(sprite);
			tiles[i] = (AnimateSprite)sprite;
			}
		++next_index;
		// The idle screen shows a full board in four colours; handleClick and tickLevel set the
		// playing values when a game starts.
		fillRows = rowCount;
		tileVariants = 4;
		resetBoard();
		container.add(startOverlay);
		container.add(collapseOverlay);
		container.add(cashOutOverlay);
		int xPos = m_nDataFile[dataIndex++];
		NumberSprite number = new NumberSprite(false,false);
		number.setImage(images[next_index]);
		number.setNumber(score);
		number.setPosition(xPos, m_nDataFile[dataIndex++]);
		number.setAlignment(1);
		m_sprites[SPRITE_SCORE] = number;
		number = new NumberSprite(false,false);
		number.setImage(images[next_index]);
		number.setNumber(level);
		number.setPosition(xPos, m_nDataFile[dataIndex++]);
		number.setAlignment(1);
		m_sprites[SPRITE_LEVEL] = number;
		number = new NumberSprite(false,false);
		number.setImage(images[next_index++]);
		number.setNumber(levelTimer);
		number.setPosition(xPos, m_nDataFile[dataIndex++]);
		number.setAlignment(1);
		m_sprites[SPRITE_MOVES] = number;
		AnimateSprite pause = new AnimateSprite(images[next_index++],1,2,null);
		pause.setPosition(m_nDataFile[dataIndex],m_nDataFile[dataIndex+1]);
		dataIndex += 2;
		pause.show(false);
		pause.setFrame(0);
		m_sprites[SPRITE_ACTION] = pause;
		smallFont = new Font("SansSerif",Font.PLAIN,20);
		fontMetrics = getFontMetrics(smallFont);
		m_sprites[SPRITE_POPUP_TEXT] = new TextSprite(smallFont,Color.orange,Color.black,true);
		m_sprites[SPRITE_POPUP_TEXT].show(false);
		m_sprites[SPRITE_MESSAGE] = new TextSprite(smallFont,Color.orange,Color.black,true);
		m_sprites[SPRITE_MESSAGE].show(false);
		m_sprites[SPRITE_BONUS_TEXT] = new TextSprite(smallFont,Color.orange,Color.black,true);
		m_sprites[SPRITE_BONUS_TEXT].show(false);
		titleFont = new Font("SansSerif",Font.PLAIN,40);
		m_sprites[SPRITE_TITLE] = new TextSprite(titleFont,Color.yellow,Color.black,true);
		((TextSprite)m_sprites[SPRITE_TITLE]).setText(m_strStrings[1]);
		m_sprites[SPRITE_TITLE].setPosition(m_nDataFile[dataIndex],m_nDataFile[dataIndex + 1]);
		dataIndex += 2;
		m_sprites[SPRITE_TITLE].show(false);
		// With a BUYURL applet parameter, four more images and 16 data values set up the buy
		// prompt: sprites 30 and 31 share one position, and buttons 33 and 32 each take five
		// constructor values plus an x,y pair.
		if ((buyUrl = m_user.getApplet().getParameter("BUYURL")) != null)
			{
			Sprite s = new Sprite();
			s.setImage(images[next_index++]);
			s.setPosition(m_nDataFile[dataIndex],m_nDataFile[dataIndex + 1]);
			s.show(false);
			m_sprites[30] = s;
			s = new Sprite();
			s.setImage(images[next_index++]);
			s.setPosition(m_nDataFile[dataIndex],m_nDataFile[dataIndex + 1]);
			s.show(false);
			m_sprites[31] = s;
			dataIndex += 2;
			s = new ButtonSprite(images[next_index++],m_nDataFile[dataIndex],m_nDataFile[dataIndex+1],m_nDataFile[dataIndex+2],m_nDataFile[dataIndex+3],m_nDataFile[dataIndex + 4]);
			((ButtonSprite)s).enable(false);
			m_sprites[33] = s;
			s.setPosition(m_nDataFile[dataIndex+5],m_nDataFile[dataIndex + 6]);
			dataIndex += 7;
			s = new ButtonSprite(images[next_index++],m_nDataFile[dataIndex],m_nDataFile[dataIndex+1],m_nDataFile[dataIndex+2],m_nDataFile[dataIndex+3],m_nDataFile[dataIndex + 4]);
			((ButtonSprite)s).enable(false);
			m_sprites[32] = s;
			s.setPosition(m_nDataFile[dataIndex+5],m_nDataFile[dataIndex + 6]);
			dataIndex += 7;
			}
		else
			{
			// Skips the same 4 images and 16 values so any later index keeps its place.
			next_index += 4;
			dataIndex += 16;
			}
		// unlockLevel is an optional final value; 0 means no level limit.
		if (m_nDataFile.length > dataIndex)
			unlockLevel = m_nDataFile[dataIndex++];
		else unlockLevel = 0;
		setState(STATE_IDLE);
		super.setImages(images, clips);
		}

	/**
	 * Applies the entry effects for the new state before storing it: LEVEL_END and ROW_BONUS each
	 * start a 60-frame stateTimer, and CASHING_OUT starts a 100-frame cashOutTimer and reports the
	 * score through cashOut.
	 */
	private void setState(int s)
		{
		switch(s)
			{
			case STATE_IDLE:
				startOverlay.show(true);
				collapseOverlay.show(false);
				if (buyUrl != null)
					{
					((ButtonSprite)m_sprites[33]).enable(false);
					((ButtonSprite)m_sprites[32]).enable(false);
					m_sprites[30].show(false);
					m_sprites[31].show(false);
					}
				break;
			case STATE_BUY_PROMPT:
				if (buyUrl != null)
					{
					((ButtonSprite)m_sprites[33]).enable(true);
					((ButtonSprite)m_sprites[32]).enable(true);
					m_sprites[30].show(true);
					}
				else setState(STATE_IDLE);
				break;
			case STATE_PLAYING:
				startOverlay.show(false);
				m_sprites[SPRITE_ACTION].show(true);
				collapseOverlay.show(false);
				break;
			case STATE_LEVEL_END:
				stateTimer = 60;
        playSound(3);
				break;
			case STATE_ROW_BONUS:
				m_sprites[SPRITE_POPUP_TEXT].show(false);
				stateTimer = 60;
        playSound(3);
				break;
			case STATE_COLLAPSING:
				collapseOverlay.show(true);
        playSound(5);
				m_sprites[SPRITE_ACTION].show(false);
				break;
			case STATE_CASHING_OUT:
				cashOutOverlay.setColorBalance(0,128,128,128);
				cashOutOverlay.setAlphaDestination(128,10);
				cashOutOverlay.show(true);
				cashOutTimer = 100;
        playSound(12);
				m_sprites[SPRITE_ACTION].show(false);
				m_user.cashOut(score);
				break;
			}
		state = s;
		}

	private AnimateSprite getTile(int row,int col)
		{
		return tiles[row * colCount + col];
		}

	/**
	 * Steps each visible reserve sprite one frame and hides it after FRAME_BURST_END; from
	 * FRAME_EMPTY that takes three calls, about nine frames at animTick's rate.
	 */
	synchronized private void animateTiles()
		{
		for(int i=0;i<rowCount;++i)
			for(int j=0;j<colCount;++j)
				if (getReserveTile(i,j).visible())
					{
					int frame = getReserveTile(i,j).getFrame();
					if (frame >= FRAME_BURST_END)
						getReserveTile(i,j).show(false);
					else getReserveTile(i,j).setFrame(frame + 1);
					}

		}

	/**
	 * In IDLE any click starts a game; in PLAYING a click on the board acts on that cell, and
	 * elsewhere only the pause button responds; in PAUSED only the pause button resumes; in the
	 * buy prompt the buttons decide whether to run the casino command before returning to idle.
	 */
	private synchronized boolean handleClick(Event e)
		{
		switch(state)
			{
			case STATE_IDLE: // start a new game
				setState(STATE_PLAYING);
				score = reportedScore = 0;
				level  = 0;
				// levelTimer 1 makes this tickLevel call move straight to the level 1 settings.
				levelTimer = 1;
				tickLevel();
				m_user.runCommand("LEVEL " + level);
				((NumberSprite)m_sprites[SPRITE_SCORE]).setNumber(score);
				((NumberSprite)m_sprites[SPRITE_LEVEL]).setNumber(level);
				((NumberSprite)m_sprites[SPRITE_MOVES]).setNumber(levelTimer);
				((AnimateSprite)m_sprites[SPRITE_ACTION]).setFrame(0);
				resetBoard();
				requestFocus();
				break;
			case STATE_PLAYING:

				// The lower bound excludes row 0, so the computed row is at least 1: a click
				// exactly one cellSize above boardFloorY gives row 1.
				if (e.x >= boardLeftX && e.x <= boardRightX && e.y >= boardTopY && e.y <= boardFloorY - cellSize)
					{
					int col = (e.x-boardLeftX)/cellSize;
					int row = (boardFloorY - e.y)/cellSize;
					boolean blast = false;
					if (grid[col][row] != -1)
						{
						// Values 4 to 11 are clear tiles, and (value-4)/2 recovers the colour: 8
						// gives colour 2.
						if (grid[col][row] >= TILE_CLEAR_FIRST && grid[col][row] < TILE_WILD)
							{
							markColor((grid[col][row] - TILE_CLEAR_FIRST) / 2);
							blast = true;
							}
						else if (grid[col][row] == TILE_WILD)
							{
							markBlast(col,row);
							blast = true;
							}
						else markConnected(col,row,grid[col][row]);
						}
					int num = countMarked();
					// A plain group needs at least 3 tiles, while blasts always fire; clicking an
					// empty cell marks nothing and also ends here.
					if (!blast && num < 3)
						{
						playSound(1);
						clearMarks();
						}
					else
						{
						clearMarked();
						playerMoved = true;
						if (blast)
							{
							playSound(14);
							awardMatch(num,false);
							}
						else
							{
							playSound(0);
							awardMatch(num,true);
							}
						// Resetting the pending flags makes the dropTiles return below reflect
						// only this clear.
						fallPending = false;
						slidePending = false;
						settledCols = 0;
						if (isBoardEmpty())
							{
              playSound(10);
							flashTimer = 50;
							// Emptying every row above row 0 pays 10000 per level.
							int flashBonus = 10000 * level;
							score += flashBonus;
							((NumberSprite)m_sprites[SPRITE_SCORE]).setNumber(score);
							m_sprites[SPRITE_FLASH].show(true);
							((TextSprite)m_sprites[SPRITE_BONUS_TEXT]).setText(m_strStrings[0] + ": " + formatScore(flashBonus) + "!!!");
							int width = fontMetrics.stringWidth(((TextSprite)m_sprites[SPRITE_BONUS_TEXT]).getText());
							m_sprites[SPRITE_BONUS_TEXT].setPosition((boardLeftX + colCount * cellSize -width)/2,175);
							m_sprites[SPRITE_BONUS_TEXT].show(true);
							}
						dropTiles();
						}
					}
				else if (m_sprites[SPRITE_ACTION].hittest(e.x,e.y))
					togglePause();
				break;
			case STATE_PAUSED:
				requestFocus();
				if (m_sprites[SPRITE_ACTION].hittest(e.x,e.y))
					togglePause();
				break;
			case STATE_BUY_PROMPT:
				if (buyUrl != null)
					{
					if (m_sprites[33].hittest(e.x,e.y))
						setState(STATE_IDLE);
					else if (m_sprites[32].hittest(e.x,e.y))
						{
						waitCursor();
						m_user.runCommand("casino");
						cursorOnButton = false;
						normalCursor();
						setState(STATE_IDLE);
						}
					}
				else setState(STATE_IDLE);
				break;
			}
		return true;
		}


	}
