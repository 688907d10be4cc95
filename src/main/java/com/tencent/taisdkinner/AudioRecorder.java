/*
 * Captures 16 kHz mono 16-bit microphone audio on a background thread, encodes each read to MP3
 * through the native LAME wrapper and hands the encoded bytes to a RecordListener as numbered
 * AudioFrames. start opens the recorder when needed, resets the session state and spawns the
 * thread that runs outputAudio. stop only clears the volatile recording flag; the thread then
 * leaves its loop, flushes the encoder, releases the microphone and emits one final frame. Each
 * read also feeds detectVoice, which reports volume changes and end of speech when VAD is enabled.
 */
package com.tencent.taisdkinner;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.tencent.taisdk.TAIRecorderParam;

public class AudioRecorder {

    /**
     * Written by start and stop on the caller's thread and read by the worker loop; volatile so
     * the loop sees a stop without locking.
     */
    private volatile boolean recording = false;
    private AudioRecord audioRecord;
    private int bufferSize;
    private RecordListener listener;
    /**
     * Numbers frames from 1 in each session; the final frame takes the number after the last
     * fragment.
     */
    private int fragmentSeq;
    /**
     * Time of the last loud read or of the last end-of-speech report, used to measure how long
     * silence has lasted.
     */
    private long lastSpeechTime;
    private int lastVolume;
    private TAIRecorderParam recorderParam;

    private void outputAudio() {
        try {
            short[] audioBytes = new short[bufferSize];
            // MP3 output buffer sized for the worst case of one encoded PCM block
            byte[] mp3Buffer = new byte[(int) (bufferSize * 2 * 1.25 + 7200.0)];

            int offset = 0;
            // Holds the encoded bytes not yet sent; with fragSize 4000 it starts at 400000 bytes
            // and grows by doubling.
            int fragBufferSize = recorderParam.fragSize * 100;
            byte[] fragBuffer = new byte[fragBufferSize];

            while (recording) {

                int readSize = audioRecord.read(audioBytes, 0, bufferSize);

                // Skipping zero-length reads also keeps computeVolume from dividing by zero.
                if (readSize == 0)
                    continue;

                detectVoice(audioBytes, readSize);

                // Error codes from read are negative, so they skip encoding and the loop just
                // reads again.
                if (AudioRecord.ERROR_INVALID_OPERATION != readSize) {
                    int encodedSize = TAISimpleLame.encode(audioBytes, audioBytes, readSize, mp3Buffer);

                    offset += encodedSize;

                    // The buffer grows before the copy: the old contents, offset - encodedSize
                    // bytes, move into a buffer twice the size.
                    if (offset >= fragBufferSize) {
                        byte[] newBuffer = new byte[fragBufferSize * 2];
                        System.arraycopy(fragBuffer, 0, newBuffer, 0, offset - encodedSize);
                        fragBufferSize *= 2;
                        fragBuffer = newBuffer;
                    }

                    System.arraycopy(mp3Buffer, 0, fragBuffer, offset - encodedSize, encodedSize);

                    // At most one fragment leaves per read, and any surplus stays buffered for
                    // later reads; with fragments disabled, everything waits for the final frame.
                    if (recorderParam.fragEnable && offset >= recorderParam.fragSize) {
                        byte[] data = new byte[recorderParam.fragSize];
                        System.arraycopy(fragBuffer, 0, data, 0, recorderParam.fragSize);

                        AudioFrame packet = new AudioFrame();
                        packet.data = data;
                        packet.length = recorderParam.fragSize;
                        packet.seqId = fragmentSeq;
                        packet.finished = false;
                        if (listener != null) {
                            listener.onResult(packet);
                        }

                        fragmentSeq++;
                        // Shifts the unsent tail to the front, so pending bytes always start at
                        // index 0.
                        System.arraycopy(fragBuffer, recorderParam.fragSize, fragBuffer, 0, offset - recorderParam.fragSize);
                        offset -= recorderParam.fragSize;
                    }
                }
            }

            // The recorder is released here, so the next start builds a fresh AudioRecord through
            // initRecorder.
            if (audioRecord != null)
                releaseRecorder();

            // The encoder's last MP3 bytes go after the pending ones, so the final frame carries
            // everything not yet sent.
            int flushResult = TAISimpleLame.flush(mp3Buffer);
            byte[] packetData = new byte[offset + flushResult];
            System.arraycopy(fragBuffer, 0, packetData, 0, offset);
            System.arraycopy(mp3Buffer, 0, packetData, offset, flushResult);

            AudioFrame packet = new AudioFrame();
            packet.data = packetData;
            packet.length = packetData.length;
            packet.seqId = fragmentSeq;
            packet.finished = true;
            if (listener != null)
                listener.onResult(packet);

            fragmentSeq++;
        } catch (Exception ex) {
            Log.e("TAIRecorder", "outputAudio: ", ex);
            // Frees the microphone so that the next start can record again.
            recording = false;
            if (audioRecord != null)
                releaseRecorder();
        }
    }

