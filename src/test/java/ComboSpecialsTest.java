import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Endless mode on a known board (colour (col + 2 * row) % 6): a two-group clear leaves a wildcard, a third cascade 3x3 bombs. */
public class ComboSpecialsTest
{
	/**
	 * Waits until the board takes a move, lays the known pattern, then overrides the given cells
	 * with the given colours. Clearing movesCounted makes the game count the moves on the new
	 * board.
	 */
	static void board( int[] cells, int[] colours ) throws Exception
	{
		Game.toMove();
		// For example, cell 9 is (2,1) and gets colour (2 + 2 * 1) % 6 = 4.
		for ( int i = 0; i < 49; i++ )
			GameCanvas.cellTypes[i] = ( i % 7 + 2 * ( i / 7 ) ) % 6;
		for ( int i = 0; i < cells.length; i++ )
			GameCanvas.cellTypes[cells[i]] = colours[i];
		GameCanvas.movesCounted = false;
	}

	@Test
	public void twoGroupsMakeAWildcardAThirdCascadeBombs() throws Exception
	{
		Game.quickPlay( 1 );
		// swapping (2,3) down makes 0 0 0 in row 3 and 2 2 2 in row 4: one of the six becomes the wildcard 21
		board( new int[] { 22, 29, 30 }, new int[] { 0, 2, 0 } );
		Game.cursorTo( 2, 3 );
		Game.press( Game.FIRE );
		Game.press( Game.DOWN );
		final String[] left = new String[1];
		Game.waitFor( "the clear", new Game.Cond() { boolean ok()
		{
			if ( GameCanvas.screenState != 4 || GameCanvas.phase != 0 )
				return false;
			left[0] = "";
			// Cells that read 25 are skipped, so of the six cleared cells only the wildcard should
			// be listed.
			for ( int i : new int[] { 21, 22, 23, 28, 29, 30 } )
				left[0] += GameCanvas.cellTypes[i] == 25 ? "" : GameCanvas.cellTypes[i] + " ";
			return true;
		} } );
		assertEquals( "21 ", left[0] );

		// swapping (2,6) up clears 2 2 2 in row 6; the fall lines up 1 1 1, then 0 0 0 at (2..4,6)
		board( new int[] { 42, 43, 44, 45, 46, 36, 37, 38, 30 }, new int[] { 2, 2, 1, 1, 0, 1, 2, 0, 0 } );
		Game.cursorTo( 2, 6 );
		Game.press( Game.FIRE );
		Game.press( Game.UP );
		Game.waitFor( "the third clear", new Game.Cond() { boolean ok() { return GameCanvas.chainDepth == 3 && GameCanvas.screenState == 4; } } );
		// Cell 45 is (3,6). It must carry all of the 0xf00 bits after the third cascade.
		assertTrue( ( GameCanvas.cellTypes[45] & 0xf00 ) == 0xf00 );
	}
}
