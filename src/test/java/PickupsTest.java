import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Pickups from cleared cells, on known boards (colour (col + 2 * row) % 6, walls and collected cells kept). */
public class PickupsTest
{
	/** Past any tip page, lays the known board, then colour x at the given cells. */
	static void board( int x, int... cells ) throws Exception
	{
		Game.toMove();
		// Every cell but 26 gets (col + 2 * row) % 6; neighbours differ by 1 across and 2 down, so
		// no run of three exists. Cell 9 (col 2, row 1) gets 4.
		for ( int i = 0; i < 49; i++ )
			if ( GameCanvas.cellTypes[i] != 26 )
				GameCanvas.cellTypes[i] = ( i % 7 + 2 * ( i / 7 ) ) % 6;
		for ( int i : cells )
			GameCanvas.cellTypes[i] = x;
		GameCanvas.movesCounted = false;
	}

	/** Picks (col, row) and moves it the given way, then waits for the end of that clear (or the stage won). */
	static void swap( int col, int row, int key ) throws Exception
	{
		Game.cursorTo( col, row );
		Game.press( Game.FIRE );
		Game.press( key );
		Game.waitFor( "the clear", new Game.Cond() { boolean ok() { return GameCanvas.screenState == 4 && GameCanvas.phase == 0 || GameCanvas.screenState == 6; } } );
	}

	/** A run of three in the cell's row, over it: the known board, then the swap at the run's end from the row below (above on the last row). */
	static void runOver( int cell ) throws Exception
	{
		// col is clamped so three cells fit; next is the row below, or above on the last row.
		int col = Math.min( cell % 7, GameCanvas.boardWidth - 3 ), row = cell / 7, next = row < GameCanvas.boardHeight - 1 ? row + 1 : row - 1;
		// x is the colour of (col + 1, row). Cell 9 gives x 5 at cells 9, 10 and 18, and swapping
		// 11 down makes 9 10 11.
		board( ( col + 2 * row + 1 ) % 6, col + row * 7, col + 1 + row * 7, col + 2 + next * 7 );
		swap( col + 2, row, next > row ? Game.DOWN : Game.UP );
	}

	@Test
	public void multipliersScaleTheClear() throws Exception
	{
		Game.quickPlay( 1 );
		// endless places its x2 / x3 / x4 (256 / 512 / 768) on random cells; a run of three over one
		int cell = 0;
		while ( GameCanvas.initialCells[cell] < 256 )
			cell++;
		int times = 1;
		// These are the columns runOver picks (4 is 7 - 3). 512 counts 3, 768 counts 4, plain
		// cells count 1.
		for ( int i = Math.min( cell % 7, 4 ); i < Math.min( cell % 7, 4 ) + 3; i++ )
			times *= Math.max( 1, GameCanvas.initialCells[i + cell / 7 * 7] / 256 + 1 );
		int score = GameCanvas.currentScore;
		runOver( cell );
		assertEquals( times, GameCanvas.scoreMultiplier );
		// a run of three scores cellPoints, times the multipliers
		assertEquals( score + times * GameCanvas.cellPoints, GameCanvas.currentScore );
		assertEquals( -1, GameCanvas.initialCells[cell] );
	}
}
