/*
 * Checks the version read from a JAD property file, then opens the entry six DOWN presses down the
 * main menu and pages through all of its pages before leaving with the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class AboutTest
{
	@Test
	public void showsThePagesWithTheMidletVersion() throws Exception
	{
		Game.toMainMenu( "--propertiesjad", "src/test/resources/version.jad" );
		assertEquals( "1.2.3", GameCanvas.appVersion );
		Game.press( Game.DOWN, 6 );
		Game.press( Game.FIRE );
		Game.frames( 4 );
		assertEquals( 12, GameCanvas.currentScreen );
		assertEquals( 3, GameCanvas.infoScreenKind );
		// the placeholder About text has 18 "*" entries
		assertEquals( 19, GameCanvas.itemCount );
		// There are 19 pages, so the nineteenth RIGHT press gives 19 % 19 = 0 and wraps back to
		// the first page.
		for ( int page = 1; page <= 19; page++ )
		{
			Game.press( Game.RIGHT );
			assertEquals( page % 19, GameCanvas.selectedIndex );
		}
		Game.press( Game.RIGHT_SOFT );
		Game.frames( 2 );
		assertSame( GameCanvas.mainMenu, GameCanvas.currentMenu );
	}
}
