package app.auth;

/**
 * Signals a record layer protocol error.
 */
public class RecordException extends Exception {
    /**
     * Detail text (not used).
     */
    private String detail = "";

    /**
     * Construct a RecordException with an error number as its message
     * @param whatever the error number
     */
    public RecordException(int whatever) {
        super(Integer.toString(whatever));
    }

    /**
     * Construct a RecordException with a detailed error message
     * @param msg the error message
     */
    public RecordException(String msg) {
        super(msg);
    }
}
