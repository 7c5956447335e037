import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MainMenuTest
{
	@Test
	public void loadsToTheMainMenu() throws Exception
	{
		Game.toMainMenu();
		assertFalse( GameCanvas.helpOpen );
	}
}
