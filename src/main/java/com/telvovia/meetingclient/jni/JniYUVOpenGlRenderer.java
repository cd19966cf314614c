/*
 * Turns YUV 4:2:0 frames into OpenGL luminance textures for the renderer's shader program. Any
 * thread calls updateFrame, which checks buffer sizes, stores the buffers in volatile fields under
 * a lock and blocks until the upload action has run on the OpenGL thread; the buffer references
 * are then dropped. Either a Y texture plus one two-channel interleaved chroma texture is kept set
 * up, or separate Y, U and V textures; the unused ones are reset, and mFrameUVInterleaved tells
 * the drawing methods which set to use. A bitmap is also uploaded once into a graphics texture
 * when the OpenGL thread starts, and that texture exposes three fixed sub-rectangles. Every public
 * method other than updateFrame asserts that it runs on the OpenGL thread.
 */
package com.telvovia.meetingclient.jni;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.opengl.GLES20;

import com.telvovia.commonlib.application.Application;
import com.telvovia.commonlib.opengl.OpenGlCore;
import com.telvovia.commonlib.opengl.OpenGlThread;
import com.telvovia.commonlib.opengl.OpenGlUtils;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.commonlib.utils.ResourcesUtils;
import com.telvovia.meetingclient.R;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/** Renders YUV frames (planar or with interleaved chroma) through OpenGL textures. */
@SuppressWarnings("WeakerAccess")
public class JniYUVOpenGlRenderer extends JniOpenGlRenderer {

    private static final Log.Logger LOGGER = new Log.Logger(JniYUVOpenGlRenderer.class);

    /**
     * Only one set is live at a time: Y with UV for interleaved chroma, or Y with U and V for
     * planar chroma; the upload action resets the other set.
     */
    private final FrameTexture mFrameYTexture = new FrameTexture(0, "inYTexture");
    private final FrameTexture mFrameUTexture = new FrameTexture(1, "inUTexture");
    private final FrameTexture mFrameVTexture = new FrameTexture(2, "inVTexture");
    private final FrameTexture mFrameUVTexture = new FrameTexture(3, "inUVTexture");
    private final GraphicsTexture mGraphicsTexture = new GraphicsTexture();
    /**
     * Serializes updateFrame callers, so one frame's fields cannot be replaced while the OpenGL
     * thread is still reading them.
     */
    private final Object mLock = new Object();

    /**
     * Written and read only on the OpenGL thread; it stays false until setEnabled(true), so every
     * upload before that only resets the textures.
     */
    private boolean mIsEnabled = false;

    /**
     * Held from construction until the OpenGL start action uploads and recycles it, or until
     * stop() if that upload never happened.
     */
    private Bitmap mGraphicsTextureBitmap;

    /**
     * Set only inside the lock for one upload and nulled right after it, so no reference to a
     * caller's buffers survives between frames.
     */
    private volatile FrameBuffer mFrameYBuffer = null;
    private volatile FrameBuffer mFrameUBuffer = null;
    private volatile FrameBuffer mFrameVBuffer = null;
    private volatile FrameBuffer mFrameUVBuffer = null;
    /**
     * Unlike the buffers, the dimensions, rotation, mirror mode and layout remain after an upload,
     * and they are what the getters, areTexturesSetup and drawTextures see.
     */
    private volatile int mFrameWidth = 0;
    private volatile int mFrameHeight = 0;
    private volatile int mFrameRotation = 0;
    private volatile boolean mFrameMirrorMode = false;
    private volatile boolean mFrameUVInterleaved = false;

    public JniYUVOpenGlRenderer() {
        mGraphicsTextureBitmap =
                ResourcesUtils.getBitmap(
                        Application.getInstance(), R.drawable.opengl_textures_yuv, false);
    }

    @Override
    public void start() {
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
        // Frees the bitmap when the OpenGL start action did not consume it.
        if (mGraphicsTextureBitmap != null) {
            mGraphicsTextureBitmap.recycle();
            mGraphicsTextureBitmap = null;
        }
    }

