import javax.microedition.media.Player;

/**
 * The sound thread: plays the player of the sound asked for (GameCanvas.players), one at a
 * time, and ends when a newer SoundThread replaces it as GameCanvas.soundThread.
 */
public class SoundThread implements Runnable
{
	private Player current;
	private int nextId = -1;
	private int nextLoop;

	public SoundThread()
	{
	}

	public void run()
	{
		// The loop ends once a newer SoundThread is installed, and the old one then stops its
		// player.
		while ( GameCanvas.soundThread == this )
		{
			int id;
			int loop;
			synchronized ( this )
			{
				if ( nextId < 0 )
				{
					try
					{
						// Waits at most 100 ms, so a replaced thread notices within that time even
						// without a notify.
						wait( 100 );
					}
					catch ( InterruptedException e )
					{
					}
					continue;
				}
				id = nextId;
				loop = nextLoop;
			}
			start( id, loop );
			synchronized ( this )
			{
				// Clears the request only if no newer play came in while starting. Otherwise the
				// newer id is started on the next pass.
				if ( nextId == id )
					nextId = -1;
			}
		}
		stop();
	}

	/** Asks for sound id, played loop times (-1: until stopped). */
	public synchronized void play( int id, int loop )
	{
		nextId = id;
		nextLoop = loop;
		GameCanvas.activeSound = id;
		notify();
	}

	/** Stops the sound playing, and one asked for and not started yet. */
	public synchronized void stop()
	{
		nextId = -1;
		if ( current != null )
		{
			try
			{
				current.stop();
			}
			catch ( Exception e )
			{
			}
			current = null;
		}
	}

	public synchronized boolean isPlaying()
	{
		// A request that has not started yet also counts as playing.
		return nextId >= 0 || current != null && current.getState() == Player.STARTED;
	}

	/* Stops the one playing, then starts the player of sound id */
	private void start( int id, int loop )
	{
		Player player = GameCanvas.players[id];
		synchronized ( this )
		{
			// If a stop or a newer play came in since run read the id, this request is dropped.
			if ( nextId != id )
				return;
			if ( current != null && current != player )
				stop();
			nextId = id;
			current = player;
		}
		if ( player == null )
			return;
		try
		{
			if ( player.getState() == Player.STARTED )
				player.stop();
			player.prefetch();
			player.setMediaTime( 0 );
			player.setLoopCount( loop );
			player.start();
		}
		catch ( Exception e )
		{
			System.out.println( "sound " + id + ": " + e );
		}
	}
}
