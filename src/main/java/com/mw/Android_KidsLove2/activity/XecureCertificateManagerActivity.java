/*
 * Lists the certificates held in the selected certificate media and opens a management screen for
 * whichever one is tapped. onCreate picks the media id from the EnvironmentConfig flags and,
 * unless mSDCardAppDataUse is set, calls setUserCertItems. That method asks CertMgr for media ids,
 * fetches each one's certificate tree and parses it into XDetailData rows kept in certItems and
 * shown through the list adapter. A tapped row goes to PageCertManagerActivity, and a RESULT_OK
 * reply rebuilds the list; finish also closes the blocker activity taken from the launching
 * intent.
 */
package com.mw.Android_KidsLove2.activity;

import com.nortevia.xecure.util.XDetailDataRowAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ms.android.MListActivity;
import com.mw.Android_KidsLove2.R;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * @brief 인증서 관리에 대한 Activity
 */
public class XecureCertificateManagerActivity extends MListActivity implements View.OnClickListener {

    /**
     * Rows in the same order as the adapter, so a clicked position indexes straight into this
     * list; it stays null when mSDCardAppDataUse skips loading.
     */
    private ArrayList certItems = null;
    private BlockerActivityResult blockerResult= null;

    /**
     * Starts at the default media id; onCreate may replace it before the list is built.
     */
    private int mediaId = XecureSmart.mDefaultMediaID;  // 인증서 저장소 아이디


    private void readMainActivityClass() {
        Class<?> cls = EnvironmentConfig.mMainActivityClass;
    }

    /**
     * 등록된 인증서 항목을 출력한다.
     */
    private void setUserCertItems(int mediaId) {
        // A new list on every call, so reloading replaces the rows instead of appending
        // duplicates.
        certItems = new ArrayList();

        CertMgr certMgr = CertMgr.getInstance();


        // The media list is queried with mediaId - 1 and split on tabs and newlines; each token
        // must be an integer or parseInt throws, and an empty result leaves the list empty.
        String mediaList = certMgr.getMediaList(mediaId - 1, 1, 1);
        StringTokenizer tokenizer = new StringTokenizer(mediaList, "\t\n");

        while( tokenizer.hasMoreTokens() ) {
            int signmediaId = Integer.parseInt(tokenizer.nextToken());

            String certTree = certMgr.getCertTree(signmediaId, 2, 0, 5, "", null);
            // Rows from every returned media are appended to the single list, in token order.
            certItems.addAll(XDetailDataParser.parse(certTree, 3, signmediaId));
        }

        setListAdapter(new XDetailDataRowAdapter(this, certItems, true));
    }

    /**
     * @brief 등록된 인증서 항목을 재로드한다
     */
    public void reloadCertItems() {
        setUserCertItems(mediaId);
    }

    @Override
    public void finish() {
        // The blocker activity recorded in onCreate is finished before this activity itself
        // finishes.
        BlockerActivityUtil.finishBlockerActivity(blockerResult);

        super.finish();
    }

    /**
     * 다른 Activity로부터 전달 받은 결과값을 처리한다
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("DEV", "requestCode === " + requestCode);
        Log.d("DEV", "resultCode === " + resultCode);
        // Only RESULT_OK reloads; a cancelled management screen leaves the current list in place.
        if( resultCode == RESULT_OK ) {
            reloadCertItems();
        }
    }

    @Override
    public void onBackPressed() {

        // Routes back through this class's finish so the blocker activity is closed as well.
        finish();
    }


    /**
     * @brief activity를 생성하고 화면에 나타난다
     * <p> 화면 제목을 설정한다 </p>
     * <p> 설정에 따라 인증서 저장소 아이디를 정한다 </p>
     * <p> SDCardAppDataUse 값이 아닌 경우 인증서 리스트를 화면에 보여준다 </p>
     *
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.page_cert_list);


        ((TextView) this.findViewById(R.id.text_title)).setText(R.string.certmanager);

        blockerResult = BlockerActivityUtil.getParam(this, getIntent());

        // mSDCardOnlyUse is checked first, so when both flags are set the id becomes 101.
        if( EnvironmentConfig.mSDCardOnlyUse ){
            mediaId = 101;
        } else if( EnvironmentConfig.mAppDataOnlyUse ){
            mediaId = 1401;
        }

        readMainActivityClass();


        if( !EnvironmentConfig.mSDCardAppDataUse ) {
            setUserCertItems(mediaId);
        }
    }

    /**
     * 리스트 항목을 선택 했을시 처리한다
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        XDetailData xData = (XDetailData) certItems.get(position);

        Intent certmanagerIntent = new Intent(this, PageCertManagerActivity.class);
        certmanagerIntent.putExtra("xecure_smart_changepw_media_id_key", mediaId);
        certmanagerIntent.putExtra("xecure_smart_changepw_data_key", xData.getValueArray());

        // Request code 0; the reply arrives in onActivityResult, which reloads on success.
        startActivityForResult(certmanagerIntent, 0);
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);

        if( v.getId() == R.id.btn_left ) {
            finish();
        }
    }
}