    /** Handles the given image (only YUV_420_888 images are supported). */
    public void updateFrame(Image image, int rotation, boolean mirrorMode) {
        // A null image is ignored without logging.
        if (image == null) return;
        final int width = image.getWidth();
        final int height = image.getHeight();
        final Image.Plane[] planes = image.getPlanes();
        try {
            if (image.getFormat() != ImageFormat.YUV_420_888) {
                LOGGER.w("Unsupported frame image format");
                return;
            }
            final Image.Plane yPlane = planes[0];
            final Image.Plane uPlane = planes[1];
            final Image.Plane vPlane = planes[2];
            final ByteBuffer yPlaneBuffer = yPlane.getBuffer();
            final ByteBuffer uPlaneBuffer = uPlane.getBuffer();
            final ByteBuffer vPlaneBuffer = vPlane.getBuffer();
            // Each plane gets its own row alignment, derived from its row stride by
            // calcUnpackAlignment.
            final int yUnpackAlignment = calcUnpackAlignment(yPlane.getRowStride());
            final int uUnpackAlignment = calcUnpackAlignment(uPlane.getRowStride());
            final int vUnpackAlignment = calcUnpackAlignment(vPlane.getRowStride());
            // A pixel stride of 2 on both chroma planes means U and V bytes alternate in memory,
            // and the V plane's buffer is used as the interleaved chroma source. Any other stride
            // sends the three planes separately.
            if (uPlane.getPixelStride() == 2 && vPlane.getPixelStride() == 2) {
                updateFrame(
                        JniYUVOpenGlRenderer.FrameBuffer.create(yPlaneBuffer, yUnpackAlignment),
                        JniYUVOpenGlRenderer.FrameBuffer.create(vPlaneBuffer, vUnpackAlignment),
                        width,
                        height,
                        rotation,
                        mirrorMode);
            } else {
                updateFrame(
                        JniYUVOpenGlRenderer.FrameBuffer.create(yPlaneBuffer, yUnpackAlignment),
                        JniYUVOpenGlRenderer.FrameBuffer.create(uPlaneBuffer, uUnpackAlignment),
                        JniYUVOpenGlRenderer.FrameBuffer.create(vPlaneBuffer, vUnpackAlignment),
                        width,
                        height,
                        rotation,
                        mirrorMode);
            }
        } catch (Exception e) {
            // Failures during plane access or upload are logged, and the frame is dropped.
            LOGGER.e("Failed to handle frame image", e);
        }
    }

    /** Updates frame data (YYYY UU VV). */
    public void updateFrame(
            FrameBuffer yFrame,
            FrameBuffer uFrame,
            FrameBuffer vFrame,
            int width,
            int height,
            int rotation,
            boolean mirrorMode) {
        updateFrame(yFrame, uFrame, vFrame, null, width, height, rotation, mirrorMode, false);
    }

    /** Updates frame data (YYYY UVUV). */
    public void updateFrame(
            FrameBuffer yFrame,
            FrameBuffer uvFrame,
            int width,
            int height,
            int rotation,
            boolean mirrorMode) {
        updateFrame(yFrame, null, null, uvFrame, width, height, rotation, mirrorMode, true);
    }

    /**
     * Updates frame data and uploads it to the frame textures on the OpenGL thread.
     *
     * @param width The width of the frame
     * @param height The height of the frame
     * @param uvInterleaved if true uvFrame contains the interleaved chroma and uFrame and vFrame
     *     are not used, otherwise uFrame and vFrame contain the separate chroma planes
     */
    public void updateFrame(
            FrameBuffer yFrame,
            FrameBuffer uFrame,
            FrameBuffer vFrame,
            FrameBuffer uvFrame,
            int width,
            int height,
            int rotation,
            boolean mirrorMode,
            boolean uvInterleaved) {
        final int ySize = width * height;
        // Chroma dimensions round up, as in the upload. For 640x480 each separate chroma plane
        // must hold at least 76800 bytes.
        final int uvSize = ((width + 1) / 2) * ((height + 1) / 2);
        final int uvInterleavedSize = uvSize * 2;
        boolean valid;
        // The interleaved buffer may be one byte short of two bytes per chroma sample: for 640x480
        // the Y buffer needs 307200 bytes and the chroma buffer 153599. A buffer that lacks the
        // last byte of its final pair therefore still passes.
        if (uvInterleaved) {
            valid =
                    (yFrame != null
                            && uvFrame != null
                            && yFrame.isValid(ySize)
                            && uvFrame.isValid(uvInterleavedSize - 1));
        } else {
            valid =
                    (yFrame != null
                            && uFrame != null
                            && vFrame != null
                            && yFrame.isValid(ySize)
                            && uFrame.isValid(uvSize)
                            && vFrame.isValid(uvSize));
        }
        // Missing or undersized buffers drop the frame and leave the textures as they were.
        if (!valid) return;
        synchronized (mLock) {
            mFrameYBuffer = yFrame;
            mFrameUBuffer = uFrame;
            mFrameVBuffer = vFrame;
            mFrameUVBuffer = uvFrame;
            mFrameWidth = width;
            mFrameHeight = height;
            mFrameRotation = rotation;
            mFrameMirrorMode = mirrorMode;
            mFrameUVInterleaved = uvInterleaved;
            // Blocks the caller until the OpenGL thread has uploaded the buffers, so their
            // contents are read while this thread waits.
            getOpenGlThread().postActionAndWait(mUpdateFrameAction);
            // Only the buffers are cleared; the size and layout fields keep describing the last
            // uploaded frame.
            mFrameYBuffer = null;
            mFrameUBuffer = null;
            mFrameVBuffer = null;
            mFrameUVBuffer = null;
        }
    }

