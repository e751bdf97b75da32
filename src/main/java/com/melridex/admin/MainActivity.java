/*
 * Hosts the Capacitor web app and adds a native store for the login page's credentials. onCreate
 * opens an encrypted preferences store, then polls until the bridge WebView exists. It then
 * registers AuthBridge as a JavaScript global and installs a WebView client. After each page load
 * that client injects a script which, on the app's own origin, prefills the login form from the
 * store and on submit calls AuthBridge to save or clear. Main-frame load failures replace the page
 * with a generated recovery page.
 */
package com.melridex.admin;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    private static final String PREF_FILE = "pom_admin_secure_auth";
    private static final String KEY_USERNAME = "saved_username";
    private static final String KEY_PASSWORD = "saved_password";
    /**
     * This one constant is both the name registered with addJavascriptInterface and the global the
     * injected script calls, so they cannot drift apart.
     */
    private static final String JS_BRIDGE_NAME = "POMNativeAuth";

    private SharedPreferences securePrefs;
    /**
     * Bound to the main looper, so retries and the WebView calls they make run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The store must exist before attaching, because attempt 0 may attach and inject at once,
        // reading securePrefs.
        securePrefs = buildSecurePrefs();
        attachCredentialBridgeWhenReady(0);
    }

    private SharedPreferences buildSecurePrefs() {
        try {
            // Creates the AES-256-GCM master key in the Android Keystore on first run and returns
            // the same alias afterwards.
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);

            // Key names use deterministic AES-SIV, so a name always maps to the same stored entry;
            // values use AES-GCM.
            return EncryptedSharedPreferences.create(
                PREF_FILE,
                masterKeyAlias,
                this,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            // If key or file setup fails, a separate private file is used that holds values
            // without this encryption, and entries saved in the encrypted file are not visible
            // there.
            return getSharedPreferences(PREF_FILE + "_fallback", MODE_PRIVATE);
        }
    }

    private void attachCredentialBridgeWhenReady(int attempt) {
        if (getBridge() == null || getBridge().getWebView() == null) {
            // The bridge WebView may not exist yet; poll a limited number of times.
            if (attempt < 20) {
                handler.postDelayed(() -> attachCredentialBridgeWhenReady(attempt + 1), 250);
            }
            return;
        }

        WebView webView = getBridge().getWebView();
        webView.addJavascriptInterface(new AuthBridge(), JS_BRIDGE_NAME);

        // Each override calls super first, so Capacitor's own client behaviour is kept.
        webView.setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures swap in the recovery page; a failed image or script
                // leaves the page as it is.
                if (request != null && request.isForMainFrame()) {
                    String failedUrl = request.getUrl() != null ? request.getUrl().toString() : "";
                    String reason = error != null && error.getDescription() != null
                        ? error.getDescription().toString()
                        : "Connection failed";
                    showRecoveryPage(view, failedUrl, reason);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (request != null && request.isForMainFrame()) {
                    // With no response the status is 0, which, like any status below 400, shows no
                    // recovery page.
                    int statusCode = errorResponse != null ? errorResponse.getStatusCode() : 0;
                    if (statusCode >= 400) {
                        String failedUrl = request.getUrl() != null ? request.getUrl().toString() : "";
                        showRecoveryPage(view, failedUrl, "HTTP " + statusCode);
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every finished load, so the login page is handled however it is
                // reached.
                injectCredentialScript(view);
            }
        });

        // Covers a page that finished loading before this client was installed.
        injectCredentialScript(webView);
    }

    // Prefills the login form with stored credentials and adds remember/forget controls.
    private void injectCredentialScript(WebView view) {
        // Stored credentials go into a script only when the page origin equals the app URL's
        // origin; both sides are normalized by originOf, and a null on either side stops here.
        String appOrigin = getBridge() != null ? originOf(getBridge().getAppUrl()) : null;
        if (appOrigin == null || !appOrigin.equals(originOf(view.getUrl()))) {
            return;
        }

        String savedUsername = securePrefs.getString(KEY_USERNAME, "");
        String savedPassword = securePrefs.getString(KEY_PASSWORD, "");

        // JSONObject escapes the values, so payload.toString() can be spliced into the script as
        // an object literal.
        JSONObject payload = new JSONObject();
        try {
            payload.put("username", savedUsername == null ? "" : savedUsername);
            payload.put("password", savedPassword == null ? "" : savedPassword);
        } catch (Exception ignored) {
            return;
        }

        // In the page the origin is checked again, and the script runs only when the path ends in
        // helper_login.php. It prefers the form holding an action=login input and fills only empty
        // fields. The checkbox starts ticked only when both username and password are stored. The
        // pomBind flag attaches the controls and the submit listener once per form, though
        // injection repeats on every load.
        String script = "(function(){if(location.origin!==" + JSONObject.quote(appOrigin) + "){return;}" +
            "if(!/helper_login\\.php$/i.test(location.pathname)){return;}" +
            "var d=" + payload.toString() + ";" +
            "var form=document.querySelector('form[method=\"POST\"] input[name=\"action\"][value=\"login\"]')?.closest('form');" +
            "if(!form){form=document.querySelector('form');}" +
            "if(!form){return;}" +
            "var u=form.querySelector('input[name=\"username\"]');" +
            "var p=form.querySelector('input[name=\"password\"]');" +
            "if(!u||!p){return;}" +
            "if(d.username&&!u.value){u.value=d.username;}" +
            "if(d.password&&!p.value){p.value=d.password;}" +
            "if(!form.dataset.pomBind){" +
            "var tools=document.createElement('div');" +
            "tools.style.display='flex';tools.style.justifyContent='space-between';tools.style.alignItems='center';tools.style.gap='10px';tools.style.marginTop='8px';" +
            "var wrap=document.createElement('label');wrap.style.display='flex';wrap.style.alignItems='center';wrap.style.gap='8px';wrap.style.color='#bbb';wrap.style.fontFamily='Special Elite';wrap.style.fontSize='0.78rem';" +
            "var cb=document.createElement('input');cb.type='checkbox';cb.name='pomRememberDevice';cb.checked=!!(d.username&&d.password);" +
            "wrap.appendChild(cb);wrap.appendChild(document.createTextNode('Remember on this phone'));tools.appendChild(wrap);" +
            "var forget=document.createElement('button');forget.type='button';forget.textContent='Forget saved login';" +
            "forget.style.border='1px solid #444';forget.style.background='#141414';forget.style.color='#ddd';forget.style.padding='6px 10px';forget.style.cursor='pointer';forget.style.fontFamily='Special Elite';forget.style.fontSize='0.72rem';" +
            "forget.addEventListener('click', function(){if(window." + JS_BRIDGE_NAME + "){window." + JS_BRIDGE_NAME + ".clearCredentials();}u.value='';p.value='';cb.checked=false;try{alert('Saved login removed from this phone.');}catch(e){}});" +
            "tools.appendChild(forget);" +
            "var submit=form.querySelector('button[type=\"submit\"]');" +
            "if(submit&&submit.parentNode){submit.parentNode.insertBefore(tools, submit);}else{form.appendChild(tools);}" +
            "form.addEventListener('submit', function(){if(!window." + JS_BRIDGE_NAME + "){return;}if(cb.checked){window." + JS_BRIDGE_NAME + ".saveCredentials(u.value||'', p.value||'');}else{window." + JS_BRIDGE_NAME + ".clearCredentials();}});" +
            "form.dataset.pomBind='1';}" +
            "})();";

        view.evaluateJavascript(script, null);
    }

    private void showRecoveryPage(WebView view, String failedUrl, String reason) {
        if (view == null) {
            return;
        }

        // Both values are inserted into markup text, so they are HTML-escaped.
        String safeFailedUrl = sanitizeForHtml(failedUrl == null ? "" : failedUrl);
        String safeReason = sanitizeForHtml(reason == null ? "Connection failed" : reason);
        String homeUrl = "https://portal.example/index";

        // The home target keeps the failed URL's scheme and host with the path /index and drops
        // any port. Without a parseable scheme and host the fixed default stays.
        if (failedUrl != null && !failedUrl.isEmpty()) {
            try {
                Uri uri = Uri.parse(failedUrl);
                String host = uri.getHost();
                String scheme = uri.getScheme();
                if (host != null && scheme != null) {
                    homeUrl = scheme + "://" + host + "/index";
                }
            } catch (Exception ignored) {
            }
        }

        String safeHomeUrl = sanitizeForHtml(homeUrl);

        // The retry URL is quoted as a JavaScript string, then HTML-escaped for the double-quoted
        // onclick attribute; the browser undoes the HTML escaping before running the handler. BACK
        // uses history only when there is more than one entry, otherwise it goes home.
        String html = "<!doctype html><html><head><meta charset=\"UTF-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
            "<title>Connection issue</title>" +
            "<style>body{margin:0;background:#090909;color:#e2e2e2;font-family:Arial,sans-serif;padding:20px;}" +
            ".card{max-width:620px;margin:18px auto;border:1px solid #282828;background:#111;border-top:4px solid #8f2727;padding:16px;border-radius:10px;}" +
            "h1{margin:0 0 10px;font-size:1.2rem;}p{color:#b8b8b8;line-height:1.45;}code{display:block;margin-top:8px;white-space:pre-wrap;background:#0a0a0a;border:1px solid #2a2a2a;padding:8px;border-radius:6px;color:#ffd7d7;}" +
            ".actions{display:flex;gap:8px;flex-wrap:wrap;margin-top:12px;}button{border:1px solid #3a3a3a;background:#141414;color:#e2e2e2;padding:10px 12px;border-radius:8px;font-weight:700;}</style></head><body>" +
            "<div class=\"card\"><h1>Page unavailable</h1>" +
            "<p>The app could not load this page. Use a recovery action below instead of closing the app.</p>" +
            "<code>Reason: " + safeReason + "\nURL: " + safeFailedUrl + "</code>" +
            "<div class=\"actions\">" +
            "<button onclick=\"history.length>1?history.back():location.href='" + safeHomeUrl + "'\">&#9651; BACK</button>" +
            "<button onclick=\"location.href=" + sanitizeForHtml(JSONObject.quote(failedUrl)) + "\">&#9633; RETRY</button>" +
            "<button onclick=\"location.href='" + safeHomeUrl + "'\">&#9675; HOME</button>" +
            "</div></div></body></html>";

        view.loadDataWithBaseURL("https://app.portal.example/", html, "text/html", "UTF-8", null);
    }

    /**
     * Returns null for a null URL or one lacking scheme or host, so the caller's comparison fails.
     * Example: scheme HTTPS with host Example.COM and port 443 gives https plus example.com with
     * no port; port 8443 would be kept as a suffix.
     */
    private String originOf(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) {
            return null;
        }
        scheme = scheme.toLowerCase(Locale.ROOT);
        int port = uri.getPort();
        boolean defaultPort = port == -1
            || ("https".equals(scheme) && port == 443)
            || ("http".equals(scheme) && port == 80);
        return scheme + "://" + host.toLowerCase(Locale.ROOT) + (defaultPort ? "" : ":" + port);
    }

    /**
     * The ampersand goes first; otherwise the & inside a later &lt; would be escaped again into
     * &amp;lt;. Callers pass non-null values, since a null here would throw.
     */
    private String sanitizeForHtml(String value) {
        return value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;");
    }

    /**
     * Page JavaScript calls these methods on a WebView background thread, not the UI thread, and
     * apply() writes asynchronously.
     */
    private class AuthBridge {
        @JavascriptInterface
        public void saveCredentials(String username, String password) {
            // Null arguments are ignored; empty strings are stored as given, and the script then
            // skips filling from them.
            if (username == null || password == null) {
                return;
            }
            securePrefs.edit()
                .putString(KEY_USERNAME, username)
                .putString(KEY_PASSWORD, password)
                .apply();
        }

        @JavascriptInterface
        public void clearCredentials() {
            // After removal, reads return the empty default, so the script fills nothing and
            // leaves the checkbox unticked.
            securePrefs.edit()
                .remove(KEY_USERNAME)
                .remove(KEY_PASSWORD)
                .apply();
        }
    }
}
