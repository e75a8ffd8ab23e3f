/*
 * Tests the GameCanvas frame loop on its own thread, and the steps and drawing of sprites on small
 * BufferedImage strips. The drawing tests read pixels back from the target image and compare them
 * with values worked out from frame sizes, offsets and alpha.
 */
package sprite;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Vector;

import org.junit.Test;

/**
 * The engine's frame loop and the sprites' steps and drawing.
 */
public class EngineTest
	{
	@Test
	public void frameHandsEveryQueuedEventToProcessEventOnce() throws Exception
		{
		final Vector handled = new Vector();
		// The ids are the AWT constants MOUSE_DOWN 501, MOUSE_MOVE 503 and ACTION_EVENT 1001. The
		// action event, queued while the first frame's nextFrame runs, is handled only at the
		// start of the next frame.
		GameCanvas canvas = new GameCanvas()
			{
			public boolean processEvent()
				{
				handled.addElement(new Integer(m_saveEvent.id));
				return true;
				}

			public void nextFrame()
				{
				if (m_nFrameCount == 0)
					setEvent(new Event(this, Event.ACTION_EVENT, "score"));
				super.nextFrame();
				}
			};
		// One empty sprite slot and no off-screen image, so nextFrame only counts frames.
		canvas.InitCanvas(null, null, null, 1);
		canvas.setEvent(new Event(canvas, 0, Event.MOUSE_DOWN, 1, 1, 0, 0));
		canvas.setEvent(new Event(canvas, 0, Event.MOUSE_MOVE, 2, 2, 0, 0));
		canvas.start();
		for(int i=0;i<100 && handled.size() < 3;++i)
			Thread.sleep(20);
		// stop joins the loop thread, so the frame count is still the same after the 100 ms sleep.
		canvas.stop();
		int nFrames = canvas.m_nFrameCount;
		Thread.sleep(100);
		assertEquals("[501, 503, 1001]", handled.toString());
		assertNull(canvas.m_saveEvent);
		assertEquals(nFrames, canvas.m_nFrameCount);
		}

	@Test
	public void glideArrivesAfterItsFramesAndSetPositionEndsIt()
		{
		AnimateSprite sprite = new AnimateSprite(new BufferedImage(40, 10, BufferedImage.TYPE_INT_ARGB), 1, 4, null);
		sprite.setPosition(0, 0);
		// Integer steps: x goes 10/3 = 3, then 3 + 7/2 = 6, then 6 + 4/1 = 10; y goes -2, -4, -7.
		// The last step divides by 1, so the sprite lands exactly.
		sprite.setDestination(10, -7, 3);
		sprite.move();
		sprite.move();
		assertTrue(sprite.Animating());
		sprite.move();
		assertFalse(sprite.Animating());
		assertEquals(10, sprite.getX());
		assertTrue(sprite.hittest(19, -7) && !sprite.hittest(20, -7) && !sprite.hittest(10, 3));
		sprite.setDestination(100, 100, 5);
		// setPosition clears the remaining steps, so the destination set just before is dropped.
		sprite.setPosition(1, 1);
		sprite.move();
		assertFalse(sprite.Animating());
		assertEquals(1, sprite.getX());
		}

	@Test
	public void fancySpriteDrawsFramesShadowAndFadesIn()
		{
		BufferedImage strip = new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB);
		Graphics g = strip.getGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 10, 10);
		g.setColor(Color.blue);
		g.fillRect(10, 0, 10, 10);
		AnimateSprite sprite = new AnimateSprite(strip, 1, 2, null);
		// Cells are 15 pixels square: frame 1 starts at x 15 of the prepared image, and (12, 12)
		// is covered by the half-alpha black shadow alone.
		sprite.setShadowOffset(5, 5, true);
		sprite.getFancy();
		sprite.flushImage();
		AnimateSprite copy = sprite.copy();
		copy.setFrame(1);
		BufferedImage canvas = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		g = canvas.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 40, 20);
		sprite.draw(g, null);
		copy.setPosition(20, 0);
		// Alpha starts at 0 and rises to 128 in ten steps, the last dividing by 1; blue at that
		// alpha over white gives 128, 128, 255.
		copy.setColorBalance(0, 128, 128, 128);
		copy.setAlphaDestination(128, 10);
		for(int i=0;i<10;++i)
			copy.move();
		copy.draw(g, null);
		// frame 0, its shadow at half alpha, white beside it, frame 1 faded in to alpha 128
		int expected[][] = {{2, 2, 255, 0, 0}, {12, 12, 128, 128, 128}, {16, 2, 255, 255, 255}, {22, 2, 128, 128, 255}};
		for(int i=0;i<expected.length;++i)
			{
			Color color = new Color(canvas.getRGB(expected[i][0], expected[i][1]));
			assertEquals(expected[i][2], color.getRed(), 1);
			assertEquals(expected[i][3], color.getGreen(), 1);
			assertEquals(expected[i][4], color.getBlue(), 1);
			}
		}

	@Test
	public void numberIsDrawnRightAlignedOnItsX()
		{
		BufferedImage digits = new BufferedImage(100, 10, BufferedImage.TYPE_INT_RGB);
		Graphics g = digits.getGraphics();
		g.fillRect(70, 0, 10, 10);
		NumberSprite number = new NumberSprite(false, false);
		number.setImage(digits);
		number.setAlignment(1);
		number.setPosition(50, 0);
		number.setNumber(707);
		BufferedImage canvas = new BufferedImage(60, 10, BufferedImage.TYPE_INT_RGB);
		number.draw(canvas.getGraphics(), null);
		// "707" ends at x 50: a 7 at 20-29, a 0 at 30-39, a 7 at 40-49
		int nX[] = {19, 20, 29, 30, 39, 40, 49, 50};
		boolean bLit[] = {false, true, true, false, false, true, true, false};
		for(int i=0;i<nX.length;++i)
			assertEquals("x " + nX[i], bLit[i], (canvas.getRGB(nX[i], 5) & 0xffffff) != 0);
		}

	@Test
	public void disabledButtonIsNeitherHitNorDrawn()
		{
		BufferedImage strip = new BufferedImage(40, 10, BufferedImage.TYPE_INT_RGB);
		strip.getGraphics().fillRect(0, 0, 40, 10);
		// Frames are 20 wide; the hit rectangle starts 5 to the right, so it covers x 105 to 114
		// and y 100 to 109.
		ButtonSprite button = new ButtonSprite(strip, 2, 5, 0, 10, 10);
		button.setPosition(100, 100);
		assertFalse(button.onMouseMove(104, 105));
		assertTrue(button.onMouseMove(105, 105));
		assertEquals(1, button.getFrame());
		button.enable(false);
		assertFalse(button.hittest(105, 105));
		BufferedImage canvas = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		button.draw(canvas.getGraphics(), null);
		assertEquals(0, canvas.getRGB(105, 105) & 0xffffff);
		}
	}
