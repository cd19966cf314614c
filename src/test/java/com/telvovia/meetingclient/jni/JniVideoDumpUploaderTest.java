/*
 * Tests the uploader's listener callbacks end to end: a temp file of 100,000 zero bytes must
 * produce an in-progress state first, a progress event for the full size, and a complete state
 * last, while a path with no file must produce only an error followed by a failed state. setUp
 * registers the recording listener, initializes the uploader and configures it before each test,
 * and tearDown removes the listener again. Each test idles the main looper before asserting so
 * that callbacks posted there have run.
 */
package com.telvovia.meetingclient.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JniVideoDumpUploaderTest {

    /**
     * Every callback is flattened to a string such as "state N", "progress N" or "error", so order
     * and content can be checked with plain list assertions.
     */
    private final List<String> mEvents = new ArrayList<>();
    private final JniVideoDumpUploader.Listener mListener = new JniVideoDumpUploader.Listener() {
        @Override public void onUploadStateChanged(int state) { mEvents.add("state " + state); }
        @Override public void onUploadProgress(long bytes) { mEvents.add("progress " + bytes); }
        @Override public void onUploadError(int type, int code, String message) { mEvents.add("error"); }
    };

    private JniVideoDumpUploader mUploader;

    @Before
    public void setUp() {
        // The uploader comes from getInstance rather than a constructor, so the listener added
        // here is paired with removeListener in tearDown to keep a kept instance from feeding this
        // list in later tests.
        mUploader = JniVideoDumpUploader.getInstance();
        mUploader.addListener(mListener);
        mUploader.initialize();
        mUploader.configureUploader("https://storage.example.test", "dumps", "key", "secret");
    }

    @After
    public void tearDown() {
        mUploader.removeListener(mListener);
    }

    @Test
    public void fileIsUploadedWithProgress() throws Exception {
        final File file = File.createTempFile("dump", ".bin");
        file.deleteOnExit();
        // The array is all zeros, and only its length matters; contains is used because other
        // progress events may come before the one for the full 100,000 bytes.
        Files.write(file.toPath(), new byte[100_000]);
        mUploader.uploadVideoDump(file.getPath());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("state " + JniApi.PRESENCE_UPLOADER_STATE_IN_PROGRESS, mEvents.get(0));
        assertTrue(mEvents.contains("progress 100000"));
        assertEquals("state " + JniApi.PRESENCE_UPLOADER_STATE_COMPLETE, mEvents.get(mEvents.size() - 1));
    }

    @Test
    public void missingFileReportsAnError() {
        mUploader.uploadVideoDump(new File("missing-dump.bin").getAbsolutePath());
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly two events in this order: the error callback comes before the failed state, and
        // no in-progress or progress event is sent at all.
        assertEquals(List.of("error", "state " + JniApi.PRESENCE_UPLOADER_STATE_FAILED), mEvents);
    }
}
