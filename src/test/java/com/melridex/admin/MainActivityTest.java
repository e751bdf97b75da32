/*
 * Robolectric tests drive MainActivity's WebView by hand to check the portal page it loads, its
 * credential bridge, the script it injects when a page finishes and its error page. Before each
 * test, launch() builds the activity, then keeps its WebView and that view's client. Auth calls
 * reach the JavaScript interface by reflection. Page finishes and load errors are fed straight to
 * the client, and assertions read what the shadow WebView recorded last.
 */
package com.melridex.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String LOGIN = "https://app.portal.example/helper_login.php";

    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void launch() {
        // The host's part: a phone has a WebView package with a version, Robolectric has none until given one.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0";
        // Set before buildActivity so the fake WebView package is already in place when setup()
        // runs the activity's lifecycle.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        client = webView.getWebViewClient();
    }

    @Test
    public void launchLoadsPortalWithAuthBridgeAndOwnClient() {
        System.out.println("Loaded " + shadowOf(webView).getLastLoadedUrl());
        assertEquals("https://app.portal.example/index", shadowOf(webView).getLastLoadedUrl());
        // The same interface name is used by auth() and appears in the injected script checked
        // below.
        assertEquals("AuthBridge", shadowOf(webView).getJavascriptInterface("POMNativeAuth").getClass().getSimpleName());
        assertSame(MainActivity.class, client.getClass().getEnclosingClass());
    }

    @Test
    public void savedLoginIsKeptAndPrefillsTheNextAppPage() throws Exception {
        // The embedded quote checks that the saved name is later JSON-escaped in the script.
        auth("saveCredentials", "ad\"min", "s3cret");
        // Calls with a null username or password must leave the first saved login unchanged.
        auth("saveCredentials", null, "other");
        auth("saveCredentials", "other", null);
        assertEquals("ad\"min", activity.getSharedPreferences("pom_admin_secure_auth_fallback", Context.MODE_PRIVATE)
            .getString("saved_username", null));
        // In Java source this expects var d={"username":"ad\"min","password":"s3cret"}; in the
        // script.
        assertTrue(pageFinished(LOGIN).contains("var d={\"username\":\"ad\\\"min\",\"password\":\"s3cret\"};"));
    }

    @Test
    public void forgottenLoginPrefillsNothing() throws Exception {
        auth("saveCredentials", "admin", "s3cret");
        // After clearing, both fields come back as empty strings rather than null.
        auth("clearCredentials");
        assertTrue(pageFinished(LOGIN).contains("var d={\"username\":\"\",\"password\":\"\"};"));
    }

    @Test
    public void onlyPagesOnTheAppOriginGetTheScript() {
        // Host case is ignored and the explicit default port 443 counts as the same origin. Port
        // 8443 and another host get no script, so the result stays null.
        assertTrue(pageFinished("HTTPS://App.Portal.Example:443/helper_login.php").contains("POMNativeAuth.saveCredentials"));
        assertNull(pageFinished("https://app.portal.example:8443/helper_login.php"));
        assertNull(pageFinished("https://other.example/helper_login.php"));
    }

    @Test
    public void mainFrameFailuresShowTheRecoveryPage() {
        WebResourceError error = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
        // The <b> in the query checks escaping in two places: as HTML text in the URL line, and as
        // a JavaScript string in the RETRY handler, where slashes become \/ and quotes become
        // &quot;.
        client.onReceivedError(webView, request("https://app.portal.example/list?q=<b>", true), error);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertTrue(page.data.contains("<h1>Page unavailable</h1>"));
        assertTrue(page.data.contains("Reason: net::ERR_NAME_NOT_RESOLVED\nURL: https://app.portal.example/list?q=&lt;b&gt;"));
        assertTrue(page.data.contains("location.href='https://app.portal.example/index'\">&#9675; HOME"));
        assertTrue(page.data.contains("location.href=&quot;https:\\/\\/app.portal.example\\/list?q=&lt;b&gt;&quot;\">&#9633; RETRY"));

        client.onReceivedHttpError(webView, request("about:blank", true), response(404));
        page = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertTrue(page.data.contains("Reason: HTTP 404\nURL: about:blank"));
        assertTrue(page.data.contains("location.href='https://portal.example/index'\">&#9675; HOME"));

        client.onReceivedHttpError(webView, request(LOGIN, true), response(204));
        client.onReceivedHttpError(webView, request(LOGIN, false), response(500));
        client.onReceivedError(webView, request(LOGIN, false), error);
        // A 204 status and any sub-frame failure must not load a new error page, so the last
        // recorded page is still the same object.
        assertSame(page, shadowOf(webView).getLastLoadDataWithBaseURL());
    }

    private void auth(String method, String... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("POMNativeAuth");
        // No arguments selects clearCredentials(). Any other call uses the two-String signature.
        Method call = bridge.getClass().getMethod(method, args.length == 0 ? new Class<?>[0] : new Class<?>[] {String.class, String.class});
        // The cast passes the array as the argument list itself, null elements included.
        call.invoke(bridge, (Object[]) args);
    }

    /** Finishes a page at url, as the WebView does, and returns the script it was given, or null. */
    private String pageFinished(String url) {
        // Resets the last evaluated script to null, so a page that is given no script returns null
        // rather than an earlier test's script.
        webView.evaluateJavascript(null, null);
        webView.loadUrl(url);
        client.onPageFinished(webView, url);
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    private static WebResourceResponse response(int status) {
        // Only the status code matters to these tests. The reason phrase, headers and body are
        // filler.
        return new WebResourceResponse("text/html", "UTF-8", status, "Status", null, null);
    }
}
