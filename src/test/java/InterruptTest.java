/*
 * Hides and shows the canvas twice. In the main menu, hiding silences the sound and showing starts
 * the menu music again. During play, hiding plus pauseApp writes exactly one save and stops the
 * frame counter, and showing opens the pause menu, whose selected first row resumes play. Sound is
 * turned on first so that activeSound shows the music.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InterruptTest
{
	/**
	 * Hidden and shown in a menu, the menu music starts again; hidden during play, the game stops and
	 * pauseApp saves; shown again, the pause menu opens and resumes the game.
	 */
	@Test
	public void aHideAndShowRestartsTheMusicOrOpensThePauseMenu() throws Exception
	{
		Game.toMainMenuSoundOn();
		GameCanvas.instance.hideNotify();
		// An activeSound of -1 means nothing is playing.
		assertEquals( -1, GameCanvas.activeSound );
		GameCanvas.instance.showNotify();
		assertEquals( "menu music", 0, GameCanvas.activeSound );
		// The test does not press keys again until inputLock has fallen back to 0 after the show.
		Game.waitFor( "input unlocked", new Game.Cond() { boolean ok() { return GameCanvas.inputLock == 0; } } );

		Game.press( Game.DOWN );
		Game.press( Game.FIRE );
		Game.waitFor( "mode list", new Game.Cond() { boolean ok() { return GameCanvas.currentMenu == GameCanvas.modeMenu; } } );
		Game.press( Game.FIRE );
		Game.waitFor( "goal popup", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 4 && GameCanvas.screenState == 45; } } );
		// FIRE is pressed through the goal popup until screenState is 0, where the board waits for
		// a move.
		for ( int i = 0; i < 20 && GameCanvas.screenState != 0; i++ )
			Game.press( Game.FIRE );
		int saves = Game.saveCount();
		GameCanvas.instance.hideNotify();
		GLOFTwister.midlet.pauseApp();
		assertEquals( saves + 1, Game.saveCount() );
		// The first sleep lets a frame already in progress finish; only then is the counter read,
		// and it must stay still for the next half second.
		Thread.sleep( 200 );
		int frame = GameCanvas.frameCounter;
		Thread.sleep( 500 );
		assertEquals( "no frames while hidden", frame, GameCanvas.frameCounter );
		assertEquals( 4, GameCanvas.currentScreen );

		GameCanvas.instance.showNotify();
		Game.waitFor( "pause menu", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 5 && GameCanvas.currentMenu == GameCanvas.pauseMenu; } } );
		assertEquals( "resume selected", 1, GameCanvas.selectedRow );
		Game.waitFor( "input unlocked", new Game.Cond() { boolean ok() { return GameCanvas.inputLock == 0; } } );
		Game.press( Game.FIRE );
		Game.waitFor( "resumed", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 4; } } );
		assertTrue( GameCanvas.frameCounter > frame );
	}
}
