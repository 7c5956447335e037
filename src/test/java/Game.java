import org.microemu.app.Headless;

/** Test helper: starts the MIDlet headless as the host does, and presses keys as a player. */
public class Game
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	public static void start( final String... options ) throws Exception
	{
		Thread host = new Thread( new Runnable()
		{
			public void run()
			{
				String[] args = new String[options.length + 4];
				System.arraycopy( options, 0, args, 0, options.length );
				args[options.length] = "--usesystemclassloader";
				args[options.length + 1] = "--rms";
				args[options.length + 2] = "memory";
				args[options.length + 3] = "GLOFTwister";
				Headless.main( args );
			}
		} );
		host.setDaemon( true );
		host.start();
		for ( int i = 0; i < 200 && GameCanvas.instance == null; i++ )
			Thread.sleep( 50 );
	}

	/** Starts the game and answers the sound prompt (No) and "press a key", up to the main menu. */
	public static void toMainMenu( String... options ) throws Exception
	{
		start( options );
		waitFor( "sound prompt", new Cond() { boolean ok() { return GameCanvas.cursorMode == 2 && GameCanvas.currentMenu == GameCanvas.blockX; } } );
		press( FIRE );
		waitFor( "press a key", new Cond() { boolean ok() { return GameCanvas.cursorMode == 1 && GameCanvas.bonusCount == -2; } } );
		press( FIRE );
		waitFor( "main menu", new Cond() { boolean ok() { return GameCanvas.cursorMode == 2 && GameCanvas.currentMenu == GameCanvas.levelData2; } } );
	}

	public static boolean gameThreadRunning()
	{
		for ( Thread t : Thread.getAllStackTraces().keySet() )
			for ( StackTraceElement e : t.getStackTrace() )
				if ( e.getClassName().equals( "GameCanvas" ) && e.getMethodName().equals( "run" ) )
					return true;
		return false;
	}

	/** Presses and releases a key, a few frames apart, as a player does. */
	public static void press( int key ) throws Exception
	{
		GameCanvas.instance.keyPressed( key );
		frames( 2 );
		GameCanvas.instance.keyReleased( key );
		frames( 3 );
	}

	public static void press( int key, int times ) throws Exception
	{
		for ( int i = 0; i < times; i++ )
			press( key );
	}

	public static void frames( int n ) throws Exception
	{
		int end = GameCanvas.animFrame3 + n;
		for ( int i = 0; i < 200 * n && GameCanvas.animFrame3 < end; i++ )
			Thread.sleep( 5 );
	}

	public static abstract class Cond
	{
		abstract boolean ok();
	}

	public static void waitFor( String what, Cond c ) throws Exception
	{
		for ( int i = 0; i < 3000; i++ )
		{
			if ( c.ok() )
				return;
			Thread.sleep( 10 );
		}
		throw new AssertionError( "timed out waiting for " + what );
	}
}
