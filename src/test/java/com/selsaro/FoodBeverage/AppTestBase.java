package com.selsaro.FoodBeverage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.evsatro.beldavio.R;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the host's part: starts the app as the launcher does and serves the app's servers on
 * loopback. The *.example hosts reach one local server through the JVM's proxy settings; https goes
 * through a CONNECT tunnel to a certificate that this JVM is told to trust.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.Page.class)
public abstract class AppTestBase {
    /** Keeps every script the app hands to the page. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        static final List<String> calls = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            calls.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Path to response; a missing path answers 404. */
    protected static final Map<String, MockResponse> responses = new ConcurrentHashMap<>();
    protected static final LinkedBlockingQueue<RecordedRequest> requests = new LinkedBlockingQueue<>();
    protected static final String[] MAIN_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    protected static MockWebServer http;
    private static MockWebServer https;
    private ActivityController<MainActivity> main;

    private static synchronized void startServers() throws Exception {
        if (http != null) {
            return;
        }
        Dispatcher dispatcher = new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getRequestLine().startsWith("CONNECT")) {
                    return peek();
                }
                requests.add(request);
                String target = request.getRequestLine().split(" ")[1];
                HttpUrl url = HttpUrl.parse(target.startsWith("/") ? "http://local" + target : target);
                MockResponse response = responses.get(url.encodedPath());
                return response != null ? response : new MockResponse().setResponseCode(404);
            }

            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        };
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("www.shop.example")
                .addSubjectAlternativeName("upload.example").build();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("stand-in", cert.certificate());
        File trustFile = File.createTempFile("trust", ".p12");
        try (FileOutputStream out = new FileOutputStream(trustFile)) {
            trust.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        http = new MockWebServer();
        http.setDispatcher(dispatcher);
        http.start();
        https = new MockWebServer();
        https.setDispatcher(dispatcher);
        https.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), true);
        https.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(http.getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(https.getPort()));
    }

    @Before
    public void setUpHost() throws Exception {
        startServers();
        responses.clear();
        Page.calls.clear();
        requests.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The host plays the user who granted what the main screen asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MAIN_PERMISSIONS);
        // Runs point the caller-number datagrams at this machine.
        RuntimeEnvironment.getApplication().getSharedPreferences("0xiao", 0).edit().putString("udp_address", "127.0.0.1").commit();
    }

    @After
    public void tearDownHost() {
        if (main != null) {
            main.pause().stop().destroy();
            main = null;
        }
    }

    static WebView web(MainActivity main) {
        return main.findViewById(R.id.web_view);
    }

    /** The page's side of the bridge: what it calls as window.android. */
    static MainActivity.JsBridge page(MainActivity main) {
        return (MainActivity.JsBridge) shadowOf(web(main)).getJavascriptInterface("android");
    }

    /** Waits until the app has called the page's JavaScript with this script. */
    static void awaitPageCall(String script) throws InterruptedException {
        try {
            await(() -> Page.calls.contains(script));
        } catch (AssertionError e) {
            throw new AssertionError(script + " not among " + Page.calls);
        }
    }

    /** Waits until the dialog with this tag shows its view, and returns the view. */
    static View dialogView(MainActivity main, String tag) throws InterruptedException {
        await(() -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null;
        });
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Idles the main looper until the condition holds, for at most 15 s. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Starts the manifest's MAIN/LAUNCHER activity, as the launcher does. */
    protected static ActivityController<StartActivity> launch(Intent extras) {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.evsatro.beldavio");
        if (extras != null) {
            intent.putExtras(extras);
        }
        return Robolectric.buildActivity(StartActivity.class, intent).setup();
    }

    /** The activity the given one started last, or null. */
    protected static Intent started(Activity activity) {
        return shadowOf(activity).peekNextStartedActivity();
    }

    /**
     * Starts the app with no update on the server and follows it to MainActivity.
     * The phone-settings prompt is marked done unless promptShown.
     */
    protected MainActivity startMain(boolean promptShown) throws InterruptedException {
        responses.put("/Api/public/getVersion", new MockResponse().setBody("{\"data\":{\"versionName\":\"1.0.0\"}}"));
        if (!promptShown) {
            RuntimeEnvironment.getApplication().getSharedPreferences("0xiao", 0).edit()
                    .putBoolean("havesetphone", true).commit();
        }
        StartActivity start = launch(null).get();
        await(() -> started(start) != null);
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup();
        return main.get();
    }
}
