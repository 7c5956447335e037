import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu of a classic stage: resume, options, restart, quit to the mode list, help and exit panels, quit to the main menu. */
public class PauseMenuTest
{
	static void pause() throws Exception
	{
		Game.press( Game.LEFT_SOFT );
		Game.waitFor( "pause menu", new Game.Cond() { boolean ok() { return GameCanvas.cursorMode == 5 && GameCanvas.currentMenu == GameCanvas.cellMatchIds; } } );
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
		Game.waitFor( "play", new Game.Cond() { boolean ok() { return GameCanvas.cursorMode == 4; } } );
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
		assertTrue( GameCanvas.currentMenu == GameCanvas.cellLevels );
		Game.press( Game.RIGHT_SOFT );
		Game.frames( 4 );
		assertTrue( GameCanvas.currentMenu == GameCanvas.cellMatchIds );
		choose( 2 );
		assertTrue( GameCanvas.currentMenu == GameCanvas.cellUnits );
		Game.press( Game.UP );
		Game.press( Game.FIRE );
		play();
		Game.waitFor( "restarted stage", new Game.Cond() { boolean ok() { return GameCanvas.screenState == 45; } } );
		Game.press( Game.FIRE, 2 );
		pause();
		choose( 4 );
		assertTrue( GameCanvas.currentMenu == GameCanvas.cellRows );
		Game.press( Game.UP );
		Game.press( Game.FIRE );
		Game.waitFor( "mode list", new Game.Cond() { boolean ok() { return GameCanvas.cursorMode == 2 && GameCanvas.currentMenu == GameCanvas.helpItems; } } );
		Game.press( Game.FIRE );
		play();
		Game.waitFor( "goal popup", new Game.Cond() { boolean ok() { return GameCanvas.screenState == 45; } } );
		Game.press( Game.FIRE, 2 );
		pause();
		choose( 2 );
		assertTrue( GameCanvas.currentMenu == GameCanvas.confirmExitMenu );
		Game.press( Game.RIGHT_SOFT );
		Game.frames( 4 );
		choose( 4 );
		assertTrue( GameCanvas.currentMenu == GameCanvas.bootMenu );
		Game.press( Game.RIGHT_SOFT );
		Game.frames( 4 );
		assertTrue( GameCanvas.currentMenu == GameCanvas.cellMatchIds );
		choose( 6 );
		assertTrue( GameCanvas.currentMenu == GameCanvas.blockY );
		Game.press( Game.UP );
		Game.press( Game.FIRE );
		Game.waitFor( "main menu", new Game.Cond() { boolean ok() { return GameCanvas.cursorMode == 2 && GameCanvas.currentMenu == GameCanvas.levelData2; } } );
		assertEquals( 2, GameCanvas.cursorMode );
	}
}