    /** Checks whether the frame textures are set up. */
    public boolean areTexturesSetup() {
        // Checks only the textures of the layout used by the last update.
        Assert.ASSERT(getOpenGlThread().isOpenGlThread());
        boolean result = mFrameYTexture.isSetup();
        if (mFrameUVInterleaved) {
            result = result && mFrameUVTexture.isSetup();
        } else {
            result = result && mFrameUTexture.isSetup() && mFrameVTexture.isSetup();
        }
        return result;
    }

    /** Activates the frame textures. */
    public void drawTextures() {
        Assert.ASSERT(getOpenGlThread().isOpenGlThread());
        // The Y texture is always activated, followed by either the UV texture or the U and V
        // textures, depending on the last layout.
        mFrameYTexture.activate();
        if (mFrameUVInterleaved) {
            mFrameUVTexture.activate();
        } else {
            mFrameUTexture.activate();
            mFrameVTexture.activate();
        }
    }

    /** Resets the frame textures. */
    public void resetFrameTextures() {
        Assert.ASSERT(getOpenGlThread().isOpenGlThread());
        mFrameYTexture.reset();
        mFrameUTexture.reset();
        mFrameVTexture.reset();
        mFrameUVTexture.reset();
    }

    /** Enables/disables drawing process. */
    public void setEnabled(boolean enable) {
        Assert.ASSERT(getOpenGlThread().isOpenGlThread());
        // Disabling resets the textures at once; enabling takes effect with the next uploaded
        // frame.
        mIsEnabled = enable;
        if (!enable) {
            resetFrameTextures();
        }
    }

    /** Returns the actual stream width. */
    public int getFrameWidth() {
        Assert.ASSERT(getOpenGlThread().isOpenGlThread());
        return mFrameWidth;
    }

    /** Returns the actual stream height. */
    public int getFrameHeight() {
        Assert.ASSERT(getOpenGlThread().isOpenGlThread());
        return mFrameHeight;
    }

    /** Returns the frame Y texture. */
    public FrameTexture getFrameYTexture() {
        Assert.ASSERT(getOpenGlThread().isOpenGlThread());
        return mFrameYTexture;
    }

    /** Returns the frame U texture. */
    public FrameTexture getFrameUTexture() {
        Assert.ASSERT(getOpenGlThread().isOpenGlThread());
        return mFrameUTexture;
    }

    /** Returns the frame V texture. */
    public FrameTexture getFrameVTexture() {
        Assert.ASSERT(getOpenGlThread().isOpenGlThread());
        return mFrameVTexture;
    }

    /** Returns the frame UV texture. */
    public FrameTexture getFrameUVTexture() {
        Assert.ASSERT(getOpenGlThread().isOpenGlThread());
        return mFrameUVTexture;
    }

    /** Returns the graphics texture. */
    public GraphicsTexture getGraphicsTexture() {
        Assert.ASSERT(getOpenGlThread().isOpenGlThread());
        return mGraphicsTexture;
    }

    @Override
    protected void onOpenGlThreadStartAction(OpenGlThread thread, OpenGlCore core) {
        super.onOpenGlThreadStartAction(thread, core);
        // With no bound context or valid program, the bitmap is kept, and stop() recycles it
        // later.
        if (!core.bind() || !getProgram().isValid()) return;
        GLES20.glUseProgram(getProgram().getProgramId());
        if (!Assert.ASSERT(
                OpenGlUtils.checkGlError("glUseProgram") && mGraphicsTextureBitmap != null)) {
            return;
        }
        // The bitmap is uploaded once and then recycled, so a restarted OpenGL thread finds it
        // null and the assert fails.
        mGraphicsTexture.setup(mGraphicsTextureBitmap);
        mGraphicsTextureBitmap.recycle();
        mGraphicsTextureBitmap = null;
    }

