/**
 * Build settings of the game.
 */
public class GameSettings
{
	/** After the ending: true shows the promotion screen, false saves and goes back to the main menu. */
	public static boolean returnToMenu = false;
}
