/*
 * Shows the settings screen: the logged-in ID, a push-alert checkbox and buttons that open the
 * login, account or certificate screens for a result with request code 0. The checkbox state is
 * persisted as the text "true" or "false" under alramCheck in the "setup" preferences. The
 * checkbox is enabled, and its listeners attached, only while isLoginSuccess or isLoggedIn is set.
 * onActivityResult refreshes the ID and checkbox, maps child result codes to finishing or
 * forwarding a result, and on code 6 from Page_login asks once about push alerts.
 */
package com.mw.Android_KidsLove2.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ms.android.MActivity;
import com.mw.Android_KidsLove2.R;

public class Page_setup extends MActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {


   public CheckBox alramCheckBox;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_setup);
        ((TextView) findViewById(R.id.text_title)).setText(R.string.talkback_setting);

        findViewById(R.id.btn_left).setBackgroundResource(R.drawable.btn_menu);
        findViewById(R.id.btn_idSetting).setOnClickListener(this);
        findViewById(R.id.btn_idCert).setOnClickListener(this);

        alramCheckBox = (CheckBox) findViewById(R.id.alramCheckBtn);
        SharedPreferences loadPref = getSharedPreferences("setup", 0);
        // The value is stored as a string, so anything except "true" (case ignored) reads as
        // unchecked.
        if(Boolean.parseBoolean(loadPref.getString("alramCheck", "false"))){
          alramCheckBox.setChecked(true);
        }else{
         alramCheckBox.setChecked(false);
        }

        // Listeners are attached only when logged in. loadSettings below sets the same stored
        // value again, so it does not trigger onCheckedChanged.
        if(!Android_KidsLove2Activity.isLoginSuccess&&!Android_KidsLove2Activity.isLoggedIn) {
           alramCheckBox.setEnabled(false);
        }else{
           alramCheckBox.setEnabled(true);
            alramCheckBox.setOnCheckedChangeListener(this);
            alramCheckBox.setOnClickListener(this);
        }
        loadSettings();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1) {
            Settings.Secure.getString(getContentResolver(), "location_providers_allowed");
        }

        // Request code 0 covers all three screens started from onClick. The ID shown prefers
        // memberId after a certificate login and otherwise falls back to the stored id.
        if(requestCode == 0) {
            SharedPreferences loadPref = getSharedPreferences("setup", 0);

            if ( Android_KidsLove2Activity.isLoginSuccess || Android_KidsLove2Activity.isLoggedIn) {
                Log.d(TAG, "idddd:" +loadPref.getString("id",null));
                if (Android_KidsLove2Activity.isLoginSuccess) {
                    ((TextView) findViewById(R.id.txt_login_id)).setText(Android_KidsLove2Activity.memberId);
                } else {
                    ((TextView) findViewById(R.id.txt_login_id)).setText(loadPref.getString("id",null));
                }
                alramCheckBox.setChecked(Boolean.parseBoolean(loadPref.getString("alramCheck", "false")));
            }
        }


        // Child result codes are forwarded: 3 becomes 1 and 4 becomes 2 for this activity's
        // caller, and 1 just closes.
        if (resultCode == 1) {
            finish();
        } else if (resultCode == 3) {
            setResult(1);
            finish();
        } else if (resultCode == 4) {
            setResult(2);
            finish();
        } else if (resultCode == 6 || resultCode == 2) {
            // After a certificate login memberId is shown; otherwise loginType is shown, which
            // saveLoginState sets to the typed ID.
            String s = Android_KidsLove2Activity.isLoginSuccess ? Android_KidsLove2Activity.memberId : Android_KidsLove2Activity.loginType;
            ((TextView) findViewById(R.id.txt_login_id)).setText(s);

            if (resultCode == 6) {
                SharedPreferences loadPref = getSharedPreferences("setup", 0);
                // isFirst defaults to true and is cleared right after the dialog is shown, so the
                // question appears only once for these preferences, whatever the answer.
                // Confirming checks the box, and the listener attached below then stores "true".
                if (loadPref.getBoolean("isFirst", true)) {
                    new AlertDialog.Builder(this).setTitle("알림").setMessage("Push 알림메시지를 받으시겠습니까?")
                            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    alramCheckBox.setChecked(true);
                                }
                            })
                            .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            }).show();

                    SharedPreferences.Editor edit = loadPref.edit();
                    edit.putBoolean("isFirst", false);
                    edit.commit();
                }
            }

        }else if (resultCode == 7) { //logoff
            ((TextView) findViewById(R.id.txt_login_id)).setText("");
        }


        // Repeated from onCreate because the child screen may have changed the login state.
        // setOnCheckedChangeListener replaces any earlier listener, so repeating it does not
        // duplicate calls.
        if (!Android_KidsLove2Activity.isLoginSuccess && !Android_KidsLove2Activity.isLoggedIn) {
            alramCheckBox.setEnabled(false);
        } else {
            alramCheckBox.setEnabled(true);
            alramCheckBox.setOnCheckedChangeListener(this);
            alramCheckBox.setOnClickListener(this);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        int id = v.getId();
        if (id == R.id.btn_left) {
            finish();
        } else if (id == R.id.btn_idSetting) {
            Log.d("TAG", "isLogin:" + Android_KidsLove2Activity.isLoggedIn);
            if (!Android_KidsLove2Activity.isLoggedIn && !Android_KidsLove2Activity.isLoginSuccess) {
                startActivityForResult(new Intent(this, Page_login.class), 0);
            } else {
                startActivityForResult(new Intent(this, Page_account.class), 0);
            }
        } else if (id == R.id.btn_idCert) {
            startActivityForResult(new Intent(this, PageCert.class), 0);
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        SharedPreferences loadPref = getSharedPreferences("setup", 0);
        SharedPreferences.Editor edit = loadPref.edit();

        String alramCheckValue = loadPref.getString("alramCheck","false");

        if (compoundButton.getId() == R.id.alramCheckBtn) {
            edit.putString("alramCheck", String.valueOf(alramCheckBox.isChecked()));
            if("false".equals(alramCheckValue) && alramCheckBox.isChecked()){


            }else if("true".equals(alramCheckValue) && alramCheckBox.isChecked()){


            }
        }
        edit.commit();
    }

    /**
     * Refreshes the checkbox and ID label from preferences. The ID prefers memberId after a
     * certificate login; with no stored id the label receives null and shows empty text.
     */
    public void loadSettings() {
        SharedPreferences loadPref = getSharedPreferences("setup", 0);

        alramCheckBox.setChecked(Boolean.parseBoolean(loadPref.getString("alramCheck", "false")));

           Boolean.parseBoolean(loadPref.getString("autoLogin", "false"));


        if (Android_KidsLove2Activity.isLoginSuccess ) {
            ((TextView) findViewById(R.id.txt_login_id)).setText(Android_KidsLove2Activity.memberId);
        } else {
            ((TextView) findViewById(R.id.txt_login_id)).setText(loadPref.getString("id", null));
        }

    }
}
