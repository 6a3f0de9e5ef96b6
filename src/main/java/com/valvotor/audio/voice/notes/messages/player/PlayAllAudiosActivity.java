/*
 * Lists every .opus file found under external storage and plays them. onCreate builds the adapter
 * and starts an AsyncTask that shows a loading dialog and walks the storage tree in the
 * background; each match is posted as OpusFound on the main thread, where the adapter adds it to
 * its list and this activity refreshes the list. When the walk ends the list is sorted newest
 * first, the dialog closed, and either the not-found text or the progress bar shown.
 * MyControllerEvent codes update the progress bar and time labels; back, pause and stop release
 * the player.
 */
package com.valvotor.audio.voice.notes.messages.player;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlayAllAudiosActivity extends AppCompatActivity {



    private ListView lAudioList;
    private AudiosAdapter adapter ;
    private TextView tNotFoundText;
    private ProgressBar progressBar;
    private TextView textDuration;
    private TextView textCurrent;
    private OpusFileController opusController;

    LoadingDialog loadingDialog;
    /**
     * Name of the last match, written on the background thread and read in the posted runnable, so
     * the dialog shows whichever name is latest when that runnable runs.
     */
    private String foundFileName;

    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_all_audios);

        this.lAudioList = findViewById(R.id.audioList);
        this.tNotFoundText = findViewById(R.id.notFound);
        this.textDuration = findViewById(R.id.durationText);
        this.textCurrent = findViewById(R.id.currentText);
        this.progressBar = findViewById(R.id.progressBar);

        this.mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        opusController = new OpusFileController(this);
        // Registered before the scan starts so no OpusFound refresh is missed.
        EventBus.getDefault().register(this);
        adapter = new AudiosAdapter(this, this);
        lAudioList.setAdapter(adapter);

        new GetAllWhtspAudios().execute();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnOpusControllerEvent(MyControllerEvent event){
        int eventCode = event.getOpusEventCode();
        // 1011 updates progress and current time, 1002 shows the duration, 1001 puts the bar back
        // to 0 without touching the labels; any other code is ignored.
        switch (eventCode) {

            // playback progress changed
            case 1011: {
                progressBar.setProgress(opusController.getProgressPercentage());
                textCurrent.setText(opusController.getDisplayedProgress());

                break;
            }

            // duration known
            case 1002: {
                textDuration.setText(opusController.getDisplayedDuration());
                break;
            }

            case 1001: {
                progressBar.setProgress(0);
                break;
            }
        }
    }

    /**
     * Walks depth first from parentDir on the background thread, so all UI work is posted to the
     * main thread. listFiles gives null for an unreadable folder, which ends that branch. The
     * suffix test ignores case, so "Note.OPUS" matches.
     */
    public void getAllOpusFiles(File parentDir)
    {
        File[] files = parentDir.listFiles();

        if(files == null)
            return;

        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                getAllOpusFiles(files[i]);
            } else {
                if (files[i].getName().toLowerCase().endsWith(".opus"))
                {
                    // A new event per file, final so the posted runnable can capture it.
                    final OpusFound opusFound = new OpusFound();
                    opusFound.setAudioFile(files[i]);

                    foundFileName = files[i].getName();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Posted on the main thread, queued before onPostExecute, so playList
                            // holds every file before it is sorted.
                            EventBus.getDefault().post(opusFound);
                            loadingDialog.setPath(foundFileName);
                        }
                    });
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnOpusFileFoundEvent(OpusFound opusFound){
        // Answers each OpusFound by refreshing the list after the adapter has appended the file.
        BaseAdapter baseAdapter = (BaseAdapter) lAudioList.getAdapter();
        baseAdapter.notifyDataSetChanged();
    }


    private class GetAllWhtspAudios extends AsyncTask<Void,Void,Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog(PlayAllAudiosActivity.this);
            loadingDialog.showLoadingDialog();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            File musicRoot = Environment.getExternalStorageDirectory();
            getAllOpusFiles(musicRoot);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Sorted before the empty check; with no files found the not-found text replaces the
            // progress bar.
            adapter.sortFiles();
            loadingDialog.hideDialog();

            if(adapter.isEmpty()){
                tNotFoundText.setText("No deleted audios found");
                tNotFoundText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }else{
                progressBar.setVisibility(View.VISIBLE);
                tNotFoundText.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void onBackPressed() {
        // Back, pause and stop each release the player, so playback stops once the screen is no
        // longer in front.
        opusController.getPlayer().release();
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        opusController.getPlayer().release();
        super.onPause();
    }

    @Override
    protected void onStop() {
        opusController.getPlayer().release();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Ends both EventBus registrations and the controller receivers taken in onCreate and in
        // the adapter's constructor; kept until destroy so a stopped and shown again screen still
        // gets found files and playback events.
        EventBus.getDefault().unregister(this);
        opusController.unregisterMyReceiver();
        adapter.unregisterReceiver();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Rate opens the store app by package name and falls back to the store web page when no
        // app handles that scheme; contact opens an email chooser and shows a toast when none
        // exists; privacy opens the policy page.
        switch (item.getItemId()){
            case R.id.rate:
                final String appName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
                }

                return true;

            case R.id.contact:
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL  , new String[]{"support@example.com"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "About: " + getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TEXT   , "body of email");
                try {
                    startActivity(Intent.createChooser(intent, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this, "There are no email app installed in your phone!", Toast.LENGTH_SHORT).show();
                }
                return true;

            case R.id.privacy:
                Intent privacy = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("https://privacy.example/policy"));
                startActivity(privacy);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

}
