import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Treasure mode stage 0: the treasure (30) lies under a random inner cell; clearing it wins the stage and keeps treasure 0. */
public class TreasurePickupTest
{
	@Test
	public void clearingTheTreasureCellWinsAndKeepsIt() throws Exception
	{
		Game.quickPlay( 2 );
		assertEquals( 6, GameCanvas.gameMode );
		assertEquals( 0, GameCanvas.treasureIndex );
		int cell = 0;
		while ( GameCanvas.initialCells[cell] != 30 )
			cell++;
		PickupsTest.runOver( cell );
		// Waits for the win itself, not only the end of the clear.
		Game.waitFor( "stage won", new Game.Cond() { boolean ok() { return GameCanvas.screenState == 6; } } );
		assertEquals( 1, GameCanvas.treasuresFound[0] );
		// The treasure's cell reads -1 once collected.
		assertEquals( -1, GameCanvas.initialCells[cell] );
	}
}
