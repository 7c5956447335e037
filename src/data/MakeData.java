import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

/**
 * Writes the data files the game reads with openResourceFile / readResource into the folder
 * args[0] (default src/main/resources). The game never runs this program; it stays beside the
 * files so they can be read and remade.
 *
 * Container: u16 LE count N, then N u32 LE start offsets relative to byte 2+4N; block i is
 * [start i, start i+1), so N entries hold N-1 blocks.
 *
 * Art comes from Art.blocks(name); this program fills the entries Art leaves null that hold
 * data (/d1 blocks 2 and 6..9) and puts a one-byte placeholder in any other null entry.
 * Texts (/s), sounds (/snd) and levels (/d7, /d8, /d9) are built here.
 */
public class MakeData
{
	static String dir;

	public static void main( String[] args ) throws IOException
	{
		dir = args.length > 0 ? args[0] : "src/main/resources";
		new File( dir ).mkdirs();

		// Art files and the number of blocks each reader needs.
		String[] names = { "/d14", "/d1", "/d2", "/d3", "/d4", "/d5", "/d12", "/world" };
		// These are the least block counts. writeArt keeps every block Art gives when Art gives
		// more, so /d2 is written with 23.
		int[] counts = { 2, 10, 22, 7, 1, 16, 1, 8 };
		for ( int i = 0; i < names.length; i++ )
			writeArt( names[i], counts[i] );
		for ( int i = 1; i <= 8; i++ )
			writeArt( "/c" + i, 3 );
		for ( int i = 0; i <= 7; i++ )
			writeArt( "/i" + i, 1 );

		write( "/s", texts() );
		byte[][] sounds = new byte[31][];
		for ( int i = 0; i < sounds.length; i++ )
			sounds[i] = silentMidi();
		write( "/snd", sounds );
		write( "/d7", puzzleLevels() );
		write( "/d8", stages( 15, true ) );
		write( "/d9", stages( 64, false ) );
	}

	static void writeArt( String name, int count ) throws IOException
	{
		byte[][] art = Art.blocks( name );
		byte[][] b = new byte[Math.max( count, art == null ? 0 : art.length )][];
		if ( art != null )
			System.arraycopy( art, 0, b, 0, art.length );
		if ( name.equals( "/d1" ) )
		{
			if ( b[2] == null )
				b[2] = new byte[] { 0 };   // never read, but index 2 must exist
			b[6] = howToPlayAnim();
			b[7] = stageTable( true );
			b[8] = stageTable( false );
			b[9] = sineTable();
		}
		for ( int i = 0; i < b.length; i++ )
		{
			// Empty blocks are replaced too, so every block holds at least one byte.
			if ( b[i] == null || b[i].length == 0 )
			{
				System.err.println( "MakeData: placeholder for " + name + " block " + i );
				b[i] = new byte[] { 0 };
			}
		}
		write( name, b );
	}

