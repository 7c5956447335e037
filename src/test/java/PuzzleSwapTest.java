/*
 * Drives puzzle level 0 with key presses and reads the board from cellTypes, where each row takes
 * 7 slots whatever the board's width, so cell (col, row) sits at col + row * 7.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Puzzle level 0 (/d7): b a a / a b b. A sideways swap makes no run; swapping down clears both rows. */
public class PuzzleSwapTest
{
	@Test
	public void aSwapWithoutARunSwapsBackAndARunClears() throws Exception
	{
		Game.quickPlay( 7 );
		assertEquals( 4, GameCanvas.gameMode );
		assertEquals( 3, GameCanvas.boardWidth );
		assertEquals( 2, GameCanvas.boardHeight );
		int[] start = { 1, 0, 0, 0, 1, 1 };
		// Index i of the 3x2 board maps to col i % 3 and row i / 3; for example i = 4 reads slot 1
		// + 7 = 8.
		for ( int i = 0; i < 6; i++ )
			assertEquals( start[i], GameCanvas.cellTypes[i % 3 + i / 3 * 7] );
		Game.press( Game.LEFT );
		Game.press( '2' );
		// Whatever cell the cursor starts on, LEFT then 2 must leave it on cell 0.
		assertEquals( 0, GameCanvas.cursorCol + GameCanvas.cursorRow * 7 );
		Game.press( Game.FIRE );
		assertEquals( 1, GameCanvas.screenState );
		Game.press( Game.RIGHT );
		Game.waitFor( "swap back", new Game.Cond() { boolean ok() { return GameCanvas.screenState == 0; } } );
		// After the swap back, cell 0 still holds 1 and cell 1 holds 0, as at the start.
		assertEquals( 1, GameCanvas.cellTypes[0] );
		assertEquals( 0, GameCanvas.cellTypes[1] );
		// 5 then 8 make the downward swap; once the stage is won, every one of the six cells reads
		// 25, the cleared value.
		Game.press( '5' );
		Game.press( '8' );
		Game.waitFor( "board cleared", new Game.Cond() { boolean ok() { return GameCanvas.levelWon; } } );
		for ( int i = 0; i < 6; i++ )
			assertEquals( 25, GameCanvas.cellTypes[i % 3 + i / 3 * 7] );
	}
}
