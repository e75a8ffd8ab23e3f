package sprite;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.ImageObserver;
import java.util.Vector;

/**
 * A sprite that holds sprites: it fills its bounds with its background colour, then draws the
 * visible ones in the order they were added, all with its component as the observer. Every one
 * of them takes its step each frame.
 */
public class FancyContainer extends SpriteBase
	{
	private Vector m_sprites = new Vector();
	private Component m_component;
	private Color m_colorBG = null;

	public FancyContainer(int nWidth, int nHeight, Component component)
		{
		m_nWidth = nWidth;
		m_nHeight = nHeight;
		m_component = component;
		}

	public void add(Sprite sprite)
		{
		m_sprites.addElement(sprite);
		}

	public void setBGColor(Color color)
		{
		m_colorBG = color;
		}

	public void move()
		{
		// Hidden sprites move too, so their glides and fades go on while they are not shown.
		for(int i=0;i<m_sprites.size();++i)
			((Sprite)m_sprites.elementAt(i)).move();
		}

	public void draw(Graphics g, ImageObserver observer)
		{
		// With no colour set, nothing is filled and whatever was drawn below shows through.
		if (m_colorBG != null)
			{
			g.setColor(m_colorBG);
			// Only the fill uses the container's position. The held sprites are drawn at their own
			// positions, not shifted by it.
			g.fillRect(m_nX, m_nY, m_nWidth, m_nHeight);
			}
		for(int i=0;i<m_sprites.size();++i)
			{
			Sprite sprite = (Sprite)m_sprites.elementAt(i);
			if (sprite.visible())
				sprite.draw(g, m_component);
			}
		}
	}
