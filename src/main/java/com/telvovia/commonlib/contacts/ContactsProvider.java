/*
 * Keeps an in-memory copy of the contacts held by ContactsService and answers lookups by contact
 * id, phone number and email from it. The singleton binds to the service when a consumer attaches.
 * It talks to the service by Messages: outgoing ones go through the remote Messenger, and replies
 * arrive at a local Messenger whose handler is created with the singleton. Replies arrive in
 * chunks that the handler buffers until a final message passes the batch to onContactsUpdated,
 * which rebuilds four key indexes and then notifies listeners and consumers. When the last
 * consumer detaches, the cached data is dropped and the service is unbound.
 */
package com.telvovia.commonlib.contacts;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.telvovia.commonlib.application.Application;
import com.telvovia.commonlib.utils.ArrayWithKey;
import com.telvovia.commonlib.utils.ArrayWithLongKey;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.CommonUtils;
import com.telvovia.commonlib.utils.Listeners;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.commonlib.utils.MutableReference;
import com.telvovia.commonlib.utils.PhoneNumberUtils;
import com.telvovia.commonlib.utils.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactsProvider {

    /**
     * Created eagerly during class initialisation, so the constructor's main-thread assertion
     * passes only if the class is first touched on the main thread.
     */
    private final static ContactsProvider INSTANCE = new ContactsProvider();
    /**
     * Static list of weakly held consumers. Emptiness after a detach is what triggers dropping the
     * cached contacts and unbinding.
     */
    private final static ArrayList<WeakReference<Consumer>> CONSUMERS = new ArrayList<>();
    private static final Log.Logger LOGGER = new Log.Logger(ContactsProvider.class);

    /**
     * Listeners are held weakly, so each notification loop skips entries whose referent has been
     * collected.
     */
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<>();
    /**
     * Sent to the service as replyTo, so the service's replies reach ContactsServiceHandler.
     */
    private final Messenger mLocalMessenger;

    /**
     * Snapshot of the last completed batch. It is replaced wholesale by onContactsUpdated and
     * emptied when the last consumer detaches.
     */
    private final ArrayList<Contact> mContacts = new ArrayList<>();
    /**
     * Each index maps a key to either a single Contact or, once a second contact shares the key,
     * an ArrayList of all contacts with that key in batch order. The finders handle both shapes.
     */
    private final ArrayWithLongKey<Object> mContactsMapById = new ArrayWithLongKey<>();
    private final ArrayWithKey<String, Object> mContactsMapByPhoneNumber = new ArrayWithKey<>();
    private final ArrayWithKey<String, Object> mContactsMapByBasePhoneNumber = new ArrayWithKey<>();
    private final ArrayWithKey<String, Object> mContactsMapByEmail = new ArrayWithKey<>();

    /**
     * Non-null only between onServiceConnected and a disconnect or unbind. requestContacts and
     * unbind test it before sending.
     */
    private Messenger mRemoteMessenger;
    /**
     * Holds the result of bindService, not whether a connection has arrived yet.
     */
    private boolean mIsContactsServiceBound;
    /**
     * Set by reply code 1 and cleared on disconnect or unbind.
     */
    private boolean mIsContactsServiceInitialized;

    public interface Consumer {
        void onContactsUpdated();
    }

    public interface Listener {
        void onContactsServiceConnected();

        void onContactsServiceDisconnected();

        void onContactsUpdated();

        void onInitialized();
    }

    /**
     * Receives the service's replies. It holds the provider weakly, so replies that arrive once
     * the provider is gone are ignored.
     */
    private static class ContactsServiceHandler extends Handler {

        private final WeakReference<ContactsProvider> mConnectorRef;
        /**
         * Accumulates chunks between a code 3 reset and a code 5 delivery.
         */
        private final ArrayList<Contact> mContacts;

        public ContactsServiceHandler(final ContactsProvider connector) {
            mConnectorRef = new WeakReference<>(connector);
            mContacts = new ArrayList<>();
        }

        @Override
        public void handleMessage(Message msg) {
            // A null provider means the message is dropped without touching the buffer.
            final ContactsProvider connector = mConnectorRef.get();
            if (connector != null) {
                switch (msg.what) {
                    case 1:
                        connector.onInitialized();
                        break;
                    case 5:
                        // The provider copies the buffer with addAll before it is cleared here, so
                        // clearing afterwards does not empty the delivered contacts.
                        connector.onContactsUpdated(mContacts);
                        mContacts.clear();
                        break;
                    case 3:
                        // Clears the buffer so a new batch does not mix with leftovers from an
                        // earlier one.
                        mContacts.clear();
                        break;
                    case 4:
                        // Contacts arrive in chunks; collect them until the refresh completes
                        if (msg.obj instanceof Bundle) {
                            final Bundle data = (Bundle) msg.obj;
                            // The bundle must unmarshal Contact parcelables with the app's class
                            // loader, or reading the list fails with a missing class.
                            data.setClassLoader(Contact.class.getClassLoader());
                            final ArrayList<Contact> contacts = data.getParcelableArrayList("CONTACTS");
                            if (contacts != null) {
                                mContacts.addAll(contacts);
                            }
                        }
                        break;
                    case 2:
                        // Asks the service for contacts again; this is a no-op when no remote
                        // messenger is held.
                        connector.requestContacts();
                        break;
                    default:
                        // Unknown reply codes hit the assertion and are otherwise ignored.
                        Assert.ASSERT();
                        break;
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Singleton
    ///////////////////////////////////////////////////////////////////////////

    public static ContactsProvider getInstance() {
        // Asserts the caller is on the main thread, where the handler also runs, so fields are not
        // touched from two threads.
        Assert.ASSERT(Looper.getMainLooper().getThread() == Thread.currentThread());
        return INSTANCE;
    }

    private ContactsProvider() {
        Assert.ASSERT(Looper.getMainLooper().getThread() == Thread.currentThread());
        // The Handler created here binds to the current thread's Looper, which the assertion above
        // requires to be the main one.
        mLocalMessenger = new Messenger(new ContactsServiceHandler(this));
        mRemoteMessenger = null;
        mIsContactsServiceBound = false;
        mIsContactsServiceInitialized = false;
        mContactsMapById.setIsKeyIndexingEnabled(true);
        mContactsMapByPhoneNumber.setIsKeyIndexingEnabled(true);
        mContactsMapByBasePhoneNumber.setIsKeyIndexingEnabled(true);
        mContactsMapByEmail.setIsKeyIndexingEnabled(true);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Listeners
    ///////////////////////////////////////////////////////////////////////////

    public void addListener(final Listener listener) {
        // Stored weakly, so a listener that is never removed does not stay alive through this
        // singleton.
        Listeners.addWeakListener(listener, mListeners);
    }

    public void removeListener(final Listener listener) {
        Listeners.removeWeakListener(listener, mListeners);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Consumers
    ///////////////////////////////////////////////////////////////////////////

    public void attachConsumer(final Consumer consumer) {
        // Null is ignored. Otherwise the consumer is added and a bind is attempted, which does
        // nothing while already bound.
        if (consumer != null) {
            CommonUtils.addWeakObjectToList(consumer, CONSUMERS);
            bind();
        }
    }

    public void detachConsumer(final Consumer consumer) {
        if (consumer != null) {
            final ArrayList<WeakReference<Consumer>> list = CONSUMERS;
            CommonUtils.removeWeakObjectFromList(consumer, list);
            // When no consumers remain, all cached contacts and indexes are dropped before
            // unbinding, so finders return null until the next batch.
            if (list.isEmpty()) {
                mContacts.clear();
                mContactsMapById.clear();
                mContactsMapByPhoneNumber.clear();
                mContactsMapByBasePhoneNumber.clear();
                mContactsMapByEmail.clear();
                // Passing false unbinds but leaves the started service running.
                unbind(false);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Properties
    ///////////////////////////////////////////////////////////////////////////

    public List<Contact> getContacts() {
        // Returns a new list, so callers can modify it without changing the cache, though the
        // Contact objects are shared.
        return new ArrayList<>(mContacts);
    }

    public boolean isContactsServiceBound() {
        return mIsContactsServiceBound;
    }

    public boolean isContactsServiceInitialized() {
        return mIsContactsServiceInitialized;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Finder methods
    ///////////////////////////////////////////////////////////////////////////

    public Contact matchContactById(final long id) {
        // When several contacts share the id, the index holds a list and the first one in batch
        // order is returned; an absent id gives null.
        Contact contact = null;
        final Object object = mContactsMapById.findItemByKey(id);
        if (object instanceof List) {
            final List list = (List) object;
            if (Assert.ASSERT(list.size() > 0)) {
                contact = (Contact) list.get(0);
            }
        } else if (object instanceof Contact) {
            contact = (Contact) object;
        } else {
            Assert.ASSERT(object == null);
        }
        return contact;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Phone numbers
    ///////////////////////////////////////////////////////////////////////////

    public Contact matchContactByPhoneNumber(final String phoneNumber, final long preferredId) {
        return matchContactByPhoneNumber(phoneNumber, preferredId, null);
    }

    /**
     * Tries up to three candidate sets in order: the contact(s) with preferredId, those indexed
     * under the exact number, then those indexed under the base number. For example, if
     * preferredId's contact lacks the number, the exact-number index is tried next. The first
     * contact found wins, and matchedPhoneNumber, when given, receives the number that matched.
     */
    public Contact matchContactByPhoneNumber(final String phoneNumber, final long preferredId, final MutableReference<ContactPhoneNumber> matchedPhoneNumber) {
        Contact contact;
        // The base form is derived by PhoneNumberUtils.uniform. An empty result skips every lookup
        // and returns null.
        final String basePhoneNumber = PhoneNumberUtils.uniform(phoneNumber, 4);
        if (!TextUtils.isEmpty(basePhoneNumber)) {
            // Zero means there is no preferred contact, so the id lookup is skipped.
            if (preferredId != 0) {
                final Object object = mContactsMapById.findItemByKey(preferredId);
                contact = matchContactByPhoneNumber(object, phoneNumber, basePhoneNumber, matchedPhoneNumber);
                if (contact != null) {
                    return contact;
                }
            }
            Object object;
            // The index is keyed by each stored number's getPhoneNumber value, so this finds only
            // exact string equality.
            object = mContactsMapByPhoneNumber.findItemByKey(phoneNumber);
            contact = matchContactByPhoneNumber(object, phoneNumber, basePhoneNumber, matchedPhoneNumber);
            if (contact != null) {
                return contact;
            }
            // Falls back to the base-form index, so numbers that differ as strings but share a
            // base form can still match.
            object = mContactsMapByBasePhoneNumber.findItemByKey(basePhoneNumber);
            contact = matchContactByPhoneNumber(object, phoneNumber, basePhoneNumber, matchedPhoneNumber);
            if (contact != null) {
                return contact;
            }
        }
        return null;
    }

    private Contact matchContactByPhoneNumber(final Object object, final String phoneNumber, final String basePhoneNumber,
                                              final MutableReference<ContactPhoneNumber> matchedPhoneNumber) {
        // Across a shared-key list, an exact match in any contact is preferred over a base-form
        // match in an earlier one. For example, with contacts A and B where only B stores the
        // number exactly, B is returned even if A matches by base form.
        if (object instanceof List) {
            final List list = (List) object;
            for (final Object o : list) {
                final Contact contact = matchContactByOriginalPhoneNumber((Contact) o, phoneNumber, matchedPhoneNumber);
                if (contact != null) {
                    return contact;
                }
            }
            for (final Object o : list) {
                final Contact contact = matchContactByBasePhoneNumber((Contact) o, basePhoneNumber, matchedPhoneNumber);
                if (contact != null) {
                    return contact;
                }
            }
            // Reached when no listed contact matches, which is expected when the candidates came
            // from the preferred id rather than a number index.
            Assert.ASSERT();
        } else if (object instanceof Contact) {
            final Contact contact = (Contact) object;
            final Contact result = matchContactByPhoneNumber(contact, phoneNumber, basePhoneNumber, matchedPhoneNumber);
            if (result != null) {
                return result;
            }
            Assert.ASSERT();
        } else {
            Assert.ASSERT(object == null);
        }
        return null;
    }

    /**
     * Checks one contact, exact number first and then base form, returning the contact itself or
     * null.
     */
    private Contact matchContactByPhoneNumber(final Contact contact,
                                              final String phoneNumber, final String basePhoneNumber,
                                              final MutableReference<ContactPhoneNumber> matchedPhoneNumber) {
        Contact result;
        result = matchContactByOriginalPhoneNumber(contact, phoneNumber, matchedPhoneNumber);
        if (result != null) {
            return result;
        }
        result = matchContactByBasePhoneNumber(contact, basePhoneNumber, matchedPhoneNumber);
        if (result != null) {
            return result;
        }
        return null;
    }

    private Contact matchContactByOriginalPhoneNumber(final Contact contact, final String phoneNumber,
                                                      final MutableReference<ContactPhoneNumber> matchedPhoneNumber) {
        // Linear scan in stored order; the first equal number is reported through
        // matchedPhoneNumber.
        for (int i = 0; i < contact.getPhoneNumbersCount(); ++i) {
            final ContactPhoneNumber contactNumber = contact.getPhoneNumberAt(i);
            if (TextUtils.equals(contactNumber.getPhoneNumber(), phoneNumber)) {
                if (matchedPhoneNumber != null) {
                    matchedPhoneNumber.set(contactNumber);
                }
                return contact;
            }
        }
        return null;
    }

    private Contact matchContactByBasePhoneNumber(final Contact contact, final String basePhoneNumber,
                                                  final MutableReference<ContactPhoneNumber> matchedPhoneNumber) {
        // Same scan as the exact match, but compares each number's stored base form with the
        // caller's base form.
        for (int i = 0; i < contact.getPhoneNumbersCount(); ++i) {
            final ContactPhoneNumber contactNumber = contact.getPhoneNumberAt(i);
            if (TextUtils.equals(contactNumber.getBasePhoneNumber(), basePhoneNumber)) {
                if (matchedPhoneNumber != null) {
                    matchedPhoneNumber.set(contactNumber);
                }
                return contact;
            }
        }
        return null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Email addresses
    ///////////////////////////////////////////////////////////////////////////

    public Contact matchContactByEmail(final String email, final long preferredId) {
        return matchContactByEmail(email, preferredId, null);
    }

    public Contact matchContactByEmail(final String email, final long preferredId, final MutableReference<ContactEmail> matchedEmail) {
        String uniformEmail = TextUtils.notNull(email);
        uniformEmail = uniformEmail.toLowerCase(Locale.getDefault());
        uniformEmail = TextUtils.trim(uniformEmail);

        Contact contact;
        if (!TextUtils.isEmpty(uniformEmail)) {
            if (preferredId != 0) {
                final Object object = mContactsMapById.findItemByKey(preferredId);
                contact = matchContactByEmail(object, uniformEmail, matchedEmail);
                if (contact != null) {
                    return contact;
                }
            }
            // The email index is keyed by getEmail as stored, so only stored emails equal to the
            // normalised key are found.
            final Object object = mContactsMapByEmail.findItemByKey(uniformEmail);
            contact = matchContactByEmail(object, uniformEmail, matchedEmail);
            if (contact != null) {
                return contact;
            }
        }
        return null;
    }

    /**
     * Takes the first contact in a shared-key list that has the email, or checks a single contact,
     * and returns null for an absent key.
     */
    private Contact matchContactByEmail(final Object object, final String email, final MutableReference<ContactEmail> matchedEmail) {
        if (object instanceof List) {
            final List list = (List) object;
            for (final Object o : list) {
                final Contact contact = matchContactByEmail((Contact) o, email, matchedEmail);
                if (contact != null) {
                    return contact;
                }
            }
            Assert.ASSERT();
        } else if (object instanceof Contact) {
            final Contact contact = (Contact) object;
            final Contact result = matchContactByEmail(contact, email, matchedEmail);
            if (result != null) {
                return result;
            }
            Assert.ASSERT();
        } else {
            Assert.ASSERT(object == null);
        }
        return null;
    }

    /**
     * Compares each stored email with the normalised key and reports the first equal one through
     * matchedEmail.
     */
    private Contact matchContactByEmail(final Contact contact, final String email, final MutableReference<ContactEmail> matchedEmail) {
        for (int i = 0; i < contact.getEmailsCount(); ++i) {
            final ContactEmail contactEmail = contact.getEmailAt(i);
            if (TextUtils.equals(contactEmail.getEmail(), email)) {
                if (matchedEmail != null) {
                    matchedEmail.set(contactEmail);
                }
                return contact;
            }
        }
        return null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Contacts service
    ///////////////////////////////////////////////////////////////////////////

    private ServiceConnection mContactsServiceConnection
            = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LOGGER.d("Connected to contacts service");
            // Wraps the binder so Messages can be sent to the service.
            mRemoteMessenger = new Messenger(service);
            try {
                // Code 1 carries replyTo so the service can answer through the local messenger;
                // code 3 follows on the same messenger, so the two are sent in this order.
                Message msg = Message.obtain(null, 1);
                msg.replyTo = mLocalMessenger;
                mRemoteMessenger.send(msg);
                mRemoteMessenger.send(Message.obtain(null, 3));
            } catch (final RemoteException e) {
                LOGGER.e("Failed to communicate with contacts service");
            }
            // Listeners are told of the connection even when a send above failed.
            for (final WeakReference<Listener> listenerRef : mListeners) {
                final Listener listener = listenerRef.get();
                if (listener != null) {
                    listener.onContactsServiceConnected();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LOGGER.d("Disconnected from contacts service");
            // The binding flag stays true, since the binding itself remains registered with the
            // system and a later reconnection calls onServiceConnected again.
            mRemoteMessenger = null;
            mIsContactsServiceInitialized = false;
            for (final WeakReference<Listener> listenerRef : mListeners) {
                final Listener listener = listenerRef.get();
                if (listener != null) {
                    listener.onContactsServiceDisconnected();
                }
            }
        }
    };

    private void bind() {
        // Guarded so repeated consumer attaches do not bind twice.
        if (!mIsContactsServiceBound) {
            final Context appContext = Application.getInstance();
            final Intent serviceIntent = new Intent(appContext, ContactsService.class);
            // Starting the service before binding means it keeps running after unbind; only
            // unbind(true) stops it.
            Application.Services.startService(serviceIntent);
            // If bindService returns false, the flag stays false and the next attach tries again.
            mIsContactsServiceBound = appContext.bindService(serviceIntent, mContactsServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbind(final boolean stopService) {
        // Does nothing when not bound, so it can be called unconditionally.
        if (mIsContactsServiceBound) {
            final Context appContext = Application.getInstance();
            if (mRemoteMessenger != null) {
                // If we have received the service, and registered with it, then now is the time to unregister.
                try {
                    // Code 2 with replyTo is sent only if a connection was received. A failed send
                    // is logged and the unbind still goes ahead.
                    final Message msg = Message.obtain(null, 2);
                    msg.replyTo = mLocalMessenger;
                    mRemoteMessenger.send(msg);
                } catch (final RemoteException e) {
                    LOGGER.e("Failed to communicate with contacts service");
                }
            }
            // State is reset here because onServiceDisconnected is not called for an unbind
            // started by this client.
            mRemoteMessenger = null;
            mIsContactsServiceBound = false;
            mIsContactsServiceInitialized = false;
            appContext.unbindService(mContactsServiceConnection);
            // Only callers passing true stop the service; the consumer path leaves it running.
            if (stopService) {
                final Intent serviceIntent = new Intent(appContext, ContactsService.class);
                Application.Services.stopService(serviceIntent);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Contacts
    ///////////////////////////////////////////////////////////////////////////

    private void requestContacts() {
        // Silently skipped before a connection exists or after disconnect or unbind.
        if (mRemoteMessenger != null) {
            try {
                mRemoteMessenger.send(Message.obtain(null, 4));
            } catch (final RemoteException e) {
                LOGGER.e("Failed to communicate with contacts service");
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Handlers
    ///////////////////////////////////////////////////////////////////////////

    private void onInitialized() {
        // Marks the service ready, asks for contacts, then tells listeners, so listeners see
        // isContactsServiceInitialized as true.
        mIsContactsServiceInitialized = true;
        requestContacts();
        for (final WeakReference<Listener> listenerRef : mListeners) {
            final Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onInitialized();
            }
        }
    }

    private void onContactsUpdated(final ArrayList<Contact> newContacts) {
        // The previous snapshot is replaced, not merged, so contacts missing from the new batch
        // disappear.
        mContacts.clear();
        mContacts.addAll(newContacts);

        // All indexes are rebuilt from scratch to stay consistent with mContacts.
        mContactsMapById.clear();
        mContactsMapByPhoneNumber.clear();
        mContactsMapByBasePhoneNumber.clear();
        mContactsMapByEmail.clear();
        for (final Contact contact : mContacts) {
            // Chain contacts by ID
            final long id = contact.getId();
            // Each key is added in three steps: absent stores the contact itself, a single contact
            // becomes a two-item list, and an existing list is appended. For example, A then B
            // with id 7 gives [A, B].
            Object v = mContactsMapById.findItemByKey(id);
            if (v instanceof ArrayList) {
                ((ArrayList) v).add(contact);
            } else if (v instanceof Contact) {
                final ArrayList<Contact> list = new ArrayList<>();
                list.add((Contact) v);
                list.add(contact);
                mContactsMapById.put(id, list);
            } else if (v == null) {
                mContactsMapById.put(id, contact);
            } else {
                Assert.ASSERT();
            }
            // Chain contacts by PHONE NUMBER
            for (int i = 0; i < contact.getPhoneNumbersCount(); ++i) {
                final ContactPhoneNumber number = contact.getPhoneNumberAt(i);
                // Each phone number is indexed under both its exact string and its base form,
                // using the same single-or-list rule as the id index.
                Object v1 = mContactsMapByPhoneNumber.findItemByKey(number.getPhoneNumber());
                Object v2 = mContactsMapByBasePhoneNumber.findItemByKey(number.getBasePhoneNumber());
                if (v1 instanceof ArrayList) {
                    ((ArrayList) v1).add(contact);
                } else if (v1 instanceof Contact) {
                    final ArrayList<Contact> list = new ArrayList<>();
                    list.add((Contact) v1);
                    list.add(contact);
                    mContactsMapByPhoneNumber.put(number.getPhoneNumber(), list);
                } else if (v1 == null) {
                    mContactsMapByPhoneNumber.put(number.getPhoneNumber(), contact);
                } else {
                    Assert.ASSERT();
                }
                if (v2 instanceof ArrayList) {
                    ((ArrayList) v2).add(contact);
                } else if (v2 instanceof Contact) {
                    final ArrayList<Contact> list = new ArrayList<>();
                    list.add((Contact) v2);
                    list.add(contact);
                    mContactsMapByBasePhoneNumber.put(number.getBasePhoneNumber(), list);
                } else if (v2 == null) {
                    mContactsMapByBasePhoneNumber.put(number.getBasePhoneNumber(), contact);
                } else {
                    Assert.ASSERT();
                }
            }
            // Chain contacts by EMAIL
            for (int i = 0; i < contact.getEmailsCount(); ++i) {
                final ContactEmail email = contact.getEmailAt(i);
                // Emails are indexed exactly as getEmail returns them, one entry per stored
                // address.
                v = mContactsMapByEmail.findItemByKey(email.getEmail());
                if (v instanceof ArrayList) {
                    ((ArrayList) v).add(contact);
                } else if (v instanceof Contact) {
                    final ArrayList<Contact> list = new ArrayList<>();
                    list.add((Contact) v);
                    list.add(contact);
                    mContactsMapByEmail.put(email.getEmail(), list);
                } else if (v == null) {
                    mContactsMapByEmail.put(email.getEmail(), contact);
                } else {
                    Assert.ASSERT();
                }
            }
        }

        // Listeners are notified before consumers, and both only after every index is rebuilt, so
        // lookups made from a callback see the new data.
        for (final WeakReference<Listener> listenerRef : mListeners) {
            final Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onContactsUpdated();
            }
        }
        for (final WeakReference<Consumer> consumerRef : CONSUMERS) {
            final Consumer consumer = consumerRef.get();
            if (consumer != null) {
                consumer.onContactsUpdated();
            }
        }
    }
}
