/*
 * Starts the game and waits until its game thread reports running.
 */
import org.junit.Test;

public class StartTest
{
	@Test
	public void startsTheGameThread() throws Exception
	{
		Game.start();
		Game.waitFor( "the game thread", new Game.Cond() { boolean ok() { return Game.gameThreadRunning(); } } );
	}
}
