/*
 * Runs MainActivity and the PlayMeditation service together under Robolectric and checks playback.
 * Each play writes an empty mp3 into the files directory and tells the activity it is ready. The
 * intent the activity sent is then delivered to the service by hand, since Robolectric records
 * service starts without running them. The shadow player reports a 60-second track, so idling past
 * 61 seconds completes playback, and what the activity received is read back from its log tag.
 */
package org.renralio.meditation.yii_king_tao.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.renralio.meditation.yii_king_tao.Screens.idle;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renralio.meditation.yii_king_tao.R;
import org.renralio.meditation.yii_king_tao.ui.main.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayMeditationTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Built once per test and reused, so a second play reaches the same service instance.
     */
    private ServiceController<PlayMeditation> service;

    @Before
    public void setUp() {
        // Robolectric does not reset this singleton, so earlier tests' receivers would still answer.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every data source reports a 60 000 ms duration with no prepare delay, which is why the
        // tests idle for 61 s to reach the end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // Any file-descriptor source is reported as "local file", so the source set from the mp3's
        // descriptor can be compared by value.
        DataSource.setFileDescriptorTransform((fd, offset) -> "local file");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** The service as the host starts it for the intent that MainActivity sends once the mp3 is there. */
    private void play(int number) throws Exception {
        // An empty file is enough, because only its presence matters to the activity here.
        new FileOutputStream(new File(activity.getFilesDir(), number + "_en.mp3")).close();
        activity.onMp3DownloadReady(number);
        // The start request the activity made is taken here and delivered by hand.
        Intent started = shadowOf(activity).getNextStartedService();
        if (service == null)
            service = Robolectric.buildService(PlayMeditation.class, started).create();
        // The hexagram number doubles as the startId, which keeps each call distinct.
        service.withIntent(started).startCommand(0, number);
        idle();
    }

    private MediaPlayer mediaPlayer() {
        // Reads the service's private mp field by name, so renaming that field breaks these tests.
        return ReflectionHelpers.getField(service.get(), "mp");
    }

    private ShadowMediaPlayer player() {
        return shadowOf(mediaPlayer());
    }

    private String receivedByActivity() {
        // These two messages are the activity's log lines for the service's start and end notices;
        // distinct drops repeats, and the joined string keeps the order of first arrival.
        return ShadowLog.getLogsForTag("MainActivity").stream().map(l -> l.msg)
                .filter(m -> m.equals("On joue le mp3") || m.equals("fin du mp3")).distinct().collect(Collectors.joining(","));
    }

    @Test
    public void playsTheLocalFileAndTellsTheActivity() throws Exception {
        play(12);
        assertEquals(activity.getString(R.string.playmeditation_meditation_started), ShadowToast.getTextOfLatestToast());
        assertEquals(State.STARTED, player().getState());
        assertEquals(DataSource.toDataSource("local file"), player().getDataSource());
        assertEquals("On joue le mp3", receivedByActivity());

        // 61 s is one second past the reported duration, which is enough for the completion
        // callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(State.PLAYBACK_COMPLETED, player().getState());
        assertEquals("On joue le mp3,fin du mp3", receivedByActivity());
    }

    @Test
    public void controlsThePlayer() throws Exception {
        play(12);
        // Each control is called as a click handler with a null view, then the looper is idled so
        // that whatever the call posted has run before the state is read.
        activity.togglePlay(null);
        idle();
        assertEquals(State.PAUSED, player().getState());
        activity.togglePlay(null);
        idle();
        assertEquals(State.STARTED, player().getState());

        // Five seconds of playback move the position off zero, so the reset that follows can be
        // observed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(mediaPlayer().getCurrentPosition() > 0);
        activity.restartPlayer(null);
        idle();
        assertEquals(0, mediaPlayer().getCurrentPosition());
        assertEquals(State.STARTED, player().getState());

        // Pausing and resuming the activity must pause and resume the player too.
        controller.pause();
        idle();
        assertEquals(State.PAUSED, player().getState());
        controller.resume();
        idle();
        assertEquals(State.STARTED, player().getState());

        // The listener from the last audio-focus request; calling it directly simulates the system
        // taking focus away and giving it back.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) activity.getSystemService(
                Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // No idle follows, so the player state must change during the call itself.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(State.PAUSED, player().getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(State.STARTED, player().getState());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // After pausing, resuming, restarting and focus changes, the end of the track is still
        // reported exactly once.
        assertEquals(1, ShadowLog.getLogsForTag("MainActivity").stream().filter(l -> l.msg.equals("fin du mp3")).count());
        // After a permanent focus loss, a new play must still start the player.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        play(40);
        assertEquals(State.STARTED, player().getState());
    }

    @Test
    public void playsASecondMeditationAfterTheFirst() throws Exception {
        play(12);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The second play reuses the same service after the first has finished.
        play(40);
        assertEquals(State.STARTED, player().getState());
        // One start toast for each play.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
