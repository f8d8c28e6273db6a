/*
 * Contract for adding PendingRequests to, and removing them from, the table that results are
 * routed through.
 */
package app.http;

public abstract interface TaskRegistry {
    public abstract void unregister(PendingRequest request);

    public abstract void register(PendingRequest request);
}
