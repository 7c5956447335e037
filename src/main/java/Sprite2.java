/** Skeleton: filled in by issue 5. */
public class Sprite2 implements Runnable
{
	public Sprite2() {}
	public void run() {}
	public void play( int id, int loop ) {}
	public void stop() {}
	public boolean isPlaying() { return false; }
}
