/*
 * Builds a randomized on-screen keypad of 6 rows by 11 columns that shows either letters and
 * numbers or numbers and symbols, and sends each key press to XKKeypadInterface instead of typing
 * characters. The required call order is: the setters for the edit text and core wrapper, then
 * initKeypad, which sizes and creates the row layouts and buttons; then makeXKKeypadIndex, which
 * fills a 95-entry index table and assigns values to the buttons; then setXKKeypadButtonImage and
 * setXKKeypad. mSymbolMode and mShiftMode are shared by every image and listener method and select
 * which key values and bitmaps are drawn. Refresh rebuilds the table, so key positions and blank
 * keys change on every refresh.
 */
package com.nortevia.xecurekeypad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class XKQwertySymbolKeypad {
	/**
	 * Positions in the base grid, each shifted by mAddSymbolCount. With the offset of 11, shift is
	 * grid cell 44 (the first cell of row 4), delete is 54, refresh 55, symbol 56 and complete 58.
	 * The space key is element 53 of mXKKeyList but occupies cell 57.
	 */
	private final int QWERTY_KEYPAD_SHIFT_INDEX				= 33;
	private final int QWERTY_KEYPAD_SPACE_INDEX				= 42;
	private final int QWERTY_KEYPAD_DELETE_INDEX			= 43;
	private final int QWERTY_KEYPAD_REFRESH_INDEX			= 44;
	private final int QWERTY_KEYPAD_SYMBOL_INDEX			= 45;
	private final int QWERTY_KEYPAD_COMPLETE_INDEX			= 47;
	private final int QWERTY_KEYPAD_FUNCTION_KEY_COUNT		= 6;
	
	private final int QWERTY_KEYPAD_NUMBER_KEY_COUNT		= 10;
	private final int QWERTY_KEYPAD_QWERTY_KEY_COUNT		= 26;
	private final int QWERTY_KEYPAD_SYMBOL_KEY_COUNT		= 32;

	private final int QWERTY_KEYPAD_NUMBER_BLANK_COUNT		= 1;
	private final int QWERTY_KEYPAD_QWERTY_BLANK_COUNT		= 5;
	private final int QWERTY_KEYPAD_SYMBOL_FIRST_LINE_BLANK_COUNT	= 1;
	private final int QWERTY_KEYPAD_SYMBOL_SECOND_LINE_BLANK_COUNT	= 3;
	private final int QWERTY_KEYPAD_SYMBOL_THIRD_LINE_BLANK_COUNT	= 3;
	private final int QWERTY_KEYPAD_SYMBOL_FOURTH_LINE_BLANK_COUNT	= 3;
	private final int QWERTY_KEYPAD_SYMBOL_BLANK_COUNT		= 10;
	private final int QWERTY_KEYPAD_KEY_COUNT				= 36;	// 0 ~ 9, A ~ Z
	private final int QWERTY_KEYPAD_BLANK_COUNT				= 6;	
	
	/**
	 * The view type comes from the edit text. Type 1 mirrors input as '*' in mDummyEditText and
	 * wires the cancel button. Type 3 keeps the activity open when complete is pressed.
	 */
	private int 				mXKViewType						= 0; 
	private int					mKeypadRowCount					= 0;
	private int					mKeypadColumnCount				= 0;			
	/**
	 * A 95-entry table from XKKeypadInterface. Entries 0..9 pair with number keys, 10..35 with
	 * lowercase letters, 36..61 with uppercase letters and 62..94 with the symbol row and symbol
	 * mode, matching the text indexes the image methods read.
	 */
	private int[]				mXKKeypadIndex 					= null;
	private int 				mXKKeypadHeight					= 0;
	private int					mXKKeyWidth						= 0;
	private int					mXKKeyHeight					= 0;
	private int					mXKKeyWidthMargin				= 0;
	private int					mXKKeyHeightMargin				= 0;
	private int					mPopupWindowBackgroundID		= 0;
	/**
	 * Text for each table entry, set as a key's content description. It is indexed the same way as
	 * mXKKeypadIndex.
	 */
	private String[]			mXKKeypadIndexText				= null;
	private boolean				mSymbolMode						= false;
	private boolean				mShiftMode						= false;
	private ImageView			mInputImageView 				= null;
	/**
	 * When set, this drawable is used as-is for blank keys in place of the bitmap resized from the
	 * resources.
	 */
	private Drawable			mXKBlankLogoImage				= null;

	private XKEditText			mXKEditText						= null;
	private EditText			mDummyEditText					= null;
	/**
	 * Holds one '*' per accepted key press when mXKViewType is 1. It is shortened by delete and
	 * emptied by long-press delete and by refresh.
	 */
	private StringBuffer		mDummyBuffer					= new StringBuffer();
	private XKCoreWrapper		mXKCoreWrapper					= null;
	private XKKeypadInterface	mXKKeypadInterface				= null;
	private XKKeypadResources	mXKKeypadResources				= null;		
	private XKKeypadTopLayout	mXKKeypadTopLayout				= null;
	private Timer 				mInputKeyTimer					= null;
	private PopupWindow			mXKPopupWindow					= null;
	
	private ArrayList<LinearLayout>	mKeypadLayoutList 			= null;
	private ArrayList<XKKeyButton>	mXKKeyList					= null;

	private String 				mAddSymbolLine 					= null;
	/**
	 * This is the number of cells in the top row, placed ahead of the number row. Every fixed
	 * index above is offset by it.
	 */
	private int					mAddSymbolCount					= 11;

	private XKKeyButton			mShiftButton					= null;
	private XKKeyButton 		mDeleteButton					= null;
	private XKKeyButton 		mRefreshButton					= null;
	private XKKeyButton 		mSymbolButton					= null;
	private XKKeyButton 		mCompleteButton					= null;
	
	private Activity			mActivity 						= null;
	private Context				mContext 						= null;
	
	public void setXKEditText(XKEditText xkEditText){
		this.mXKEditText = xkEditText;
	}
	public void setXKEditText(XKEditText xkEditText, EditText editText){
		this.mXKEditText = xkEditText;
		this.mDummyEditText = editText;
	}

	public XKQwertySymbolKeypad(Context context) {
		mContext = context;
		mActivity = (Activity) mContext;
	}

	private void clearButtonFocus() {
		for(int i = 0; i < mXKKeyList.size(); i++){
			mXKKeyList.get(i).clearFocus();
		}
	}

	/**
	 * Needs mKeypadRowCount and mKeypadColumnCount to be set first, because both are divisors
	 * here. initKeypad sets them to 6 and 11 before it calls this method.
	 */
	private void initKeypadButton() {
		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int widthPixel = dm.widthPixels;
		int heightPixel = dm.heightPixels;

		// Worked example for a 1080x1920 display: the width margin is 10, the height margin is 9
		// (9.6 truncated) and the keypad height is 864. Key height is (864 - 7*9)/6 = 133 and key
		// width is (1080 - 12*10)/11 = 87.
		mXKKeyWidthMargin	= (widthPixel * 1) / 100;
		mXKKeyHeightMargin	= (int)((heightPixel * 0.5f) / 100);
		mXKKeypadHeight		= (heightPixel * 45) / 100;

		mXKKeyHeight		= (mXKKeypadHeight - ((mKeypadRowCount + 1) * mXKKeyHeightMargin)) / mKeypadRowCount;
		mXKKeyWidth			= (widthPixel - ((mKeypadColumnCount + 1) * mXKKeyWidthMargin)) / mKeypadColumnCount;
		
		mXKKeyList	= new ArrayList<XKKeyButton>();

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mXKKeyHeight);
		params.weight			= 1;
		params.gravity			= Gravity.CENTER;

		mRefreshButton		= new XKKeyButton(mContext);
		mDeleteButton		= new XKKeyButton(mContext);
		mCompleteButton		= new XKKeyButton(mContext);
		mShiftButton		= new XKKeyButton(mContext);
		mSymbolButton		= new XKKeyButton(mContext);

		// The refresh, shift and symbol buttons each take a right margin, so the key placed after
		// them can use a zero left margin without losing the gap.
		params.rightMargin = mXKKeyWidthMargin;
		mRefreshButton.setLayoutParams(params);
		mShiftButton.setLayoutParams(params);
		mSymbolButton.setLayoutParams(params);
				
		// Delete and complete follow a key, so they carry the gap as a left margin.
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mXKKeyHeight);
		params1.weight			= 1;
		params1.gravity			= Gravity.CENTER;
		params1.rightMargin     = 0;
		params1.leftMargin 		= mXKKeyWidthMargin;
		
		mCompleteButton.setLayoutParams(params1);
		mDeleteButton.setLayoutParams(params1);
		
		// key
		int loopMaxCount = QWERTY_KEYPAD_SPACE_INDEX + 1 + mAddSymbolCount;
		// loopMaxCount is 54 with an offset of 11, creating key buttons 0..53. Button 53 is the
		// space key.
		int spaceIndex = QWERTY_KEYPAD_SPACE_INDEX + mAddSymbolCount;
		
		for(int i = 0; i < loopMaxCount; i++) {
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mXKKeyHeight);
			params.weight			= 1;
			params.gravity			= Gravity.CENTER;
			// Keys in the first column take no left margin. Key 44 also lands here (44 % 11 == 0),
			// but it sits after the shift button, whose right margin supplies its gap. The space
			// key sits after the symbol button.
			if( (i % mKeypadColumnCount == 0) || (i == spaceIndex)  ) params.leftMargin = 0;
			else	  params.leftMargin = mXKKeyWidthMargin;
			
			XKKeyButton keyButton = new XKKeyButton(mContext);
			keyButton.initKeyButton();
			keyButton.setLayoutParams(params);

			mXKKeyList.add(keyButton);
		}
	}

	/**
	 * Linear search of the first maxCount entries of randomList. It is used for both the
	 * blank-slot list and the random-slot list.
	 */
	private boolean isBlankIndex(int[] randomList, int maxCount, int index) {
		boolean isMatch = false;
		
		for(int i = 0; i < maxCount; i++){
			if(randomList[i] == index){
				isMatch = true;
				break;
			}
		}
		
		return isMatch;
	}
	
	/**
	 * Decodes the resource as ARGB_8888 and scales it to exactly width x height. If decoding
	 * yields null, createScaledBitmap throws NullPointerException, which is caught, so callers get
	 * null and must handle it.
	 */
	private Drawable resizeBackgroundImage(int id, int width, int height) {
		Bitmap background = null;
		Drawable drawable = null;
		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		try{
			background = BitmapFactory.decodeResource(mActivity.getResources(), id, options);
			background = Bitmap.createScaledBitmap(background, width, height, true);
			drawable = new BitmapDrawable(mActivity.getResources(), background);
		} catch(NullPointerException e){}
			
		return drawable;
	}

	/**
	 * Draws `limit` distinct values from getRandom(min, max) and stores them at blankList[loop ..
	 * loop+limit-1]. Values are distinct only within one call. Each caller passes a disjoint
	 * range, so the whole list stays distinct.
	 */
	private void setBlankIndex(int[] blankList, int min, int max, int loop, int limit) {
		ArrayList<Integer> blankArrayList = new ArrayList<Integer>();
		int random = 0;

		// The retry loop runs until it draws an unused value. If limit exceeds the number of
		// values getRandom can return in the range, it never ends.
		for(int i = 0; i < limit; i++){
			do{
				random = mXKKeypadInterface.getRandom(min, max);
			}while(!(blankArrayList.indexOf(random) == -1));
			blankArrayList.add(random);	
		}

		for(int i = 0; i < limit; i++){
			blankList[loop + i] = blankArrayList.get(i);
		}
	}

	/**
	 * Draws the 31 letter cells, keys 22..52. From lowerIndex 22, loopMaxCount is 22 + 26 + 5 =
	 * 53. Five of these cells are blank, leaving 26 letters.
	 */
	private void setCharacterButtonImages() {
		int indexCount		= 0;
		int[] upperQwertyImageIDs = null;
		int[] clickedQwertyImageIDs = null;
		
		int lowerIndex = mAddSymbolCount + 11;
		int loopMaxCount = mAddSymbolCount + 11 + QWERTY_KEYPAD_QWERTY_KEY_COUNT + QWERTY_KEYPAD_QWERTY_BLANK_COUNT;
		
		int textIndex = 0;
		
		// Shift selects both the image set and the text start: uppercase text begins at entry 36
		// (10 + 26), lowercase at entry 10.
		if(mShiftMode == true){
			upperQwertyImageIDs = mXKKeypadResources.getUpperQwertyImageIDs();
			clickedQwertyImageIDs = mXKKeypadResources.getClickedUpperQwertyImageIDs();
			textIndex = QWERTY_KEYPAD_NUMBER_KEY_COUNT + QWERTY_KEYPAD_QWERTY_KEY_COUNT;
		}
		else{
			upperQwertyImageIDs = mXKKeypadResources.getLowerQwertyImageIDs();
			clickedQwertyImageIDs = mXKKeypadResources.getClickedLowerQwertyImageIDs();
			textIndex = QWERTY_KEYPAD_NUMBER_KEY_COUNT;
		}
				
		for(int i = lowerIndex; i < loopMaxCount; i++){
			mXKKeyList.get(i).setShiftMode(mShiftMode);
			mXKKeyList.get(i).setSymbolMode(mSymbolMode);
			mXKKeyList.get(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
			
			// A blank key consumes no image or text entry, so indexCount and textIndex advance
			// only on real keys.
			if(mXKKeyList.get(i).getIndex() == -1){
				Drawable drawable = null;
				
				if(mXKBlankLogoImage == null){
					drawable = resizeBackgroundImage(mXKKeypadResources.getBlankImageID(), mXKKeyWidth, mXKKeyHeight);
				}else{
					drawable = mXKBlankLogoImage;
				}

				// If no blank image is available, the button is only sized and stays visible to
				// accessibility. Otherwise its description is cleared and it is hidden from
				// accessibility.
				if(drawable == null){
					mXKKeyList.get(i).setWidth(mXKKeyWidth);
					mXKKeyList.get(i).setHeight(mXKKeyHeight);
					mXKKeyList.get(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
				}else{
					mXKKeyList.get(i).setBackgroundDrawable(drawable);
					mXKKeyList.get(i).setContentDescription(null);
					mXKKeyList.get(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
				}
			}else{
				Drawable drawable =
						resizeBackgroundImage(
								upperQwertyImageIDs[indexCount],
								mXKKeyWidth,
								mXKKeyHeight);

				mXKKeyList.get(i).setBackgroundDrawable(drawable);
				mXKKeyList.get(i).setClickedImageID(clickedQwertyImageIDs[indexCount]);
				mXKKeyList.get(i).setContentDescription(mXKKeypadIndexText[textIndex]);

				indexCount++;
				textIndex++;
			}
		}
	}

	/**
	 * This runs on every redraw because a key's blank status depends on the current mode. Setting
	 * a listener replaces the previous one, so repeated calls do not stack handlers.
	 */
	private void setClickedEvent() {
		for(int i = 0; i < mXKKeyList.size(); i++){
			XKKeyButton button = mXKKeyList.get(i);
			
			// A blank key is made non-clickable and non-focusable. Its touch listener is left as
			// set by an earlier pass, which is why onTouch rechecks getIndex before showing the
			// popup.
			if(button.getIndex() == -1){
				button.setOnClickListener(null);
				button.setFocusable(false);
				button.setFocusableInTouchMode(false);
				button.setClickable(false);
			}
			else{
				button.setFocusable(true);
				button.setFocusableInTouchMode(true);
				button.setClickable(true);
				// The Handler is created on the thread running onClick, the UI thread. The Timer
				// task runs on the Timer's own thread, so it posts back through the Handler to
				// change the image view.
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						final int keypadMaxLength = mXKEditText.getKeypadMaxLength();
						final Handler aHandler = new Handler();
						XKKeyButton xkKeyButton = (XKKeyButton) v;
						// Once the core holds keypadMaxLength entries, further key presses are
						// ignored.
						if(mXKCoreWrapper.getIndexCount() == keypadMaxLength)
							return;

						// Each press cancels the pending reset, so the preview image resets only
						// after 5 seconds without a press.
						if(mInputKeyTimer != null){
							mInputKeyTimer.cancel();
							mInputKeyTimer.purge(); 
							mInputKeyTimer = null;
						}

						mInputKeyTimer = new Timer();
						TimerTask tt = new TimerTask() {
							public void run() {
								aHandler.post(new Runnable() {
									public void run() {
										if(mXKKeypadTopLayout != null)
											mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
							        }
					            });
							}
						};
						
						mInputKeyTimer.schedule(tt, 5000); // 5sec
						
                        if(mXKKeypadTopLayout != null)
                        	mInputImageView.setImageResource(xkKeyButton.getClickedImageID());

                        // The button itself goes to the interface, which reads the index values
                        // assigned in setQwertySymbolKeyIndex. No character is produced here.
                        mXKKeypadInterface.getIndexData(xkKeyButton);
                        if(mXKViewType == 1){
                        	mDummyBuffer.append("*");
                        	mDummyEditText.setText(mDummyBuffer);
                        }
                    }
				});

				button.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						XKKeyButton button = (XKKeyButton) v;
						int action = event.getAction();

						// Multi-touch returns false so the gesture is not handled here.
						if(event.getPointerCount() > 1) return false;
						// The popup opens only when none is showing. This avoids stacking a second
						// window if ACTION_DOWN repeats before ACTION_UP.
						if(action == MotionEvent.ACTION_DOWN && button.getIndex() != -1) {
							if(mXKPopupWindow == null)
								showPopupWindow(button);
						}else if(action == MotionEvent.ACTION_UP) {
							if(mXKPopupWindow != null) {
								mXKPopupWindow.dismiss();
								mXKPopupWindow = null;
							}
							// Because onTouch returns true, the view's own click handling is
							// consumed. Calling performClick on release is what runs the onClick
							// listener above.
							button.performClick();
						}
						return true;
					}
				});
			}
		}
		
		// Refresh clears the entered indexes and builds a new random table. It then redraws every
		// key and moves focus to the first non-blank key.
		mRefreshButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mXKViewType == 1){
					mDummyBuffer.setLength(0);
					mDummyEditText.setText(mDummyBuffer);
				}
				mXKKeypadInterface.clearIndex();
				makeXKKeypadIndex();
				setXKKeypadButtonImage();
				clearButtonFocus();
				setFirstButtonFocus();

				if(mXKKeypadTopLayout != null){
					mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
					if(mXKEditText.getE2EURL() != null)
						mXKKeypadTopLayout.refreshSessionTimer(mXKCoreWrapper.getE2ESessionTime());
				}
			}
		});


		// Each delete removes one '*' from the mirror, provided it is not already empty, and one
		// entry in the core.
		mDeleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mXKViewType == 1){
					int length = mDummyBuffer.length();
					if(length > 0){
						mDummyBuffer.deleteCharAt(length - 1);
						mDummyEditText.setText(mDummyBuffer);
					}
				}
				
				mXKKeypadInterface.deleteIndex();
				if(mXKKeypadTopLayout != null)
					mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
			}
		});
		
		// Returning false leaves the long press unconsumed, so Android still delivers the click on
		// release and deleteIndex runs after clearIndex.
		mDeleteButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if(mXKViewType == 1) {
					mDummyBuffer.setLength(0);
					mDummyEditText.setText(mDummyBuffer);
				}
				
				if(mXKKeypadTopLayout != null)
					mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
				
				mXKKeypadInterface.clearIndex();
				return false;
			}
		});
		
		// The session timer ends only when an E2E URL is set. The activity then finishes with
		// RESULT_OK and its own intent, except for view type 3.
		mCompleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String e2eUrl = mXKEditText.getE2EURL();
				if((mXKKeypadTopLayout != null) && (e2eUrl != null))
					mXKKeypadTopLayout.endSessionTimer();

				if(mXKViewType != 3){
					if(mInputKeyTimer != null){
						mInputKeyTimer.cancel();
						mInputKeyTimer.purge();
						mInputKeyTimer = null;
					}
					Intent intent = mActivity.getIntent();
					mActivity.setResult(Activity.RESULT_OK, intent);
					mActivity.finish();
				}
			}
		});

		// Shift has no effect while the keypad is in symbol mode, because the letter cells are not
		// drawn then.
		mShiftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mSymbolMode == true)
					return;
				
				mShiftMode = !mShiftMode;
				setXKKeypadButtonImage();
				if(mXKKeypadTopLayout != null)
					mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
			}
		});

		// After a mode switch, the first focusable key may change, so focus is cleared and set
		// again.
		mSymbolButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mSymbolMode = !mSymbolMode;
				setXKKeypadButtonImage();
				clearButtonFocus();
				setFirstButtonFocus();
				if(mXKKeypadTopLayout != null)
					mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
			}
		});
	}

	/**
	 * Widths span whole columns plus the margins between them. Refresh and symbol are 2 columns,
	 * complete is 3 and space is 4, which sums to 11 on the last row.
	 */
	private void setFunctionButtonImages() {
		int width = (mXKKeyWidth * 2) + mXKKeyWidthMargin;
		int widthSimbol = (mXKKeyWidth * 2) + mXKKeyWidthMargin;
		
		Drawable drawable = resizeBackgroundImage(
							mXKKeypadResources.getRefreshImageID(),
							width,
							mXKKeyHeight);
		
		mRefreshButton.setBackgroundDrawable(drawable);
		mRefreshButton.setContentDescription("\ub9ac\ud504\ub808\uc26c");
		
		drawable = resizeBackgroundImage(mXKKeypadResources.getSymbolImageID(),widthSimbol,mXKKeyHeight);
		mSymbolButton.setBackgroundDrawable(drawable);
		mSymbolButton.setContentDescription("\ud2b9\uc218\ubb38\uc790 \uc804\ud658");

		width = (mXKKeyWidth * 3) + (mXKKeyWidthMargin * 2);
		drawable = resizeBackgroundImage(
					mXKKeypadResources.getCloseImageID(),
					width,
					mXKKeyHeight);

		mCompleteButton.setBackground(drawable);
		mCompleteButton.setContentDescription("\uc5d4\ud130");

		width = (mXKKeyWidth * 4) + (mXKKeyWidthMargin * 3);
		drawable = resizeBackgroundImage(
					mXKKeypadResources.getSpaceImageID(),
					width,
					mXKKeyHeight);

		mXKKeyList.get(QWERTY_KEYPAD_SPACE_INDEX + mAddSymbolCount).setBackgroundDrawable(drawable);
		mXKKeyList.get(QWERTY_KEYPAD_SPACE_INDEX + mAddSymbolCount).setClickedImageID(mXKKeypadResources.getClickedSpaceImageID());
		mXKKeyList.get(QWERTY_KEYPAD_SPACE_INDEX + mAddSymbolCount).setContentDescription("\uc2a4\ud398\uc774\uc2a4");

		// The shift button's image and description follow the current mShiftMode, so this method
		// must run after each toggle.
		if(mShiftMode == true){
			drawable = resizeBackgroundImage(
						mXKKeypadResources.getShiftImageOnID(),
						mXKKeyWidth,
						mXKKeyHeight);

			mShiftButton.setContentDescription("\uc18c\ubb38\uc790\ubcc0\uacbd");
		}else{
			drawable = resizeBackgroundImage(
					mXKKeypadResources.getmShiftImageOffID(),
					mXKKeyWidth,
					mXKKeyHeight);

			mShiftButton.setContentDescription("\ub300\ubb38\uc790\ubcc0\uacbd");
		}
		mShiftButton.setBackground(drawable);

		drawable = resizeBackgroundImage(
				mXKKeypadResources.getDeleteImageID(),
				mXKKeyWidth,
				mXKKeyHeight);
		mDeleteButton.setBackground(drawable);
		mDeleteButton.setContentDescription("\ubc31\uc2a4\ud398\uc774\uc2a4");
	}

	/**
	 * Symbol mode draws numbers in the top row (keys 0..10). Otherwise numbers go in row 1 (keys
	 * 11..21). Each range has 10 number keys and 1 blank, and text starts at entry 0.
	 */
	private void setNumberButtonImages() {
		int minIndex = 0;
		int maxIndex = 0;
		
		if(mSymbolMode == true){
			minIndex =  0;
			maxIndex = QWERTY_KEYPAD_NUMBER_KEY_COUNT + QWERTY_KEYPAD_NUMBER_BLANK_COUNT;
		}else{
			minIndex = mAddSymbolCount;
			maxIndex = QWERTY_KEYPAD_NUMBER_KEY_COUNT + QWERTY_KEYPAD_NUMBER_BLANK_COUNT + mAddSymbolCount;
		}
		
		int[] numberQwertyImageIDs = mXKKeypadResources.getNumberQwertyImageIDs();
		int[] clickedNumberQwertyImageIDs = mXKKeypadResources.getClickedNumberQwertyImageIDs();
		int indexCount = 0;
		int clickedIndex = 0;
		
		for(int i = minIndex; i < maxIndex; i++){
			mXKKeyList.get(i).setSymbolMode(mSymbolMode);
			mXKKeyList.get(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
			
			if(mXKKeyList.get(i).getIndex() == -1){
				Drawable drawable = null;

				if(mXKBlankLogoImage == null){
					drawable = resizeBackgroundImage(mXKKeypadResources.getBlankImageID(), mXKKeyWidth, mXKKeyHeight);
				}else{
					drawable = mXKBlankLogoImage;
				}

				if(drawable == null){
					mXKKeyList.get(i).setWidth(mXKKeyWidth);
					mXKKeyList.get(i).setHeight(mXKKeyHeight);
					mXKKeyList.get(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
				}else{
					mXKKeyList.get(i).setBackground(drawable);
					mXKKeyList.get(i).setContentDescription(null);
					mXKKeyList.get(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
				}
			}
			else{
				Drawable drawable = 
						resizeBackgroundImage(
								numberQwertyImageIDs[indexCount],
								mXKKeyWidth,
								mXKKeyHeight);

				mXKKeyList.get(i).setBackgroundDrawable(drawable);
				mXKKeyList.get(i).setClickedImageID(clickedNumberQwertyImageIDs[indexCount]);
				mXKKeyList.get(i).setContentDescription(mXKKeypadIndexText[clickedIndex]);

				indexCount++;
				clickedIndex++;
			}
		}
	}

	/**
	 * Assigns each of the 54 key buttons three values. indexNum and indexAlp are used in letter
	 * and number mode, and indexRandom in symbol mode. A key with indexRandom -1 is a blank in
	 * symbol mode.
	 */
	private void setQwertySymbolKeyIndex(int[] keyIndex) {
		int loopCnt = mAddSymbolCount + QWERTY_KEYPAD_SPACE_INDEX + 1;
		
		int[] blankSymbolIndex = new int[7];
		int[] randomIdx = new int[11];

		// This resets every button before new values are set, so no key keeps a value from the
		// previous table.
		for(int i = 0; i < mXKKeyList.size(); i++){
			mXKKeyList.get(i).initKeyButton();
		}
		
		mXKKeypadInterface.initRandom();

		// Blank keys, one or two per row
		setBlankIndex(blankSymbolIndex, 0, 10, 0, 1);
		// There are seven blank slots: one each in rows 0, 1 and 2, and two each in rows 3 and 4.
		// Row 0 therefore keeps 10 symbols, row 1 keeps 10 numbers, and rows 2..4 keep 31 - 5 = 26
		// letters.
		setBlankIndex(blankSymbolIndex, 11, 21, 1, 1);
		setBlankIndex(blankSymbolIndex, 22, 32, 2, 1);
		setBlankIndex(blankSymbolIndex, 33, 43, 3, 2);
		setBlankIndex(blankSymbolIndex, 44, 52, 5, 2);
		
		// Random keys, distinct within each row
		randomIdx[0] = mXKKeypadInterface.getRandom(0, 10);
		// There are 11 symbol-mode blanks: one in row 0 and one in row 1, then three distinct ones
		// in each of rows 2, 3 and 4. Row 0 then holds 10 numbers and keys 11..52 hold 42 - 10 =
		// 32 symbols.
		randomIdx[1] = mXKKeypadInterface.getRandom(11, 21);
		randomIdx[2] = mXKKeypadInterface.getRandom(22, 32);
		do{
			randomIdx[3] = mXKKeypadInterface.getRandom(22, 32);
		}while(randomIdx[3] == randomIdx[2]);
		do{
			randomIdx[4] = mXKKeypadInterface.getRandom(22, 32);
		}while((randomIdx[4] == randomIdx[2]) || (randomIdx[4] == randomIdx[3]));

		randomIdx[5] = mXKKeypadInterface.getRandom(33, 43);
		do{
			randomIdx[6] = mXKKeypadInterface.getRandom(33, 43);
		}while(randomIdx[6] == randomIdx[5]);
		do{
			randomIdx[7] = mXKKeypadInterface.getRandom(33, 43);
		}while((randomIdx[7] == randomIdx[5]) || (randomIdx[7] == randomIdx[6]));

		randomIdx[8] = mXKKeypadInterface.getRandom(44, 52);
		do{
			randomIdx[9] = mXKKeypadInterface.getRandom(44, 52);
		}while(randomIdx[9] == randomIdx[8]);
		do{
			randomIdx[10] = mXKKeypadInterface.getRandom(44, 52);
		}while((randomIdx[10] == randomIdx[8]) || (randomIdx[10] == randomIdx[9]));

		// spaceIndex is the space key's slot. It takes keyIndex[62] as its value, and symbolIdx then
		// also starts there.
		int spaceIndex = QWERTY_KEYPAD_SPACE_INDEX + mAddSymbolCount;
		// symbolIdx advances for every non-blank symbol-mode slot from key 11 on. By key 53, 32
		// such slots in 11..52 have moved it from 62 to 94, so the space key reads keyIndex[94]
		// for indexNum and for indexRandom.
		int symbolIdx = 62;
		int addSymbolIdx = 62;
		int keyIdx = 0;
		int addRandomIdx = 0;
		int indexAlp = 0;

		// loopCnt is 54, one pass per key button including the space key.
		for(int i = 0; i < loopCnt; i++){
			boolean isBlankIndex = isBlankIndex(blankSymbolIndex,7, i);
			int indexNum = 0;
			int indexRandom = -1;
						
			if(isBlankIndex){
				indexAlp = indexNum = -1;
			}
			else if(i == spaceIndex){
				// indexAlp is declared outside the loop and is not set in this branch, so the
				// space key keeps the indexAlp of key 52 when that key is not blank, or -1 when it
				// is.
				indexNum = keyIndex[symbolIdx];
			}
			else{
				// Top-row symbols take keyIndex[62..71] as addSymbolIdx counts from 62 over the 10
				// non-blank cells.
				if(i < mAddSymbolCount){
					indexNum = keyIndex[addSymbolIdx++];
					indexAlp = indexNum;
				}
				else{
					// keyIdx counts non-blank keys from key 11. Number keys read keyIndex[0..9]
					// with indexAlp keyIndex[26..35], and letters read keyIndex[10..35] with
					// indexAlp keyIndex[36..61].
					indexNum = keyIndex[keyIdx];
					indexAlp = keyIndex[keyIdx + QWERTY_KEYPAD_QWERTY_KEY_COUNT];
					keyIdx++;
				}
			}
			
			boolean isRandomIndex = isBlankIndex(randomIdx, 11, i);
						
			// In symbol mode, the top row's 10 numbers take keyIndex[0..9]. The 33 non-blank slots
			// from key 11 to the space key take keyIndex[62..94], using up all 95 entries when
			// getRandom stays within its bounds.
			if(!isRandomIndex){
				if(i < mAddSymbolCount)
					indexRandom = keyIndex[addRandomIdx++];
				else
					indexRandom = keyIndex[symbolIdx++];
			}

			mXKKeyList.get(i).setIndex(indexNum, indexAlp, indexRandom);
		}
	}

	/**
	 * Symbol mode draws symbols on keys 11..52. Otherwise only the top row 0..10 shows symbols.
	 * Text always starts at entry 62 (10 + 26*2).
	 */
	private void setSymbolButtonImages() {
		int minIndex = 0;
		int maxIndex = 0;
		
		if(mSymbolMode == true){
			minIndex =  mAddSymbolCount;
			maxIndex = QWERTY_KEYPAD_SPACE_INDEX + mAddSymbolCount;
		}else{
			minIndex = 0;
			maxIndex = mAddSymbolCount;
		}
		
		int[] symbolImageIDs = mXKKeypadResources.getSymbolImageIDs();
		int[] clickedSymbolImageIDs = mXKKeypadResources.getClickedSymbolImageIDs();
		int indexCount = 0;
		int textIndex = QWERTY_KEYPAD_NUMBER_KEY_COUNT + QWERTY_KEYPAD_QWERTY_KEY_COUNT * 2;

		for(int i = minIndex; i < maxIndex; i++){
			mXKKeyList.get(i).setSymbolMode(mSymbolMode);
			mXKKeyList.get(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
			
			if(mXKKeyList.get(i).getIndex() == -1){
				Drawable drawable = null;

				if(mXKBlankLogoImage == null){
					drawable = resizeBackgroundImage(mXKKeypadResources.getBlankImageID(), mXKKeyWidth, mXKKeyHeight);
				}else{
					drawable = mXKBlankLogoImage;
				}

				if(drawable == null){
					mXKKeyList.get(i).setWidth(mXKKeyWidth);
					mXKKeyList.get(i).setHeight(mXKKeyHeight);
					mXKKeyList.get(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
				}else{
					mXKKeyList.get(i).setBackgroundDrawable(drawable);
					mXKKeyList.get(i).setContentDescription(null);
					mXKKeyList.get(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
				}
			}
			else{
				Drawable drawable = 
						resizeBackgroundImage(
								symbolImageIDs[indexCount],
								mXKKeyWidth,
								mXKKeyHeight);
								
				mXKKeyList.get(i).setBackgroundDrawable(drawable);
				mXKKeyList.get(i).setClickedImageID(clickedSymbolImageIDs[indexCount]);
				mXKKeyList.get(i).setContentDescription(mXKKeypadIndexText[textIndex]);
				indexCount++;
				textIndex++;
			}
		}
	}

	/**
	 * Shows a magnified copy of the pressed key's image above it. The popup is two key heights
	 * tall and two key widths wide in portrait, or 1.65 key widths in landscape.
	 */
	private void showPopupWindow(XKKeyButton xkKeyButton){
		int index = mXKKeyList.indexOf(xkKeyButton);

		// The space key gets no popup.
		if(index == QWERTY_KEYPAD_SPACE_INDEX + mAddSymbolCount)
			return;

		LinearLayout layout = new LinearLayout(mContext);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		layout.setLayoutParams(layoutParams);
		layout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		layout.setPadding(0, 10, 0, 0);

		Drawable drawable = resizeBackgroundImage(xkKeyButton.getClickedImageID(),mXKKeyWidth,mXKKeyHeight);

		ImageView imageView = new ImageView(mContext);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		imageView.setLayoutParams(params);
		imageView.setBackgroundDrawable(drawable);

		layout.addView(imageView);

		mXKPopupWindow = new PopupWindow(layout);

		int xOffset = 0;
		int yOffset = 0;
		int width = 0;
		int height = 0;
		int orientation = mActivity.getResources().getConfiguration().orientation;;

		if(orientation == Configuration.ORIENTATION_LANDSCAPE){
			height = mXKKeyHeight * 2;
			width  = mXKKeyWidth + (mXKKeyWidth * 65) / 100;
		}else{
			height = mXKKeyHeight * 2;
			width  = mXKKeyWidth * 2;
		}

		// showAsDropDown anchors below the key. A negative offset of the popup height lifts it so
		// its bottom edge meets the key's bottom edge.
		yOffset -= height;

		mXKPopupWindow.setHeight(height);
		mXKPopupWindow.setWidth(width);

		// Key 44 is excluded because it follows the shift button and is not in the first column,
		// even though 44 % 11 is 0.
		if( (index % mKeypadColumnCount == 0) && (index != mAddSymbolCount + QWERTY_KEYPAD_SHIFT_INDEX) )
			mPopupWindowBackgroundID = mXKKeypadResources.getQwertyLeftMagImageID();
		else if(index % mKeypadColumnCount == mKeypadColumnCount - 1){
			// For right-column keys the popup shifts left by its extra width so the right edges
			// line up. In portrait that is one key width, since the width is two keys.
			mPopupWindowBackgroundID = mXKKeypadResources.getQwertyRightMagImageID();
			if(orientation == Configuration.ORIENTATION_LANDSCAPE){
				xOffset -= width - mXKKeyWidth;
			}else{
				xOffset -= mXKKeyWidth;
			}
		}else{
			mPopupWindowBackgroundID = mXKKeypadResources.getQwertyCenterMagImageID();
			if(orientation == Configuration.ORIENTATION_LANDSCAPE){
				// Centered keys shift by half the extra width. For example, with a portrait key
				// width of 87 the popup is 174 wide and the offset is -43.
				xOffset -= (width - mXKKeyWidth) / 2;
			}else{
				xOffset -= mXKKeyWidth / 2;
			}
		}

		Drawable dr = resizeBackgroundImage(mPopupWindowBackgroundID, width, height);
		layout.setBackgroundDrawable(dr);

		mXKPopupWindow.setContentView(layout);
		
		// The style is looked up by name. getIdentifier returns 0 if no such style exists in the
		// package.
		int animation = mActivity.getResources().getIdentifier("XKKeypadAnimations.PopupWindow", "style", mActivity.getPackageName());
		
		mXKPopupWindow.setAnimationStyle(animation);
		mXKPopupWindow.showAsDropDown(xkKeyButton, xOffset, yOffset);
	}

	/**
	 * Repeats the size calculation from initKeypadButton for the new display metrics, then updates
	 * margins and heights in place. The final redraw is needed because backgrounds are bitmaps
	 * scaled to the old key sizes.
	 */
	public void changeConfiguration(){
		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int widthPixel = dm.widthPixels;
		int heightPixel = dm.heightPixels;

		mXKKeyWidthMargin	= (widthPixel * 1) / 100;
		mXKKeyHeightMargin	= (int)((heightPixel * 0.5f) / 100);
		mXKKeypadHeight		= (heightPixel * 45) / 100;

		mXKKeyHeight		= (mXKKeypadHeight - ((mKeypadRowCount + 1) * mXKKeyHeightMargin)) / mKeypadRowCount;
		mXKKeyWidth			= (widthPixel - ((mKeypadColumnCount + 1) * mXKKeyWidthMargin)) / mKeypadColumnCount;

		// Only the last row gets bottom padding, which keeps a margin below the keypad.
		for(int i = 0; i < mKeypadLayoutList.size(); i++){
			LinearLayout ll = mKeypadLayoutList.get(i);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ll.getLayoutParams();
			params.topMargin = mXKKeyHeightMargin;
			ll.setLayoutParams(params);

			if(i == mKeypadRowCount - 1)
				ll.setPadding(mXKKeyWidthMargin, 0, mXKKeyWidthMargin, mXKKeyHeightMargin);
			else
				ll.setPadding(mXKKeyWidthMargin, 0, mXKKeyWidthMargin, 0);
		}

		// The same left-margin rule as in initKeypadButton applies, so the gaps match what was
		// built initially.
		for(int i = 0; i < mXKKeyList.size(); i++){
			LinearLayout.LayoutParams params =  (LinearLayout.LayoutParams) mXKKeyList.get(i).getLayoutParams();
			params.height = mXKKeyHeight;
			
			if(i % mKeypadColumnCount == 0 || i == mAddSymbolCount + QWERTY_KEYPAD_SPACE_INDEX)
				params.leftMargin = 0;
			else
				params.leftMargin = mXKKeyWidthMargin;
			
			mXKKeyList.get(i).setLayoutParams(params);
		}

		LinearLayout.LayoutParams params =  (LinearLayout.LayoutParams) mRefreshButton.getLayoutParams();
		params.height = mXKKeyHeight;
		params.rightMargin = mXKKeyWidthMargin;
		mRefreshButton.setLayoutParams(params);

		params =  (LinearLayout.LayoutParams) mShiftButton.getLayoutParams();
		params.height = mXKKeyHeight;
		params.rightMargin = mXKKeyWidthMargin;
		mShiftButton.setLayoutParams(params);

		params =  (LinearLayout.LayoutParams) mSymbolButton.getLayoutParams();
		params.height = mXKKeyHeight;
		params.rightMargin = mXKKeyWidthMargin; 
		mSymbolButton.setLayoutParams(params);
		
		params =  (LinearLayout.LayoutParams) mDeleteButton.getLayoutParams();
		params.height =	mXKKeyHeight;
		params.leftMargin = mXKKeyWidthMargin;
		mDeleteButton.setLayoutParams(params);

		params =  (LinearLayout.LayoutParams) mCompleteButton.getLayoutParams();
		params.height =	mXKKeyHeight;
		params.leftMargin = mXKKeyWidthMargin;
		mCompleteButton.setLayoutParams(params);

		setXKKeypadButtonImage();
	}

	public int getXKKeypadHeight() {
		return mXKKeypadHeight;
	}
	
	public ArrayList<LinearLayout> getXKKeypadLayoutList() {
		return mKeypadLayoutList;
	}

	public void initKeypad() {
		mXKViewType = mXKEditText.getKeypadViewType();
		mXKKeypadResources = new XKKeypadResources(mActivity);
		// XKKeypadInterface receives mXKCoreWrapper here, so setXKCoreWrapper must be called
		// before this method.
		mXKKeypadInterface = new XKKeypadInterface(mXKEditText, mXKCoreWrapper);
		mXKKeypadInterface.clearIndex();
		
		// The top layout is optional. mInputImageView is set only when it exists, which is why
		// every use of mInputImageView is guarded by a check on mXKKeypadTopLayout.
		mXKKeypadTopLayout = 
				(XKKeypadTopLayout)mActivity.findViewById(mActivity.getResources().getIdentifier("xk_keypad_top_layout", "id", mActivity.getPackageName()));

		if(mXKKeypadTopLayout != null){
			mInputImageView = mXKKeypadTopLayout.getInputImageView();
			mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
		}
		
		// The cancel button is wired only for view type 1. It cancels the reset timer, clears the
		// entered indexes and finishes with RESULT_CANCELED.
		if(mXKViewType == 1){
			ImageButton cancelButton =
					(ImageButton)mActivity.findViewById(mActivity.getResources().getIdentifier("cancel_button", "id", mActivity.getPackageName()));
			
			if(cancelButton != null){
			    cancelButton.setContentDescription("\ub2eb\uae30");
				cancelButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(mInputKeyTimer != null){
							mInputKeyTimer.cancel();
							mInputKeyTimer.purge(); 
							mInputKeyTimer = null;
						}

						mXKKeypadInterface.clearIndex();
						
						if(mXKEditText.getE2EURL() != null)
							mXKKeypadTopLayout.endSessionTimer();
						
						Intent intent = mActivity.getIntent();
						mActivity.setResult(Activity.RESULT_CANCELED,intent);
						mActivity.finish();
					}
				});
			}
		}
		
		mKeypadLayoutList = new ArrayList<>();
		mKeypadRowCount = 6;
		mKeypadColumnCount = 11;
		
		// This runs after the row and column counts are set, because initKeypadButton divides by
		// them.
		initKeypadButton();
		for(int i = 0; i < mKeypadRowCount; i++){
			LinearLayout ll = new LinearLayout(mContext);
			android.widget.RelativeLayout.LayoutParams params_rl;
			params_rl = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			if(i != 0)
				params_rl.addRule(RelativeLayout.BELOW, mKeypadLayoutList.get(i - 1).getId());
			
			// Each row after the first is placed BELOW the previous row, which requires every row
			// to have an id.
			params_rl.topMargin = mXKKeyHeightMargin;

			// The id is taken from the layout params' hash code.
			ll.setId(params_rl.hashCode());
			ll.setLayoutParams(params_rl);

			if(i == mKeypadRowCount - 1)
				ll.setPadding(mXKKeyWidthMargin, 0, mXKKeyWidthMargin, mXKKeyHeightMargin);
			else
				ll.setPadding(mXKKeyWidthMargin, 0, mXKKeyWidthMargin, 0);

			mKeypadLayoutList.add(ll);
		}
	}

	/**
	 * Builds a new 95-entry table, using the E2E variant when a URL is set. It then assigns button
	 * values and loads the texts. The images must be redrawn afterwards because they read getIndex
	 * and mXKKeypadIndexText.
	 */
	public int makeXKKeypadIndex() {
		int initCrtCnt = 0;
		int keypadIndexSize = 0;
		String e2EURLString = mXKEditText.getE2EURL();
		
		keypadIndexSize = 95;

		mXKKeypadIndex = new int[keypadIndexSize];
								
		if(e2EURLString != null)
			mXKKeypadInterface.makeIndexE2E(mXKKeypadIndex, keypadIndexSize, 0, e2EURLString);
		else
			mXKKeypadInterface.makeIndex(mXKKeypadIndex, keypadIndexSize, 0);
			
		setQwertySymbolKeyIndex(mXKKeypadIndex);		
		mXKKeypadIndexText = new String[keypadIndexSize];
		// The return value is whatever getIndexText reports.
		initCrtCnt = mXKKeypadInterface.getIndexText(mXKKeypadIndexText, keypadIndexSize, 0);

		return initCrtCnt;
	}

	/**
	 * Focus goes to the first key, in list order, whose getIndex is not -1, which skips blank
	 * keys.
	 */
	public void setFirstButtonFocus() {
		for(int i = 0; i < mXKKeyList.size(); i++){
			XKKeyButton button = mXKKeyList.get(i);
			
			if(button.getIndex() != -1){
				button.requestFocus();
				break;
			}
		}
	}

	public void setXKBlankLogoImage(Drawable drawable){
		mXKBlankLogoImage = drawable;
	}

	public void setXKCoreWrapper(XKCoreWrapper xkCoreWrapper){
		mXKCoreWrapper = xkCoreWrapper;
	}
	
	/**
	 * Adds 59 cells to the rows in grid order: 54 key buttons and 5 function buttons. The shift
	 * button is at cell 44, key buttons 44..52 go to cells 45..53, delete is at 54, refresh 55,
	 * symbol 56, space key 53 at 57, and complete at 58.
	 */
	public void setXKKeypad()
	{
		if(mXKEditText.getE2EURL() != null)
			mXKKeypadTopLayout.refreshSessionTimer(mXKCoreWrapper.getE2ESessionTime());

		int num = 0;
		int buttonCount = 48 + mAddSymbolCount;
		int k = 0;

		for(int i = 0; i < buttonCount; i++){
			LinearLayout ll = mKeypadLayoutList.get(num);
			// k counts key buttons only. It is skipped by function cells and advanced after the
			// space key.
			if(i == mAddSymbolCount + QWERTY_KEYPAD_SHIFT_INDEX)
				ll.addView(mShiftButton);
			else if(i == mAddSymbolCount + QWERTY_KEYPAD_SPACE_INDEX + 4){
				ll.addView(mXKKeyList.get(QWERTY_KEYPAD_SPACE_INDEX + mAddSymbolCount));
				k++;
			}
			else if(i == mAddSymbolCount + QWERTY_KEYPAD_DELETE_INDEX)
				ll.addView(mDeleteButton);
			else if(i == mAddSymbolCount + QWERTY_KEYPAD_REFRESH_INDEX)
				ll.addView(mRefreshButton);
			else if(i == mAddSymbolCount + QWERTY_KEYPAD_SYMBOL_INDEX)
				ll.addView(mSymbolButton);
			else if(i == mAddSymbolCount + QWERTY_KEYPAD_COMPLETE_INDEX)
				ll.addView(mCompleteButton);
			else{
				ll.addView(mXKKeyList.get(k));
				k++;
			}
			
			// The pre-increment followed by i-- leaves i unchanged. It moves to the next row after
			// every 11th cell, so cell 44 starts row 4.
			if(++i%mKeypadColumnCount == 0)
				num++;

			i--;
		}
	}

	/**
	 * In symbol mode the symbol images cover keys 11..52, so letter images are not drawn. Function
	 * images come after the key images, and listeners are rewired last because blank status
	 * differs between modes.
	 */
	public void setXKKeypadButtonImage() {
		if(mSymbolMode){
			setNumberButtonImages();
			setSymbolButtonImages();
			setFunctionButtonImages();
		}else{
			setSymbolButtonImages();
			setNumberButtonImages();
			setCharacterButtonImages();
			setFunctionButtonImages();
		}
		setClickedEvent();
	}
}
