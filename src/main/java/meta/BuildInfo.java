package meta;

import java.util.Date;

/**
 * Build stamp of the ARS client library.
 */
public abstract class BuildInfo {
    public static final Date date = new Date(1797552000000L);
}
