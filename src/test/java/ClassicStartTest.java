import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ClassicStartTest
{
	@Test
	public void classicLoadsItsThemeAndStageFromTheFiles() throws Exception
	{
		// Quick-play entry 3 starts classic, which is game mode 0.
		Game.quickPlay( 3 );
		assertEquals( 0, GameCanvas.gameMode );
		// Classic plays the world that modeWorlds gives for mode 0.
		assertEquals( GameCanvas.modeWorlds[0], GameCanvas.currentWorld );
		assertEquals( 0, GameCanvas.levelIndex );
		// /d8 stage 0 is a 6 x 6 board (a new game is 7 x 7 until the loader reads the file)
		assertEquals( 6, GameCanvas.boardWidth );
		assertEquals( 6, GameCanvas.boardHeight );
	}
}
