package com.mw.Android_KidsLove2.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.servers.HoduPushServer;
import stubs.servers.PortalServer;

/**
 * The start (README: {@code mvn -q test -Dtest=AppStart}): starts the portal and Hodu push stand-ins, launches
 * Android_KidsLove2Activity as the launcher does, grants the permissions it asks for as a user would, lets the start
 * sequence run (splash, main layout, portal page, version check, SDK set-up, push token), prints what the screen
 * shows and writes target/screen.png. Surefire's default run leaves it out; AppStartTest checks the same start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** A started app and its stand-ins. */
    static final class Launch implements AutoCloseable {
        PortalServer portal;
        HoduPushServer hodu;
        ActivityController<Android_KidsLove2Activity> controller;
        Android_KidsLove2Activity activity;
        String[] granted = new String[0];

        @Override
        public void close() {
            portal.stop();
        }
    }

    /** Launches the app and runs its start sequence until the version check has answered and the SDK is set up. */
    static Launch launch() throws Exception {
        final Launch l = new Launch();
        l.portal = PortalServer.start();
        l.hodu = HoduPushServer.attachTo(l.portal);
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Android_KidsLove2Activity.class.getName());
        l.controller = Robolectric.buildActivity(Android_KidsLove2Activity.class, main).setup();
        l.activity = l.controller.get();

        // The user grants what the app asks for.
        ShadowActivity.PermissionsRequest request = shadowOf(l.activity).getLastRequestedPermission();
        if (request != null) {
            l.granted = request.requestedPermissions;
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            l.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        // Splash thread (1 s), then the portal page and the version check; SDK set-up after 2 s.
        runFor(Duration.ofSeconds(20), () -> Android_KidsLove2Activity.mainWebView != null
                && l.portal.paths().contains("/mStart.do"));
        runFor(Duration.ofMillis(2500), () -> false);
        return l;
    }

    /** Lets the main looper and the app's threads run in real time until done or the time is up. */
    static void runFor(Duration limit, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + limit.toMillis();
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts shown in a view tree, in order. */
    static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    static List<Dialog> shownDialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                shown.add(d);
            }
        }
        return shown;
    }

    @Test
    public void start() throws Exception {
        try (Launch l = launch()) {
            Android_KidsLove2Activity a = l.activity;
            System.out.println("== Android_KidsLove2Activity");
            System.out.println("permissions granted: " + Arrays.toString(l.granted));
            System.out.println("main layout visible: " + (a.findViewById(com.mw.Android_KidsLove2.R.id.main_layout).getVisibility() == View.VISIBLE));
            System.out.println("WebView URL: " + shadowOf(Android_KidsLove2Activity.mainWebView).getLastLoadedUrl());
            System.out.println("screen texts: " + visibleTexts(a.getWindow().getDecorView()));
            for (Dialog d : shownDialogs()) {
                System.out.println("dialog: " + visibleTexts(d.getWindow().getDecorView()));
            }
            System.out.println("portal requests: " + l.portal.paths());
            System.out.println("push server requests: " + l.hodu.requests);
            System.out.println("screenshot: " + screenshot(a, new File("target/screen.png")).getAbsolutePath());
        }
    }

    /** Draws the activity and the dialogs on top of it into a PNG. */
    static File screenshot(Android_KidsLove2Activity a, File file) throws Exception {
        View decor = a.getWindow().getDecorView();
        int w = 1080, h = 1920;
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        for (Dialog d : shownDialogs()) {
            View dv = d.getWindow().getDecorView();
            dv.measure(View.MeasureSpec.makeMeasureSpec(w * 9 / 10, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
            dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
            canvas.save();
            canvas.translate((w - dv.getMeasuredWidth()) / 2f, (h - dv.getMeasuredHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
