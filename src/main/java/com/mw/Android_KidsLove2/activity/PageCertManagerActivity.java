/*
 * Detail screen for one certificate, built from the media id and string array that arrive as
 * intent extras. The array is wrapped in XDetailData; entries 2, 3 and 4 give the subject DN,
 * issuer and expiry shown on screen. Delete goes through a non-cancelable confirmation. For media
 * id 401 the deletion waits on a PKCS11Password activity that finds the stored callback by key;
 * otherwise it runs at once. onActivityResult turns returned result codes into an alert message.
 */
package com.mw.Android_KidsLove2.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ms.android.MActivity;
import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.crypto.ActivityData;
import com.nortevia.xecure.ui.crypto.PKCS11Password;
import com.nortevia.xecure.util.CallBack;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;

public class PageCertManagerActivity extends MActivity implements View.OnClickListener {

    private XDetailData certDetail;
    private Button deleteButton;
    /**
     * Always 0 here; passed as the second XDetailData constructor argument.
     */
    private int detailFlags = 0;
    private String expirationDate = "";
    private TextView expirationText;
    private String issuerDn = "";
    private TextView issuerText;
    private int mediaId;
    private Button passwordButton;
    /**
     * Set to 123003 when a launched activity returns cancelled.
     */
    private int resultCode = 0;
    /**
     * Common name taken from the subject DN for display; the full subjectDn is kept separately
     * because deletion matches on it.
     */
    private String commonName = "";
    private String subjectDn = "";
    private TextView subjectText;

    private void confirmDelete() {
        // setCancelable(false) means the dialog closes only through its OK or Cancel button.
        new AlertDialog.Builder(this).setTitle(R.string.xecure_smart_cert_mgr_confirm_caution).setMessage(R.string.xecure_smart_cert_mgr_confirm_window).setCancelable(false).setPositiveButton(R.string.xecure_smart_cert_mgr_confirm_ok,
                (dialog, whichButton) -> {
                    CallBack asyncCallback = new CallBack() {
                        public void onCallBack() {
                            // A result of 0 counts as success: RESULT_OK is set and the screen
                            // closes. Any other value is only logged and the screen stays open.
                            int result = CertMgr.getInstance().deleteCertificateWithSubjectDN(mediaId, 3, subjectDn);
                            Log.d("KSO", "DeleteCert result : " + result);
                            if (result == 0) {
                                setResult(RESULT_OK);
                                finish();
                            }
                        }
                    };
                    Log.d("KSO", "mMediaID : " + mediaId);
                    if (mediaId == 401) {
                        // The callback is stored under its hashCode string, and that same string
                        // goes in the "callback" extra, so PKCS11Password can look it up and run
                        // the deletion later.
                        ActivityData.parameters.put(String.valueOf(asyncCallback.hashCode()), asyncCallback);
                        Intent intent = new Intent(PageCertManagerActivity.this, PKCS11Password.class);
                        intent.putExtra("callback", String.valueOf(asyncCallback.hashCode()));
                        startActivityForResult(intent, 90000);
                        return;
                    }
                    // For any media id other than 401 the deletion runs at once, on the UI thread,
                    // inside the dialog's click handler.
                    asyncCallback.onCallBack();
                }).setNegativeButton(R.string.xecure_smart_cert_mgr_confirm_cancel,
                (dialog, whichButton) -> dialog.cancel()).show();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String message;
        // A null data intent gives -1, so only an explicit extra of 1 counts as a password-change
        // success.
        int subResult = data != null ? data.getIntExtra("xecure_smart_cert_mgr_result_key", -1) : -1;

        // Order matters. Result 2 means failure, RESULT_CANCELED means canceled, and then a
        // sub-result of 1 means success even when the code is not RESULT_OK. Any other non-OK code
        // shows nothing. For example, RESULT_OK with sub-result 0 shows the plain request-ok
        // message.
        if (2 == resultCode) {
            message = getString(R.string.requested_task_fail);
        } else if (RESULT_CANCELED == resultCode) {
            message = getString(R.string.requested_task_canceled);
            this.resultCode = 123003;
        } else if (subResult == 1) {
            message = getString(R.string.xecure_smart_cert_mgr_change_password_success);
        } else if (RESULT_OK != resultCode) {
            return;
        } else {
            message = getString(R.string.xecure_smart_cert_mgr_request_ok);
        }
        if (message.length() > 0) {
            new AlertDialog.Builder(this).setTitle(getString(R.string.alert)).setPositiveButton(getString(R.string.talkback_confirm), null).setMessage(message).show();
        }
    }

    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.btn_left) {
            finish();
        } else if (id == R.id.btn_cert_delete) {
            confirmDelete();
        } else if (id == R.id.btn_cert_password_change) {
            Intent intent = new Intent(this, PageCertPasswordChange.class);
            intent.putExtra("xecure_smart_changepw_media_id_key", this.mediaId);
            // The media id and the unchanged detail array go on under the same extra keys this
            // screen was started with.
            intent.putExtra("xecure_smart_changepw_data_key", this.certDetail.getValueArray());
            startActivity(intent);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_cert_manager);

        ((TextView) findViewById(R.id.text_title)).setText(R.string.talkback_cert_detail_info);

        this.subjectText = (TextView) findViewById(R.id.subject_rdn);
        this.issuerText = (TextView) findViewById(R.id.issuer_rdn);
        this.expirationText = (TextView) findViewById(R.id.expiration_date);
        this.deleteButton = (Button) findViewById(R.id.btn_cert_delete);
        this.passwordButton = (Button) findViewById(R.id.btn_cert_password_change);
        this.deleteButton.setOnClickListener(this);
        this.passwordButton.setOnClickListener(this);
        // Defaults to -1 when the extra is absent, which never matches the 401 branch in
        // confirmDelete.
        this.mediaId = getIntent().getIntExtra("xecure_smart_changepw_media_id_key", -1);
        this.certDetail = new XDetailData(getIntent().getStringArrayExtra("xecure_smart_changepw_data_key"), this.detailFlags);
        // Index 2 holds the subject DN; the screen shows only its common name, while the full DN
        // is kept for deletion.
        this.subjectDn = this.certDetail.getValue(2);
        this.commonName = XUtil.getCNFromRDN(this.certDetail.getValue(2));
        this.issuerDn = this.certDetail.getValue(3);
        this.expirationDate = this.certDetail.getValue(4);
        this.subjectText.setText(this.commonName);
        this.issuerText.setText(this.issuerDn);
        this.expirationText.setText(this.expirationDate);
    }
}
