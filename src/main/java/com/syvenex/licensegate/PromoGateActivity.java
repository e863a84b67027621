/*
 * Keeps the app's main screen behind an activation code that is checked against a remote HTTP API.
 * onCreate shows the promo card, applies cached texts, refreshes them in the background, and then
 * revalidates any saved code on a worker thread. A successful check, or a recent success within
 * the offline grace window, opens the main activity; otherwise the card shows the saved code with
 * an error or a renewal dialog. The activate button runs remoteVerify in activation mode and
 * retries once on a network failure, and handleActivationResult turns the outcome into navigation
 * or a message. Threads share state through the volatile remote* fields, which each remoteVerify
 * call resets, and through the "license" and "promo_cfg" SharedPreferences files.
 */
package com.syvenex.licensegate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.masterpanel.config.Brand;
import com.masterpanel.config.UrlCodec;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromoGateActivity extends Activity {

    private static final String APP_ID = "spotify_v2";
    /**
     * Days after the last successful check during which a stored, unexpired expiry still opens the
     * app while the server is unreachable; checkOfflineGraceCached turns 3 into 259,200,000 ms.
     */
    private static final int OFFLINE_GRACE_DAYS = 3;
    /**
     * Used as both the connect and the read timeout of the direct request, and handed to the
     * config fetcher; the WebView path waits its own 35 s instead.
     */
    private static final int HTTP_TIMEOUT_MS = 20000;
    private static final String TAG = "PromoGate";
    private static final String MAIN_ACTIVITY_CLASS = "com.music.spotui.MainActivity";

    /**
     * Can be overridden with the promo.api.url system property; every use passes it, alone or with
     * a query suffix, through UrlCodec.decode before a connection is opened.
     */
    private static final String BASE_API_URL = System.getProperty("promo.api.url", "https://api.promo-gate.example/api/check_code.php");
    /**
     * HMAC-SHA256 key for verifyLicense, used as the UTF-8 bytes of this string.
     */
    private static final String LOCAL_HMAC_SECRET = "CHANGE_ME_SECRET_32";

    /**
     * Card container; when the layout has no promo_card it stays null, so
     * applyPromoConfigFromPrefs does nothing and the WebView fallback is not attached to any
     * parent.
     */
    View promoRoot;
    private EditText promoInput;
    private TextView promoStatus;

    /**
     * Outcome of the latest verification: a server error code such as license_expired, an
     * exception summary, or empty. It is written on worker and UI threads and read on others,
     * hence volatile.
     */
    private volatile String remoteError = "";
    /**
     * True only when the server returned a usable answer; 5xx, 408, 425, 429 and exceptions leave
     * it false, which the UI reports as a connection failure.
     */
    private volatile boolean remoteReachable = false;
    /**
     * Set only when a positive expiry was obtained; remoteVerify clears it with the other two
     * fields, so it must be read right after the call it describes.
     */
    private volatile boolean remoteAuthorized = false;

    /**
     * Builds the gate UI and starts two background jobs, a config refresh and a revalidation of
     * the saved code. A missing promo_gate layout opens the main activity at once, and any
     * throwable during setup is swallowed, leaving the activity as it is.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Resources are looked up by name at runtime, so a missing layout yields 0 instead of
            // failing.
            int layoutId = getResources().getIdentifier("promo_gate", "layout", getPackageName());
            if (layoutId == 0) { openMainActivity(); return; }
            setContentView(layoutId);

            promoRoot = findViewById(getResId("promo_card", "id"));
            promoInput = (EditText) findViewById(getResId("license_input", "id"));
            promoStatus = (TextView) findViewById(getResId("license_status", "id"));

            SharedPreferences sp0 = getSharedPreferences("license", MODE_PRIVATE);
            String savedCode = sp0.getString("license_code", "");
            // With a saved code the card starts invisible, so the form is not shown before
            // revalidation ends; it becomes visible again only if revalidation and offline grace
            // both fail.
            if (!TextUtils.isEmpty(savedCode) && promoRoot != null) {
                promoRoot.setVisibility(View.INVISIBLE);
            }

            View closeBtn = findViewById(getResId("promo_close", "id"));
            View activateBtn = findViewById(getResId("promo_activate", "id"));

            // Key navigation: the input moves down to activate, close and activate move sideways
            // to each other and up to the input, and activate takes the initial focus.
            if (promoInput != null) {
                promoInput.setFocusable(true);
                promoInput.setFocusableInTouchMode(true);
                if (activateBtn != null) promoInput.setNextFocusDownId(activateBtn.getId());
            }
            if (closeBtn != null) {
                closeBtn.setFocusable(true);
                if (activateBtn != null) closeBtn.setNextFocusRightId(activateBtn.getId());
                if (promoInput != null) closeBtn.setNextFocusUpId(promoInput.getId());
            }
            if (activateBtn != null) {
                activateBtn.setFocusable(true);
                if (closeBtn != null) activateBtn.setNextFocusLeftId(closeBtn.getId());
                if (promoInput != null) activateBtn.setNextFocusUpId(promoInput.getId());
                activateBtn.requestFocus();
            }

            // Runs before fetchPromoConfig clears the cached texts, so this first render uses the
            // previous session's texts or the defaults.
            applyPromoConfigFromPrefs();

            // Vuelve a pedir al panel la configuración de la promo (asíncrono).
            fetchPromoConfig();

            // Network I/O stays off the main thread; every UI change below is posted back with
            // runOnUiThread.
            new Thread(() -> {
                // This is validation, not activation, so remoteVerify itself persists nothing; the
                // expiry and success time are stored here so that later offline grace checks have
                // data.
                long expMillisRemote = remoteCheckCachedOrFetch();
                if (remoteAuthorized && expMillisRemote > 0) {
                    SharedPreferences sp = getSharedPreferences("license", MODE_PRIVATE);
                    sp.edit()
                            .putLong("license_exp", expMillisRemote)
                            .putLong("last_verify_ok_ts", System.currentTimeMillis())
                            .apply();
                    runOnUiThread(this::openMainActivity);
                    return;
                }

                // Grace applies only when the server was unreachable; a reachable server that
                // rejects the code always falls through to the form. Example: last success 2 days
                // ago, stored expiry in the future, network down, so the main screen opens.
                boolean offlineAllowed = !remoteReachable && (checkOfflineGraceCached() > System.currentTimeMillis());
                if (offlineAllowed) {
                    runOnUiThread(this::openMainActivity);
                    return;
                }

                String saved = getSharedPreferences("license", MODE_PRIVATE)
                        .getString("license_code", "");
                // Without a saved code nothing is posted and the card stays as set up above.
                if (!TextUtils.isEmpty(saved)) {
                    runOnUiThread(() -> {
                        if (promoRoot != null) { promoRoot.setVisibility(View.VISIBLE); }
                        if (promoInput != null) { promoInput.setText(saved); }
                        // Expired or revoked licenses go to the renewal dialog, which hides the
                        // input and activate button until it is dismissed.
                        if ("license_expired".equals(remoteError) || "license_revoked".equals(remoteError)) { showRenewalDialog(); }
                        else {
                            if (promoInput != null) promoInput.setVisibility(View.VISIBLE);
                            View btn = findViewById(getResId("promo_activate", "id"));
                            if (btn != null) btn.setVisibility(View.VISIBLE);
                            if (promoStatus != null) {
                                // Message priority: known server error codes first, then an
                                // unreachable server, then the configurable "invalid" text with
                                // its default.
                                String msg = "device_limit_exceeded".equals(remoteError)
                                        ? "Límite de dispositivos alcanzado"
                                        : "license_paused".equals(remoteError)
                                        ? "La licencia está pausada"
                                        : "license_app_mismatch".equals(remoteError)
                                        ? "La licencia no corresponde a esta aplicación"
                                        : (!remoteReachable
                                        ? "No se pudo conectar con el servidor"
                                        : getSharedPreferences("promo_cfg", MODE_PRIVATE)
                                        .getString("invalid", "Código inválido o no reconocido"));
                                promoStatus.setText(msg);
                            }
                        }
                    });
                }
            }).start();
        } catch (Throwable t) { /* fallback silencioso */ }
    }

    /**
     * Returns 0 when this package has no resource of that name and type; callers treat 0 as
     * absent.
     */
    private int getResId(String name, String type) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    /**
     * Borra los textos de la promo guardados en SharedPreferences("promo_cfg")
     * y lanza en segundo plano la descarga de la configuración desde el panel.
     * Es best-effort: cualquier error se ignora.
     */
    private void fetchPromoConfig() {
        // clear().apply() updates the in-memory preferences at once, so stale texts are gone
        // before the fetcher starts and screens fall back to the defaults even if the fetch fails.
        new Thread(() -> {
            try {
                SharedPreferences sp = getSharedPreferences("promo_cfg", MODE_PRIVATE);
                sp.edit().clear().apply();
                // The fetcher runs as its own Runnable with this activity, the decoded endpoint,
                // the app id and the timeout.
                new Thread(new GatePromoConfigFetcher(
                        this,
                        UrlCodec.decode(BASE_API_URL),
                        APP_ID,
                        HTTP_TIMEOUT_MS
                )).start();
            } catch (Throwable ignored) { /* best-effort: nunca romper la activación */ }
        }).start();
    }

    /**
     * Aplica a las vistas de la promo los textos guardados en "promo_cfg",
     * o los textos de fábrica si no hay ninguno.
     */
    void applyPromoConfigFromPrefs() {
        try {
            if (promoRoot == null) return;
            SharedPreferences cfg = getSharedPreferences("promo_cfg", MODE_PRIVATE);

            // The default title is APP_ID upper-cased plus " PREMIUM", so an id "abc" gives "ABC
            // PREMIUM"; Locale.ROOT keeps the result independent of the device locale's case
            // rules.
            setText("promo_title", Brand.pref(cfg,
                    "title", APP_ID.toUpperCase(java.util.Locale.ROOT) + " PREMIUM"));
            setText("promo_badge", Brand.pref(cfg,
                    "badge", "Activación Master Panel"));

            setText("promo_bullet1", Brand.pref(cfg,
                    "bullet1", "Ingresa el código entregado por tu proveedor."));
            setText("promo_bullet2", Brand.pref(cfg,
                    "bullet2", "La vigencia depende de tu plan contratado."));
            setText("promo_bullet3", Brand.pref(cfg,
                    "bullet3", "Consulta a tu proveedor para renovar."));

            setBtnTxt("promo_close", Brand.pref(cfg,
                    "close", "Cerrar"));
            setBtnTxt("promo_activate", Brand.pref(cfg,
                    "activate", "Activar"));

            if (promoInput != null) {
                promoInput.setHint(Brand.pref(cfg,
                        "hint", "Código de activación"));
            }
        } catch (Throwable ignored) { /* best-effort: mantiene textos de fábrica */ }
    }

    /**
     * Ignores its argument and refills the activity's own views from the preferences.
     */
    void applyPromoConfigToView(View promoView) { applyPromoConfigFromPrefs(); }

    /**
     * Does nothing when the id doesn't exist or the view isn't a TextView, and swallows every
     * exception, so a layout lacking a field still renders.
     */
    private void setText(String resName, String text) {
        try {
            // En el título, cualquier secuencia de espacios o separadores de
            // línea (incluido U+00A0, U+2028 y U+2029) se reduce a un solo espacio.
            if ("promo_title".equals(resName) && text != null) {
                text = text.replaceAll(
                        "[\\s\\u00A0\\u2028\\u2029]+", " ").trim();
            }
            int id = getResId(resName, "id");
            if (id == 0) return;
            View v = findViewById(id);
            if (v instanceof TextView) ((TextView) v).setText(text);
        } catch (Throwable ignored) {}
    }

    /**
     * Buttons are TextViews, so the same setter covers them.
     */
    private void setBtnTxt(String resName, String text) {
        setText(resName, text);
    }

    /**
     * Starts the main activity by class name, forwarding the launching intent's extras, and
     * finishes this one. If that throws it uses the package's launch intent, and if that also
     * throws it only finishes; a null launch intent returns without finishing, so the gate stays
     * on screen.
     */
    private void openMainActivity() {
        try {
            // "Ya no mostrar" persistente para apps de tipo youtube
            if ("youtube".equals(APP_ID)) {
                getSharedPreferences("", MODE_PRIVATE).edit().putBoolean("dontshow", true).commit();
            }
            Intent src = getIntent();
            Class<?> main = Class.forName(MAIN_ACTIVITY_CLASS);
            Intent i = new Intent(this, main);
            // Copying into a fresh Bundle means the new intent always receives a non-null extras
            // bundle, even when the source has none.
            Bundle extras = new Bundle();
            if (src != null && src.getExtras() != null) extras.putAll(src.getExtras());
            i.putExtras(extras);
            startActivity(i); finish();
        } catch (Throwable t) {
            try {
                Intent src = getIntent();
                String pkg  = getPackageName();
                Intent launch = getPackageManager().getLaunchIntentForPackage(pkg);
                if (launch == null) return;
                if (src != null && src.getExtras() != null) launch.putExtras(src.getExtras());
                startActivity(launch); finish();
            } catch (Throwable t2) { finish(); }
        }
    }

    /**
     * Returns the expiry only when a code is saved and validation gives a positive value, else 0.
     * With no saved code remoteVerify is not called, so the remote* fields keep their current
     * values; on first launch that leaves remoteReachable false.
     */
    private long remoteCheckCachedOrFetch() {
        try {
            SharedPreferences sp = getSharedPreferences("license", MODE_PRIVATE);
            String saved = sp.getString("license_code", "");
            if (!TextUtils.isEmpty(saved)) {
                long remote = remoteVerify(saved, false);
                if (remote > 0) return remote;
            }
        } catch (Throwable ignored) {}
        return 0L;
    }

    /**
     * Example: 3 days give a cutoff of 3*24*60*60*1000 = 259,200,000 ms. The stored expiry is
     * returned only if it is in the future and the last success is less than that long ago; lastOk
     * 0, never verified, always fails. The cast keeps the product in long arithmetic.
     */
    private long checkOfflineGraceCached() {
        try {
            SharedPreferences sp = getSharedPreferences("license", MODE_PRIVATE);
            long license = sp.getLong("license_exp", 0L);
            long lastOk  = sp.getLong("last_verify_ok_ts", 0L);
            long cutoff  = (long) OFFLINE_GRACE_DAYS * 24L * 60L * 60L * 1000L;
            if (license > System.currentTimeMillis() &&
                    lastOk > 0 && (System.currentTimeMillis() - lastOk) < cutoff) return license;
        } catch (Throwable ignored) {}
        return 0L;
    }

    /**
     * Verifica o activa el código contra la API. Devuelve el vencimiento en ms, o 0.
     */
    private long remoteVerify(String code, boolean isActivation) {
        remoteReachable = false; remoteAuthorized = false; remoteError = "";
        // An empty code returns 0 with remoteReachable false, so callers show the
        // connection-failure text, and onPromoJoinNow retries it once.
        if (TextUtils.isEmpty(code)) return 0L;
        code = code.trim();
        long expMillis = 0L;
        try {
            // The device id and name go to the server alongside the code; a null or empty
            // ANDROID_ID is replaced by a fixed placeholder.
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            String deviceId = TextUtils.isEmpty(androidId) ? "android-unknown" : androidId;

            // Datos del código y del dispositivo
            String payload =
                    "code="        + URLEncoder.encode(code, "UTF-8") +
                            "&device_id="   + URLEncoder.encode(deviceId, "UTF-8") +
                            "&device_name=" + URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL, "UTF-8") +
                            "&app="         + URLEncoder.encode(APP_ID, "UTF-8");

            String action = isActivation ? "activate" : "validate";

            // The action travels in the query as the api parameter; the app id appears in both the
            // query and the body.
            String fullUrl = UrlCodec.decode(BASE_API_URL + "?api=") + action + "&app=" + URLEncoder.encode(APP_ID, "UTF-8");

            HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl).openConnection();
            conn.setConnectTimeout(HTTP_TIMEOUT_MS);
            conn.setReadTimeout(HTTP_TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("User-Agent", "StreamingApp-AndroidTV/1.0");

            byte[] body = payload.getBytes(StandardCharsets.UTF_8);
            // Writing and closing the body sends the request; getResponseCode then blocks until
            // headers arrive or the read timeout expires.
            OutputStream os = conn.getOutputStream(); os.write(body); os.close();

            int status = conn.getResponseCode();
            // A 4xx such as 403 counts as reachable, so a rejection is reported as a license error
            // and not as a connection failure; 1xx, 5xx, 408, 425 and 429 do not.
            remoteReachable = (status >= HttpURLConnection.HTTP_OK && status < 500 &&
                    status != 408 && status != 425 && status != 429);

            if (status >= 200 && status < 300) {
                BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder(); String line;
                while ((line = r.readLine()) != null) sb.append(line);
                r.close();
                String resp = sb.toString();

                // Success is a substring match on the raw body that accepts no space or one space
                // after the colon. extractLong then takes the first exp_epoch_sec key anywhere in
                // the text. Example: 2000000000 s becomes 2,000,000,000,000 ms.
                if (resp.contains("\"success\":true") || resp.contains("\"success\": true")) {
                    long expEpochSec = extractLong(resp, "exp_epoch_sec");
                    if (expEpochSec > 0) {
                        expMillis = expEpochSec * 1000L; remoteAuthorized = true;
                    } else {
                        // A validation success without an expiry reuses the stored expiry while it
                        // is still in the future; activation has no such fallback and needs an
                        // explicit expiry.
                        if (!isActivation) {
                            long prev = getSharedPreferences("license", MODE_PRIVATE)
                                    .getLong("license_exp", 0L);
                            if (prev > System.currentTimeMillis()) { remoteAuthorized = true; expMillis = prev; }
                        }
                    }
                } else {
                    remoteError = extractString(resp, "error");
                }
            } else {
                // Non-2xx bodies are read from the error stream, which can be null; remoteError
                // then stays empty.
                InputStream es = conn.getErrorStream();
                if (es != null) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(es, StandardCharsets.UTF_8));
                    StringBuilder sb = new StringBuilder(); String line;
                    while ((line = r.readLine()) != null) sb.append(line);
                    r.close();
                    String resp = sb.toString();
                    remoteError = extractString(resp, "error");
                }
            }
            conn.disconnect();
        } catch (Throwable t) {
            // Si la conexión directa falla, se reintenta mediante un WebView.
            String msg = t.getMessage();
            // The exception name and message become remoteError, which the activation failure
            // message shows in parentheses.
            remoteError = t.getClass().getSimpleName() + (TextUtils.isEmpty(msg) ? "" : (": " + msg));
            // The fallback overwrites expMillis and the remote* fields, so only its outcome
            // reaches the caller.
            expMillis = remoteVerifyWithWebView(code, isActivation);
        }

        // Only activation persists here: a future expiry stores code, expiry and success time,
        // anything else records the failure time; validation results are stored by onCreate.
        if (isActivation && expMillis > System.currentTimeMillis()) {
            SharedPreferences sp = getSharedPreferences("license", MODE_PRIVATE);
            sp.edit().putLong("license_exp", expMillis)
                    .putString("license_code", code)
                    .putLong("last_verify_ok_ts", System.currentTimeMillis())
                    .apply();
        } else if (isActivation) {
            getSharedPreferences("license", MODE_PRIVATE)
                    .edit().putLong("last_verify_fail_ts", System.currentTimeMillis()).apply();
        }
        return expMillis;
    }

    /**
     * Verificación alternativa: envía el mismo POST desde un WebView oculto.
     * Bloquea el hilo actual hasta recibir la respuesta (o 35 s) y devuelve
     * el vencimiento en ms, o 0.
     */
    private long remoteVerifyWithWebView(String code, boolean isActivation) {
        // The latch lets this worker wait for UI-thread callbacks, and out carries the expiry
        // across threads. This must not run on the main thread: the callbacks that release the
        // latch are delivered there, so awaiting would hold them back until the timeout.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicLong out = new AtomicLong(0);
        try {
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            String deviceId = TextUtils.isEmpty(androidId) ? "android-unknown" : androidId;
            String payload =
                    "code="        + URLEncoder.encode(code, "UTF-8") +
                            "&device_id="   + URLEncoder.encode(deviceId, "UTF-8") +
                            "&device_name=" + URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL, "UTF-8") +
                            "&app="         + URLEncoder.encode(APP_ID, "UTF-8");
            String action = isActivation ? "activate" : "validate";
            // ?api= lleva la acción ("validate"/"activate").
            String endpoint = UrlCodec.decode(BASE_API_URL + "?api=") + action
                    + "&app=" + URLEncoder.encode(APP_ID, "UTF-8");
            final String body = payload;
            runOnUiThread(() -> {
                // A WebView has to be created and driven on the UI thread, hence runOnUiThread.
                final WebView wv = new WebView(this);
                wv.getSettings().setJavaScriptEnabled(true);
                wv.setVisibility(View.GONE);
                // Added as a 1x1 GONE child of the card when the card is a ViewGroup; otherwise it
                // loads unattached.
                if (promoRoot instanceof ViewGroup) {
                    ((ViewGroup) promoRoot).addView(wv, new ViewGroup.LayoutParams(1, 1));
                }
                wv.setWebViewClient(new WebViewClient() {
                    @Override public void onPageFinished(WebView view, String u) {
                        // The callback receives the page's body text as a JSON-encoded JavaScript
                        // string, quoted and escaped.
                        view.evaluateJavascript(
                                "(document.body&&document.body.innerText)||''",
                                v -> {
                                    try {
                                        // Wrapping the value in brackets and reading element 0
                                        // lets JSONArray unescape that string back into the raw
                                        // response text.
                                        String json = new JSONArray("[" + v + "]").getString(0);
                                        JSONObject jo = new JSONObject(json);
                                        // Any parsable response marks the server reachable, error
                                        // bodies included.
                                        remoteReachable = true;
                                        if (jo.optBoolean("success", false)) {
                                            JSONObject lic = jo.optJSONObject("license");
                                            // Unlike the direct path, the expiry is read from the
                                            // nested license object, and there is no fallback to
                                            // the stored expiry.
                                            long expEpochSec = (lic != null) ? lic.optLong("exp_epoch_sec", 0) : 0;
                                            if (expEpochSec > 0) {
                                                remoteAuthorized = true;
                                                out.set(expEpochSec * 1000L);
                                            }
                                        } else {
                                            // Error devuelto por el servidor.
                                            remoteError = jo.optString("error", "webview_api_error");
                                        }
                                    } catch (Throwable e) {
                                        remoteError = "WebViewParse: " + e.getClass().getSimpleName();
                                    } finally {
                                        // Destroying and releasing the latch in finally means the
                                        // worker is freed whether parsing succeeds or not.
                                        try { wv.destroy(); } catch (Throwable ig) {}
                                        latch.countDown();
                                    }
                                });
                    }
                    @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        // Load errors also release the latch at once, with remoteReachable left
                        // false.
                        remoteError = "WebView " + errorCode + ": " + description;
                        try { wv.destroy(); } catch (Throwable ig) {}
                        latch.countDown();
                    }
                });
                wv.postUrl(endpoint, body.getBytes(StandardCharsets.UTF_8));
            });
            // On timeout out is still 0, so the caller gets 0 and sees WebViewTimeout as the
            // error.
            if (!latch.await(35, TimeUnit.SECONDS)) remoteError = "WebViewTimeout";
        } catch (Throwable t2) {
            remoteError = "WebViewFallback: " + t2.getClass().getSimpleName() + ": " + t2.getMessage();
        }
        long expMillis = out.get();
        // Activation persists here using authorization alone, without comparing the expiry with
        // the current time.
        if (isActivation && remoteAuthorized && expMillis > 0) {
            getSharedPreferences("license", MODE_PRIVATE).edit()
                    .putLong("license_exp", expMillis)
                    .putString("license_code", code)
                    .putLong("last_verify_ok_ts", System.currentTimeMillis())
                    .apply();
        }
        return expMillis;
    }

    /**
     * Scans by hand: the first quoted key, the next colon, spaces and tabs, then digits and '-'. A
     * quoted value or null leaves the buffer empty, parseLong throws, and 0 is returned. Example:
     * "exp_epoch_sec": 123 gives 123, "exp_epoch_sec":"123" gives 0.
     */
    private static long extractLong(String json, String key){
        try{ int i = json.indexOf("\"" + key + "\""); if (i<0) return 0L;
            int c = json.indexOf(':', i + key.length() + 2); if (c<0) return 0L;
            int s = c+1; while (s < json.length() && (json.charAt(s)==' '||json.charAt(s)=='\t')) s++;
            StringBuilder num = new StringBuilder();
            while (s < json.length()) { char ch = json.charAt(s); if ((ch>='0'&&ch<='9')||ch=='-') num.append(ch); else break; s++; }
            return Long.parseLong(num.toString());
        }catch(Throwable t){ return 0L; }
    }
    /**
     * Returns "" when the text isn't valid JSON or the key is missing.
     */
    private static String extractString(String json, String key){
        try { JSONObject jo = new JSONObject(json); return jo.optString(key, ""); }
        catch(Throwable t){ return ""; }
    }
    /**
     * Accepts "payload.signature" in base64url; the HMAC-SHA256 of the decoded payload under the
     * local key must equal the signature. The payload is split on '|' and field 2 is the expiry in
     * seconds, so "x|2000000000" gives 2,000,000,000,000 ms; any malformed part returns 0.
     */
    private long verifyLicense(String token) {
        if (TextUtils.isEmpty(token)) return 0L;
        try {
            String[] parts = token.split("\\."); if (parts.length != 2) return 0L;
            String payB64 = base64UrlNormalize(parts[0]);
            String sigB64  = base64UrlNormalize(parts[1]);
            byte[] payload  = android.util.Base64.decode(payB64, android.util.Base64.NO_WRAP);
            byte[] sigActual= android.util.Base64.decode(sigB64,  android.util.Base64.NO_WRAP);

            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(LOCAL_HMAC_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] sigCalc = mac.doFinal(payload);
            if (!java.util.Arrays.equals(sigCalc, sigActual)) return 0L;

            String line = new String(payload, StandardCharsets.UTF_8);
            String[] partsIn = line.split("\\|"); if (partsIn.length < 2) return 0L;
            long expEpochSec = Long.parseLong(partsIn[1]);
            return expEpochSec * 1000L;
        } catch (Throwable t) { return 0L; }
    }
    /**
     * Maps the URL alphabet to standard base64 and pads to a multiple of 4. Example: "abc-_d"
     * becomes "abc+/d==".
     */
    private static String base64UrlNormalize(String s) {
        String out = s.replace('-', '+').replace('_', '/');
        int pad = out.length() % 4; if (pad != 0) { for (int i = 0; i < 4 - pad; i++) out += "="; } return out;
    }

    // === API pública para el XML ===
    public void onPromoClose(View v) {
        // Called from the layout's onClick. It tries to remove the whole task, then to finish the
        // affinity, and finally falls back to finishing just this activity.
        try { finishAndRemoveTask(); } catch (Throwable t) {
            try{ finishAffinity(); }catch(Throwable ig){ finish(); }
        }
    }
    public void onPromoJoinNow(View v) {
        try {
            // The input is trimmed and read on the UI thread before the worker starts.
            final String code = (promoInput == null) ? "" : promoInput.getText().toString().trim();
            if (promoStatus != null) promoStatus.setText("Verificando...");
            new Thread(() -> {
                long expMillis = remoteVerify(code, true);
                // One retry after 1.2 s, only when neither authorized nor reachable, that is after
                // a network-level failure; a server rejection is not retried.
                if (!remoteAuthorized && !remoteReachable) {
                    try { Thread.sleep(1200); } catch (InterruptedException ignored) {}
                    expMillis = remoteVerify(code, true);
                }
                final long finalExp = expMillis;
                // The second call has reset the remote* fields, so handleActivationResult sees the
                // outcome of the last attempt.
                runOnUiThread(() -> { handleActivationResult(finalExp); });
            }).start();
        } catch (Throwable ignored) {}
    }

    /**
     * On success refreshes the config and opens the main screen. Otherwise an unreachable server
     * is reported first with the raw error, then the known codes; license_revoked gets the generic
     * invalid text here. The renewal dialog is scheduled 350 ms later only when a positive expiry
     * came back without authorization.
     */
    private void handleActivationResult(long expMillis) {
        if (remoteAuthorized && expMillis > 0) {
            fetchPromoConfig();
            openMainActivity();
        } else {
            if (promoStatus != null) {
                String msg = (!remoteReachable)
                        ? ("No se pudo conectar con el servidor" + (TextUtils.isEmpty(remoteError) ? "" : " (" + remoteError + ")") + ". Intenta nuevamente.")
                        : ("device_limit_exceeded".equals(remoteError)
                        ? "Límite de dispositivos alcanzado"
                        : ("license_paused".equals(remoteError)
                        ? "La licencia está pausada"
                        : ("license_expired".equals(remoteError)
                        ? "La licencia está vencida"
                        : ("license_app_mismatch".equals(remoteError)
                        ? "La licencia no corresponde a esta aplicación"
                        : getSharedPreferences("promo_cfg", MODE_PRIVATE)
                        .getString("invalid", "Código inválido o vencido")))));
                promoStatus.setText(msg);
            }
            if (expMillis > 0) new Handler(Looper.getMainLooper()).postDelayed(this::showRenewalDialog, 350);
        }
    }

    /**
     * Hides the input and activate button and shows a non-cancelable dialog built from promo_cfg
     * texts or defaults, with the support text after a blank line when it is non-empty. Its button
     * restores and focuses the input, and if building the dialog throws, the main screen opens
     * instead.
     */
    private void showRenewalDialog() {
        try {
            if (promoInput != null) promoInput.setVisibility(View.GONE);
            View btn = findViewById(getResId("promo_activate", "id"));
            if (btn != null) btn.setVisibility(View.GONE);

            SharedPreferences s = getSharedPreferences("promo_cfg", MODE_PRIVATE);
            String rTitle = s.getString("renew_title", "Tu licencia expiró");
            String rMsg   = s.getString("renew_message",   "Contacta a tu vendedor para renovar.");
            String support = s.getString("support_readmore", "");
            String okText  = s.getString("renew_action", "Ok, entendido");

            String fullMsg = TextUtils.isEmpty(support) ? rMsg : (rMsg + "\n\n" + support);
            new AlertDialog.Builder(this)
                    .setTitle(rTitle).setMessage(fullMsg).setCancelable(false)
                    .setPositiveButton(okText, (d, w) -> {
                        if (promoInput != null) { promoInput.setVisibility(View.VISIBLE); promoInput.requestFocus(); }
                        View b = findViewById(getResId("promo_activate", "id"));
                        if (b != null) b.setVisibility(View.VISIBLE);
                    })
                    .show();
        } catch (Throwable t) { openMainActivity(); }
    }
}
