/*
 * Reads every audio packet of an Ogg Opus file into memory, then a playback thread decodes them
 * one by one with Concentus and writes 16-bit PCM to a streaming AudioTrack, dropping the pre-skip
 * samples at the start and anything past the last granule position at the end. The caller's thread
 * and the playback thread share state, path, track, thread, position and duration under this
 * object's monitor. The thread field names the current playback thread, so a thread that finds it
 * changed stops without touching the shared fields. A paused thread waits on the monitor until
 * play on the same path, or release, wakes it.
 */
package com.valvotor.audio.voice.notes.messages.player;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.valvotor.audio.voice.notes.messages.player.OpusFileController.OpusPlayerState;

import io.github.jaredmdobson.concentus.OpusDecoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.gagravarr.opus.OpusAudioData;
import org.gagravarr.opus.OpusFile;
import org.gagravarr.opus.OpusInfo;

/**
 * Plays an Ogg Opus file: its packets are decoded at 48 kHz on a thread of its own and written to
 * an AudioTrack. Each change is broadcast with the int extra "EVENT_TYPE": 1002 when the duration
 * is known, 1011 as the position advances, 1001 when playback ends or is released.
 */
public class OpusPlayer {

    /**
     * Action of every broadcast this player sends; OpusFileController registers its receiver for
     * it.
     */
    static final String ACTION = "com.valvotor.audio.voice.notes.messages.player.OPUS_EVENT";
    /**
     * Opus decodes at 48 kHz, so positions and durations are sample counts at this rate;
     * OpusFileController divides by it to get seconds.
     */
    static final int RATE = 48000;
    // The longest Opus frame: 120 ms at 48 kHz.
    private static final int MAX_FRAME = 5760;

    private final Context context;
    private OpusPlayerState state = OpusPlayerState.STOPPED;
    private String path;
    /**
     * The current playback thread, or null when nothing plays; decode compares itself against it
     * to learn whether it has been replaced or released.
     */
    private Thread thread;
    private AudioTrack track;
    // Both in samples per channel at 48 kHz.
    private long position;
    private long duration;

    /**
     * Package-private, so the app gets its instance through OpusFileController.getPlayer, built
     * once with the application context.
     */
    OpusPlayer(Context context) {
        this.context = context;
    }

    /**
     * Resumes when paused on the same path; otherwise ends any playback and starts this file. A
     * missing or non-Opus file throws.
     */
    public void play(String path) throws IOException {
        synchronized (this) {
            // Resuming keeps the existing thread, track and position; notifyAll wakes the thread
            // waiting in decode.
            if (state == OpusPlayerState.PAUSED && path.equals(this.path)) {
                track.play();
                state = OpusPlayerState.PLAYING;
                notifyAll();
                return;
            }
        }
        // Previous playback ends and 1001 is broadcast before the new file is opened, so a file
        // that then fails to open still stops what was playing.
        release();

        OpusFile file = new OpusFile(new File(path));
        final OpusInfo info = file.getInfo();
        final List<OpusAudioData> packets = new ArrayList<>();
        OpusAudioData packet;
        while ((packet = file.getNextAudioPacket()) != null) {
            packets.add(packet);
        }
        file.close();
        // The last granule position counts the pre-skip samples too, which are never played.
        final long total = packets.isEmpty() ? 0
                : packets.get(packets.size() - 1).getGranulePosition() - info.getPreSkip();
        // One channel is configured as mono; every other count is configured as stereo.
        int channelConfig = info.getNumChannels() == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        // MODE_STREAM with the minimum buffer, so each write blocks while the buffer is full and
        // the decode loop runs at playback speed.
        final AudioTrack newTrack = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT,
                AudioTrack.getMinBufferSize(RATE, channelConfig, AudioFormat.ENCODING_PCM_16BIT),
                AudioTrack.MODE_STREAM);

