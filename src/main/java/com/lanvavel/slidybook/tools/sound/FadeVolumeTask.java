package com.lanvavel.slidybook.tools.sound;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

/**
 * Baisse progressivement le volume d'un MediaPlayer jusqu'à 0. run() only schedules the steps on
 * the main thread and returns at once; onPostExecute is called once the volume has reached 0.
 */
public class FadeVolumeTask
{
	// Nombre de paliers du fondu.
	private static final int FADE_STEPS = 10;

	private MediaPlayer mediaPlayer;
	private float startVolume;
	private int duration;

	private Handler handler = new Handler( Looper.getMainLooper() );
	private int step = 0;

	/**
	 * @param mediaPlayer Le lecteur dont le volume baisse.
	 * @param startVolume Volume de départ, de 0 à 1.
	 * @param duration Durée du fondu en millisecondes.
	 */
	public FadeVolumeTask( MediaPlayer mediaPlayer, int startVolume, int duration )
	{
		this.mediaPlayer = mediaPlayer;
		this.startVolume = startVolume;
		this.duration = duration;
	}

	/**
	 * Appelé avant le début du fondu.
	 */
	public void onPreExecute()
	{
	}

	/**
	 * Appelé quand le volume est à 0.
	 */
	public void onPostExecute()
	{
	}

	public void run()
	{
		onPreExecute();

		handler.post( fadeStep );
	}

	/**
	 * One step: the volume goes down by startVolume / FADE_STEPS, and the next step is posted
	 * duration / FADE_STEPS ms later. With (1, 1000): 0.9 at once, then 0.8 after 100 ms, and so
	 * on down to 0 after 900 ms, then onPostExecute 100 ms later.
	 */
	private Runnable fadeStep = new Runnable()
	{
		@Override
		public void run()
		{
			if ( step < FADE_STEPS )
			{
				step++;
				float volume = startVolume * ( FADE_STEPS - step ) / FADE_STEPS;
				mediaPlayer.setVolume( volume, volume );

				handler.postDelayed( this, duration / FADE_STEPS );
			}
			else
			{
				onPostExecute();
			}
		}
	};
}
