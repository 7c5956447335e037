import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteTest
{
	/** Help page 2 wraps text 216 at 132; page 4 wraps "\001\002Line Gem:\001\377\n" + two texts at 126 with spacing 4. */
	@Test
	public void helpPageWrapsColoursAndSpacesItsTextAndDrawsFramesInTheirBounds() throws Exception
	{
		Game.toMainMenu();
		Game.press( Game.DOWN, 5 );
		Game.press( Game.FIRE );
		Game.waitFor( "help", new Game.Cond() { boolean ok() { return GameCanvas.currentScreen == 12 && GameCanvas.infoScreenKind == 0; } } );
		// Page 2: text 216 wrapped at 132 (one of its lines is exactly 132 wide).
		Game.press( Game.RIGHT );
		page( 1 );
		Sprite font = GameCanvas.smallFont;
		// lineBreaks as read here: l[0] is the line count, then each line's end index and width.
		wraps( font, GameCanvas.getText( 216 ), Sprite.lineBreaks.clone(), 132 );

		Game.press( Game.RIGHT, 2 );
		page( 3 );
		short[] l = Sprite.lineBreaks.clone();
		int[] px = screen();
		String s = "\001\002" + GameCanvas.getText( 178 ) + ":\001\377\n" + GameCanvas.getText( 179 ) + "\n" + GameCanvas.getText( 180 );
		wraps( font, s, l, 126 );
		// The first line ends just past the first newline and holds the title alone.
		assertEquals( s.indexOf( '\n' ) + 1, l[1] );

		// The popup has its least height 110 around y 80, padding 7: the text ends at y 128, and line i
		// starts at 128 - (5 x 7 + 4 x 4) + i x (7 + 4). Each glyph is a box in rows 1 to h - 1.
		int h = font.metrics[0], top = 128 - ( l[0] * h + ( l[0] - 1 ) * 4 );
		// Samples each line's first glyph row at its left edge, which is 64 minus half its width
		// when centred on the 128-wide screen.
		int title = px[( top + 1 ) * 128 + 64 - ( l[2] >> 1 )], body = px[( top + h + 4 + 1 ) * 128 + 64 - ( l[4] >> 1 )];
		assertNotEquals( title, body );
		for ( int y = top; y < 128; y++ )
		{
			// line is the text line; row is the pixel row within its h + 4 band.
			int line = ( y - top ) / ( h + 4 ), row = ( y - top ) % ( h + 4 );
			assertEquals( "row " + y, row >= 1 && row < h, has( px, y, line == 0 ? title : body ) );
			assertTrue( "row " + y, !has( px, y, line == 0 ? body : title ) );
		}

		// The page counter's frame 4 of sprite 11 at (64, 80 + 55 + 8): a plain module filling its bounds.
		int[] r = new int[4];
		// Positions and the bounds in r are 8.8 fixed point, hence << 8 and >> 8; 143 is 80 + 55 +
		// 8.
		GameCanvas.gameSprites[11].getBounds( r, 4, 64 << 8, 143 << 8, 0, 0, 0 );
		int c = px[143 * 128 + 64];
		// Reaches one pixel past each edge so the colour must stop at the bounds.
		for ( int y = ( r[1] >> 8 ) - 1; y <= r[3] >> 8; y++ )
			for ( int x = ( r[0] >> 8 ) - 1; x <= r[2] >> 8; x++ )
			{
				boolean in = x >= r[0] >> 8 && x < r[2] >> 8 && y >= r[1] >> 8 && y < r[3] >> 8;
				assertEquals( x + "," + y, in, px[y * 128 + x] == c );
			}
	}

	private static void page( final int i ) throws Exception
	{
		Game.waitFor( "page " + i, new Game.Cond() { boolean ok() { return GameCanvas.selectedIndex == i && GameCanvas.rebuildPending == 0; } } );
		Game.frames( 2 );
	}

	/** The lines l cover s; each is as wide as its glyphs, fits max, and the next word would not. */
	private static void wraps( Sprite font, String s, short[] l, int max )
	{
		// The last line's end equals the length of s.
		assertEquals( s.length(), l[2 * l[0] - 1] );
		for ( int i = 0, from = 0; i < l[0]; from = l[2 * i + 1], i++ )
		{
			int end = l[2 * i + 1];
			assertEquals( width( font, s.substring( from, end ).trim() ), l[2 * i + 2] );
			assertTrue( l[2 * i + 2] <= max );
			// A line broken at a space must leave no room for that space and the next word.
			if ( s.charAt( end - 1 ) == ' ' )
				assertTrue( l[2 * i + 2] + width( font, " " + s.substring( end ).split( "[ \n]" )[0] ) > max );
		}
	}

	private static int width( Sprite font, String t )
	{
		int w = 0;
		for ( int i = 0; i < t.length(); i++ )
			if ( t.charAt( i ) == 1 )
				i++;
			else
				w += font.metrics[1 + ( font.charMap[t.charAt( i )] & 0xFF )];
		return w;
	}

	private static boolean has( int[] px, int y, int colour )
	{
		for ( int x = 0; x < 128; x++ )
			if ( px[y * 128 + x] == colour )
				return true;
		return false;
	}

	/** Paints the next frame of the game into an image (paint draws while frameReady is set). */
	private static int[] screen() throws Exception
	{
		Image img = Image.createImage( 128, 160 );
		// Checks every 2 ms under the instance lock and paints only once frameReady is set.
		for ( boolean done = false; !done; Thread.sleep( 2 ) )
			synchronized ( GameCanvas.instance )
			{
				if ( done = GameCanvas.frameReady )
					GameCanvas.instance.paint( img.getGraphics() );
			}
		int[] px = new int[128 * 160];
		img.getRGB( px, 0, 128, 0, 0, 128, 160 );
		return px;
	}
}
