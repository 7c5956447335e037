import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Endless mode on a known board (colour (col + 2 * row) % 6): what each special piece clears when it is used. */
public class SpecialClearsTest
{
	static final int[] NONE = {};

	/** Waits for play, lays the known board with colour 0 at the given cells and the special at cell 30 (col 2, row 4). */
	static void board( int[] zeros, int cell, int type ) throws Exception
	{
		Game.toMove();
		// Unlike PickupsTest, no cell is kept. The special is written last.
		for ( int i = 0; i < 49; i++ )
			GameCanvas.cellTypes[i] = ( i % 7 + 2 * ( i / 7 ) ) % 6;
		for ( int i : zeros )
			GameCanvas.cellTypes[i] = 0;
		GameCanvas.cellTypes[cell] = type;
		GameCanvas.movesCounted = false;
	}

	/** The cleared cells (25) at the end of the first clear after a move, before the refill. */
	static String cleared() throws Exception
	{
		final StringBuilder s = new StringBuilder();
		// Appends only on the call that returns true, so the list is built once, before any
		// refill.
		Game.waitFor( "the clear", new Game.Cond() { boolean ok()
		{
			if ( GameCanvas.screenState != 4 || GameCanvas.phase != 0 )
				return false;
			for ( int i = 0; i < 49; i++ )
				if ( GameCanvas.cellTypes[i] == 25 )
					s.append( i ).append( ' ' );
			return true;
		} } );
		return s.toString().trim();
	}

	/** Swaps (2,3) with the special below it, making a run of three in row 3 that holds the special. */
	static String runWith( int type ) throws Exception
	{
		// 21 and 22 are 0 and 23 is 2. The swap brings the special into 23; 0x1000 and 0xf00 have
		// colour byte 0.
		board( new int[] { 21, 22 }, 30, type );
		Game.cursorTo( 2, 3 );
		Game.press( Game.FIRE );
		Game.press( Game.DOWN );
		return cleared();
	}

	@Test
	public void eachSpecialClearsWhatItsCodeSays() throws Exception
	{
		// After the swap the special sits at 23 (col 2, row 3). Its square is 15-17, 22-24 and
		// 29-31, plus 21 from the run.
		Game.quickPlay( 1 );
		// a line piece in a run clears its whole row
		assertEquals( "21 22 23 24 25 26 27", runWith( 0x1000 ) );
		// a 3x3 bomb clears the run and the 3x3 square around itself
		assertEquals( "15 16 17 21 22 23 24 29 30 31", runWith( 0xf00 ) );

		// a colour bomb (colour 0) swapped with a colour-2 piece turns every 2 into 0, itself too
		board( NONE, 24, 0x80 );
		// Cell 24 (3,3) holds the bomb; moving it left meets 23, whose colour is 2.
		Game.cursorTo( 3, 3 );
		Game.press( Game.FIRE );
		Game.press( Game.LEFT );
		final int[] after = new int[49];
		Game.waitFor( "the recolour", new Game.Cond() { boolean ok()
		{
			for ( int i = 0; i < 49; i++ )
				after[i] = GameCanvas.cellTypes[i] & 0xff;
			return GameCanvas.screenState != 1 && GameCanvas.screenState != 14 && after[24] == 0;
		} } );
		for ( int i = 0; i < 49; i++ )
			assertEquals( i == 24 || ( i % 7 + 2 * ( i / 7 ) ) % 6 == 2 ? 0 : ( i % 7 + 2 * ( i / 7 ) ) % 6, after[i] );

		// the wildcard picked takes a colour and clears every piece of it, and nothing else
		board( NONE, 24, 21 );
		Game.cursorTo( 3, 3 );
		Game.press( Game.FIRE );
		StringBuilder colour = new StringBuilder();
		// The colour is read after FIRE picks the wildcard, and cell 24 is expected too.
		for ( int i = 0; i < 49; i++ )
			if ( i == 24 || ( i % 7 + 2 * ( i / 7 ) ) % 6 == GameCanvas.wildcardColor )
				colour.append( i ).append( ' ' );
		assertEquals( colour.toString().trim(), cleared() );
	}
}
