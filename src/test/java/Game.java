import org.microemu.app.Headless;

/** Test helper: starts the MIDlet headless as the host does, and presses keys as a player. */
public class Game
{
	public static void start() throws Exception
	{
		Thread host = new Thread( new Runnable()
		{
			public void run()
			{
				Headless.main( new String[] { "--usesystemclassloader", "--rms", "memory", "GLOFTwister" } );
			}
		} );
		host.setDaemon( true );
		host.start();
		for ( int i = 0; i < 200 && GameCanvas.instance == null; i++ )
			Thread.sleep( 50 );
	}

	public static boolean gameThreadRunning()
	{
		for ( Thread t : Thread.getAllStackTraces().keySet() )
			for ( StackTraceElement e : t.getStackTrace() )
				if ( e.getClassName().equals( "GameCanvas" ) && e.getMethodName().equals( "run" ) )
					return true;
		return false;
	}
}
