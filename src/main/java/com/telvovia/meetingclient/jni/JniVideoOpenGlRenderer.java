/*
 * Renders decoded video frames into OpenGL textures, keyed by stream type, and makes a blurred,
 * downscaled copy of each on request. Callers on other threads pass RGBA buffers to updateFrame.
 * It stores them in shared volatile fields under a lock and runs an upload action on the OpenGL
 * thread, and every texture lookup must also run on that thread. Each stream type gets a
 * FrameTexture and a FrameBlurEffect, created lazily. All of them are dropped together when
 * rendering is disabled, the context cannot be bound or the program fails. The blur effect draws
 * the frame in two offscreen passes and regenerates only after a newer frame has been uploaded. A
 * fixed 384x256 graphics texture is uploaded from a bitmap when the OpenGL thread starts, and it
 * exposes named sub-rectangles.
 */
package com.telvovia.meetingclient.jni;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;

import com.telvovia.commonlib.application.Application;
import com.telvovia.commonlib.opengl.OpenGlCore;
import com.telvovia.commonlib.opengl.OpenGlProgram;
import com.telvovia.commonlib.opengl.OpenGlTextureLayer;
import com.telvovia.commonlib.opengl.OpenGlThread;
import com.telvovia.commonlib.opengl.OpenGlUtils;
import com.telvovia.commonlib.utils.ArrayWithLongKey;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.DoubleInt;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.commonlib.utils.ResourcesUtils;

import java.nio.Buffer;
import java.nio.IntBuffer;

public class JniVideoOpenGlRenderer extends JniOpenGlRenderer {

    private static final Log.Logger LOGGER = new Log.Logger(JniVideoOpenGlRenderer.class);

    /**
     * Per-stream-type state, touched only on the OpenGL thread; entries are created on first
     * lookup by getFrameTexture and getFrameBlurEffect.
     */
    private final ArrayWithLongKey<FrameTexture> mFrameTextures = new ArrayWithLongKey<>();
    private final ArrayWithLongKey<FrameBlurEffect> mFrameBlurEffects = new ArrayWithLongKey<>();
    private final GraphicsTexture mGraphicsTexture = new GraphicsTexture();
    /**
     * Serialises updateFrame callers so that the four frame fields below describe one frame for
     * the whole posted action.
     */
    private final Object mLock = new Object();

    /**
     * Read and written on the OpenGL thread; while false, uploads are skipped and blurred textures
     * are not regenerated.
     */
    private boolean mIsEnabled = false;

    /**
     * Decoded at construction and released in one of two ways: after it is uploaded into
     * mGraphicsTexture when the OpenGL thread starts, or in stop if that upload never happened.
     */
    private Bitmap mGraphicsTextureBitmap = ResourcesUtils.getBitmap(Application.getInstance(),
            R.drawable.opengl_textures_video, false);

    /**
     * Hand-off from updateFrame to mUpdateFrameAction; volatile because they are written on the
     * caller's thread and read on the OpenGL thread.
     */
    private volatile int mFrameStreamType = 0;
    private volatile Buffer mFrameByteBuffer = null;
    private volatile int mFrameWidth = 0;
    private volatile int mFrameHeight = 0;

    @Override
    protected void start() {
        super.start();
    }

    @Override
    protected void stop() {
        super.stop();
        // Clears the hand-off fields; mFrameByteBuffer is already cleared at the end of every
        // updateFrame.
        mFrameStreamType = 0;
        mFrameWidth = 0;
        mFrameHeight = 0;
        if (mGraphicsTextureBitmap != null) {
            mGraphicsTextureBitmap.recycle();
            mGraphicsTextureBitmap = null;
        }
    }

    /**
     * Uploads one frame for the given stream type and blocks the caller while the upload action is
     * posted with postActionAndWait. A null buffer is ignored. A width or height of zero passes
     * the size check, and the action then resets that stream's texture instead of uploading.
     */
    void updateFrame(final int streamType, final Buffer buffer, final int width, final int height) {
        if (buffer == null) {
            return;
        }

        // Frames are RGBA at 4 bytes per pixel, so 640x480 needs at least 1,228,800 bytes before
        // the limit, as the upload reads from position 0. A buffer that is too short is dropped
        // rather than uploaded.
        if (buffer.limit() < (width * height * 4)) {
            return;
        }

        synchronized (mLock) {
            mFrameStreamType = streamType;
            // The upload reads from position 0, so the position is rewound here rather than
            // relying on the caller.
            mFrameByteBuffer = buffer.position(0);
            mFrameWidth = width;
            mFrameHeight = height;
            getOpenGlThread().postActionAndWait(mUpdateFrameAction);
            // Cleared after the action so the field keeps no reference to the caller's buffer
            // between frames.
            mFrameByteBuffer = null;
        }
    }

