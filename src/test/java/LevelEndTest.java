/*
 * Plays the puzzle kind on mode-list row 7 and makes its winning swap. It then presses through
 * level complete (state 46) and the results (state 8) until stage 1, which is four cells wide,
 * shows its goal popup.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Puzzle level 0 solved by its one move: the sweep, "level complete", the results, then stage 1. */
public class LevelEndTest
{
	@Test
	public void reachingTheGoalLeadsToTheNextStage() throws Exception
	{
		Game.quickPlay( 7 );
		// LEFT and UP move the cursor onto the piece; FIRE picks it and DOWN swaps it with the one
		// below.
		Game.press( Game.LEFT );
		Game.press( Game.UP );
		Game.press( Game.FIRE );
		Game.press( Game.DOWN );
		Game.waitFor( "level complete", new Game.Cond() { boolean ok() { return GameCanvas.screenState == 46; } } );
		assertEquals( 1, GameCanvas.puzzleDone[0] );
		Game.frames( 20 );
		Game.press( Game.FIRE );
		Game.waitFor( "results", new Game.Cond() { boolean ok() { return GameCanvas.screenState == 8; } } );
		for ( int i = 0; i < 30 && GameCanvas.screenState == 8; i++ )
			Game.press( Game.FIRE );
		Game.waitFor( "next stage", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 4 && GameCanvas.screenState == 45; } } );
		assertEquals( 1, GameCanvas.levelIndex );
		assertEquals( 4, GameCanvas.boardWidth );
	}
}
