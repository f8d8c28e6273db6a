/*
 * Reads the call state and the line-1 phone number from TelephonyManager, returning false or an
 * empty string when the read throws, and normalises numbers to domestic digits.
 */
package app.talrotix.web;

import android.content.Context;
import android.telephony.TelephonyManager;

public abstract class CallState {

    /**
     * 통화 중(벨이 울리거나 통화 연결)이면 true. 권한이 없으면 false.
     */
    public static boolean isCalling(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Both ringing and off-hook count, since only IDLE gives false.
            return tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        } catch (Exception e) {
            AppLog.logException(e);
            return false;
        }
    }

    /**
     * 단말의 전화번호. 읽을 수 없으면 "".
     */
    public static String readPhoneNumber(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String number = tm.getLine1Number();
            return number == null ? "" : number;
        } catch (Exception e) {
            AppLog.logException(e);
            return "";
        }
    }

    /**
     * 숫자만 남기고 국가번호 82 는 0 으로 바꾼다. (+82 10-1234-5678 -> 01012345678)
     */
    public static String formatPhoneNumber(String phoneNumber) {
        if (phoneNumber == null) {
            return "";
        }
        String digits = phoneNumber.replaceAll("[^0-9]", "");
        // Applied after stripping, so '+82 (10) 555' becomes 8210555 and then 010555; a number
        // that starts with 0 is left alone.
        if (digits.startsWith("82")) {
            digits = "0" + digits.substring(2);
        }
        return digits;
    }
}
