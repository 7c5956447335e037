/*
 * The exit row's confirm panel opens on its row 2, which goes back to the main menu, while its row
 * 1 ends the MIDlet. Ending it stops the GameCanvas run loop and hands the emulator back to its
 * launcher.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
	@Test
	public void noGoesBackYesEndsTheProgram() throws Exception
	{
		Game.toMainMenu();
		// UP from row 1 wraps to row 8, the exit row.
		Game.press( Game.UP );
		Game.press( Game.FIRE );
		Game.frames( 4 );
		assertSame( GameCanvas.exitConfirmMenu, GameCanvas.currentMenu );
		assertEquals( 2, GameCanvas.selectedRow );
		Game.press( Game.FIRE );
		Game.frames( 4 );
		assertSame( GameCanvas.mainMenu, GameCanvas.currentMenu );
		assertEquals( 8, GameCanvas.selectedRow );
		assertTrue( Game.gameThreadRunning() );
		assertTrue( MIDletBridge.getCurrentMIDlet() instanceof GLOFTwister );
		Game.press( Game.FIRE );
		Game.frames( 4 );
		// UP moves the panel to row 1, the row that ends the program.
		Game.press( Game.UP );
		Game.press( Game.FIRE );
		// destroyApp's notifyDestroyed hands the host back to its launcher
		Game.waitFor( "destroyApp", new Game.Cond() { boolean ok() { return !( MIDletBridge.getCurrentMIDlet() instanceof GLOFTwister ); } } );
		assertTrue( GameCanvas.quitRequested );
		assertFalse( Game.gameThreadRunning() );
	}
}
