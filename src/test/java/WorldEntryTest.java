/*
 * Follows adventure play with sound on into world 0: the level card with its sound and picture, a
 * page turn in the world story, and the skip to the first stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldEntryTest
{
	/**
	 * Screen 22 with screenStep above 11 is the point this test waits for before pressing keys
	 * there.
	 */
	static final Game.Cond KEYS_READ = new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 22 && GameCanvas.screenStep > 11; } };

	/** Entering world 0: theme /c1 and sound 21, the level card, the world story turned with FIRE and 5 and skipped with the right soft key. */
	@Test
	public void entersAWorldThroughItsCardAndStory() throws Exception
	{
		Game.toMainMenuSoundOn();
		assertTrue( GameCanvas.soundEnabled );
		Game.adventure();

		Game.press( Game.FIRE );
		Game.waitFor( "level card", KEYS_READ );
		assertEquals( 5, GameCanvas.pendingMode );
		assertEquals( 21, GameCanvas.activeSound );
		assertTrue( "the /c1 story picture", GameCanvas.spriteSheets[1] != null );
		Game.press( Game.FIRE );
		Game.waitFor( "world story", new Game.Cond() { boolean ok() { return GameCanvas.pendingMode == 0 && GameCanvas.screenStep > 11; } } );
		assertTrue( GameCanvas.storyPageCount > 1 );
		Game.press( Game.FIRE );
		// FIRE then 5 leave the story on its second page, index 1, which exists because the story
		// has more than one page.
		Game.press( '5' );
		assertEquals( 1, GameCanvas.pageIndex );
		// The right soft key skips the remaining story pages and goes straight to the game screen
		// (4).
		Game.press( Game.RIGHT_SOFT );
		Game.waitFor( "first stage", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 4; } } );
		assertEquals( 8, GameCanvas.gameMode );
		assertEquals( 0, GameCanvas.adventureStage );
	}
}
