/*
 * Calls from the app go straight to native code and change nothing here; the mirrored fields
 * change only when native code reports back through the jniOn* methods. Each report is handled in
 * a runnable posted to mHandler, which first stores the new values and then calls every listener
 * that is still reachable. The getters therefore return the last reported values, or the field
 * defaults before the first report. destroy() ends the cycle: it drops the listeners, destroys the
 * handler and binds pointer 0.
 */
package com.telvovia.meetingclient.jni;

import com.telvovia.commonlib.utils.Listeners;

import java.lang.ref.WeakReference;

/**
 * Java side of the native screen sharing and its whiteboard. The meeting shares nothing, a
 * screen or a whiteboard (MODE_*); on a whiteboard the client paints at the pointer with the
 * painter mode (JniApi.WHITEBOARD_PAINTER_MODE_*) and pen colour it set, when native code reports
 * the painter available. Native reports are posted to mHandler, mirrored, then passed on.
 */
public class JniScreenSharingController extends JniController {
    public static final int MODE_NONE = 0;
    public static final int MODE_SCREEN = 1;
    public static final int MODE_WHITEBOARD = 2;

    private final JniHandler mHandler = new JniHandler();
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<>();

    /**
     * Mirrors of the last native report, written only inside runnables on mHandler and never by
     * the setters.
     */
    private int mMode = MODE_NONE;
    private boolean mIsWhiteboardCollaborationEnabled = false;
    private boolean mIsWhiteboardPainterAvailable = false;
    private String mPrompt = "";
    private int mWhiteboardPainterMode = JniApi.WHITEBOARD_PAINTER_MODE_PEN;
    private int mWhiteboardPenColor = 0;
    private int mWhiteboardDrawingsCount = 0;
    private int mWhiteboardArrowsCount = 0;

    /**
     * Callbacks run after the posted runnable has stored its values, so a getter called from a
     * callback already returns the new state; onStateChanged carries only the mode, and the
     * collaboration flag, painter availability and prompt are read through the getters.
     */
    public interface Listener {
        void onStateChanged(int mode);
        void onPainterChanged(int painterMode, int penColor);
        void onWhiteboardChanged(int drawingsCount, int arrowsCount);
    }

    /**
     * Empty callbacks, so a subclass overrides only the ones it needs.
     */
    public static class ListenerImpl implements Listener {
        @Override
        public void onStateChanged(final int mode) {}
        @Override
        public void onPainterChanged(final int painterMode, final int penColor) {}
        @Override
        public void onWhiteboardChanged(final int drawingsCount, final int arrowsCount) {}
    }

    public JniScreenSharingController(final JniMeetingClient client) {
        super(client);
    }

    /**
     * Clearing the listeners first means a report already queued on mHandler that still runs
     * updates the fields but reaches nobody.
     */
    void destroy() {
        mListeners.clear();
        mHandler.destroy();
        bind(0);
    }

    /**
     * Only a weak reference is kept, so a listener the caller does not hold strongly stops getting
     * callbacks once it is collected.
     */
    public void addListener(final Listener listener) {
        Listeners.addWeakListener(listener, mListeners);
    }

    public void removeListener(final Listener listener) {
        Listeners.removeWeakListener(listener, mListeners);
    }

    /**
     * Returns the mirrored value and does not ask native code; a setMode call shows up here only
     * after native code reports the new state.
     */
    public int getMode() {
        return mMode;
    }

    public boolean isWhiteboardCollaborationEnabled() {
        return mIsWhiteboardCollaborationEnabled;
    }

    public boolean isWhiteboardPainterAvailable() {
        return mIsWhiteboardPainterAvailable;
    }

    /**
     * The line native code gives the screen sharing view; empty when there is none.
     */
    public String getPrompt() {
        return mPrompt;
    }

    public int getWhiteboardPainterMode() {
        return mWhiteboardPainterMode;
    }

    public int getWhiteboardPenColor() {
        return mWhiteboardPenColor;
    }

    /**
     * Drawings and arrows on the whiteboard, of every painter.
     */
    public int getWhiteboardDrawingsCount() {
        return mWhiteboardDrawingsCount;
    }

