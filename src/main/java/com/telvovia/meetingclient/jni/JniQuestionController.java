package com.telvovia.meetingclient.jni;

import com.telvovia.commonlib.utils.Listeners;

import java.lang.ref.WeakReference;

/**
 * Java side of the client's question in Q&A mode: asking puts the client in the meeting's
 * question queue, withdrawing takes it out; the queue also drops it when the client is given the
 * floor or the queue is cleared. Native reports are posted to mHandler, mirrored, then passed on.
 */
public class JniQuestionController extends JniController {
    private final JniHandler mHandler = new JniHandler();
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<>();

    private boolean mIsQuestionAsked = false;

    public interface Listener {
        void onQuestionStateChanged(boolean isAsked);
    }

    public static class ListenerImpl implements Listener {
        @Override
        public void onQuestionStateChanged(final boolean isAsked) {}
    }

    public JniQuestionController(final JniMeetingClient client) {
        super(client);
    }

    void destroy() {
        mListeners.clear();
        mHandler.destroy();
        bind(0);
    }

    public void addListener(final Listener listener) {
        Listeners.addWeakListener(listener, mListeners);
    }

    public void removeListener(final Listener listener) {
        Listeners.removeWeakListener(listener, mListeners);
    }

    public boolean isQuestionAsked() {
        return mIsQuestionAsked;
    }

    public void askQuestion() {
        if (isInitialized()) {
            jniAskQuestion(getJniObjectPtr());
        }
    }

    public void withdrawQuestion() {
        if (isInitialized()) {
            jniWithdrawQuestion(getJniObjectPtr());
        }
    }

    private void jniOnQuestionStateChanged(final boolean isAsked) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mIsQuestionAsked = isAsked;
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onQuestionStateChanged(mIsQuestionAsked);
                    }
                }
            }
        });
    }

    /**
     * Each native method takes the pointer from getJniObjectPtr() and is only called behind an
     * isInitialized() check.
     */
    private native void jniAskQuestion(final long objectPtr);
    private native void jniWithdrawQuestion(final long objectPtr);
}
