/*
 * Moves the map cursor between worlds, checks that a locked world keeps the map on screen, opens
 * world 1 with the debug keys, enters and leaves it, then goes to the main menu and back to the
 * map. AT_REST gates each step, and SaveLoadTest uses it as well.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldMapTest
{
	/**
	 * At rest means the map screen (15), no movement, no character offset and the cursor exactly
	 * on the selected world's coordinates; keys are pressed only at that point.
	 */
	static final Game.Cond AT_REST = new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 15 && !GameCanvas.moving && GameCanvas.characterOffsetX == 0 && GameCanvas.mapCursorX == GameCanvas.worldX[GameCanvas.selectedWorld] && GameCanvas.mapCursorY == GameCanvas.worldY[GameCanvas.selectedWorld]; } };

	/** Moving between worlds, a locked world does not open, the debug keys open the next, back to the main menu. */
	@Test
	public void movesLocksUnlocksAndGoesBack() throws Exception
	{
		Game.toWorldMap();

		// LEFT from world 0 wraps round to world 7; selectedWorld changes at once, while the
		// cursor takes later frames to arrive.
		Game.press( Game.LEFT );
		assertEquals( 7, GameCanvas.selectedWorld );
		Game.waitFor( "world 7", AT_REST );
		Game.press( Game.FIRE );
		// After five frames a locked world must still show the map, screen 15.
		Game.frames( 5 );
		assertEquals( "world 7 is locked", 15, GameCanvas.currentScreen );
		Game.press( Game.RIGHT );
		Game.waitFor( "world 0", AT_REST );
		Game.press( Game.RIGHT );
		assertEquals( 1, GameCanvas.selectedWorld );
		Game.waitFor( "world 1", AT_REST );
		Game.cheat();
		// The debug keys raise adventureProgress above 8, which is what lets world 1 open.
		Game.waitFor( "world 1 opened", new Game.Cond() { boolean ok() { return GameCanvas.adventureProgress > 8; } } );
		Game.waitFor( "world 1", AT_REST );
		Game.press( Game.FIRE );
		// Entering shows the level card on screen 22 with pendingMode 5, the same state
		// WorldEntryTest waits for.
		Game.waitFor( "world 1 entered", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 22 && GameCanvas.pendingMode == 5 && GameCanvas.screenStep > 11; } } );
		assertEquals( 1, GameCanvas.currentWorld );

		Game.press( Game.RIGHT_SOFT );
		Game.waitFor( "back to the map", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 15; } } );
		Game.waitFor( "map at rest", AT_REST );
		Game.press( Game.RIGHT_SOFT );
		Game.waitFor( "main menu", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 2 && GameCanvas.currentMenu == GameCanvas.mainMenu; } } );
		// FIRE on the main menu's first row passes through screen 23 and then the map, with no
		// tutorial or intro between them this time.
		Game.press( Game.FIRE );
		Game.waitFor( "/world again", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 23; } } );
		Game.waitFor( "map again, no tutorial or intro", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 15; } } );
		// The progress gained from the debug keys is kept after leaving to the main menu.
		assertTrue( GameCanvas.adventureProgress > 8 );
	}
}