    public int getWhiteboardArrowsCount() {
        return mWhiteboardArrowsCount;
    }

    /**
     * The client presents in mode; a whiteboard is whiteboardWidth x whiteboardHeight and starts
     * empty.
     */
    public void setMode(final int mode, final int whiteboardWidth, final int whiteboardHeight) {
        // Before initialization the call is dropped without any error or callback.
        if (isInitialized()) {
            jniSetMode(getJniObjectPtr(), mode, whiteboardWidth, whiteboardHeight);
        }
    }

    public void setWhiteboardPainterMode(final int painterMode) {
        if (isInitialized()) {
            jniSetWhiteboardPainterMode(getJniObjectPtr(), painterMode);
        }
    }

    public void setWhiteboardPenColor(final int penColor) {
        if (isInitialized()) {
            jniSetWhiteboardPenColor(getJniObjectPtr(), penColor);
        }
    }

    /**
     * The painter acts at the pointer: the pen draws, the eraser erases, the arrow places an
     * arrow.
     */
    public void setWhiteboardPointer(final int x, final int y) {
        // The coordinates go to native code unchanged; the resulting drawing or arrow counts come
        // back through onWhiteboardChanged.
        if (isInitialized()) {
            jniSetWhiteboardPointer(getJniObjectPtr(), x, y);
        }
    }

    /**
     * With clientDrawingOnly false the whole drawing is cleared, not just the client's; the new
     * counts arrive later in onWhiteboardChanged.
     */
    public void clearWhiteboardDrawing(final boolean clientDrawingOnly) {
        if (isInitialized()) {
            jniClearWhiteboardDrawing(getJniObjectPtr(), clientDrawingOnly);
        }
    }

    public void removeWhiteboardArrows(final boolean clientArrowsOnly) {
        if (isInitialized()) {
            jniRemoveWhiteboardArrows(getJniObjectPtr(), clientArrowsOnly);
        }
    }

    /**
     * All four values are stored in the same runnable, so a listener never sees a new mode
     * alongside a stale painter flag or prompt.
     */
    private void jniOnStateChanged(final int mode, final boolean isCollaborationEnabled, final boolean isPainterAvailable, final String prompt) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mMode = mode;
                mIsWhiteboardCollaborationEnabled = isCollaborationEnabled;
                mIsWhiteboardPainterAvailable = isPainterAvailable;
                mPrompt = prompt;
                // References whose listener has been collected are skipped but not removed from
                // the list.
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onStateChanged(mMode);
                    }
                }
            }
        });
    }

    private void jniOnPainterChanged(final int painterMode, final int penColor) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Painter mode and pen colour are replaced together, so a listener always gets a
                // matching pair.
                mWhiteboardPainterMode = painterMode;
                mWhiteboardPenColor = penColor;
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onPainterChanged(mWhiteboardPainterMode, mWhiteboardPenColor);
                    }
                }
            }
        });
    }

    private void jniOnWhiteboardChanged(final int drawingsCount, final int arrowsCount) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Both counts are replaced together from the same report, so a listener never sees
                // a drawings count and an arrows count from different reports.
                mWhiteboardDrawingsCount = drawingsCount;
                mWhiteboardArrowsCount = arrowsCount;
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onWhiteboardChanged(mWhiteboardDrawingsCount, mWhiteboardArrowsCount);
                    }
                }
            }
        });
    }

    /**
     * Each native method takes the pointer from getJniObjectPtr() and is only called behind an
     * isInitialized() check.
     */
    private native void jniSetMode(final long objectPtr, final int mode, final int whiteboardWidth, final int whiteboardHeight);
    /**
     * Each setter lands in one of these calls; their results come back only through the jniOn*
     * reports.
     */
    private native void jniSetWhiteboardPainterMode(final long objectPtr, final int painterMode);
    private native void jniSetWhiteboardPenColor(final long objectPtr, final int penColor);
    private native void jniSetWhiteboardPointer(final long objectPtr, final int x, final int y);
    private native void jniClearWhiteboardDrawing(final long objectPtr, final boolean clientDrawingOnly);
    private native void jniRemoveWhiteboardArrows(final long objectPtr, final boolean clientArrowsOnly);
}
