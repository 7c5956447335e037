import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Endless mode: idling (tips on) flashes a working swap; a board with no move left is shuffled into one with moves. */
public class HintShuffleTest
{
	@Test
	public void idleHintThenShuffle() throws Exception
	{
		Game.quickPlay( 1 );
		assertEquals( 1, GameCanvas.tipsMode );
		// Gives the idle hint up to 600 frames.
		for ( int i = 0; i < 60 && GameCanvas.hintAnimTimer == 0; i++ )
			Game.frames( 10 );
		int a = GameCanvas.hintFromCell, b = GameCanvas.hintToCell;
		// The hint goes to the right neighbour (a + 1) with mark bit 2, or to the cell below (a +
		// 7) with bit 8.
		assertTrue( b == a + 1 && ( GameCanvas.cellMarks[a] & 2 ) != 0 || b == a + 7 && ( GameCanvas.cellMarks[a] & 8 ) != 0 );
		// colour (col + 2 * row) % 6: no swap makes a run
		for ( int i = 0; i < 49; i++ )
			GameCanvas.cellTypes[i] = ( i % 7 + 2 * ( i / 7 ) ) % 6;
		// Clearing movesCounted makes the game recount moves on this board, find none, and enter
		// state 17.
		GameCanvas.movesCounted = false;
		Game.waitFor( "no moves", new Game.Cond() { boolean ok() { return GameCanvas.screenState == 17; } } );
		Game.waitFor( "new board", new Game.Cond() { boolean ok() { return GameCanvas.screenState == 0 && GameCanvas.movesCounted; } } );
		assertTrue( GameCanvas.moveCount > 0 );
	}
}
