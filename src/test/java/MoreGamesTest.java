/*
 * The fourth main-menu row opens screen 10 and at once marks it seen and saves. That screen stays
 * until a key is pressed, which returns to the main menu with row 4 still selected. The saved
 * record keeps the flag in bit 4 of byte 52.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoreGamesTest
{
	@Test
	public void opensThePromotionUntilAKeyThenBackVisitedAndSaved() throws Exception
	{
		Game.toMainMenu();
		assertFalse( GameCanvas.moreGamesSeen );
		assertTrue( GameCanvas.moreGamesRowY != -1 );
		Game.press( Game.DOWN, 3 );
		// The store's version before the press lets the test tell that selecting the row wrote a
		// save.
		int saves = Game.saveCount();
		Game.press( Game.FIRE );
		Game.waitFor( "promotion", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 10; } } );
		assertTrue( GameCanvas.moreGamesSeen );
		assertTrue( Game.saveCount() > saves );
		// Five frames later the screen is still 10, since only a key leaves it.
		Game.frames( 5 );
		assertEquals( 10, GameCanvas.currentScreen );
		Game.press( '3' );
		Game.waitFor( "main menu", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 2 && GameCanvas.currentMenu == GameCanvas.mainMenu; } } );
		assertEquals( 4, GameCanvas.selectedRow );
		// the record holds the visited flag (options byte, bit 4)
		byte[] record = javax.microedition.rms.RecordStore.openRecordStore( "CasinoDQ", false ).getRecord( 1 );
		assertEquals( 16, record[52] & 16 );
	}
}
