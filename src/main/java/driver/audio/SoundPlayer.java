/*
 * Loads short sound clips into MediaPlayer instances when constructed and lets callers play the
 * pop clip. One player is prepared on the ring stream from a package resource URI and wrapped in a
 * PlaybackLoop, whose checker restarts that player whenever it is idle and reposts itself on the
 * shared handler. The pop, tick and alarm clips are each created with bounded retries, and playPop
 * does nothing if its clip never loaded.
 */
package driver.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;

public class SoundPlayer
{
    DriverApp app;
    PlaybackLoop loop = null;
    MediaPlayer popSound = null;
    MediaPlayer tickSound = null;
    MediaPlayer alarmSound = null;
    /**
     * Created without a Looper argument, so it binds to the constructing thread's looper, where
     * the checker's posts run.
     */
    Handler handler = new Handler();

    public void playPop()
    {
        if (popSound != null)
        {
            popSound.start();
        }

    }

    public SoundPlayer(DriverApp app)
    {
        int i = 0;

        this.app = app;


        MediaPlayer tap = new MediaPlayer();

        try
        {
            // The stream type is set before prepare, which blocks until the clip is ready to play.
            tap.setAudioStreamType(AudioManager.STREAM_RING);
            tap.setDataSource(this.app, Uri.parse("android.resource://" + this.app.getPackageName() + "/2131886082"));
            tap.prepare();
        }
        catch (Exception e)
        {
            // On failure the player is released and null is handed to the loop, whose checker then
            // skips it.
            e.printStackTrace();
            tap.release();
            tap = null;
        }


        this.loop = new PlaybackLoop(tap);


        // MediaPlayer.create may transiently return null, so retry a few times
        while ((popSound == null) && (++i < 10))
        {
            popSound = MediaPlayer.create(this.app, R.raw.pop);
            if (popSound == null)
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                }
            }
        }

        i = 0;
        // The pre-increment caps attempts at nine: i runs from 1 to 9, and when it reaches 10 the
        // test fails.
        while ((tickSound == null) && (++i < 10))
        {
            tickSound = MediaPlayer.create(this.app, R.raw.tick);
            if (tickSound == null)
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                }
            }
        }

        i = 0;
        while ((alarmSound == null) && (++i < 10))
        {
            alarmSound = MediaPlayer.create(this.app, R.raw.alarm);
            if (alarmSound == null)
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                }
            }
            else
            {
                // Volume is applied once, on the attempt that succeeds.
                alarmSound.setVolume(2, 2);
            }

        }

    }

    public class PlaybackLoop
    {
        MediaPlayer player;
        long idleTimeout = 20000;
        long checkInterval = 5000;
        long retryInterval = 1000;

        Runnable checker = new Runnable()
        {

            @Override
            public void run()
            {
                if (player != null)
                {

                    if (!player.isPlaying())
                    {
                        player.start();
                    }
                }
                // Reposts unconditionally, so once started the check repeats every 5000 ms even
                // while player is null.
                handler.postDelayed(this, 5000L);


            }

        };

        public PlaybackLoop(MediaPlayer player)
        {
            this.player = player;
        }
    }
}
