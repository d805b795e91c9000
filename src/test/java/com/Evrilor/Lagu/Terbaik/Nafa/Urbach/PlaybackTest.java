/*
 * Robolectric tests that drive the Audio585275 screen together with AudioService, then check the
 * service state, the screen's views and the foreground notification. setUp takes the service from
 * a new AndroidHost and installs a listener that records every MediaPlayer Robolectric creates.
 * Each helper acts on the newest screen and then calls host.run() before the test asserts. That
 * recorded player lets tests fire completion and error callbacks as if the media had ended or
 * failed. tearDown pauses, stops and destroys every screen a test opened.
 */
package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Playback from the audio screen through the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Shared prefix of the broadcast action and extra names the service uses; for example, X +
     * "extra.TRACK_INDEX".
     */
    private static final String X = "com.Evrilor.Lagu.Terbaik.Nafa.Urbach.";
    private final Context app = RuntimeEnvironment.getApplication();
    private AndroidHost host;
    private AudioService service;
    private Audio585275 activity;
    /**
     * The newest MediaPlayer created anywhere, not necessarily the one a given track started with;
     * it is replaced each time the service makes a new player.
     */
    private MediaPlayer player;
    /**
     * Every controller opened by open(), kept so tearDown can take each one down even when a test
     * opens several screens.
     */
    private final List<ActivityController<Audio585275>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AndroidHost();
        service = host.service(AudioService.class);
        // Overwrites player on each creation, so complete() and invokeErrorListener always act on
        // the player made last.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer created, ShadowMediaPlayer shadow) {
                player = created;
            }
        });
    }

    @After
    public void tearDown() {
        for (ActivityController<Audio585275> screen : screens) {
            screen.pause().stop().destroy();
        }
        host.run();
    }

    private Audio585275 open(Intent intent) {
        // setClass changes the caller's intent in place, which is why the notification test passes
        // a copy; setup() runs the activity through creation to resumed.
        ActivityController<Audio585275> screen = Robolectric.buildActivity(Audio585275.class, intent.setClass(app, Audio585275.class));
        screens.add(screen);
        // activity is reassigned to the newest screen, so row, click, menu, text and shown all
        // look at it.
        activity = screen.setup().get();
        host.run();
        return activity;
    }

    private Audio585275 openQuiet() {
        // The autoPlay test shows that a screen opened with this extra leaves the service stopped,
        // so tests start from a known idle state.
        return open(new Intent().putExtra("fromNotification", true));
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // A RecyclerView only creates view holders after measure and layout; without this,
        // findViewHolderForAdapterPosition returns null and the next call throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        // Calls the handler directly with a fake item, so no menu has to be inflated or shown.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Checks both sides at once: the service's index and now-playing text, the title label, and
     * that only the pause button is visible.
     */
    private void assertPlaying(int index, String title) {
        assertTrue(service.isPlaying());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(title, service.getNowPlayingText());
        assertEquals(title, text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    private static void assertNear(int expected, int actual) {
        // Accepts a value from expected up to, but not including, expected + 1000; for example,
        // 20000 passes for 20000 to 20999, to allow for playback moving on.
        assertTrue(expected + " ~ " + actual, actual >= expected && actual < expected + 1000);
    }

    private void complete() {
        // Simulates the end of the current track on the newest player, then runs the host so the
        // service can react.
        shadowOf(player).invokeCompletionListener();
        host.run();
    }

    @Test
    public void tappingRowPlaysItAndMarksIt() {
        openQuiet();
        assertTrue(service.isStopped());
        row(1).performClick();
        host.run();
        assertPlaying(1, "Second Song");
        // The total-time label shows the track length as minutes and seconds.
        assertEquals("1:35", text(R.id.time_total));
        assertTrue(row(1).isSelected());
        assertFalse(row(0).isSelected());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.play_state).getVisibility());
    }

    @Test
    public void pausePlayAndStopFromButtonsAndMenu() {
        openQuiet();
        click(R.id.play);
        assertPlaying(0, "First Song");
        shadowOf(player).setCurrentPosition(20000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        click(R.id.play);
        assertPlaying(0, "First Song");
        assertNear(20000, service.getCurrentPosition());
        menu(R.id.stop);
        assertTrue(service.isStopped());
        // Once stopped, the service reports -1 for both position and duration instead of the last
        // values.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        assertTrue(shown(R.id.play));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousFollowShuffleRepeatAndEndOfTrack() {
        openQuiet();
        // While stopped, next only moves the selection: the first press lands on index 0 and the
        // second on index 1, with nothing played.
        click(R.id.next);
        assertTrue(service.isStopped());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(row(0).isSelected());
        click(R.id.next);
        assertTrue(service.isStopped());
        assertTrue(row(1).isSelected());

        row(0).performClick();
        host.run();
        click(R.id.next);
        assertPlaying(1, "Second Song");
        click(R.id.prev);
        assertPlaying(0, "First Song");
        // With repeat off, previous on the first track stays on index 0 and keeps playing.
        click(R.id.prev);
        assertPlaying(0, "First Song");
        menu(R.id.repeat_mode_all);
        // With repeat all, previous from index 0 wraps to the last track, here the live stream.
        click(R.id.prev);
        assertPlaying(2, "Live Radio");
        assertTrue(service.isStreaming());

        // Completion on the last track with repeat all wraps to index 0.
        complete();
        assertPlaying(0, "First Song");
        menu(R.id.repeat_mode_single);
        MediaPlayer first = player;
        // With single repeat, completion replays the same track on a new MediaPlayer, which
        // assertNotSame confirms.
        complete();
        assertPlaying(0, "First Song");
        assertNotSame(first, player);
        // A manual next still advances even in single repeat.
        click(R.id.next);
        assertPlaying(1, "Second Song");
        menu(R.id.repeat_mode_off);
        // With repeat off, completion moves from 1 to 2; a second completion on the last track
        // stops playback.
        complete();
        assertPlaying(2, "Live Radio");
        complete();
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));

        click(R.id.indicator_shuffle);
        menu(R.id.repeat_mode_all);
        row(1).performClick();
        host.run();
        click(R.id.next);
        assertTrue(service.isPlaying());
        // The shuffled order is random, so the test only checks that next left index 1.
        assertTrue(service.getPlaylist().getCurrentIndex() != 1);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void seekBarDragSeeksAndPositionBroadcastMovesBar() {
        openQuiet();
        row(0).performClick();
        host.run();
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(AndroidHost.TRACK_DURATION_MS, bar.getMax());
        bar.setProgress(30000);
        // setProgress alone does not report a user drag, so the listener is called with fromUser
        // true to reach the seek path.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.run();
        assertNear(30000, service.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));

        Intent moved = new Intent(X + "broadcast.POSITION_CHANGED").addCategory(Intent.CATEGORY_DEFAULT);
        // Sent the way the service reports a position; 61000 ms should move the bar and show as
        // 1:01.
        LocalBroadcastManager.getInstance(app).sendBroadcast(moved.putExtra(X + "extra.SEEK_POSITION", 61000));
        host.run();
        assertEquals(61000, bar.getProgress());
        assertEquals("1:01", text(R.id.time_current));
    }

    @Test
    public void autoPlayOnFreshLaunchOrRequestedTrackButNotFromNotificationOrRecreate() {
        openQuiet();
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));

        // A plain intent, without the notification extra, starts the first track.
        open(new Intent());
        assertPlaying(0, "First Song");

        menu(R.id.stop);
        open(new Intent().putExtra("AutoPlayTrack", 1));
        assertPlaying(1, "Second Song");

        menu(R.id.stop);
        // recreate() builds a new activity instance, so the field is refreshed; the recreated
        // screen must not start playback again.
        activity = screens.get(screens.size() - 1).recreate().get();
        host.run();
        assertTrue(service.isStopped());
    }

    @Test
    public void trackThatCannotBeOpenedShowsErrorAndStops() {
        // Makes opening this data source throw IOException; the test expects row 2, Live Radio, to
        // use it.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/live"), new IOException("refused"));
        openQuiet();
        row(2).performClick();
        host.run();
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.unable_to_play_track, "Live Radio"), text(R.id.track_title));
        assertTrue(shown(R.id.play));

        row(0).performClick();
        host.run();
        // A failure after the track has started is reported through the error listener; the
        // service should stop and show the same error title.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        host.run();
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.unable_to_play_track, "First Song"), text(R.id.track_title));
    }

    @Test
    public void notificationShowsTrackAndOpensScreenFromNotification() {
        openQuiet();
        row(1).performClick();
        host.run();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Second Song", shadowOf(notification).getContentText().toString());
        PendingIntent tap = notification.contentIntent;
        assertTrue(shadowOf(tap).isActivityIntent());
        // The content intent must be immutable and open the screen with fromNotification set.
        assertTrue((shadowOf(tap).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        Intent opened = shadowOf(tap).getSavedIntent();
        assertEquals(Audio585275.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));

        menu(R.id.stop);
        assertTrue(shadowOf(service).isForegroundStopped());
        // A copy is opened so open()'s setClass cannot change the saved intent; opening from the
        // notification must not restart playback.
        open(new Intent(opened));
        assertTrue(service.isStopped());
    }

    @Test
    public void playNamingUnknownPlaylistLoadsItThenPlays() {
        // Wrapped below in a service PendingIntent, which the service uses to ask for a playlist
        // it does not know.
        Intent load = Audio585275_PlaylistManager.createLoadIntent(app, "Audio585275_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(X + "extra.TRACK_INDEX", 1)
                .putExtra(X + "extra.PLAYLIST_ID", "elsewhere")
                .putExtra(X + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 5, load, PendingIntent.FLAG_IMMUTABLE));
        // Called directly: "elsewhere" is not the service's playlist, so it starts the load intent
        // instead of playing and stays stopped.
        service.onStartCommand(play, 0, 1);
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("elsewhere", "Elsewhere");
        expander.folder = "Audio585275/playlist_1024152_245788_585275";
        Playlist elsewhere = expander.addTracks(new String[] {"track_1.wav", "track_2.wav"}, new String[] {"One", "Two"},
                new String[] {"", ""}, new String[] {"file", "file"}).build();
        // Delivering the loaded playlist lets the held play request run: index 1 of the new list,
        // so the title becomes "Two".
        AudioService.onPlaylistLoaded(elsewhere);
        host.run();
        assertSame(elsewhere, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals("Two", service.getNowPlayingText());
    }
}
