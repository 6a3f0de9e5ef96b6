/*
 * Plays the audio file given by the launching intent's data URI in a small player screen with
 * play/pause, stop and close buttons. On creation it bumps a stored launch counter that shows an
 * interstitial ad on every third launch, resolves the URI to a file path, and passes that path to
 * the OpusFileController's player when play is pressed. The controller posts EventBus events that
 * are written into the progress bar and time texts on the main thread. The player is released
 * whenever the screen pauses, stops or is closed, and the bus and the controller's receiver are
 * unregistered on destroy.
 */
package com.valvotor.audio.voice.notes.messages.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlayAudiosExternalActivity extends AppCompatActivity {

    private OpusFileController opusController;
    private final String TAG = "ExternalPlayerTag";
    private ImageView bPlay, bStop, iClose;
    private ProgressBar pProgress;
    private TextView tCurrent, tDuration;
    /**
     * Set once in onCreate and read by the background playback thread on every play press.
     */
    private String path;
    private InterstitialAd mInterstitialAd;
    private RelativeLayout rAdLayout;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_audios_external);

        bPlay = findViewById(R.id.playPause);
        bStop = findViewById(R.id.stop);
        tCurrent = findViewById(R.id.currentText);
        tDuration = findViewById(R.id.durationText);
        pProgress = findViewById(R.id.progressBar);
        iClose = findViewById(R.id.close);
        rAdLayout = findViewById(R.id.adLoadingLayout);

        /*Set up interstitial ad slot*/
        sharedPreferences = getSharedPreferences("appData", MODE_PRIVATE);
        // The counter stored here is one more than the value read, so launches reading 0 and 1
        // store 1 and 2, and the third launch reads 2 and takes the ad branch below.
        int adVal = sharedPreferences.getInt("adCounter", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("adCounter", adVal + 1);
        editor.apply();
        Log.d(TAG, "ad counter == " + adVal);

        // The loading layout stays visible until the ad either loads or fails, and both listener
        // callbacks hide it again.
        if (adVal == 2) {
            rAdLayout.setVisibility(View.VISIBLE);
            mInterstitialAd = new InterstitialAd(PlayAudiosExternalActivity.this);
            mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    mInterstitialAd.show();
                    rAdLayout.setVisibility(View.GONE);
                    Log.d(TAG, "Ad loaded successfully");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    rAdLayout.setVisibility(View.GONE);
                    Log.d(TAG, "Ad Failed to load");
                }
            });
            // Applied after the increment above, so this 0 replaces the 3 written a moment earlier
            // and the cycle of three launches starts over.
            SharedPreferences.Editor editor2 = sharedPreferences.edit();
            editor2.putInt("adCounter", 0);
            editor2.apply();
        }

        opusController = new OpusFileController(this);
        // This registration is undone in onDestroy, so the views still follow playback after the
        // screen is stopped and shown again.
        EventBus.getDefault().register(PlayAudiosExternalActivity.this);

        Uri u = getIntent().getData();
        Log.d("Uri", "Selected file uri is: " + u.toString());

        // Only API level 24 copies the content into app storage, and every other level goes
        // through RealPathGetter.
        if (Build.VERSION.SDK_INT == 24){
            path = getFilePathForN(u, this);
        } else {
            path = new RealPathGetter(PlayAudiosExternalActivity.this).getPath(u);
        }
        Log.d("Uri", "New File path: " + path);

        bPlay.setOnClickListener(new View.OnClickListener() { //Play or pause
            @Override
            public void onClick(View v) {
                // Any state other than PLAYING starts playback again from the stored path.
                if (opusController.getPlayerState() == OpusFileController.OpusPlayerState.PLAYING) {
                    opusController.getPlayer().pause();
                } else {
                    // Playback is started off the main thread, and an exception there is only
                    // printed, so the views just stay unchanged.
                    new Thread() {
                        public void run() {
                            try {
                                opusController.getPlayer().play(path);
                            } catch (Exception e) {
                                System.out.println(e);
                            }
                        }
                    }.start();
                }
            }
        });
        bStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                opusController.getPlayer().release();
            }
        });
        iClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed, so the player is released before the screen
                // finishes.
                onBackPressed();
            }
        });
    }

    /**
     * Runs on the main thread, so the views can be updated even though playback was started on a
     * worker thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnOpusControllerEvent(MyControllerEvent event) {
        // Code 1011 refreshes both the bar and the elapsed text, 1002 sets only the duration text,
        // 1001 resets the bar to 0, and any other code is ignored.
        switch (event.getOpusEventCode()){
            case 1011:
                pProgress.setProgress(opusController.getProgressPercentage());
                tCurrent.setText(opusController.getDisplayedProgress());
                break;
            case 1002:
                tDuration.setText(opusController.getDisplayedDuration());
                break;
            case 1001:
                pProgress.setProgress(0);
                break;
        }
    }

    /**
     * Reads the display name from the provider, copies the stream into the app's files directory
     * under that name and returns the copy's path.
     */
    private static String getFilePathForN(Uri uri,Context context) { //For Android 7.0: copy the content into app storage
        Cursor returnCursor = context.getContentResolver().query(uri, null, null, null, null);/*
         * Get the column indexes of the data in the Cursor,
         *     * move to the first row in the Cursor and get the data.
         * */
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
        returnCursor.moveToFirst();
        String name = returnCursor.getString(nameIndex);
        String size = Long.toString(returnCursor.getLong(sizeIndex));
        returnCursor.close();
        // getName keeps only the last path segment of the display name, so the copy always lands
        // directly in the files directory, and an existing file with that name is overwritten.
        File file = new File(context.getFilesDir(), new File(name).getName());
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
             FileOutputStream outputStream = new FileOutputStream(file)) {
            int read;
            int maxBufferSize = 1048576;
            int bytesAvailable;

            /*
             * Buffer size in bytes: maximum of 1MB
             */
            bytesAvailable = inputStream.available();
            // For example, 4096 available bytes give a 4096-byte buffer, 5,000,000 give the
            // 1,048,576 cap, and 0 falls back to the cap in the next check.
            int finalBufferSize = Math.min(bytesAvailable, maxBufferSize);
            if (finalBufferSize <= 0) {
                finalBufferSize = maxBufferSize;
            }

            final byte[] buffers = new byte[finalBufferSize];
            while ((read = inputStream.read(buffers)) != -1) {
                outputStream.write(buffers, 0, read);
            }
            Log.e("File Size", "Size " + file.length());
            Log.e("File Path", "Path " + file.getPath());
            Log.e("File Size", "Size " + file.length());
        } catch (Exception e) {
            Log.e("Exception", String.valueOf(e));
        }
        // Returned even when the copy threw, because the exception above is only logged.
        return file.getPath();
    }

    @Override
    public void onBackPressed() {
        // Leaving through back also triggers onPause and onStop, so release is called three times
        // in a row.
        opusController.getPlayer().release();
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Stops playback as soon as the screen loses the foreground, not only when it is closed.
        opusController.getPlayer().release();
        super.onPause();
    }

    @Override
    protected void onStop(){
        opusController.getPlayer().release();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so no events reach this screen's views after it
        // is destroyed.
        EventBus.getDefault().unregister(PlayAudiosExternalActivity.this);
        opusController.unregisterMyReceiver();
        super.onDestroy();
    }
}
