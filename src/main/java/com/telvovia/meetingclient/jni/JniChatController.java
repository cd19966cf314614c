package com.telvovia.meetingclient.jni;

import com.telvovia.commonlib.utils.Listeners;

import java.lang.ref.WeakReference;

/**
 * Java side of the native meeting chat. A sent message comes back through jniOnMessageReceived
 * like any other once the server has passed it on to the meeting; native reports are posted to
 * mHandler, then passed on.
 */
public class JniChatController extends JniController {
    private final JniHandler mHandler = new JniHandler();
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<>();

    public interface Listener {
        /**
         * type: JniApi.CHAT_MSG_TYPE_*. recipientId: 0 for a message to everyone, else the other
         * attendee of the private message (the one it went to, or the one it came from).
         * recipientSubscriptionId and recipientName: that other attendee, or for a message to
         * everyone its sender. time: the server's, in epoch seconds.
         */
        void onMessageReceived(long id, int type, long recipientId, String recipientSubscriptionId,
                               String recipientName, String text, long time);
    }

    public static class ListenerImpl implements Listener {
        @Override
        public void onMessageReceived(final long id, final int type, final long recipientId, final String recipientSubscriptionId,
                                      final String recipientName, final String text, final long time) {}
    }

    public JniChatController(final JniMeetingClient client) {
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

    /**
     * @param type JniApi.CHAT_MSG_TYPE_*; recipientId is an attendee id for a private message.
     * @return the id the message will be received with, 0 when it is not sent.
     */
    public long sendMessage(final int type, final long recipientId, final String text) {
        if (isInitialized()) {
            return jniSendMessage(getJniObjectPtr(), type, recipientId, text);
        }
        return 0;
    }

    private void jniOnMessageReceived(final long id, final int type, final long recipientId, final String recipientSubscriptionId,
                                      final String recipientName, final String text, final long time) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (WeakReference<Listener> holder: mListeners) {
                    final Listener listener = holder.get();
                    if (listener != null) {
                        listener.onMessageReceived(id, type, recipientId, recipientSubscriptionId, recipientName, text, time);
                    }
                }
            }
        });
    }

    /**
     * Each native method takes the pointer from getJniObjectPtr() and is only called behind an
     * isInitialized() check.
     */
    private native long jniSendMessage(final long objectPtr, final int type, final long recipientId, final String text);
}
