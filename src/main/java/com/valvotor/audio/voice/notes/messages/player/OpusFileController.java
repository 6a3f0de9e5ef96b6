package com.valvotor.audio.voice.notes.messages.player;

import android.content.Context;
import android.content.IntentFilter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Hands out the one OpusPlayer of the app and turns its broadcasts into MyControllerEvents: the
 * player's broadcast reaches this controller's OpusReceiverService, which posts a MessageEvent,
 * and this controller posts a MyControllerEvent with the same code. The constructor registers the
 * receiver and this controller with EventBus, so unregisterMyReceiver must be called to release it.
 */
public class OpusFileController {

    public enum OpusPlayerState { PLAYING, PAUSED, STOPPED }

    // One player for the whole app, so every controller reports the same playback.
    private static OpusPlayer player;

    private final Context context;
    private final OpusReceiverService receiver = new OpusReceiverService();

    public OpusFileController(Context context) {
        this.context = context;
        context.registerReceiver(receiver, new IntentFilter(OpusPlayer.ACTION));
        EventBus.getDefault().register(this);
    }

    public OpusPlayer getPlayer() {
        synchronized (OpusFileController.class) {
            if (player == null) {
                player = new OpusPlayer(context.getApplicationContext());
            }
            return player;
        }
    }

    public OpusPlayerState getPlayerState() {
        return getPlayer().getState();
    }

    /** Position as a percentage of the duration; 0 while no duration is known. */
    public int getProgressPercentage() {
        long duration = getPlayer().getDuration();
        if (duration == 0) {
            return 0;
        }
        return (int) (getPlayer().getPosition() * 100 / duration);
    }

    public String getDisplayedProgress() {
        return display(getPlayer().getPosition());
    }

    public String getDisplayedDuration() {
        return display(getPlayer().getDuration());
    }

    // Samples at 48 kHz as minutes:seconds, e.g. 65 s gives 1:05.
    private static String display(long samples) {
        long seconds = samples / OpusPlayer.RATE;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    @Subscribe
    public void OnMessageEvent(MessageEvent messageEvent) {
        MyControllerEvent event = new MyControllerEvent();
        event.setOpusEventCode(messageEvent.getOpusEventCode());
        EventBus.getDefault().post(event);
    }

    public void unregisterMyReceiver() {
        context.unregisterReceiver(receiver);
        EventBus.getDefault().unregister(this);
    }
}
