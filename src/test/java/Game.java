import org.microemu.app.Headless;

/** Test helper: starts the MIDlet headless as the host does, and presses keys as a player. */
public class Game
{
	/**
	 * Key codes as the canvas receives them. Arrows, FIRE and soft keys are negative; digit and
	 * star keys are passed as their characters.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * Runs the emulator on a daemon thread so it never keeps the JVM alive. Waits up to 10 s (200
	 * x 50 ms) for the canvas, and returns even if it never appears.
	 */
	public static void start( final String... options ) throws Exception
	{
		Thread host = new Thread( new Runnable()
		{
			public void run()
			{
				// The options come after the defaults, so a later "--rms file" wins.
				String[] args = new String[options.length + 4];
				args[0] = "--usesystemclassloader";
				args[1] = "--rms";
				args[2] = "memory";
				System.arraycopy( options, 0, args, 3, options.length );
				// The MIDlet class name goes last, after the defaults and the options.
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
		toMainMenu( false, options );
	}

	/** Starts the game and answers the sound prompt "Yes", up to the main menu. */
	public static void toMainMenuSoundOn() throws Exception
	{
		toMainMenu( true );
	}

	private static void toMainMenu( boolean soundOn, String... options ) throws Exception
	{
		start( options );
		waitFor( "sound prompt", new Cond() { boolean ok() { return GameCanvas.currentScreen == 2 && GameCanvas.currentMenu == GameCanvas.soundPromptMenu; } } );
		// The prompt opens on row 2, No; UP selects Yes.
		if ( soundOn )
			press( UP );
		press( FIRE );
		waitFor( "press a key", new Cond() { boolean ok() { return GameCanvas.currentScreen == 1 && GameCanvas.loadProgress == -2; } } );
		press( FIRE );
		waitFor( "main menu", new Cond() { boolean ok() { return GameCanvas.currentScreen == 2 && GameCanvas.currentMenu == GameCanvas.mainMenu; } } );
	}

	/** From the main menu, DOWN and FIRE to the quick-play mode list. */
	public static void toModeList() throws Exception
	{
		toMainMenu();
		press( DOWN );
		press( FIRE );
		waitFor( "mode list", new Cond() { boolean ok() { return GameCanvas.currentMenu == GameCanvas.modeMenu; } } );
	}

	/** The debug key sequence *, 1, 9, 7, 3. */
	public static void cheat() throws Exception
	{
		// Digit and star keys are sent as their character codes.
		for ( int k : new int[] { '*', '1', '9', '7', '3' } )
			press( k );
		// Two frames let the game act on the sequence before the caller checks.
		frames( 2 );
	}

	/** Starts the quick-play kind on the given mode-list row (1..8; all unlocked) and waits for play. */
	public static void quickPlay( int row ) throws Exception
	{
		toModeList();
		// The debug keys unlock every kind, so any row can start.
		cheat();
		startKind( row );
	}

	/** On the unlocked mode list (row 1 selected), starts the kind on the given row and waits for play. */
	public static void startKind( int row ) throws Exception
	{
		press( DOWN, row - 1 );
		press( FIRE );
		waitFor( "goal popup", new Cond() { boolean ok() { return GameCanvas.currentScreen == 4 && GameCanvas.screenState == 45; } } );
		// Presses FIRE through the goal popup at most 20 times. Play is state 0, or 35 for the
		// memory kind.
		for ( int i = 0; i < 20 && GameCanvas.screenState == 45; i++ )
			press( FIRE );
		waitFor( "play", new Cond() { boolean ok() { return GameCanvas.screenState == 0 || GameCanvas.screenState == 35; } } );
	}

	/** The version of the game's record store, which goes up with each save. */
	public static int saveCount() throws Exception
	{
		// Opening with false throws if the game has not saved yet. The store version changes with
		// each write.
		javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore( "CasinoDQ", false );
		int version = rs.getVersion();
		rs.closeRecordStore();
		return version;
	}

	/** Waits until the board waits for a move, pressing FIRE through any tip page over it. */
	public static void toMove() throws Exception
	{
		// Presses through at most 40 tip pages, then returns.
		for ( int i = 0; i < 40; i++ )
		{
			waitFor( "play or a tip page", new Cond() { boolean ok() { return GameCanvas.screenState == 0 || GameCanvas.dialogOpen; } } );
			if ( !GameCanvas.dialogOpen )
				return;
			press( FIRE );
		}
	}

	/** Moves the play cursor with the arrow keys to the cell (col, row). */
	public static void cursorTo( int col, int row ) throws Exception
	{
		// Each axis takes at most 20 presses. The wait for cursorPixelPhase 0 lets the cursor
		// finish moving before the next key.
		for ( int i = 0; i < 20 && GameCanvas.cursorCol != col; i++ )
			press( GameCanvas.cursorCol < col ? RIGHT : LEFT );
		for ( int i = 0; i < 20 && GameCanvas.cursorRow != row; i++ )
			press( GameCanvas.cursorRow < row ? DOWN : UP );
		waitFor( "cursor", new Cond() { boolean ok() { return GameCanvas.cursorPixelPhase == 0; } } );
	}

	/** Main menu, Adventure, the tutorial popup and the intro story (skipped), up to the world map at rest. */
	public static void toWorldMap( String... options ) throws Exception
	{
		toMainMenu( options );
		adventure();
	}

	/** From the main menu: Adventure, the tutorial popup and the intro story (skipped) if shown, the world map. */
	public static void adventure() throws Exception
	{
		press( FIRE );
		waitFor( "tutorial or intro", new Cond() { boolean ok() { return GameCanvas.currentScreen == 7 || GameCanvas.currentScreen == 22; } } );
		if ( GameCanvas.currentScreen == 7 )
			press( FIRE );
		// RIGHT_SOFT skips the intro story, with at most 40 presses.
		for ( int i = 0; i < 40 && GameCanvas.currentScreen != 15; i++ )
			press( RIGHT_SOFT );
		// The map is at rest once its cursor stands on the selected world's coordinates.
		waitFor( "world map", new Cond() { boolean ok() { return GameCanvas.currentScreen == 15 && GameCanvas.mapCursorX == GameCanvas.worldX[GameCanvas.selectedWorld] && GameCanvas.mapCursorY == GameCanvas.worldY[GameCanvas.selectedWorld]; } } );
	}

	/** Wins the adventure stage being started or played (debug keys), then presses on until the next screen. */
	public static void winStage() throws Exception
	{
		final int stage = GameCanvas.adventureStage;
		// Presses FIRE until play, state 0, before sending the debug keys.
		for ( int i = 0; i < 40 && GameCanvas.screenState != 0; i++ )
			press( FIRE );
		cheat();
		// State 46 is level complete.
		waitFor( "level complete", new Cond() { boolean ok() { return GameCanvas.screenState == 46; } } );
		// Stops once the screen leaves play or adventureStage moves on.
		for ( int i = 0; i < 40 && GameCanvas.currentScreen == 4 && GameCanvas.adventureStage == stage; i++ )
			press( FIRE );
	}

	/**
	 * Finds the game loop by scanning every thread's stack for GameCanvas.run, so no reference to
	 * the thread is needed.
	 */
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
		// The key is held for two frames and followed by three frames, so down and up fall in
		// separate frames.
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
		// Waits for n more frames, at most 1 s each (200 x 5 ms). A timeout returns without
		// failing, so callers check the state.
		int end = GameCanvas.frameCounter + n;
		for ( int i = 0; i < 200 * n && GameCanvas.frameCounter < end; i++ )
			Thread.sleep( 5 );
	}

	public static abstract class Cond
	{
		abstract boolean ok();
	}

	public static void waitFor( String what, Cond c ) throws Exception
	{
		// Polls every 10 ms for about 30 s, then fails and names what was awaited.
		for ( int i = 0; i < 3000; i++ )
		{
			if ( c.ok() )
				return;
			Thread.sleep( 10 );
		}
		throw new AssertionError( "timed out waiting for " + what );
	}
}
