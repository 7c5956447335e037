import javax.microedition.lcdui.Graphics;

/**
 * One animated thing on the screen, in two uses.
 *
 * The player (Sprite, x, y, Object) plays one animation of one sprite: setAnimation picks and restarts it,
 * advance steps it (it stops on its last frame, and isFinished then turns true), draw shows the current frame.
 *
 * The other forms make the one-shot effects of GameCanvas's layered list. update steps them by type and
 * render draws them; a finished effect sets type to 0 (the list then drops it) and leaves the active count
 * through GameCanvas.markInactive.
 *   type 1: animation p[0] of the sprite, once, in palette p[1] where given (the 7-argument form also travels
 *           to the pixel (a, b) while it plays);
 *   type 2: a number p[0] (or, with p[2] = 1, the text id p[0]) in font s that floats up; p[1] = start delay;
 *   type 3: a burst of particles (the 7-argument kind/count form);
 *   type 4: a number p[0] in font s that waits, travels to the pixel (p[3], p[4]) in p[2] ticks, then adds
 *           p[0] to GameCanvas.currentScore;
 *   type 5: frame p[2] of the marker sprite that travels to the pixel (p[0], p[1]) in p[3] ticks, then, when
 *           p[4] >= 0, shows frame p[2] + p[4] there for a moment.
 * Positions are in 8.8 fixed point. Nothing moves or shows before startDelay runs out.
 */
public class Effect
{
	/** Position, 8.8 fixed point. */
	public int x, y;
	/** Counted in GameCanvas.activeCount (markActive / markInactive). */
	public boolean active;
	/** Sort key of the layered list. */
	public int layer;
	/** 0 = dead (removed from the list), else the kind of effect. */
	public int type;
	/** Ticks to wait before the effect starts. */
	public int startDelay;
	/** Set by callers (65536 on the treasure picture); no drawing uses it. */
	public int extra;
	/** Animation being played. */
	public int animIndex;
	/** Frame within that animation; -1 = a list effect not yet started. */
	public int frameIndex;

	/** Type of the player form; never in the list. */
	private static final int PLAYER = 6;
	/** Floating text: rises for RISE ticks, gone after LIFE. */
	private static final int RISE = 16, LIFE = 24;
	/** Ticks a type 4 number waits before it travels. */
	private static final int WAIT = 8;
	/** Ticks a type 5 marker shows its arrival frame. */
	private static final int HOLD = 10;
	/** Least life of a burst particle, in ticks. */
	private static final int PART_LIFE = 12;

	private Sprite sprite;
	private int[] params;
	/** Palette to draw with, or -1 for the sprite's own. */
	private int palette = -1;
	/** The player's animation has shown its last frame. */
	private boolean done;
	/** Ticks since the start (after the delay). */
	private int age;
	/** Travel target (8.8) and ticks left to reach it. */
	private int targetX, targetY, steps;
	/** Text of types 2 and 4. */
	private String text;
	/** Burst particles: position, speed (8.8), own delay and age. */
	private int[] px, py, vx, vy, pDelay, pAge;
	private int partLife;

	/** The player: animation 0 of s at the pixel (x, y). */
	public Effect( Sprite s, int x, int y, Object o )
	{
		sprite = s;
		this.x = x << 8;
		this.y = y << 8;
		type = PLAYER;
	}

	/** A list effect of type 1, 2, 4 or 5 at the pixel (x, y). */
	public Effect( int type, int[] p, Sprite s, int x, int y )
	{
		this.type = type;
		params = p;
		sprite = s;
		this.x = x << 8;
		this.y = y << 8;
		frameIndex = -1;
		if ( type == 1 )
		{
			animIndex = p[0];
			if ( p.length > 1 )
				palette = p[1];
		}
		else if ( type == 2 || type == 4 )
		{
			// The font's palette is the one set while the effect is made.
			palette = s.currentPalette;
			text = ( type == 2 && p.length > 2 && p[2] == 1 ) ? GameCanvas.getText( p[0] ) : String.valueOf( p[0] );
			if ( p.length > 1 )
				startDelay = p[1];
			if ( type == 4 )
			{
				steps = p[2];
				targetX = p[3] << 8;
				targetY = p[4] << 8;
			}
		}
		else if ( type == 5 )
		{
			animIndex = p[2];
			steps = p[3];
			targetX = p[0] << 8;
			targetY = p[1] << 8;
		}
	}

