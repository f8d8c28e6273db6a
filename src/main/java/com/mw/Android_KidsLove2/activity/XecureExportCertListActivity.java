/*
 * Lists the certificates in the selected media so one can be chosen for export. onCreate picks the
 * media id from the EnvironmentConfig flags and, unless mSDCardAppDataUse is set, builds certItems
 * from every media id CertMgr returns. Tapping a row starts XecureExportCertPasswordConfirm with
 * that row's values and the media id. The child is started without a result, so this list is never
 * reloaded.
 */
package com.mw.Android_KidsLove2.activity;

import com.nortevia.xecure.util.XDetailDataRowAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ms.android.MListActivity;
import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class XecureExportCertListActivity extends MListActivity implements View.OnClickListener {

    /**
     * Parsed rows aligned with the adapter positions; stays null when loading is skipped.
     */
    private ArrayList certItems = null;
    private int mediaId = XecureSmart.mDefaultMediaID;  // 인증서 저장소 아이디

    /**
     * 등록된 인증서 항목을 출력한다.
     */
    private void setUserCertItems(int mediaId) {
        // Rebuilt from scratch on each call, so repeated calls do not duplicate rows.
        certItems = new ArrayList();

        CertMgr certMgr = CertMgr.getInstance();


        // Tab- and newline-separated media ids; each token goes through parseInt, and an empty
        // result gives an empty list.
        String mediaList = certMgr.getMediaList(mediaId - 1, 1, 1);
        StringTokenizer tokenizer = new StringTokenizer(mediaList, "\t\n");

        while( tokenizer.hasMoreTokens() ) {
            int signmediaId = Integer.parseInt(tokenizer.nextToken());

            String certTree = certMgr.getCertTree(signmediaId, 2, 0, 5, "", null);
            certItems.addAll(XDetailDataParser.parse(certTree, 3, signmediaId));
        }

        setListAdapter(new XDetailDataRowAdapter(this, certItems, true));
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);

        if( v.getId() == R.id.btn_left ) {
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.page_cert_list);


        ((TextView) this.findViewById(R.id.text_title)).setText(R.string.talkback_sendcert);


        // The SD-card flag wins when both only-use flags are set.
        if( EnvironmentConfig.mSDCardOnlyUse ){
            mediaId = 101;
        } else if( EnvironmentConfig.mAppDataOnlyUse ){
            mediaId = 1401;
        }



        if( !EnvironmentConfig.mSDCardAppDataUse ) {
            setUserCertItems(mediaId);
        }
    }


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);



        // The position indexes certItems directly because the adapter was built from the same
        // list.
        XDetailData data = (XDetailData)certItems.get(position);

        Intent nIntent = new Intent(this, XecureExportCertPasswordConfirm.class);
        // These two keys are the ones the password screen reads back in its onCreate.
        nIntent.putExtra("sign_cert_password_media_id_key", mediaId);
        nIntent.putExtra("sign_cert_password_selected_cert_data_key", data.getValueArray());
        startActivity(nIntent);
    }
}
