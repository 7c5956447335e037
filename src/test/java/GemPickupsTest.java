import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Classic stage 0 (/d8: gems 4, 3, 0 at (0..1,4), (4,4); gems 2, 1 at (4,1), (4,2)), known colours as in PickupsTest. */
public class GemPickupsTest
{
	@Test
	public void fiveGemsWinTheStageATimeBonusAddsAQuarter() throws Exception
	{
		Game.quickPlay( 3 );
		// The stage loaded its gem layout: gem 4 at (0,4) and gem 0 at (4,4).
		assertEquals( 4, GameCanvas.initialCells[28] );
		assertEquals( 0, GameCanvas.initialCells[32] );
		// row 4 cols 0..4 cleared by swapping (2,4) down: three gems and a time bonus (set; it is a 5 % roll)
		PickupsTest.board( 0, 28, 29, 31, 32, 37 );
		// Cell 31, (3,4), gets the time bonus 20, so the test does not depend on the roll.
		GameCanvas.initialCells[31] = 20;
		GameCanvas.timeLeft = 40;
		PickupsTest.swap( 2, 4, Game.DOWN );
		// the time only runs down, so a rise shows the bonus; it adds at most a quarter of the stage time
		assertTrue( GameCanvas.timeLeft > 40 && GameCanvas.timeLeft <= 40 + GameCanvas.timeLimit / 4 );
		assertTrue( GameCanvas.bonusCounts[4] > 0 && GameCanvas.bonusCounts[3] > 0 && GameCanvas.bonusCounts[0] > 0 );
		// Gems 1 and 2 lie in column 4, outside the cleared row.
		assertEquals( 0, GameCanvas.bonusCounts[1] + GameCanvas.bonusCounts[2] );
		for ( int i : new int[] { 28, 29, 32 } )
			assertEquals( 26, GameCanvas.cellTypes[i] );
		// their HUD slots blink while the counts run down to 1, then show the gem (frame = slot)
		Game.toMove();
		Game.waitFor( "HUD slots", new Game.Cond() { boolean ok() { return GameCanvas.indicatorFrame[4] == 4 && GameCanvas.indicatorFrame[3] == 3 && GameCanvas.indicatorFrame[0] == 0; } } );
		// Slot 1, not found yet, shows frame 6.
		assertEquals( 6, GameCanvas.indicatorFrame[1] );
		// col 4 rows 1..3 by swapping (3,3) right: the last two gems end the stage
		PickupsTest.board( 0, 11, 18, 24 );
		PickupsTest.swap( 3, 3, Game.RIGHT );
		Game.waitFor( "stage won", new Game.Cond() { boolean ok() { return GameCanvas.screenState == 6; } } );
		assertTrue( GameCanvas.allGemsFound );
		// classicDone[0] set to 1 records stage 0 as won.
		assertEquals( 1, GameCanvas.classicDone[0] );
	}
}
