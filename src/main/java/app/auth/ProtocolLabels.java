package app.auth;

/**
 * <code>ProtocolLabels</code> is a container class for the protocol label string.
 */
public abstract class ProtocolLabels {
    /**
     * The protocol label
     */
	public static String label;
}
