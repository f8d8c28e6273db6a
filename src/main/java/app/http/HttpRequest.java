package app.http;

import java.io.InputStream;
import java.util.HashMap;

import parser.ResponseParser;

/**
 * One POST through TaskManager. A success (kind 0) reaches the listener with the payload parsed by
 * the parser; a parse failure becomes kind 2. Parser and listener may be set after request(), so
 * they are read only when the result arrives.
 */
public class HttpRequest implements PendingRequest {
    private int id;
    private volatile ResponseParser parser;
    private volatile EventListener listener;

    public void request(String url, HashMap<String, String> params, RequestConfig config) {
        TaskManager manager = TaskManager.getInstance();
        manager.register(this);
        manager.enqueue(url, HttpTask.RequestMethod.POST, params, config);
        manager.startFreeSlot();
    }

    public void setParser(ResponseParser parser) {
        this.parser = parser;
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public void onResult(TaskEvent event) {
        TaskManager.getInstance().unregister(this);
        if (event.kind == 0 && parser != null) {
            try {
                event.payload = parser.parse((InputStream) event.payload);
            } catch (Exception e) {
                event.kind = 2;
                event.errorMessage = String.valueOf(e.getMessage());
                event.payload = null;
            }
        }
        if (listener != null) {
            listener.onMessage(event);
        }
    }
}
