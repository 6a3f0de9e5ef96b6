package com.valvotor.audio.voice.notes.messages.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as its host would, under Robolectric; kept out of the default test run (README):
 * mvn -B test -Dtest=StartApp -Dnotes=FOLDER -Dnote=FILE.opus
 * It copies the .opus files of FOLDER into external storage, opens the list screen, plays the
 * first row, then hands FILE.opus to the external player and plays it, printing what each shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        for (File note : new File(System.getProperty("notes")).listFiles()) {
            Files.copy(note.toPath(), new File(storage, note.getName()).toPath());
        }

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<PlayAllAudiosActivity> list = Robolectric.buildActivity(PlayAllAudiosActivity.class, launcher).setup();
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        ListView rows = list.get().findViewById(R.id.audioList);
        if (rows.getCount() == 0) {
            System.out.println("List screen: " + ((TextView) list.get().findViewById(R.id.notFound)).getText());
        }
        for (int i = 0; i < rows.getCount(); i++) {
            System.out.println("Row " + i + ": " + ((File) rows.getItemAtPosition(i)).getName());
        }
        if (rows.getCount() > 0) {
            rows.getChildAt(0).findViewById(R.id.playButton).performClick();
            printPlayback("List screen", list.get().findViewById(R.id.durationText), list.get().findViewById(R.id.currentText));
        }
        list.pause().stop().destroy();

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(System.getProperty("note"))));
        ActivityController<PlayAudiosExternalActivity> external = Robolectric.buildActivity(PlayAudiosExternalActivity.class, view).setup();
        external.get().findViewById(R.id.playPause).performClick();
        printPlayback("External screen", external.get().findViewById(R.id.durationText), external.get().findViewById(R.id.currentText));
        external.pause().stop().destroy();
    }

    private static void printPlayback(String screen, TextView duration, TextView current) throws InterruptedException {
        // Under Robolectric the AudioTrack takes samples at once, so the note plays to its end quickly.
        idleUntil(() -> duration.length() > 0 && current.getText().toString().equals(duration.getText().toString()));
        System.out.println(screen + ": duration " + duration.getText() + ", played " + current.getText());
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
