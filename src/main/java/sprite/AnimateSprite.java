package sprite;

import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 * A sprite with frames, shown one at a time, that glides to a destination over a number of
 * frames.
 */
public class AnimateSprite extends Sprite
	{
	/**
	 * Where a glide goes. These are read only while m_nSteps is above 0.
	 */
	private int m_nDestX;
	private int m_nDestY;
	private int m_nSteps = 0;

	public AnimateSprite(Image img, int nRows, int nFrames, ImageObserver observer)
		{
		m_nRows = nRows;
		m_nFrames = nFrames;
		m_observer = observer;
		setImage(img);
		}

	public void setFrame(int nFrame)
		{
		m_nFrame = nFrame;
		}

	public int getFrame()
		{
		return m_nFrame;
		}

	/**
	 * Puts it there at once, ending any glide.
	 */
	public void setPosition(int x, int y)
		{
		super.setPosition(x, y);
		// Zeroing the steps stops a running glide, which would otherwise pull the sprite back
		// toward its old destination on the next move.
		m_nSteps = 0;
		}

	public void setDestination(int x, int y, int nSteps)
		{
		m_nDestX = x;
		m_nDestY = y;
		m_nSteps = nSteps;
		}

	public boolean Animating()
		{
		return m_nSteps > 0;
		}

	public void move()
		{
		super.move();
		if (m_nSteps > 0)
			{
			// Each step covers the remaining distance divided by the steps left, so the last step
			// lands exactly on the destination. For 0 to 10 in 3 steps, x goes 3, 6, 10.
			m_nX += (m_nDestX - m_nX) / m_nSteps;
			m_nY += (m_nDestY - m_nY) / m_nSteps;
			--m_nSteps;
			}
		}

	public AnimateSprite copy()
		{
		return (AnimateSprite)super.copy();
		}
	}
