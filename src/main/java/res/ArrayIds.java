package res;

import com.mw.Android_KidsLove2.R;

/**
 * Array resource ids of the ARS client settings (res/values/talrotix.xml).
 */
public abstract class ArrayIds {
    public static final int contentServerUrlPrefix = R.array.talrotix_content_server_url_prefix;
}
