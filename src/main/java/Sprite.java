import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A palettised sprite sheet (modules, frames, animations, palettes) that is also the bitmap font.
 *
 * Block format (all numbers big-endian, s16 signed):
 *   u16 moduleCount
 *     per module: u8 w, u8 h, then runs (u8 count 1..255, u8 palette index) until w*h pixels, row by row
 *   u16 frameCount
 *     per frame: s16 x1, y1, x2, y2   bounding box in pixels, relative to the frame origin
 *                u8 partCount, per part: u16 module, s16 x, s16 y   (module top-left from the origin)
 *                u8 pointCount, per point: s16 x, s16 y   (read by getPointX/getPointY)
 *   u16 animCount
 *     per animation: u8 n, then n x u8 frame
 *   u8 paletteCount, u8 colourCount, then paletteCount x colourCount x u32 ARGB (alpha 0 = transparent)
 *
 * As a font: a character c is drawn as module charMap[c] (0xFF = no glyph), its advance is the
 * module width, metrics[0] is the glyph height and metrics[1+m] the width of module m.
 * Text may hold '\n' and the pair 0x01 p (palette p; p = 0xFF returns to the previous palette).
 */
public class Sprite
{
	/** Number of palettes. */
	public int paletteCount;
	/** ARGB pixels of whole frames, [palette][frame], filled by prepareLayer. */
	public int[][][] frameImages;
	/** Palette used by drawing and text. */
	public int currentPalette;
	/** Per frame a short[]: x1, y1, x2, y2, parts, (module, x, y) per part, points, (x, y) per point. */
	public Object[] frames;
	/** Start of each animation in animFrames (one more entry ends the last one). */
	public short[] animOffsets;
	/** Frame ids of all animations. */
	public byte[] animFrames;
	/** Character to module map, shared by the fonts. */
	public byte[] charMap;
	/** [0] = glyph height, [1+m] = width of module m. */
	public byte[] metrics;
	/** Extra pixels between text lines. */
	public int spacing;

	/**
	 * Width and height of the text given to the last measureTextSize; measureText and wrapText set
	 * lineHeight to the height of one line.
	 */
	public static int textWidth;
	public static int lineHeight;
	/** Last wrap: [0] = line count, [2i+1] = end offset of line i, [2i+2] = its width. */
	public static short[] lineBreaks = new short[200];

	private int[] modW, modH;
	private byte[][] modPix;
	private int[][] pals;
	private Image[][] images;
	private short[] textLines = new short[40];

	public Sprite()
	{
	}

	// ---- loading

	private int pos;

	private int u8( byte[] d )
	{
		return d[pos++] & 0xFF;
	}

	private int s16( byte[] d )
	{
		// Signed: the high byte keeps its sign, so bytes 0xFF 0xFE give -2. Callers mask with
		// 0xFFFF to read counts.
		int v = ( d[pos] << 8 ) | ( d[pos + 1] & 0xFF );
		pos += 2;
		return v;
	}

