/*
 * Process-wide scheduler that queues HttpTasks, runs each one on its own thread in one of 100
 * slots, and routes each result to the PendingRequest registered under its request id. getInstance
 * must be called first, since it creates every static table. enqueue only queues a task.
 * startFreeSlot starts the head of the queue in the first free slot. When a result arrives, the
 * slot listener frees the slot, starts the next queued task there, and then delivers the event.
 */
package app.http;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class TaskManager implements TaskRegistry {
    private static volatile TaskManager instance;

    private static HashMap requests;       // key: (String)RequestId, value: PendingRequest
    private static Queue taskQueue;

    /**
     * null marks a free slot and true a busy one; the array's monitor guards both the slot table
     * and the task queue.
     */
    private static Boolean[] slotBusy;
    private static EventListener[] slotListeners;
    private static int nextId;

    private TaskManager() {
    }

    public static TaskManager getInstance() {
        if (instance == null) {
            synchronized (TaskManager.class) {
                if (instance == null) {
                    requests = new HashMap();
                    taskQueue = new LinkedList();
                    slotBusy = new Boolean[100];
                    slotListeners = new EventListener[100];
                    instance = new TaskManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void unregister(PendingRequest request) {
        synchronized (requests) {
            requests.remove(String.valueOf(request.getId()));
        }
    }

    @Override
    public void register(PendingRequest request) {
        synchronized (requests) {
            // Ids run from 1 to 1001 and then restart: at 1000 the next id is 1001, and at 1001
            // the counter resets to 0, so the next id is 1.
            if (nextId > 1000) nextId = 0;
            int id = ++nextId;
            request.setId(id);
            requests.put(String.valueOf(id), request);
        }
    }

    /**
     * Starts the next queued task in the first free slot; this check is synchronized on the slot table.
     */
    public void startFreeSlot() {
        synchronized (slotBusy) {
            for (int i = 0; i < slotBusy.length; i++) {
                if (slotBusy[i] == null) {
                    startTask(i);
                    break;
                }
            }
        }
    }

    public void startTask(int slot) {
        synchronized (slotBusy) {
            HttpTask task = (HttpTask) taskQueue.poll();
            if (task == null) return;
            task.setSlot(slot);
            // Each slot keeps one listener, created on first use and reused by every later task in
            // that slot.
            if (slotListeners[slot] == null) {
                createSlotListener(slot);
            }
            task.setResultListener(slotListeners[slot]);
            slotBusy[slot] = true;
            new Thread(task).start();
        }
    }


    public void createSlotListener(final int slot) {
        slotListeners[slot] = new EventListener() {
            @Override
            public void onMessage(TaskEvent msg) {
                // Only a task's result reaches this listener, once, so the slot is freed as the
                // task ends.
                releaseSlot(msg.slot);
                dispatchEvent(msg);
            }
        };
    }

    public void dispatchEvent(TaskEvent m) {
        PendingRequest request;
        synchronized (requests) {
            // The lookup is done under the lock, but onResult runs outside it; an event whose
            // request is no longer registered is dropped.
            request = (PendingRequest) requests.get(String.valueOf(m.requestId));
        }
        if (request != null) {
            request.onResult(m);
        }
    }

    public void releaseSlot(int slot) {
        synchronized (slotBusy) {
            slotBusy[slot] = null;
            // Runs on the finishing task's own thread, so the next queued task starts before the
            // earlier result is dispatched; re-entering the slotBusy monitor in startTask is
            // allowed because Java monitors are reentrant.
            startTask(slot);
        }
    }

    public void enqueue(
            String url, HttpTask.RequestMethod method, HashMap params, RequestConfig headers) {
        // The task takes the current counter, which is the id from the latest register call, so
        // the matching request must be registered just before enqueue for its result to reach it.
        HttpTask task = new HttpTask(url, method, params, nextId, headers);
        synchronized (slotBusy) {
            taskQueue.offer(task);
        }
    }
}
