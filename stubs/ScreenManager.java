import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the 'more games' promotion, an ad service that is not rebuilt here. It reports
 * itself loaded, paints a blank screen, closes on any key and never sets pendingAction.
 */
public class ScreenManager
{
	public static boolean loaded;
	public static boolean launchEnabled;
	public static Object pendingAction;

	public static void loadData( MIDlet m )
	{
		loaded = true;
		launchEnabled = true;
	}

	public static void launch( String s, int i )
	{
	}

	/** Returns true, the screen closed, on any key. */
	public static boolean processKey( int key )
	{
		return key != 0;
	}

	public static void paintScreen( Graphics g )
	{
		g.setClip( 0, 0, 128, 160 );
		g.setColor( 0 );
		g.fillRect( 0, 0, 128, 160 );
	}
}
