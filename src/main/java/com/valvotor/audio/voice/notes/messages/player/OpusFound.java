/*
 * Carries one found .opus file from the storage scan to its EventBus subscribers.
 */
package com.valvotor.audio.voice.notes.messages.player;

import java.io.File;

public class OpusFound {

    private File audioFile;

    public File getAudioFile() {
        return audioFile;
    }

    public void setAudioFile(File audioFile) {
        this.audioFile = audioFile;
    }
}
