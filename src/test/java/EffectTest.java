/*
 * Picking a gem in endless play adds a marker effect to the sprite list. The test checks that the
 * marker steps through each frame of its animation once, in order, and then leaves the list, with
 * the board back in state 1.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EffectTest
{
	/** Picking a gem puts a one-shot marker on its cell with addSprite: animation 1 of sprite 13, type 1. */
	@Test
	public void aPickMarkerPlaysItsFramesAndLeavesTheList() throws Exception
	{
		Game.quickPlay( 1 );
		assertEquals( 0, GameCanvas.spriteCount );
		// The key is pressed and released by hand so the test can wait for the marker to appear in
		// between.
		GameCanvas.instance.keyPressed( Game.FIRE );
		Game.waitFor( "marker", new Game.Cond() { boolean ok() { return GameCanvas.spriteCount > 0; } } );
		GameCanvas.instance.keyReleased( Game.FIRE );
		Effect marker = GameCanvas.spriteList[0];
		assertEquals( 1, marker.type );
		assertEquals( 1, marker.animIndex );
		List<Integer> shown = new ArrayList<Integer>();
		List<Integer> want = new ArrayList<Integer>();
		// The expected sequence is -1 followed by each frame index of animation 1 in order; a
		// count of 3 gives -1, 0, 1, 2.
		for ( int i = -1; i < GameCanvas.gameSprites[13].getFrameCount( 1 ); i++ )
			want.add( i );
		// Polls every 5 ms while the marker is still first in the list, for at most 1000 polls,
		// and records a frame index only when it differs from the last one seen.
		for ( int i = 0; i < 1000 && GameCanvas.spriteCount > 0 && GameCanvas.spriteList[0] == marker; i++ )
		{
			if ( shown.isEmpty() || shown.get( shown.size() - 1 ) != marker.frameIndex )
				shown.add( marker.frameIndex );
			Thread.sleep( 5 );
		}
		assertEquals( want, shown );
		assertEquals( 0, marker.type );
		assertEquals( 0, GameCanvas.spriteCount );
		assertEquals( 1, GameCanvas.screenState );
	}
}