    /**
     * Releases the GL objects of every stream before clearing the maps, so the next lookup creates
     * fresh, empty entries; it must run on the OpenGL thread because reset frees GL objects.
     */
    private void resetFrameTextures() {
        Assert.ASSERT(getOpenGlThread().isOpenGlThread());

        for (int i = 0; i < mFrameTextures.getSize(); i++) {
            mFrameTextures.getItemAt(i).reset();
        }

        for (int i = 0; i < mFrameBlurEffects.getSize(); i++) {
            mFrameBlurEffects.getItemAt(i).reset();
        }

        mFrameTextures.clear();
        mFrameBlurEffects.clear();
    }

    /**
     * Disabling drops all per-stream textures and blur buffers at once. Enabling creates nothing,
     * since entries reappear on the next upload or lookup.
     */
    public void setEnabled(final boolean isEnabled) {
        Assert.ASSERT(getOpenGlThread().isOpenGlThread());

        mIsEnabled = isEnabled;
        if (!isEnabled) {
            resetFrameTextures();
        }
    }

    /**
     * A missing entry is created empty and stored, so repeated calls for one stream type return
     * the same object.
     */
    public FrameTexture getFrameTexture(final int streamType) {
        Assert.ASSERT(getOpenGlThread().isOpenGlThread());

        FrameTexture texture = mFrameTextures.findItemByKey(streamType);
        if (texture == null) {
            texture = new FrameTexture();
            mFrameTextures.put(streamType, texture);
        }
        return texture;
    }

    private FrameBlurEffect getFrameBlurEffect(final int streamType) {
        Assert.ASSERT(getOpenGlThread().isOpenGlThread());

        FrameBlurEffect effect = mFrameBlurEffects.findItemByKey(streamType);
        if (effect == null) {
            effect = new FrameBlurEffect();
            mFrameBlurEffects.put(streamType, effect);
        }
        return effect;
    }

    /**
     * Re-renders the blur only while enabled. While disabled it returns the stored texture
     * unchanged, and after setEnabled(false) that is a fresh, empty one.
     */
    public BlurredFrameTexture getBlurredFrameTexture(final int streamType) {
        Assert.ASSERT(getOpenGlThread().isOpenGlThread());

        final FrameBlurEffect effect = getFrameBlurEffect(streamType);
        if (effect != null) {
            if (mIsEnabled) {
                effect.generateBlurredFrameTexture(getOpenGlThread(), getProgram(), getFrameTexture(streamType));
            }
            return effect.getBlurredFrameTexture();
        } else {
            Assert.ASSERT();
        }

        return null;
    }

    public GraphicsTexture getGraphicsTexture() {
        Assert.ASSERT(getOpenGlThread().isOpenGlThread());
        return mGraphicsTexture;
    }

    @Override
    protected void onOpenGlThreadStartAction(final OpenGlThread openGlThread, final OpenGlCore openGlCore) {
        super.onOpenGlThreadStartAction(openGlThread, openGlCore);

        // Uploads the graphics bitmap once the program is in use. After a successful upload the
        // bitmap is recycled and the field cleared, so stop has nothing left to recycle.
        if (openGlCore.bind()) {
            final OpenGlProgram program = getProgram();
            if (program.isValid()) {
                GLES20.glUseProgram(program.getProgramId());
                if (Assert.ASSERT(OpenGlUtils.checkGlError("glUseProgram") && (mGraphicsTextureBitmap != null))) {
                    mGraphicsTexture.setup(mGraphicsTextureBitmap);
                    mGraphicsTextureBitmap.recycle();
                    mGraphicsTextureBitmap = null;
                }
            }
        }
    }

    @Override
    protected void onOpenGlThreadStopAction(final OpenGlThread openGlThread, final OpenGlCore openGlCore) {
        // Textures and buffers are released before super stops the thread, while the context can
        // still be bound; if binding fails, nothing is released here.
        if (openGlCore.bind()) {
            resetFrameTextures();
            mGraphicsTexture.reset();
        }
        super.onOpenGlThreadStopAction(openGlThread, openGlCore);
    }

