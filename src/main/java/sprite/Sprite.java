package sprite;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.RescaleOp;

/**
 * A sprite drawn from a picture, a strip of m_nFrames frames across and m_nRows down. getFancy
 * prepares the form that is drawn: each frame in a cell of its own with its shadow, then colour
 * balance and alpha.
 */
public class Sprite extends SpriteBase
	{
	protected Image m_imgSource = null;
	protected ImageObserver m_observer = null;
	protected int m_nFrames = 1;
	protected int m_nRows = 1;
	protected int m_nFrame = 0;
	private BufferedImage m_imgFancy = null;
	private BufferedImage m_imgDraw = null;
	private boolean m_bShadow = false;
	private int m_nShadowX = 0;
	private int m_nShadowY = 0;
	private int m_nAlpha = 255;
	private int m_nAlphaDest = 255;
	private int m_nAlphaSteps = 0;

	public void setImage(Image img)
		{
		m_imgSource = img;
		// Needs m_nFrames and m_nRows set first. A picture not yet loaded reports -1 from getWidth
		// and getHeight.
		m_nWidth = img.getWidth(m_observer) / m_nFrames;
		m_nHeight = img.getHeight(m_observer) / m_nRows;
		}

	public void setShadowOffset(int dx, int dy, boolean bShadow)
		{
		m_nShadowX = dx;
		m_nShadowY = dy;
		m_bShadow = bShadow;
		}

	public void getFancy()
		{
		int w = m_nWidth, h = m_nHeight;
		// Each cell is widened by the shadow offset so the shadow fits beside its frame. A 10 by
		// 10 frame with offset 5, 5 gets a 15 by 15 cell.
		int nCellWidth = w + m_nShadowX, nCellHeight = h + m_nShadowY;
		BufferedImage src = new BufferedImage(w * m_nFrames, h * m_nRows, BufferedImage.TYPE_INT_ARGB);
		Graphics g = src.getGraphics();
		// Copied into an ARGB picture so that RescaleOp can work on its alpha channel.
		g.drawImage(m_imgSource, 0, 0, m_observer);
		g.dispose();
		// the shadow: black, at half the picture's alpha
		BufferedImage shadow = new RescaleOp(new float[] {0, 0, 0, 0.5f}, new float[4], null).filter(src, null);
		m_imgFancy = new BufferedImage(nCellWidth * m_nFrames, nCellHeight * m_nRows, BufferedImage.TYPE_INT_ARGB);
		g = m_imgFancy.getGraphics();
		for(int row=0;row<m_nRows;++row)
			for(int col=0;col<m_nFrames;++col)
				{
				int x = col * nCellWidth, y = row * nCellHeight;
				// The shadow goes first, so the frame lies on top of it.
				if (m_bShadow)
					g.drawImage(shadow, x + m_nShadowX, y + m_nShadowY, x + m_nShadowX + w, y + m_nShadowY + h,
							col * w, row * h, col * w + w, row * h + h, null);
				g.drawImage(src, x, y, x + w, y + h, col * w, row * h, col * w + w, row * h + h, null);
				}
		g.dispose();
		// draw uses this form from now on, stepping by the cell size that includes the shadow
		// offset.
		m_imgDraw = m_imgFancy;
		}

	public void flushImage()
		{
		// After this, drawing depends on getFancy having run first, and setImage or getFancy must
		// not be called again.
		m_imgSource.flush();
		m_imgSource = null;
		}

	/**
	 * A copy that shares the pictures.
	 */
	public Sprite copy()
		{
		try
			{
			// A shallow clone: the copy shares the pictures, but has its own position, frame,
			// alpha and glide.
			return (Sprite)clone();
			}
		catch(CloneNotSupportedException e)
			{
			throw new InternalError(e.toString());
			}
		}

	/**
	 * Alpha, then red, green and blue, 0 to 255; a colour at 128 is left as it is. Works on the
	 * form that getFancy prepared.
	 */
	public void setColorBalance(int a, int r, int g, int b)
		{
		// Sets the alpha at once and cancels any fade that is running.
		m_nAlpha = m_nAlphaDest = a;
		m_nAlphaSteps = 0;
		// A factor of colour/128: 128 leaves the colour as it is, 0 makes it black. Alpha is left
		// alone. It is always built from m_imgFancy, so repeated calls do not pile up.
		m_imgDraw = new RescaleOp(new float[] {r / 128f, g / 128f, b / 128f, 1}, new float[4], null).filter(m_imgFancy, null);
		}

	public void setAlphaDestination(int nAlpha, int nSteps)
		{
		m_nAlphaDest = nAlpha;
		m_nAlphaSteps = nSteps;
		}

	public void move()
		{
		if (m_nAlphaSteps > 0)
			{
			// Same stepping as a glide: 0 to 128 in 10 steps goes 12, 24, 37 and so on, ending
			// exactly on 128.
			m_nAlpha += (m_nAlphaDest - m_nAlpha) / m_nAlphaSteps;
			--m_nAlphaSteps;
			}
		}

	public void draw(Graphics g, ImageObserver observer)
		{
		Image img = m_imgSource;
		int w = m_nWidth, h = m_nHeight;
		if (m_imgDraw != null)
			{
			img = m_imgDraw;
			w += m_nShadowX;
			h += m_nShadowY;
			}
		// Frames run across a row, then on to the next row: frame n is in column n % m_nFrames,
		// row n / m_nFrames.
		int x = (m_nFrame % m_nFrames) * w, y = (m_nFrame / m_nFrames) * h;
		Graphics2D g2 = (Graphics2D)g;
		Composite composite = g2.getComposite();
		if (m_nAlpha < 255)
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, m_nAlpha / 255f));
		g.drawImage(img, m_nX, m_nY, m_nX + w, m_nY + h, x, y, x + w, y + h, observer);
		g2.setComposite(composite);
		}
	}
