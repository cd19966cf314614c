package com.telvovia.commonlib.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A listener list that may be changed while it is iterated: every iteration walks a snapshot
 * taken when it starts, so adding or removing inside a callback neither throws nor skips.
 */
public class Listeners<T> implements Iterable<T> {

    private final List<T> mItems = new ArrayList<>();

    @Override
    public Iterator<T> iterator() {
        return new ArrayList<>(mItems).iterator();
    }

    public int size() {
        return mItems.size();
    }

    public void clear() {
        mItems.clear();
    }

    /**
     * Adds a weak reference to the listener unless one is already there.
     */
    public static <L> void addWeakListener(final L listener, final Listeners<WeakReference<L>> listeners) {
        for (final WeakReference<L> ref : listeners.mItems) {
            if (ref.get() == listener) {
                return;
            }
        }
        listeners.mItems.add(new WeakReference<>(listener));
    }

    /**
     * Removes the listener's reference, and every reference whose listener was collected.
     */
    public static <L> void removeWeakListener(final L listener, final Listeners<WeakReference<L>> listeners) {
        final Iterator<WeakReference<L>> iterator = listeners.mItems.iterator();
        while (iterator.hasNext()) {
            final L item = iterator.next().get();
            if (item == null || item == listener) {
                iterator.remove();
            }
        }
    }
}
