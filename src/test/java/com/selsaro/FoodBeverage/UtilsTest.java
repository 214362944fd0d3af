/*
 * Checks two groups of app helpers against a started MainActivity: ToastUtil holds back a repeated
 * toast text for two seconds, and SharedPreferenceUtil and FileUtils return the defaults and
 * existence answers the assertions expect.
 */
package com.selsaro.FoodBeverage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.selsaro.scanGoods.ToastUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class UtilsTest extends AppTestBase {

    @Test
    public void toastsOncePerTextWithinTwoSeconds() throws Exception {
        MainActivity main = startMain(false);
        ToastUtil.showToast(main, "已连接");
        ToastUtil.showToast(main, "已连接");
        ToastUtil.showToast(main, "已断开");
        // The second identical text is dropped while a different text still shows, so the count is
        // two.
        assertEquals(2, ShadowToast.shownToastCount());
        // Waiting 2100 ms passes the two-second window, so the same text shows again.
        Thread.sleep(2100);
        ToastUtil.showToast(main, "已断开");
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void preferencesDefaultAndFilesCountOnlyWithContent() throws Exception {
        startMain(false);
        assertEquals("", SharedPreferenceUtil.getString("status_bar_color"));
        // A key that was never set reads as true here, not false.
        assertTrue(SharedPreferenceUtil.getBoolean("never_set"));
        SharedPreferenceUtil.putString("status_bar_color", "#10C97F");
        assertEquals("#10C97F", SharedPreferenceUtil.getString("status_bar_color"));

        String dir = Environment.getExternalStorageDirectory() + "/tfhelper/sub";
        File file = new File(FileUtils.getSaveFileFullPath(dir, "a.txt"));
        assertTrue(new File(dir).isDirectory());
        assertFalse(FileUtils.isFileExists(file.getPath()));
        Files.write(file.toPath(), new byte[0]);
        // A zero-byte file counts as absent; only after one byte is written does it count as
        // existing.
        assertFalse(FileUtils.isFileExists(file.getPath()));
        Files.write(file.toPath(), new byte[]{1});
        assertTrue(FileUtils.isFileExists(file.getPath()));
    }
}
