import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest
{
	/** Yes at the sound prompt: the menu music (sound 0, looped) plays; a menu command plays sound 1; sound off stops it. */
	@Test
	public void soundOnPlaysThroughThePlayersByPriorityAndSoundOffStops() throws Exception
	{
		Game.start();
		Game.waitFor( "sound prompt", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 2 && GameCanvas.currentMenu == GameCanvas.soundPromptMenu; } } );
		Game.press( Game.UP );
		Game.press( Game.FIRE );
		// Yes turns sound on. The press-a-key screen (load progress -2) then leads to the menu.
		Game.waitFor( "press a key", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 1 && GameCanvas.loadProgress == -2; } } );
		Game.press( Game.FIRE );
		Game.waitFor( "main menu", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 2 && GameCanvas.currentMenu == GameCanvas.mainMenu; } } );
		assertTrue( GameCanvas.soundEnabled );
		assertEquals( 0, GameCanvas.activeSound );
		waitStarted( 0 );

		Game.press( Game.DOWN, 4 );
		Game.press( Game.FIRE );
		Game.waitFor( "options", new Game.Cond() { boolean ok() { return GameCanvas.currentMenu == GameCanvas.optionsMenu; } } );
		assertEquals( 1, GameCanvas.activeSound );
		waitStarted( 1 );
		// Sound 1 replaces the looped menu music.
		assertTrue( GameCanvas.players[0].getState() != Player.STARTED );

		// Sound off (the options' first row) stops the player and clears activeSound; on again plays sound 1.
		Game.press( Game.FIRE );
		assertFalse( GameCanvas.soundEnabled );
		assertEquals( -1, GameCanvas.activeSound );
		Game.frames( 2 );
		// Every player is checked after two frames.
		for ( Player p : GameCanvas.players )
			assertTrue( p.getState() != Player.STARTED );
		Game.press( Game.FIRE );
		assertEquals( 1, GameCanvas.activeSound );
		waitStarted( 1 );

		// setSoundPriority gave sound 14 priority 3 and left sound 3 at 0: 3 does not cut 14, 15 (also 3) does.
		Method play = GameCanvas.class.getDeclaredMethod( "playSoundEx", int.class, int.class );
		play.setAccessible( true );
		play.invoke( null, 14, 1 );
		play.invoke( null, 3, 1 );
		assertEquals( 14, GameCanvas.activeSound );
		waitStarted( 14 );
		assertTrue( GameCanvas.players[3].getState() != Player.STARTED );
		// An equal priority cuts the playing sound.
		play.invoke( null, 15, 1 );
		assertEquals( 15, GameCanvas.activeSound );
		waitStarted( 15 );
	}

	/**
	 * id is final so the anonymous Cond can read it.
	 */
	private static void waitStarted( final int id ) throws Exception
	{
		Game.waitFor( "sound " + id, new Game.Cond() { boolean ok() { return GameCanvas.players[id].getState() == Player.STARTED; } } );
	}
}
