/*
 * Fetches area rules for the current site from the edge API on one background thread and passes
 * the JSON to AreaRulesRepository. An error status, a missing body or unparsable JSON stops the
 * sync before applyRemoteRules and is only logged.
 */
package com.norrano;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

final class EdgeRulesSyncClient {
    private static final String TAG = "EdgeRulesSyncClient";
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Short timeouts keep a stalled edge from holding the single worker long.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .writeTimeout(4, TimeUnit.SECONDS)
            .build();

    private EdgeRulesSyncClient() {
    }

    static void syncAsync(Context context) {
        Context appContext = context.getApplicationContext();
        // Syncs queued by repeated calls run one after another on the same thread.
        EXECUTOR.execute(() -> {
            String url = EdgeMobileConfig.BASE_URL
                    + EdgeMobileConfig.RULES_PATH
                    + "?siteId="
                    + AreaRulesRepository.getSiteId(appContext);
            Request request = new Request.Builder().url(url).get().build();
            try (Response response = HTTP.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    Log.w(TAG, "Rules sync skipped, edge response=" + response.code());
                    return;
                }
                // The whole body is read into memory and must be a JSON object.
                JSONObject rulesJson = new JSONObject(response.body().string());
                AreaRulesRepository.applyRemoteRules(appContext, rulesJson);
                Log.i(TAG, "Remote rules applied");
            } catch (Exception exception) {
                Log.w(TAG, "Rules sync failed, keeping local cache/defaults", exception);
            }
        });
    }
}
