/*
 * Builds and drives a numeric keypad inside the hosting Activity: twelve key slots in three rows
 * of four, two of them blank at positions drawn from XKKeypadInterface.getRandom, plus a fourth
 * row holding refresh, delete and complete buttons. Callers set the XKEditText, dummy EditText and
 * core wrapper, then call initKeypad (views and sizes), makeXKKeypadIndex (key values and
 * accessibility text), setXKKeypad (adds views to rows) and setXKKeypadButtonImage (images and
 * listeners); changeConfiguration re-sizes after rotation. Key presses go to XKKeypadInterface,
 * while mDummyBuffer only holds one mask character per press for display. Cancel and complete
 * finish the Activity with a result unless the view type is 3.
 */
package com.nortevia.xecurekeypad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class XKNumberKeypad {
    private Context mContext;
    private Activity mActivity;

    /**
     * Ten non-blank slots: makeXKKeypadIndex allocates mXKKeypadIndex and mXKKeypadIndexText with
     * this length, and setKeyIndex reads exactly this many values when two of the twelve slots are
     * blank.
     */
    private final int NUMBER_KEYPAD_KEY_COUNT = 10;
    /**
     * Passed to isBlankIndex as the length of the blankIndex array built in setKeyIndex.
     */
    private final int NUMBER_KEYPAD_BLANK_COUNT = 2;
    /**
     * Only used as the divisor of the screen width for the refresh and delete images; the complete
     * image gets two of these widths, so the three bottom images span four of them.
     */
    private final int NUMBER_KEYPAD_FUNCTION_KEY_COUNT = 4;

    // 언어 타입 XKLanguageType.XK_LANGUAGE_TYPE_KOREAN : 한국어, XKLanguageType.XK_LANGUAGE_TYPE_ENGLISH : 영문
    private int mXKLanguageType = 0;

    // 보안입력창 타입(골드, 정사각형, 일반)
    // XKKeypadView.XK_KEYPAD_VIEW_TYPE_GOLD : 골드
    // XKKeypadView.XK_KEYPAD_VIEW_TYPE_SQUARE : 정사각형
    // XKKeypadView.XK_KEYPAD_VIEW_TYPE_NORMAL : 일반
    private int mXKViewType = 0;

    // 가상키패드 행, 열 개수
    private int mKeypadRowCount = 0;
    private int mKeypadColumnCount = 0;

    /**
     * Ten values from makeIndex or makeIndexE2E, kept so the refresh button can spread the same
     * values over new blank positions.
     */
    private int[] mXKKeypadIndex = null; // 키 인덱스
    private int mXKKeypadHeight = 0;     // 키패드 높이
    private int mXKKeyWidth = 0;         // 키 너비
    private int mXKKeyHeight = 0;        // 키 높이
    private int mXKKeyWidthMargin = 0;   // 키 간 너비 간격
    private int mXKKeyHeightMargin = 0;  // 키 간 높이 간격
    private String[] mXKKeypadIndexText = null; // 키 인덱스 문자열(접근성)

    private ImageView mInputImageView = null;
    private Drawable mXKBlankLogoImage = null;
    private XKEditText mXKEditText = null;
    private XKCoreWrapper mXKCoreWrapper = null;
    private XKKeypadResources mXKKeypadResources = null;
    private XKKeypadInterface mXKKeypadInterface = null;
    private XKKeypadTopLayout mXKKeypadTopLayout = null;

    /**
     * Single pending timer that resets the input image three seconds after the last key press;
     * each accepted press and inputCancel cancel it before anything new is scheduled, so at most
     * one is pending.
     */
    private Timer mInputKeyTimer = null;
    private EditText mDummyEditText = null;    // 더미 에디트텍스트 객체
    /**
     * Receives one mask character per accepted key press for view types 1, 2 and 3 and is shown in
     * mDummyEditText; delete removes the last one, so its length tracks presses, never key values.
     */
    private StringBuffer mDummyBuffer = new StringBuffer(); // 더미 문자열
    /**
     * Four row layouts built in initKeypad: three for key slots and the last for the function
     * buttons; exposed through getXKKeypadLayoutList.
     */
    private ArrayList<LinearLayout> mKeypadLayoutList = null;   // 키패드 버튼이 포함되는 부모 레이아웃
    /**
     * Twelve key slots in row-major order; a slot whose index is -1 is blank.
     */
    private ArrayList<XKKeyButton> mXKKeyList = null;
    private XKKeyButton mDeleteButton = null;
    private XKKeyButton mRefreshButton = null;
    private XKKeyButton mCompleteButton = null;

    private String mMaskLetter = null;
    private XKKeypadActionListener mKeypadActionListener = null;

    public XKNumberKeypad(Context context) {
        mContext = context;
        // The context must be an Activity, or this cast throws ClassCastException; the Activity
        // supplies resources, display metrics, views by id and the result on close.
        mActivity = (Activity) mContext;
    }

    // 키 버튼 포커스 해제
    private void clearButtonFocus() {
        // Used by refresh before setFirstButtonFocus, so focus moves to the first non-blank slot
        // of the new layout.
        for (int i = 0; i < mXKKeyList.size(); ++i) {
            mXKKeyList.get(i).clearFocus();
        }
    }

    // 키패드 버튼 레이아웃 배치
    private void initKeypadButton() {
        int display_height = 0;
        int display_width = 0;
        float dVal = 0.0f; // 항목간간격 + 좌우여백 비율
        int kVal = 0; // 키패드 높이 비율(%)

        // Portrait uses 0.2% of the screen per gap and 30% of its height for the keypad; any other
        // orientation uses 0.4% and 45%. changeConfiguration repeats this block and must stay in
        // step with it.
        int direction = mActivity.getResources().getConfiguration().orientation;
        if (direction == Configuration.ORIENTATION_PORTRAIT) {
            dVal = 0.2f;
            kVal = 30;
        } else {
            dVal = 0.4f;
            kVal = 45;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        display_width = metrics.widthPixels;
        display_height = metrics.heightPixels;

        // 키 간 너비 간격, 키 간 높이 간격
        int keyWidthMargin = mXKKeyWidthMargin = (int) (display_width * dVal) / 100;
        int keyHeightMargin = mXKKeyHeightMargin =  (int) (display_height * dVal) / 100;

        // 세로형 키패드 높이 30%, 가로형 45%
        mXKKeypadHeight = (display_height * kVal / 100);
        mXKKeyHeight = (mXKKeypadHeight - (mKeypadRowCount + 1) * keyHeightMargin) / mKeypadRowCount;
        mXKKeyWidth = (display_width - (mKeypadColumnCount + 1) * keyWidthMargin) / mKeypadColumnCount;

        mXKKeyList = new ArrayList<XKKeyButton>();

        // 키패드 버튼 레이아웃 크기 설정
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mXKKeyHeight);
        layoutParams.weight = 1.0f;
        layoutParams.gravity = Gravity.CENTER;

        // - 다시입력, 지움, 확인버튼 생성
        mRefreshButton = new XKKeyButton(mContext);
        mDeleteButton = new XKKeyButton(mContext);
        mCompleteButton = new XKKeyButton(mContext);
        // - 기능 버튼 레이아웃 크기 설정
        layoutParams.rightMargin = mXKKeyWidthMargin; // 오른쪽 여백(버튼 사이간격)
        mRefreshButton.setLayoutParams(layoutParams);
        mDeleteButton.setLayoutParams(layoutParams);

        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mXKKeyHeight);
        layoutParams.weight = 1.0f;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.rightMargin = 0; // 오른쪽 여백(버튼 사이간격)
        mCompleteButton.setLayoutParams(layoutParams);

        // 키패드 버튼 레이아웃 설정
        for (int i = 0; i < 12; ++i) {
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mXKKeyHeight);
            layoutParams.weight = 1.0f;
            layoutParams.gravity = Gravity.CENTER;

            if (i % mKeypadColumnCount == 0) { // 행의 첫번째 버튼
                layoutParams.leftMargin = 0; // 왼쪽 여백(버튼 사이간격)
            } else {
                layoutParams.leftMargin = mXKKeyWidthMargin; // 왼쪽 여백(버튼 사이간격)
            }

            XKKeyButton keyButton = new XKKeyButton(mContext);
            // Resets the slot before any value is assigned; setKeyIndex calls it again on every
            // slot before reassigning.
            keyButton.initKeyButton();
            keyButton.setLayoutParams(layoutParams);
            mXKKeyList.add(keyButton);
        }
    }

    // 키패드 닫기(= 입력취소)
    private void inputCancel() {
        // 인덱스 삭제
        if (mInputKeyTimer != null) {
            // Cancelling keeps the timer from resetting the input image after the keypad closes;
            // purge drops the cancelled task from the timer's queue.
            mInputKeyTimer.cancel();
            mInputKeyTimer.purge();
            mInputKeyTimer = null;
        }
        mXKKeypadInterface.clearIndex();

        if (mXKEditText.getE2EURL() != null) {
            // E2E 사용 시 세션 타임 아웃 종료
            if (mXKKeypadTopLayout != null) {
                mXKKeypadTopLayout.endSessionTimer();
            }
        }

        // For view type 3 only the state above is reset; every other type finishes the Activity
        // with RESULT_CANCELED, passing back the Activity's own intent.
        if (mXKViewType != 3) {
            Intent intent = mActivity.getIntent();
            mActivity.setResult(Activity.RESULT_CANCELED, intent);
            mActivity.finish();
        }
    }

    // 입력완료
    private void inputComplete() {
        // E2E 사용 시 세션 타임 아웃 종료
        String e2EURL = mXKEditText.getE2EURL();
        // The session timer ends before the listener runs; the listener is notified for every view
        // type, and only types other than 3 then cancel the input timer and finish with RESULT_OK.
        // Unlike inputCancel, clearIndex is not called here.
        if (mXKKeypadTopLayout != null && e2EURL != null) {
            mXKKeypadTopLayout.endSessionTimer();
        }

        if (mKeypadActionListener != null) {
            mKeypadActionListener.onCompletePressed();
        }

        if (mXKViewType != 3) {
            if (mInputKeyTimer != null) {
                mInputKeyTimer.cancel();
                mInputKeyTimer.purge();
                mInputKeyTimer = null;
            }
            Intent intent = mActivity.getIntent();
            mActivity.setResult(Activity.RESULT_OK, intent);
            mActivity.finish();
        }
    }

    // 공백키 확인
    private boolean isBlankIndex(int[] blankArray, int size, int index) {
        boolean isBlank = false;

        // Linear search of the first size entries; with size 2 it checks both blank positions
        // drawn in setKeyIndex.
        for (int i = 0; i < size; ++i) {
            if (blankArray[i] == index) {
                isBlank = true;
                break;
            }
        }

        return isBlank;
    }

    // 키패드 이미지 파일 크기 조정
    private Drawable resizeBackgroundImage(int resid, int width, int height) {
        Drawable returnDrawable = null;

        // Decodes at ARGB_8888 and scales to the exact target size with filtering. A resource id
        // of 0 from getIdentifier makes decodeResource return null and createScaledBitmap throw
        // NullPointerException, and a width or height of zero or less throws
        // IllegalArgumentException; both are caught and null is returned.
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap original = BitmapFactory.decodeResource(mActivity.getResources(), resid, options);
            Bitmap resized = Bitmap.createScaledBitmap(original, width, height, true);

            returnDrawable = new BitmapDrawable(mActivity.getResources(), resized);
        } catch (IllegalArgumentException|NullPointerException e) {
        }

        return returnDrawable;
    }

    // 입력완료/입력취소 버튼 이미지 설정
    private void setButtonImage(Button completeButton, Button cancelButton) {
        int button_width = 0;
        int button_height = 0;

        LinearLayout layout = (LinearLayout) mActivity.findViewById(mActivity.getResources().getIdentifier("edittext_layout", "id", mActivity.getPackageName()));
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
        // Button height follows the edit text row's height; if that is WRAP_CONTENT or
        // MATCH_PARENT it is negative, resizing fails and both buttons are hidden.
        button_height = layoutParams.height;

        int direction = mActivity.getResources().getConfiguration().orientation;
        if (direction == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout.LayoutParams cancelButtonParams = (LinearLayout.LayoutParams) cancelButton.getLayoutParams();

            DisplayMetrics metrics = new DisplayMetrics();
            Display display = mActivity.getWindowManager().getDefaultDisplay();
            display.getMetrics(metrics);

            // 화면 너비의 2/7 에서 여백을 뺀 나머지를 두 버튼이 나눔
            button_width = (metrics.widthPixels * 2 / 7
                    - layoutParams.leftMargin - layoutParams.rightMargin * 2 - cancelButtonParams.leftMargin) / 2;
        } else if (direction == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait uses a fixed 163 dp per button, 489 px at density 3. In an orientation that
            // is neither, the width stays 0, resizing fails and both buttons are hidden.
            button_width = (int) (163 * mActivity.getResources().getDisplayMetrics().density);

            button_height = layoutParams.height;
        }

        // 입력완료 버튼
        Drawable buttonDrawable = null;
        // Korean uses one drawable name and every other language the English one; a missing
        // drawable hides the button rather than showing it blank.
        if (mXKLanguageType == XKEditText.XK_LANGUAGE_TYPE_KOREAN) {
            buttonDrawable = resizeBackgroundImage(mActivity.getResources().getIdentifier("fullview_ok", "drawable", mActivity.getPackageName()), button_width, button_height);
        } else {
            buttonDrawable = resizeBackgroundImage(mActivity.getResources().getIdentifier("fullview_ok_e", "drawable", mActivity.getPackageName()), button_width, button_height);
        }
        if (buttonDrawable != null) {
            completeButton.setBackground(buttonDrawable);
            completeButton.setVisibility(View.VISIBLE);
        } else {
            completeButton.setVisibility(View.GONE);
        }

        // 입력취소 버튼
        buttonDrawable = null;
        if (mXKLanguageType == XKEditText.XK_LANGUAGE_TYPE_KOREAN) {
            buttonDrawable = resizeBackgroundImage(mActivity.getResources().getIdentifier("fullview_cancel", "drawable", mActivity.getPackageName()), button_width, button_height);
        } else {
            buttonDrawable = resizeBackgroundImage(mActivity.getResources().getIdentifier("fullview_cancel_e", "drawable", mActivity.getPackageName()), button_width, button_height);
        }
        if (buttonDrawable != null) {
            cancelButton.setBackground(buttonDrawable);
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            cancelButton.setVisibility(View.GONE);
        }
    }

    // 입력완료/입력취소 버튼 레이아웃 설정
    private void setButtonLayout() {
        Configuration config = mActivity.getResources().getConfiguration();

        LinearLayout layout = (LinearLayout) mActivity.findViewById(mActivity.getResources().getIdentifier("edittext_button_layout", "id",  mActivity.getPackageName()));

        // 이미 등록된 버튼 레이아웃 삭제
        View buttonLayout = layout.findViewWithTag("input_button_layout");
        if (buttonLayout != null) {
            layout.removeView(buttonLayout);
        }

        LinearLayout editTextLayout = (LinearLayout) mActivity.findViewById(mActivity.getResources().getIdentifier("edittext_layout", "id",  mActivity.getPackageName()));
        LinearLayout.LayoutParams editTextParams = (LinearLayout.LayoutParams) editTextLayout.getLayoutParams();

        buttonLayout = new LinearLayout(mActivity);
        ((LinearLayout) buttonLayout).setOrientation(LinearLayout.HORIZONTAL);

        Button completeButton = new Button(mActivity);
        Button cancelButton = new Button(mActivity);

        // setClickedEvent finds these buttons by these tags to attach listeners, so both places
        // must use the same strings.
        completeButton.setTag("input_complete_button");
        cancelButton.setTag("input_cancel_button");

        int direction = config.orientation;
        // Landscape puts the buttons beside the edit text: weights 5 and 2 give the edit text 5/7
        // of the row, the share setButtonImage assumes when sizing images; cancel comes first and
        // complete gets a 5 dp gap.
        if (direction == Configuration.ORIENTATION_LANDSCAPE) { // 키패드 가로형
            layout.setOrientation(LinearLayout.HORIZONTAL);

            editTextParams.width = 0;
            editTextParams.weight = 5.0f;

            editTextLayout.setLayoutParams(editTextParams);

            LinearLayout.LayoutParams buttonLayoutParam = new LinearLayout.LayoutParams(0, editTextParams.height, 2.0f);
            buttonLayoutParam.rightMargin = editTextParams.rightMargin;
            buttonLayout.setLayoutParams(buttonLayoutParam);
            ((LinearLayout) buttonLayout).setGravity(Gravity.CENTER);


            cancelButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            param.leftMargin = (int) (5 * mActivity.getResources().getDisplayMetrics().density);
            completeButton.setLayoutParams(param);

            ((LinearLayout) buttonLayout).addView(cancelButton);
            ((LinearLayout) buttonLayout).addView(completeButton);
        } else if (direction == Configuration.ORIENTATION_PORTRAIT) { // 키패드 세로형
            // Portrait stacks the button row under a full-width edit text, with the same side
            // margins and height, a 10 dp top gap and a 4 dp gap before complete.
            layout.setOrientation(LinearLayout.VERTICAL);

            editTextParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            editTextParams.weight = 0.0f;

            editTextLayout.setLayoutParams(editTextParams);

            LinearLayout.LayoutParams buttonLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, editTextParams.height);
            buttonLayoutParam.leftMargin = editTextParams.leftMargin;
            buttonLayoutParam.rightMargin = editTextParams.rightMargin;
            buttonLayoutParam.topMargin = (int) (10 * mActivity.getResources().getDisplayMetrics().density);
            buttonLayout.setLayoutParams(buttonLayoutParam);
            ((LinearLayout) buttonLayout).setGravity(Gravity.CENTER);

            cancelButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            param.leftMargin = (int) (4 * mActivity.getResources().getDisplayMetrics().density);
            completeButton.setLayoutParams(param);

            ((LinearLayout) buttonLayout).addView(cancelButton);
            ((LinearLayout) buttonLayout).addView(completeButton);
        }

        // The tag lets the next call remove this layout. Images are set afterwards because
        // setButtonImage reads the cancel button's params assigned above.
        buttonLayout.setTag("input_button_layout");
        layout.addView(buttonLayout);

        // 버튼 이미지 설정
        setButtonImage(completeButton, cancelButton);
    }

    // 입력 버튼 클릭 시 백그라운드 색상 변경
    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener mTouchEvent = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Press multiplies the background by a fixed color filter; release clears it and calls
            // performClick, which runs the view's OnClickListener. Returning true consumes every
            // event, so the view's own onTouchEvent does not run; both branches need the view to
            // have a background.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                view.getBackground().clearColorFilter();
                view.performClick();
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                int color = Color.parseColor("#a0a0a0");
                view.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            }
            return true;
        }
    };

    // 키패드 버튼 클릭 이벤트 설정
    @SuppressLint("ClickableViewAccessibility")
    private void setClickedEvent() {
        boolean isUseInputButton = mXKEditText.getUseInputButton();

        // The complete and cancel buttons exist only under the same condition setButtonLayout
        // uses; a lookup that finds nothing is skipped.
        if (mXKViewType == 1 && isUseInputButton) {
            //입력/취소 버튼 리스너 설정
            LinearLayout layout = (LinearLayout) mActivity.findViewById(mActivity.getResources().getIdentifier("edittext_button_layout", "id",  mActivity.getPackageName()));

            Button completeButton = (Button) layout.findViewWithTag("input_complete_button");
            Button cancelButton = (Button) layout.findViewWithTag("input_cancel_button");

            if (completeButton != null) {
                completeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        inputComplete();
                    }
                });
                completeButton.setOnTouchListener(mTouchEvent);
            }

            if (cancelButton != null) {
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        inputCancel();
                    }
                });
                cancelButton.setOnTouchListener(mTouchEvent);
            }
        }

        // 번호 버튼 리스너 설정
        for (int i = 0; i < mXKKeyList.size(); ++i) {
            final XKKeyButton keypadButton = mXKKeyList.get(i);

            // Blank slots get no listener and cannot take focus or clicks, so focus and
            // setFirstButtonFocus skip them. Non-blank slots are re-enabled because refresh can
            // move a blank onto a slot that was blank before.
            if (keypadButton.getIndex() == -1) {
                keypadButton.setOnClickListener(null);

                keypadButton.setFocusable(false);
                keypadButton.setFocusableInTouchMode(false);
                keypadButton.setClickable(false);

                continue;
            } else {
                keypadButton.setFocusable(true);
                keypadButton.setFocusableInTouchMode(true);
                keypadButton.setClickable(true);
            }

            keypadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int maxLength = mXKEditText.getKeypadMaxLength();
                    // Created on the thread running onClick so the timer task, which runs on the
                    // Timer's own thread, can post the image reset back to this thread.
                    final Handler aHandler = new Handler();

                    XKKeyButton keyButton = (XKKeyButton) v;

                    // A press at the input's maximum length is ignored before any timer, image or
                    // buffer change.
                    if (mXKCoreWrapper.getIndexCount() == maxLength) {
                        return;
                    }

                    // Restarting the timer on each press makes the image reset three seconds after
                    // the last press, not the first.
                    if (mInputKeyTimer != null) {
                        mInputKeyTimer.cancel();
                        mInputKeyTimer.purge();
                        mInputKeyTimer = null;
                    }

                    // 3초 후 입력 표시 이미지를 공백으로 되돌림
                    mInputKeyTimer = new Timer();
                    TimerTask inputKeyTask = new TimerTask() {
                        @Override
                        public void run() {
                            aHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // mInputImageView is only assigned when initKeypad found the
                                    // top layout, so each use is guarded by that check.
                                    if (mXKKeypadTopLayout != null) {
                                        mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
                                    }
                                }
                            });
                        }
                    };

                    mInputKeyTimer.schedule(inputKeyTask, 3000);

                    if (mXKKeypadTopLayout != null) {
                        mInputImageView.setImageResource(keyButton.getClickedImageID());
                    }

                    // The key is handed to the interface; only a mask character, never the key
                    // value, is added to the display buffer below.
                    mXKKeypadInterface.getIndexData(keyButton);

                    // View types 1 and 2 append the mask, type 3 does the same but ignores any
                    // exception, and other types show nothing. A null or empty mask string falls
                    // back to *.
                    if (mXKViewType != 1 && mXKViewType != 2) {
                        if (mXKViewType == 3) {
                            try {
                                if (mMaskLetter != null && mMaskLetter.length() != 0) {
                                    mDummyBuffer.append(mMaskLetter);
                                } else {
                                    mDummyBuffer.append("*");
                                }

                                mDummyEditText.setText(mDummyBuffer);
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        if (mMaskLetter != null && mMaskLetter.length() != 0) {
                            mDummyBuffer.append(mMaskLetter);
                        } else {
                            mDummyBuffer.append("*");
                        }

                        mDummyEditText.setText(mDummyBuffer);
                    }
                }
            });

            keypadButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    XKKeyButton keyButton = (XKKeyButton)v;

                    int action = event.getAction();

                    // Touches with more than one pointer are not consumed and never click, so a
                    // second finger cannot press a key.
                    if (event.getPointerCount() > 1) {
                        return false;
                    }
                    if (action == MotionEvent.ACTION_UP) {
                        keyButton.getBackground().clearColorFilter();
                        keyButton.performClick();
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        int color = Color.parseColor("#a0a0a0");
                        keyButton.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);

                    }
                    return true;
                }
            });
        }

        // Refresh keeps the same ten key values but draws new blank positions, then rebuilds
        // images and listeners and moves focus to the first non-blank slot.
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 인덱스 재배열
                setKeyIndex(mXKKeypadIndex);

                // 이미지 삽입
                setXKKeypadButtonImage();

                clearButtonFocus();
                setFirstButtonFocus();

                if (mXKKeypadTopLayout != null) {
                    mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
                }
            }
        });

        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One mask character is dropped only when one exists; deleteIndex is still called
                // when the buffer is already empty.
                if (mXKViewType == 1 || mXKViewType == 2 || mXKViewType == 3) {
                    int length = mDummyBuffer.length();

                    if (length > 0) {
                        mDummyBuffer.deleteCharAt(length - 1);
                        mDummyEditText.setText(mDummyBuffer);
                    }
                }

                mXKKeypadInterface.deleteIndex();

                if (mXKKeypadTopLayout != null) {
                    mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
                }
            }
        });

        mDeleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long press empties the mask for types 1 and 2 only, then calls clearIndex;
                // returning false leaves the long press unconsumed.
                if (mXKViewType == 1 || mXKViewType == 2) {
                    mDummyBuffer.setLength(0);
                    mDummyEditText.setText(mDummyBuffer);
                }

                if (mXKKeypadTopLayout != null) {
                    mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
                }

                mXKKeypadInterface.clearIndex();

                return false;
            }
        });

        mCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputComplete();
            }
        });

        // The shared listener gives these three buttons the press tint and fires their click
        // listeners on release.
        mRefreshButton.setOnTouchListener(mTouchEvent);
        mDeleteButton.setOnTouchListener(mTouchEvent);
        mCompleteButton.setOnTouchListener(mTouchEvent);
    }

    // 키 인덱스 배치 (공백 키 2개를 임의 위치에 둠)
    private void setKeyIndex(int[] keyIndex) {
        int indexCursor = 0;
        // Every slot is reset first so no value from a previous layout survives.
        for (int i = 0; i < mXKKeyList.size(); ++i) {
            mXKKeyList.get(i).initKeyButton();
        }

        mXKKeypadInterface.initRandom();

        // getRandom is asked for 0 to 5 and for 6 to 11, one blank per half. The two must be
        // distinct slots inside 0 to 11, leaving exactly ten non-blank slots to take the ten
        // entries of keyIndex in order.
        int[] blankIndex = new int[2];
        blankIndex[0] = mXKKeypadInterface.getRandom(0, 5);
        blankIndex[1] = mXKKeypadInterface.getRandom(6, 11);

        // Example: blanks at 2 and 9 give slots 0 and 1 keyIndex[0] and [1], slot 2 blank, slots 3
        // to 8 keyIndex[2] to [7], slot 9 blank, slots 10 and 11 keyIndex[8] and [9].
        for (int i = 0; i < 12; ++i) {
            int keyValue = 0;

            if (isBlankIndex(blankIndex, NUMBER_KEYPAD_BLANK_COUNT, i)) {
                keyValue = -1;
            } else {
                keyValue = keyIndex[indexCursor++];
            }

            mXKKeyList.get(i).setIndex(keyValue);
        }
    }

    // 화면 회전 시 레이아웃 재설정
    public void changeConfiguration() {
        int display_height = 0;
        int display_width = 0;

        float dVal = 0.0f; // 항목간간격 + 좌우여백 비율
        int kVal = 0; // 키패드 높이 비율(%)

        // Same sizing as initKeypadButton, but existing params are updated in place so the views
        // stay attached; it needs the rows and keys that initKeypad created.
        int direction = mActivity.getResources().getConfiguration().orientation;
        if (direction == Configuration.ORIENTATION_PORTRAIT) { // 세로형
            dVal = 0.2f;
            kVal = 30;
        } else { // 가로형
            dVal = 0.4f;
            kVal = 45;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        display_width = metrics.widthPixels;
        display_height = metrics.heightPixels;

        // 키 간 너비 간격, 키 간 높이 간격
        int keyWidthMargin = mXKKeyWidthMargin = (int) (display_width * dVal) / 100;
        int keyHeightMargin = mXKKeyHeightMargin =  (int) (display_height * dVal) / 100;

        // 세로형 키패드 높이 30%, 가로형 45%
        int keypadHeight = mXKKeypadHeight = (display_height * kVal / 100);
        mXKKeyHeight = (keypadHeight - (mKeypadRowCount + 1) * keyHeightMargin) / mKeypadRowCount;
        mXKKeyWidth = (display_width - (mKeypadColumnCount + 1) * keyWidthMargin) / mKeypadColumnCount;

        // Row params are the RelativeLayout params from initKeypad; only the top gap and padding
        // change, and the last row again gets the bottom gap.
        for (int i = 0; i < mKeypadLayoutList.size(); ++i) {
            LinearLayout row = mKeypadLayoutList.get(i);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) row.getLayoutParams();
            params.topMargin = mXKKeyHeightMargin;
            row.setLayoutParams(params);

            if (i == mKeypadRowCount - 1) {
                row.setPadding(mXKKeyWidthMargin, 0, mXKKeyWidthMargin, mXKKeyHeightMargin);
            } else {
                row.setPadding(mXKKeyWidthMargin, 0, mXKKeyWidthMargin, 0);
            }
        }

        for (int i = 0; i < mXKKeyList.size(); ++i) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mXKKeyList.get(i).getLayoutParams();
            params.height = mXKKeyHeight;

            if (i % mKeypadColumnCount == 0) {
                params.leftMargin = 0;
            } else {
                params.leftMargin = mXKKeyWidthMargin;
            }

            mXKKeyList.get(i).setLayoutParams(params);
        }

        // Function buttons keep their weights and only take the new height and gaps.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mRefreshButton.getLayoutParams();
        params.height = mXKKeyHeight;
        params.rightMargin = mXKKeyWidthMargin;
        mRefreshButton.setLayoutParams(params);

        params = (LinearLayout.LayoutParams) mDeleteButton.getLayoutParams();
        params.height = mXKKeyHeight;
        params.rightMargin = mXKKeyWidthMargin;
        mDeleteButton.setLayoutParams(params);

        // The images that follow are rescaled to the new key size; that call also re-runs
        // setButtonLayout when used and reattaches every listener.
        params = (LinearLayout.LayoutParams) mCompleteButton.getLayoutParams();
        params.height = mXKKeyHeight;
        mCompleteButton.setLayoutParams(params);

        // 이미지 삽입
        setXKKeypadButtonImage();
    }

    // 키패드 닫기
    public void closeKeypad() {
        // Closes through the complete path, so the listener is notified and, outside view type 3,
        // the Activity finishes with RESULT_OK.
        inputComplete();
    }

    // 키패드 높이
    public int getXKKeypadHeight() {
        // Set by initKeypadButton and changeConfiguration; 0 before initKeypad.
        return mXKKeypadHeight;
    }

    // 키패드 버튼 레이아웃 리스트 가져오기
    public ArrayList<LinearLayout> getXKKeypadLayoutList() {
        return mKeypadLayoutList;
    }

    // 키패드 UI 초기화
    public void initKeypad() {
        // 가상 키패드 설정
        mXKLanguageType = mXKEditText.getXKLanguageType(); // XKEditText 의 languagetype 을 가져옴
        // mXKEditText and mXKCoreWrapper must be set before this call, since both are read here
        // and the wrapper is handed to the interface.
        mXKViewType =  mXKEditText.getKeypadViewType(); // XKEditText 의 viewtype 을 가져옴
        mMaskLetter = mXKEditText.getMaskString(); // MaskString 을 가져옴

        mXKKeypadResources = new XKKeypadResources(mActivity);
        mXKKeypadInterface = new XKKeypadInterface(mXKEditText, mXKCoreWrapper);
        mXKKeypadInterface.clearIndex();

        // 최상단 레이아웃
        mXKKeypadTopLayout = (XKKeypadTopLayout) mActivity.findViewById(mActivity.getResources().getIdentifier("xk_keypad_top_layout", "id",  mActivity.getPackageName()));

        // The top layout is optional; without it the input image is never shown and every image
        // update is skipped.
        if (mXKKeypadTopLayout != null) {
            mInputImageView = mXKKeypadTopLayout.getInputImageView();
            mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());// 입력 그림을 셋팅한다.
        }

        // 일반 키패드 일 경우 닫기 버튼 설정(리스너)
        if (mXKViewType == 1) {
            ImageButton closeKeypadButton = (ImageButton) mActivity.findViewById(mActivity.getResources().getIdentifier("cancel_button", "id",  mActivity.getPackageName()));

            if (closeKeypadButton != null) {
                closeKeypadButton.setContentDescription("닫기");

                closeKeypadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        inputCancel();
                    }
                });
            }
        }

        mKeypadLayoutList = new ArrayList<LinearLayout>();
        // Twelve slots in three rows give four columns; one more row holds the function buttons.
        // Both counts must be set before initKeypadButton divides by them.
        mKeypadColumnCount = 12 / 3;
        mKeypadRowCount = 3 + 1;

        // 가상키패드 관련 설정
        initKeypadButton();

        // 가상 키패드 행 수 만큼 키패드 레이아웃 생성
        for (int i = 0; i < mKeypadRowCount; ++i) {
            // 키패드 레이아웃 생성
            LinearLayout rowLayout = new LinearLayout(mContext);

            // 키패드 레이아웃 크기 설정
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // 첫행이 아닐 경우 이전 행 레이아웃 아래에 배치
            if (i != 0) {
                // Rows stack with BELOW on the previous row's id; each id comes from that row's
                // new params object's hash code and is set before the next row refers to it.
                layoutParams.addRule(RelativeLayout.BELOW, mKeypadLayoutList.get(i - 1).getId());
            }

            // 레이아웃간 여백 설정
            layoutParams.topMargin = mXKKeyHeightMargin;
            rowLayout.setId(layoutParams.hashCode());
            rowLayout.setLayoutParams(layoutParams);

            // 레이아웃 여백 지정
            if (i == mKeypadRowCount - 1) {
                // Side padding equals the key gap, so with the margins between keys each row has
                // five gaps across, as the key width formula assumes; the last row also gets a
                // bottom gap, giving five vertical gaps with the four top margins.
                rowLayout.setPadding(mXKKeyWidthMargin, 0, mXKKeyWidthMargin, mXKKeyHeightMargin);
            } else {
                rowLayout.setPadding(mXKKeyWidthMargin, 0, mXKKeyWidthMargin, 0);
            }

            // 키패드 레이아웃 리스트에 추가
            mKeypadLayoutList.add(rowLayout);
        }
    }

    // 키 인덱스 생성
    public int makeXKKeypadIndex() {
        mXKKeypadIndex = new int[NUMBER_KEYPAD_KEY_COUNT];
        String e2EURL = mXKEditText.getE2EURL();

        int err_code = 0;

        // E2E 사용 시
        if (e2EURL != null) {
            err_code = mXKKeypadInterface.makeIndexE2E(mXKKeypadIndex, NUMBER_KEYPAD_KEY_COUNT, 0, e2EURL);
        } else {
            err_code = mXKKeypadInterface.makeIndex(mXKKeypadIndex, NUMBER_KEYPAD_KEY_COUNT, 0);
        }

        if (err_code != 0) {
            return err_code;
        }

        // 키 인덱스 배치
        setKeyIndex(mXKKeypadIndex);

        // Index text is fetched only after the layout succeeded; setXKKeypadButtonImage reads it
        // in slot order, so this must run before images are set.
        mXKKeypadIndexText = new String[NUMBER_KEYPAD_KEY_COUNT];
        err_code = mXKKeypadInterface.getIndexText(mXKKeypadIndexText, NUMBER_KEYPAD_KEY_COUNT, 0);

        return err_code;
    }

    // 첫번째 버튼 포커스 지정
    public void setFirstButtonFocus() {
        // View type 3 takes no focus here; otherwise the first non-blank slot in row order takes
        // it.
        if (mXKViewType == 3) {
            return;
        }

        for (int i = 0; i < mXKKeyList.size(); ++i) {
            XKKeyButton keyButton = mXKKeyList.get(i);

            if (keyButton.getIndex() != -1) {
                keyButton.requestFocus();
                break;
            }
        }
    }

    public void setKeypadActionListener(XKKeypadActionListener listener) {
        mKeypadActionListener = listener;
    }

    // 공백 키 이미지 설정
    public void setXKBlankLogoImage(Drawable drawable) {
        mXKBlankLogoImage = drawable;
    }

    // 코어 래퍼 설정
    public void setXKCoreWrapper(XKCoreWrapper wrapper) {
        mXKCoreWrapper = wrapper;
    }

    // 에디트텍스트 설정
    public void setXKEditText(XKEditText xkEditText, EditText editText) {
        mXKEditText = xkEditText;
        mDummyEditText = editText;
    }

    // 키패드 생성 및 이벤트 설정
    public void setXKKeypad() {
        // With E2E, the session timer restarts with the core wrapper's session time before the
        // keys are placed.
        if (mXKEditText.getE2EURL() != null) {
            if (mXKKeypadTopLayout != null) {
                mXKKeypadTopLayout.refreshSessionTimer(mXKCoreWrapper.getE2ESessionTime());
            }
        }

        int index = 0;
        int rowIndex = 0;

        // Each filled group of four advances the row, so slots 0-3, 4-7 and 8-11 go to rows 0, 1
        // and 2. A second call would add views that already have a parent, which addView rejects
        // with IllegalStateException.
        for (int i = 0; i < 12; ++i) {
            mKeypadLayoutList.get(rowIndex).addView(mXKKeyList.get(i)); // 키패드 번호 버튼 추가
            index++;

            if (index % mKeypadColumnCount == 0) { // 한 행이 차면 다음 행으로
                rowIndex++;
            }
        }

        // 다시입력, 지움, 확인 버튼이 위치한 레이아웃
        LinearLayout rowLayout = mKeypadLayoutList.get(mKeypadRowCount - 1);
        rowLayout.addView(mRefreshButton);
        rowLayout.addView(mDeleteButton);
        rowLayout.addView(mCompleteButton);
    }

    // 이미지 파일 설정
    public void setXKKeypadButtonImage() {
        boolean isUseInputButton = mXKEditText.getUseInputButton();

        // Also runs on refresh and rotation, so everything below is reapplied, ending with fresh
        // listeners.
        if (mXKViewType == 1 && isUseInputButton) {
            // 입력완료/입력취소 버튼 배열 및 이미지 설정
            setButtonLayout();
        }

        int[] numberImageID = mXKKeypadResources.getNumberImageIDs(); // 키 이미지 가져오기
        int[] clickedNumberImageID = mXKKeypadResources.getClickedNumberImageIDs();  // 키패드 버튼 클릭된 이미지 가져오기
        // index counts only non-blank slots, so the n-th non-blank slot gets the n-th image,
        // clicked image and index text, matching the n-th value setKeyIndex gave it.
        int index = 0;

        for (int i = 0; i < 12; ++i) {
            mXKKeyList.get(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

            // A blank uses the drawable from setXKBlankLogoImage unscaled if one was set, else the
            // scaled blank resource; with neither it is only sized and stays important for
            // accessibility.
            if (mXKKeyList.get(i).getIndex() == -1) { // index 가 -1 이면 공백 키
                // 공백 키 이미지 사이즈 설정
                Drawable backImg = mXKBlankLogoImage;

                if (backImg == null) {
                    backImg = resizeBackgroundImage(mXKKeypadResources.getNumberBlankImageID(), mXKKeyWidth, mXKKeyHeight);
                }

                // 공백 키 이미지 설정
                if (backImg == null) {
                    mXKKeyList.get(i).setWidth(mXKKeyWidth);
                    mXKKeyList.get(i).setHeight(mXKKeyHeight);
                } else {
                    mXKKeyList.get(i).setBackground(backImg);

                    // 공백 키는 설명 제거
                    mXKKeyList.get(i).setContentDescription(null);
                    // 접근성 기능의 영향을 받지 않도록 설정함
                    mXKKeyList.get(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                }
            } else {
                // - 키 이미지 사이즈 설정
                Drawable keyBackground = resizeBackgroundImage(numberImageID[index], mXKKeyWidth, mXKKeyHeight);
                // - 키 이미지 설정
                mXKKeyList.get(i).setBackground(keyBackground);
                mXKKeyList.get(i).setClickedImageID(clickedNumberImageID[index]);
                mXKKeyList.get(i).setContentDescription(mXKKeypadIndexText[index]);

                index++;
            }
        }

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        // Example: width 1080 gives 270 px for refresh and delete and 540 px for complete, all at
        // key height.
        int functionButtonWidth = metrics.widthPixels / NUMBER_KEYPAD_FUNCTION_KEY_COUNT;

        // 키패드 하단부 다시입력, 지움 버튼 이미지 삽입
        Drawable functionBackground = resizeBackgroundImage(mXKKeypadResources.getNumberRefreshImageID(), functionButtonWidth, mXKKeyHeight);
        mRefreshButton.setBackground(functionBackground);
        mRefreshButton.setContentDescription("재배열");

        functionBackground = resizeBackgroundImage(mXKKeypadResources.getNumberDeleteImageID(), functionButtonWidth, mXKKeyHeight);
        mDeleteButton.setBackground(functionBackground);
        mDeleteButton.setContentDescription("삭제");

        // 키패드 하단부 입력완료 버튼 이미지 삽입
        if (mXKLanguageType == XKEditText.XK_LANGUAGE_TYPE_KOREAN) {
            functionBackground = resizeBackgroundImage(mXKKeypadResources.getNumberCloseImageID(), functionButtonWidth * 2, mXKKeyHeight);
        } else {
            functionBackground = resizeBackgroundImage(mXKKeypadResources.getmNumberCloseImageEngID(), functionButtonWidth * 2, mXKKeyHeight);
        }

        mCompleteButton.setBackground(functionBackground);
        mCompleteButton.setContentDescription("입력완료");

        // 키패드 버튼 클릭 이벤트 설정
        setClickedEvent();
    }

}
