/*
 * Gathers the boolean flag resource ids under short names. Each field only copies an R.bool id;
 * the flag values themselves are read at run time, for example through Resources.getBoolean.
 */
package res;

import com.mw.Android_KidsLove2.R;

/**
 * Boolean resource ids of the ARS client settings (res/values/talrotix.xml).
 */
public abstract class BoolIds {
    public static final int compareWithServer = R.bool.talrotix_compare_with_server;
    public static final int addSuffixPackageName = R.bool.talrotix_add_suffix_package_name;
    public static final int backButtonEnable = R.bool.talrotix_back_button_enable;
    public static final int encryptInsertReqParams = R.bool.talrotix_encrypt_insert_req_params;
    public static final int fixRotate = R.bool.talrotix_fix_rotate;
    public static final int needExtraInfoUpdate = R.bool.talrotix_need_extra_info_update;
}
