/*
 * In memory mode each covered cell shows 25 in cellTypes while cellTimers holds its piece. The
 * test finds, for cell 0, one partner with a different piece and one with the same piece. Opening
 * the first pair closes both cells again; opening the matching pair keeps them open as 0x8000 plus
 * the piece.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Memory mode: two covered cells of different pieces turn back; a pair of equal pieces stays open and counts. */
public class MemoryPairsTest
{
	/**
	 * Moves the cursor to the cell's column and row on the seven-wide board and picks it; cell 9,
	 * for example, is column 2, row 1.
	 */
	static void pick( int cell ) throws Exception
	{
		Game.cursorTo( cell % 7, cell / 7 );
		Game.press( Game.FIRE );
	}

	@Test
	public void aPairStaysOpen() throws Exception
	{
		Game.quickPlay( 8 );
		assertEquals( 5, GameCanvas.gameMode );
		assertEquals( 35, GameCanvas.screenState );
		final int total = GameCanvas.remainingCells;
		int a = 0, b = 1, c = 1;
		// b is the first covered cell whose piece differs from cell 0's, and c is the first other
		// covered cell whose piece matches it.
		while ( GameCanvas.cellTimers[b] == GameCanvas.cellTimers[a] || GameCanvas.cellTypes[b] != 25 )
			b++;
		while ( c == b || GameCanvas.cellTimers[c] != GameCanvas.cellTimers[a] || GameCanvas.cellTypes[c] != 25 )
			c++;
		pick( a );
		pick( b );
		Game.waitFor( "turned back", new Game.Cond() { boolean ok() { return GameCanvas.pickedCell == -1 && GameCanvas.targetCell == -1; } } );
		assertEquals( 25, GameCanvas.cellTypes[a] );
		assertEquals( 0, GameCanvas.pairedCells );
		pick( a );
		pick( c );
		Game.waitFor( "pair", new Game.Cond() { boolean ok() { return GameCanvas.pairedCells == 2; } } );
		assertEquals( total - 2, GameCanvas.remainingCells );
		assertEquals( 0x8000 | GameCanvas.cellTimers[a], GameCanvas.cellTypes[a] );
	}
}
