package sprite;

import inknet.User;

import java.applet.AudioClip;
import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The game's canvas: reads the data file, keeps the sprites and runs the frame loop. Each frame
 * hands the queued events to processEvent, calls nextFrame, which moves the sprites and draws them
 * off-screen, and shows the result.
 */
public class GameCanvas extends Canvas implements Runnable
	{
	/**
	 * Milliseconds a frame: at most 25 frames a second.
	 */
	private final int FRAME_TIME=40;

	protected boolean m_bInitDone = false;
	protected boolean m_bSoundEnabled = true;
	protected SpriteBase m_sprites[];
	protected Event m_saveEvent = null;
	protected User m_user;
	protected String m_strDataFile;
	protected int m_nDataFile[] = null;
	protected String m_strStrings[];
	// set by the game: the first slot past its own sprites
	protected int m_nTempSprite;
	protected Object m_clips[];
	protected int m_nFrameCount = 0;
	// the pictures and sounds that the data file names, for the host to load
	public String m_strImageFiles[];
	public String m_strSoundFiles[];

	private Vector m_events = new Vector();
	private Image m_imgOffscreen = null;
	/**
	 * Volatile so the frame thread sees the null that stop writes, and leaves its loop.
	 */
	private volatile Thread m_thread = null;

	public void InitCanvas(URL url, User user, String strFileName, int nSpriteCount)
		{
		m_user = user;
		m_strDataFile = strFileName;
		// All slots start null. nextFrame skips null slots.
		m_sprites = new SpriteBase[nSpriteCount];
		}

	/**
	 * The data file, beside the code base, holds four sections: pictures, sounds, numbers and
	 * strings. Each is its count, then one item a line; of a count, picture, sound or number only
	 * the first word counts. Blank lines and lines starting with # are skipped.
	 */
	public void loadDataFile(URL url)
		{
		try
			{
			// The file name is resolved against url.
			BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url, m_strDataFile).openStream()));
			m_strImageFiles = readSection(in, true);
			m_strSoundFiles = readSection(in, true);
			String strNumbers[] = readSection(in, true);
			m_strStrings = readSection(in, false);
			in.close();
			int nData[] = new int[strNumbers.length];
			for(int i=0;i<nData.length;++i)
				nData[i] = Integer.parseInt(strNumbers[i]);
			// Set only once every section is read and parsed, so after any failure m_nDataFile
			// stays null.
			m_nDataFile = nData;
			}
		catch(IOException e)
			{
			System.err.println("Cannot read " + m_strDataFile + ": " + e);
			}
		}

	private String[] readSection(BufferedReader in, boolean bFirstWord) throws IOException
		{
		// The count is the first word of its own line. A count of 0 gives an empty section; a
		// negative count throws NegativeArraySizeException.
		String strItems[] = new String[Integer.parseInt(readLine(in, true))];
		for(int i=0;i<strItems.length;++i)
			strItems[i] = readLine(in, bFirstWord);
		return strItems;
		}

	private String readLine(BufferedReader in, boolean bFirstWord) throws IOException
		{
		String strLine;
		do
			{
			if ((strLine = in.readLine()) == null)
				throw new EOFException();
			strLine = strLine.trim();
			}
		while (strLine.length() == 0 || strLine.startsWith("#"));
		// The first whitespace-separated word, so a line "12 tiles" gives "12". Strings keep the
		// whole trimmed line.
		return bFirstWord ? new StringTokenizer(strLine).nextToken() : strLine;
		}

	public boolean initGame()
		{
		return true;
		}

	public void setImages(Image[] images, Object[] clips)
		{
		// The base only marks init as done. It keeps neither the images nor the clips.
		m_bInitDone = true;
		}

	public void setImageSize(int nWidth, int nHeight)
		{
		// RGB without alpha, never cleared between frames: each frame draws over what the last one
		// left.
		m_imgOffscreen = new BufferedImage(nWidth, nHeight, BufferedImage.TYPE_INT_RGB);
		}

	public void start()
		{
		m_thread = new Thread(this);
		m_thread.start();
		}

	/**
	 * Ends the frame loop and waits for its last frame.
	 */
	public void stop()
		{
		// Clearing the field first ends the loop after its current frame. Joining is skipped on
		// the loop's own thread, which would wait on itself forever.
		Thread thread = m_thread;
		m_thread = null;
		try
			{
			if (thread != null && thread != Thread.currentThread())
				thread.join();
			}
		catch(InterruptedException e)
			{
			}
		}

	public void run()
		{
		while (m_thread == Thread.currentThread())
			{
			long lNext = System.currentTimeMillis() + FRAME_TIME;
			doFrame();
			try
				{
				// Sleeps what is left of the 40 ms, but at least 1 ms, so a frame that ran long
				// still yields. A 55 ms frame sleeps 1.
				Thread.sleep(Math.max(1, lNext - System.currentTimeMillis()));
				}
			catch(InterruptedException e)
				{
				}
			}
		}

	private void doFrame()
		{
		Event events[];
		synchronized(m_events)
			{
			// The queue is emptied under the lock and handled outside it. Events added during
			// handling, even by processEvent or nextFrame, wait for the next frame.
			events = new Event[m_events.size()];
			m_events.copyInto(events);
			m_events.removeAllElements();
			}
		for(int i=0;i<events.length;++i)
			{
			// processEvent reads the current event from m_saveEvent. It is null outside event
			// handling.
			m_saveEvent = events[i];
			processEvent();
			}
		m_saveEvent = null;
		nextFrame();
		repaint();
		}

	public void setEvent(Event e)
		{
		synchronized(m_events)
			{
			m_events.addElement(e);
			}
		}

	public boolean processEvent()
		{
		return false;
		}

	/**
	 * Counts the frame, moves every sprite one step and draws them in index order off-screen.
	 */
	public void nextFrame()
		{
		++m_nFrameCount;
		for(int i=0;i<m_sprites.length;++i)
			if (m_sprites[i] != null)
				m_sprites[i].move();
		// Without setImageSize the sprites still move, but nothing is drawn.
		if (m_imgOffscreen == null)
			return;
		Graphics g = m_imgOffscreen.getGraphics();
		for(int i=0;i<m_sprites.length;++i)
			if (m_sprites[i] != null && m_sprites[i].visible())
				m_sprites[i].draw(g, this);
		g.dispose();
		}

	public void update(Graphics g)
		{
		// No background clear before painting. The off-screen image is copied from 0, 0 each time.
		paint(g);
		}

	public void paint(Graphics g)
		{
		if (m_imgOffscreen != null)
			g.drawImage(m_imgOffscreen, 0, 0, this);
		}

	public boolean mouseDown(Event e, int x, int y)
		{
		// Mouse events are queued for the frame thread rather than handled on the AWT thread. true
		// marks them handled.
		setEvent(e);
		return true;
		}

	public boolean mouseMove(Event e, int x, int y)
		{
		setEvent(e);
		return true;
		}

	public boolean mouseDrag(Event e, int x, int y)
		{
		setEvent(e);
		return true;
		}

	public void playSound(int n)
		{
		// A slot past the array or a null slot plays nothing. A negative n throws.
		if (m_bSoundEnabled && m_clips != null && n < m_clips.length && m_clips[n] != null)
			((AudioClip)m_clips[n]).play();
		}

	public void enableSound(boolean bEnable)
		{
		m_bSoundEnabled = bEnable;
		}

	public void handCursor()
		{
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}

	public void normalCursor()
		{
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

	public void waitCursor()
		{
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
	}
