/*
 * Opens each of the four extras rows, each of which shows screen 12 with its own kind and entry
 * count, and checks paging and what the debug sequence adds to the items and achievements views.
 * The helpers keep the order between rows: open selects a row and checks the screen, and back
 * returns to the extras menu before the next row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExtrasTest
{
	@Test
	public void showsStatisticsTreasuresItemsAndAchievements() throws Exception
	{
		Game.toMainMenu();
		// Extras is two DOWNs below row 1.
		Game.press( Game.DOWN, 2 );
		Game.press( Game.FIRE );
		Game.frames( 4 );
		assertSame( GameCanvas.extrasMenu, GameCanvas.currentMenu );
		// statistics: 3 pages
		open( 1, 1 );
		assertEquals( 3, GameCanvas.itemCount );
		// Two RIGHTs from page 0 land on page 2, the last of the three.
		Game.press( Game.RIGHT, 2 );
		assertEquals( 2, GameCanvas.selectedIndex );
		back();
		// treasures: 15 entries, UP and DOWN jump by 5
		open( 2, 6 );
		assertEquals( 15, GameCanvas.itemCount );
		// DOWN adds 5 to the index, so 0 becomes 5; two UPs go from 5 to 0 and then wrap to 10
		// among the 15 entries.
		Game.press( Game.DOWN );
		assertEquals( 5, GameCanvas.selectedIndex );
		Game.press( Game.UP, 2 );
		assertEquals( 10, GameCanvas.selectedIndex );
		back();
		// items: 8; a collected one loads its /i picture over the popup
		open( 3, 2 );
		assertEquals( 8, GameCanvas.itemCount );
		Game.press( Game.RIGHT );
		assertEquals( 0, GameCanvas.spriteCount );
		// After the debug sequence the selected item, index 1, counts as collected, so its picture
		// loads as a sprite.
		Game.cheat();
		Game.frames( 2 );
		assertEquals( 2, GameCanvas.collectedBits );
		assertTrue( GameCanvas.spriteCount > 0 );
		back();
		// achievements: 6; locked ones show the hint and a still placeholder
		open( 4, 4 );
		assertEquals( 6, GameCanvas.itemCount );
		// LEFT from entry 0 wraps to the last of the six, index 5.
		Game.press( Game.LEFT );
		assertEquals( 5, GameCanvas.selectedIndex );
		assertNull( GameCanvas.iconEffect );
		Game.cheat();
		Game.frames( 2 );
		assertEquals( 32, GameCanvas.earnedAchievements );
		assertNotNull( GameCanvas.iconEffect );
		back();
	}

	/**
	 * Presses DOWN until the wanted row is selected, opens it, and checks that the info screen
	 * opened at index 0 with the expected kind.
	 */
	static void open( int row, int kind ) throws Exception
	{
		while ( GameCanvas.selectedRow != row )
			Game.press( Game.DOWN );
		Game.press( Game.FIRE );
		Game.frames( 4 );
		assertEquals( 12, GameCanvas.currentScreen );
		assertEquals( kind, GameCanvas.infoScreenKind );
		assertEquals( 0, GameCanvas.selectedIndex );
	}

	/**
	 * The right soft key leaves the info screen for screen 2 with the extras menu.
	 */
	static void back() throws Exception
	{
		Game.press( Game.RIGHT_SOFT );
		Game.frames( 2 );
		assertEquals( 2, GameCanvas.currentScreen );
		assertSame( GameCanvas.extrasMenu, GameCanvas.currentMenu );
	}
}
