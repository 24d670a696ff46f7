package com.talvolin.completeviewnvr.utils;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

// Handler that holds only a weak reference to its owner, so it does not keep the owner alive.
public abstract class WeakHandler<T> extends Handler {
    private final WeakReference<T> reference;

    public WeakHandler(T owner) {
        reference = new WeakReference<> (owner);
    }

    @Override
    public void handleMessage(Message inputMessage) {
        // Messages arriving after the owner has been collected are dropped.
        T owner = reference.get();
        if (owner == null) {
            return;
        }

        handleMessage(owner, inputMessage);
    }

    /**
     * Implementations should use the owner passed in rather than keep their own strong reference.
     */
    protected abstract void handleMessage(T owner, Message inputMessage);
}
