/*
 * Starts the game by hand to check the first screens. The sound prompt opens on row 2, and UP then
 * FIRE turns sound on. Any key, here 7, passes the "press a key" screen, and the main menu's eight
 * rows wrap at both ends. Backing out of options keeps row 5 selected, so the left soft key opens
 * options again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuStartTest
{
	@Test
	public void soundPromptYesThenPressAKeyThenMainMenu() throws Exception
	{
		Game.start();
		Game.waitFor( "sound prompt", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 2 && GameCanvas.currentMenu == GameCanvas.soundPromptMenu; } } );
		assertEquals( 2, GameCanvas.selectedRow );
		Game.press( Game.UP );
		Game.press( Game.FIRE );
		Game.waitFor( "press a key", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 1 && GameCanvas.loadProgress == -2; } } );
		assertTrue( GameCanvas.soundEnabled );
		Game.press( '7' );
		Game.waitFor( "main menu", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 2 && GameCanvas.currentMenu == GameCanvas.mainMenu; } } );
		assertEquals( 1, GameCanvas.selectedRow );
		Game.press( Game.DOWN, 4 );
		assertEquals( 5, GameCanvas.selectedRow );
		Game.press( Game.UP );
		assertEquals( 4, GameCanvas.selectedRow );
		// Four UPs from row 4 pass row 1 and wrap to 8; one DOWN from 8 wraps back to 1.
		Game.press( Game.UP, 4 );
		assertEquals( 8, GameCanvas.selectedRow );
		Game.press( Game.DOWN );
		assertEquals( 1, GameCanvas.selectedRow );
		// FIRE on "options", back with the right soft key, then the left soft key selects "options" again
		Game.press( Game.DOWN, 4 );
		Game.press( Game.FIRE );
		Game.frames( 4 );
		assertSame( GameCanvas.optionsMenu, GameCanvas.currentMenu );
		Game.press( Game.RIGHT_SOFT );
		Game.frames( 2 );
		assertSame( GameCanvas.mainMenu, GameCanvas.currentMenu );
		assertEquals( 5, GameCanvas.selectedRow );
		Game.press( Game.LEFT_SOFT );
		Game.frames( 4 );
		assertSame( GameCanvas.optionsMenu, GameCanvas.currentMenu );
	}
}
