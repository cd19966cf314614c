/*
 * Stand-in: the native video-dump upload engine and its storage server, in memory. A Robolectric
 * shadow of every native method of JniVideoDumpUploader: configure keeps the storage settings; an
 * upload reads the file and reports its state, the bytes actually read and completion through the
 * uploader's private jniOn* callbacks; a missing file or unconfigured storage reports an error.
 */
package com.telvovia.meetingclient.stubs;

import com.telvovia.commonlib.utils.TextUtils;
import com.telvovia.meetingclient.jni.JniApi;
import com.telvovia.meetingclient.jni.JniVideoDumpUploader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads run synchronously on the calling thread: the shadow reports the in-progress state, then
 * the running byte total after each read of up to 64 KB, then the complete state. A failure
 * reports the error with code 0 and then the failed state. The auth type and auth string are
 * ignored.
 */
@Implements(JniVideoDumpUploader.class)
public class ShadowJniVideoDumpUploader {

    private static final int ERROR_TYPE_CONFIGURATION = 1;
    private static final int ERROR_TYPE_FILE = 2;
    private static final int CHUNK_SIZE = 64 * 1024;

    @RealObject
    private JniVideoDumpUploader mRealObject;
    private boolean mIsCreated = false;
    private String mStorageUrl = null;
    private String mContainer = null;

    @Implementation
    protected void jniCreate(final JniVideoDumpUploader videoDumpUploader) {
        mIsCreated = true;
    }

    @Implementation
    protected void jniDestroy() {
        mIsCreated = false;
        mStorageUrl = null;
        mContainer = null;
    }

    @Implementation
    protected void jniConfigureUploader(final String storageUrl, final String container,
                                        final String authType, final String authString) {
        mStorageUrl = storageUrl;
        mContainer = container;
    }

    @Implementation
    protected void jniUploadFromLocation(final String fileFullPath) {
        if (!mIsCreated) {
            // No native object yet: nobody to answer to.
            return;
        }
        if (TextUtils.isEmpty(mStorageUrl) || TextUtils.isEmpty(mContainer)) {
            fail(ERROR_TYPE_CONFIGURATION, "Uploader is not configured");
            return;
        }
        try (InputStream in = new FileInputStream(fileFullPath)) {
            report("jniOnUploadStateChanged", ClassParameter.from(int.class,
                    JniApi.PRESENCE_UPLOADER_STATE_IN_PROGRESS));
            final byte[] buffer = new byte[CHUNK_SIZE];
            long uploaded = 0;
            for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                uploaded += read;
                report("jniOnUploadProgress", ClassParameter.from(long.class, uploaded));
            }
            report("jniOnUploadStateChanged", ClassParameter.from(int.class,
                    JniApi.PRESENCE_UPLOADER_STATE_COMPLETE));
        } catch (final IOException e) {
            fail(ERROR_TYPE_FILE, e.getMessage());
        }
    }

    private void fail(final int errorType, final String message) {
        report("jniOnUploadError", ClassParameter.from(int.class, errorType),
                ClassParameter.from(int.class, 0), ClassParameter.from(String.class, message));
        report("jniOnUploadStateChanged", ClassParameter.from(int.class,
                JniApi.PRESENCE_UPLOADER_STATE_FAILED));
    }

    private void report(final String callback, final ClassParameter<?>... args) {
        ReflectionHelpers.callInstanceMethod(mRealObject, callback, args);
    }
}