        // The thread passes itself to decode as me, which decode checks against the thread field.
        Thread playback = new Thread() {
            @Override
            public void run() {
                decode(this, newTrack, packets, info.getNumChannels(), info.getPreSkip(), total);
            }
        };
        // All fields for the new playback are set together under the lock before the thread
        // starts, so getters never see the new track with the old duration.
        synchronized (this) {
            this.path = path;
            duration = total;
            position = 0;
            track = newTrack;
            thread = playback;
            newTrack.play();
            state = OpusPlayerState.PLAYING;
        }
        // Sent after duration is set, so a receiver that reads getDuration gets the new value.
        broadcast(1002);
        playback.start();
    }

    private void decode(Thread me, AudioTrack audioTrack, List<OpusAudioData> packets, int channels, int preSkip,
                        long total) {
        try {
            OpusDecoder decoder = new OpusDecoder(RATE, channels);
            // Two bytes per 16-bit sample per channel: 2 for mono, 4 for stereo.
            int frameBytes = 2 * channels;
            byte[] pcm = new byte[MAX_FRAME * frameBytes];
            long decoded = 0;
            for (OpusAudioData packet : packets) {
                // Waits while paused and still current; after release or a new play, thread no
                // longer equals me and the loop returns.
                synchronized (this) {
                    while (thread == me && state == OpusPlayerState.PAUSED) {
                        wait();
                    }
                    if (thread != me) {
                        return;
                    }
                }
                byte[] data = packet.getData();
                // Returns samples per channel; the last argument turns off forward error
                // correction.
                int samples = decoder.decode(data, 0, data.length, pcm, 0, MAX_FRAME, false);
                // Only samples past the pre-skip and up to the last granule position are played.
                long from = Math.max(0, preSkip - decoded);
                // Example with pre-skip 312 and 960-sample packets: the first packet gives from
                // 312, to 960, so 648 samples play; with total 108766, a packet decoded from
                // 108480 gives to = 109078 - 108480 = 598, and the rest of it is dropped.
                long to = Math.min(samples, preSkip + total - decoded);
                // Counts trimmed samples too, since from and to are offsets against all samples
                // decoded so far.
                decoded += samples;
                if (to > from) {
                    audioTrack.write(pcm, (int) from * frameBytes, (int) (to - from) * frameBytes);
                    // Only the current thread advances position, so a released player keeps
                    // position 0.
                    synchronized (this) {
                        if (thread == me) {
                            position += to - from;
                        }
                    }
                    broadcast(1011);
                }
            }
        } catch (Exception e) {
            // Any decode or write failure ends the loop; the finally block still releases the
            // track.
            e.printStackTrace();
        } finally {
            boolean ended;
            synchronized (this) {
                // Only a thread that is still current clears the shared fields and broadcasts
                // 1001; a replaced thread leaves them to release or the newer playback.
                ended = thread == me;
                if (ended) {
                    thread = null;
                    track = null;
                    state = OpusPlayerState.STOPPED;
                }
            }
            // Each thread releases the track it was handed, including one that release only paused
            // and flushed.
            audioTrack.release();
            if (ended) {
                broadcast(1001);
            }
        }
    }

    /**
     * Does nothing unless playing; the decode thread parks at the next packet boundary.
     */
    public synchronized void pause() {
        if (state == OpusPlayerState.PLAYING) {
            track.pause();
            state = OpusPlayerState.PAUSED;
        }
    }

    /** Ends playback, if any; its thread releases its AudioTrack. */
    public void release() {
        synchronized (this) {
            if (track != null) {
                // Pause and flush drop any buffered audio at once, since the thread only exits at
                // its next check.
                track.pause();
                track.flush();
            }
            thread = null;
            track = null;
            state = OpusPlayerState.STOPPED;
            position = 0;
            // Wakes a thread parked by pause so it sees thread is null and returns; duration is
            // kept.
            notifyAll();
        }
        // Sent even when nothing was playing.
        broadcast(1001);
    }

    /**
     * The getters are synchronized so they see values written by the playback thread.
     */
    public synchronized OpusPlayerState getState() {
        return state;
    }

    public synchronized long getPosition() {
        return position;
    }

    public synchronized long getDuration() {
        return duration;
    }

    private void broadcast(int eventType) {
        Intent intent = new Intent(ACTION);
        // Limits delivery to this app's own receivers.
        intent.setPackage(context.getPackageName());
        intent.putExtra("EVENT_TYPE", eventType);
        context.sendBroadcast(intent);
    }
}
