/*
 * Starts the first stage of world 0 and checks its score target and time limit. It then wins two
 * stages, the second with its time forced down, and checks the star ratings that the time left
 * earns.
 */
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
		for ( int i = 0; i < 60 && GameCanvas.currentScreen != 4; i++ )
			Game.press( Game.FIRE );
		Game.waitFor( "stage 0", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 4 && GameCanvas.screenState == 45; } } );
		assertEquals( 0, GameCanvas.adventureStage );
		// Targets and time limits are indexed by stage plus one, so stage 0 reads entry 1 and
		// stage 1 reads entry 2.
		assertEquals( 250, GameCanvas.stageScoreTargets[GameCanvas.adventureStage + 1] );
		assertEquals( 120, GameCanvas.timeLeft );
		Game.winStage();
		assertEquals( 1, GameCanvas.stageDone[0] );
		// Winning at once leaves 118 of the 120 seconds, which rates 3 stars.
		assertEquals( "time left 118: 3 stars", 3, GameCanvas.stageRatings[0] );

		Game.waitFor( "stage 1", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 4 && GameCanvas.screenState == 45; } } );
		assertEquals( 1, GameCanvas.adventureStage );
		assertEquals( GameCanvas.stageTimeLimits[2], GameCanvas.timeLeft );
		// Setting the time left to 20 before the win forces the low rating of 1 star.
		GameCanvas.timeLeft = 20;
		Game.winStage();
		assertEquals( "time left 20: 1 star", 1, GameCanvas.stageRatings[1] );
		Game.waitFor( "stage 2", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 4 && GameCanvas.adventureStage == 2; } } );
	}
}
