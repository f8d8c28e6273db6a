/*
 * Gathers the string resource ids under short names, so callers need not reference the generated R
 * class. Each field only copies an R.string id, and the text is resolved at run time through a
 * Context. The ids cover default push notification and channel texts, file chooser and download
 * messages, the SSL error dialog and URI sub-paths.
 */
package res;

import com.mw.Android_KidsLove2.R;

/**
 * String resource ids of the ARS client (res/values/talrotix.xml).
 */
public abstract class ResourceIds {
    public static final int defaultPushTitle = R.string.talrotix_default_push_title;
    public static final int defaultPushMsg = R.string.talrotix_default_push_msg;
    public static final int defaultChannelName = R.string.talrotix_default_channel_name;
    public static final int defaultChannelDesc = R.string.talrotix_default_channel_desc;
    public static final int fileChooserTitle = R.string.talrotix_file_chooser_title;
    public static final int downloadStarted = R.string.talrotix_download_started;
    /**
     * The four ids from here through sslUntrusted each name one kind of certificate error.
     */
    public static final int sslErrorMessage = R.string.talrotix_ssl_error_message;
    public static final int sslNotYetValid = R.string.talrotix_ssl_not_yet_valid;
    public static final int sslExpired = R.string.talrotix_ssl_expired;
    public static final int sslIdMismatch = R.string.talrotix_ssl_id_mismatch;
    public static final int sslUntrusted = R.string.talrotix_ssl_untrusted;
    public static final int sslErrorSuffix = R.string.talrotix_ssl_error_suffix;
    public static final int sslErrorTitle = R.string.talrotix_ssl_error_title;
    public static final int sslProceed = R.string.talrotix_ssl_proceed;
    public static final int sslCancel = R.string.talrotix_ssl_cancel;
    public static final int statUriSubPath = R.string.talrotix_stat_uri_sub_path;
    public static final int suffixPackageName = R.string.talrotix_suffix_package_name;
    public static final int uriSubPath = R.string.talrotix_uri_sub_path;
}
