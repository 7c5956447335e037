/*
 * From the main menu with tips on, the first FIRE opens the tutorial screen. The next opens the
 * intro story, and further presses go through the story to the world map. Flags and progress are
 * checked at each step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AdventureStartTest
{
	/** Adventure the first time: the tutorial popup (tips on), /world, the intro story 166, then the world map. */
	@Test
	public void firstAdventureShowsTheTutorialAndTheIntroThenTheMap() throws Exception
	{
		Game.toMainMenu();
		assertEquals( 1, GameCanvas.tipsMode );
		Game.press( Game.FIRE );
		Game.waitFor( "tutorial", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 7; } } );
		assertTrue( GameCanvas.tutorialShown );
		Game.press( Game.FIRE );
		Game.waitFor( "intro story", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 22; } } );
		assertEquals( 3, GameCanvas.pendingMode );
		// Both layers must be loaded while the intro story is still showing.
		assertTrue( GameCanvas.backgroundLayer != null && GameCanvas.cursorLayer != null );
		assertTrue( GameCanvas.introPending );
		// Up to 60 FIRE presses go through the story pages, so a stuck story fails at the wait
		// below.
		for ( int i = 0; i < 60 && GameCanvas.currentScreen == 22; i++ )
			Game.press( Game.FIRE );
		Game.waitFor( "world map", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 15; } } );
		assertFalse( GameCanvas.introPending );
		assertEquals( 0, GameCanvas.selectedWorld );
		// The intro alone leaves progress at 4, with world 0 selected.
		assertEquals( 4, GameCanvas.adventureProgress );
	}
}
