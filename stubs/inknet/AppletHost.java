package inknet;

import Collapse.CollapseCanvas;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.net.URL;

/**
 * Stand-in for the applet host: a window holding an applet whose parameters are the system
 * properties given at the start (-DBUYURL=...), a User, and the game loaded the way the host
 * loads it. Closing the window ends the program.
 */
public class AppletHost
	{
	public static void main(String args[]) throws Exception
		{
		Applet applet = new Applet()
			{
			public String getParameter(String strName)
				{
				return System.getProperty(strName);
				}
			};
		final CollapseCanvas canvas = load(new User(applet));
		if (canvas == null)
			System.exit(1);
		Frame frame = new Frame("Collapse")
			{
			public boolean handleEvent(Event e)
				{
				if (e.id != Event.WINDOW_DESTROY)
					return super.handleEvent(e);
				canvas.stop();
				dispose();
				System.exit(0);
				return true;
				}
			};
		applet.setLayout(new BorderLayout());
		applet.add(canvas);
		frame.add(applet);
		frame.pack();
		frame.show();
		canvas.start();
		}

	/**
	 * The host's part before the frame loop: the data file beside the game's classes, every
	 * picture and sound that it names, the canvas sized to the backdrop, then setImages.
	 * Null when initGame says no.
	 */
	public static CollapseCanvas load(User user) throws Exception
		{
		CollapseCanvas canvas = new CollapseCanvas();
		URL codeBase = new URL(CollapseCanvas.class.getResource("Collapse.dat"), ".");
		canvas.InitCanvas(codeBase, user, null, 36);
		if (!canvas.initGame())
			return null;
		Image images[] = new Image[canvas.m_strImageFiles.length];
		MediaTracker tracker = new MediaTracker(canvas);
		for(int i=0;i<images.length;++i)
			{
			images[i] = Toolkit.getDefaultToolkit().getImage(new URL(codeBase, canvas.m_strImageFiles[i]));
			tracker.addImage(images[i], 0);
			}
		Object clips[] = new Object[canvas.m_strSoundFiles.length];
		for(int i=0;i<clips.length;++i)
			clips[i] = Applet.newAudioClip(new URL(codeBase, canvas.m_strSoundFiles[i]));
		tracker.waitForAll();
		canvas.resize(images[0].getWidth(null), images[0].getHeight(null));
		canvas.setImages(images, clips);
		return canvas;
		}
	}
