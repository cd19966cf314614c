/*
 * Draws the shared camera stream into this texture view on the OpenGL thread of the renderer taken
 * from JniCameraExtension, and shows a spinning progress texture instead when no frame is ready or
 * the camera is inactive. UI-thread setters write into one lock-guarded ContextFields inside
 * SharedContext, and GL-thread code reads a per-thread snapshot taken with syncThreadLocalFields.
 * Frame arrivals, camera state changes, size, padding and visibility changes all lead to posting
 * mUpdateOpenGlSceneAction. That action renders, then feeds the frame aspect ratio back to
 * onMeasure through a requestLayout posted on the view's Handler. Attaching registers the
 * listeners and binds the renderer's thread; detaching undoes both and drops pending Handler
 * posts.
 */
package com.telvovia.meetingclient.jni.views.camera;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.telvovia.commonlib.camera.CameraConfiguration;
import com.telvovia.commonlib.camera.CameraManager;
import com.telvovia.commonlib.opengl.OpenGlCore;
import com.telvovia.commonlib.opengl.OpenGlProgram;
import com.telvovia.commonlib.opengl.OpenGlTextureLayer;
import com.telvovia.commonlib.opengl.OpenGlThread;
import com.telvovia.commonlib.opengl.OpenGlUtils;
import com.telvovia.commonlib.ui.TextureLayout;
import com.telvovia.commonlib.ui.views.AbsOpenGlTextureView;
import com.telvovia.commonlib.ui.views.AbsViewSavedState;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.CommonUtils;
import com.telvovia.commonlib.utils.MathUtils;
import com.telvovia.commonlib.utils.ViewUtils;
import com.telvovia.meetingclient.jni.JniCameraExtension;
import com.telvovia.meetingclient.jni.JniCameraOpenGlRenderer;
import com.telvovia.meetingclient.jni.JniYUVOpenGlRenderer;

/**
 * Embedded view for rendering of video stream and progress indicator.
 */

public class JniCameraView extends AbsOpenGlTextureView implements ViewUtils.MeasureFunction {
    /**
     * Constant identifies default scale mode adjustment.
     * A camera frame is laid out according to the current scale mode of the view.
     */
    public static final int SCALE_MODE_ADJUSTMENT_DEFAULT = 0;
    /**
     * Constant identifies "auto" scale mode adjustment.
     * A camera frame is stretched to the bounds of the view while the difference
     * between the frame and view aspect ratios stays within the scale mode tolerance.
     */
    public static final int SCALE_MODE_ADJUSTMENT_AUTO = 1;
    /**
     * A tolerance value used by the "auto" scale mode adjustment.
     */
    private static final float DEFAULT_SCALE_MODE_TOLERANCE = 1.4f;
    /**
     * Parcels the frame layout state plus the four user-settable shared fields. The constructor
     * reads them in exactly the order writeToParcel writes them, as Parcel requires.
     */
    private static class SavedState extends AbsViewSavedState {
        /**
         * Written on the GL thread by the action in onSaveInstanceState and read back on the
         * calling thread after the wait.
         */
        private volatile Parcelable mFrameLayoutState = null;
        private float mAspectRatio = 1;
        private int mScaleMode = 1;
        private int mScaleModeAdjustment = SCALE_MODE_ADJUSTMENT_DEFAULT;
        private float mScaleModeTolerance = DEFAULT_SCALE_MODE_TOLERANCE;

        protected SavedState(final Parcel in, final ClassLoader classLoader) {
            super(in, classLoader);
            mFrameLayoutState = in.readParcelable(classLoader);
            mAspectRatio = in.readFloat();
            mScaleMode = in.readInt();
            mScaleModeAdjustment = in.readInt();
            mScaleModeTolerance = in.readFloat();
        }

        public SavedState(final Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeParcelable(mFrameLayoutState, flags);
            dest.writeFloat(mAspectRatio);
            dest.writeInt(mScaleMode);
            dest.writeInt(mScaleModeAdjustment);
            dest.writeFloat(mScaleModeTolerance);
        }

