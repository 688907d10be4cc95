/*
 * Checks the MP3 packets that AudioRecorder hands its RecordListener while a PcmSource plays a
 * second of tone into the shadowed AudioRecord. record collects every packet and stops the
 * recorder only after the source is drained. The two tests compare packet numbering, sizes and the
 * finished flag with and without fragEnable, and assertMp3 checks that the joined bytes are whole
 * MP3 frames.
 */
package com.tencent.taisdkinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.taisdk.TAIRecorderParam;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {

    // Records one second of tone and returns every packet, the final one last
    private List<AudioFrame> record(boolean fragEnable) throws Exception {
        PcmSource source = new PcmSource(PcmSource.tone(16000, 8000));
        ShadowAudioRecord.setSource(source);
        TAIRecorderParam param = new TAIRecorderParam();
        param.fragEnable = fragEnable;
        // 500 = 3 × 144 + 68, so fragments cut through frames and only their joined bytes can be
        // checked as MP3.
        param.fragSize = 500;
        // Packets arrive on another thread while this thread reads the list.
        final List<AudioFrame> frames = new CopyOnWriteArrayList<AudioFrame>();
        final CountDownLatch finished = new CountDownLatch(1);
        AudioRecorder recorder = new AudioRecorder();
        recorder.start(param, new RecordListener() {
            public void onEndOfSpeech() {
            }

            public void onResult(AudioFrame frame) {
                frames.add(frame);
                if (frame.finished)
                    finished.countDown();
            }

            public void onVolumeChanged(int volume) {
            }
        });
        assertTrue(source.played.await(10, TimeUnit.SECONDS));
        // Stopping only after the source is drained makes the final packet carry the end of the
        // tone.
        recorder.stop();
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        return frames;
    }

    // MPEG-2 layer III at 16 kHz and 32 kbit/s: frames of 144 bytes, each opening with the sync
    static void assertMp3(byte[] mp3) {
        // 72 × 32000 / 16000 = 144 bytes per frame, so every frame is exactly that size, with no
        // padding byte.
        assertEquals(0, mp3.length % 144);
        // The first 11 bits of each frame are the sync word: 0xFF, then the top three bits of the
        // next byte.
        for (int i = 0; i < mp3.length; i += 144)
            assertTrue((mp3[i] & 0xFF) == 0xFF && (mp3[i + 1] & 0xE0) == 0xE0);
    }

    @Test
    public void fragmentsOfFragSizeAreNumberedThenTheFinalPacketEnds() throws Exception {
        List<AudioFrame> frames = record(true);
        // A second at 32 kbit/s is about 4000 bytes, enough for several 500-byte fragments.
        assertTrue(frames.size() >= 3);
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        for (int i = 0; i < frames.size(); i++) {
            AudioFrame frame = frames.get(i);
            assertEquals(i + 1, frame.seqId);
            assertEquals(i == frames.size() - 1, frame.finished);
            // Only the final packet may be shorter, since it holds whatever remains after the last
            // full fragment.
            if (!frame.finished)
                assertEquals(500, frame.data.length);
            assertEquals(frame.data.length, frame.length);
            mp3.write(frame.data);
        }
        assertMp3(mp3.toByteArray());
    }

    @Test
    public void withoutFragmentsOnlyTheFinalPacketComesWithAllTheAudio() throws Exception {
        List<AudioFrame> frames = record(false);
        assertEquals(1, frames.size());
        assertTrue(frames.get(0).finished);
        assertEquals(1, frames.get(0).seqId);
        // One second at 32 kbit/s is 4000 bytes
        assertTrue(frames.get(0).data.length >= 4000);
        assertMp3(frames.get(0).data);
    }
}
