/*
 * Plain message that carries a task's result, error or progress value to a listener.
 */
package app.http;

public class TaskEvent {
    public int slot;
    public int requestId;
    public Object payload;  // InputStream or progress value
    public int kind;    // 0=success,1=error,2=exception
    public String errorMessage;

    public Object headers;

    public int extra;
}
