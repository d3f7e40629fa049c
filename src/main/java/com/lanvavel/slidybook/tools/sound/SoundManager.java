package com.lanvavel.slidybook.tools.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.lanvavel.slidybook.model.global.Config;
import com.lanvavel.slidybook.model.reader.cinema.Soundv3;
import com.lanvavel.slidybook.tools.global.App;
import com.lanvavel.slidybook.tools.helper.file.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays book sounds from data/books/sounds/, with one MediaPlayer per file name.
 */
public class SoundManager
{
	private static SoundManager _soundManager;
	
	// Liste des musiques lues.
	private ConcurrentHashMap<String, MediaPlayer> players = new ConcurrentHashMap<String, MediaPlayer>();
	
	// Permet d'avoir la liste des timers.
	private HashMap<String, Timer> timers = new HashMap<String, Timer>();
	
	// Permet d'avoir la liste des musiques qui sont en cours d'arret.
	private List<String> playersStopping = new ArrayList<String>();
	
	private SoundManager()
	{
		// On empêche l'instanciation en dehors.
	}
	
	public static SoundManager getInstance()
	{
		if (_soundManager == null)
		{
			_soundManager = new SoundManager();
		}
		
		return _soundManager;
	}
	
	/**
	 * On joue la musique avec un certain delai. 
	 * @param soundName Nom du fichier.
	 * @param looping Permet de jouer en boucle.
	 * @param delay Delai.
	 */
	public void playMusicWithDelay( final String soundName, final boolean looping, int delay )
	{
		// A zero or negative delay plays at once. With a delay, the Timer is stored under the
		// sound name so stopAllMusicsNotInList can cancel it before it fires.
		if ( delay > 0 )
		{
			Log.d( "SoundManager", "playMusicWithDelay" );
            final Timer timer = new Timer();
            
            timer.schedule( new TimerTask() {
                @Override
                public void run() {
                    SoundManager.getInstance().playMusic( soundName, looping );
                    // Its only task has run: the timer's thread ends.
                    timer.cancel();
                }
    
                @Override
                public boolean cancel() {
                    Log.d( "SoundManager", "Annulation d'un timer." );
                    SoundManager.getInstance().stopMusic( soundName );
                    return super.cancel();
                }
            }, delay );

            // A timer still pending under the same name is replaced, so it is cancelled.
            Timer previous = timers.put( soundName, timer );
            if ( previous != null ) previous.cancel();
		}
		else
		{
			getInstance().playMusic( soundName, looping );
		}
	}
	
	/**
	 * On joue la musique.
	 * @param soundName Nom du fichier. 
	 */
	public void playMusic( final String soundName, boolean looping )
	{
		final String filePath = FileHelper.getPath( "data/books/sounds/", soundName );

        Log.d( "SoundManager", "Soundname : " + soundName );
        Log.d( "SoundManager", "FilePath : " + filePath );
        Log.d( "SoundManager", "Loop : " + String.valueOf( looping ) );
        // An empty path or a missing file ends the call with only a warning.
        File file = new File( filePath );
		// Test de sanite
		if ( filePath.equals( "" ) || !file.exists() )
		{
			Log.w( "SoundManager", String.format( "Le fichier de son %s n'existe pas sur le device.", soundName ) );
			
			return;
		}
		
		Log.d( "SoundManager", "filePath : " + filePath );
		
		// A name already in players is left as is, so repeated calls never stack players for one
		// sound.
		if ( !players.containsKey( soundName ) )
		{
			final MediaPlayer mediaPlayer = new MediaPlayer();
		
			// On définit la lecture en boucle.
			mediaPlayer.setLooping( looping );
			
			// When playback completes, the player is faded out and released through stopMusic,
			// which frees the name.
			mediaPlayer.setOnCompletionListener( 
				new MediaPlayer.OnCompletionListener() 
				{
					@Override
					public void onCompletion( MediaPlayer completedPlayer ) 
					{
						stopMusic( soundName );
					}
				}
			);
			
			try 
			{
				FileInputStream fis = new FileInputStream( filePath );
				// setDataSource takes its own copy of the descriptor, so the stream can be closed
				// right away, whether it succeeds or throws.
				try
				{
					mediaPlayer.setDataSource( fis.getFD() );
				}
				finally
				{
					fis.close();
				}
				
				// Playback starts only after asynchronous preparation finishes. The listener is
				// set before prepareAsync so the prepared event is not missed.
				mediaPlayer.setOnPreparedListener(
						new MediaPlayer.OnPreparedListener() {
							
							@Override
							public void onPrepared(MediaPlayer preparedPlayer) {
								mediaPlayer.start();
							}
						});
				
		        mediaPlayer.prepareAsync();
		        
		        // The player is registered right after prepareAsync, so a stop issued before
		        // preparation ends still finds it.
		        players.put( soundName, mediaPlayer );
			}
			catch (IllegalArgumentException e) 
			{
				e.printStackTrace();
				cleanMediaPlayer( mediaPlayer );
			}
			catch (SecurityException e) 
			{
				e.printStackTrace();
				cleanMediaPlayer( mediaPlayer );
			}
			catch (IllegalStateException e) 
			{
				e.printStackTrace();
				cleanMediaPlayer( mediaPlayer );
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				cleanMediaPlayer( mediaPlayer );
			}
		}
	}
	