	/** A burst: n particles of animation anim around the pixel (x, y); spread in 8.8 (-1 = default). */
	public Effect( int kind, int n, Sprite s, int anim, int x, int y, int spread )
	{
		type = 3;
		sprite = s;
		animIndex = anim;
		this.x = x << 8;
		this.y = y << 8;
		if ( spread < 0 )
			spread = 12 << 8;
		int c = frameCount( anim );
		// A particle lives at least PART_LIFE ticks, and long enough for the animation to play
		// once.
		partLife = c > PART_LIFE ? c : PART_LIFE;
		px = new int[n];
		py = new int[n];
		vx = new int[n];
		vy = new int[n];
		pDelay = new int[n];
		pAge = new int[n];
		for ( int i = 0; i < n; i++ )
		{
			// A random point in the unit circle (1.0 = 256).
			int dx, dy;
			do
			{
				// Points outside the circle of radius 256 are drawn again.
				dx = GameCanvas.randomInt( 513 ) - 256;
				dy = GameCanvas.randomInt( 513 ) - 256;
			}
			while ( dx * dx + dy * dy > 65536 );
			// Scales the point by spread / 256. The default 12 << 8 gives a factor of 192, so dx
			// 256 becomes 3072, which is 12 pixels.
			dx = dx * ( spread >> 4 ) >> 4;
			dy = dy * ( spread >> 4 ) >> 4;
			if ( kind == 0 )
			{
				// Kind 0 flies out from the centre and reaches the spread at the end of its life.
				px[i] = this.x;
				py[i] = this.y;
				// Particles move at ages 1..partLife, partLife steps in all. A kind 0 particle
				// therefore ends at its point in the spread, short only by the division's
				// remainder.
				vx[i] = dx / partLife;
				vy[i] = dy / partLife;
			}
			else
			{
				// Kind 1 twinkles at random places in the spread, drifting up, each at its own time.
				px[i] = this.x + dx;
				py[i] = this.y + dy;
				// -64 is a quarter pixel up per tick.
				vy[i] = -64;
				pDelay[i] = GameCanvas.randomInt( 8 );
			}
		}
	}

	/** Type 1 that travels to the pixel (a, b) while it plays. */
	public Effect( int type, Sprite s, int[] p, int x, int y, int a, int b )
	{
		this( type, p, s, x, y );
		targetX = a << 8;
		targetY = b << 8;
		int c = frameCount( animIndex );
		// Travel takes one tick per frame, so it ends when the animation first reaches its last
		// frame.
		steps = c > 0 ? c : 1;
	}

	/** Choose animation anim and restart it. */
	public void setAnimation( int anim )
	{
		animIndex = anim;
		frameIndex = 0;
		done = false;
	}

	/** One tick of the player: the next frame, or finished on the last one. */
	public void advance()
	{
		// Once done, the player stays on its last frame until setAnimation restarts it.
		if ( done )
			return;
		if ( frameIndex + 1 < frameCount( animIndex ) )
			frameIndex++;
		else
			done = true;
	}

	/** One tick of the effect, by type. */
	public void update()
	{
		if ( type == PLAYER )
		{
			advance();
			return;
		}
		if ( type == 0 )
			return;
		if ( startDelay > 0 )
		{
			startDelay--;
			return;
		}
		age++;
		switch ( type )
		{
			case 1:
				move();
				if ( frameIndex + 1 < frameCount( animIndex ) )
					frameIndex++;
				else if ( steps > 0 )
					frameIndex = 0;	// still travelling: play again
				else
					finish();
				break;
			case 2:
				if ( age <= RISE )
					y -= 256;
				if ( age > LIFE )
					finish();
				break;
			case 3:
				if ( !stepParticles() )
					finish();
				break;
			case 4:
				// The number waits WAIT ticks, then travels. The score is added only when the
				// travel is over, or at age 9 when p[2] is 0.
				if ( age > WAIT && !move() )
				{
					GameCanvas.currentScore += params[0];
					finish();
				}
				break;
			case 5:
				// Type 5 uses animIndex itself as the frame to draw; frameIndex stays 0.
				frameIndex = 0;
				if ( !move() )
				{
					// age includes the travel ticks, so the arrival frame shows for about HOLD
					// ticks after p[3].
					if ( params[4] < 0 || age > params[3] + HOLD )
						finish();
					else
						animIndex = params[2] + params[4];	// arrival frame
				}
				break;
			default:
				finish();
		}
	}

	/** Draws the player's current frame at (x, y). */
	public void draw( Graphics g )
	{
		if ( type == PLAYER )
			paint( g, animIndex, frameIndex, x >> 8, y >> 8 );
		else
			render( g );
	}