	public void load( byte[] data, int off )
	{
		pos = off;
		int n = s16( data ) & 0xFFFF;
		modW = new int[n];
		modH = new int[n];
		modPix = new byte[n][];
		metrics = new byte[n + 1];
		for ( int m = 0; m < n; m++ )
		{
			int w = u8( data ), h = u8( data );
			byte[] px = new byte[w * h];
			for ( int i = 0; i < px.length; )
			{
				int c = u8( data );
				byte v = data[pos++];
				// A run longer than the pixels left is cut at the end of the module. The rest of
				// its count is not carried over to the next module.
				while ( c-- > 0 && i < px.length )
					px[i++] = v;
			}
			modW[m] = w;
			modH[m] = h;
			modPix[m] = px;
			metrics[m + 1] = (byte) w;
			// metrics[0] ends as the tallest module, which is used as the text line height.
			if ( h > ( metrics[0] & 0xFF ) )
				metrics[0] = (byte) h;
		}
		n = s16( data ) & 0xFFFF;
		frames = new Object[n];
		for ( int f = 0; f < n; f++ )
		{
			int x1 = s16( data ), y1 = s16( data ), x2 = s16( data ), y2 = s16( data );
			int parts = u8( data );
			// Parts are held apart because their count must come before them in fr, and the point
			// count follows them.
			int[] part = new int[parts * 3];
			for ( int i = 0; i < part.length; i++ )
				part[i] = s16( data );
			int points = u8( data );
			// Layout size: 2 parts and 1 point give 6 + 6 + 2 = 14 shorts.
			short[] fr = new short[6 + parts * 3 + points * 2];
			fr[0] = (short) x1;
			fr[1] = (short) y1;
			fr[2] = (short) x2;
			fr[3] = (short) y2;
			fr[4] = (short) parts;
			for ( int i = 0; i < part.length; i++ )
				fr[5 + i] = (short) part[i];
			fr[5 + part.length] = (short) points;
			for ( int i = 0; i < points * 2; i++ )
				fr[6 + part.length + i] = (short) s16( data );
			frames[f] = fr;
		}
		n = s16( data ) & 0xFFFF;
		animOffsets = new short[n + 1];
		// The first pass only sums the lengths to size animFrames. The second pass rewinds to
		// start and copies.
		int start = pos, total = 0;
		for ( int a = 0; a < n; a++ )
		{
			int c = u8( data );
			total += c;
			pos += c;
		}
		animFrames = new byte[total];
		pos = start;
		total = 0;
		for ( int a = 0; a < n; a++ )
		{
			int c = u8( data );
			animOffsets[a] = (short) total;
			System.arraycopy( data, pos, animFrames, total, c );
			pos += c;
			total += c;
		}
		// The end entry lets getFrameCount measure the last animation the same way as the others.
		animOffsets[n] = (short) total;
		readPalettes( data );
		images = new Image[paletteCount][];
	}

	private void readPalettes( byte[] data )
	{
		paletteCount = u8( data );
		int c = u8( data );
		pals = new int[paletteCount][c];
		for ( int p = 0; p < paletteCount; p++ )
			for ( int i = 0; i < c; i++ )
			{
				// Two s16 halves make one u32 ARGB. The low half is masked so its sign cannot fill
				// the high 16 bits.
				pals[p][i] = ( s16( data ) << 16 ) | ( s16( data ) & 0xFFFF );
			}
	}

	/** Palettes of another block (itself a whole sheet). */
	private static int[][] palettesOf( byte[] pal, int palOff )
	{
		Sprite s = new Sprite();
		// The palette block is parsed as a whole sheet, and only its palettes are kept.
		s.load( pal, palOff );
		return s.pals;
	}

	public void loadWithPalette( byte[] data, int off, byte[] pal, int palOff, int mode )
	{
		load( data, off );
		pals = palettesOf( pal, palOff );
		paletteCount = pals.length;
		// The image cache is reset, since its images were built with the replaced palettes.
		images = new Image[paletteCount][];
	}

	/** Palette a of this sheet becomes palette c of the palette block. */
	public void loadPaletteVariant( byte[] data, int off, byte[] pal, int palOff, int a, int b, int c, int mode )
	{
		if ( frames == null )
			load( data, off );
		int[][] src = palettesOf( pal, palOff );
		if ( a >= paletteCount )
		{
			// Grows the tables so that palette a exists. Cached images of the existing palettes
			// are kept.
			int[][] np = new int[a + 1][];
			System.arraycopy( pals, 0, np, 0, paletteCount );
			pals = np;
			paletteCount = a + 1;
			Image[][] ni = new Image[paletteCount][];
			System.arraycopy( images, 0, ni, 0, images.length );
			images = ni;
		}
		// A c past the end of the block falls back to the block's palette 0.
		pals[a] = src[c < src.length ? c : 0];
		// Drops images built with the old colours of palette a.
		images[a] = null;
	}

	// ---- images

	private int[] paletteFor( int p )
	{
		// An out-of-range palette falls back to palette 0, here and in imagesFor.
		if ( p < 0 || p >= paletteCount )
			p = 0;
		return pals[p];
	}

	private int[] moduleRGB( int m, int[] pal )
	{
		byte[] px = modPix[m];
		int[] rgb = new int[px.length];
		for ( int i = 0; i < px.length; i++ )
		{
			int k = px[i] & 0xFF;
			// An index past the palette gives 0, which is a fully transparent pixel.
			rgb[i] = k < pal.length ? pal[k] : 0;
		}
		return rgb;
	}