    @Override
    protected void onOpenGlThreadStopAction(OpenGlThread thread, OpenGlCore core) {
        // Textures are released before the base stop action, while the context can still be bound.
        if (core.bind()) {
            resetFrameTextures();
            mGraphicsTexture.reset();
        }
        super.onOpenGlThreadStopAction(thread, core);
    }

    /**
     * Returns the largest of 8, 4, 2 and 1 that divides the stride, used as the row alignment for
     * the texture upload. For example, 1440 gives 8, 722 gives 2, 723 gives 1, and a stride of
     * zero or below gives 0.
     */
    private static int calcUnpackAlignment(int rowStride) {
        if (rowStride <= 0) {
            return 0;
        } else if (rowStride % 8 == 0) {
            return 8;
        } else if (rowStride % 4 == 0) {
            return 4;
        } else if (rowStride % 2 == 0) {
            return 2;
        } else {
            return 1;
        }
    }

    private final OpenGlThread.Action mUpdateFrameAction =
            new OpenGlThread.Action() {
                @Override
                public void performAction(OpenGlThread thread, OpenGlCore core) {
                    // When drawing is impossible or disabled, all frame textures are reset, so
                    // stale frames are never shown.
                    if (!core.bind()
                            || !getProgram().isValid()
                            || !mIsEnabled) {
                        resetFrameTextures();
                        return;
                    }
                    GLES20.glUseProgram(getProgram().getProgramId());
                    if (!Assert.ASSERT(OpenGlUtils.checkGlError("glUseProgram"))) {
                        resetFrameTextures();
                        return;
                    }
                    // Reads the fields written under the lock; the caller is blocked in
                    // postActionAndWait, so they cannot change during this action.
                    int width = mFrameWidth;
                    int height = mFrameHeight;
                    // Chroma is half size, rounded up: 640x480 gives 320x240, and 641x481 gives
                    // 321x241.
                    int uvWidth = (width + 1) / 2;
                    int uvHeight = (height + 1) / 2;
                    boolean hasBuffers;
                    if (mFrameUVInterleaved) {
                        hasBuffers = (mFrameYBuffer != null && mFrameUVBuffer != null);
                    } else {
                        hasBuffers =
                                (mFrameYBuffer != null
                                        && mFrameUBuffer != null
                                        && mFrameVBuffer != null);
                    }
                    // A zero or negative size, or a missing buffer, resets every frame texture
                    // instead of uploading.
                    if (width > 0 && height > 0 && uvWidth > 0 && uvHeight > 0 && hasBuffers) {
                        if (mFrameUVInterleaved) {
                            // The planar U and V textures are reset so that a previous planar
                            // frame does not stay bound beside the interleaved one.
                            mFrameUTexture.reset();
                            mFrameVTexture.reset();
                            // The format reported to the shader through getShaderFormat is 3 for
                            // the interleaved layout and 2 for the planar one.
                            mFrameYTexture.setFormat(3);
                            mFrameUVTexture.setFormat(3);
                            mFrameYTexture.setRotation(mFrameRotation);
                            mFrameUVTexture.setRotation(mFrameRotation);
                            mFrameYTexture.setMirrorMode(mFrameMirrorMode);
                            mFrameUVTexture.setMirrorMode(mFrameMirrorMode);
                            mFrameYTexture.setup(
                                    mFrameYBuffer.buffer,
                                    GLES20.GL_LUMINANCE,
                                    width,
                                    height,
                                    mFrameYBuffer.unpackAlignment);
                            // GL_LUMINANCE_ALPHA takes two bytes per texel, so uvWidth texels
                            // cover the 2*uvWidth alternating chroma bytes of each row.
                            mFrameUVTexture.setup(
                                    mFrameUVBuffer.buffer,
                                    GLES20.GL_LUMINANCE_ALPHA,
                                    uvWidth,
                                    uvHeight,
                                    mFrameUVBuffer.unpackAlignment);
                        } else {
                            // The interleaved UV texture is reset before the three single-channel
                            // planes are uploaded.
                            mFrameUVTexture.reset();
                            mFrameYTexture.setFormat(2);
                            mFrameUTexture.setFormat(2);
                            mFrameVTexture.setFormat(2);
                            mFrameYTexture.setRotation(mFrameRotation);
                            mFrameUTexture.setRotation(mFrameRotation);
                            mFrameVTexture.setRotation(mFrameRotation);
                            mFrameYTexture.setMirrorMode(mFrameMirrorMode);
                            mFrameUTexture.setMirrorMode(mFrameMirrorMode);
                            mFrameVTexture.setMirrorMode(mFrameMirrorMode);
                            mFrameYTexture.setup(
                                    mFrameYBuffer.buffer,
                                    GLES20.GL_LUMINANCE,
                                    width,
                                    height,
                                    mFrameYBuffer.unpackAlignment);
                            mFrameUTexture.setup(
                                    mFrameUBuffer.buffer,
                                    GLES20.GL_LUMINANCE,
                                    uvWidth,
                                    uvHeight,
                                    mFrameUBuffer.unpackAlignment);
                            mFrameVTexture.setup(
                                    mFrameVBuffer.buffer,
                                    GLES20.GL_LUMINANCE,
                                    uvWidth,
                                    uvHeight,
                                    mFrameVBuffer.unpackAlignment);
                        }
                    } else {
                        // Covers an invalid size or missing buffers.
                        mFrameYTexture.reset();
                        mFrameUTexture.reset();
                        mFrameVTexture.reset();
                        mFrameUVTexture.reset();
                    }
                }
            };

