import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startsTheGameThread() throws Exception
	{
		Game.start();
		assertTrue( GameCanvas.instance != null );
		assertTrue( Game.gameThreadRunning() );
	}
}
