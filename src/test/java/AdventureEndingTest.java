/*
 * Plays the adventure to its end with the test cheat. It opens worlds 1 to 7, steps the map
 * selection to world 7, and then cheats or presses FIRE until the main menu returns, noting
 * whether the ending story came up. The checks are on final progress, collected bits and the last
 * stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AdventureEndingTest
{
	/** The last world played through: the last item's story, the ending story 167, then the main menu. */
	@Test
	public void theLastStageEndsWithTheEndingStory() throws Exception
	{
		Game.toWorldMap();
		for ( int w = 1; w < 8; w++ )
		{
			Game.waitFor( "map at rest", WorldMapTest.AT_REST );
			Game.cheat();
		}
		// Progress above 56 is what this test waits for before it looks for world 7 on the map.
		Game.waitFor( "world 7 open", new Game.Cond() { boolean ok() { return GameCanvas.adventureProgress > 56; } } );
		for ( int i = 0; i < 8 && GameCanvas.selectedWorld != 7; i++ )
		{
			Game.waitFor( "map at rest", WorldMapTest.AT_REST );
			Game.press( Game.RIGHT );
		}
		Game.waitFor( "world 7", WorldMapTest.AT_REST );
		Game.press( Game.FIRE );
		final boolean[] ending = new boolean[1];
		// The cap of 400 rounds stops a stuck game from hanging the test. Screen 4 in state 0 is
		// cheated past, and FIRE moves every other screen on.
		for ( int i = 0; i < 400 && !( GameCanvas.currentScreen == 2 && GameCanvas.currentMenu == GameCanvas.mainMenu ); i++ )
		{
			if ( GameCanvas.currentScreen == 4 && GameCanvas.screenState == 0 )
				Game.cheat();
			else
				Game.press( Game.FIRE );
			if ( GameCanvas.currentScreen == 22 && GameCanvas.pendingMode == 4 )
				ending[0] = true;
		}
		assertTrue( ending[0] );
		Game.waitFor( "main menu", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 2 && GameCanvas.currentMenu == GameCanvas.mainMenu; } } );
		assertEquals( 64, GameCanvas.adventureProgress );
		// -1 has every bit set in two's complement.
		assertEquals( -1, GameCanvas.collectedBits );
		// Index 63 is the 64th stage, which matches the progress of 64.
		assertEquals( 1, GameCanvas.stageDone[63] );
	}
}
