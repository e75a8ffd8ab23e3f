package sprite;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.ImageObserver;

/**
 * A line of text; its position is the top left of the text. With a shadow the second colour is
 * drawn two pixels down and right, under the first.
 */
public class TextSprite extends SpriteBase
	{
	private Font m_font;
	private Color m_colorText;
	private Color m_colorShadow;
	private boolean m_bShadow;
	/**
	 * The size stays 0 here, so the base hit test never hits a text.
	 */
	private String m_strText = "";

	public TextSprite(Font font, Color colorText, Color colorShadow, boolean bShadow)
		{
		m_font = font;
		m_colorText = colorText;
		m_colorShadow = colorShadow;
		m_bShadow = bShadow;
		}

	public void setText(String strText)
		{
		m_strText = strText;
		}

	public String getText()
		{
		return m_strText;
		}

	public void draw(Graphics g, ImageObserver observer)
		{
		g.setFont(m_font);
		// drawString takes the baseline, so the ascent is added to make m_nY the top of the text.
		int y = m_nY + g.getFontMetrics().getAscent();
		if (m_bShadow)
			{
			g.setColor(m_colorShadow);
			// The shadow is drawn first, so the text covers it.
			g.drawString(m_strText, m_nX + 2, y + 2);
			}
		g.setColor(m_colorText);
		g.drawString(m_strText, m_nX, y);
		}
	}
