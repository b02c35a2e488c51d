/*
 * Mirrors Server's request methods but resolves relative paths against a host read from
 * Util.serverless on each call, so a changed setting takes effect on the next request. OkHttp
 * methods return a Response and throw on a non-2xx status. The loopj methods create a new client
 * per call and report through the handler.
 */
package com.torderia.torderia;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.HttpEntity;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class Serverless {


    /**
     * Uses the stored email and password; the overload taking a username and password uses those
     * instead.
     */
    public static Response get(Context ctx, String path) throws Exception {
        return doRequest(createAuthenticatedClient(Util.email(ctx), Util.passwd(ctx)), sanepath(ctx, path));
    }

    private static String sanepath (Context ctx, String path) {

        String serverless = Util.serverless(ctx);
        if(path.startsWith("http")) {
            // absolute URL, use as is
            return path;
        }

        if (serverless.startsWith("https://")) {
            return serverless + "/" + path;
        } else {
            return "https://" + serverless + "/" + path;
        }
    }

    public static Response get(Context ctx, String path, String username, String password) throws Exception {
        return doRequest(createAuthenticatedClient(username, password), sanepath(ctx, path));
    }
    /**
     * request and fetch take a full URL and bypass the serverless host.
     */
    public static Response request (String path, String username, String password) throws Exception {
        return doRequest(createAuthenticatedClient(username, password), path);
    }
    public static Response fetch (String url, String username, String password) throws Exception {
        return doRequest(createAuthenticatedClient(username, password), url);
    }

    /**
     * Credentials are sent only after an authentication challenge. Connect and write may take up
     * to 10 seconds and reads up to 45; going past one makes execute throw.
     */
    private static OkHttpClient createAuthenticatedClient(final String username, final String password) {
        // Create an OkHttpClient that answers auth challenges with Basic auth
        return new OkHttpClient.Builder()
                .authenticator(new Authenticator() {
                    public Request authenticate(Route route, Response response) throws IOException {
                        String credential = Credentials.basic(username, password);
                        return response.request().newBuilder()
                                .header("Authorization", credential)
                                .build();
                    }
                })
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(45, TimeUnit.SECONDS)
                .build();
    }

    private static Response doRequest(final OkHttpClient httpClient, final String anyURL) throws Exception {
        // Build the request
        Request request = new Request.Builder()
                .url(anyURL)
                .build();
        Response response = null;
        try {
            response = httpClient.newCall(request).execute();

            // Non-2xx responses are closed, which releases the connection, and are reported as an
            // IOException; on success the Response is returned open and the caller must close it.
            if (!(response.isSuccessful())) {
                response.close();
                throw new IOException("Unexpected code " + response);
            } else {
                return response;
            }

        } catch (Exception error) {
            // Rethrows as is, so callers see the original exception type.
            throw error;
        }
    }

    /**
     * Asynchronous and using the library's default timeouts, unlike get and patch below, which set
     * 45000 ms.
     */
    public static void post(Context ctx, String path, RequestParams params, AsyncHttpResponseHandler asyncHttpResponseHandler) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth (Util.email(ctx), Util.passwd(ctx));
        client.post(ctx,
                sanepath (ctx, path),
                params, asyncHttpResponseHandler);
    }

    /**
     * Blocks the calling thread until the handler has been called; all three timeouts are 45000
     * ms.
     */
    public static void sync_post(Context ctx, String path, RequestParams params, AsyncHttpResponseHandler asyncHttpResponseHandler) {
        SyncHttpClient client = new SyncHttpClient();
        client.setConnectTimeout(45000);
        client.setResponseTimeout(45000);
        client.setTimeout(45000);
        client.setBasicAuth (Util.email(ctx), Util.passwd(ctx));
        client.post(ctx,
                sanepath (ctx, path),
                params, asyncHttpResponseHandler);
    }

    /**
     * Still asynchronous; the 45000 ms timeouts only lengthen how long it may wait.
     */
    public static void get(Context ctx, String path, AsyncHttpResponseHandler asyncHttpResponseHandler) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth (Util.email(ctx), Util.passwd(ctx));
        client.setConnectTimeout(45000);
        client.setResponseTimeout(45000);
        client.setTimeout(45000);
        client.get (ctx, sanepath (ctx, path),
                asyncHttpResponseHandler);
    }

    public static void sync_get(Context ctx, String path, AsyncHttpResponseHandler asyncHttpResponseHandler) {
        SyncHttpClient client = new SyncHttpClient();
        client.setConnectTimeout(45000);
        client.setResponseTimeout(45000);
        client.setTimeout(45000);
        client.setBasicAuth (Util.email(ctx), Util.passwd(ctx));
        client.get (ctx, sanepath (ctx, path),
                asyncHttpResponseHandler);
    }

    /**
     * Same 45-second timeouts as get, with the body built from RequestParams.
     */
    public static void patch(Context ctx, String path, RequestParams params, AsyncHttpResponseHandler asyncHttpResponseHandler) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth ( Util.email(ctx), Util.passwd(ctx));
        client.setConnectTimeout(45000);
        client.setResponseTimeout(45000);
        client.setTimeout(45000);
        client.patch(ctx, sanepath (ctx, path), params, asyncHttpResponseHandler);
    }

    public static void sync_patch(Context ctx, String path, RequestParams params, AsyncHttpResponseHandler asyncHttpResponseHandler) {
        SyncHttpClient client = new SyncHttpClient();
        client.setConnectTimeout(45000);
        client.setResponseTimeout(45000);
        client.setTimeout(45000);
        client.setBasicAuth (Util.email(ctx), Util.passwd(ctx));
        client.patch(ctx,
                sanepath (ctx, path),
                params,
                asyncHttpResponseHandler);
    }

    /**
     * Sends the entity body as given, with ctype as its content type, under the default timeouts.
     */
    public static void patch(Context ctx, String path, HttpEntity entity, String ctype, AsyncHttpResponseHandler asyncHttpResponseHandler) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth ( Util.email(ctx), Util.passwd(ctx));
        client.patch(ctx, sanepath (ctx, path), entity, ctype, asyncHttpResponseHandler);
    }

    public static void put(Context ctx, String path, RequestParams params, AsyncHttpResponseHandler asyncHttpResponseHandler) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth ( Util.email(ctx), Util.passwd(ctx));
        client.put(ctx,
                sanepath (ctx, path),
                params,
                asyncHttpResponseHandler);
    }

}
