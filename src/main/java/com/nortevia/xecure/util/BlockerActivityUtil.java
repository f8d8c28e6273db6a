package com.nortevia.xecure.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * 작업 스레드에서 액티비티를 띄우고, 그 액티비티가 끝날 때까지 기다려 결과를 돌려준다.
 * 메인 스레드에서 호출하면 안 된다.
 */
public class BlockerActivityUtil {
	private static final String BLOCKER_ID_KEY = "blocker_activity_id_key";
	private static final HashMap<Long, BlockerActivityResult> mResults = new HashMap<Long, BlockerActivityResult>();
	private static long mNextId = 1;

	/**
	 * 액티비티 실행 후 종료될 때까지 대기
	 * @param c - 컨텍스트 (액티비티가 아니면 새 태스크로 띄운다)
	 * @param intent - 띄울 액티비티
	 * @return 액티비티가 설정한 결과
	 */
	public static BlockerActivityResult startBlockerActivity(final Context c, final Intent intent) {
		BlockerActivityResult result = new BlockerActivityResult();
		synchronized (mResults) {
			long id = mNextId++;
			mResults.put(id, result);
			intent.putExtra(BLOCKER_ID_KEY, id);
		}
		if (!(c instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				c.startActivity(intent);
			}
		});
		result.waitForFinish();
		return result;
	}

	/**
	 * 실행된 액티비티에서 자신의 결과 객체 획득
	 * @return BlockerActivityUtil 로 실행되지 않았으면 null
	 */
	public static BlockerActivityResult getParam(Activity activity, Intent intent) {
		if (intent == null) return null;
		synchronized (mResults) {
			return mResults.get(intent.getLongExtra(BLOCKER_ID_KEY, -1));
		}
	}

	/**
	 * 액티비티 종료 시 호출: 대기 중인 호출자를 깨운다
	 */
	public static void finishBlockerActivity(BlockerActivityResult result) {
		if (result == null) return;
		synchronized (mResults) {
			mResults.values().remove(result);
		}
		result.finish();
	}
}