	/**
	 * On arrete une musique.
	 * @param soundName Nom du fichier.
	 */
	public void stopMusic( final String soundName )
	{
		// playersStopping blocks a second stop of the same name while the first fade is still
		// pending. The name is cleared in onPostExecute.
		if ( !playersStopping.contains( soundName ) )
		{
			playersStopping.add( soundName );
			
			MediaPlayer mediaPlayer = players.get( soundName );
			
			if ( mediaPlayer != null )
			{
				final MediaPlayer mpTemp = mediaPlayer;
				
				FadeVolumeTask fadeVolumeTask = new FadeVolumeTask( mediaPlayer, 1, 1000 ) 
				{	
					@Override
					public void onPreExecute() 
					{
						
					}
					
					@Override
					public void onPostExecute() 
					{
						// Stop, reset and release, then drop both entries so the same name can be
						// played again.
						mpTemp.stop();
						mpTemp.reset();
						mpTemp.release();
						
						players.remove( soundName );
						playersStopping.remove( soundName );
					}
	            };
	            
	            fadeVolumeTask.run();
			}
			else
			{
				// Rien à arrêter : on ne bloque pas les arrêts suivants.
				playersStopping.remove( soundName );
			}
		}
	}
	
	/**
	 * On arrete toutes les musiques.
	 */
	public void stopAllMusics()
	{
        if ( Config.DEV_MODE )
        {
		    Log.d( "SoundManager", "stopAllMusics" );
        }
		
		// players is a ConcurrentHashMap, so entries removed by stopMusic during this loop do not
		// break the iteration.
		for( Map.Entry<String, MediaPlayer> mediaPlayerEntry : players.entrySet() )
		{
            if ( Config.DEV_MODE )
            {
                Log.d( "SoundManager", "Arrêt d'une musique." );
            }
			stopMusic( mediaPlayerEntry.getKey() );
		}

        if ( Config.DEV_MODE )
        {
            Log.d( "MediaPlayer", "===== stopAllMusics =====" );
            Log.d( "MediaPlayer", "players.size() : " + players.size() );
            Log.d( "MediaPlayer", "timers.size() : " + timers.size() );
            Log.d( "MediaPlayer", "playersStopping.size() : " + playersStopping.size() );
            Log.d( "MediaPlayer", "=========================" );
        }
	}
	public void stopAllMusicsNotInList( List<Soundv3> nextSoundList )
	{
        if ( Config.DEV_MODE )
        {
		    Log.d( "SoundManager", "stopAllMusicsNotInList" );
        }

        // On arrete d'abord les timers.
        Iterator<Map.Entry<String, Timer>> itTimer = timers.entrySet().iterator();
        // Timers are cancelled first so a delayed sound missing from the next list cannot start
        // after the players are stopped. Removal goes through the iterator, because calling
        // timers.remove directly here would throw ConcurrentModificationException.
        while ( itTimer.hasNext() )
        {
            Map.Entry<String, Timer> timer = itTimer.next();
            boolean found = false;

            // Sounds are matched to map keys by file name.
            for ( Soundv3 nextSound : nextSoundList )
            {
                if ( nextSound.getFilename().equals( timer.getKey() ) )
                {
                    found = true;
                    break;
                }
            }

            if ( !found )
            {
                if ( Config.DEV_MODE )
                {
                    Log.d( "SoundManager", "arrêt d'une musique." );
                }

                // On arrête le timer.
                timer.getValue().cancel();
                // On la supprime.
                itTimer.remove();
            }
        }

        // On arrete ensuite les musiques déjà lancées.
		for( Map.Entry<String, MediaPlayer> mediaPlayerEntry : players.entrySet() )
		{
            boolean found = false;

            for ( Soundv3 nextSound : nextSoundList )
            {
                if ( nextSound.getFilename().equals( mediaPlayerEntry.getKey() ) )
                {
                    found = true;
                    break;
                }
            }

            if ( !found )
            {
                stopMusic( mediaPlayerEntry.getKey() );
            }
		}
	}

	/**
	 * Releases the player and removes the first entry holding it. The removal has no effect if the
	 * player was never registered.
	 */
	private void cleanMediaPlayer( MediaPlayer mediaPlayer )
	{
		mediaPlayer.release();

		for ( Iterator<Map.Entry<String, MediaPlayer>> it = players.entrySet().iterator(); it.hasNext(); )
		{
            Map.Entry<String, MediaPlayer> mediaPlayerEntry = it.next();
            
            if ( mediaPlayerEntry.getValue().equals( mediaPlayer ) )
            {
                it.remove();
                
                break;
            }
    	}
	}
	
	/**
	 * setStreamMute is deprecated. It mutes or unmutes the whole music stream, not only this app's
	 * players.
	 */
	@SuppressWarnings("deprecation")
	public void enableSound()
	{
		AudioManager amanager = (AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE); 
        amanager.setStreamMute(AudioManager.STREAM_MUSIC, false);  
	} 
	@SuppressWarnings("deprecation")
	public void disableSound()
	{
		AudioManager amanager = (AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE); 
        amanager.setStreamMute(AudioManager.STREAM_MUSIC, true);  
	} 
}
