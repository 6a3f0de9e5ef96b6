/*
 * Robolectric tests for the screen that plays one note handed over by an ACTION_VIEW Intent: a
 * file Uri, a content Uri whose row has a _data column, and one whose row lacks it, then play and
 * pause, resume, stop, return after stop, close during playback, and the launch counter behind the
 * ad loading layout. A ShadowAudioTrack listener counts the PCM bytes written, and its semaphore
 * can hold the playback thread at a chosen write.
 */
package com.valvotor.audio.voice.notes.messages.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvotor.audio.voice.notes.messages.player.OpusFileController.OpusPlayerState;

import java.io.File;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class PlayAudiosExternalActivityTest {

    /**
     * Absolute, so both the file Uri and the provider's _data value point to the fixture.
     */
    private static final File NOTE = new File("src/test/resources/notes/first_note.opus").getAbsoluteFile();
    // first_note.opus: last granule position 109078 less pre-skip 312, mono.
    private static final long NOTE_SAMPLES = 108766;

    /**
     * Expected total for the note: 108766 samples × 2 bytes for 16-bit mono = 217532 bytes.
     */
    private final AtomicLong bytesWritten = new AtomicLong();
    // Holds the playback thread at each AudioTrack write until the test lets it go on.
    private final Semaphore writes = new Semaphore(100000);
    private final ShadowAudioTrack.OnAudioDataWrittenListener sink = (track, data, format) -> {
        // The permit is taken before counting, so a blocked write is not yet counted.
        writes.acquireUninterruptibly();
        bytesWritten.addAndGet(data.length);
    };
    private ActivityController<PlayAudiosExternalActivity> controller;
    private PlayAudiosExternalActivity activity;

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(sink);
        writes.release(100000);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Stands in for the app that hands a note over: a row with _data for /with, without for /without. */
    public static class NoteProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the /with path yields a _data column; any other path gives a row with the
            // display name alone, for which RealPathGetter returns null.
            boolean withData = uri.getPath().equals("/with");
            MatrixCursor cursor = new MatrixCursor(withData ? new String[]{"_display_name", "_data"} : new String[]{"_display_name"});
            cursor.addRow(withData ? new Object[]{NOTE.getName(), NOTE.getPath()} : new Object[]{NOTE.getName()});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "audio/ogg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private void launch(Uri note) {
        // Added before setup so every write of the run is counted.
        ShadowAudioTrack.addAudioDataListener(sink);
        controller = Robolectric.buildActivity(PlayAudiosExternalActivity.class, new Intent(Intent.ACTION_VIEW, note)).setup();
        activity = controller.get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private OpusFileController player() {
        // Unregistered at once so the extra controller leaves no receiver or subscriber; its
        // player is the same static one the screen uses.
        OpusFileController opusController = new OpusFileController(activity);
        opusController.unregisterMyReceiver();
        return opusController;
    }

    private OpusPlayerState state() {
        return player().getPlayerState();
    }

    @Test
    public void fileUriPlaysTheWholeNoteLessPreSkipAndEndTrim() throws Exception {
        launch(Uri.fromFile(NOTE));

        click(R.id.playPause);
        // Waits both for 0:02 and for STOPPED, so every packet has been written before the byte
        // count is compared.
        StartApp.idleUntil(() -> text(R.id.currentText).equals("0:02") && state() == OpusPlayerState.STOPPED);

        assertEquals("0:02", text(R.id.durationText));
        // Matching the total proves both the pre-skip and the samples past the last granule
        // position were dropped.
        assertEquals(NOTE_SAMPLES * 2, bytesWritten.get());
    }

    @Test
    public void contentUriPlaysTheNoteOfItsDataColumn() throws Exception {
        // Registers the provider under the authority notes, which the content Uris below name.
        Robolectric.setupContentProvider(NoteProvider.class, "notes");
        launch(Uri.parse("content://notes/with"));

        click(R.id.playPause);
        StartApp.idleUntil(() -> text(R.id.durationText).equals("0:02"));
        assertEquals("0:02", text(R.id.durationText));
    }

    @Test
    public void contentUriWithoutDataPlaysNothing() throws Exception {
        Robolectric.setupContentProvider(NoteProvider.class, "notes");
        launch(Uri.parse("content://notes/without"));

        click(R.id.playPause);
        // Gives any background attempt time to run before the main looper is idled.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(R.id.durationText));
        assertEquals(0, bytesWritten.get());
        // A Uri with no path leaves the screen open with nothing played.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void playPausePausesAndResumesWhereItWasAndStopReleases() throws Exception {
        writes.drainPermits();
        // With 20 permits the thread writes 20 packets, then blocks inside the 21st write.
        writes.release(20);
        launch(Uri.fromFile(NOTE));

        click(R.id.playPause);
        StartApp.idleUntil(writes::hasQueuedThreads);
        click(R.id.playPause);
        assertEquals(OpusPlayerState.PAUSED, state());
        // One permit lets the blocked write finish; the thread then parks in wait at the next
        // packet, so no write is queued.
        writes.release();
        StartApp.idleUntil(() -> !writes.hasQueuedThreads());
        long position = player().getPlayer().getPosition();
        assertTrue(((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress() > 0);

        click(R.id.playPause);
        // After resuming, the next write blocks in the listener before position is updated, so
        // position stays as it was.
        StartApp.idleUntil(() -> state() == OpusPlayerState.PLAYING);
        assertEquals(position, player().getPlayer().getPosition());

        click(R.id.stop);
        assertEquals(OpusPlayerState.STOPPED, state());
        // Stop releases the player, which resets position to 0.
        assertEquals(0, player().getPlayer().getPosition());
    }

    @Test
    public void returningToTheScreenFollowsPlaybackAgain() throws Exception {
        launch(Uri.fromFile(NOTE));
        // Leaves and returns to the screen before playing, to check its receivers are registered
        // again.
        controller.pause().stop().restart().resume();

        click(R.id.playPause);
        StartApp.idleUntil(() -> text(R.id.currentText).equals("0:02"));
        assertEquals("0:02", text(R.id.durationText));
    }

    @Test
    public void backDuringPlaybackReleasesIt() throws Exception {
        // No permits, so playback blocks at its first write and is still running when close is
        // clicked.
        writes.drainPermits();
        launch(Uri.fromFile(NOTE));
        click(R.id.playPause);
        StartApp.idleUntil(writes::hasQueuedThreads);

        click(R.id.close);

        // Closing releases the player and finishes the activity.
        assertEquals(OpusPlayerState.STOPPED, state());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void everyThirdLaunchWaitsForTheInterstitial() throws Exception {
        for (int launch = 1; launch <= 3; launch++) {
            activity = Robolectric.buildActivity(PlayAudiosExternalActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.fromFile(NOTE))).get();
            // onCreate alone, without the controller's idling, so the stand-in's failure waits
            activity.onCreate(null);
            View adLoading = activity.findViewById(R.id.adLoadingLayout);
            // Launches 1 and 2 keep the loading layout hidden; launch 3 shows it until the main
            // looper runs.
            assertEquals(launch == 3 ? View.VISIBLE : View.GONE, adLoading.getVisibility());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, adLoading.getVisibility());
            activity.onDestroy();
        }
        // After the third launch the counter is stored back as 0.
        assertEquals(0, activity.getSharedPreferences("appData", Context.MODE_PRIVATE).getInt("adCounter", -1));
    }
}