	/** Images of palette p, built when first needed. */
	private Image[] imagesFor( int p )
	{
		if ( p < 0 || p >= paletteCount )
			p = 0;
		if ( images[p] == null )
		{
			int[] pal = pals[p];
			Image[] im = new Image[modPix.length];
			for ( int m = 0; m < im.length; m++ )
				if ( modW[m] > 0 && modH[m] > 0 )
					im[m] = Image.createRGBImage( moduleRGB( m, pal ), modW[m], modH[m], true );
			images[p] = im;
		}
		return images[p];
	}

	public void buildPalette( int pal, int a, int b, int c )
	{
		imagesFor( pal );
	}

	public void prepareFrameFull( int pal, int a, int b, int c, Object option, int mode )
	{
		imagesFor( pal );
	}

	/** The pixels stay, so a released palette can be built again. */
	public void buildImages()
	{
	}

	public void releasePalette( int pal )
	{
		if ( pal >= 0 && pal < paletteCount )
			images[pal] = null;
	}

	/** Frees the module images; frameImages stay until releaseImages. */
	public void release()
	{
		// This only empties the cache. It stays null if load never ran.
		if ( images != null )
			images = new Image[paletteCount][];
	}

	public void prepareLayer( int pal, int frame )
	{
		if ( frameImages == null )
			frameImages = new int[paletteCount][frames.length][];
		short[] fr = (short[]) frames[frame];
		// The size comes from the bounding box: x1 = -4 and x2 = 12 give a width of 16.
		int w = fr[2] - fr[0], h = fr[3] - fr[1];
		int[] out = new int[w * h];
		int[] p = paletteFor( pal );
		for ( int i = 0; i < fr[4]; i++ )
		{
			// Module positions are made relative to the top-left corner of the box.
			int m = fr[5 + i * 3], mx = fr[6 + i * 3] - fr[0], my = fr[7 + i * 3] - fr[1];
			byte[] px = modPix[m];
			for ( int y = 0; y < modH[m]; y++ )
				for ( int x = 0; x < modW[m]; x++ )
				{
					int k = px[y * modW[m] + x] & 0xFF;
					int c = k < p.length ? p[k] : 0;
					int tx = mx + x, ty = my + y;
					// Pixels with alpha 0 leave earlier parts showing through. Parts outside the
					// box are cut.
					if ( ( c >>> 24 ) != 0 && tx >= 0 && ty >= 0 && tx < w && ty < h )
						out[ty * w + tx] = c;
				}
		}
		frameImages[pal][frame] = out;
	}

	/** Draws the prepared whole frame at (x, y), cut to w x h and to the clip. */
	public void drawClipped( Graphics g, int pal, int frame, int x, int y, int w, int h )
	{
		if ( frameImages == null || frameImages[pal][frame] == null )
			prepareLayer( pal, frame );
		short[] fr = (short[]) frames[frame];
		int fw = fr[2] - fr[0];
		// Intersects the target rectangle with the clip. Example: x = 10 and clipX = 14 start the
		// copy 4 columns into the row.
		int x1 = Math.max( x, g.getClipX() ), y1 = Math.max( y, g.getClipY() );
		int x2 = Math.min( x + Math.min( w, fw ), g.getClipX() + g.getClipWidth() );
		int y2 = Math.min( y + Math.min( h, fr[3] - fr[1] ), g.getClipY() + g.getClipHeight() );
		if ( x2 > x1 && y2 > y1 )
			g.drawRGB( frameImages[pal][frame], ( y1 - y ) * fw + x1 - x, fw, x1, y1, x2 - x1, y2 - y1, true );
	}

	public void releaseImages()
	{
		frameImages = null;
	}

	// ---- drawing

	public void setPalette( int p )
	{
		currentPalette = p;
	}

	public void paintFrame( Graphics g, int frame, int x, int y, int flags, int a, int b )
	{
		short[] fr = (short[]) frames[frame];
		Image[] im = imagesFor( currentPalette );
		for ( int i = 0; i < fr[4]; i++ )
		{
			Image m = im[fr[5 + i * 3]];
			if ( m != null )
				g.drawImage( m, x + fr[6 + i * 3], y + fr[7 + i * 3], Graphics.TOP | Graphics.LEFT );
		}
	}

	public void drawAnimFrame( Graphics g, int anim, int aframe, int x, int y, int flags, int a, int b )
	{
		// Frame ids are read as unsigned bytes, so an animation can name frames 0 to 255.
		paintFrame( g, animFrames[animOffsets[anim] + aframe] & 0xFF, x, y, flags, a, b );
	}

