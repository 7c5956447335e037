import org.junit.Test;

/** Endless mode on a known board (colour (col + 2 * row) % 6, no move but one): a run of four leaves a line piece, five a colour bomb. */
public class SpecialPiecesTest
{
	/** Colour 0 at columns 0, 1, 3 (and 4 for five) of row 3 and under column 2; swapping (2,3) down makes the run. */
	static void runOf( final int n, final int bit ) throws Exception
	{
		Game.waitFor( "play", new Game.Cond() { boolean ok() { return GameCanvas.screenState == 0; } } );
		for ( int i = 0; i < 49; i++ )
			GameCanvas.cellTypes[i] = ( i % 7 + 2 * ( i / 7 ) ) % 6;
		// Four sets 21, 22, 24 and 30 below column 2, so the swap gives 21-24; five adds 25 for
		// 21-25.
		for ( int i : n == 4 ? new int[] { 21, 22, 24, 30 } : new int[] { 21, 22, 24, 25, 30 } )
			GameCanvas.cellTypes[i] = 0;
		GameCanvas.movesCounted = false;
		Game.cursorTo( 2, 3 );
		Game.press( Game.FIRE );
		Game.press( Game.DOWN );
		Game.waitFor( "the special in row 3", new Game.Cond() { boolean ok() { for ( int i = 21; i < 28; i++ ) if ( GameCanvas.cellTypes[i] == bit ) return true; return false; } } );
	}

	@Test
	public void fourMakeALinePieceFiveAColourBomb() throws Exception
	{
		Game.quickPlay( 1 );
		runOf( 4, 0x1000 );
		// Back to play before the second board is laid.
		Game.toMove();
		runOf( 5, 0x80 );
	}
}
