/*
 * Opens help, five DOWNs below row 1 of the main menu, and checks that its sixteen pages wrap both
 * ways before the right soft key returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class HelpTest
{
	@Test
	public void turnsTheSixteenPagesAndGoesBack() throws Exception
	{
		Game.toMainMenu();
		Game.press( Game.DOWN, 5 );
		Game.press( Game.FIRE );
		Game.frames( 4 );
		assertEquals( 12, GameCanvas.currentScreen );
		assertEquals( 0, GameCanvas.infoScreenKind );
		assertEquals( 16, GameCanvas.itemCount );
		for ( int page = 1; page <= 16; page++ )
		{
			Game.press( Game.RIGHT );
			// RIGHT from page 15 wraps to 0, which is why page % 16 is expected: 16 % 16 is 0.
			assertEquals( page % 16, GameCanvas.selectedIndex );
		}
		Game.press( Game.LEFT );
		assertEquals( 15, GameCanvas.selectedIndex );
		Game.press( Game.RIGHT_SOFT );
		Game.frames( 2 );
		assertEquals( 2, GameCanvas.currentScreen );
		assertSame( GameCanvas.mainMenu, GameCanvas.currentMenu );
	}
}
