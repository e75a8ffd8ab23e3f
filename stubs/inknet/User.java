package inknet;

import java.applet.Applet;

/**
 * Stand-in for the host's link to its game server: no server is reached. It keeps the applet
 * that hosts the game and says on standard output what the game sends.
 */
public class User
	{
	private Applet m_applet;

	public User(Applet applet)
		{
		m_applet = applet;
		}

	public Applet getApplet()
		{
		return m_applet;
		}

	public void runCommand(String strCommand)
		{
		System.out.println(strCommand);
		}

	public void cashOut(int nScore)
		{
		System.out.println("cash out " + nScore);
		}
	}
