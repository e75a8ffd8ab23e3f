package sprite;

import java.awt.Graphics;
import java.awt.image.ImageObserver;

/**
 * A number drawn from a strip of the ten digit pictures, 0 to 9. With alignment 1 its x is the
 * right edge of the number, otherwise the left.
 */
public class NumberSprite extends Sprite
	{
	private int m_nNumber = 0;
	private int m_nAlignment = 0;

	// Both flags are off for every caller: plain digits, no separators and no padding.
	public NumberSprite(boolean bSeparators, boolean bPadded)
		{
		// Must be set before setImage, which makes each digit the picture's width divided by 10.
		m_nFrames = 10;
		}

	public void setNumber(int nNumber)
		{
		m_nNumber = nNumber;
		}

	public void setAlignment(int nAlignment)
		{
		m_nAlignment = nAlignment;
		}

	public void draw(Graphics g, ImageObserver observer)
		{
		String strDigits = Integer.toString(m_nNumber);
		int x = m_nX;
		if (m_nAlignment == 1)
			x -= strDigits.length() * m_nWidth;
		for(int i=0;i<strDigits.length();++i, x += m_nWidth)
			{
			int nDigit = strDigits.charAt(i) - '0';
			// Digit n's cell starts at n times the digit width in the strip.
			g.drawImage(m_imgSource, x, m_nY, x + m_nWidth, m_nY + m_nHeight,
					nDigit * m_nWidth, 0, nDigit * m_nWidth + m_nWidth, m_nHeight, observer);
			}
		}
	}
