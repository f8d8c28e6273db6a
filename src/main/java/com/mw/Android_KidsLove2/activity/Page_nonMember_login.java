/*
 * Shows the non-member login choice screen and routes each button. Back closes it, the ID button
 * opens Page_login, the certificate button starts certificate entry through the main activity, and
 * sign-up loads the join page in the main activity's web view. Each routing branch finishes the
 * top of the activity stack first and then finishes this screen.
 */
package com.mw.Android_KidsLove2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ms.android.MActivity;
import com.mw.Android_KidsLove2.R;

public class Page_nonMember_login extends MActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_nonmember_login);
        ((TextView)findViewById(R.id.text_title)).setText(R.string.talkback_login);


    }
    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.btn_left) {
            finish();
        } else if (id == R.id.btn_id_login) {
            com.ms.android.ActivityStack.getInstance().finishTop();
            startActivity(new Intent(this, Page_login.class));
            finish();
        } else if (id == R.id.btn_cert_login) {
            com.ms.android.ActivityStack.getInstance().finishTop();

            Android_KidsLove2Activity.getInstance().certPasswordType = 1000;
            Android_KidsLove2Activity.getInstance().loginCertEntry();
            this.finish();
        } else if (id == R.id.btn_regist) {
            com.ms.android.ActivityStack.getInstance().finishTop();
            Android_KidsLove2Activity.getInstance().loadWebView("https://mcis.childcare.go.kr//member/memberJoin.do", true); //회원가입
            finish();
        }
    }
}
