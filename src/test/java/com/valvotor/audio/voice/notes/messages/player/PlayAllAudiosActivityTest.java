/*
 * Robolectric tests for the list screen: each test puts files in external storage with chosen
 * modification times, launches the activity and waits for its scanning dialog to close, then
 * checks the listing order, the empty message, row highlighting and progress text during playback,
 * pausing, release on leaving the screen, deleting, sharing and the menu intents. Player state is
 * read through a fresh OpusFileController, which reaches the same static OpusPlayer the activity
 * uses.
 */
package com.valvotor.audio.voice.notes.messages.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valvotor.audio.voice.notes.messages.player.OpusFileController.OpusPlayerState;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Semaphore;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayAllAudiosActivityTest {

    private final File storage = Environment.getExternalStorageDirectory();
    // Holds the playback thread at each AudioTrack write until the test lets it go on.
    private final Semaphore writes = new Semaphore(0);
    /**
     * The semaphore starts with no permits, so once this listener is added the first write blocks
     * and playback stays PLAYING while the test checks it.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener gate = (track, data, format) -> writes.acquireUninterruptibly();
    private ActivityController<PlayAllAudiosActivity> controller;
    private PlayAllAudiosActivity activity;
    private ListView rows;

    /**
     * Removes the gate and hands out more permits than the fixtures have writes, so a blocked
     * playback thread can finish, then destroys the activity if the test has not already done so.
     */
    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(gate);
        writes.release(100000);
        // Null after a test has destroyed the activity itself.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * A null fixture makes an empty file, otherwise a copy from the test resources; lastModified
     * sets the file's place in the list.
     */
    private File note(String name, String fixture, long lastModified) throws IOException {
        File file = new File(storage, name);
        // Needed for names with a folder such as sub/NEW.OPUS.
        file.getParentFile().mkdirs();
        if (fixture == null) {
            file.createNewFile();
        } else {
            Files.copy(Paths.get("src/test/resources/notes", fixture), file.toPath());
        }
        file.setLastModified(lastModified);
        return file;
    }

    private void launch() throws InterruptedException {
        controller = Robolectric.buildActivity(PlayAllAudiosActivity.class).setup();
        activity = controller.get();
        rows = activity.findViewById(R.id.audioList);
        // idleUntil gives up after 1000 rounds of 10 ms without failing, so the assertions that
        // follow are what catch a screen that never finishes.
        StartApp.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private View row(int position, int id) {
        // getChildAt counts laid-out children, which matches list positions only while the list is
        // scrolled to the top.
        return rows.getChildAt(position).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean playing(int position) {
        // The playing row is recognised by its file name drawn in playingColor.
        return ((TextView) row(position, R.id.fileName)).getCurrentTextColor()
                == activity.getResources().getColor(R.color.playingColor);
    }

    private OpusPlayerState state() {
        // The new controller registers a receiver and an EventBus subscriber; unregistering at
        // once keeps it from counting in the subscriber checks of the lifecycle test.
        OpusFileController opusController = new OpusFileController(activity);
        opusController.unregisterMyReceiver();
        return opusController.getPlayerState();
    }

    @Test
    public void scanListsOpusFilesNewestFirst() throws Exception {
        // Timestamps 3000000 > 2000000 > 1000000 give the order NEW, mid, old; readme.txt is
        // newest but has no .opus suffix, and NEW.OPUS sits in a subfolder with an upper-case
        // suffix yet is listed.
        note("old.opus", null, 1000000);
        note("sub/NEW.OPUS", null, 3000000);
        note("mid.opus", null, 2000000);
        note("readme.txt", null, 4000000);
        launch();

        assertEquals(3, rows.getCount());
        assertEquals("NEW.OPUS", ((File) rows.getItemAtPosition(0)).getName());
        assertEquals("mid.opus", ((File) rows.getItemAtPosition(1)).getName());
        assertEquals("old.opus", ((File) rows.getItemAtPosition(2)).getName());
        // The progress bar stays visible once rows are found, and the not-found text is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.notFound).getVisibility());
    }

    @Test
    public void emptyStorageShowsNotFound() throws Exception {
        // No files at all, so the not-found text shows and the progress bar is hidden.
        launch();

        assertEquals("No deleted audios found", text(R.id.notFound));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notFound).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void playHighlightsTheRowAndFollowsPlayback() throws Exception {
        // Rows run newest first: not_opus at 0, first_note at 1, long_note at 2; the text written
        // here makes row 0 fail to open as Opus.
        Files.write(note("not_opus.opus", null, 3000000).toPath(), "just text".getBytes());
        note("first_note.opus", "first_note.opus", 2000000);
        note("long_note.opus", "long_note.opus", 1000000);
        launch();

        row(1, R.id.playButton).performClick();
        // Waits for the note to play to its end: 108766 samples / 48000 is 2 whole seconds, shown
        // as 0:02, and the row must still be highlighted.
        StartApp.idleUntil(() -> text(R.id.currentText).equals("0:02") && playing(1));
        assertEquals("0:02", text(R.id.durationText));
        assertEquals("0:02", text(R.id.currentText));
        assertTrue(playing(1));
        assertFalse(playing(0));

        // over a minute: 64.56 s
        row(2, R.id.playButton).performClick();
        // 64.56 s counts as 64 whole seconds: 64 / 60 = 1 and 64 % 60 = 4, shown as 1:04.
        StartApp.idleUntil(() -> text(R.id.currentText).equals("1:04") && playing(2));
        assertEquals("1:04", text(R.id.durationText));
        assertTrue(playing(2));
        assertFalse(playing(1));

        // a file that is not Opus fails to play and is not highlighted
        row(0, R.id.playButton).performClick();
        // Gives background work from the click time to fail before the main looper runs its
        // pending tasks.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(playing(0));
        assertTrue(playing(2));
    }

    @Test
    public void pauseReleasesOnlyThePlayingRow() throws Exception {
        note("first_note.opus", "first_note.opus", 2000000);
        note("second_note.opus", "second_note.opus", 1000000);
        launch();
        // Added after the scan and before play, so the first AudioTrack write blocks.
        ShadowAudioTrack.addAudioDataListener(gate);

        row(0, R.id.playButton).performClick();
        StartApp.idleUntil(() -> playing(0));
        // Pause on a row that is not playing leaves the player alone.
        row(1, R.id.pauseButton).performClick();
        assertEquals(OpusPlayerState.PLAYING, state());

        // Pause on the playing row releases the player, so the state is STOPPED rather than
        // PAUSED.
        row(0, R.id.pauseButton).performClick();
        assertEquals(OpusPlayerState.STOPPED, state());
    }

    @Test
    public void leavingTheScreenReleasesPlaybackAndReturningFollowsItAgain() throws Exception {
        note("first_note.opus", "first_note.opus", 2000000);
        launch();
        ShadowAudioTrack.addAudioDataListener(gate);
        row(0, R.id.playButton).performClick();
        StartApp.idleUntil(() -> playing(0));

        // onPause alone releases playback.
        controller.pause();
        assertEquals(OpusPlayerState.STOPPED, state());

        // back on the screen after a stop, playback is still followed
        controller.stop().restart().resume();
        // Removed so the new playback runs to its end; the first thread stays blocked in the gate
        // until tearDown hands out permits.
        ShadowAudioTrack.removeAudioDataListener(gate);
        row(0, R.id.playButton).performClick();
        // The text updates again, so the screen registered its receivers anew on restart and
        // resume.
        StartApp.idleUntil(() -> text(R.id.currentText).equals("0:02"));
        assertEquals("0:02", text(R.id.durationText));

        controller.pause().stop().destroy();
        // Cleared so tearDown does not destroy the activity a second time.
        controller = null;
        // After destroy no broadcast receiver is left on the application and no EventBus
        // subscriber remains for any of the three event types.
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(MessageEvent.class));
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(MyControllerEvent.class));
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(OpusFound.class));
    }

    @Test
    public void deleteRemovesTheFileAndRowOrSaysItCannot() throws Exception {
        File first = note("first.opus", null, 2000000);
        File second = note("second.opus", null, 1000000);
        launch();

        row(0, R.id.deleteButton).performClick();
        // The click opens a progress dialog naming the file before anything is deleted.
        assertEquals("Deleting: first.opus",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.gettingAudios)).getText().toString());
        // Advances the main looper clock by 2 s so the delayed delete runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(first.exists());
        assertEquals(1, rows.getCount());
        assertEquals("Audio Deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // gone before the 2 s are up, so the delete fails and the row stays
        row(0, R.id.deleteButton).performClick();
        // The file is removed by the test inside those 2 s, so the screen's own delete fails and
        // its row is kept.
        assertTrue(second.delete());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, rows.getCount());
        assertEquals("Cannot deleted this audio", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareStartsAChooserForTheRowsFile() throws Exception {
        File note = note("first.opus", null, 1000000);
        launch();

        row(0, R.id.shareButton).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Sound File", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("audio/*", share.getType());
        assertEquals(Uri.fromFile(note), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void menuItemsStartTheirIntents() throws Exception {
        launch();
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.rate));
        assertNotNull(menu.findItem(R.id.contact));
        assertNotNull(menu.findItem(R.id.privacy));

        shadowOf(activity).clickMenuItem(R.id.privacy);
        // The privacy item opens its fixed web address.
        assertEquals(Uri.parse("https://privacy.example/policy"), shadowOf(activity).getNextStartedActivity().getData());

        shadowOf(activity).clickMenuItem(R.id.rate);
        // While Robolectric does not check for handlers, the rate item opens the store app's
        // market Uri.
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());

        // with no store app the store's web page opens, and with no mail app a toast says so
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web page of the listing gets a handler, so the rate item falls back to it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(activity).clickMenuItem(R.id.rate);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());

        shadowOf(activity).clickMenuItem(R.id.contact);
        // No mail app resolves, so the contact item shows this toast.
        assertEquals("There are no email app installed in your phone!", ShadowToast.getTextOfLatestToast());
    }
}
