import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AdventureStageTest
{
	/** Stages of world 0 from /d9: target score and time from /d1, stars by the time left, then the next stage. */
	@Test
	public void stagesHaveTheirTargetAndTimeAndEarnStars() throws Exception
	{
		Game.toWorldMap();
		Game.press( Game.FIRE );
		for ( int i = 0; i < 60 && GameCanvas.cursorMode != 4; i++ )
			Game.press( Game.FIRE );
		Game.waitFor( "stage 0", new Game.Cond() { boolean ok() { return GameCanvas.cursorMode == 4 && GameCanvas.screenState == 45; } } );
		assertEquals( 0, GameCanvas.bonusStage );
		assertEquals( 250, GameCanvas.itemIds[GameCanvas.bonusStage + 1] );
		assertEquals( 120, GameCanvas.boardDelay );
		Game.winStage();
		assertEquals( 1, GameCanvas.cellFlagsA[0] );
		assertEquals( "time left 118: 3 stars", 3, GameCanvas.cellFlagsB[0] );

		Game.waitFor( "stage 1", new Game.Cond() { boolean ok() { return GameCanvas.cursorMode == 4 && GameCanvas.screenState == 45; } } );
		assertEquals( 1, GameCanvas.bonusStage );
		assertEquals( GameCanvas.keysB[2], GameCanvas.boardDelay );
		GameCanvas.boardDelay = 20;
		Game.winStage();
		assertEquals( "time left 20: 1 star", 1, GameCanvas.cellFlagsB[1] );
		Game.waitFor( "stage 2", new Game.Cond() { boolean ok() { return GameCanvas.cursorMode == 4 && GameCanvas.bonusStage == 2; } } );
	}
}