    /**
     * Runs on the OpenGL thread inside updateFrame's lock. Any of these cases drops the textures
     * of every stream, not only the one being updated: a failed bind, an invalid program, a failed
     * glUseProgram or a disabled renderer.
     */
    private final OpenGlThread.Action mUpdateFrameAction = new OpenGlThread.Action() {
        @Override
        public void performAction(final OpenGlThread openGlThread, final OpenGlCore openGlCore)
        {
            if (openGlCore.bind()) {
                final OpenGlProgram program = getProgram();
                if (program.isValid() && mIsEnabled) {
                    GLES20.glUseProgram(program.getProgramId());
                    if (Assert.ASSERT(OpenGlUtils.checkGlError("glUseProgram"))) {

                        final FrameTexture frameTexture = getFrameTexture(mFrameStreamType);
                        if (frameTexture != null) {
                            final FrameBlurEffect blurEffect = getFrameBlurEffect(mFrameStreamType);

                            // Missing data or a zero size clears this stream's texture instead; a
                            // 0x480 frame, for example, empties it.
                            if ((mFrameByteBuffer != null) && (mFrameWidth > 0) && (mFrameHeight > 0)) {
                                frameTexture.setup(mFrameByteBuffer, GLES20.GL_RGBA, mFrameWidth, mFrameHeight);
                            } else {
                                frameTexture.reset();
                            }

                            // Advancing the frame id marks the blurred copy stale, so the next
                            // getBlurredFrameTexture re-renders it, even when the texture was just
                            // reset.
                            if (blurEffect != null) {
                                blurEffect.incrementFrameId();
                            }
                        }

                    } else {
                        resetFrameTextures();
                    }
                } else {
                    resetFrameTextures();
                }
            } else {
                resetFrameTextures();
            }
        }
    };

    /**
     * Produces a blurred, downscaled copy of one stream's FrameTexture through two framebuffers.
     * Pass one draws the frame into mPartiallyBlurredFrameTexture, and pass two draws that result
     * into mBlurredFrameTexture. Each pass has its own depth renderbuffer of the same size.
     */
    private static class FrameBlurEffect {

        /**
         * Upper bound, in pixels, for the longer side of the blurred textures; smaller frames are
         * not scaled up.
         */
        private static final int BLURRED_FRAME_SIZE = 320;

        /**
         * Every kernel has ten entries, padded with NaN, so the uniform upload length stays ten
         * whichever one BLUR_KERNEL selects.
         */
        private static final float[] BLUR_KERNEL_1 = {1,   0.428571f, 0.285714f, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN};
        private static final float[] BLUR_KERNEL_2 = {2,   0.322581f, 0.241935f, 0.096774f, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN};
        private static final float[] BLUR_KERNEL_3 = {3,   0.275591f, 0.220472f, 0.110236f, 0.031496f, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN};
        private static final float[] BLUR_KERNEL_4 = {4,   0.246575f, 0.205479f, 0.117417f, 0.044031f, 0.009785f, Float.NaN, Float.NaN, Float.NaN, Float.NaN};
        private static final float[] BLUR_KERNEL_5 = {5,   0.225696f, 0.193454f, 0.120909f, 0.053737f, 0.016121f, 0.002931f, Float.NaN, Float.NaN, Float.NaN};
        private static final float[] BLUR_KERNEL_6 = {6,   0.209498f, 0.183311f, 0.122207f, 0.061104f, 0.022200f, 0.005555f, 0.000855f, Float.NaN, Float.NaN};
        private static final float[] BLUR_KERNEL_7 = {7,   0.196387f, 0.174566f, 0.122196f, 0.066652f, 0.027772f, 0.008545f, 0.001831f, 0.000244f, Float.NaN};
        private static final float[] BLUR_KERNEL_8 = {8,   0.185472f, 0.166925f, 0.121400f, 0.070817f, 0.032685f, 0.011673f, 0.003113f, 0.000584f, 0.000069f};

        private static final float[] BLUR_KERNEL = BLUR_KERNEL_8;

        private final BlurredFrameTexture mBlurredFrameTexture = new BlurredFrameTexture();
        private final BlurredFrameTexture mPartiallyBlurredFrameTexture = new BlurredFrameTexture();

        private final int[] mBlurredFrameBufferNames = {0, 0};
        private final int[] mBlurredRenderBufferNames = {0, 0};

