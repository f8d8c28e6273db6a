/*
 * Decides whether the device looks rooted by combining three heuristics: a test-keys tag in the
 * build, a scan of known su and superuser file paths, and running which to see whether su
 * resolves. isDeviceRooted tries them in that order with ||. The cheap property and file checks
 * therefore run before any process is spawned, and any single positive is enough.
 */
package app.security;

import android.content.ActivityNotFoundException;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 루팅 기기 탐지 유틸리티 (SRP).
 */
public abstract class RootDetector {

    /**
     * Build.TAGS may be null, so the null check keeps this from throwing.
     */
    private static boolean hasTestKeys() {
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    private static boolean hasSuBinary() {
        String[] suPaths = {
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/sbin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/data/data/com.noshufou.android.su",
            "/su/bin/su"
        };
        // Returns on the first path that exists. File.exists tests only presence, so any file at
        // one of these paths counts, whatever it contains.
        for (String path : suPaths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasSuCommand() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Any line of output from which means su was found on the path. An empty output gives
            // false.
            return in.readLine() != null;
        } catch (FileNotFoundException e) {
            Log.d("Moja", "에외 발생");
        } catch (IOException e) {
            Log.d("Moja", "에외 발생");
        } catch (ActivityNotFoundException e) {
            Log.d("Moja", "에외 발생");
        } catch (Exception e) {
            // These handlers only log. Any failure, including a missing which binary, makes this
            // check return false instead of throwing.
            Log.d("Moja", "에외 발생");
        } catch (Throwable e) {
            // 그 밖의 오류도 탐지 실패로 처리
        }finally {
            // Destroyed in finally so the child process is released whether or not reading
            // succeeded.
            if (process != null) {
                process.destroy();
            }
        }
        return false;
    }

    public static boolean isDeviceRooted() {
        return hasTestKeys() || hasSuBinary() || hasSuCommand();
    }
}
