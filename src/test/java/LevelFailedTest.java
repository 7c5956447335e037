/*
 * Leaves classic stage 0 idle until its timer runs out, then chooses the level-failed menu's
 * selected row, entry 51. It checks that the same stage restarts with timeLeft back at 120.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Classic stage 0 left idle: the time runs out, the level-failed menu opens, retry restarts the stage. */
public class LevelFailedTest
{
	@Test
	public void timeOutOffersRetry() throws Exception
	{
		Game.quickPlay( 3 );
		// Up to 40 waits of 100 frames each give the clock room to run out.
		for ( int i = 0; i < 40 && GameCanvas.currentMenu != GameCanvas.levelFailedMenu; i++ )
			Game.frames( 100 );
		assertTrue( GameCanvas.currentMenu == GameCanvas.levelFailedMenu );
		assertEquals( 2, GameCanvas.currentScreen );
		assertEquals( 51, GameCanvas.levelFailedMenu[GameCanvas.selectedRow] );
		Game.press( Game.FIRE );
		Game.waitFor( "the stage again", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 4 && GameCanvas.screenState == 45; } } );
		assertEquals( 0, GameCanvas.gameMode );
		assertEquals( 0, GameCanvas.levelIndex );
		assertEquals( 120, GameCanvas.timeLeft );
	}
}
