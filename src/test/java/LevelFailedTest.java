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
		for ( int i = 0; i < 40 && GameCanvas.currentMenu != GameCanvas.confirmMenu; i++ )
			Game.frames( 100 );
		assertTrue( GameCanvas.currentMenu == GameCanvas.confirmMenu );
		assertEquals( 2, GameCanvas.cursorMode );
		assertEquals( 51, GameCanvas.confirmMenu[GameCanvas.lineSpacing] );
		Game.press( Game.FIRE );
		Game.waitFor( "the stage again", new Game.Cond() { boolean ok() { return GameCanvas.cursorMode == 4 && GameCanvas.screenState == 45; } } );
		assertEquals( 0, GameCanvas.aiLevel );
		assertEquals( 0, GameCanvas.levelIndex );
		assertEquals( 120, GameCanvas.boardDelay );
	}
}
