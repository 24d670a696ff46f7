package com.talvolin.completeviewnvr.utils;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Requests the UI thread adds and a worker thread sends one after another in queue order.
 */
public class RequestQueue<T> extends ConcurrentLinkedQueue<T> {
}
