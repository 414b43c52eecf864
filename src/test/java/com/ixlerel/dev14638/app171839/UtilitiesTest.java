/*
 * Exercises small helpers one test at a time: the array pool, a flag check, the char ring buffer,
 * the repeating task and the audio focus helper. Each test builds its own object. Time-based
 * behavior is driven by advancing the main looper with ShadowLooper.
 */
package com.ixlerel.dev14638.app171839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void objectArrayPoolHandsOutResetArrays() {
        ObjectArrayPool pool = new ObjectArrayPool();
        ObjectArray array = (ObjectArray) pool.acquire();
        array.items = new ArrayElement[] {new ArrayElement() {}, new ArrayElement() {}};
        array.size = 2;
        // Releasing resets size to 0 and nulls every item slot, so pooled arrays keep no
        // references.
        pool.release(array);
        assertEquals(0, array.size);
        assertNull(array.items[0]);
        assertNull(array.items[1]);
        // The released array is handed out again first. Once it is taken, the pool creates a new
        // array.
        assertSame(array, pool.acquire());
        assertTrue(pool.acquire() != array);
    }

    @Test
    public void flagUtilsTestsTheBitOfEight() {
        // 12 is binary 1100, which has the 8 bit set; 7 is binary 0111, which does not.
        assertTrue(FlagUtils.isFlag8Set(12));
        assertFalse(FlagUtils.isFlag8Set(7));
    }

    @Test
    public void charRingBufferEndsAndWrapsAround() {
        // Although it is built with 3, the buffer holds four chars, as remaining() and "cdef"
        // below show.
        CharRingBuffer buffer = new CharRingBuffer(3);
        assertEquals(4, buffer.remaining());
        // Adding to a full buffer drops the oldest char, so after "abcdef" only "cdef" is left.
        for (char c : "abcdef".toCharArray()) {
            buffer.addLast(c);
        }
        assertEquals("cdef", buffer.toString());
        assertTrue(buffer.endsWithSequence("ef"));
        assertTrue(buffer.endsWithChars(new char[] {'d', 'e', 'f'}));
        // A sequence longer than the contents never matches.
        assertFalse(buffer.endsWithSequence("xcdef"));
        // Adding at the front of a full buffer drops the last char: 'f' goes, giving "zcde".
        buffer.addFirst('z');
        assertEquals("zcde", buffer.toString());
        assertEquals('z', buffer.removeFirst());
        assertEquals('c', buffer.peekFirst());
        assertEquals('e', buffer.peekLast());
    }

    @Test
    public void repeatingTaskRunsEveryIntervalUntilStopped() {
        final int[] runs = {0};
        RepeatingTask task = new RepeatingTask(() -> runs[0]++);
        task.start();
        // A second start adds no second schedule. Runs fall at 500, 1000 and 1500 ms, so 1500 ms
        // in total gives 3 runs; a doubled schedule would give 6.
        task.start();
        ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
        assertEquals(0, runs[0]);
        ShadowLooper.idleMainLooper(1001, TimeUnit.MILLISECONDS);
        assertEquals(3, runs[0]);
        task.stop();
        // After stop, 2000 more ms adds no runs.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(3, runs[0]);
    }

    @Test
    public void audioFocusHelperMapsFocusChanges() {
        final List<String> events = new ArrayList<>();
        Context context = RuntimeEnvironment.getApplication();
        AudioFocusHelper helper = new AudioFocusHelper(context, new AudioFocusListener() {
            @Override
            public void onFocusGain() {
                events.add("gain");
            }

            @Override
            public void onFocusLoss(boolean canDuck) {
                events.add("loss " + canDuck);
            }
        });
        assertTrue(helper.requestFocus(AudioManager.AUDIOFOCUS_GAIN));
        // CAN_DUCK maps to a loss that allows ducking. TRANSIENT and LOSS map to losses that do
        // not. GAIN maps to a gain, and an unknown code such as 12345 is ignored.
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        helper.onAudioFocusChange(12345);
        assertEquals(List.of("loss true", "loss false", "loss false", "gain"), events);
        assertTrue(helper.abandonFocus());
    }
}
