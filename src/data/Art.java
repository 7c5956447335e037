import java.io.ByteArrayOutputStream;

/**
 * Blank placeholder art: the blocks of each art file in the Sprite block format (see Sprite.java).
 * Every module is one plain colour of its palette; fonts are outlined boxes of each glyph's width.
 */
public class Art
{
	/** Plain colours: dark ones for large frames, bright ones for small frames and text. */
	static final int[] DARK = { 0x203060, 0x206030, 0x602020, 0x502060, 0x206060, 0x606020, 0x404040, 0x604020 };
	static final int[] BRIGHT = { 0xFFFFFF, 0xFFE040, 0x40E0FF, 0x60FF60, 0xFF6060, 0xFF60FF, 0xFFA040, 0xA0A0FF };

	/** Narrow glyphs (width 3); space is blank, every other character is a box of width 6. */
	static final String NARROW = "il.,:;!'|1()[]I";

	public static byte[][] blocks( String file )
	{
		if ( file.equals( "/d14" ) )
			return new byte[][] { sheet( 8, 8, 128, 160, 1, 1 ), sheet( 8, 8, 128, 160, 1, 1 ) };
		// MakeData fills the null entries: index 2 with a placeholder byte, 6..9 with data blocks.
		if ( file.equals( "/d1" ) )
			return new byte[][] { font( 9 ), font( 7 ), null, font( 8 ), font( 10 ), charMap(), null, null, null, null };
		if ( file.equals( "/d2" ) )
		{
			byte[][] b = many( 23 );
			// Blocks 0, 1 and 21 share one array, so they are written as equal bytes.
			b[0] = b[1] = b[21] = sheet( 64, 1, 128, 160, 8, 0 );
			b[4] = sheet( 64, 1, 48, 64, 8, 0 );
			return b;
		}
		if ( file.equals( "/d3" ) )
			return many( 7 );
		if ( file.equals( "/d4" ) || file.equals( "/d12" ) )
			return many( 1 );
		if ( file.equals( "/d5" ) )
		{
			// block 5 = the board cells (16x16, dark); blocks 10..15 = the six gem colours
			byte[][] b = many( 16 );
			b[5] = sheet( 64, 0, 0, 0, 8, 0, 16, 0 );
			return b;
		}
		if ( file.equals( "/world" ) )
		{
			byte[][] b = many( 8 );
			b[0] = sheet( 64, 2, 126, 118, 8, 0 );
			return b;
		}
		if ( file.startsWith( "/c" ) )
			return new byte[][] { small(), sheet( 64, 2, 96, 64, 8, 0 ), sheet( 64, 2, 128, 160, 8, 0 ) };
		if ( file.startsWith( "/i" ) )
			return new byte[][] { sheet( 64, 1, 90, 60, 8, 2 ) };
		return null;
	}

	static byte[][] many( int n )
	{
		byte[][] b = new byte[n][];
		for ( int i = 0; i < n; i++ )
			b[i] = sheet( 64, 0, 0, 0, 8, 0, 12, i );
		return b;
	}

	/** 64 frames of 12x12 centred on the origin, 8 animations, 8 palettes. */
	static byte[] small()
	{
		return sheet( 64, 0, 0, 0, 8, 0, 12, 0 );
	}

	static byte[] sheet( int n, int big, int bw, int bh, int pals, int origin )
	{
		return sheet( n, big, bw, bh, pals, origin, 12, 0 );
	}

