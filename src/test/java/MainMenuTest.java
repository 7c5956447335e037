import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MainMenuTest
{
	/** Loading, the sound prompt and "press a key" reach the main menu with every text and block found. */
	@Test
	public void loadsToTheMainMenu() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream was = System.out;
		// Captures stdout so the loading log can be searched for failed text and data lookups. The
		// finally block restores it even if start fails.
		System.setOut( new PrintStream( out, true ) );
		try
		{
			Game.toMainMenu();
		}
		finally
		{
			System.setOut( was );
		}
		assertFalse( GameCanvas.soundEnabled );
		String log = out.toString();
		for ( String error : new String[] { "ERROR: GetString", "Lib_Open", "->GetData", "EROARE" } )
			assertFalse( log, log.contains( error ) );
	}
}
