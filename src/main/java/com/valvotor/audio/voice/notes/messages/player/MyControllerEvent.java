/*
 * Carries one integer code that PlayAllAudiosActivity reads to update progress, duration, or reset
 * the progress bar.
 */
package com.valvotor.audio.voice.notes.messages.player;

public class MyControllerEvent {
    private int opusEventCode;

    public int getOpusEventCode() {
        return opusEventCode;
    }

    public void setOpusEventCode(int opusEventCode) {
        this.opusEventCode = opusEventCode;
    }
}
