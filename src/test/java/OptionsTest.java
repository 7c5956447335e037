/*
 * Toggles each options row and reads back both the state fields and the label shown. Sound flips
 * label 24 to 23 and starts sound 1. Vibration flips label 25 to 26 and vibrates when it is turned
 * back on. Tips cycle through three values shown as label 27 plus the mode. The right soft key
 * saves, so record byte 52 holds the final settings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest
{
	@Test
	public void togglesSoundVibrationTipsAndSavesOnBack() throws Exception
	{
		Game.toMainMenu();
		Game.press( Game.DOWN, 4 );
		Game.press( Game.FIRE );
		Game.frames( 4 );
		assertSame( GameCanvas.optionsMenu, GameCanvas.currentMenu );
		assertEquals( 24, label( 1 ) );
		Game.press( Game.FIRE );
		Game.frames( 4 );
		assertTrue( GameCanvas.soundEnabled );
		assertEquals( 1, GameCanvas.activeSound );
		assertEquals( 23, label( 1 ) );
		Game.press( Game.FIRE );
		Game.frames( 4 );
		assertFalse( GameCanvas.soundEnabled );
		assertEquals( -1, GameCanvas.activeSound );
		Game.press( Game.DOWN );
		assertEquals( 25, label( 2 ) );
		Game.press( Game.FIRE );
		Game.frames( 4 );
		assertFalse( GameCanvas.vibrationEnabled );
		assertEquals( 26, label( 2 ) );
		assertEquals( 0, GameCanvas.lastVibrateTime );
		Game.press( Game.FIRE );
		Game.frames( 4 );
		assertTrue( GameCanvas.vibrationEnabled );
		assertTrue( GameCanvas.lastVibrateTime > 0 );
		assertEquals( 25, label( 2 ) );
		Game.press( Game.DOWN );
		int tips = GameCanvas.tipsMode;
		// Three FIREs bring tips round to its starting value, and the fourth FIRE after the loop
		// leaves it one past the start.
		for ( int i = 1; i <= 3; i++ )
		{
			Game.press( Game.FIRE );
			Game.frames( 4 );
			assertEquals( ( tips + i ) % 3, GameCanvas.tipsMode );
			assertEquals( 27 + GameCanvas.tipsMode, label( 3 ) );
		}
		Game.press( Game.FIRE );
		Game.frames( 4 );
		Game.press( Game.RIGHT_SOFT );
		Game.frames( 2 );
		assertSame( GameCanvas.mainMenu, GameCanvas.currentMenu );
		// options byte of the record: b0 sound, b1 vibration, b2-3 tips
		byte[] record = RecordStore.openRecordStore( "CasinoDQ", false ).getRecord( 1 );
		// Sound off and vibration on give bit 1, value 2, and tips one past the start sits in bits
		// 2 and 3; a start of 1 gives 2 | 2 << 2, which is 10.
		assertEquals( 2 | ( tips + 1 ) % 3 << 2, record[52] & 15 );
	}

	/** The string id whose text the options row shows. */
	static int label( int row ) throws Exception
	{
		// getLabel cannot be reached from the test directly, so it is looked up by reflection,
		// made accessible and invoked with a null target on the row's menu entry.
		java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod( "getLabel", int.class );
		m.setAccessible( true );
		String shown = (String) m.invoke( null, GameCanvas.currentMenu[row] );
		// Matches the shown text against string ids 23 to 29 and returns -1 when none of them
		// matches.
		for ( int id = 23; id <= 29; id++ )
			if ( GameCanvas.getText( id ).equals( shown ) )
				return id;
		return -1;
	}
}
