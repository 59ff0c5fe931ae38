package org.renralio.meditation.yii_king_tao.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;

import org.renralio.meditation.yii_king_tao.R;
import org.renralio.meditation.yii_king_tao.ui.main.MainActivity;
import org.renralio.meditation.yii_king_tao.utils.Constant;

/**
 * Plays a hexagram's meditation mp3, preferring a copy in getFilesDir() over streaming. It is
 * driven by start intents carrying HEXA_NUMBER and by local broadcasts on "ACTIVITY_MESS".
 */
public class PlayMeditation extends Service
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    private MediaPlayer mp;
    private String streamUrl;
    private BroadcastReceiver broadcastReceiver;

    private String mp3Url;
    private String mp3Suffix;

    private String TAG = PlayMeditation.class.getSimpleName();

    // instructions of what to do with player
    public final static String SERVICE_PREFIX = "org.renralio.mediation.yii_king_" + "playmeditation.";
    public final static String CTRL_ACTION_STOP = SERVICE_PREFIX + "STOP_PLAYER";
    public final static String CTRL_ACTION_TOGGLE_PLAY = SERVICE_PREFIX + "TOGGLE_PLAY";
    public final static String CTRL_ACTION_RESTART = SERVICE_PREFIX + "RESTART_PLAYER";
    public final static String PLAYMEDITATION_BROADCAST = "SEND_FROM_PLAYMEDITATION";
    public final static String MESS_FROM_SERVICE = "SERVICE_MESS";
    public final static String MESS_TYPE = "TYPE_MESS";


    /**
     * Values of the PLAYER_COMMAND extra; the receiver reads -1 as no command. CMD_RESUME and
     * CMD_STOP are also sent to MainActivity as TYPE_MESS when playback starts and ends.
     */
    public final static Integer CMD_STOP        = 0;
    public final static Integer CMD_RESUME      = 1;
    public final static Integer CMD_PAUSE       = 2;
    public final static Integer CMD_TOGGLE_PLAY = 3;
    public final static Integer CMD_RESTART     = 4;

    private AudioManager am;

    @Override
    public void onCreate() {
        super.onCreate();

        mp3Url = Constant.LANG.equals(Constant.LANG_FR) ? "http://meditation-audio.example/sys-addons/yiking/son/"
                                                     : "http://meditation-audio.example/images/documents/Yi%20Jing%20English/Exa%20";
        // Only the local file name uses this suffix; both streamed URLs end in ".mp3".
        mp3Suffix = Constant.LANG.equals(Constant.LANG_FR) ? Constant.MP3_SUFFIX_FR : Constant.MP3_SUFFIX_EN;
        Log.d(TAG, "on create");

        // Only local broadcasts with action "ACTIVITY_MESS" reach the receiver; it is unregistered
        // in onDestroy.
        IntentFilter intentFilter = new IntentFilter(MainActivity.MESS_FROM_ACTIVITY);
        broadcastReceiver = new MainActivityBroadcastReceiver();

        // register the receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);

        // set up the audio focus handling
        setUpAudioManagement();

        // create and initialize the mediaPlayer
        createMediaPlayer();
    }


    private void createMediaPlayer() {
        mp = new MediaPlayer();
        Log.d(TAG, "create mediaplayer");
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        // A partial wake lock keeps the CPU running while the screen is off, so playback
        // continues.
        mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "start command");

        // START_NOT_STICKY below means the system never restarts the service with a null intent. A
        // missing HEXA_NUMBER reads as 0.
        Integer hexaNum = intent.getExtras().getInt(MainActivity.HEXA_NUMBER);
        String url = mp3Url + hexaNum.toString() + ".mp3";

        Log.d(TAG, "on joue le mp3 : " + hexaNum.toString() + " a l'adresse : " + url);

        // Nothing is prepared unless focus is granted; afterwards afListener pauses, resumes or
        // stops the player as focus changes.
        if (requestAudioFocus()) {
            // créer le nom du fichier
            String yourFilePath = getFilesDir() + "/" + hexaNum.toString() + mp3Suffix ;
            File mp3File = new File(yourFilePath);
            if (mp3File.exists()){
                prepareSource(mp3File);
            }
            else {
                prepareSource(url);
            }

        }
        else {
            Log.d(TAG, "Can't acquire audio focus");
        }
        return START_NOT_STICKY;
    }

    private void prepareSource(File mp3File) {

        Log.d(TAG, "prepareSource FILE");

        try {
            // setDataSource needs an idle player, so the player is reset first, or created again
            // after stopPlayer released it; any failure is only logged.
            if (mp == null)
                createMediaPlayer();
            mp.reset();

            FileInputStream fileInputStream = new FileInputStream(mp3File);

            // set the source of the media player to a stream
            mp.setDataSource(fileInputStream.getFD());

            // prepare mediaplayer to playback
            mp.prepareAsync();

            fileInputStream.close();
        }
        catch (Exception e) {
            Log.d(TAG, "ERREUR adresse mp3");
        }

    }

    /**
     * Same flow as the file variant, but with a network source.
     */
    private void prepareSource(String url) {

        Log.d(TAG, "prepareSource URL");

        try {
            if (mp == null)
                createMediaPlayer();
            mp.reset();

            // set the source of the media player to a stream
            mp.setDataSource(this, Uri.parse(url));
            // prepare mediaplayer to playback
            mp.prepareAsync();
        }
        catch (Exception e) {
            Log.d(TAG, "ERREUR adresse mp3");
        }

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.e("service", "onCompletion");
        sendLocalBroadcastMessage(CMD_STOP);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("service", "onError");
        // Returning true marks the error as handled, so onCompletion is not called for it.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.e("service", "onPrepared");
        // Starts only a player that is not already running, then shows the toast.
        if (!mp.isPlaying()) {
            mp.start();
            sendLocalBroadcastMessage(CMD_RESUME);
            Toast.makeText(PlayMeditation.this, getString(R.string.playmeditation_meditation_started),
                           Toast.LENGTH_LONG)
                 .show();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        resetPlayer();
        am.abandonAudioFocus(afListener);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
        stopSelf();
    }


    /**
     * A non-null player is stopped, reset, released and dropped, so callers must call
     * createMediaPlayer before touching mp again. When mp is already null, a new player is
     * created instead.
     */
    private void resetPlayer() {

        Log.e("service", "resetPlayer");

        if (mp != null) {
            mp.stop();
            mp.reset();
            mp.release();
            mp = null;
        }
        else
            createMediaPlayer();
    }

    private void pausePlayer() {
        // mp is null after resetPlayer or stopPlayer, and then these calls do nothing.
        if (mp != null && mp.isPlaying()) {
            mp.pause();
        }
    }

    private void resumePlay() {
        if (mp != null && !mp.isPlaying()) {
            mp.start();
        }
    }

    /**
     * Leaves mp null, so later pause, resume and toggle commands do nothing until a new track is
     * prepared.
     */
    private void stopPlayer() {
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
            Log.d(TAG, "le player a ete arrete");
        }
    }


    /** Audio management **/

    /* the audio manager is used to control the volume and focus. */
    private AudioManager.OnAudioFocusChangeListener afListener;

    /* object used to manage the audio manager's state (audio focus) */
    private void setUpAudioManagement() {
        am = (AudioManager) getSystemService(AUDIO_SERVICE);

        afListener = new AudioManager.OnAudioFocusChangeListener() {
            /** handle user interaction between apps */
            public void onAudioFocusChange(int focusChange) {
                // Transient loss pauses, regaining focus resumes, and permanent loss gives focus
                // back and ends playback. Other values, such as the duck variant, are ignored.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    // Pause playback
                    pausePlayer();
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    // Resume playback
                    resumePlay();
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    am.abandonAudioFocus(afListener);
                    // Stop playback
                    stopPlayer();
                }
            }
        };

    }

    /* Request for audio focus */
    private boolean requestAudioFocus() {
        // Requests focus on the same stream type that createMediaPlayer sets.
        int result = am.requestAudioFocus(afListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }


    // Broadcast control to inform the mainActivity
    private void sendLocalBroadcastMessage(Integer messageType) {

        Log.d(TAG, "Broadcasting message to MainActivity.");
        Intent intent = new Intent(MESS_FROM_SERVICE);
        intent.putExtra(MESS_TYPE, messageType);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Local broadcast for receiving message from the mainActivity
     */
    private class MainActivityBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(TAG, "onReceive");

            // 0 and -1 mean absent, so one broadcast can carry a track, a command or both; a track
            // is prepared before the command runs.
            Integer hexaNumber = intent.getExtras().getInt(MainActivity.HEXA_NUMBER, 0);
            Integer playerCmd = intent.getExtras().getInt(MainActivity.PLAYER_COMMAND, -1);

            if (!hexaNumber.equals(0)) {

                Log.d(TAG, "on joue le mp3 : " + hexaNumber.toString() + " a l'adresse : " + mp3Url + hexaNumber.toString() + ".mp3");
                // This path always streams from the URL and does not request audio focus, unlike
                // onStartCommand.
                String url = mp3Url + hexaNumber.toString() + ".mp3";

                // prepare to play mp3
                prepareSource(url);
            }

            if (playerCmd.equals(CMD_PAUSE)) {
                pausePlayer();
            }

            else if (playerCmd.equals(CMD_TOGGLE_PLAY)) {
                if (mp != null) {
                    if (mp.isPlaying()) {
                        pausePlayer();
                    } else {
                        resumePlay();
                    }
                }
            }

            else if (playerCmd.equals(CMD_RESTART)) {
                if (mp != null) {
                    mp.seekTo(0);
                    resumePlay();
                }
            }

            else if (playerCmd.equals(CMD_RESUME)) {
                resumePlay();
            }

            else if (playerCmd.equals(CMD_STOP)) {
                stopPlayer();
            }
        }
    }
}
