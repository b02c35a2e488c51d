/*
 * Wraps the app's HTTP calls to one fixed API host, using the user's stored email and password
 * from Util. Blocking methods use OkHttp and return a Response; get, request and fetch throw on a
 * non-2xx status while post returns it. Callback methods build a new loopj AsyncHttpClient or
 * SyncHttpClient per call and report to the handler. Relative paths get HOST or BASE in front,
 * which hold the same value, and paths starting with "http" pass through as they are.
 */
package com.torderia.torderia;

import android.content.Context;
import android.util.Base64;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.HttpEntity;

import java.io.IOException;
import java.util.List;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class Server {

    public static final String HOST = "https://app-server.example/webapp/api/";

    public static final String BASE = "https://app-server.example/webapp/api/";

    public static MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * The URL starts at the host root rather than BASE and skips sanepath, so path must be
     * relative to that root; the caller must close the returned Response.
     */
    public static Response get_photo (Context ctx, String path) throws Exception {
        String st;

        st = "https://app-server.example/";
        st += path;

        return request(st, Util.email(ctx), Util.passwd(ctx));
    }

    /**
     * Same as get_photo but rooted in the photos/opfull directory on the host.
     */
    public static Response get_hophop_photo (Context ctx, String path) throws Exception {
        String st;

        st = "https://app-server.example/webapp/photos/opfull/";
        st += path;

        return request(st, Util.email(ctx), Util.passwd(ctx));
    }

    public static Response get (Context ctx, String path) throws Exception {
        path = sanepath (path);

        return request(path, Util.email(ctx), Util.passwd(ctx));
    }

    /**
     * The pairs are sent as one JSON object, e.g. {"message":"Hi"}. Unlike get, a non-2xx response
     * is returned rather than thrown, so the caller must check it.
     */
    public static  Response post (Context ctx, String path, List<? extends NameValuePair> list) throws Exception {
        OkHttpClient httpClient = createAuthenticatedClient(Util.email(ctx), Util.passwd(ctx));

        JSONObject json = new JSONObject();
        for (NameValuePair pair : list) {
            json.put(pair.getName(), pair.getValue());
        }
        RequestBody body = RequestBody.create(JSON, json.toString ());

        Request request =  new Request.Builder()
                .url(sanepath (path))
                .post(body)
                .build();
        // execute blocks the calling thread, so this must not run on Android's main thread.
        return httpClient.newCall(request).execute();
    }

    private static String sanepath (String path) {
        if(path.startsWith("http")) {
            // absolute URL, use as is
            return path;
        }

        // BASE plus any path always starts with BASE, so this return is the one taken; e.g.
        // "users/1" becomes BASE followed by "users/1".
        String full = Server.BASE + path;
        if(full.startsWith(Server.BASE))
            return full;

        return Server.BASE + path;
    }

    /**
     * Unlike get(Context, String), the credentials come from the arguments instead of Util.
     */
    public static Response get (String path, String username, String password) throws Exception {
        return doRequest(createAuthenticatedClient(username, password), sanepath (path));
    }
    /**
     * request and fetch take a complete URL and skip sanepath.
     */
    public static Response request (String path, String username, String password) throws Exception {
        return doRequest(createAuthenticatedClient(username, password), path);
    }
    public static Response fetch (String url, String username, String password) throws Exception {
        return doRequest(createAuthenticatedClient(username, password), url);
    }

    /**
     * The Authorization header is added only after the server answers with an authentication
     * challenge, so each call first goes out without it. A fresh client is built per request, so
     * no connection pool is shared between calls.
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

            // A failed response is closed before throwing to release its connection; a successful
            // one is returned open and the caller must close it.
            if (!(response.isSuccessful())) {
                response.close();
                throw new IOException("Unexpected code " + response);
            } else {
                return response;
            }

        } catch (Exception error) {
            throw error;
        }
    }

    /**
     * Sends credentials up front on the given request with the Apache client. NO_WRAP keeps the
     * Base64 value free of line breaks that would break the header, and getBytes uses the platform
     * default charset.
     */
    public static HttpResponse request_old(HttpUriRequest post, String username, String password) throws IOException {
        HttpClient client = new DefaultHttpClient();
        String auth = username +":"+ password;
        post.setHeader("Authorization","Basic " + Base64.encodeToString (auth.getBytes(), Base64.NO_WRAP));

        return client.execute(post);
    }

    /**
     * Returns at once and the handler's callbacks run later; a path starting with "http" is used
     * as is.
     */
    public static void post(Context ctx, String path, RequestParams params, AsyncHttpResponseHandler asyncHttpResponseHandler) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth (Util.email(ctx), Util.passwd(ctx));
        client.post(ctx,
                path.startsWith("http") ? path  : HOST+path,
                params, asyncHttpResponseHandler);
    }

    /**
     * SyncHttpClient runs the request on the calling thread and calls the handler before
     * returning; connect, response and overall timeouts are 45000 ms, which is 45 seconds.
     */
    public static void sync_post(Context ctx, String path, RequestParams params, AsyncHttpResponseHandler asyncHttpResponseHandler) {
        SyncHttpClient client = new SyncHttpClient();
        client.setConnectTimeout(45000);
        client.setResponseTimeout(45000);
        client.setTimeout(45000);
        client.setBasicAuth (Util.email(ctx), Util.passwd(ctx));
        client.post(ctx,
                path.startsWith("http") ? path  : HOST+path,
                params, asyncHttpResponseHandler);
    }

    public static void get(Context ctx, String path, AsyncHttpResponseHandler asyncHttpResponseHandler) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth (Util.email(ctx), Util.passwd(ctx));
        client.get (ctx,
                path.startsWith("http") ? path : HOST+path,
                asyncHttpResponseHandler);
    }

    public static void sync_get(Context ctx, String path, AsyncHttpResponseHandler asyncHttpResponseHandler) {
        SyncHttpClient client = new SyncHttpClient();
        client.setConnectTimeout(45000);
        client.setResponseTimeout(45000);
        client.setTimeout(45000);
        client.setBasicAuth (Util.email(ctx), Util.passwd(ctx));
        client.get (ctx, path.startsWith("http") ? path : HOST+path,
                asyncHttpResponseHandler);
    }

    public static void delete(Context ctx, String path, AsyncHttpResponseHandler asyncHttpResponseHandler) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth ( Util.email(ctx), Util.passwd(ctx));
        client.delete (ctx, path.startsWith("http") ? path : HOST+path, asyncHttpResponseHandler);
    }

    public static void patch(Context ctx, String path, RequestParams params, AsyncHttpResponseHandler asyncHttpResponseHandler) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth ( Util.email(ctx), Util.passwd(ctx));
        // sanepath gives the same URL as the HOST prefix used elsewhere, since HOST equals BASE.
        client.patch(ctx, sanepath (path), params, asyncHttpResponseHandler);
    }

    public static void sync_patch(Context ctx, String path, RequestParams params, AsyncHttpResponseHandler asyncHttpResponseHandler) {
        SyncHttpClient client = new SyncHttpClient();
        client.setConnectTimeout(45000);
        client.setResponseTimeout(45000);
        client.setTimeout(45000);
        client.setBasicAuth (Util.email(ctx), Util.passwd(ctx));
        // The path is prefixed first, so sanepath then sees an absolute URL and returns it
        // unchanged.
        client.patch(ctx,
                sanepath (path.startsWith("http") ? path :
        HOST+path),
                params,
                asyncHttpResponseHandler);
    }

    public static void patch(Context ctx, String path, HttpEntity entity, String ctype, AsyncHttpResponseHandler asyncHttpResponseHandler) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth ( Util.email(ctx), Util.passwd(ctx));
        client.patch(ctx, sanepath (path), entity, ctype, asyncHttpResponseHandler);
    }

    /**
     * No basic auth is set here, so this request carries no credentials.
     */
    public static void post(String path, RequestParams params, AsyncHttpResponseHandler asyncHttpResponseHandler) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(sanepath (path), params, asyncHttpResponseHandler);
    }

    public static void put(Context ctx, String path, RequestParams params, AsyncHttpResponseHandler asyncHttpResponseHandler) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth ( Util.email(ctx), Util.passwd(ctx));
        client.put(ctx,
                path.startsWith("http") ? path  : HOST+path,
                params,
                asyncHttpResponseHandler);
    }

}
