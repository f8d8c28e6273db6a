package app.http;

/**
 * A request registered with TaskManager; its result arrives through onResult by id.
 */
public interface PendingRequest {
    public int getId();

    public void setId(int id);

    public void onResult(TaskEvent event);
}
