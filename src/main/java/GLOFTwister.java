import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the one GameCanvas on the first start and shows it again on a later one.
 */
public class GLOFTwister extends MIDlet
{
	/** The running MIDlet, set before the canvas is made. */
	public static GLOFTwister midlet;

	public static GLOFTwister getInstance()
	{
		return midlet;
	}

	public void startApp()
	{
		// Set before the canvas check, so getInstance returns this MIDlet whenever a canvas
		// exists.
		midlet = this;
		if ( GameCanvas.instance == null )
			new GameCanvas();
		else
			GameCanvas.instance.showCanvas();
	}

	public void pauseApp()
	{
		GameCanvas.saveProgress();
	}

	public void destroyApp( boolean unconditional )
	{
		GameCanvas.saveProgress();
		// Progress is saved before notifyDestroyed.
		notifyDestroyed();
	}
}