        private final OpenGlTextureLayer mBlurredFrameTextureLayer = new OpenGlTextureLayer("inVertexPosition", "inTexturePosition");
        private final IntBuffer mViewportBuffer = IntBuffer.allocate(4);

        /**
         * Width and height of the current renderbuffer storage packed into one long; 0x0 means no
         * storage has been allocated.
         */
        private long mRenderBufferDimensions = DoubleInt.encode(0, 0);

        /**
         * mFrameId counts uploads and mBlurredFrameId records the id last blurred; equal ids with
         * a set-up texture mean the blurred copy is current.
         */
        private long mFrameId = 0;
        private long mBlurredFrameId = 0;

        /**
         * Skips the work when the copy is current or when the context, program or source frame is
         * unusable; an unset or empty source frame also releases this effect's buffers. Every path
         * that reaches the viewport save puts back at the end the state changed for the passes:
         * framebuffer, renderbuffer, viewport and the effect uniforms.
         */
        private void generateBlurredFrameTexture(final OpenGlThread openGlThread, final OpenGlProgram program, final FrameTexture frameTexture) {
            if ((openGlThread == null) || (program == null) || (frameTexture == null)) {
                return;
            }

            if (mBlurredFrameTexture.isSetup() && (mFrameId == mBlurredFrameId)) {
                return;
            }

            final OpenGlCore openGlCore = openGlThread.getOpenGlCore();
            if ((openGlCore == null) || !openGlCore.bind() || !program.isValid()) {
                return;
            }

            GLES20.glUseProgram(program.getProgramId());
            if (!Assert.ASSERT(OpenGlUtils.checkGlError("glUseProgram"))) {
                return;
            }

            if (!frameTexture.isSetup() || (frameTexture.getWidth() <= 0) || (frameTexture.getHeight() <= 0)) {
                reset();
                return;
            }

            // Saved viewport, restored once the blur passes are done
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, mViewportBuffer);

            final float scale;

            {
                // The longer side is scaled to BLURRED_FRAME_SIZE, with the factor capped at 1.
                // For 1280x720 the width is longer, so scale is 320/1280 = 0.25 and the target is
                // 320x180. A square frame uses its height, which is the same length.
                final float oldScale;
                {
                    final float frameAspectRatio = (float) frameTexture.getWidth() / (float) frameTexture.getHeight();
                    final int normalizedSize = (frameAspectRatio > 1) ? frameTexture.getWidth() : frameTexture.getHeight();
                    oldScale = (float) BLURRED_FRAME_SIZE / (float) normalizedSize;
                }
                scale = Math.min(oldScale, 1);
            }

            final int width;
            final int height;

            {
                // A floor of 2 keeps a very thin frame from giving a zero-sized texture. For
                // 1000x3, scale 0.32 gives a height of 0, which is raised to 2.
                width = Math.max((int) ((float) frameTexture.getWidth() * scale), 2);
                height = Math.max((int) ((float) frameTexture.getHeight() * scale), 2);
            }

            // Odd sizes are rounded up to even; a 100x51 frame keeps scale 1 and becomes a 100x52
            // target.
            final int normalizedWidth = (width % 2 == 0) ? width : width + 1;
            final int normalizedHeight = (height % 2 == 0) ? height : height + 1;

            // Creates any framebuffer or renderbuffer name that is still zero and reuses the
            // existing ones otherwise.
            generateBlurredPrimaryFrameAndRenderBuffers();

