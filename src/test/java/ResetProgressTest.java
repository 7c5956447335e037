/*
 * Walks the menus to the reset-progress confirmation twice: first taking the row it opens on,
 * which must keep the collected item and write no save, then the row above, which must clear
 * collectedBits, save again and return to the extras menu on row 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResetProgressTest
{
	@Test
	public void noKeepsProgressYesClearsAndSaves() throws Exception
	{
		Game.toMainMenu();
		// DOWN twice then FIRE leads to the extras menu, where both confirmations return.
		Game.press( Game.DOWN, 2 );
		Game.press( Game.FIRE );
		Game.frames( 4 );
		// collect item 0 (the debug keys on the items page) for some progress
		Game.press( Game.DOWN, 2 );
		Game.press( Game.FIRE );
		Game.frames( 4 );
		Game.cheat();
		Game.press( Game.RIGHT_SOFT );
		assertEquals( 1, GameCanvas.collectedBits );
		Game.press( Game.DOWN, 2 );
		Game.press( Game.FIRE );
		Game.frames( 4 );
		assertSame( GameCanvas.resetConfirmMenu, GameCanvas.currentMenu );
		// The confirmation opens on row 2, so the next FIRE picks that answer.
		assertEquals( 2, GameCanvas.selectedRow );
		int saves = Game.saveCount();
		Game.press( Game.FIRE );
		Game.frames( 4 );
		assertSame( GameCanvas.extrasMenu, GameCanvas.currentMenu );
		assertEquals( 1, GameCanvas.collectedBits );
		assertEquals( saves, Game.saveCount() );
		Game.press( Game.FIRE );
		Game.frames( 4 );
		// UP moves to the other answer before FIRE.
		Game.press( Game.UP );
		Game.press( Game.FIRE );
		Game.frames( 4 );
		assertSame( GameCanvas.extrasMenu, GameCanvas.currentMenu );
		assertEquals( 5, GameCanvas.selectedRow );
		assertEquals( 0, GameCanvas.collectedBits );
		assertTrue( Game.saveCount() > saves );
	}
}
