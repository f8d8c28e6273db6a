/*
 * Settings screen for the certificate module. Two toggle buttons write 1 or 0 into ConfigMgr when
 * clicked, and a radio group sets the static EnvironmentConfig medium flags that
 * XecureSmartCertMgrUser reads when it is created. Further buttons open PKCS11PasswordChange for a
 * result and a dialog that edits the external storage path held by XCoreUtil. onCreate wires every
 * listener and then calls getConfigs to show the current state.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.crypto.ConfigMgr;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XCoreUtil;

public class XecureSmartConfig extends Activity implements RadioGroup.OnCheckedChangeListener
{
    public static final int mXecureSmartConfigID = 70300;
    private ConfigMgr       mConfigMgr;
    private ToggleButton    mVerifyCertDestroyConfigBtn;
    private ToggleButton    mConnectUsingProxyConfigBtn;
    private RadioGroup      mMediaSelectorRadioGroup;

    /**
     * OnClickListener fires only on user clicks, not on setChecked, so loading state in getConfigs
     * writes nothing back to ConfigMgr.
     */
    private void addListenerToImgBtn()
    {
        View.OnClickListener onVerifyCertDestroyConfigBtnClickListener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onVerifyCertDestroyConfigBtnClick(v);
            }
        };

        View.OnClickListener onConnectUsingProxyConfigBtnClickListener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onConnectUsingProxyBtnClick(v);
            }
        };

        mVerifyCertDestroyConfigBtn.setOnClickListener(onVerifyCertDestroyConfigBtnClickListener);
        mConnectUsingProxyConfigBtn.setOnClickListener(onConnectUsingProxyConfigBtnClickListener);
    }

    /**
     * Builds a dialog prefilled with the current external path; OK stores the edited text, and
     * Cancel leaves the path unchanged.
     */
    private void changeExternalPath()
    {
        final Dialog dialog = new Dialog(this);
        
        dialog.setContentView(R.layout.text_input_dialog);
        dialog.setTitle("SDCARD 경로를 입력하십시오");

        final TextView text = (TextView) dialog.findViewById(R.id.edittext);
        String extPath = XCoreUtil.getInstance().getExternalPath();
        
        // An empty stored path is shown as "/sdcard" so the field starts with a usable default.
        if(extPath.length() == 0)
        {
            extPath = "/sdcard";
        }
            
        text.setText(extPath);
                    
        View button = dialog.findViewById(R.id.ok_btn);
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                XCoreUtil.getInstance().setExternalPath(text.getText().toString());
                
                CertMgr cm = CertMgr.getInstance();
                // Right after storing the path, queries CertMgr's media list with 100, 0, 1 and
                // ignores the returned string.
                cm.getMediaList(100, 0, 1);
                dialog.dismiss();
            }
        });
        
        button = dialog.findViewById(R.id.cancel_btn);
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.cancel();
            }
        });
        
        dialog.show();
    }
    
    private void getConfigs()
    {
        // A toggle is checked only when its stored value is exactly 1.
        mVerifyCertDestroyConfigBtn.setChecked((mConfigMgr.getValidChkMode() == 1) ? true : false);
        mConnectUsingProxyConfigBtn.setChecked((mConfigMgr.getProxyUsage() == 1) ? true : false);
   
        // The flags are tested in this order, so if several are true the first wins; with none
        // set, no radio button is checked.
        if(EnvironmentConfig.mSDCardOnlyUse==true)
            mMediaSelectorRadioGroup.check(R.id.select_sdcard);
        else if(EnvironmentConfig.mAppDataOnlyUse==true)
            mMediaSelectorRadioGroup.check(R.id.select_appdata);
        else if(EnvironmentConfig.mSDCardAppDataUse==true)
            mMediaSelectorRadioGroup.check(R.id.select_appdata_sdcard);
    }

    private void onConnectUsingProxyBtnClick(View v)
    {
        ToggleButton button = (ToggleButton) v;

        mConfigMgr.setProxyUsage(button.isChecked() ? 1 : 0);
    }

    private void onVerifyCertDestroyConfigBtnClick(View v)
    {
        ToggleButton button = (ToggleButton) v;

        mConfigMgr.setValidChkMode(button.isChecked() ? 1 : 0);
    }

    /**
     * Launched for a result using PKCS11PasswordChange's own request id.
     */
    private void startPKCS11PasswordChangeActivity()
    {
        Intent intent = new Intent(this, PKCS11PasswordChange.class);
        startActivityForResult(intent, PKCS11PasswordChange.mPKCS11PasswordChangeID);
    }

    /**
     * Each branch makes exactly one flag true and the other two false, keeping the flags mutually
     * exclusive. The change is static and applies the next time XecureSmartCertMgrUser's onCreate
     * runs.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        if(group == mMediaSelectorRadioGroup)
        {
            if(checkedId == R.id.select_sdcard)
            {
                EnvironmentConfig.mSDCardOnlyUse = true;
                EnvironmentConfig.mAppDataOnlyUse = false;
                EnvironmentConfig.mSDCardAppDataUse = false;
            }
            else if(checkedId == R.id.select_appdata)
            {
                EnvironmentConfig.mAppDataOnlyUse = true;
                EnvironmentConfig.mSDCardOnlyUse = false;
                EnvironmentConfig.mSDCardAppDataUse = false;
            }
            else if(checkedId == R.id.select_appdata_sdcard)
            {
                EnvironmentConfig.mSDCardAppDataUse = true;
                EnvironmentConfig.mAppDataOnlyUse = false;
                EnvironmentConfig.mSDCardOnlyUse = false;
            }
        }
    }
    
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crypto_xecure_smart_config);
        mConfigMgr = new ConfigMgr();
        mVerifyCertDestroyConfigBtn = (ToggleButton) findViewById(R.id.verify_cert_destroy_config_btn);
        mConnectUsingProxyConfigBtn = (ToggleButton) findViewById(R.id.connect_using_proxy_config_btn);
        mMediaSelectorRadioGroup = (RadioGroup) findViewById(R.id.media_use_selector);
        // Registered before getConfigs, so the RadioGroup.check calls there fire onCheckedChanged
        // and rewrite the flags to the values they already hold.
        mMediaSelectorRadioGroup.setOnCheckedChangeListener(this);

        addListenerToImgBtn();
        
        
        
        View changeCertPasswordButton = findViewById(R.id.change_pkcs11_password_btn);
        
        changeCertPasswordButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startPKCS11PasswordChangeActivity();
            }        
        });

        View changeSDPathButton = findViewById(R.id.change_sdcard_path_btn);
        
       
        changeSDPathButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                changeExternalPath();
            }        
        });

        
        // Must run after all views are found; it reads both ConfigMgr values and the medium flags
        // into the UI.
        getConfigs();
    }
}