	public int getFrameCount( int anim )
	{
		return animOffsets[anim + 1] - animOffsets[anim];
	}

	/** r = x1, y1, x2, y2 in 8.8 fixed point; x and y are 8.8 too. */
	public void getBounds( int[] r, int frame, int x, int y, int flags, int a, int b )
	{
		short[] fr = (short[]) frames[frame];
		// The pixel box is shifted into 8.8: x1 = -3 adds -768 to x.
		r[0] = x + ( fr[0] << 8 );
		r[1] = y + ( fr[1] << 8 );
		r[2] = x + ( fr[2] << 8 );
		r[3] = y + ( fr[3] << 8 );
	}

	public void drawTile( Graphics g, int module, int x, int y, int flags )
	{
		Image m = imagesFor( currentPalette )[module];
		if ( m != null )
			g.drawImage( m, x, y, Graphics.TOP | Graphics.LEFT );
	}

	public int getPointX( int frame, int i )
	{
		return point( frame, i, 0 );
	}

	public int getPointY( int frame, int i )
	{
		return point( frame, i, 1 );
	}

	private int point( int frame, int i, int c )
	{
		short[] fr = (short[]) frames[frame];
		// The point count sits right after the parts.
		int at = 5 + fr[4] * 3;
		// A point index past the count gives 0.
		return i < fr[at] ? fr[at + 1 + i * 2 + c] : 0;
	}

	// ---- text

	/** Module of character c, or -1. */
	private int glyph( int c )
	{
		int m;
		if ( charMap != null )
			m = c < charMap.length ? charMap[c] & 0xFF : 0xFF;
		else
			m = c == ' ' ? 0 : modW.length - 1;
		return m < modW.length ? m : -1;
	}

	private int advance( int c )
	{
		int m = glyph( c );
		return m < 0 ? 0 : modW[m];
	}

	public void measureTextSize( String s )
	{
		// A width of 0x7FFF means in effect that only '\n' breaks lines.
		textLines = wrap( s, null, 0x7FFF, textLines );
		int n = textLines[0], w = 0;
		for ( int i = 0; i < n; i++ )
			if ( textLines[2 * i + 2] > w )
				w = textLines[2 * i + 2];
		textWidth = w;
		// n heights plus n - 1 gaps: 3 lines of height 8 with spacing 2 give 28.
		lineHeight = n * ( metrics[0] & 0xFF ) + ( n - 1 ) * spacing;
	}

	public short[] measureText( String s, int maxWidth )
	{
		lineBreaks = wrap( s, null, maxWidth, lineBreaks );
		// Here lineHeight is one line, unlike in measureTextSize.
		lineHeight = metrics[0] & 0xFF;
		return lineBreaks;
	}

	public short[] wrapText( byte[] text, int[] lineWidths )
	{
		char[] cs = new char[text.length];
		for ( int i = 0; i < cs.length; i++ )
			cs[i] = (char) ( text[i] & 0xFF );
		lineBreaks = wrap( new String( cs ), lineWidths, 0, lineBreaks );
		lineHeight = metrics[0] & 0xFF;
		return lineBreaks;
	}

	/**
	 * Word-wraps s into buf (grown when too small): line i may be as wide as widths[i] (the last
	 * entry past its end), or max when widths is null. A line ends after its '\n' or break space.
	 */
	private short[] wrap( String s, int[] widths, int max, short[] buf )
	{
		int len = s.length(), n = 0, start = 0;
		while ( true )
		{
			// Lines past the end of widths reuse its last entry.
			int limit = widths == null ? max : widths[n < widths.length ? n : widths.length - 1];
			int w = 0, end = len, lineW = -1, brk = -1, brkW = 0;
			for ( int i = start; i < len; i++ )
			{
				char c = s.charAt( i );
				if ( c == '\n' )
				{
					end = i + 1;
					lineW = w;
					break;
				}
				if ( c == 1 )
				{
					// A 0x01 code and its palette byte take no width and are skipped together.
					i++;
					continue;
				}
				if ( c == ' ' )
				{
					brk = i;
					// The width before the space is kept, so the space is not counted in the line
					// width.
					brkW = w;
				}
				int a = advance( c );
				// i > start keeps at least one character on every line, so a glyph wider than the
				// limit still makes progress. A space never breaks the line itself.
				if ( w + a > limit && c != ' ' && i > start )
				{
					if ( brk >= 0 )
					{
						// The next line starts after the space.
						end = brk + 1;
						lineW = brkW;
					}
					else
					{
						// With no space to break at, the word is split before this character.
						end = i;
						lineW = w;
					}
					break;
				}
				w += a;
			}
			if ( lineW < 0 )
				lineW = w;
			// Needs 2n + 3 entries: the count at [0] plus two entries per line.
			if ( 2 * n + 3 > buf.length )
			{
				short[] nb = new short[buf.length * 2];
				System.arraycopy( buf, 0, nb, 0, buf.length );
				buf = nb;
			}
			buf[2 * n + 1] = (short) end;
			buf[2 * n + 2] = (short) lineW;
			n++;
			start = end;
			// An empty string still gives one empty line, and a final '\n' adds no empty line
			// after it.
			if ( end >= len )
				break;
		}
		buf[0] = (short) n;
		return buf;
	}