        public static final Parcelable.ClassLoaderCreator<SavedState> CREATOR = new Parcelable.ClassLoaderCreator<SavedState>() {
            @Override
            public SavedState createFromParcel(final Parcel source) {
                // The one-argument form falls back to the class loader of the CREATOR's anonymous
                // class.
                return createFromParcel(source, SavedState.CREATOR.getClass().getClassLoader());
            }

            @Override
            public SavedState createFromParcel(final Parcel source, final ClassLoader loader) {
                return new SavedState(source, loader);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Created on the constructing thread's Looper. GL-thread code uses it to send requestLayout
     * and re-render requests back to that thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Draws the video frame. mExtraTextureLayer below draws the progress indicator with the same
     * attribute names.
     */
    private final OpenGlTextureLayer mFrameTextureLayer = new OpenGlTextureLayer("inVertexPosition", "inTexturePosition");
    private final OpenGlTextureLayer mExtraTextureLayer = new OpenGlTextureLayer("inVertexPosition", "inTexturePosition");
    /**
     * Computes the bounds and texture rectangles for the current scale mode. It is used on the GL
     * thread while one is bound, otherwise directly on the caller's thread.
     */
    private final TextureLayout mFrameLayout = new TextureLayout();
    /**
     * Scratch rectangle refilled by calcProgressTextureRect on every progress draw.
     */
    private final Rect mSubTextureRect = new Rect();
    private final SharedContext mSharedContext = new SharedContext();

    /**
     * Set only between bindRenderer and unbindRenderer; all GL-side code asserts it is non-null.
     */
    private JniCameraOpenGlRenderer mOpenGlRenderer = null;

    /**
     * The superclass constructor can call overridden callbacks such as setPadding before this
     * class's field initializers run, when mSharedContext is still null. The flag keeps update
     * from running until init has finished.
     */
    private boolean mIsInitialized = false;

    public JniCameraView(final Context context) {
        super(context);
        init();
    }

    public JniCameraView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JniCameraView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Marks the view non-opaque so that any unpainted area shows what lies behind it.
        setOpaque(false);
        mIsInitialized = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listeners are registered before binding, and bindRenderer then forces the first scene
        // update.
        JniCameraExtension.getInstance().addListener(mCameraExtensionListener);
        CameraManager.getInstance().addStateListener(mCameraManagerStateListener);
        bindRenderer();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The thread is unbound before listeners are removed. removeCallbacksAndMessages(null)
        // drops pending requestLayout and re-render posts so none run after detach.
        unbindRenderer();
        JniCameraExtension.getInstance().removeListener(mCameraExtensionListener);
        CameraManager.getInstance().removeStateListener(mCameraManagerStateListener);
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final SavedState ss = new SavedState(super.onSaveInstanceState());

        // mFrameLayout belongs to the GL thread, so its state is captured there with a waited
        // action before ss is returned.
        postOpenGlActionAndWait(new OpenGlThread.ActionWithTag(mOpenGlActionTag) {
            @Override
            public void performAction(final OpenGlThread th, final OpenGlCore core) {
                ss.mFrameLayoutState = mFrameLayout.storeState();
            }
        }, 0);

        // The shared fields are copied under the lock so all four values come from one consistent
        // moment.
        synchronized (mSharedContext.mLock) {
            ss.mAspectRatio = mSharedContext.mFields.mAspectRatio;
            ss.mScaleMode = mSharedContext.mFields.mScaleMode;
            ss.mScaleModeAdjustment = mSharedContext.mFields.mScaleModeAdjustment;
            ss.mScaleModeTolerance = mSharedContext.mFields.mScaleModeTolerance;
        }

        return ss;
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        if (state instanceof SavedState) {
            final SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());

            if(ss.mFrameLayoutState != null) {
                // With no GL thread bound, nothing else touches mFrameLayout, so it is restored
                // directly.
                if (this.isOpenGlThreadBound()) {
                    postOpenGlActionAndWait(new OpenGlThread.ActionWithTag(mOpenGlActionTag) {
                        @Override
                        public void performAction(final OpenGlThread th, final OpenGlCore core) {
                            mFrameLayout.restoreState(ss.mFrameLayoutState);
                        }
                    }, 0);
                } else {
                    mFrameLayout.restoreState(ss.mFrameLayoutState);
                }
            }

            synchronized (mSharedContext.mLock) {
                mSharedContext.mFields.mAspectRatio = ss.mAspectRatio;
                mSharedContext.mFields.mScaleMode = ss.mScaleMode;
                mSharedContext.mFields.mScaleModeAdjustment = ss.mScaleModeAdjustment;
                mSharedContext.mFields.mScaleModeTolerance = ss.mScaleModeTolerance;
            }

        } else {
            super.onRestoreInstanceState(state);
        }
        // Runs for either state type and waits, so the restored geometry and fields reach the GL
        // thread.
        update(false, true);
    }

