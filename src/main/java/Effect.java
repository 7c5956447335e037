import javax.microedition.lcdui.Graphics;

/** Skeleton: filled in by issue 4. */
public class Effect
{
	public int x, y;
	public boolean active;
	public int layer;
	public int type;
	public int frames;
	public int extra;
	public int animIndex;
	public int frameIndex;

	public Effect( Sprite s, int x, int y, Object o ) {}
	public Effect( int type, int[] p, Sprite s, int x, int y ) {}
	public Effect( int kind, int n, Sprite s, int anim, int x, int y, int spread ) {}
	public Effect( int type, Sprite s, int[] p, int x, int y, int a, int b ) {}
	public void setState( int anim ) {}
	public void advance() {}
	public void update() {}
	public void render( Graphics g ) {}
	public void draw( Graphics g ) {}
	public boolean isFinished() { return true; }
	public int[] getRect() { return new int[4]; }
	public static int toPixels( int v ) { return v >> 8; }
}
