package app.auth;

/**
 * <code>ProtocolLabels</code> is a container class for the native library path.
 */
public abstract class ProtocolLabels {
    /**
     * Full path of the native library; null or empty loads it by name
     */
	public static String libraryPath;
}
