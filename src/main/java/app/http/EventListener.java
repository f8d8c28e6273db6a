/*
 * Callback through which a task hands each TaskEvent, whether a result or a progress step, to its
 * receiver.
 */
package app.http;

public interface EventListener {
    public void onMessage(final TaskEvent msg);
}
