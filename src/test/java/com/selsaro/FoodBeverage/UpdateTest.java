/*
 * Robolectric tests for StartActivity's update check against getVersion answers served by the mock
 * server. A newer version opens a dialog with the description; cancel, or an equal, empty or
 * non-JSON answer, goes on to MainActivity. The ismainreset extra skips the check entirely.
 * Upgrading downloads to tfhelper/app.apk on external storage and installs it when space and
 * signatures allow. Otherwise it opens the download URL in a browser and finishes, and a signature
 * mismatch is also written to tfhelper/log.
 */
package com.selsaro.FoodBeverage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

public class UpdateTest extends AppTestBase {
    private static final String DOWN_URL = "http://update.example/files/app.apk";
    private final byte[] apk = new byte[5000];

    private static void answer(String body) {
        responses.put("/Api/public/getVersion", new MockResponse().setBody(body));
    }

    /**
     * 1.0.1 is above the 1.0.0 the start screen shows, so this answer counts as newer.
     */
    private static void newerVersion() {
        answer("{\"data\":{\"versionName\":\"1.0.1\",\"downUrl\":\"" + DOWN_URL + "\",\"description\":\"修复打印\"}}");
    }

    /** Drains what the activity started, in order. */
    private static List<Intent> startedIntents(Activity activity) {
        List<Intent> intents = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so the loop drains the queue;
        // later calls see only newer intents.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            intents.add(i);
        }
        return intents;
    }

    private static boolean opened(List<Intent> intents, String className) {
        // Intents without a component are implicit, such as install or browser intents, and are
        // skipped.
        return intents.stream().anyMatch(i -> i.getComponent() != null && className.equals(i.getComponent().getClassName()));
    }

    /**
     * The dialog appears only after the version answer arrives, so it is polled for.
     */
    private static AlertDialog updateDialog() throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerVersionShowsDescriptionAndCancelGoesOn() throws Exception {
        newerVersion();
        StartActivity start = launch(null).get();
        AlertDialog dialog = updateDialog();
        assertEquals("更新内容如下：\n修复打印", shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(start::isFinishing);
        assertTrue(opened(startedIntents(start), MainActivity.class.getName()));
    }

    @Test
    public void sameEmptyOrBadAnswerGoesOn() throws Exception {
        // Covers the same version, an empty body and a non-JSON body; each must go on without any
        // dialog.
        for (String body : new String[]{"{\"data\":{\"versionName\":\"1.0.0\"}}", "", "<html>"}) {
            answer(body);
            StartActivity start = launch(null).get();
            await(() -> started(start) != null);
            assertEquals(MainActivity.class.getName(), started(start).getComponent().getClassName());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void mainResetGoesStraightOn() throws Exception {
        newerVersion();
        Bundle extras = new Bundle();
        extras.putBoolean("ismainreset", true);
        StartActivity start = launch(new Intent().putExtras(extras)).get();
        // No await is needed, because with ismainreset the next activity is started during launch,
        // and no version request is made.
        assertEquals(MainActivity.class.getName(), started(start).getComponent().getClassName());
        assertNull(requests.poll());
    }

    /** Answers a newer version, clicks "升级" and waits for the download to end. */
    private StartActivity upgrade(MockResponse download) throws Exception {
        newerVersion();
        responses.put("/files/app.apk", download);
        // The previous case's dialog is no answer to this launch.
        ShadowAlertDialog.reset();
        StartActivity start = launch(null).get();
        updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Ends on either outcome: finishing means the browser path, and an install intent means
        // the download succeeded.
        await(() -> start.isFinishing() || startedIntents(start).stream()
                .anyMatch(i -> Intent.ACTION_INSTALL_PACKAGE.equals(i.getAction())));
        return start;
    }

    private File saved() {
        return new File(Environment.getExternalStorageDirectory(), "tfhelper/app.apk");
    }

    @Test
    public void matchingPackageIsDownloadedWithProgressAndInstalled() throws Exception {
        // Robolectric's StatFs shadow uses 4096-byte blocks, so 100 available blocks give 409600
        // bytes, enough for the 5000-byte package.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setCanRequestPackageInstalls(true);
        // The installed app and the downloaded archive get the same signature, so the signature
        // check passes.
        Signature[] signatures = {new Signature("0a0b0c")};
        shadowOf(pm).getInternalMutablePackageInfo("com.evsatro.beldavio").signatures = signatures;
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.evsatro.beldavio";
        archive.signatures = signatures;
        shadowOf(pm).setPackageArchiveInfo(saved().getAbsolutePath(), archive);
        apk[0] = 'P';

        StartActivity start = upgrade(new MockResponse().setBody(new Buffer().write(apk)));

        // The saved file must hold exactly the served bytes. The activity stays open, and the
        // progress dialog is closed.
        assertArrayEquals(apk, Files.readAllBytes(saved().toPath()));
        assertFalse(start.isFinishing());
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void browserTakesOverWhenSpaceIsShortDownloadFailsOrSignatureDiffers() throws Exception {
        // One available block is 4096 bytes, less than the 100000-byte download, so the browser
        // path runs and no file is saved.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 1, 1);
        assertBrowser(upgrade(new MockResponse().setBody(new Buffer().write(new byte[100000]))));
        assertFalse(saved().exists());

        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
        assertBrowser(upgrade(new MockResponse().setResponseCode(404)));

        // This test registers no archive info for the saved file, and the log shows the app treats
        // that as a signature mismatch.
        assertBrowser(upgrade(new MockResponse().setBody(new Buffer().write(apk))));
        String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "tfhelper/log").toPath()),
                StandardCharsets.UTF_8);
        // The log entry is the message line, then a time line in yyyy-MM-dd HH:mm:ss form, and
        // nothing else.
        assertTrue(log, log.matches("(?s)update package signature mismatch\ntime:\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n"));
    }

    /**
     * Every fallback opens the original download URL with ACTION_VIEW and finishes the start
     * screen.
     */
    private static void assertBrowser(StartActivity start) {
        Intent browser = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(DOWN_URL, browser.getDataString());
        assertTrue(start.isFinishing());
    }
}
