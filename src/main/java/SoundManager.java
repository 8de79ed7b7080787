import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager
{
	public static boolean soundEnabled = true;
	public static boolean vibrationEnabled = true;
	private static Player currentPlayer = null;
	private static Hashtable playerCache = null;
	
	public static void preload(int assetId)
	{
		if(assetId == 0) return;
		if(playerCache == null)
		{
			playerCache = new Hashtable();
		}
		Integer key = new Integer(assetId);
		if(playerCache.get(key) != null) return;
		Player player = createPlayer(assetId);
		if(player != null) playerCache.put(key, player);
		ArchiveLoader.removeCached(assetId);
	}
	
	private static Player createPlayer(int assetId)
	{
		Player player = null;
		String mime;
		// The top type bits select the MIME type: 0x0B000000 for MIDI, 0x0A000000 for MPEG, and
		// anything else is treated as WAV.
		int typePrefix = assetId & 520093696;
		if(typePrefix == 184549376)
		{
			mime = "audio/midi";
		}
		else if(typePrefix == 167772160)
		{
			mime = "audio/mpeg";
		}
		else
		{
			mime = "audio/x-wav";
		}
		// A failure to open or create the player leaves the result null.
		InputStream stream = null;
		try
		{
			stream = ArchiveLoader.openStream(assetId);
			player = Manager.createPlayer(stream, mime);
		}
		catch (Exception e)
		{
			try
			{
				if(stream != null) stream.close();
			}
			catch (Exception closeError)
			{
			}
		}
		return player;
	}
	
	public static void play(int assetId, boolean loop)
	{
		if(!soundEnabled || assetId == 0) return;
		// Only one player sounds at a time. Any current one is stopped before the next starts.
		stop();
		Player player = null;
		if(playerCache != null)
		{
			Integer key = new Integer(assetId);
			player = (Player)playerCache.get(key);
		}
		if(player == null)
		{
			player = createPlayer(assetId);
		}
		currentPlayer = player;
		try
		{
			// A loop count of -1 repeats the sound until it is stopped; a cached player is set back
			// to one play, or a looping sound played before would loop again.
			player.setLoopCount(loop ? -1 : 1);
			player.start();
		}
		catch (Exception e)
		{
		}
	}
	
	public static void stop()
	{
		Player player = currentPlayer;
		if(player == null) return;
		try
		{
			player.stop();
			// Deallocate frees media resources, but a cached player stays in the cache and can be
			// started again. A player made for one play is closed.
			player.deallocate();
			if(playerCache == null || !playerCache.contains(player)) player.close();
		}
		catch (Exception e)
		{
		}
		currentPlayer = null;
	}
	
	public static void vibrate()
	{
		if(!vibrationEnabled) return;
		// Vibrates for 800 milliseconds.
		GameEngine.display.vibrate(800);
	}
	
	/**
	 * Removes the player from the cache and closes it, so a later play of this asset creates a
	 * fresh player.
	 */
	public static void release(int assetId)
	{
		if(assetId == 0 || playerCache == null) return;
		Integer key = new Integer(assetId);
		Player cachedPlayer = (Player)playerCache.remove(key);
		if(cachedPlayer != null)
		{
			cachedPlayer.close();
		}
	}
}
