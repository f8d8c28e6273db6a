/*
 * Builds a numeric keypad whose ten digit keys are dealt to shuffled positions, sizes its rows and
 * buttons from the display, and turns each press into an index call plus one mask string in a
 * separate text field. Callers set the edit text and core wrapper first, then call initKeypad
 * (settings, helper objects, row layouts and buttons), makeXKKeypadIndex (index arrays and
 * shuffle), setXKKeypad (puts buttons into rows) and setXKKeypadButtonImage (images and
 * listeners). That order is required: each step reads fields the earlier ones fill, such as
 * mXKKeyList, mIndexLocationData and mXKKeypadIndexText. The press handlers share mDummyBuffer,
 * mInputKeyTimer and the index interface. Complete and cancel end the host activity with RESULT_OK
 * or RESULT_CANCELED, except that view type 3 behaves differently.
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
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance holds both the key views and the state of one input session, and it is bound to a
 * single Activity through the constructor cast.
 */
public class XKNumberRandomKeypad {

    /**
     * Sizes the index and text arrays and the digit button list; setKeyIndex stops once this many
     * distinct random values have been drawn.
     */
    private final int NUMBER_KEYPAD_KEY_COUNT = 10; // 키패드 (기본) 숫자 키 개수
    private final int NUMBER_KEYPAD_FUNCTION_KEY_COUNT = 3; // 키패드 (기본) 기능 키 개수 (재배열, 입력완료, backspace)
    private int mXKLanguageType = 0; // 언어 타입
    /**
     * Read from the edit text in initKeypad. Types 1, 2 and 3 mirror presses into the mask field.
     * Type 1 can add the extra complete/cancel row. Type 3 skips focus and ends with onBackPressed
     * instead of finish.
     */
    private int mXKViewType; // 키패드 보기 타입
    /**
     * Set to 5 in initKeypad (the complete/cancel row, three digit rows and the bottom row). It is
     * a divisor in the size formulas, so it must be set before initKeypadButton runs.
     */
    private int mKeypadRowCount = 0; // 키패드 로우 줄 개수
    /**
     * Set to 3 in initKeypad. It divides the display width and decides which digit keys get no
     * left margin.
     */
    private int mKeypadColumnCount = 0; // 키패드 칼럼 칸 개수
    /**
     * Filled by makeXKKeypadIndex and passed again to setKeyIndex by the refresh button, so a
     * reshuffle reuses the same index values in a new button order.
     */
    private int[] mXKKeypadIndex = null; // 버튼 위치정보
    private int mXKKeypadHeight = 0; // 키패드 전체 높이
    private int mXKKeyWidth = 0; // 버튼 가로 길이
    private int mXKKeyHeight = 0; // 버튼 세로 길이
    private int mXKKeyWidthMargin = 0; // 버튼 가로 마진
    private int mXKKeyHeightMargin = 0; // 버튼 세로 마진
    /**
     * Accessibility text per key. It is looked up by the same position in mIndexLocationData that
     * selects the key images.
     */
    private String[] mXKKeypadIndexText = null; // 버튼 위치정보 텍스트 값
    private ImageView mInputImageView = null; // 입력값 이미지 뷰
    private Drawable mXKBlankLogoImage = null; // 로고 이미지
    private XKEditText mXKEditText = null;
    private XKCoreWrapper mXKCoreWrapper = null;
    private XKKeypadResources mXKKeypadResources = null;
    private XKKeypadInterface mXKKeypadInterface = null;
    private XKKeypadTopLayout mXKKeypadTopLayout = null;
    /**
     * Recreated on each accepted digit press. It resets the input image three seconds after the
     * latest press.
     */
    private Timer mInputKeyTimer = null; // 마지막 키입력 텀 체크용
    private EditText mDummyEditText = null; // 마스크형 입력 수단
    /**
     * Grows by one mask string per accepted digit press. It shrinks by one character on delete and
     * is emptied on a long press of delete.
     */
    private StringBuffer mDummyBuffer = new StringBuffer(); // 마스크형 입력 시 사용

    private ArrayList<LinearLayout> mKeypadLayoutList = null; // 키패드 line 리스트
    private ArrayList<XKKeyButton> mXKKeyList = null; // 키 리스트
    private XKKeyButton mDeleteButton = null; // 삭제 버튼
    private XKKeyButton mRefreshButton = null; // 재배열 버튼
    private XKKeyButton mCompleteButton = null; // 입력완료 버튼
    private XKKeyButton mCancelButton = null; // 입력취소 버튼

    private Context mContext = null; // View 생성시 사용
    private Activity mActivity = null;

    private String mMaskLetter = null; // 마스킹 문자

    private XKKeypadActionListener mKeypadActionListener = null;
    /**
     * Holds the index values in the order setKeyIndex walked indexList, so indexOf(pos) gives that
     * value's position k, and k selects the image, pressed image and text. Each shuffle appends
     * ten more entries, and indexOf returns the earliest match.
     */
    private ArrayList<Integer> mIndexLocationData = new ArrayList<Integer>(12); // index와 location 연계 리스트

    /**
     * The context must be an Activity: the cast throws ClassCastException otherwise, and the
     * activity is needed for metrics, view lookups and finishing.
     */
    public XKNumberRandomKeypad(Context context) {
        mContext = context;
        mActivity = (Activity) context;
    }

    // 버튼 focus 해제
    private void clearButtonFocus() {
        // Only digit keys are visited. The refresh handler calls this before setFirstButtonFocus
        // so the reshuffled layout starts from one focused key.
        for (int i = 0; i < mXKKeyList.size(); i++) {
            mXKKeyList.get(i).clearFocus();
        }
    }

    // 숫자 버튼 view 생성
    private void initKeypadButton() {
        // Margins, keypad height and key sizes all come from the current display. Example,
        // portrait at 1080x1920: width margin 2, height margin 3, keypad 672, key height 130, key
        // width 357. changeConfiguration repeats the same formulas on the existing views.
        float weightSum; // 버튼 가로/세로 길이 조절을 위함
        int keypadHeight; // 키패드 전체 높이 조절을 위함

        // 디바이스 정보 불러오기
        Configuration configuration = mActivity.getResources().getConfiguration();

        // 세로 화면
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The weights are percentages of the display dimension per margin. Portrait uses 0.2%
            // margins and 35% of the height; landscape uses 0.4% and 45%.
            weightSum = 0.2f;
            keypadHeight = 35;
        } else { // 가로 화면
            weightSum = 0.4f;
            keypadHeight = 45;
        }

