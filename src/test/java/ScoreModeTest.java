import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Score mode stage 0: a move the game marks as working clears, refills, and its points reach the score. */
public class ScoreModeTest
{
	@Test
	public void aMatchRefillsAndScores() throws Exception
	{
		Game.quickPlay( 4 );
		assertEquals( 1, GameCanvas.gameMode );
		assertEquals( GameCanvas.scoreGoals[0], GameCanvas.targetScore );
		int cell = 0;
		// This is the first cell with mark bit 2, the game's flag for a working move; it is
		// swapped right below.
		while ( ( GameCanvas.cellMarks[cell] & 2 ) == 0 )
			cell++;
		Game.cursorTo( cell % 7, cell / 7 );
		Game.press( Game.FIRE );
		Game.press( Game.RIGHT );
		// Neither 10 nor 0: the swap was taken.
		assertTrue( GameCanvas.screenState != 10 && GameCanvas.screenState != 0 );
		Game.toMove();
		Game.frames( 40 );
		assertTrue( GameCanvas.currentScore > 0 );
		for ( int i = 0; i < 49; i++ )
			assertTrue( GameCanvas.cellTypes[i] != 25 );
	}
}