	/** Draws the effect, by type. */
	public void render( Graphics g )
	{
		if ( type == PLAYER )
		{
			// draw sends every non-player type back here, so the two never call each other in a
			// loop.
			draw( g );
			return;
		}
		// Nothing shows before the first tick after the delay.
		if ( type == 0 || age == 0 || sprite == null )
			return;
		// The palette is put back after drawing, so the sprite's other users keep their own.
		int saved = sprite.currentPalette;
		if ( palette >= 0 )
			sprite.setPalette( palette );
		switch ( type )
		{
			case 1:
				paint( g, animIndex, frameIndex, x >> 8, y >> 8 );
				break;
			case 2:
			case 4:
				sprite.drawText( g, text, x >> 8, y >> 8, Graphics.HCENTER | Graphics.VCENTER );
				break;
			case 3:
				int c = frameCount( animIndex );
				// A particle shows only after its own delay, at ages 1..partLife, cycling through
				// the animation's frames.
				for ( int i = 0; i < px.length && c > 0; i++ )
					if ( pDelay[i] == 0 && pAge[i] > 0 && pAge[i] <= partLife )
						paint( g, animIndex, ( pAge[i] - 1 ) % c, px[i] >> 8, py[i] >> 8 );
				break;
			case 5:
				if ( sprite.frames != null && animIndex >= 0 && animIndex < sprite.frames.length )
					sprite.paintFrame( g, animIndex, x >> 8, y >> 8, 0, 0, 0 );
				break;
		}
		if ( palette >= 0 )
			sprite.setPalette( saved );
	}

	/** True once the animation has shown its last frame (or the effect is over). */
	public boolean isFinished()
	{
		return done || type == 0;
	}

	/** Bounds {x1, y1, x2, y2} of the current frame at (x, y), 8.8. */
	public int[] getRect()
	{
		int[] r = new int[] { x, y, x, y };
		int f = frameIndex < 0 ? 0 : frameIndex;
		// Without an animation, the animation index is taken as a frame index, as frameCount and
		// paint also do.
		int id = hasAnim( animIndex ) ? sprite.animFrames[sprite.animOffsets[animIndex] + f] & 0xFF : animIndex;
		if ( sprite != null && sprite.frames != null && id >= 0 && id < sprite.frames.length )
			sprite.getBounds( r, id, x, y, 0, 0, 0 );
		return r;
	}

	/** 8.8 fixed point to pixels. */
	public static int toPixels( int v )
	{
		return v >> 8;
	}

	// ---- helpers

	/** End: removed from the list on its next pass, and no longer active. */
	private void finish()
	{
		// Type 0 stops all further updates and drawing, even before the list drops the effect.
		type = 0;
		GameCanvas.markInactive( this );
	}

	/** One tick of every burst particle; false when all are over. */
	private boolean stepParticles()
	{
		boolean alive = false;
		for ( int i = 0; i < px.length; i++ )
		{
			if ( pDelay[i] > 0 )
			{
				pDelay[i]--;
				alive = true;
			}
			else if ( pAge[i] <= partLife )
			{
				if ( pAge[i] > 0 )
				{
					px[i] += vx[i];
					py[i] += vy[i];
				}
				// Shown at ages 1..partLife; partLife + 1 = over.
				if ( ++pAge[i] <= partLife )
					alive = true;
			}
		}
		return alive;
	}

	/** One travel step towards the target; false when there is nothing left to travel. */
	private boolean move()
	{
		if ( steps <= 0 )
			return false;
		// Dividing the distance left by the steps left lands exactly on the target at the last
		// step. Going from 0 to 1000 in 4 steps moves 250 each time.
		x += ( targetX - x ) / steps;
		y += ( targetY - y ) / steps;
		steps--;
		return true;
	}

	private boolean hasAnim( int anim )
	{
		return sprite != null && sprite.animOffsets != null && anim >= 0 && anim < sprite.animOffsets.length;
	}

	/** Frames in animation anim; a sheet without it plays frame anim alone. */
	private int frameCount( int anim )
	{
		if ( sprite == null )
			return 0;
		return hasAnim( anim ) ? sprite.getFrameCount( anim ) : 1;
	}

	/** Draws frame i of animation anim at the pixel (px, py). */
	private void paint( Graphics g, int anim, int i, int px, int py )
	{
		if ( sprite == null || i < 0 )
			return;
		if ( hasAnim( anim ) )
		{
			if ( i < sprite.getFrameCount( anim ) )
				sprite.drawAnimFrame( g, anim, i, px, py, 0, 0, 0 );
		}
		else if ( sprite.frames != null && anim >= 0 && anim < sprite.frames.length )
			sprite.paintFrame( g, anim, px, py, 0, 0, 0 );
	}
}
