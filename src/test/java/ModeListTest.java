/*
 * On the mode list, only row 1 starts unlocked, and bit 0x10000 marks the locked rows. FIRE on a
 * locked row leaves the list open. The debug sequence clears the bit on all eight rows, after
 * which row 2 starts game mode 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModeListTest
{
	@Test
	public void lockedKindsRefuseUntilTheDebugSequence() throws Exception
	{
		Game.toModeList();
		assertEquals( 0, GameCanvas.modeMenu[1] & 0x10000 );
		for ( int row = 2; row <= 8; row++ )
			assertTrue( ( GameCanvas.modeMenu[row] & 0x10000 ) != 0 );
		Game.press( Game.DOWN );
		Game.press( Game.FIRE );
		Game.frames( 6 );
		assertEquals( 2, GameCanvas.currentScreen );
		assertTrue( GameCanvas.currentMenu == GameCanvas.modeMenu );
		Game.cheat();
		for ( int row = 1; row <= 8; row++ )
			assertEquals( 0, GameCanvas.modeMenu[row] & 0x10000 );
		Game.press( Game.DOWN );
		Game.press( Game.FIRE );
		Game.waitFor( "the game", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 4; } } );
		assertEquals( 6, GameCanvas.gameMode );
	}
}
