package sprite;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 * A button from a strip of frames: frame 0 as it is, frame 1 while the mouse is over it. It is hit
 * in the rectangle x, y, width, height of its picture. A disabled button is neither drawn nor hit.
 */
public class ButtonSprite extends AnimateSprite
	{
	private int m_nHitX;
	private int m_nHitY;
	private int m_nHitWidth;
	private int m_nHitHeight;
	private boolean m_bEnabled = true;

	public ButtonSprite(Image img, int nFrames, int nHitX, int nHitY, int nHitWidth, int nHitHeight)
		{
		// A single row, and no observer for sizing. Each frame is as wide as the picture divided
		// by nFrames.
		super(img, 1, nFrames, null);
		m_nHitX = nHitX;
		m_nHitY = nHitY;
		m_nHitWidth = nHitWidth;
		m_nHitHeight = nHitHeight;
		}

	public void enable(boolean bEnable)
		{
		m_bEnabled = bEnable;
		}

	public boolean enabled()
		{
		return m_bEnabled;
		}

	public boolean hittest(int x, int y)
		{
		// Makes x and y relative to the hit rectangle's top left, so a hit is 0 <= x < width and 0
		// <= y < height.
		x -= m_nX + m_nHitX;
		y -= m_nY + m_nHitY;
		return m_bEnabled && x >= 0 && y >= 0 && x < m_nHitWidth && y < m_nHitHeight;
		}

	/**
	 * True when the mouse is over it; shows frame 1 then.
	 */
	public boolean onMouseMove(int x, int y)
		{
		boolean bOver = hittest(x, y);
		// Any miss, including every test while disabled, puts it back on frame 0.
		setFrame(bOver ? 1 : 0);
		return bOver;
		}

	public void draw(Graphics g, ImageObserver observer)
		{
		// A disabled button draws nothing at all, not even frame 0.
		if (m_bEnabled)
			super.draw(g, observer);
		}
	}
