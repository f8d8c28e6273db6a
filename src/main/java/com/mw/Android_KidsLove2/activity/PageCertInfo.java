/*
 * Static info screen that fills two text views with HTML-formatted string resources, rendered
 * through Html.fromHtml, under a certificate-info title; its back button (btn_left) closes it.
 */
package com.mw.Android_KidsLove2.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.ms.android.MActivity;
import com.mw.Android_KidsLove2.R;

public class PageCertInfo extends MActivity implements View.OnClickListener {

    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_left) {
            finish();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_cert_info);

        ((TextView) findViewById(R.id.text_title)).setText(R.string.certinfo);
        ((TextView) findViewById(R.id.text_cert_info_1)).setText(Html.fromHtml(getString(R.string.talkback_certinfo)));
        ((TextView) findViewById(R.id.text_cert_info_2)).setText(Html.fromHtml(getString(R.string.talkback_certinfo2)));
    }

    protected void onDestroy() {
        super.onDestroy();
    }
}
