/*
 * A lazily created singleton that reads build-time settings from Android resources and logs each
 * value at level 3. Lookups never throw to callers. A missing boolean reads as false, a missing
 * string reads as "", and a missing string array reads as null, which getBaseUrl turns into "".
 * Each public getter maps to one resource id. Several getter names differ from the resource they
 * read, for example isVersionCheckEnabled reads needExtraInfoUpdate.
 */
package app.ars;

import android.content.Context;

import res.ArrayIds;
import res.BoolIds;
import res.ResourceIds;

import app.talrotix.web.AppLog;
import app.talrotix.web.LogBuilder;
import app.talrotix.web.TextFormatter;
import app.talrotix.web.TextUtil;

public class ConfigManager {

    /**
     * This is created on the first getInstance call and reused afterwards.
     */
    private static ConfigManager instance = null;

    private ConfigManager() {
    }

    /**
     * A missing or wrongly typed resource yields false, so every flag defaults to off.
     */
    private boolean getBooleanFromRes(Context context, int resIdBooleanValue) {
        boolean result = false;
        try {
            result = context.getResources().getBoolean(resIdBooleanValue);
        } catch (Exception ex) {
            AppLog.logException(ex);
        }

        return result;
    }

    public static ConfigManager getInstance() {

        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /**
     * Failure returns null and is logged without the exception; getBaseUrl depends on that null to
     * reach its error branch.
     */
    private String[] getStringArrayFromRes(Context context, int resIdStringArrayValue) {
        String[] result = null;

        try {
            result = context.getResources().getStringArray(resIdStringArrayValue);
        } catch (Exception ex) {
            AppLog.log(3, null, "getStringArrayFromRes result is null.");
        }

        return result;
    }

    private String getStringFromRes(Context context, int resIdStringValue) {
        String result = null;

        try {
            result = context.getResources().getString(resIdStringValue);
        } catch (Exception ex) {
            AppLog.logException(ex);
        }

        // A null result, whether from a failed lookup or otherwise, is normalised to "" so callers
        // can concatenate paths without null checks.
        if (result == null) {
            AppLog.log(3, null, "getStringFromRes result is null. change to empty value");
            result = "";
        }

        return result;
    }

    public boolean compareWithServer(Context context) {
        boolean result = getBooleanFromRes(context, BoolIds.compareWithServer);
        AppLog.log(3, null, TextUtil.appendBoolean("getCompareWithServer:", result));
        return result;
    }

    /**
     * connectionType indexes the contentServerUrlPrefix array. With a two-entry array, 1 selects
     * the second prefix. A null array, or a negative or too-large index, is caught and gives "".
     */
    public String getBaseUrl(Context context, int connectionType) {
        String result = "";
        String[] resultArr = null;

        try {
            resultArr = getStringArrayFromRes(context, ArrayIds.contentServerUrlPrefix);
            result = resultArr[connectionType];
        } catch (Exception ex) {
            // Builds one error message from the inside out: the array, its length (or "null" when
            // the array itself is missing) and connectionType.
            AppLog.log(3, null,
                    LogBuilder.logAndStart(3, null,
                    LogBuilder.logAndStart(3, null,
                    LogBuilder.logAndStart(3, null, "getContentServerUrlPrefix error", new Object[0], "array: ")
                            .append(resultArr).toString(),
                    new Object[0], "array.length: ").append(resultArr != null ? resultArr.length : "null").toString(),
                    new Object[0], "connectionType: ").append(connectionType).toString());
        }
        // The value is logged even when it is the "" fallback.
        AppLog.log(3, null, TextFormatter.format("getContentServerUrlPrefix:", result));
        return result;
    }

    public String getFetchStatPath(Context context) {
        String result = getStringFromRes(context, ResourceIds.statUriSubPath);
        AppLog.log(3, null, TextFormatter.format("getStatUriSubPath:", result));
        return result;
    }

    public String getPackageSuffix(Context context) {
        String result = getStringFromRes(context, ResourceIds.suffixPackageName);
        AppLog.log(3, null, TextFormatter.format("getSuffixPackageName:", result));
        return result;
    }

    public String getSendPath(Context context) {
        String result = getStringFromRes(context, ResourceIds.uriSubPath);
        AppLog.log(3, null, TextFormatter.format("getUriSubPath:", result));
        return result;
    }

    /**
     * This reads the addSuppressed flag addSuppressedPackageName from BoolIds, named
     * addSuffixPackageName, and defaults to false; callers would typically check it before using
     * getPackageSuffix.
     */
    public boolean hasPackageSuffix(Context context) {
        boolean result = getBooleanFromRes(context, BoolIds.addSuffixPackageName);
        AppLog.log(3, null, TextUtil.appendBoolean("isAddSuffixPackageName:", result));
        return result;
    }

    public boolean isBackButtonEnable(Context context) {
        boolean result = getBooleanFromRes(context, BoolIds.backButtonEnable);
        AppLog.log(3, null, TextUtil.appendBoolean("isBackButtonEnable:", result));
        return result;
    }

    /**
     * Reads the encryptInsertReqParams flag.
     */
    public boolean isEncryptEnabled(Context context) {
        boolean result = getBooleanFromRes(context, BoolIds.encryptInsertReqParams);
        AppLog.log(3, null, TextUtil.appendBoolean("isEncryptInsertReqParams:", result));
        return result;
    }

    public boolean isFixRotate(Context context) {
        boolean result = getBooleanFromRes(context, BoolIds.fixRotate);
        AppLog.log(3, null, TextUtil.appendBoolean("isFixRotate:", result));
        return result;
    }

    /**
     * Reads the needExtraInfoUpdate flag.
     */
    public boolean isVersionCheckEnabled(Context context) {
        boolean result = getBooleanFromRes(context, BoolIds.needExtraInfoUpdate);
        AppLog.log(3, null, TextUtil.appendBoolean("isNeedExtraInfoUpdate:", result));
        return result;
    }

}