            // Depth storage is reallocated only when the target size changes. After a reset the
            // stored size is 0x0, and targets are at least 2x2, so new renderbuffers always get
            // storage.
            if ((DoubleInt.decodeFirstInt(mRenderBufferDimensions) != normalizedWidth) || (DoubleInt.decodeSecondInt(mRenderBufferDimensions) != normalizedHeight)) {
                mRenderBufferDimensions = DoubleInt.encode(normalizedWidth, normalizedHeight);
                GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mBlurredRenderBufferNames[0]);
                GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, normalizedWidth, normalizedHeight);
                GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mBlurredRenderBufferNames[1]);
                GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, normalizedWidth, normalizedHeight);
            }

            // Both textures are given no pixel data, as they only serve as render targets.
            mBlurredFrameTexture.setup(null, GLES20.GL_RGBA, normalizedWidth, normalizedHeight);
            mPartiallyBlurredFrameTexture.setup(null, GLES20.GL_RGBA, normalizedWidth, normalizedHeight);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mBlurredFrameBufferNames[0]);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mBlurredRenderBufferNames[0]);

            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mPartiallyBlurredFrameTexture.getName(), 0);
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, mBlurredRenderBufferNames[0]);

            if (Assert.ASSERT(GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) == GLES20.GL_FRAMEBUFFER_COMPLETE)) {
                // Pass one draws from the source frame with horizontal blur, the sepia effect and
                // a brightness factor of 0.25. inResolution holds one texel step, such as 1/320 by
                // 1/180.
                GLES20.glUniform2f(GLES20.glGetUniformLocation(program.getProgramId(), "inResolution"), 1.0f / normalizedWidth, 1.0f / normalizedHeight);
                GLES20.glUniform1fv(GLES20.glGetUniformLocation(program.getProgramId(), "inBlurKernel"), BLUR_KERNEL.length, BLUR_KERNEL, 0);
                GLES20.glUniform1f(GLES20.glGetUniformLocation(program.getProgramId(), "inBrightnessEffectFactor"), 0.25f);
                GLES20.glUniform1i(GLES20.glGetUniformLocation(program.getProgramId(), "inHorizontalBlurEffect"), 1);
                GLES20.glUniform1i(GLES20.glGetUniformLocation(program.getProgramId(), "inVerticalBlurEffect"), 0);
                GLES20.glUniform1i(GLES20.glGetUniformLocation(program.getProgramId(), "inSepiaEffect"), 1);

                GLES20.glViewport(0, 0, normalizedWidth, normalizedHeight);
                GLES20.glClearColor(0f, 0f, 0f, 1f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

                frameTexture.activate();
                mBlurredFrameTextureLayer.layout(0, 0, normalizedWidth, normalizedHeight, frameTexture.getWidth(), frameTexture.getHeight(), 0);
                mBlurredFrameTextureLayer.flipVertically();
                mBlurredFrameTextureLayer.draw();

                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mBlurredFrameBufferNames[1]);
                GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mBlurredRenderBufferNames[1]);

                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mBlurredFrameTexture.getName(), 0);
                GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, mBlurredRenderBufferNames[1]);

                if (Assert.ASSERT(GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) == GLES20.GL_FRAMEBUFFER_COMPLETE)) {
                    // Pass two reads the horizontally blurred texture and applies vertical blur
                    // only, with brightness and sepia turned off.
                    GLES20.glUniform1f(GLES20.glGetUniformLocation(program.getProgramId(), "inBrightnessEffectFactor"), 0);
                    GLES20.glUniform1i(GLES20.glGetUniformLocation(program.getProgramId(), "inHorizontalBlurEffect"), 0);
                    GLES20.glUniform1i(GLES20.glGetUniformLocation(program.getProgramId(), "inVerticalBlurEffect"), 1);
                    GLES20.glUniform1i(GLES20.glGetUniformLocation(program.getProgramId(), "inSepiaEffect"), 0);

                    GLES20.glViewport(0, 0, normalizedWidth, normalizedHeight);
                    GLES20.glClearColor(0f, 0f, 0f, 1f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

                    mPartiallyBlurredFrameTexture.activate();
                    mBlurredFrameTextureLayer.layout(0, 0, normalizedWidth, normalizedHeight, mPartiallyBlurredFrameTexture.getWidth(), mPartiallyBlurredFrameTexture.getHeight(), 0);
                    mBlurredFrameTextureLayer.flipVertically();
                    mBlurredFrameTextureLayer.draw();

                    // Marked current only after both passes succeed, so a failed pass is retried
                    // on the next call.
                    mBlurredFrameId = mFrameId;

                } else {
                    // An incomplete framebuffer releases the buffers and zeroes both ids; the
                    // cleanup below still runs.
                    reset();
                }
            } else {
                reset();
            }

            // Zeroing the effect uniforms keeps later draws with the same program from blurring.
            // Rebinding the default framebuffer and the saved viewport sends rendering back to
            // where it was before the passes.
            GLES20.glUniform1f(GLES20.glGetUniformLocation(program.getProgramId(), "inBrightnessEffectFactor"), 0);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program.getProgramId(), "inHorizontalBlurEffect"), 0);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program.getProgramId(), "inVerticalBlurEffect"), 0);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program.getProgramId(), "inSepiaEffect"), 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
            GLES20.glViewport(mViewportBuffer.get(0), mViewportBuffer.get(1), mViewportBuffer.get(2), mViewportBuffer.get(3));
        }

        BlurredFrameTexture getBlurredFrameTexture() {
            return mBlurredFrameTexture;
        }

        /**
         * Releases both textures and all buffers and zeroes the ids, so the next generate call
         * starts from scratch.
         */
        void reset() {
            mFrameId = 0;
            mBlurredFrameId = 0;
            mBlurredFrameTexture.reset();
            mPartiallyBlurredFrameTexture.reset();
            deleteBlurredFrameAndRenderBuffers();
        }

        void incrementFrameId() {
            mFrameId++;
        }

        private void generateBlurredPrimaryFrameAndRenderBuffers() {
            {
                if (mBlurredFrameBufferNames[0] == 0) {
                    GLES20.glGenFramebuffers(1, mBlurredFrameBufferNames, 0);
                }
                if (mBlurredFrameBufferNames[1] == 0) {
                    GLES20.glGenFramebuffers(1, mBlurredFrameBufferNames, 1);
                }
            }

            {
                if (mBlurredRenderBufferNames[0] == 0) {
                    GLES20.glGenRenderbuffers(1, mBlurredRenderBufferNames, 0);
                }
                if (mBlurredRenderBufferNames[1] == 0) {
                    GLES20.glGenRenderbuffers(1, mBlurredRenderBufferNames, 1);
                }
            }
        }

        /**
         * Each name is deleted only if it is set, and then zeroed, so a second call does nothing.
         * Zeroing mRenderBufferDimensions forces storage to be allocated for the next
         * renderbuffers.
         */
        private void deleteBlurredFrameAndRenderBuffers() {
            {
                if (mBlurredFrameBufferNames[0] != 0) {
                    GLES20.glDeleteFramebuffers(1, mBlurredFrameBufferNames, 0);
                    mBlurredFrameBufferNames[0] = 0;
                }
                if (mBlurredFrameBufferNames[1] != 0) {
                    GLES20.glDeleteFramebuffers(1, mBlurredFrameBufferNames, 1);
                    mBlurredFrameBufferNames[1] = 0;
                }
            }

            {
                if (mBlurredRenderBufferNames[0] != 0) {
                    GLES20.glDeleteRenderbuffers(1, mBlurredRenderBufferNames, 0);
                    mBlurredRenderBufferNames[0] = 0;
                }
                if (mBlurredRenderBufferNames[1] != 0) {
                    GLES20.glDeleteRenderbuffers(1, mBlurredRenderBufferNames, 1);
                    mBlurredRenderBufferNames[1] = 0;
                }
            }

            mRenderBufferDimensions = DoubleInt.encode(0, 0);
        }
    }

    /**
     * Holds the uploaded frame of one stream type; created on demand by getFrameTexture and filled
     * by mUpdateFrameAction.
     */
    public static class FrameTexture extends AbsOpenGlTexture {
        @Override
        protected int getShaderFormat() {
            return 1;
        }
    }

    /**
     * Used for both the intermediate and the final targets of the blur passes.
     */
    public static class BlurredFrameTexture extends AbsOpenGlTexture {
    }

    /**
     * Wraps the texture uploaded from the graphics bitmap. The rectangle helpers return fixed
     * pixel regions of a 384x256 texture and fail when the texture is not set up or has another
     * size.
     */
    public static class GraphicsTexture extends AbsOpenGlTexture {

        public boolean isTextureValid() {
            return super.isSetup() && (getWidth() == 384) && (getHeight() == 256);
        }

        /**
         * Fills rect with the left 256x256 square; returns false and leaves rect untouched when
         * the texture is invalid or rect is null.
         */
        public boolean calcProgressTextureRect(final Rect rect) {
            if (!isTextureValid() || (rect == null)) {
                return false;
            }
            rect.set(0, 0, 256, 256);
            return true;
        }

        public boolean calcHorizontallyBlurredBackgroundTextureRect(final Rect rect) {
            if (!isTextureValid() || (rect == null)) {
                return false;
            }
            // A 126x126 region with x from 258 to 384 and y from 0 to 126.
            rect.set(258, 0, 384, 126);
            return true;
        }

        public boolean calcVerticallyBlurredBackgroundTextureRect(final Rect rect) {
            if (!isTextureValid() || (rect == null)) {
                return false;
            }
            // Same columns, with y from 130 to 256, so rows 126 to 130 lie between the two
            // regions.
            rect.set(258, 130, 384, 256);
            return true;
        }
    }
}
