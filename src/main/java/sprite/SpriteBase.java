package sprite;

import java.awt.Graphics;
import java.awt.image.ImageObserver;

/**
 * What every sprite has: a position, a size for hit tests, visibility, a step each frame and a
 * way to draw itself.
 */
public abstract class SpriteBase implements Cloneable
	{
	protected int m_nX = 0;
	protected int m_nY = 0;
	protected int m_nWidth = 0;
	protected int m_nHeight = 0;
	/**
	 * Hidden sprites are not drawn by the canvas or a container, but they still move.
	 */
	protected boolean m_bVisible = true;

	public void show(boolean bShow)
		{
		m_bVisible = bShow;
		}

	public boolean visible()
		{
		return m_bVisible;
		}

	public void setPosition(int x, int y)
		{
		m_nX = x;
		m_nY = y;
		}

	public int getX()
		{
		return m_nX;
		}

	public boolean hittest(int x, int y)
		{
		// Half-open: it hits from m_nX up to, but not including, m_nX + m_nWidth. A width of 0
		// hits nothing.
		return x >= m_nX && y >= m_nY && x < m_nX + m_nWidth && y < m_nY + m_nHeight;
		}

	/**
	 * One frame's step: glides, fades and the like.
	 */
	public void move()
		{
		}

	public abstract void draw(Graphics g, ImageObserver observer);
	}