	/**
	 * A sheet of n frames, one module each: frames below big are bw x bh with the origin at the
	 * top-left (at 0), the centre (1) or the top centre (2); the others are sz x sz centred
	 * (bright, or dark from 16 up). Frame f has colour f + shift. Animations 0..7 hold 16 frames each, taken from the
	 * small frames when there are any.
	 */
	static byte[] sheet( int n, int big, int bw, int bh, int pals, int origin, int sz, int shift )
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		int[] w = new int[n], h = new int[n];
		s16( o, n );
		for ( int f = 0; f < n; f++ )
		{
			w[f] = f < big ? bw : sz;
			h[f] = f < big ? bh : sz;
			byte[] px = new byte[w[f] * h[f]];
			// Palette indices 1..8 are dark and 9..16 bright; the frame number plus shift, mod 8,
			// picks one of the eight.
			java.util.Arrays.fill( px, (byte) ( ( f < big || sz >= 16 ? 1 : 9 ) + ( f + shift ) % 8 ) );
			module( o, w[f], h[f], px );
		}
		s16( o, n );
		for ( int f = 0; f < n; f++ )
		{
			int c = f < big ? origin : 1;
			// Origin 1 centres both axes and origin 2 centres only x. A 12x12 frame centred this
			// way gets x -6 and y -6, and its box ends at (6, 6).
			int x = c > 0 ? -( w[f] >> 1 ) : 0, y = c == 1 ? -( h[f] >> 1 ) : 0;
			frame( o, f, x, y, w[f], h[f] );
		}
		// When there are small frames, the animations cycle through those frames only. With n 64
		// and big 1, frame k of animation a is 1 + (a*16 + k) % 63.
		int base = big < n ? big : 0;
		s16( o, 8 );
		for ( int a = 0; a < 8; a++ )
		{
			// Every animation is 16 frames long, and its length is stored in one byte.
			o.write( 16 );
			for ( int k = 0; k < 16; k++ )
				o.write( base + ( a * 16 + k ) % ( n - base ) );
		}
		palettes( o, pals );
		return o.toByteArray();
	}

	/** A font of height h: module 0 = space, 1 = narrow glyph, 2 = normal glyph. */
	static byte[] font( int h )
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		int[] w = { 3, 3, 6 };
		s16( o, 3 );
		for ( int m = 0; m < 3; m++ )
		{
			byte[] px = new byte[w[m] * h];
			// Modules 1 and 2 draw an outline over rows 1 to h-1 and columns 0 to w-2, so row 0
			// and the last column stay transparent as spacing. Module 0 stays empty.
			for ( int y = 1; m > 0 && y < h; y++ )
				for ( int x = 0; x < w[m] - 1; x++ )
					if ( y == 1 || y == h - 1 || x == 0 || x == w[m] - 2 )
						px[y * w[m] + x] = 9;
			module( o, w[m], h, px );
		}
		s16( o, 3 );
		for ( int m = 0; m < 3; m++ )
			frame( o, m, 0, 0, w[m], h );
		s16( o, 1 );
		o.write( 3 );
		for ( int m = 0; m < 3; m++ )
			o.write( m );
		palettes( o, 8 );
		return o.toByteArray();
	}

	/** Character to glyph module, 256 entries; control characters have no glyph (0xFF). */
	static byte[] charMap()
	{
		byte[] b = new byte[256];
		for ( int c = 0; c < 256; c++ )
			b[c] = (byte) ( c < 32 || ( c >= 127 && c < 160 ) ? 0xFF : c == ' ' || c == 160 ? 0 : NARROW.indexOf( c ) >= 0 ? 1 : 2 );
		return b;
	}

	/** Palette p: 0 transparent, 1..8 dark colours and 9..16 bright ones, both rotated by p. */
	static void palettes( ByteArrayOutputStream o, int n )
	{
		o.write( n );
		o.write( 17 );
		for ( int p = 0; p < n; p++ )
		{
			// Colour 0 is all zeros, so its alpha is 0 and it draws nothing.
			s32( o, 0 );
			for ( int i = 0; i < 8; i++ )
				s32( o, 0xFF000000 | DARK[( i + p ) % 8] );
			for ( int i = 0; i < 8; i++ )
				s32( o, 0xFF000000 | BRIGHT[( i + p ) % 8] );
		}
	}

	/** w, h, then the pixels as runs (count, index). */
	static void module( ByteArrayOutputStream o, int w, int h, byte[] px )
	{
		// Width and height are single bytes, so a module can be at most 255 pixels wide or high.
		o.write( w );
		o.write( h );
		for ( int i = 0; i < px.length; )
		{
			int j = i;
			// A run holds at most 255 pixels because its count is one byte.
			while ( j < px.length && j - i < 255 && px[j] == px[i] )
				j++;
			o.write( j - i );
			o.write( px[i] );
			i = j;
		}
	}

	/** One module at (x, y), its box as the bounding box, no points. */
	static void frame( ByteArrayOutputStream o, int m, int x, int y, int w, int h )
	{
		s16( o, x );
		s16( o, y );
		s16( o, x + w );
		s16( o, y + h );
		o.write( 1 );
		s16( o, m );
		s16( o, x );
		s16( o, y );
		o.write( 0 );
	}

	static void s16( ByteArrayOutputStream o, int v )
	{
		// Only the low 8 bits of each write are kept, so negative offsets go out in two's
		// complement.
		o.write( v >> 8 );
		o.write( v );
	}

	static void s32( ByteArrayOutputStream o, int v )
	{
		s16( o, v >> 16 );
		s16( o, v );
	}
}