	public void drawText( Graphics g, String s, int x, int y, int anchor )
	{
		textLines = wrap( s, null, 0x7FFF, textLines );
		drawLines( g, s, textLines, x, y, 0, -1, anchor, 0x7FFFFFFF );
	}

	public void drawParagraph( Graphics g, String s, int x, int y, int anchor )
	{
		drawText( g, s, x, y, anchor );
	}

	public void drawMeasured( Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor )
	{
		drawLines( g, s, lines, x, y, first, count, anchor, 0x7FFFFFFF );
	}

	public void drawTextLimited( Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor, int charLimit )
	{
		drawLines( g, s, lines, x, y, first, count, anchor, charLimit );
	}

	/** Lines first..first+count-1 (count -1 = the rest), stopping at character limit. */
	private void drawLines( Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor, int limit )
	{
		int n = lines[0];
		if ( first < 0 )
			first = 0;
		// A count of -1, or one that runs past the end, is cut to the lines that are left.
		if ( count < 0 || first + count > n )
			count = n - first;
		if ( count <= 0 )
			return;
		int h = metrics[0] & 0xFF, step = h + spacing;
		int total = count * h + ( count - 1 ) * spacing;
		// Vertical anchoring uses the whole block. Horizontal anchoring uses each line's own
		// width.
		if ( ( anchor & Graphics.BOTTOM ) != 0 )
			y -= total;
		else if ( ( anchor & Graphics.VCENTER ) != 0 )
			y -= total >> 1;
		int saved = currentPalette, prev = currentPalette;
		int len = s.length();
		if ( limit > len )
			limit = len;
		for ( int l = first; l < first + count; l++ )
		{
			// Line l starts where line l - 1 ended; end offsets are at the odd indices.
			int from = l == 0 ? 0 : lines[2 * l - 1], to = lines[2 * l + 1];
			if ( to > limit )
				to = limit;
			int lx = x, w = lines[2 * l + 2];
			if ( ( anchor & Graphics.RIGHT ) != 0 )
				lx -= w;
			else if ( ( anchor & Graphics.HCENTER ) != 0 )
				lx -= w >> 1;
			for ( int i = from; i < to; i++ )
			{
				char c = s.charAt( i );
				if ( c == 1 )
				{
					// Only one earlier palette is kept, so 0xFF undoes just the last switch and
					// nested switches do not stack.
					if ( ++i < len )
					{
						int p = s.charAt( i ) & 0xFF;
						if ( p == 0xFF )
							currentPalette = prev;
						else
						{
							prev = currentPalette;
							currentPalette = p;
						}
					}
					continue;
				}
				// The '\n' that ends a line lies inside its range but is not drawn.
				if ( c == '\n' )
					continue;
				int m = glyph( c );
				if ( m >= 0 )
				{
					drawTile( g, m, lx, y, 0 );
					lx += modW[m];
				}
			}
			y += step;
		}
		// The palette is restored so that colour codes in the text do not carry into later
		// drawing.
		currentPalette = saved;
	}

	/** Counts the sep-separated lines of s[from, to) and puts the break positions in breaks. */
	public static int measureLines( String s, int from, int to, char sep, int[] breaks )
	{
		int n = 1;
		for ( int i = from; i < to; i++ )
			if ( s.charAt( i ) == sep )
			{
				// Breaks past the end of breaks are counted but not stored. An empty range returns
				// 1.
				if ( n - 1 < breaks.length )
					breaks[n - 1] = i;
				n++;
			}
		return n;
	}
}
