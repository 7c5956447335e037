/*
 * Opens puzzle level 2 by marking the first two stages done, makes one swap, then checks that key
 * 1 restores the board copied before it and key 3 the board copied after.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/** Puzzle level 2 (/d7: .ac. / caa. / acaa, stages 0 and 1 marked done): a move, then 1 undoes it and 3 redoes it. */
public class PuzzleUndoTest
{
	@Test
	public void oneUndoesAndThreeRedoes() throws Exception
	{
		Game.toModeList();
		Game.cheat();
		// Both flags are set before startKind so that it opens level 2 rather than an earlier
		// stage.
		GameCanvas.puzzleDone[0] = 1;
		GameCanvas.puzzleDone[1] = 1;
		Game.startKind( 7 );
		assertEquals( 2, GameCanvas.levelIndex );
		int[] before = GameCanvas.cellTypes.clone();
		Game.cursorTo( 0, 1 );
		Game.press( Game.FIRE );
		Game.press( Game.DOWN );
		// Waits until cell (0, 1) reads 25 and play is back in state 0; three more frames pass
		// before the second copy is taken.
		Game.waitFor( "the clear", new Game.Cond() { boolean ok() { return GameCanvas.cellTypes[7] == 25 && GameCanvas.screenState == 0; } } );
		Game.frames( 3 );
		int[] after = GameCanvas.cellTypes.clone();
		assertFalse( Arrays.equals( before, after ) );
		Game.press( '1' );
		assertArrayEquals( before, GameCanvas.cellTypes );
		Game.press( '3' );
		assertArrayEquals( after, GameCanvas.cellTypes );
	}
}