	/** Packs the blocks into the container format and writes dir + name. */
	static void write( String name, byte[][] blocks ) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// There is one more offset than blocks: the last one is the total data length and closes
		// the last block. Blocks of 3 and 5 bytes give N 3, offsets 0, 3, 8 and a 14-byte header.
		int n = blocks.length + 1;
		// The count is little-endian and must fit in 16 bits.
		out.write( n & 0xff );
		out.write( n >> 8 );
		int start = 0;
		for ( int i = 0; i < n; i++ )
		{
			putInt( out, start );
			if ( i < blocks.length )
				start += blocks[i].length;
		}
		for ( int i = 0; i < blocks.length; i++ )
			out.write( blocks[i] );
		// The leading '/' is dropped to get the file name inside dir.
		FileOutputStream f = new FileOutputStream( new File( dir, name.substring( 1 ) ) );
		f.write( out.toByteArray() );
		f.close();
		System.out.println( name + ": " + blocks.length + " blocks, " + out.size() + " bytes" );
	}

	static void putInt( ByteArrayOutputStream out, int v )
	{
		for ( int i = 0; i < 4; i++ )
			out.write( v >> ( 8 * i ) & 0xff );
	}

	// ---- /d1 tables

	/**
	 * Block 6: the "how to play" popup animation. Each frame is n, then n x {gem sprite 0..5
	 * (gameSprites[40+b]), sprite frame, x, y}; x and y are in 1/100 of a 16-pixel cell from the
	 * popup centre. A gem is swapped up into a row, the row of three blinks and clears, and the
	 * loop starts again.
	 */
	static byte[] howToPlayAnim()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for ( int f = 0; f < 30; f++ )
		{
			// Frames 0..5 rest and frames 6..13 swap (frame 6 gives 12, frame 13 gives 100). From
			// frame 14 the swap is done.
			int t = f < 6 ? 0 : f < 14 ? ( f - 5 ) * 100 / 8 : 100;   // swap progress 0..100
			boolean row = f < 22;                                   // the row of three still there
			// Sprite frame 1 on the even frames 14..20 makes the row blink four times before it
			// goes at frame 22.
			int blink = f >= 14 && f < 22 && ( f & 1 ) == 0 ? 1 : 0;
			int[][] gems = {
				{ 2, 0, -100, 100 }, { 3, 0, 0, 100 },                // bottom row stays
				{ 1, 0, 100, t }, { 0, row ? blink : -1, 100, 100 - t },
				{ 0, row ? blink : -1, -100, 0 }, { 0, row ? blink : -1, 0, 0 } };
			int n = 0;
			// Sprite frame -1 marks a gem that is gone; it is left out of both the count and the
			// data.
			for ( int i = 0; i < gems.length; i++ )
				if ( gems[i][1] >= 0 )
					n++;
			out.write( n );
			// Negative positions go out as one byte in two's complement, so -100 is written as
			// 156.
			for ( int i = 0; i < gems.length; i++ )
				if ( gems[i][1] >= 0 )
					for ( int j = 0; j < 4; j++ )
						out.write( gems[i][j] & 0xff );
		}
		return out.toByteArray();
	}

	/**
	 * Blocks 7 and 8: 65 u32 LE entries; entry stage+1 is the adventure stage's score target
	 * (block 7) or time (block 8, counted down like the 120 of the quick-play modes). Entry 0 is
	 * unused. Targets grow along a world and with the world's points per gem.
	 */
	static byte[] stageTable( boolean targets )
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		putInt( out, 0 );
		for ( int stage = 0; stage < 64; stage++ )
		{
			// Stage 10 is world 1, slot 2: its target is (25 + 8) * 10 * 1 = 330. Stage 63 needs
			// (25 + 28) * 10 * 4 = 2120.
			int world = stage / 8, slot = stage % 8;
			// For times, the last slot of each world gets 150 instead of 120.
			if ( targets )
				putInt( out, ( 25 + 4 * slot ) * 10 * ( world / 2 + 1 ) );
			else
				putInt( out, slot == 7 ? 150 : 120 );
		}
		return out.toByteArray();
	}

	/** Block 9: 181 s16 LE, round( sin( i degrees ) * 4096 ) for i = 0..180 (no reader found). */
	static byte[] sineTable()
	{
		// 181 entries of two bytes each; sin 90 gives 4096, which fits in s16.
		byte[] b = new byte[362];
		for ( int i = 0; i <= 180; i++ )
		{
			int v = (int) Math.round( Math.sin( Math.toRadians( i ) ) * 4096 );
			b[2 * i] = (byte) v;
			b[2 * i + 1] = (byte) ( v >> 8 );
		}
		return b;
	}

	// ---- /snd

	/**
	 * A silent MIDI file (it starts with 'M', so the game plays it as audio/midi): one track that
	 * ends after a quarter note, 0.25 s.
	 */
	static byte[] silentMidi()
	{
		// Header: length 6, format 0, one track, 96 ticks per quarter note. The track holds only
		// the end-of-track event after a delta of 96 ticks.
		return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
			'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, (byte) 0xFF, 0x2F, 0 };
	}

	// ---- /d7, /d8, /d9

	/**
	 * The 15 puzzle levels: width, height, then the rows; a..f = colours 0..5, '.' = empty (25).
	 * Gems sit on the bottom of their columns, so nothing falls at the start. Every level was
	 * checked with a small solver (swaps of two gems, only runs of exactly 3, falling gems, no
	 * refill); the shortest solution is in the comment, as pairs of swapped cells (y*w+x).
	 */
	static final String[] PUZZLES = {
		"3 2 baaabb",                                        // (0,3)
		"4 3 .....ba.aabb",                                  // (5,9)
		"4 3 .ac.caa.acaa",                                  // (4,8) (5,9)
		"5 3 ....b.aabc.ccab",                               // (8,9) (8,13)
		"4 4 ...b...a.aababaa",                              // (10,11) (9,13)
		"5 4 a..c.c..b.c.cb.acbac",                          // (15,16) (17,18)
		"5 4 ......db.b.bddbdbdbd",                          // (6,11) (18,19) (15,16)
		"5 5 .a....a....cc...dad.ccdcc",                     // (17,22) (21,22) (16,21)
		"6 4 ..d....aca..dcaca.cdaacc",                      // (15,21) (12,18) (13,19)
		"5 5 .....a...ba.a.accbacaabaa",                     // (18,19) (17,18) (17,22)
		"6 5 ...........d..b..bddaadaeedebd",                // (22,23) (11,17) (20,26) (26,27)
		"6 5 c.....d....cd.d..dccdccdcdcddc",                // (20,21) (22,23) (11,17) (24,25)
		"6 6 ............a..a..a..daaccdccacacaad",          // (26,27) (29,35) (30,31) (33,34)
		"6 6 ..dd....bb....bbd...cdbd.bbcbd.dbddc",          // (14,20) (15,16) (27,33) (34,35)
		"7 6 ..f......ef.....fc.....efc..fcecfe.cfcfeef" };  // (9,10) (24,25) (29,36) (32,33) (37,38)

	static byte[][] puzzleLevels()
	{
		byte[][] b = new byte[PUZZLES.length][];
		for ( int i = 0; i < b.length; i++ )
		{
			String[] p = PUZZLES[i].split( " " );
			String cells = p[2];
			b[i] = new byte[2 + cells.length()];
			// Width and height are one byte each. The block length comes from the cell string,
			// which must hold exactly w*h cells, top row first.
			b[i][0] = (byte) Integer.parseInt( p[0] );
			b[i][1] = (byte) Integer.parseInt( p[1] );
			// '.' becomes 25; letters become 0 for 'a', 1 for 'b', and so on.
			for ( int j = 0; j < cells.length(); j++ )
				b[i][2 + j] = (byte) ( cells.charAt( j ) == '.' ? 25 : cells.charAt( j ) - 'a' );
		}
		return b;
	}

	/**
	 * Classic (/d8, 15 stages) and adventure (/d9, 64 stages, world*8+slot) boards: width,
	 * height, colour count, then one byte per cell: 255 = plain random gem, 0..4 = hidden pickup
	 * (classic only: all five must be there; in the adventure collecting them would mark a classic
	 * stage done and leave holes), 5/6/7 = x2/x3/x4 multiplier, 26 = wall. Sizes are
	 * ones the theme's board frame knows (classic uses theme 2, world n uses theme n). Walls only
	 * go in corners, so every row and column keeps cells and the centre is free.
	 */
	static byte[][] stages( int count, boolean classic )
	{
		String[][] sizes = {
			{ "77" }, { "66", "56", "65", "77" }, { "66", "67", "76", "77" }, { "66", "76", "77" },
			{ "55", "66", "65", "56", "76", "67" }, { "66", "77" }, { "67", "77" }, { "66", "76", "67" } };
		// Fixed seeds make every run write the same boards. All stages draw from one generator, so
		// changing one stage moves the pickups and multipliers of every later one.
		Random rnd = new Random( classic ? 8 : 9 );
		byte[][] b = new byte[count][];
		for ( int s = 0; s < count; s++ )
		{
			String[] list = sizes[classic ? 2 : s / 8];
			// Classic stages take theme 2's sizes in pairs, so stages 0 and 1 are 6x6 and stages 2
			// and 3 are 6x7. Adventure stages cycle through their world's list by slot.
			String size = list[( classic ? s / 2 : s % 8 ) % list.length];
			int w = size.charAt( 0 ) - '0', h = size.charAt( 1 ) - '0';
			// In the adventure the level rises by one per slot and by one per world, so stage 17
			// (world 2, slot 1) counts as level 3.
			int level = classic ? s : s % 8 + s / 8;
			byte[] cells = new byte[w * h];
			Arrays.fill( cells, (byte) 255 );
			// Level 2 gets all four corners; level 5 gets only the first two, which are opposite.
			if ( w >= 6 && h >= 6 && level % 3 == 2 )
			{
				// two opposite corners, or all four on every other such stage
				int[] corners = { 0, h * w - 1, w - 1, ( h - 1 ) * w };
				for ( int i = 0; i < ( level % 2 == 0 ? 4 : 2 ); i++ )
					cells[corners[i]] = 26;
			}
			// k 0..4 = the classic pickups, then (level+1)/4 multipliers (at most 3), off the centre
			for ( int k = classic ? 0 : 5; k < 5 + ( level + 1 ) / 4 && k < 8; k++ )
			{
				// Classic starts k at 0 so the five pickups are placed before any multiplier; the
				// adventure starts at 5 and places no pickups. Level 7 places k 5 and 6.
				int c;
				do
					c = rnd.nextInt( w * h );
				while ( cells[c] != (byte) 255 || k >= 5 && c == h / 2 * w + w / 2 );
				// The multiplier kind rotates with k and level: at level 7, k 5 gives 5 + 12 % 3 =
				// 5, which is x2.
				cells[c] = (byte) ( k < 5 ? k : 5 + ( k + level ) % 3 );
			}
			b[s] = new byte[3 + w * h];
			b[s][0] = (byte) w;
			b[s][1] = (byte) h;
			// A 5x6 board (30 cells) uses five colours; a 6x6 board uses six.
			b[s][2] = (byte) ( w * h <= 30 ? 5 : 6 );
			System.arraycopy( cells, 0, b[s], 3, cells.length );
		}
		return b;
	}

	// ---- /s

	static final String[] T = new String[486];

	/**
	 * Entries go to consecutive ids from id; a run past entry 485 throws.
	 */
	static void put( int id, String... s )
	{
		for ( int i = 0; i < s.length; i++ )
			T[id + i] = s[i];
	}

	static final String[] WORLDS = { "Green Valley", "Misty Forest", "Sun Desert", "Blue Lagoon",
		"Stone Canyon", "Ice Peaks", "Old Temple", "Star Castle" };
	static final String[] ITEMS = { "Silver Key", "Old Map", "Sun Amulet", "Pearl Shell",
		"Red Compass", "Ice Crystal", "Temple Bell", "Star Crown" };
	static final String[] TREASURES = { "Gold Cup", "Ruby Ring", "Jade Frog", "Silver Coin",
		"Amber Egg", "Iron Crown", "Glass Bird", "Moon Stone", "Opal Comb", "Bronze Mask",
		"Coral Fish", "Onyx Cat", "Pearl Chain", "Topaz Lamp", "Diamond Star" };
	static final String[] MODES = { "Classic", "Score", "Clear Tiles", "Colors", "Puzzle",
		"Memory", "Treasure", "Endless" };

	/** Block 0: the strings, each ended by a NUL (ISO-8859-1); block 1: u16 count, u16 ends. */
	static byte[][] texts() throws IOException
	{
		// 0..7 main menu and its entries; 1, 64 and 66 differ from every other label
		put( 0, "Main Menu", "Adventure", "Quick Play", "Adventure Mode", "Extras", "Options",
			"About", "Exit" );
		// 8..15 mode names (game kind 0..7)
		put( 8, MODES );
		// 16..22 extras rows, award popup titles, reset
		put( 16, "Statistics", "Treasures", "Items", "Award earned!", "Rewards", "", "Reset Progress" );
		// 23..29 option values: sound, vibration, tips 0/1/2
		put( 23, "Sound: On", "Sound: Off", "Vibration: On", "Vibration: Off", "Tips: Off",
			"Tips: On", "Tips: All" );
		// 30..34 help, pause rows
		put( 30, "Help", "Objective", "Resume", "Restart", "Quit to Modes" );
		// 35..55 confirmations: text, yes, no (47 is a title; 50 goes under title 68)
		put( 35, "Do you want to exit the game?", "Yes", "No",
			"All progress will be lost. Reset?", "Yes", "No",
			"Quit to the main menu?", "Yes", "No",
			"Quit to the mode list?", "Yes", "No",
			"Restart level?", "Yes", "No",
			"Time is up! Try again?", "Retry", "Quit",
			"Enable sound?", "Yes", "No" );
		// 56..68 popup titles and soft keys (65 is the empty soft key)
		put( 56, "How to Play", "", "Back", "Select", "Next", "Skip", "", "", "Start Adventure",
			"", "More Games", "No Moves", "Level Failed" );
		// 69..79 prompts and HUD labels
		put( 69, "", "", "Press any key", "Stage", "Level", "Points", "1: Undo", "3: Redo",
			"Left", "No more moves. Here is a new board!", "Results" );
		// 80..100 statistics and result rows
		put( 80, "Time played", "Groups", "Best move", "Line gems", "Bombs", "Best chain",
			"Best combo", "Groups of 3", "Groups of 4", "Groups of 5", "Gems", "Total", "Best run",
			"", "", "", "", "Moves", "Score", "Total score", "Combos" );
		// 101..113 objectives; '*' is replaced by a number or a treasure name
		put( 101, "Find the 5 hidden gems before the time runs out.",
			"Score * points before the time runs out.",
			"Score * points to clear this stage.",
			"Match gems for as long as you like.",
			"Clear every gem from the board.",
			"Dig up the *.",
			"Dig up the * before time runs out.",
			"A treasure lies under one tile. Clear the gems around it.",
			"Collect * gems of your color.",
			"Collect * gems of the marked color.",
			"Clear every tile on the board.",
			"Find all the pairs of gems.",
			"Reach the target score before the time runs out." );
		// 114..120 tips once the mode's award is earned (treasure, then modes 0..5)
		put( 114, "You own the Treasure award. Dig faster!",
			"You own the Classic award. Go for speed!",
			"You own the Score award. Aim higher!",
			"You own the Clear Tiles award. Clear them all again!",
			"You own the Colors award. Keep collecting!",
			"You own the Puzzle award. Try fewer moves!",
			"You own the Memory award. Be quick!" );
		// 121 tutorial text; 122 treasure page title
		put( 121, "Swap two gems next to each other to line up 3 or more of one color.",
			"Treasures" );
		// 123..135 awards: locked hint (odd) / earned text (even), 135 = treasure award
		for ( int i = 0; i < 6; i++ )
			put( 123 + 2 * i, "Finish all 15 " + MODES[i] + " levels to earn this award.",
				"You finished all 15 " + MODES[i] + " levels!" );
		put( 135, "You found every treasure!" );
		// 136..141 award descriptions
		for ( int i = 0; i < 6; i++ )
			put( 136 + i, MODES[i] + " Master: all 15 " + MODES[i] + " levels done." );
		// 142..149 items "name, text" (the name before ',' is shown on the level card)
		String[] itemText = { "It opens the forest gate.", "It shows the way south.",
			"It keeps the heat away.", "It sings of the sea.", "It always points home.",
			"It never melts.", "Its sound opens doors.", "The end of the journey." };
		for ( int i = 0; i < 8; i++ )
			put( 142 + i, ITEMS[i] + ", found in " + WORLDS[i] + ". " + itemText[i] );
		// 150..165 world name / subtitle
		String[] sub = { "Where it all begins", "Paths under old trees", "Hot sand and dunes",
			"Calm water, bright shells", "Deep red walls", "Cold wind on high rocks",
			"Halls of lost gems", "The last door" };
		for ( int i = 0; i < 8; i++ )
			put( 150 + 2 * i, WORLDS[i], sub[i] );
		// 166, 167 adventure intro and ending stories
		put( 166, "Long ago the eight magic items of the land were lost. Travel through eight "
			+ "worlds, match gems and bring them all back. Your journey starts in Green Valley.",
			"You brought back all eight items. The Star Castle shines again and the land is at "
			+ "peace. Thank you for playing!" );
		// 168..173 unlock prefixes, item popup, locked text, memory results
		put( 168, "New mode unlocked:\n", "You found a new item!", "New world open:\n",
			"Locked. Play the adventure to open it.", "Pairs found", "Time" );
		// 174..189 special pieces: title, then one or two lines
		put( 174, "Time Bonus", "Clear it to get more time.",
			"Multiplier", "Clear it to multiply your points.",
			"Line Gem", "Match 4 in a row to make one.", "When it is cleared, its whole line goes.",
			"Bomb Gem", "Make 3 falls in a row to get one.", "It blows up the gems around it.",
			"Color Bomb", "Match 5 in a row to make one.", "Swap it with a gem for a big blast.",
			"Wild Gem", "Make two matches with one swap.", "Pick it to clear all gems of a color." );
		// 190..193 help page titles; 194..199 first-level tips of modes 0..5
		put( 190, "Welcome", "How to Play", "Special Gems", "Game Modes",
			"Match gems on the marked tiles to find the hidden gems.",
			"Big matches and chains give more points.",
			"Match gems on every tile to clear it.",
			"Only gems of your color count.",
			"Every move counts. Press 1 to undo and 3 to redo.",
			"Remember where each gem is and find the pairs." );
		// 200..215 treasures: locked / "name: text"
		put( 200, "Not found yet." );
		for ( int i = 0; i < 15; i++ )
			put( 201 + i, TREASURES[i] + ": treasure " + ( i + 1 ) + " of 15." );
		// 216, 217 help texts; 218 locked world
		put( 216, "Swap two gems next to each other to make a row of 3 or more of one color. "
			+ "The row is cleared and new gems fall in.",
			"Move with the arrow keys or 2, 4, 6 and 8. Press 5 to pick a gem, then a direction "
			+ "to swap it. Hold # to look under the gems.",
			"Locked" );
		// 219..382 About pages, split by "*" entries; 220 gets the version, 226 is also the
		// loading text
		about();
		// 384..398 treasure found titles
		for ( int i = 0; i < 15; i++ )
			put( 384 + i, TREASURES[i] + " found!" );
		// 424..439 world stories: before the world / item found
		for ( int i = 0; i < 8; i++ )
			put( 424 + 2 * i, "You reach " + WORLDS[i] + ". Somewhere here lies the "
				+ ITEMS[i] + ". Match gems to find it.",
				"You found the " + ITEMS[i] + "! " + itemText[i] );
		// 440..465 level card: world, text, item per world; labels 464, 465
		for ( int i = 0; i < 8; i++ )
			put( 440 + 3 * i, WORLDS[i], sub[i] + ".", ITEMS[i] );
		put( 464, "Find:", "Difficulty:" );
		// 466..473 world difficulty icons (parsed as numbers, frames 0..n)
		put( 466, "0", "0", "1", "1", "2", "2", "3", "3" );
		// 474..485 promo, footer, language index 0 (parsed), labels, floating texts, address
		put( 474, "Thank you!", "You finished the adventure. Try the quick play modes too!",
			"Press 5 to continue", "0", "Score", "Goal", "", "Combo!", "Super!",
			"http://games.example.org/", "", "Level Complete!" );

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		ByteArrayOutputStream ends = new ByteArrayOutputStream();
		ends.write( T.length & 0xff );
		ends.write( T.length >> 8 );
		for ( int i = 0; i < T.length; i++ )
		{
			// Ids never set are written as empty strings, so every id has an entry. Characters
			// outside ISO-8859-1 cannot be stored.
			data.write( ( T[i] == null ? "" : T[i] ).getBytes( "ISO-8859-1" ) );
			data.write( 0 );
			// Ends are u16 and count the NUL, so all the text together must stay below 65536
			// bytes.
			ends.write( data.size() & 0xff );
			ends.write( data.size() >> 8 );
		}
		return new byte[][] { data.toByteArray(), ends.toByteArray() };
	}

	/** Fills 219..382 with the About pages; blank lines pad the pages to the 164 entries. */
	static void about()
	{
		String[][] pages = {
			{ "Twister", "Version", "", "A gem swapping", "puzzle game", "for MIDP 2.0 phones", "",
				"Have fun!" },
			{ "Game design", "", "The Twister team" },
			{ "Programming", "", "The Twister team" },
			{ "Graphics", "", "The Twister team" },
			{ "Levels", "", "The Twister team" },
			{ "Texts", "", "The Twister team" },
			{ "Testing", "", "The Twister team", "and friends" },
			{ "How to play", "", "Swap gems to make", "rows of three or", "more of one color." },
			{ "Adventure", "", "Eight worlds,", "64 stages and", "eight lost items." },
			{ "Quick Play", "", "Eight game modes", "with 15 levels each." },
			{ "Classic", "", "Find the five", "hidden gems." },
			{ "Score", "", "Reach the target", "score in time." },
			{ "Clear Tiles", "", "Match on every tile", "to clear the board." },
			{ "Colors", "", "Collect gems", "of your color." },
			{ "Puzzle", "", "Clear the board", "in a few moves." },
			{ "Memory", "", "Find the pairs", "of hidden gems." },
			{ "Treasure", "", "Dig up the", "buried treasure." },
			{ "Endless", "", "Play as long", "as you like." },
			{ "Thanks", "", "Thank you for", "playing Twister!" } };
		int lines = 0;
		for ( int p = 0; p < pages.length; p++ )
			lines += pages[p].length;
		// Each "*" between pages takes one entry. 77 lines on 19 pages plus 18 separators leave 69
		// entries for padding.
		int spare = 164 - lines - ( pages.length - 1 );
		// Page 0's eight lines fill ids 219..226.
		int id = 219;
		for ( int p = 0; p < pages.length; p++ )
		{
			// Page 0 keeps entry 226 on its last line; the spare lines go around the others.
			int pad = p == 0 ? 0 : spare / ( pages.length - p );
			// Each page's pad is an equal share of what is left, so the last page takes the rest
			// and the list ends exactly at 382. Page 1 gets 69 / 18 = 3: one blank line above and
			// two below.
			spare -= pad;
			if ( p > 0 )
				T[id++] = "*";
			for ( int i = 0; i < pad / 2; i++ )
				T[id++] = "";
			for ( int i = 0; i < pages[p].length; i++ )
				T[id++] = pages[p][i];
			for ( int i = pad / 2; i < pad; i++ )
				T[id++] = "";
		}
	}
}
