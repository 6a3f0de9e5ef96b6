/*
 * Shows a non-cancelable dialog whose text line setPath updates with the latest found file name,
 * and hideDialog dismisses it. showLoadingDialog must run before setPath or hideDialog, because it
 * creates the text view and the dialog both of them use.
 */
package com.valvotor.audio.voice.notes.messages.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class LoadingDialog{
    TextView text;
    AlertDialog.Builder aBuilder;
    private AlertDialog dialog;
    Activity activity;

    TextView gettingAudios;

    LoadingDialog(Activity activity){
        this.activity = activity;
    }

    public void showLoadingDialog(){
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.loading_dialog,null);
        aBuilder = new AlertDialog.Builder(activity)
                .setIcon(R.mipmap.ic_launcher_round)
                .setView(view)
                .setCancelable(false);

        text  = view.findViewById(R.id.tvPaths);
        text.setVisibility(View.VISIBLE);

        gettingAudios = view.findViewById(R.id.gettingAudios);

        dialog = aBuilder.create();
        dialog.show();
    }

    public void hideDialog(){
        dialog.dismiss();
    }

    public void setPath(String file){
        text.setText(file);
    }
}
