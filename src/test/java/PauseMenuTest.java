/*
 * Pauses a classic stage with the left soft key and visits every pause-menu row: resume, options,
 * restart, quit to the mode list, the objective and exit panels, and quit to the main menu.
 * Confirm panels are accepted with UP and FIRE or left with the right soft key, which returns to
 * the pause menu. Back keeps the row last chosen, so each choose count is relative to where the
 * previous step left the selection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu of a classic stage: resume, options, restart, quit to the mode list, help and exit panels, quit to the main menu. */
public class PauseMenuTest
{
	static void pause() throws Exception
	{
		// The wait checks for the pause menu itself, not only screen 5, before any row is chosen.
		Game.press( Game.LEFT_SOFT );
		Game.waitFor( "pause menu", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 5 && GameCanvas.currentMenu == GameCanvas.pauseMenu; } } );
	}

	/** Moves down from the selected row (back keeps the row last chosen) and selects. */
	static void choose( int rowsDown ) throws Exception
	{
		Game.press( Game.DOWN, rowsDown );
		Game.press( Game.FIRE );
		Game.frames( 4 );
	}

	static void play() throws Exception
	{
		// Screen 4 is the stage, which may still be showing its goal popup; later waits check for
		// state 45 separately.
		Game.waitFor( "play", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 4; } } );
	}

	@Test
	public void eachRowReachesItsScreen() throws Exception
	{
		Game.quickPlay( 3 );
		pause();
		choose( 0 );
		play();
		pause();
		choose( 1 );
		assertTrue( GameCanvas.currentMenu == GameCanvas.optionsMenu );
		Game.press( Game.RIGHT_SOFT );
		Game.frames( 4 );
		assertTrue( GameCanvas.currentMenu == GameCanvas.pauseMenu );
		choose( 2 );
		assertTrue( GameCanvas.currentMenu == GameCanvas.restartConfirmMenu );
		// UP then FIRE accepts the restart; the stage comes back through its goal popup, state 45,
		// and two FIREs pass it.
		Game.press( Game.UP );
		Game.press( Game.FIRE );
		play();
		Game.waitFor( "restarted stage", new Game.Cond() { boolean ok() { return GameCanvas.screenState == 45; } } );
		Game.press( Game.FIRE, 2 );
		pause();
		choose( 4 );
		assertTrue( GameCanvas.currentMenu == GameCanvas.quitToModesConfirmMenu );
		Game.press( Game.UP );
		Game.press( Game.FIRE );
		Game.waitFor( "mode list", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 2 && GameCanvas.currentMenu == GameCanvas.modeMenu; } } );
		// FIRE starts the kind selected on the mode list, which opens with its goal popup again.
		Game.press( Game.FIRE );
		play();
		Game.waitFor( "goal popup", new Game.Cond() { boolean ok() { return GameCanvas.screenState == 45; } } );
		Game.press( Game.FIRE, 2 );
		pause();
		choose( 2 );
		assertTrue( GameCanvas.currentMenu == GameCanvas.objectiveMenu );
		Game.press( Game.RIGHT_SOFT );
		Game.frames( 4 );
		choose( 4 );
		assertTrue( GameCanvas.currentMenu == GameCanvas.exitConfirmMenu );
		Game.press( Game.RIGHT_SOFT );
		Game.frames( 4 );
		assertTrue( GameCanvas.currentMenu == GameCanvas.pauseMenu );
		// These counts assume the selection left on the exit panel's row, since back from that
		// panel keeps it.
		choose( 6 );
		assertTrue( GameCanvas.currentMenu == GameCanvas.quitToMainConfirmMenu );
		Game.press( Game.UP );
		Game.press( Game.FIRE );
		Game.waitFor( "main menu", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 2 && GameCanvas.currentMenu == GameCanvas.mainMenu; } } );
		assertEquals( 2, GameCanvas.currentScreen );
	}
}