        // width, height 가져오기
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int display_width = displayMetrics.widthPixels;
        int display_height = displayMetrics.heightPixels;

        // 버튼 가로 마진, 세로 마진
        mXKKeyWidthMargin = ((int) (display_width * weightSum)) / 100;
        // Each margin is truncated twice, by the int cast and by integer division. For 1080x1920:
        // (int)216.0/100 = 2 for the width margin, and (int)384.0/100 = 3 for the height margin.
        mXKKeyHeightMargin = ((int) (display_height * weightSum)) / 100;

        // 키패드 전체 높이
        mXKKeypadHeight = ((display_height * keypadHeight) / 100);

        // 버튼 크기
        mXKKeyHeight = (mXKKeypadHeight - mXKKeyHeightMargin * (mKeypadRowCount + 1)) / mKeypadRowCount;
        // Rows+1 and columns+1 margins are taken off before dividing. Height: (672 - 3*6)/5 = 130.
        // Width: (1080 - 2*4)/3 = 357.
        mXKKeyWidth = (display_width - (mXKKeyWidthMargin * (mKeypadColumnCount + 1))) / mKeypadColumnCount;

        // 전체 버튼 list 만들기
        mXKKeyList = new ArrayList<XKKeyButton>();

        // 기능 버튼 (재배열, backspace) 레이아웃
        LinearLayout.LayoutParams refreshLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mXKKeyHeight);
        // Weight 1 lets the buttons of a row split its width evenly, whatever WRAP_CONTENT would
        // give.
        refreshLayoutParams.weight = 1;
        refreshLayoutParams.gravity = Gravity.CENTER;

        // 기능 버튼 객체 초기화
        mRefreshButton = new XKKeyButton(mContext);
        mDeleteButton = new XKKeyButton(mContext);
        mCompleteButton = new XKKeyButton(mContext);
        mCancelButton = new XKKeyButton(mContext);

        // 기능 버튼 (재배열, backspace) 레이아웃 적용
        refreshLayoutParams.rightMargin = mXKKeyWidthMargin;
        mRefreshButton.setLayoutParams(refreshLayoutParams);
        // Refresh and delete share one LayoutParams object, as do complete and cancel below.
        // Editing one button's params through getLayoutParams therefore changes its partner too;
        // changeConfiguration depends on this for the cancel button.
        mDeleteButton.setLayoutParams(refreshLayoutParams);

        // 입력완료, 입력취소 버튼 레이아웃
        LinearLayout.LayoutParams keyLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mXKKeyHeight);
        keyLayoutParams.weight = 1;
        keyLayoutParams.gravity = Gravity.CENTER;

        // 입력완료, 입력취소 버튼 초기화
        keyLayoutParams.rightMargin = 0;
        mCompleteButton.setLayoutParams(keyLayoutParams);
        mCancelButton.setLayoutParams(keyLayoutParams);

        // 숫자 키 버튼 레이아웃
        for (int i = 0; i < NUMBER_KEYPAD_KEY_COUNT; i++) {
            LinearLayout.LayoutParams blindLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mXKKeyHeight);
            blindLayoutParams.weight = 1;
            blindLayoutParams.gravity = Gravity.CENTER;

            // 각 줄의 첫 버튼을 제외하고 왼쪽 마진 적용
            if (i % mKeypadColumnCount == 0) {
                blindLayoutParams.leftMargin = 0;
            } else {
                blindLayoutParams.leftMargin = mXKKeyWidthMargin;
            }

            // 키 버튼 초기화
            XKKeyButton blindButton = new XKKeyButton(mContext);
            blindButton.initKeyButton();
            blindButton.setLayoutParams(blindLayoutParams);

            // 리스트에 추가
            mXKKeyList.add(blindButton);
        }
    }

    /**
     * The key timer is stopped first so no delayed image reset is posted after the screen closes.
     * The entered indexes are then cleared and the session timer ended when an E2E URL and a top
     * layout exist.
     */
    private void inputCancel() {
        // ⏰key입력 timer cancel
        if (null != mInputKeyTimer) {
            mInputKeyTimer.cancel();
            mInputKeyTimer.purge();
            mInputKeyTimer = null;
        }

        // 인덱스 정보 비우기
        mXKKeypadInterface.clearIndex();

        // 비대면 서비스일 경우
        if (null != mXKEditText.getE2EURL() && null != mXKKeypadTopLayout) {
            mXKKeypadTopLayout.endSessionTimer(); // 타이머 종료
        }

        // Every type returns RESULT_CANCELED with the activity's own intent. Type 3 leaves through
        // onBackPressed; the others call finish.
        if (mXKViewType != 3) {
            Intent intent = mActivity.getIntent();
            mActivity.setResult(Activity.RESULT_CANCELED, intent);
            mActivity.finish();
        } else {
            // 핸드앱인 경우에 현재 activity만 종료
            Intent intent = mActivity.getIntent();
            mActivity.setResult(Activity.RESULT_CANCELED, intent);
            mActivity.onBackPressed();
        }
    }

    // 입력 완료 버튼
    private void inputComplete() {
        // 비대면 서비스일 경우
        String e2eUrl = mXKEditText.getE2EURL();
        // Unlike cancel, completion keeps the entered indexes for the listener.
        if(null != mXKKeypadTopLayout && null != e2eUrl){
            mXKKeypadTopLayout.endSessionTimer(); // 타이머 종료
        }

        // The listener runs before setResult/finish, and for every view type.
        if (mKeypadActionListener != null) {
            mKeypadActionListener.onCompletePressed();
        }

        // For view type 3 the method ends after the listener: the key timer keeps running and the
        // activity stays open.
        if (mXKViewType != 3) {
            // ⏰key입력 timer cancel
            if (null != mInputKeyTimer) {
                mInputKeyTimer.cancel();
                mInputKeyTimer.purge();
                mInputKeyTimer = null;
            }
            Intent intent = mActivity.getIntent();
            mActivity.setResult(Activity.RESULT_OK, intent);
            mActivity.finish();
        }
    }

    // 버튼 이미지 리사이징 (bitmap 손실 줄이기 위함)
    private Drawable resizeBackgroundImage(int drawableID, final int resizeWidth, final int resizeHeight) {

        // Returns null when scaling fails. A zero or negative width or height makes
        // createScaledBitmap throw IllegalArgumentException. A drawable that can't be decoded
        // gives a null bitmap, and scaling it throws NullPointerException. Both are caught.
        Drawable resizeDrawable = null;
        Bitmap resizeBitmap;

        try {
            // 리사이즈
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes in ARGB_8888. The true flag passed to createScaledBitmap turns on filtering,
            // which smooths the scaled image.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            resizeBitmap = Bitmap.createScaledBitmap(
                    BitmapFactory.decodeResource(mActivity.getResources(), drawableID, options),
                    resizeWidth,
                    resizeHeight,
                    true);

            // 비트맵 만들기
            resizeDrawable = new BitmapDrawable(mActivity.getResources(), resizeBitmap);

        } catch (IllegalArgumentException e) {
        } catch (NullPointerException e) {
        }

        return resizeDrawable;
    }

    // 버튼 이미지 적용
    private void setButtonImage(Button completeButton, Button cancelButton) {
        // Sizes the extra complete/cancel images from edittext_layout. The height is that layout's
        // height, so a MATCH_PARENT (-1) or WRAP_CONTENT (-2) height makes scaling fail and hides
        // both buttons.
        LinearLayout layout = (LinearLayout) mActivity.findViewById(mActivity.getResources().getIdentifier("edittext_layout", "id", mActivity.getPackageName()));
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
        int completeButtonHeight = layoutParams.height;
        int completeButtonWidth = 0;
        if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout.LayoutParams completeButtonLayoutParams = (LinearLayout.LayoutParams) completeButton.getLayoutParams();
            // width, height 가져오기
            DisplayMetrics displayMetrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The 2/7 matches the weights set in setButtonLayout: edit field 5, button pair 2,
            // total 7. Example: width 1920, left 20, right 20, complete left margin 10 gives (548
            // - 20 - 40 - 10)/2 = 239 px per button.
            completeButtonWidth = (displayMetrics.widthPixels * 2 / 7 - layoutParams.leftMargin - (layoutParams.rightMargin * 2)
                    - completeButtonLayoutParams.leftMargin) / 2;
        } else if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait uses a fixed 163 dp width: at density 3.0 that is 489 px.
            completeButtonWidth = (int) (163 * mActivity.getResources().getDisplayMetrics().density);
            completeButtonHeight = layoutParams.height;
        }

        // If the orientation is neither landscape nor portrait, the width stays 0, scaling throws,
        // and both buttons are set to GONE.
        int completeImageID = 0;
        int cancelImageID = 0;
        // 한국어 버튼
        if (mXKLanguageType == XKEditText.XK_LANGUAGE_TYPE_KOREAN) {
            // 입력완료 버튼
            completeImageID = mActivity.getResources().getIdentifier("fullview_ok", "drawable", mActivity.getPackageName());
            Drawable completeButtonDrawable = resizeBackgroundImage(completeImageID, completeButtonWidth, completeButtonHeight);
            if (null != completeButtonDrawable) {
                completeButton.setBackground(completeButtonDrawable);
                completeButton.setVisibility(View.VISIBLE);
            } else {
                completeButton.setVisibility(View.GONE);
            }

            // 입력취소 버튼
            cancelImageID = mActivity.getResources().getIdentifier("fullview_cancel", "drawable", mActivity.getPackageName());
            Drawable cancelButtonDrawable = resizeBackgroundImage(cancelImageID, completeButtonWidth, completeButtonHeight);
            if (null != cancelButtonDrawable) {
                cancelButton.setBackground(cancelButtonDrawable);
                cancelButton.setVisibility(View.VISIBLE);
            } else {
                cancelButton.setVisibility(View.GONE);
            }
        } else { // 영어 버튼
            // 입력완료 버튼
            completeImageID = mActivity.getResources().getIdentifier("fullview_ok_e", "drawable", mActivity.getPackageName());
            Drawable completeButtonDrawable = resizeBackgroundImage(completeImageID, completeButtonWidth, completeButtonHeight);
            if (null != completeButtonDrawable) {
                completeButton.setBackground(completeButtonDrawable);
                completeButton.setVisibility(View.VISIBLE);
            } else {
                completeButton.setVisibility(View.GONE);
            }

            // 입력취소 버튼
            cancelImageID = mActivity.getResources().getIdentifier("fullview_cancel_e", "drawable", mActivity.getPackageName());
            Drawable cancelButtonDrawable = resizeBackgroundImage(cancelImageID, completeButtonWidth, completeButtonHeight);
            if (null != cancelButtonDrawable) {
                cancelButton.setBackground(cancelButtonDrawable);
                cancelButton.setVisibility(View.VISIBLE);
            } else {
                cancelButton.setVisibility(View.GONE);
            }

        }
    }

    // 버튼 TouchEvent 설정
    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener mTouchEvent = new View.OnTouchListener() {

        // Gives a button press feedback and clicks on release. DOWN tints the background and UP
        // clears the tint and calls performClick. Returning true consumes every event, so the
        // view's own click and long-press handling never runs.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // 클릭 후 터치를 때면 performClick
            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.getBackground().clearColorFilter();
                v.performClick();
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // gray
                int color = Color.parseColor("#a0a0a0");
                // MULTIPLY scales each color channel by 0xa0/0xff, about 63%, which darkens the
                // image while it is held.
                v.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            }
            return true;
        }
    };

    // Button 레이아웃 설정
    private void setButtonLayout() {
        // Rebuilds the complete/cancel pair under edittext_button_layout. Any earlier pair found
        // by its tag is removed first, so repeated calls from setXKKeypadButtonImage (reshuffle,
        // rotation) replace the row instead of stacking copies.
        Configuration configuration = mActivity.getResources().getConfiguration();

        // 버튼 레이아웃
        LinearLayout buttonLayout = (LinearLayout) mActivity.findViewById(mActivity.getResources().getIdentifier("edittext_button_layout", "id", mActivity.getPackageName()));
        View inputButtonLayout = buttonLayout.findViewWithTag("input_button_layout");
        if (null != inputButtonLayout) {
            buttonLayout.removeView(inputButtonLayout);
        }

        LinearLayout edittextLayout = (LinearLayout) mActivity.findViewById(mActivity.getResources().getIdentifier("edittext_layout", "id", mActivity.getPackageName()));
        LinearLayout.LayoutParams edittextLayoutParams = (LinearLayout.LayoutParams) edittextLayout.getLayoutParams();

        LinearLayout inputButtonLayoutParent = new LinearLayout(mActivity);
        inputButtonLayoutParent.setOrientation(LinearLayout.HORIZONTAL);

        Button inputCompleteButton = new Button(mActivity);
        Button inputCancelButton = new Button(mActivity);

        inputCompleteButton.setTag("input_complete_button");
        inputCancelButton.setTag("input_cancel_button");

        // Landscape puts the edit field (weight 5) and the button pair (weight 2) side by side.
        // Each button takes half of the pair's width, and complete gets a 5 dp gap.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) { // 가로화면
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
            edittextLayoutParams.width = 0;
            edittextLayoutParams.weight = 5.0f;
            edittextLayout.setLayoutParams(edittextLayoutParams);

            LinearLayout.LayoutParams inputButtonLayoutParam = new LinearLayout.LayoutParams(0,
                    edittextLayoutParams.height, 2.0f);
            inputButtonLayoutParam.rightMargin = edittextLayoutParams.rightMargin;
            inputButtonLayoutParent.setLayoutParams(inputButtonLayoutParam);
            inputButtonLayoutParent.setGravity(Gravity.CENTER);

            // 입력취소, 입력완료 버튼 레이아웃 설정
            LinearLayout.LayoutParams cancelButtonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            inputCancelButton.setLayoutParams(cancelButtonParams);

            LinearLayout.LayoutParams completeButtonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            int margin = (int) (5 * mActivity.getResources().getDisplayMetrics().density);
            completeButtonParams.leftMargin = margin;
            inputCompleteButton.setLayoutParams(completeButtonParams);

            inputButtonLayoutParent.addView(inputCancelButton);
            inputButtonLayoutParent.addView(inputCompleteButton);
        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) { // 세로화면
            buttonLayout.setOrientation(LinearLayout.VERTICAL);
            edittextLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            edittextLayoutParams.weight = 0.0f;
            edittextLayout.setLayoutParams(edittextLayoutParams);

            LinearLayout.LayoutParams inputButtonLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    edittextLayoutParams.height);
            inputButtonLayoutParam.leftMargin = edittextLayoutParams.leftMargin;
            inputButtonLayoutParam.rightMargin = edittextLayoutParams.rightMargin;
            int topMargin = (int) (10 * mActivity.getResources().getDisplayMetrics().density);
            inputButtonLayoutParam.topMargin = topMargin;
            inputButtonLayoutParent.setLayoutParams(inputButtonLayoutParam);
            inputButtonLayoutParent.setGravity(Gravity.CENTER);

            // 입력취소, 입력완료 버튼 레이아웃 설정
            LinearLayout.LayoutParams cancelButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            inputCancelButton.setLayoutParams(cancelButtonParams);

            LinearLayout.LayoutParams completeButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int margin = (int) (4 * mActivity.getResources().getDisplayMetrics().density);
            completeButtonParams.leftMargin = margin;
            inputCompleteButton.setLayoutParams(completeButtonParams);

            inputButtonLayoutParent.addView(inputCancelButton);
            inputButtonLayoutParent.addView(inputCompleteButton);
        }
        // The tags on the parent and on both buttons are how the next call removes this row and
        // how setClickedEvent finds the buttons.
        inputButtonLayoutParent.setTag("input_button_layout");
        buttonLayout.addView(inputButtonLayoutParent);

        // 버튼 이미지 설정
        setButtonImage(inputCompleteButton, inputCancelButton);
    }

    // 버튼 클릭 이벤트 설정
    @SuppressLint("ClickableViewAccessibility")
    private void setClickedEvent() {
        // Binds all listeners again on every call. setOn*Listener replaces the previous listener,
        // so repeated calls don't add handlers.
        boolean isViewButton = mXKEditText.getUseInputButton();

        // The tagged buttons exist only when setButtonLayout ran, which requires the same type-1
        // and input-button condition.
        if ((mXKViewType == 1) && (isViewButton)) {
            LinearLayout buttonLayout = (LinearLayout) mActivity.findViewById(mActivity.getResources().getIdentifier("edittext_button_layout", "id", mActivity.getPackageName()));
            Button inputCompleteButton = (Button) buttonLayout.findViewWithTag("input_complete_button");
            Button inputCancelButton = (Button) buttonLayout.findViewWithTag("input_cancel_button");
            if (null != inputCompleteButton) {
                inputCompleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        inputComplete();
                    }
                });
                inputCompleteButton.setOnTouchListener(mTouchEvent);
            }
            if (null != inputCancelButton) {
                inputCancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        inputCancel();
                    }
                });
                inputCancelButton.setOnTouchListener(mTouchEvent);
            }
        }

        // 숫자 버튼 클릭 이벤트
        for (int i = 0; i < mXKKeyList.size(); i++) {
            XKKeyButton keyButton = mXKKeyList.get(i);

            // 블라인드 처리된 버튼인 경우 버튼의 기본값이 -1
            if (keyButton.getIndex() == -1) {
                keyButton.setOnClickListener(null);
                keyButton.setFocusable(false);
                keyButton.setFocusableInTouchMode(false);
                keyButton.setClickable(false);
                continue;
            }

            keyButton.setFocusable(true);
            keyButton.setFocusableInTouchMode(true);
            keyButton.setClickable(true);

            keyButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // When the count reported by the core wrapper equals the maximum length, the
                    // press is dropped before the timer, image or mask change. Example: a maximum
                    // of 6 with 6 entered ignores the seventh press.
                    final int maxLengthInt = mXKEditText.getKeypadMaxLength(); // 최대 입력 길이
                    // Created while onClick runs on the main thread, so the Timer thread can post
                    // the image reset back to the thread that owns the views.
                    final Handler handler = new Handler();

                    XKKeyButton keyButton = (XKKeyButton) v;

                    // 값이 설정된 입력길이를 초과하여 입력된 경우
                    if (mXKCoreWrapper.getIndexCount() == maxLengthInt) {
                        return;
                    }

                    // 키입력 마지막 텀 예외처리
                    if (mInputKeyTimer != null) {
                        // Cancelling the previous timer restarts the three-second window. The
                        // input image therefore clears three seconds after the last press, not the
                        // first.
                        mInputKeyTimer.cancel();
                        mInputKeyTimer.purge();
                        mInputKeyTimer = null;
                    }
                    mInputKeyTimer = new Timer();
                    // 3초 후 입력값 이미지 초기화
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // mInputImageView is set only when the top layout was found in
                                    // initKeypad, so both uses are guarded by that check.
                                    if (mXKKeypadTopLayout != null) {
                                        mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
                                    }
                                }
                            });
                        }
                    };
                    mInputKeyTimer.schedule(task, 3000);

                    if (null != mXKKeypadTopLayout) {
                        // Shows the pressed-state image that setXKKeypadButtonImage stored for
                        // this key.
                        mInputImageView.setImageResource(keyButton.getClickedImageID());
                    }
                    mXKKeypadInterface.getIndexData(keyButton);

                    // Types 1 and 2 append the mask string, or "*" when it is null or empty.
                    // Example: mask "#" and three presses give "###". Type 3 does the same but
                    // ignores any exception. Other types leave the field unchanged.
                    if ((XKNumberRandomKeypad.this.mXKViewType == 1) ||
                            (XKNumberRandomKeypad.this.mXKViewType == 2)) {
                        if ((mMaskLetter == null) || (mMaskLetter.length() == 0)) {
                            mDummyBuffer.append("*");
                        } else {
                            mDummyBuffer.append(mMaskLetter);
                        }
                        mDummyEditText.setText(mDummyBuffer);
                    } else if (XKNumberRandomKeypad.this.mXKViewType == 3) {
                        try {
                            if ((mMaskLetter == null) || (mMaskLetter.length() == 0)) {
                                mDummyBuffer.append("*");
                            } else {
                                mDummyBuffer.append(mMaskLetter);
                            }
                            mDummyEditText.setText(mDummyBuffer);
                        } catch (Exception e) {
                        }
                    }
                }
            });

            // Digit keys use their own touch handler. A second pointer returns false so
            // multi-touch neither tints nor clicks; otherwise it tints like mTouchEvent and clicks
            // on release.
            keyButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    XKKeyButton keyButton = (XKKeyButton) v;
                    int action = event.getAction();

                    if (event.getPointerCount() > 1) {
                        return false; // 멀티터치 방지
                    }

                    if (action == MotionEvent.ACTION_UP) {
                        keyButton.getBackground().clearColorFilter();
                        keyButton.performClick();
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        final int color = Color.parseColor("#a0a0a0");
                        keyButton.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                    }

                    return true;
                }
            });
        }

        // 재배열 버튼 클릭 이벤트
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reshuffles with the same index array, reapplies images (which also rebuilds the
                // type-1 button row and rebinds listeners), and moves focus to the first active
                // key. Entered indexes and the mask buffer are kept.
                setKeyIndex(mXKKeypadIndex);
                setXKKeypadButtonImage();
                clearButtonFocus();
                setFirstButtonFocus();
                if (null != mXKKeypadTopLayout) {
                    mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
                }
            }
        });

        // 삭제 버튼
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mask field loses one character only when it has any, but deleteIndex is
                // called on every press.
                if ((mXKViewType == 1)
                        || (mXKViewType == 2)
                        || (mXKViewType == 3)) { // 마스크형 입력
                    int length = mDummyBuffer.length();
                    if (length > 0) {
                        mDummyBuffer.deleteCharAt(length - 1);
                        mDummyEditText.setText(mDummyBuffer);
                    }
                }

                mXKKeypadInterface.deleteIndex();
                if (null != mXKKeypadTopLayout) {
                    mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
                }
            }
        });

        // 삭제 버튼 길게 누르면 전체 삭제
        mDeleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press clears the mask buffer for types 1 to 3, like a single delete.
                // Returning true consumes the press, so no single delete follows on release.
                if ((mXKViewType == 1)
                        || (mXKViewType == 2)
                        || (mXKViewType == 3)) { // 마스크형 입력
                    mDummyBuffer.setLength(0);
                    mDummyEditText.setText(mDummyBuffer);
                }
                if (null != mXKKeypadTopLayout) {
                    mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
                }
                // A long press clears all of the interface's indexes; a single press removes one
                // through deleteIndex.
                mXKKeypadInterface.clearIndex(); // 입력 인덱스 초기화
                return true;
            }

        });

        // 입력 완료 버튼
        mCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Completing from this key behaves like the extra complete button and closeKeypad.
                inputComplete();
            }
        });

        // 입력 취소 버튼
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Cancelling from this key runs the same shutdown as the top cancel button.
                inputCancel();
            }
        });

        // 재배열 버튼 터치 이벤트
        mRefreshButton.setOnTouchListener(mTouchEvent);
        // 삭제 버튼 터치 이벤트
        mDeleteButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.getBackground().clearColorFilter();
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // gray
                    int color = Color.parseColor("#a0a0a0");
                    v.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                }
                // Unlike mTouchEvent, this returns false, so the view's own handling still
                // performs the click and detects the long press; this handler only tints.
                return false;
            }
        });
        // 입력 완료 버튼 터치 이벤트
        mCompleteButton.setOnTouchListener(mTouchEvent);
        // 입력 취소 버튼 터치 이벤트
        mCancelButton.setOnTouchListener(mTouchEvent);

    }

    // 키패드 버튼 index 정보 생성
    private void setKeyIndex(int[] indexList) {
        // Needs at least ten entries in indexList and ten buttons in mXKKeyList, because a random
        // value 0..9 selects the button. The loop ends only after ten distinct values have been
        // drawn.
        int index = 0;
        HashSet<Integer> listSet = new HashSet<Integer>(12);

        // XKKeyButton 초기화
        for (int i = 0; i < mXKKeyList.size(); i++) {
            XKKeyButton keyButton = mXKKeyList.get(i);
            // Resets every key before assignment so no index from the previous shuffle survives on
            // a button.
            keyButton.initKeyButton();
        }

        mXKKeypadInterface.initRandom(); // 키패드 재배열 : init random

        while (true) {
            // 재배열 생성 난수 : 0~9 범위
            int random = mXKKeypadInterface.getRandom(0, 9);

            // hashSet 에 재배열한 난수 저장.
            listSet.add(random);

            // 새 난수가 추가된 경우 indexList 한 칸씩 이동하여 해당 위치의 버튼에 index 설정
            if (listSet.size() > index) {
                int pos = indexList[index];

                // 버튼 위치정보 index
                mIndexLocationData.add(pos);
                index++;

                // The random value picks the button and pos is the value it receives, so the k-th
                // new draw always takes indexList[k].
                mXKKeyList.get(random).setIndex(pos);
            }
            if (listSet.size() == 10)
                break;
        }
    }

    // 가로/세로 전환시 버튼 사이즈 다시 계산
    public void changeConfiguration() {
        // Recomputes the sizes with the same formulas as initKeypadButton and applies them to the
        // existing rows and buttons. The final setXKKeypadButtonImage call rescales every image to
        // the new key size.
        float weightSum; // 버튼 가로/세로 길이 조절을 위함
        int keypadHeight; // 키패드 전체 높이 조절을 위함

        // 디바이스 정보 불러오기
        Configuration configuration = mActivity.getResources().getConfiguration();

        // 세로 화면
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            weightSum = 0.2f;
            // Portrait uses 35% of the screen, as in initKeypadButton.
            keypadHeight = 35;
        } else { // 가로 화면
            weightSum = 0.4f;
            keypadHeight = 45;
        }

        // width, height 가져오기
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int display_width = displayMetrics.widthPixels;
        int display_height = displayMetrics.heightPixels;

        // 버튼 가로 마진, 세로 마진
        mXKKeyWidthMargin = ((int) (display_width * weightSum)) / 100;
        // Example after rotating to landscape at 1920x1080: 0.4% gives a width margin of 7 and a
        // height margin of 4.
        mXKKeyHeightMargin = ((int) (display_height * weightSum)) / 100;

        // 키패드 전체 높이
        int keypadTotalHeight = ((display_height * keypadHeight) / 100);
        mXKKeypadHeight = keypadTotalHeight;

        // 버튼 크기
        mXKKeyHeight = (keypadTotalHeight - mXKKeyHeightMargin * (mKeypadRowCount + 1)) / mKeypadRowCount;
        mXKKeyWidth = (display_width - (mXKKeyWidthMargin * (mKeypadColumnCount + 1))) / mKeypadColumnCount;

        // 키패드 line만 사이즈 조절 (버튼은 개수에 따라 자동으로 설정)
        for (int i = 0; i < mKeypadLayoutList.size(); i++) {
            LinearLayout rowLayout = mKeypadLayoutList.get(i);
            // Rows were created with RelativeLayout params in initKeypad, so the cast holds for
            // them.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rowLayout.getLayoutParams();

            // line 세로 마진
            layoutParams.topMargin = mXKKeyHeightMargin;
            rowLayout.setLayoutParams(layoutParams);

            // Only the last row gets bottom padding, which closes the keypad with one vertical
            // margin below its final row.
            if (i == mKeypadRowCount - 1) {
                rowLayout.setPadding(mXKKeyWidthMargin, 0, mXKKeyWidthMargin, mXKKeyHeightMargin);
            } else {
                rowLayout.setPadding(mXKKeyWidthMargin, 0, mXKKeyWidthMargin, 0);
            }
        }

        // 전체 숫자 키 버튼 사이즈 조절
        for (int i = 0; i < mXKKeyList.size(); i++) {
            XKKeyButton keyButton = mXKKeyList.get(i);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) keyButton.getLayoutParams();
            // The width is left alone because weight 1 spreads the keys across the row.
            layoutParams.height = mXKKeyHeight;

            if (i % mKeypadColumnCount == 0) {
                layoutParams.leftMargin = 0;
            } else {
                layoutParams.leftMargin = mXKKeyWidthMargin;
            }
            mXKKeyList.get(i).setLayoutParams(layoutParams);
        }

        // 기능 키 버튼 사이즈 조절
        // 1. 재배열 버튼
        LinearLayout.LayoutParams refreshButtonlayoutParam = (LinearLayout.LayoutParams) mRefreshButton.getLayoutParams();
        refreshButtonlayoutParam.height = mXKKeyHeight;
        refreshButtonlayoutParam.rightMargin = mXKKeyWidthMargin;
        mRefreshButton.setLayoutParams(refreshButtonlayoutParam);

        // 2. 삭제 버튼
        LinearLayout.LayoutParams deleteButtonlayoutParam = (LinearLayout.LayoutParams) mDeleteButton.getLayoutParams();
        deleteButtonlayoutParam.height = mXKKeyHeight;
        deleteButtonlayoutParam.rightMargin = mXKKeyWidthMargin;
        mDeleteButton.setLayoutParams(deleteButtonlayoutParam);

        // 3. 입력완료 버튼
        LinearLayout.LayoutParams completeButtonlayoutParam = (LinearLayout.LayoutParams) mCompleteButton.getLayoutParams();
        // mCancelButton shares this LayoutParams object, so its height changes here too.
        completeButtonlayoutParam.height = mXKKeyHeight;
        mCompleteButton.setLayoutParams(completeButtonlayoutParam);

        setXKKeypadButtonImage();
    }

    // 키패드 종료
    public void closeKeypad() {
        // Notifies the listener and, except for view type 3, sets RESULT_OK and finishes the
        // activity.
        inputComplete();
    }

    public int getXKKeypadHeight() {
        // Zero until initKeypad has run; changeConfiguration updates it.
        return mXKKeypadHeight;
    }

    public ArrayList<LinearLayout> getXKKeypadLayoutList() {
        // The rows carry RelativeLayout params with BELOW rules, which take effect only inside a
        // RelativeLayout parent.
        return mKeypadLayoutList;
    }

    // 키패드 초기화
    public void initKeypad() {
        // setXKEditText and setXKCoreWrapper must come first: their values are read here and
        // passed into the interface.
        mXKLanguageType = mXKEditText.getXKLanguageType();
        mXKViewType = mXKEditText.getKeypadViewType();
        mMaskLetter = mXKEditText.getMaskString();

        mXKKeypadResources = new XKKeypadResources(mActivity); // 키패드 리소스를 관리하는 클래스
        mXKKeypadInterface = new XKKeypadInterface(mXKEditText, mXKCoreWrapper); // 키패드 버튼 배열 정보를 관리하는 클래스
        mXKKeypadInterface.clearIndex();

        // The top layout is optional. When it is missing, mInputImageView stays null and every
        // input-image update is skipped.
        mXKKeypadTopLayout = (XKKeypadTopLayout) mActivity.findViewById(mActivity.getResources().getIdentifier("xk_keypad_top_layout", "id", mActivity.getPackageName()));
        if (null != mXKKeypadTopLayout) {
            mInputImageView = mXKKeypadTopLayout.getInputImageView();
            mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
        }

        // 상단 입력 취소 버튼 처리
        if (mXKViewType == 1) {
            // Only view type 1 wires the header cancel button; a missing button is ignored.
            ImageButton cancelButton = (ImageButton) mActivity
                    .findViewById(mActivity.getResources().getIdentifier("cancel_button", "id", mActivity.getPackageName()));
            if (null != cancelButton) {
                cancelButton.setContentDescription("닫기");
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        inputCancel();
                    }
                });
            }
        }

        // 키패드 row/col 초기화 (3칸 x 4줄 + 입력완료/취소 line)
        mKeypadLayoutList = new ArrayList<LinearLayout>();
        // 12 keys in 4 rows gives 3 columns, plus one extra row for complete/cancel, 5 rows in
        // all.
        mKeypadColumnCount = 12 / 4;
        mKeypadRowCount = 4 + 1;

        // Must run after the counts above, which it divides by, and before the row loop, which
        // reads its margins.
        initKeypadButton();

        // 키패드 line 루프
        for (int i = 0; i < mKeypadRowCount; i++) {
            LinearLayout rowLayout = new LinearLayout(mContext);

            // 버튼 레이아웃 설정, 전체 폭
            RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // 이전 line 아래에 위치
            if (i != 0) {
                // Each row is placed below the previous one by id, which is why every row gets an
                // id before the next row is built.
                lineParams.addRule(RelativeLayout.BELOW, mKeypadLayoutList.get(i - 1).getId());
            }

            lineParams.topMargin = mXKKeyHeightMargin;
            // The id is taken from the params object's hash code; it only needs to give the next
            // row's BELOW rule something to refer to.
            rowLayout.setId(lineParams.hashCode());

            rowLayout.setLayoutParams(lineParams);

            // 라인 left, right padding 설정
            if (i == mKeypadRowCount - 1) {
                rowLayout.setPadding(mXKKeyWidthMargin, 0, mXKKeyWidthMargin, mXKKeyHeightMargin);
            } else {
                rowLayout.setPadding(mXKKeyWidthMargin, 0, mXKKeyWidthMargin, 0);
            }

            mKeypadLayoutList.add(rowLayout);
        }
    }

    // 키패드 버튼 index(보안키패드) 생성
    public int makeXKKeypadIndex() {
        // Returns the interface's nonzero result unchanged, without shuffling or building text; 0
        // means the indexes, shuffle and text were all made.
        int ret = 0;
        mXKKeypadIndex = new int[NUMBER_KEYPAD_KEY_COUNT];

        String e2eURL = mXKEditText.getE2EURL();
        // 1) index 생성 : E2E
        if (e2eURL != null) {
            // The E2E path is taken whenever the edit text has a URL; otherwise the plain index
            // maker fills the same array.
            ret = mXKKeypadInterface.makeIndexE2E(mXKKeypadIndex, NUMBER_KEYPAD_KEY_COUNT, 0, e2eURL);
        } else { // 2) index 생성 : 일반
            ret = mXKKeypadInterface.makeIndex(mXKKeypadIndex, NUMBER_KEYPAD_KEY_COUNT, 0);
        }
        if (ret != 0) {
            return ret;
        }

        // 재배열 생성
        setKeyIndex(mXKKeypadIndex);

        // 버튼 위치정보 텍스트 값 생성
        mXKKeypadIndexText = new String[NUMBER_KEYPAD_KEY_COUNT];
        ret = mXKKeypadInterface.getIndexText(mXKKeypadIndexText, NUMBER_KEYPAD_KEY_COUNT, 0);

        return ret;
    }

    public void setFirstButtonFocus() {
        // View type 3 gives no initial focus.
        if (mXKViewType == 3) {
            return;
        }

        // 버튼 순회
        for (int i = 0; i < mXKKeyList.size(); i++) {
            XKKeyButton keyButton = mXKKeyList.get(i);

            if (keyButton.getIndex() != -1) {
                keyButton.requestFocus();
                break;
            }
        }
    }

    public void setKeypadActionListener(XKKeypadActionListener _keypadActionListener) {
        mKeypadActionListener = _keypadActionListener;
    }

    public void setXKBlankLogoImage(Drawable xkBlankLogoImage) {
        mXKBlankLogoImage = xkBlankLogoImage;
    }

    public void setXKCoreWrapper(XKCoreWrapper xkCoreWrapper) {
        mXKCoreWrapper = xkCoreWrapper;
    }

    public void setXKEditText(XKEditText xkEditText, EditText dummyEditText) {
        // The dummy field is where masked input shows; delete and long-press rewrite it from
        // mDummyBuffer.
        mXKEditText = xkEditText;
        mDummyEditText = dummyEditText;
    }

    // 보안키패드 화면 구성
    public void setXKKeypad() {
        // Row 0 gets complete and cancel, keys 0 to 8 fill rows 1 to 3, and row 4 gets refresh,
        // key 9 and delete. Adding a view that already has a parent throws IllegalStateException,
        // so this runs once per set of rows.
        String e2eUrl = mXKEditText.getE2EURL();

        // 비대면 서비스인 경우 timer 생성,갱신
        if (null != e2eUrl && null != mXKKeypadTopLayout) {
            // With an E2E URL and a top layout, the session timer is created or restarted with the
            // core's session time.
            mXKKeypadTopLayout.refreshSessionTimer(mXKCoreWrapper.getE2ESessionTime()); // 타이머를 생성 및 갱신.
        }

        int keyIndex = 0; // 버튼 순회 변수
        int rowIndex = 1; // keypad line location

        // 첫 line: 입력완료, 입력취소 버튼
        LinearLayout firstRowLayout = mKeypadLayoutList.get(0);
        firstRowLayout.addView(mCompleteButton);
        firstRowLayout.addView(mCancelButton);

        // 마지막 숫자 키를 제외한 숫자 키 배치
        while (keyIndex < NUMBER_KEYPAD_KEY_COUNT - 1) {
            // keypad line floor의 column이 가득차면 다음 line으로 넘어가도록 위치시킴.
            mKeypadLayoutList.get(rowIndex).addView(mXKKeyList.get(keyIndex));
            keyIndex++;

            // After keys 3 and 6 the row advances. Example: keyIndex 3 moves to row 2 and 6 to row
            // 3; the loop stops at 9, before reaching row 4.
            if (keyIndex % mKeypadColumnCount == 0) // mKeypadColumnCount (3 x 4 mapping)
            {
                rowIndex++;
            }
        }

        // 마지막 line: 재배열, 마지막 숫자 키, 삭제 버튼
        LinearLayout rowLayout = mKeypadLayoutList.get(mKeypadRowCount - 1);

        rowLayout.addView(mRefreshButton);
        // keyIndex is 9 here, the one digit key left for the bottom row.
        rowLayout.addView(mXKKeyList.get(keyIndex));// key number 10
        rowLayout.addView(mDeleteButton);
    }

    // 버튼을 생성하면서 index에 맞는 이미지를 설정
    public void setXKKeypadButtonImage() {
        // Requires makeXKKeypadIndex to have run: each key's index must appear in
        // mIndexLocationData, and its position there selects the image, pressed image and text.
        boolean isViewButton = mXKEditText.getUseInputButton(); // 입력버튼(입력취소,입력완료) 사용 여부

        // For type 1 with input buttons, the extra row is rebuilt on each call, so its sizes
        // follow reshuffles and rotations.
        if ((mXKViewType == 1) && (isViewButton)) {
            setButtonLayout();
        }

        // 숫자 키 이미지 ID 배열
        int imgID[] = mXKKeypadResources.getNumberImageIDs();
        int clickImgID[] = mXKKeypadResources.getClickedNumberImageIDs();

        Drawable keyBackgroundImage;

        // 숫자 키 버튼을 조회하면서 인덱스에 맞는 이미지를 설정
        for (int i = 0; i < NUMBER_KEYPAD_KEY_COUNT; i++) {
            // setKeyIndex를 통해 저장된 index값을 조회하여 imgID/clickimgID 배열의 해당위치의 값을 가져옴.
            keyBackgroundImage = resizeBackgroundImage(imgID[mIndexLocationData.indexOf(mXKKeyList.get(i).getIndex())], mXKKeyWidth, mXKKeyHeight);
            // Example: a key whose index equals indexList[2] gets imgID[2], clickImgID[2] and
            // mXKKeypadIndexText[2], whichever button the shuffle gave it to.
            mXKKeyList.get(i).setBackground(keyBackgroundImage);
            mXKKeyList.get(i).setClickedImageID(clickImgID[mIndexLocationData.indexOf(mXKKeyList.get(i).getIndex())]);
            mXKKeyList.get(i).setContentDescription(mXKKeypadIndexText[mIndexLocationData.indexOf(mXKKeyList.get(i).getIndex())]);
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int nDeviceWidth = displayMetrics.widthPixels;
        // Function images are scaled to a third of the screen width and the digit key height,
        // independent of the key width computed earlier.
        int functionButtonWidth = nDeviceWidth / 3;

        // 재배열 이미지 설정
        Drawable refreshBackgroundImage = resizeBackgroundImage(mXKKeypadResources.getNumberRefreshImageID(), functionButtonWidth, mXKKeyHeight);
        mRefreshButton.setBackground(refreshBackgroundImage);
        mRefreshButton.setContentDescription("재배열");

        // 삭제 버튼 이미지 설정
        Drawable deleteBackgroundImage = resizeBackgroundImage(mXKKeypadResources.getNumberDeleteImageID(), functionButtonWidth, mXKKeyHeight);
        mDeleteButton.setBackground(deleteBackgroundImage);
        mDeleteButton.setContentDescription("삭제");

        // 입력취소 버튼 이미지 설정
        Drawable canceleteBackgroundImage = resizeBackgroundImage(mXKKeypadResources.getNumberCancelImageID(), functionButtonWidth, mXKKeyHeight);
        mCancelButton.setBackground(canceleteBackgroundImage);
        mCancelButton.setContentDescription("취소");

        // 입력완료 버튼 이미지 설정
        Drawable completeBackgroundImage;
        // Only the complete image depends on the language; the refresh, delete and cancel images
        // are shared.
        if (mXKLanguageType == XKEditText.XK_LANGUAGE_TYPE_KOREAN) { // 한국어 버튼
            completeBackgroundImage = resizeBackgroundImage(mXKKeypadResources.getNumberCloseImageID(), functionButtonWidth, mXKKeyHeight);
        } else { // 영어 버튼
            completeBackgroundImage = resizeBackgroundImage(mXKKeypadResources.getmNumberCloseImageEngID(), functionButtonWidth, mXKKeyHeight);
        }
        mCompleteButton.setBackground(completeBackgroundImage);
        mCompleteButton.setContentDescription("입력완료");

        // Listeners are bound last, after every key has its index and pressed image, so blind keys
        // are disabled and active keys enabled for the current shuffle.
        setClickedEvent();
    }

}
