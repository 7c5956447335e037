/*
 * Plays the eight stages of world 0 and checks the unlocks that follow. A daemon thread polls the
 * shared GameCanvas statics and records which popups and stories appeared. After the fourth stage
 * a mode popup must have been seen; after the eighth, the item story, the item popup and the world
 * 1 popup.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class AdventureProgressTest
{
	/** The screens seen while the game runs: "popup" + unlockedModeTextId/unlockedWorld, "story" + pendingMode, "state" + screenState. */
	static Set<String> watch()
	{
		// The set is synchronized because the watcher thread adds to it while the test thread
		// reads it through contains and toString.
		final Set<String> seen = Collections.synchronizedSet( new HashSet<String>() );
		Thread t = new Thread( new Runnable()
		{
			public void run()
			{
				while ( true )
				{
					if ( GameCanvas.currentScreen == 18 )
						seen.add( "popup mode " + GameCanvas.unlockedModeTextId + " world " + GameCanvas.unlockedWorld );
					if ( GameCanvas.currentScreen == 22 )
						seen.add( "story " + GameCanvas.pendingMode + ( GameCanvas.pendingMode == 1 ? " item " + GameCanvas.selectedIndex : "" ) );
					if ( GameCanvas.currentScreen == 4 && GameCanvas.screenState == 21 )
						seen.add( "item popup" );
					// Polls every 2 ms, so a screen shown for less than one poll can be missed. An
					// interrupt ends the thread.
					try { Thread.sleep( 2 ); } catch ( InterruptedException e ) { return; }
				}
			}
		} );
		// A daemon thread, so the endless poller does not keep the JVM running after the tests.
		t.setDaemon( true );
		t.start();
		return seen;
	}

	/** World 0 played through: the 4th stage unlocks a quick-play mode, the 8th the first item (story, /i0) and world 1. */
	@Test
	public void finishedStagesUnlockAModeAnItemAndTheNextWorld() throws Exception
	{
		Game.toWorldMap();
		Set<String> seen = watch();
		Game.press( Game.FIRE );
		for ( int i = 0; i < 60 && GameCanvas.currentScreen != 4; i++ )
			Game.press( Game.FIRE );
		for ( int stage = 0; stage < 8; stage++ )
		{
			Game.waitFor( "stage " + stage, new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 4 && GameCanvas.screenState == 45; } } );
			assertEquals( stage, GameCanvas.adventureStage );
			Game.winStage();
			// FIRE is pressed until the next stage reaches state 45 or the world map (screen 15)
			// shows. The cap of 60 presses keeps the loop bounded.
			for ( int i = 0; i < 60 && !( GameCanvas.currentScreen == 4 && GameCanvas.screenState == 45 ) && GameCanvas.currentScreen != 15; i++ )
				Game.press( Game.FIRE );
			if ( stage == 3 )
			{
				// The mode popup leaves unlockedWorld at -1, and the world popup at 904 leaves
				// unlockedModeTextId at -1.
				assertTrue( seen.toString(), seen.contains( "popup mode 14 world -1" ) );
				assertEquals( 3, GameCanvas.unlockedModes );
			}
		}
		Game.waitFor( "world map", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 15; } } );
		assertTrue( seen.toString(), seen.contains( "story 1 item 0" ) );
		assertTrue( seen.toString(), seen.contains( "item popup" ) );
		assertTrue( seen.toString(), seen.contains( "popup mode -1 world 1" ) );
		// A value of 1 means only bit 0, the first item, is set.
		assertEquals( 1, GameCanvas.collectedBits );
		assertEquals( 12, GameCanvas.adventureProgress );
		assertEquals( 1, GameCanvas.selectedWorld );
	}
}
