/*
 * Turns each received broadcast into a MessageEvent on EventBus, copying the intent's integer
 * EVENT_TYPE extra.
 */
package com.valvotor.audio.voice.notes.messages.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.greenrobot.eventbus.EventBus;

public class OpusReceiverService extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The code is 0 when the extras hold no EVENT_TYPE.
        int opus_event = intent.getExtras().getInt("EVENT_TYPE", 0);
        MessageEvent messageEvent = new MessageEvent();
        messageEvent.setOpusEventCode(opus_event);

        EventBus.getDefault().post(messageEvent);
    }
}