    /**
     * Frame texture that also carries the rotation, mirror mode and format read by drawing code.
     * The defaults are format 2, rotation 0 and no mirroring, and the upload action sets all three
     * before each upload.
     */
    public static class FrameTexture extends JniOpenGlRenderer.AbsOpenGlTexture {
        private int mFormat = 2;
        private int mRotation = 0;
        private boolean mMirrorMode = false;

        public FrameTexture(int id, String nameInShader) {
            super(id, nameInShader);
        }

        protected void setRotation(int rotation) {
            mRotation = rotation;
        }

        public int getRotation() {
            return mRotation;
        }

        protected void setMirrorMode(boolean value) {
            mMirrorMode = value;
        }

        public boolean getMirrorMode() {
            return mMirrorMode;
        }

        protected void setFormat(int format) {
            mFormat = format;
        }

        @Override
        protected int getShaderFormat() {
            return mFormat;
        }
    }

    /**
     * Pairs a pixel buffer with the row alignment used to upload it. create returns null for a
     * null buffer, and updateFrame then rejects the frame.
     */
    public static class FrameBuffer {
        public final Buffer buffer;
        public final int unpackAlignment;

        public static FrameBuffer create(Buffer buffer) {
            // The alignment defaults to 0, the same value calcUnpackAlignment returns for a
            // non-positive stride.
            return create(buffer, 0);
        }

        public static FrameBuffer create(Buffer buffer, int unpackAlignment) {
            return (buffer != null) ? new FrameBuffer(buffer, unpackAlignment) : null;
        }

        private FrameBuffer(Buffer buffer, int unpackAlignment) {
            this.buffer = buffer;
            this.unpackAlignment = unpackAlignment;
            // Rewinds the caller's buffer, so isValid measures from the start to the limit and the
            // upload reads from the first byte.
            this.buffer.position(0);
        }

        boolean isValid(int size) {
            // The check is a minimum only: a buffer larger than needed passes, for example a Y
            // buffer with padded rows.
            return (this.buffer.remaining() >= size);
        }
    }

    /**
     * Graphics texture, made of one bitmap that holds three regions at fixed pixel positions.
     */
    public static class GraphicsTexture extends JniOpenGlRenderer.AbsOpenGlTexture {

        public boolean isTextureValid() {
            // The rectangles below match only a 384x256 bitmap, so any other size makes every calc
            // method return false.
            return (super.isSetup() && getWidth() == 384 && getHeight() == 256);
        }

        public boolean calcProgressTextureRect(Rect rect) {
            if (!isTextureValid() || rect == null) return false;
            // A 256x256 square at the left edge.
            rect.set(0, 0, 256, 256);
            return true;
        }

        public boolean calcHorizontallyBlurredBackgroundTextureRect(Rect rect) {
            if (!isTextureValid() || rect == null) return false;
            // The right column starts at x 258, leaving a 2 pixel gap after the square, and holds
            // two 126x126 regions.
            rect.set(258, 0, 384, 126);
            return true;
        }

        public boolean calcVerticallyBlurredBackgroundTextureRect(Rect rect) {
            if (!isTextureValid() || rect == null) return false;
            // Starts at y 130, leaving 4 rows between it and the horizontally blurred region,
            // which ends at y 126.
            rect.set(258, 130, 384, 256);
            return true;
        }
    }
}
