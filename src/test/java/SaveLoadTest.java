/*
 * Plays once with a file-backed record store in a new temporary home, changing progress, options
 * and flags, then reads the single record and checks some of its bytes. It then starts a second
 * JVM with the same arguments, home and class path, whose main reaches the main menu and prints
 * the loaded state and the record in hex; the parent compares both with its own. state() folds the
 * saved fields into one comparable string, record() reads the store's only record, and hex()
 * encodes it.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveLoadTest
{
	/**
	 * A run with the window's file store (MicroEmulator keeps it under user.home) saves progress, options
	 * and flags as one 309-byte record; a second start in a new JVM loads it and shows the same state.
	 */
	@Test
	public void aNewStartLoadsWhatTheLastRunSaved() throws Exception
	{
		// A new temporary home holds no records from other runs; the child is given the same path
		// through -Duser.home.
		File home = Files.createTempDirectory( "t9-rms" ).toFile();
		System.setProperty( "user.home", home.getPath() );
		Game.toWorldMap( "--rms", "file" );
		Game.cheat();
		Game.waitFor( "world 1 opened", new Game.Cond() { boolean ok() { return GameCanvas.adventureProgress == 12; } } );
		Game.waitFor( "map at rest", WorldMapTest.AT_REST );
		Game.press( Game.FIRE );
		// FIRE is pressed up to 60 times, until the game screen (4) shows, to pass whatever pages
		// come between.
		for ( int i = 0; i < 60 && GameCanvas.currentScreen != 4; i++ )
			Game.press( Game.FIRE );
		// Winning stage 0 is what sets its done flag and rating, checked in byte 125.
		Game.winStage();
		Game.waitFor( "next stage", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 4 && GameCanvas.screenState == 45; } } );
		Game.press( Game.LEFT_SOFT );
		Game.waitFor( "pause menu", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 5 && GameCanvas.currentMenu == GameCanvas.pauseMenu; } } );
		// UP twice then FIRE picks the quit row, and UP then FIRE answers the confirmation that
		// returns to the main menu.
		Game.press( Game.UP, 2 );
		Game.press( Game.FIRE );
		Game.waitFor( "quit confirmation", new Game.Cond() { boolean ok() { return GameCanvas.currentMenu == GameCanvas.quitToMainConfirmMenu; } } );
		Game.press( Game.UP );
		Game.press( Game.FIRE );
		Game.waitFor( "main menu", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 2 && GameCanvas.currentMenu == GameCanvas.mainMenu; } } );
		Game.press( Game.DOWN, 4 );
		Game.press( Game.FIRE );
		Game.waitFor( "options", new Game.Cond() { boolean ok() { return GameCanvas.currentMenu == GameCanvas.optionsMenu; } } );
		// In the options, UP and FIRE set tipsMode to 2, which the tips bits of byte 52 must then
		// show.
		Game.press( Game.UP );
		Game.press( Game.FIRE );
		Game.waitFor( "tips 2", new Game.Cond() { boolean ok() { return GameCanvas.tipsMode == 2; } } );
		Game.press( Game.RIGHT_SOFT );
		Game.waitFor( "main menu", new Game.Cond() { boolean ok() { return GameCanvas.currentMenu == GameCanvas.mainMenu; } } );
		String saved = state();
		byte[] record = record();
		assertEquals( 309, record.length );
		// Byte 52 keeps tipsMode in bits 2 and 3 and the tutorial flag in bit 5: under the mask 12
		// | 32 = 44, tips 2 and the flag read 2 << 2 | 32 = 40.
		assertEquals( "options: tips 2, tutorial shown", 2 << 2 | 32, record[52] & ( 12 | 32 ) );
		assertEquals( "intro shown", 0, record[53] & 1 );
		assertEquals( "item 0", 1, record[62] );
		assertEquals( "progress", 12, record[123] );
		assertEquals( "stage 0 done, 3 stars", 0x31, record[125] );
		assertEquals( "modes", 3, record[213] );

		List<String> cmd = new ArrayList<String>();
		cmd.add( System.getProperty( "java.home" ) + "/bin/java" );
		// The child reuses this JVM's arguments and class path and runs this class's main.
		cmd.addAll( ManagementFactory.getRuntimeMXBean().getInputArguments() );
		cmd.add( "-Duser.home=" + home.getPath() );
		cmd.add( "-cp" );
		cmd.add( System.getProperty( "java.class.path" ) );
		cmd.add( "SaveLoadTest" );
		Process p = new ProcessBuilder( cmd ).redirectErrorStream( true ).start();
		BufferedReader out = new BufferedReader( new InputStreamReader( p.getInputStream() ) );
		String loaded = null;
		String reSaved = null;
		// The output is read to its end before waitFor, so a full pipe cannot hold the child up;
		// redirectErrorStream puts its error output on the same lines.
		for ( String line; ( line = out.readLine() ) != null; )
		{
			if ( line.startsWith( "STATE " ) )
				loaded = line.substring( 6 );
			if ( line.startsWith( "RECORD " ) )
				reSaved = line.substring( 7 );
		}
		p.waitFor();
		// Equal strings mean every field in state() came back from the record unchanged.
		assertEquals( saved, loaded );
		assertEquals( "the start's own save writes back what it loaded", hex( record ), reSaved );
	}

	/** The second start: up to the main menu with the file store, then prints the loaded state and the record. */
	public static void main( String[] args ) throws Exception
	{
		Game.toMainMenu( "--rms", "file" );
		System.out.println( "STATE " + state() );
		System.out.println( "RECORD " + hex( record() ) );
		// System.exit ends the child, so the parent's read loop reaches end of stream even if game
		// threads are still running.
		System.exit( 0 );
	}

	static String state()
	{
		StringBuilder stages = new StringBuilder();
		// Each of the 16 stages is written as its done flag then its rating, followed by a space.
		for ( int i = 0; i < 16; i++ )
			stages.append( GameCanvas.stageDone[i] ).append( GameCanvas.stageRatings[i] ).append( ' ' );
		return "tips " + GameCanvas.tipsMode + " sound " + GameCanvas.soundEnabled + " vibration " + GameCanvas.vibrationEnabled
			+ " tutorial " + GameCanvas.tutorialShown + " intro " + GameCanvas.introPending + " more games " + GameCanvas.moreGamesSeen
			+ " progress " + GameCanvas.adventureProgress + " world " + GameCanvas.currentWorld + " modes " + GameCanvas.unlockedModes
			+ " items " + GameCanvas.collectedBits + " achievements " + GameCanvas.earnedAchievements + " stages " + stages
			+ " last score " + GameCanvas.lastAdventureScore + " total " + GameCanvas.adventureTotal;
	}

	static byte[] record() throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore( "CasinoDQ", false );
		// The check fails unless the store holds exactly one record, so the first record of the
		// enumeration is the save.
		assertEquals( 1, rs.getNumRecords() );
		// The enumeration has no filter and no comparator and is not kept updated.
		byte[] r = rs.enumerateRecords( null, null, false ).nextRecord();
		rs.closeRecordStore();
		return r;
	}

	static String hex( byte[] b )
	{
		StringBuilder s = new StringBuilder();
		for ( byte x : b )
			s.append( String.format( "%02x", x & 0xff ) );
		return s.toString();
	}
}
