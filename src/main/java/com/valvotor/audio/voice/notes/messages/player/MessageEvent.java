/*
 * Carries one integer event code; OpusReceiverService posts one on EventBus for each broadcast it
 * receives.
 */
package com.valvotor.audio.voice.notes.messages.player;

public class MessageEvent {

    private int opusEventCode;

    public int getOpusEventCode() {
        return opusEventCode;
    }

    public void setOpusEventCode(int opusEventCode) {
        this.opusEventCode = opusEventCode;
    }
}
