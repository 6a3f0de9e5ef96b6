/*
 * Backs a ListView with audio files that arrive as OpusFound events on the main thread, and wires
 * play, pause, delete and share buttons on each row. Play starts the file through its own
 * OpusFileController's player on a worker thread, then marks that row selected on the UI thread,
 * which colours its name. Pause releases the player only for the selected row. Delete shows a
 * non-cancelable dialog, deletes the file two seconds later and drops it from the list. The
 * constructor registers with EventBus, so unregisterReceiver must be called when the owner is
 * done, and sortFiles orders the list once loading ends.
 */
package com.valvotor.audio.voice.notes.messages.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AudiosAdapter extends BaseAdapter {

    /**
     * Holder of the row bound last by getView; each row view keeps its own holder in its tag.
     */
    ViewHolder holder;
    private List<File> playList;
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Position of the row whose file was last started, or -1 when none; it drives the highlight
     * and limits pause to that row.
     */
    private int selectedIndex;
    private OpusFileController opusController ;

    AlertDialog.Builder aBuilder;
    private AlertDialog dialog ;
    TextView deleting;

    private boolean isEnabled=false;
    /**
     * Counts play taps from 0: taps one to three only count up, the fourth requests an ad, and the
     * fifth shows it if loaded and resets the count to 0.
     */
    private int counterAd;
    Activity activity;

    InterstitialAd mInterstitialAd;

    /**
     * Registers with EventBus at once, so every OpusFound posted after construction lands in
     * playList until unregisterReceiver runs.
     */
    public AudiosAdapter(Context context, Activity activity) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.playList = new ArrayList<>();
        EventBus.getDefault().register(this);
        selectedIndex = -1;
        this.opusController = new OpusFileController(context);
        this.activity = activity;

        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
    }

    @Override
    public int getCount() {
        if(playList == null){
            return 0;
        }
        return playList.size();
    }

    @Override
    public Object getItem(int position) {
        if(playList == null){
            return null;
        }
        return playList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows are told apart by position only.
        return 0;
    }

    public void setSelectedIndex(int index){
        this.selectedIndex = index;
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row view gets a ViewHolder stored in its tag; a recycled one gets its holder back,
        // so the child views are looked up once per view.
        if(convertView == null){
            // inflate the layout and pass it to the view holder
            convertView = inflater.inflate(R.layout.item_main, parent, false);
            holder = new ViewHolder(convertView);

            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();

        }

        // Both branches set a colour because a recycled view keeps the colour of the row it showed
        // before.
        if(selectedIndex != -1 && position == selectedIndex){
            holder.fileNameTextView.setTextColor(context.getResources().getColor(R.color.playingColor));
        }else{
            holder.fileNameTextView.setTextColor(context.getResources().getColor(R.color.stoppedColor));
        }

        holder.fileNameTextView.setText(playList.get(position).getName());
        // The path is captured at bind time and used by all four button listeners of this row.
        final String audioPath = playList.get(position).getAbsolutePath();

        holder.bPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If play throws, the stack trace is printed and the row is not highlighted.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            opusController.getPlayer().play(audioPath);
                            // The list may only be refreshed on the main thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setSelectedIndex(position);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();

                // Trace from 0: taps 1 to 3 take the last branch, tap 4 sees 3 and loads, tap 5
                // sees 4, shows and resets.
                if(counterAd == 4 ){
                    if(mInterstitialAd.isLoaded()){
                        mInterstitialAd.show();

                    }
                    Log.d("externalPlayerTag","showing Ad");
                    counterAd =0;
                }else if(counterAd == 3){
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                    counterAd +=1;
                    Log.d("mainTag","Loading Ad");
                }else{
                    counterAd += 1;
                }

                Log.d("mainTag",audioPath);
            }
        });

        holder.bPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Releases the shared player only when this row is the one last started; pause on
                // other rows does nothing.
                if (selectedIndex == position){
                    opusController.getPlayer().release();
                }
            }
        });

        holder.bDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens first; the Handler then runs the deletion 2000 ms later on the
                // main thread and dismisses the dialog whether or not the delete worked.
                showDialog(playList.get(position).getName());

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        File fdelete = new File(audioPath);
                        if (fdelete.delete()) {
                            // The file is dropped from playList only when the delete on disk
                            // returns true.
                            playList.remove(position);
                            notifyDataSetChanged();
                            Toast.makeText(context, "Audio Deleted", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "Cannot deleted this audio", Toast.LENGTH_SHORT).show();
                        }
                        hideDialog();
                    }
                },2000);
            }
        });

        holder.bShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareFile(audioPath);
            }
        });

        return convertView;
    }

    /**
     * Stores the built dialog in the field so hideDialog can dismiss it; hideDialog relies on
     * showDialog having run first.
     */
    private void showDialog(String file){
        View view = inflater.inflate(R.layout.loading_dialog,null);
        deleting = view.findViewById(R.id.gettingAudios);
        deleting.setText("Deleting: "+ file);

        aBuilder = new AlertDialog.Builder(activity)
                .setIcon(R.mipmap.ic_launcher_round)
                .setView(view)
                .setCancelable(false);

        dialog = aBuilder.create();
        dialog.show();

    }

    private void hideDialog(){
        dialog.dismiss();
    }

    private void shareFile(String audioPath) {
        Uri uri =  Uri.fromFile(new File(audioPath));
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("audio/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(Intent.createChooser(share, "Share Sound File"));
    }

    /**
     * Caches one row's text view and four button views.
     */
    private static class ViewHolder {

        protected TextView fileNameTextView;

        protected ImageView bPlay;
        protected ImageView bDelete;
        protected ImageView bShare;
        protected ImageView bPause;

        public ViewHolder(View view) {
            this.fileNameTextView = view.findViewById(R.id.fileName);

            this.bPlay = view.findViewById(R.id.playButton);
            this.bPause = view.findViewById(R.id.pauseButton);
            this.bDelete = view.findViewById(R.id.deleteButton);
            this.bShare = view.findViewById(R.id.shareButton);
        }


    }

    /**
     * Example: first visible 10 with 5 children gives visible 10 to 14; pos 12 returns child 2,
     * while pos 15 asks the adapter for a new view not attached to the list.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Appends without refreshing the list; the activity's own handler for the same event calls
     * notifyDataSetChanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnOpusFileFoundEvent(OpusFound opusFound){
        File file = opusFound.getAudioFile();
        playList.add(file);
    }

    /**
     * Sorts newest first, then refreshes the list.
     */
    public void sortFiles(){

        // newest files first
        Collections.sort(playList, new Comparator<File>() {
            public int compare(File f1, File f2) {
                // Example: f1 modified at 100 and f2 at 200 give 100, so 1 is returned and f1 goes
                // after f2. Returning only the sign keeps a large long difference from being cut
                // when turned into an int.
                long result = f2.lastModified() - f1.lastModified();

                if (result > 0) {
                    return 1;
                } else if (result == 0) {
                    return 0;
                } else {
                    // <0
                    return -1;
                }
            }
        });

        notifyDataSetChanged();
    }

    /**
     * Ends this adapter's controller receiver and its EventBus subscription; the activity calls it
     * from onDestroy.
     */
    public void unregisterReceiver(){
        opusController.unregisterMyReceiver();
        EventBus.getDefault().unregister(this);
    }
}
