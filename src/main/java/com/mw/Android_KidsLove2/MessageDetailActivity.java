/*
 * Shows the full text of a message and, when one is supplied, an image attachment decoded from
 * Base64; both come from the launching intent's detailMessage and detailAttach extras. With an
 * attachment, the image and the text appear in the first scroll area. Without one, that area is
 * hidden and the text goes into the second. The close button finishes the activity.
 */
package com.mw.Android_KidsLove2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.iharder.Base64;

import java.io.IOException;

public class MessageDetailActivity extends Activity implements View.OnClickListener{
	
	private final static String LOG_TAG = MessageDetailActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_detail);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The literal text "null" is treated the same as a missing attachment extra.
			if(extras.getString("detailAttach") != null && !"null".equals(extras.getString("detailAttach"))) {
				ImageView img = (ImageView) findViewById(R.id.img_detail_message);
				img.setVisibility(View.VISIBLE);
				// An attachment that cannot be decoded gives a null bitmap, which leaves the image
				// view visible but empty.
				img.setImageBitmap(decodeAttachment(extras.getString("detailAttach")));
				
				TextView msg = (TextView) findViewById(R.id.txt_detail_message);
				msg.setText(extras.getString("detailMessage"));
			} else {
				 findViewById(R.id.txt_detail_message).setVisibility(View.GONE);
				 findViewById(R.id.scroll_detail_message).setVisibility(View.GONE);
				 findViewById(R.id.scroll_detail_message_2).setVisibility(View.VISIBLE);

				 TextView msg_2 = (TextView) findViewById(R.id.txt_detail_message_2);
				 msg_2.setVisibility(View.VISIBLE);
				 msg_2.setText(extras.getString("detailMessage"));
			}
			// When the intent has no extras, the close button gets no listener.
			findViewById(R.id.btn_close_detail_message).setOnClickListener(this);
		}
	}

	/**
	 * Returns null when the input is null, when Base64 decoding fails (the error is logged), or
	 * when BitmapFactory cannot decode the bytes as an image.
	 */
	private Bitmap decodeAttachment(String attachment){
		byte[] buffer = null;
		if(attachment != null){
			try {
				buffer = Base64.decode(attachment);
			} catch (IOException ex){
				Log.e(LOG_TAG,ex.toString());
			}
		}
		
		Bitmap bmp = null;
		
		if(buffer != null){
			bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
		}
		
		return bmp;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void onClick(View v) {
		if(v.getId() == R.id.btn_close_detail_message) {
			finish();
		}
	}
}
