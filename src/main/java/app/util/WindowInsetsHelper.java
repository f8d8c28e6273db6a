package app.util;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Inset and edge-to-edge helpers that only take effect on API 34 and above.
 */
public abstract class WindowInsetsHelper {

    // ─────────────────────── Public API ────────────────────────────────────

    /**
     * API 34+ 에서만 BottomNavigationView 아래에 채워넣을 고정 패딩을 적용합니다.
     * (그 이하 버전에선 아무 일도 하지 않습니다)
     * @param bottomNav 패딩을 적용할 실제 뷰
     */
    public static void applyNavBarPadding(FrameLayout bottomNav) {
        if (isApi34OrLater()) {
            // A fixed 70 px is added to the system bar height. If the dimen lookup fails, the
            // padding is just 70.
            int fallbackPx = 70;
            int nav = getSystemDimen(bottomNav.getContext(), "navigation_bar_height") + fallbackPx;
            bottomNav.setPadding(
                    bottomNav.getPaddingLeft(),
                    0,
                    bottomNav.getPaddingRight(),
                    nav
            );
        }
    }

    /**
     * API 34+ 에서 동적으로 상단, 하단 인셋을 관찰해 패딩을 업데이트합니다.
     * @param container 인셋 변화에 반응할 최상위 컨테이너 뷰
     */
    public static void applyViewInsets(View container) {
        if (isApi34OrLater()) {
            // Posted so that the listener is set up after the view is attached.
            container.post(() -> setupInsetListener(container));
        }
    }

    public static void applyLayoutInsets(FrameLayout container) {
        if (isApi34OrLater()) {
            container.post(() -> setupLayoutInsetListener(container));
        }
    }

    /**
     * API 34+ 에서는 Edge-to-Edge를 활성화하고 상태 바/내비게이션 바 색을 투명 처리,
     * API 34 미만에서는 시스템 바 영역에 맞춰 배치합니다.
     * @param window 설정할 Window 객체
     */
    public static void setEdgeToEdge(Window window) {
        if (isApi34OrLater()) {
            // API 34+ : 화면 전체를 Edge-to-Edge로 그리고, 상태/내비 바를 투명하게
            WindowCompat.setDecorFitsSystemWindows(window, false);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        } else {
            // API 34 미만 : 시스템 바 영역에 맞춰 배치
            WindowCompat.setDecorFitsSystemWindows(window, true);
        }
    }

    // ─────────────────────── Private Helpers ───────────────────────────────

    /**
     * DimenId 를 통해 시스템 dimen 값 조회
     */
    private static int getSystemDimen(Context ctx, String name) {
        int resId = ctx.getResources().getIdentifier(name, "dimen", "android");
        // Returns 0 when the resource does not exist.
        return resId > 0 ? ctx.getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * Android 14(API 34) 이상 체크
     */
    private static boolean isApi34OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }

    /**
     * WindowInsetsCompat 에 따라 View 의 위/아래 패딩만 조절
     */
    private static WindowInsetsCompat applyInsetPadding(View container, WindowInsetsCompat insets) {
        // The top padding comes from one inset type and the bottom padding from another. Left and
        // right padding are kept.
        int top    = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
        int bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
        container.setPadding(
                container.getPaddingLeft(),
                top,
                container.getPaddingRight(),
                bottom
        );
        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }

    /**
     * 리스너 등록 및 리스너 디스패치 요청
     */
    private static void setupInsetListener(View container) {
        ViewCompat.setOnApplyWindowInsetsListener(container, (v, ins) -> applyInsetPadding(v, ins));
        // Requests an inset pass so the listener runs immediately, without waiting for the next
        // change.
        ViewCompat.requestApplyInsets(container);
    }

    private static WindowInsetsCompat applyInsetPaddingToLayout(
            View container,
            WindowInsetsCompat insets
    ) {
        int top    = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
        int bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
        container.setPadding(
                container.getPaddingLeft(),
                top,
                container.getPaddingRight(),
                bottom
        );
        return insets;
    }

    private static void setupLayoutInsetListener(FrameLayout container) {
        ViewCompat.setOnApplyWindowInsetsListener(container,
                (v, ins) -> applyInsetPaddingToLayout(v, ins));
        ViewCompat.requestApplyInsets(container);
    }
}
