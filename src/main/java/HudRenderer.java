import javax.microedition.lcdui.Graphics;

/**
 * The error log: keeps the last error caught with its context and draws it over the frame.
 */
public class HudRenderer
{
	private static String message;

	public static void logError( Exception e, String context )
	{
		message = context + ": " + e;
		System.out.println( message );
	}

	public static void drawOverlay( Graphics g )
	{
		if ( message == null )
			return;
		// The clip is widened to a 128 x 160 area first, so a clip left over from the frame cannot
		// hide the message.
		g.setClip( 0, 0, 128, 160 );
		g.setColor( 0xFF0000 );
		g.drawString( message, 0, 0, Graphics.TOP | Graphics.LEFT );
	}

	public static void reset()
	{
		message = null;
	}
}
