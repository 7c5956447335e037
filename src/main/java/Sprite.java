import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Skeleton: filled in by issue 3. */
public class Sprite
{
	public int paletteCount;
	public int[][][] frameImages;
	public int currentPalette;
	public Object[] frames;
	public short[] frameOffsets;
	public byte[] frameData;
	public byte[] charMap;
	public byte[] metrics;
	public int spacing;
	public static int frameWidth;
	public static int lineHeight;
	public static short[] lineBreaks;

	public Sprite() {}
	public void load( byte[] data, int off ) {}
	public void loadWithPalette( byte[] data, int off, byte[] pal, int palOff, int mode ) {}
	public void loadPaletteVariant( byte[] data, int off, byte[] pal, int palOff, int a, int b, int c, int mode ) {}
	public void buildPalette( int pal, int a, int b, int c ) {}
	public void prepareFrameFull( int pal, int a, int b, int c, Object option, int mode ) {}
	public void buildImages() {}
	public void releasePalette( int pal ) {}
	public void release() {}
	public void prepareLayer( int pal, int frame ) {}
	public void drawClipped( Graphics g, int pal, int frame, int x, int y, int w, int h ) {}
	public void releaseImages() {}
	public void setPalette( int p ) { currentPalette = p; }
	public void paintFrame( Graphics g, int frame, int x, int y, int flags, int a, int b ) {}
	public void drawAnimFrame( Graphics g, int anim, int aframe, int x, int y, int flags, int a, int b ) {}
	public int getFrameCount( int anim ) { return 1; }
	public void getBounds( int[] r, int frame, int x, int y, int flags, int a, int b ) {}
	public void drawTile( Graphics g, int module, int x, int y, int flags ) {}
	public int getRectX( int frame, int i ) { return 0; }
	public int getRectY( int frame, int i ) { return 0; }
	public void setText( String s ) {}
	public short[] measureText( String s, int maxWidth ) { return lineBreaks; }
	public short[] wrapText( byte[] text, int[] lineWidths ) { return lineBreaks; }
	public void drawText( Graphics g, String s, int x, int y, int anchor ) {}
	public void drawParagraph( Graphics g, String s, int x, int y, int anchor ) {}
	public void drawMeasured( Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor ) {}
	public void drawTextLimited( Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor, int charLimit ) {}
	public static int measureLines( String s, int from, int to, char sep, int[] breaks ) { return 0; }
}