    private void initRecorder() {
        // The same size is the AudioRecord buffer size and, in outputAudio, the maximum number of
        // samples per read.
        bufferSize = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            TAISimpleLame.init(16000, 1, 16000, 32, 7);
        } catch (Exception ex) {
            Log.e("TAIRecorder", "TAIRecorder: ", ex);
        }
    }

    private void releaseRecorder() {
        audioRecord.stop();
        audioRecord.release();
        // Nulling the field makes the next start rebuild the recorder through initRecorder.
        audioRecord = null;
    }

    /**
     * The volume is computed on every read, but the listener hears of it only when vadEnable is
     * set, and then only when it changes.
     */
    private void detectVoice(short[] buffer, long readSize) {
        int currentVolume = computeVolume(buffer, readSize);
        if (recorderParam.vadEnable) {
            if (lastVolume != currentVolume) {
                if (listener != null) {
                    listener.onVolumeChanged(currentVolume);
                }

                lastVolume = currentVolume;
            }

            if (recorderParam.vadInterval > 0) {
                long now = System.currentTimeMillis();
                // With vadInterval 1000 and the last speech at t=0, a quiet read at t=500 returns
                // early. One at t=1000 reports end of speech and restarts the clock, so silence
                // that goes on is reported again after each further interval.
                if (currentVolume < 20) {
                    if (now - lastSpeechTime < recorderParam.vadInterval)
                        return;

                    if (listener != null) {
                        listener.onEndOfSpeech();
                    }
                }
                // Loud reads also land here, so any speech restarts the silence clock.
                lastSpeechTime = now;
            }
        }
    }

    private int computeVolume(short[] buffer, long readSize) {
        long sumVolume = 0L;

        for (int i = 0; i < readSize; i++) {
            sumVolume += Math.abs(buffer[i]);
        }

        // Mean absolute amplitude scaled so that full scale is 600, then capped at 120: a mean of
        // 3276.7, a tenth of 32767, gives 60, and a fifth of full scale or more gives 120.
        int avgVolume = (int) (600L * sumVolume / (readSize * 32767L));

        if (avgVolume > 120)
            avgVolume = 120;

        return avgVolume;
    }

    /**
     * A call while recording changes nothing, the listener and param included.
     */
    public void start(TAIRecorderParam param, RecordListener target) {
        if (audioRecord == null)
            initRecorder();

        if (!recording) {
            listener = target;

            lastSpeechTime = System.currentTimeMillis();
            lastVolume = 0;
            recorderParam = param;

            // The flag is set before the thread starts, so its loop does not exit at once.
            recording = true;
            fragmentSeq = 1;
            audioRecord.startRecording();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AudioRecorder.this.outputAudio();
                }
            }).start();
        }
    }

    /**
     * Returns at once; the final onResult arrives later from the worker thread.
     */
    public void stop() {
        this.recording = false;
    }

    public boolean isRecording() {
        return this.recording;
    }

    static {
        // Loads the native LAME library when the class is initialised, before any recorder can
        // encode.
        System.loadLibrary("lamemp3");
    }
}
