/*
 * Dialog-style screen for picking one of several accounts. onCreate builds one table row per entry
 * from pipe-separated "mbrid" and "arname" extras, limited by the "idCnt" count, and each row gets
 * its own RadioGroup holding a single button. Because the groups are separate, onClick clears the
 * other checked groups itself so that only one row stays selected. The register button returns the
 * chosen row's mbrid together with the unchanged "aResult" extra through setResult with RESULT_OK.
 */
package com.mw.Android_KidsLove2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

public class LoginPopActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Parallel arrays of length cnt; index i is both the row and the view id given to that row's
	 * group and button.
	 */
	private RadioGroup[] aRadioGroup = null;
	private RadioButton[] aChild = null;
	private int cnt = 0;
	/**
	 * Passed back in the result exactly as it arrived.
	 */
	private String aResult = null;
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		// The result holds the tag, which is the mbrid, of a row whose group has a checked button.
		if(id == R.id.btn_popReg){
			for(int i=0; i<cnt; i++){
				if(aRadioGroup[i].getCheckedRadioButtonId() >= 0){
					
					String selectId = String.valueOf(aChild[i].getTag());
					Log.i("dialogPop", "tag : " + selectId);
					
					Intent intentResult = new Intent();
					intentResult.putExtra("selectId", selectId);
					intentResult.putExtra("aResult", aResult);
					
					setResult(RESULT_OK, intentResult);
					finish();
				}
			}
		}else{
			
			// A radio click clears every other checked group; for example, with row 0 checked,
			// clicking the button with id 2 clears group 0 and keeps group 2, because each group
			// and its button share the id i.
			for(int i=0; i<cnt; i++){
				Log.i("dialogPop", "i : " + i);
				Log.i("dialogPop", "getCheckedRadioButtonId : " + aRadioGroup[i].getCheckedRadioButtonId());
				
				if(aRadioGroup[i].getCheckedRadioButtonId() != v.getId() && aRadioGroup[i].getCheckedRadioButtonId() >= 0){
					((RadioButton)aRadioGroup[i].getChildAt(0)).setChecked(false);
					aRadioGroup[i].clearCheck();
				}
			}
			
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup_dialog);
		
		TableLayout lt = (TableLayout)findViewById(R.id.loginTable);
		
		// Zero width with weights 1, 2 and 3 splits each row's width as 1/6 for the radio, 2/6 for
		// the mbrid text and 3/6 for the arname text.
		LayoutParams Lparam = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
		LayoutParams Lparam2 = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2f);
		LayoutParams Lparam3 = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 3f);
		
		Bundle bundle = getIntent().getExtras();
		// idCnt must be a number, or parseInt throws; both lists must have at least cnt
		// pipe-separated parts, or the indexing in the loop below goes out of bounds.
		cnt = Integer.parseInt(bundle.getString("idCnt"));
		String mbridList = bundle.getString("mbrid");
		String arnameList = bundle.getString("arname");
		aResult = bundle.getString("aResult");
		Log.i("dialogPop","mbrid : " + mbridList);
		Log.i("dialogPop","arname : " + arnameList);
		Log.i("dialogPop","cnt : " + cnt);
		
		// split takes a regular expression, so the pipe has to be escaped; for example "a|b" gives
		// ["a","b"].
		String[] mbrid = mbridList.split("\\|");
		String[] arname = arnameList.split("\\|");
		Log.i("dialogPop","mbridArray length : " + mbrid.length);
		Log.i("dialogPop","arnameArray length : " + arname.length);
		
		aRadioGroup = new RadioGroup[cnt];
		aChild = new RadioButton[cnt];
		
		for(int i=0; i<cnt; i++){
			TableRow row = new TableRow(this);
			row.setLayoutParams(new ViewGroup.LayoutParams(
		        ViewGroup.LayoutParams.MATCH_PARENT,
		        ViewGroup.LayoutParams.WRAP_CONTENT
			));
			row.setVerticalGravity(Gravity.CENTER);
			
			aChild[i] = new RadioButton(this);
			aRadioGroup[i] = new RadioGroup(this);
			
			aChild[i].setOnClickListener(this);
			
			// The index is used as the id for both the group and its button, and onClick compares
			// against these ids.
			aRadioGroup[i].setId(i);
			aRadioGroup[i].setPadding(10, 0, 0, 0);
			aRadioGroup[i].setLayoutParams(Lparam);
			
			aChild[i].setId(i);
			// The tag holds the mbrid that the register button sends back.
			aChild[i].setTag(mbrid[i]);
			aRadioGroup[i].addView(aChild[i]);
			row.addView(aRadioGroup[i]);
			
			TextView name = new TextView(this);
			name.setText(mbrid[i]);
			name.setLayoutParams(Lparam2);
			name.setPadding(5, 0, 0, 0);
			row.addView(name);
			
			TextView ID = new TextView(this);
			ID.setText(arname[i]);
			ID.setLayoutParams(Lparam3);
			ID.setPadding(5, 0, 0, 0);
			row.addView(ID);
			lt.addView(row);
		}
		
		// The register button is the only view handled by the first branch of onClick; row buttons
		// get the same listener in the loop above.
		Button btn = (Button)findViewById(R.id.btn_popReg);
		btn.setOnClickListener(this);
	}
	
}