    @Override
    protected void onVisibilityChanged(final View changedView, final int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (mIsInitialized) {
            // Visibility changes force a redraw but do not wait for it.
            update(true, false);
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mIsInitialized) {
            // A new size changes the viewport bounds computed in update, and the call waits for
            // the posted scene update.
            update(false, true);
        }
    }

    @Override
    public void onMeasureFunctionComplete(final int measuredWidth, final int measuredHeight) {
        // Completion callback of ViewUtils.measureViewByAspectRatio. The failure callback below
        // falls back to the default View measurement.
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    public void onMeasureFunctionFailed(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Aspect ratio precedence: the active camera configuration wins over the stored value. The
        // stored value may be the last frame ratio, or NaN when no frame was ready.
        float aspectRatio = mSharedContext.syncThreadLocalFields().mAspectRatio;
        final CameraConfiguration configuration = CameraManager.getInstance().getActiveCameraConfiguration();
        if (configuration != null) {
            // A rotation of 90 or 270 swaps the capability dimensions. For example, 1280x720 at
            // rotation 90 gives width 720, height 1280 and ratio 0.5625.
            final int width = (configuration.mRotation % 180 == 0) ? configuration.mCapability.mWidth : configuration.mCapability.mHeight;
            final int height = (configuration.mRotation % 180 == 0) ? configuration.mCapability.mHeight : configuration.mCapability.mWidth;
            // Zero dimensions leave the stored ratio in place.
            if (width > 0 && height > 0) {
                aspectRatio = ((float) width / height);
            }
        }

        ViewUtils.measureViewByAspectRatio(this, widthMeasureSpec, heightMeasureSpec,
                aspectRatio, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public void setPadding(final int left, final int top, final int right, final int bottom) {
        super.setPadding(left, top, right, bottom);
        if (mIsInitialized) {
            // Padding shrinks the viewport bounds, so the scene is updated and the update is
            // waited on.
            update(false, true);
        }
    }

    public void setAspectRatio(final float aspectRatio) {
        // Only a real change requests layout. mUpdateOpenGlSceneAction overwrites mAspectRatio
        // with the frame ratio whenever the two differ, so a value set here lasts only until the
        // next scene update.
        if (!CommonUtils.floatEquals(mSharedContext.syncThreadLocalFields().mAspectRatio, aspectRatio, Float.NaN)) {
            synchronized (mSharedContext.mLock) {
                mSharedContext.mFields.mAspectRatio = aspectRatio;
            }
            requestLayout();
        }
    }

    public float getAspectRatio() {
        synchronized (mSharedContext.mLock) {
            return mSharedContext.mFields.mAspectRatio;
        }
    }

    public void setScaleMode(final int scaleMode, final boolean animate) {
        // The animate flag is stored with the mode under one lock, so the GL action reads both
        // from one snapshot.
        if (mSharedContext.syncThreadLocalFields().mScaleMode != scaleMode) {
            synchronized (mSharedContext.mLock) {
                mSharedContext.mFields.mScaleMode = scaleMode;
                mSharedContext.mFields.mScaleModeAnimationRequested = animate;
            }
            if (isOpenGlThreadBound()) {
                postOpenGlAction(mSetScaleModeAction);
            } else {
                // Without a GL thread, the layout is updated directly on this thread, without
                // animation.
                mFrameLayout.setScaleMode(scaleMode, false, false);
            }
        }
    }

    public int getScaleMode() {
        synchronized (mSharedContext.mLock) {
            return mSharedContext.mFields.mScaleMode;
        }
    }

    /**
     * Method sets the scale mode adjustment for a view.
     * @param adjustment is engaged adjustment, should be one of {@link #SCALE_MODE_ADJUSTMENT_DEFAULT}, {@link #SCALE_MODE_ADJUSTMENT_AUTO}.
     *                   A default value is {@link #SCALE_MODE_ADJUSTMENT_DEFAULT}.
     */
    public void setScaleModeAdjustment(final int adjustment) {
        if (mSharedContext.syncThreadLocalFields().mScaleModeAdjustment != adjustment) {
            synchronized (mSharedContext.mLock) {
                mSharedContext.mFields.mScaleModeAdjustment = adjustment;
            }
            // A new adjustment changes the stretch decision in drawStream, so a redraw is forced.
            update(true, false);
        }
    }

    /**
     * Method retrieves the scale mode adjustment of a view.
     * @return valid scale mode adjustment, should be one of {@link #SCALE_MODE_ADJUSTMENT_DEFAULT}, {@link #SCALE_MODE_ADJUSTMENT_AUTO}.
     */
    public int getScaleModeAdjustment() {
        synchronized (mSharedContext.mLock) {
            return mSharedContext.mFields.mScaleModeAdjustment;
        }
    }

    /**
     * A tolerance as a ratio value between the aspect ratio of a view and the aspect ratio of a video stream.
     * If the ratio is exceeded, the stream image is laid out by the current scale mode.
     * Used with {@link #SCALE_MODE_ADJUSTMENT_AUTO}.
     * A default value is {@link #DEFAULT_SCALE_MODE_TOLERANCE}.
     */
    public void setScaleModeTolerance(final float tolerance){
        if (!CommonUtils.floatEquals(mSharedContext.syncThreadLocalFields().mScaleModeTolerance, tolerance, Float.NaN)) {
            synchronized (mSharedContext.mLock) {
                mSharedContext.mFields.mScaleModeTolerance = tolerance;
            }
            // The tolerance feeds the same stretch decision, so a redraw is forced here too.
            update(true, false);
        }
    }

    /**
     * Method gets the scale mode tolerance of a view.
     * @return a current tolerance value.
     */
    public float getScaleModeTolerance(){
        synchronized (mSharedContext.mLock) {
            return mSharedContext.mFields.mScaleModeTolerance;
        }
    }

    public void suspendRendering(){
        synchronized (mSharedContext.mLock) {
            // Only skips renderSurface in mUpdateOpenGlSceneAction. Frame aspect ratio tracking
            // keeps running while suspended.
            mSharedContext.mFields.mIsRenderingSuspended = true;
        }
    }

    public void resumeRendering(){
        boolean needUpdate = false;
        synchronized (mSharedContext.mLock) {
            // The flag is tested and cleared under the lock, so a redraw is posted only on a real
            // transition from suspended to resumed.
            if(mSharedContext.mFields.mIsRenderingSuspended) {
                mSharedContext.mFields.mIsRenderingSuspended = false;
                needUpdate = true;
            }
        }
        if(needUpdate){
            postOpenGlAction(mUpdateOpenGlSceneAction);
        }
    }

    public boolean isRenderingSuspended(){
        synchronized (mSharedContext.mLock) {
            return mSharedContext.mFields.mIsRenderingSuspended;
        }
    }

    private void bindRenderer() {
        // The renderer comes from JniCameraExtension, and its OpenGL thread becomes this view's
        // render thread.
        mOpenGlRenderer = JniCameraExtension.getInstance().getOpenGlRenderer();
        final OpenGlThread thread = mOpenGlRenderer.getOpenGlThread();
        bindOpenGlThread(thread);
        // Forced so the first frame or the progress indicator is drawn right after binding.
        update(true, false);
    }

    private void unbindRenderer() {
        bindOpenGlThread(null);
        mOpenGlRenderer = null;
    }

    private void update() {
        update(false, false);
    }

    /**
     * Collects geometry, visibility and camera activity on the calling thread and compares them
     * with the shared fields. It redraws when forced, or when something changed while the view is
     * shown. Changes made while hidden are stored, but not drawn until the next trigger.
     */
    private void update(final boolean forceUpdateOpenGlScene, final boolean waitForCompletion) {
        final int viewportBoundsLeft = getPaddingLeft();
        final int viewportBoundsTop = getPaddingTop();
        // Viewport bounds are the view rectangle minus padding. A 400-wide view with 10 padding on
        // each side gives left 10 and right 390.
        final int viewportBoundsRight = getWidth() - getPaddingRight();
        final int viewportBoundsBottom = getHeight() - getPaddingBottom();
        final boolean isShown = isShown();
        final boolean isActive = CameraManager.Utils.isActive();

        boolean updated = false;
        synchronized (mSharedContext.mLock) {
            if (mSharedContext.mFields.mViewportBoundsLeft == viewportBoundsLeft
                    && mSharedContext.mFields.mViewportBoundsTop == viewportBoundsTop
                    && mSharedContext.mFields.mViewportBoundsRight == viewportBoundsRight
                    && mSharedContext.mFields.mViewportBoundsBottom == viewportBoundsBottom
                    && mSharedContext.mFields.mIsShown == isShown
                    && mSharedContext.mFields.mIsCameraActive == isActive) {
                updated = false;
            } else {
                updated = true;
                mSharedContext.mFields.mViewportBoundsLeft = viewportBoundsLeft;
                mSharedContext.mFields.mViewportBoundsTop = viewportBoundsTop;
                mSharedContext.mFields.mViewportBoundsRight = viewportBoundsRight;
                mSharedContext.mFields.mViewportBoundsBottom = viewportBoundsBottom;
                mSharedContext.mFields.mIsShown = isShown;
                mSharedContext.mFields.mIsCameraActive = isActive;
            }
        }

        if (forceUpdateOpenGlScene || (updated && isShown)) {
            if(waitForCompletion){
                postOpenGlActionAndWait(mUpdateOpenGlSceneAction);
            }else {
                postOpenGlAction(mUpdateOpenGlSceneAction);
            }
        }
    }

    /**
     * This method is called on the OpenGL thread. Can be overridden in descendants to add custom rendering code.
     */
    @Override
    protected void onSurfaceRender(final OpenGlThread th, final OpenGlCore core,
                                   final int surfaceWidth, final int surfaceHeight) {
        // The snapshot is taken once per frame, so all drawing below uses one consistent set of
        // fields.
        final ContextFields fields = mSharedContext.syncThreadLocalFields();
        if (Assert.ASSERT(mOpenGlRenderer != null)) {
            final OpenGlProgram program = mOpenGlRenderer.getProgram();
            if (program.isValid() && surfaceWidth > 0 && surfaceHeight > 0) {
                final JniYUVOpenGlRenderer.FrameTexture textureY = mOpenGlRenderer.getFrameYTexture();
                // The background color comes from an overridable hook.
                final int backgroundColor = getOpenGlSceneBackgroundColor(fields);

                GLES20.glUseProgram(program.getProgramId());
                GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
                // Unpacks an ARGB int into GL float components, with alpha from bits 24 to 31.
                // Color.BLACK (0xFF000000) becomes (0, 0, 0, 1).
                GLES20.glClearColor(((backgroundColor >> 16) & 0xff) / 255f, ((backgroundColor >> 8) & 0xff) / 255f, (backgroundColor & 0xff) / 255f, ((backgroundColor >> 24) & 0xff) / 255f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

                // Progress is shown when there is no usable Y plane or when glUseProgram raised a
                // GL error.
                if (textureY == null
                        || !textureY.isSetup()
                        || !Assert.ASSERT(OpenGlUtils.checkGlError("glUseProgram"))) {
                    drawProgress(surfaceWidth, surfaceHeight);

                } else {
                    // The layout is refreshed every frame from the snapshot bounds and the Y
                    // texture size before updateAnimation advances any scale-mode transition.
                    mFrameLayout.setIsSnapEnabled(false);
                    mFrameLayout.setExtraScaleEnabled(false, false);
                    mFrameLayout.setBounds(fields.mViewportBoundsLeft, fields.mViewportBoundsTop, fields.mViewportBoundsRight, fields.mViewportBoundsBottom);
                    mFrameLayout.setTextureDimensions(textureY.getWidth(), textureY.getHeight());
                    mFrameLayout.updateAnimation();

                    // An inactive camera shows progress even if a stale frame texture is still set
                    // up. The same happens when drawStream reports that the planes are not ready.
                    if (fields.mIsCameraActive) {
                        if (!drawStream(surfaceWidth, surfaceHeight)) {
                            drawProgress(surfaceWidth, surfaceHeight);
                        }
                    } else {
                        drawProgress(surfaceWidth, surfaceHeight);
                    }
                }
            }

            OpenGlUtils.checkGlError("onSurfaceRender");
        }
    }

    /**
     * Returns true whenever all planes are set up. This includes zero texture or layout
     * dimensions, in which case only the cleared background stays on screen.
     */
    private boolean drawStream(final int surfaceWidth, final int surfaceHeight) {
        final ContextFields fields = mSharedContext.syncThreadLocalFields();
        if(Assert.ASSERT(mOpenGlRenderer != null)) {
            final JniYUVOpenGlRenderer.FrameTexture textureY = mOpenGlRenderer.getFrameYTexture();
            final JniYUVOpenGlRenderer.FrameTexture textureU = mOpenGlRenderer.getFrameUTexture();
            final JniYUVOpenGlRenderer.FrameTexture textureV = mOpenGlRenderer.getFrameVTexture();
            final JniYUVOpenGlRenderer.FrameTexture textureUV = mOpenGlRenderer.getFrameUVTexture();

            // Chroma comes either as separate U and V textures or as a single interleaved UV texture
            final boolean isSetupYUV = (textureY != null && textureY.isSetup()) && ((textureU != null && textureV != null && textureU.isSetup() && textureV.isSetup()) || (textureUV != null && textureUV.isSetup()));
            if (isSetupYUV) {
                final Rect boundsRect = mFrameLayout.getBoundsRect();
                final Rect textureRect = mFrameLayout.getTextureRect();

                if (textureY.getWidth() > 0 && textureY.getHeight() > 0 && textureRect.width() > 0 && textureRect.height() > 0) {

                    final float sourceAspectRatio = (float) textureY.getWidth() / (float) textureY.getHeight();
                    final float viewAspectRatio = (float) boundsRect.width() / (float) boundsRect.height();
                    float ratioDiff;

                    // ratioDiff is always at least 1, the larger aspect ratio divided by the
                    // smaller. A 640x480 frame (1.333) in a 1.5 view gives 1.125. A 1.778 frame in
                    // a 0.5625 view gives about 3.16.
                    if (sourceAspectRatio > viewAspectRatio) {
                        ratioDiff = sourceAspectRatio / viewAspectRatio;
                    } else {
                        ratioDiff = viewAspectRatio / sourceAspectRatio;
                    }

                    // Stretching happens only in AUTO mode, when the tolerance is infinite or
                    // ratioDiff is below it. At the default tolerance of 1.4, the 1.125 case
                    // stretches and the 3.16 case keeps the scale-mode layout.
                    final boolean stretch = fields.mScaleModeAdjustment == SCALE_MODE_ADJUSTMENT_AUTO && (Float.isInfinite(fields.mScaleModeTolerance) || ratioDiff < fields.mScaleModeTolerance);

                    textureY.activate();
                    // A non-null UV texture takes priority over separate U and V textures.
                    if (textureUV != null) {
                        textureUV.activate();
                    } else {
                        textureU.activate();
                        textureV.activate();
                    }

                    // While a scale-mode animation runs and the view is shown, a re-render goes
                    // through the UI-thread Handler and back to the GL thread, once per loop.
                    // removeCallbacks keeps at most one pending post.
                    if (mFrameLayout.isAnimationActive() && fields.mIsShown) {
                        mHandler.removeCallbacks(mUpdateOpenGlSceneRunnable);
                        mHandler.post(mUpdateOpenGlSceneRunnable);
                    }

                    // Stretch fills the whole viewport bounds; otherwise the frame uses the
                    // scale-mode texture rectangle.
                    if (stretch) {
                        mFrameTextureLayer.layout(boundsRect.left, boundsRect.top, boundsRect.right, boundsRect.bottom,
                                textureY.getWidth(), textureY.getHeight(), 85);

                    } else {
                        mFrameTextureLayer.layout(textureRect.left, textureRect.top, textureRect.right, textureRect.bottom,
                                textureY.getWidth(), textureY.getHeight(), 0);
                    }

                    if (textureY.getRotation() != 0) {
                        // Rotation in degrees is turned into negated radians; 90 becomes -π/2.
                        mFrameTextureLayer.rotate(surfaceWidth, surfaceHeight, -(textureY.getRotation() * (float) Math.PI / 180f));
                    }

                    // Mirroring is applied after rotation.
                    if (textureY.getMirrorMode()) {
                        mFrameTextureLayer.flipHorizontally();
                    }

                    mFrameTextureLayer.draw();
                }

                if (mFrameLayout.isAnimationActive() && fields.mIsShown) {
                    mHandler.removeCallbacks(mUpdateOpenGlSceneRunnable);
                    mHandler.post(mUpdateOpenGlSceneRunnable);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Draws the progress texture as a centered square whose side is the average of 10% of each
     * surface dimension, at least 1. A 1080x1920 surface gives (108+192)/2 = 150, so the square
     * spans ±75 pixels around the center.
     */
    private void drawProgress(final int surfaceWidth, final int surfaceHeight) {
        final ContextFields fields = mSharedContext.syncThreadLocalFields();
        if (Assert.ASSERT(mOpenGlRenderer != null)) {
            final JniYUVOpenGlRenderer.GraphicsTexture texture = mOpenGlRenderer.getGraphicsTexture();

            if (texture.isSetup() && texture.activate()) {

                final int minSize = Math.max((surfaceWidth / 10 + surfaceHeight / 10) / 2, 1);
                texture.calcProgressTextureRect(mSubTextureRect);

                mExtraTextureLayer.layout(surfaceWidth / 2 - (minSize / 2), surfaceHeight / 2 - (minSize / 2),
                                          surfaceWidth / 2 + (minSize / 2), surfaceHeight / 2 + (minSize / 2),
                                          texture.getWidth(), texture.getHeight(),
                                          mSubTextureRect.left, mSubTextureRect.top, mSubTextureRect.right, mSubTextureRect.bottom,
                                          68);

                // The angle is taken from System.nanoTime, so the indicator spins with time, not
                // with the number of frames drawn.
                mExtraTextureLayer.rotate(surfaceWidth, surfaceHeight, (float) -MathUtils.calcRadianAngle(System.nanoTime(), 2.0));
                mExtraTextureLayer.draw();

                // Re-posting a render while shown keeps the spin going without frame updates. It
                // stops once the view is hidden.
                if (fields.mIsShown) {
                    mHandler.removeCallbacks(mUpdateOpenGlSceneRunnable);
                    mHandler.post(mUpdateOpenGlSceneRunnable);
                }
            }
        }
    }

    /**
     * Subclass hook that receives the current snapshot and supplies the clear color.
     */
    protected int getOpenGlSceneBackgroundColor(final ContextFields fields) {
        return Color.BLACK;
    }

    /**
     * All view state passed between the UI and GL threads. The master copy lives in
     * SharedContext.mFields under mLock, and each thread works on its own copy filled by assign.
     */
    protected static class ContextFields {
        float mAspectRatio = 1;
        int mScaleMode = 1;
        int mScaleModeAdjustment = SCALE_MODE_ADJUSTMENT_DEFAULT;
        float mScaleModeTolerance = DEFAULT_SCALE_MODE_TOLERANCE;
        boolean mIsShown = false;
        boolean mIsCameraActive = false;
        boolean mIsRenderingSuspended = false;
        int mViewportBoundsLeft = 0;
        int mViewportBoundsTop = 0;
        int mViewportBoundsRight = 0;
        int mViewportBoundsBottom = 0;

        /**
         * Need for change scale mode animation.
         */
        boolean mScaleModeAnimationRequested = false;

        /**
         * Copies every field. A new field must be added here too, or snapshots would keep showing
         * its default value.
         */
        void assign(final ContextFields fields) {
            mAspectRatio = fields.mAspectRatio;
            mScaleMode = fields.mScaleMode;
            mScaleModeAdjustment = fields.mScaleModeAdjustment;
            mScaleModeTolerance = fields.mScaleModeTolerance;
            mIsShown = fields.mIsShown;
            mIsCameraActive = fields.mIsCameraActive;
            mIsRenderingSuspended = fields.mIsRenderingSuspended;
            mViewportBoundsLeft = fields.mViewportBoundsLeft;
            mViewportBoundsTop = fields.mViewportBoundsTop;
            mViewportBoundsRight = fields.mViewportBoundsRight;
            mViewportBoundsBottom = fields.mViewportBoundsBottom;
            mScaleModeAnimationRequested = fields.mScaleModeAnimationRequested;
        }
    }

    private static class SharedContext {
        /**
         * Static, so one snapshot object per thread is shared by every instance of this view.
         * Another syncThreadLocalFields call on the same thread, even for another view, overwrites
         * a reference obtained earlier.
         */
        static final ThreadLocal<ContextFields> THREAD_LOCAL_FIELDS = new ThreadLocal<ContextFields>() {
            @Override
            protected ContextFields initialValue() {
                return new ContextFields();
            }
        };

        final Object mLock = new Object();
        final ContextFields mFields = new ContextFields();

        /**
         * Copying under the lock gives a consistent snapshot that callers can read afterwards
         * without locking.
         */
        ContextFields syncThreadLocalFields(){
            ContextFields fields = THREAD_LOCAL_FIELDS.get();
            synchronized (mLock) {
                fields.assign(mFields);
            }
            return fields;
        }
    }

    /**
     * Renders unless suspended, then derives the frame aspect ratio from the Y texture (NaN when
     * not ready). On a change it stores the ratio and posts requestLayout to the Handler thread so
     * onMeasure can use it. A 1280x720 frame gives about 1.778.
     */
    private final OpenGlThread.Action mUpdateOpenGlSceneAction = new OpenGlThread.ActionWithTag(mOpenGlActionTag) {
        final private Runnable mRequestLayoutRunnable = new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        };

        @Override
        public void performAction(final OpenGlThread th, final OpenGlCore core) {
            if (Assert.ASSERT(mOpenGlRenderer != null)) {
                final ContextFields fields = mSharedContext.syncThreadLocalFields();
                if (!fields.mIsRenderingSuspended) {
                    renderSurface(th, core);
                }
                final JniYUVOpenGlRenderer.FrameTexture textureY = mOpenGlRenderer.getFrameYTexture();
                final boolean ready = (textureY != null && textureY.isSetup() && textureY.getWidth() > 0 && textureY.getHeight() > 0);
                final float frameAspectRatio = (ready ? ((float) textureY.getWidth() / (float) textureY.getHeight()) : Float.NaN);
                synchronized (mSharedContext.mLock){
                    if(mSharedContext.mFields.mAspectRatio != frameAspectRatio){
                        mSharedContext.mFields.mAspectRatio = frameAspectRatio;
                        mHandler.removeCallbacks(mRequestLayoutRunnable);
                        mHandler.post(mRequestLayoutRunnable);
                    }
                }
            }
        }
    };
    /**
     * Applies the scale mode and animation flag from the snapshot. It then runs the update action
     * inline on the same GL thread, so the new mode is drawn at once.
     */
    private final OpenGlThread.Action mSetScaleModeAction = new OpenGlThread.ActionWithTag(mOpenGlActionTag) {
        @Override
        public void performAction(final OpenGlThread th, final OpenGlCore core) {
            final ContextFields fields = mSharedContext.syncThreadLocalFields();
            mFrameLayout.setScaleMode(fields.mScaleMode, false, fields.mScaleModeAnimationRequested);
            mUpdateOpenGlSceneAction.performAction(th, core);
        }
    };

    /**
     * Runs on the Handler thread and posts the update action back to the GL thread. The animation
     * and progress loops rely on it.
     */
    private final Runnable mUpdateOpenGlSceneRunnable = new Runnable() {
        @Override
        public void run() {
            postOpenGlAction(mUpdateOpenGlSceneAction);
        }
    };

    // Listeners
    private final JniCameraExtension.Listener mCameraExtensionListener = new JniCameraExtension.ListenerImpl() {
        @Override
        public void onFrameUpdated() {
            // Each new frame from the extension posts one redraw.
            postOpenGlAction(mUpdateOpenGlSceneAction);
        }
    };
    private final CameraManager.StateListener mCameraManagerStateListener = new CameraManager.StateListenerImpl() {
        @Override
        public void onStateChanged(final int state, final int flags) {
            // Re-reads camera activity through update, without forcing or waiting. A redraw
            // happens only if something changed while the view is shown.
            update();
        }
    };
}
