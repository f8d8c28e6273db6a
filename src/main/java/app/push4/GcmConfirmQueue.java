/*
 * Process-wide FIFO of ConfirmMessage objects held in a static LinkedList. enqueue and dequeue are
 * synchronized on the class, so callers on different threads add and remove in one order. dequeue
 * returns null when the queue is empty.
 */
package app.push4;

import android.util.Log;

import gcm.ConfirmMessage;

import java.util.LinkedList;

public abstract class GcmConfirmQueue {
    private static LinkedList queue = new LinkedList();

    // QUEUE
    public static synchronized void enqueue(ConfirmMessage serverUnsendMessage) {
        Log.i("GCM_RESPONSE", " mGcmConfirmMsgTagsQueue inque");
        if (queue != null) {
            queue.offer(serverUnsendMessage);
        }
    }

    public static synchronized ConfirmMessage dequeue() {
        if (queue != null) {
            if (queue.size() > 0) {
                Log.i("GCM_RESPONSE", " mGcmConfirmMsgTagsQueue deque");
                // poll removes and returns the oldest entry, the one enqueued first.
                return (ConfirmMessage) queue.poll();
            }
        }

        return null;
    }

    public static int size() {
        return queue.size();
    }
}
