/*
 * Builds Retrofit interfaces for the game server from the static routing fields in AppUtils. Every
 * interface shares one Retrofit setup: the base URL, the scalar and Gson converters, and a
 * callback executor on the main looper. Only the OkHttp client differs between them, either
 * connecting directly or through a ServerConfig used as an authenticated HTTP proxy. The main API
 * reads the routing state once, in the constructor, so a change to AppUtils reaches only providers
 * created afterwards.
 */
package com.garbevan.artduel;

import android.os.Handler;
import android.os.Looper;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.Executor;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import upload.PingApi;
import upload.UploadApi;

/**
 * Builds the game server API from the server state in AppUtils at the time it is created: the main
 * URL, reached directly or, once the ping race picked a backup, through that backup as a proxy.
 */
public class ApiProvider {

    private final DrawDuelService api;

    public ApiProvider() {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        // Both conditions are needed. With isServerChecked true but no selectedServer, the client
        // stays direct.
        if (AppUtils.isServerChecked && AppUtils.selectedServer != null) {
            route(client, AppUtils.selectedServer);
        }
        api = retrofit(client.build()).create(DrawDuelService.class);
    }

    public DrawDuelService getApi() {
        return api;
    }

    // backupIndex = -1 with viaBackup false: the main URL directly
    public PingApi createPingApi(boolean viaBackup, int backupIndex) {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        if (viaBackup) {
            // backupIndex must be a valid index into AppUtils.backupServers when viaBackup is
            // true. When viaBackup is false it is never read, so -1 is accepted there.
            route(client, AppUtils.backupServers.get(backupIndex));
        }
        return retrofit(client.build()).create(PingApi.class);
    }

    // the upload URL is a full URL and replaces the base URL; no proxy
    public static UploadApi getUploadApi() {
        // retrofit() still sets a base URL because Retrofit refuses to build without one, even
        // though each upload call supplies its own URL.
        return new UploadApi(retrofit(new OkHttpClient()));
    }

    private static Retrofit retrofit(OkHttpClient client) {
        // A new main-looper Handler is made for each Retrofit, so enqueued callbacks can touch
        // views directly.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // The base URL falls back to DEFAULT_SERVER_URL while serverUrl is null. Scalars is added
        // before Gson, and Retrofit uses the first factory that accepts a type, so String bodies
        // are taken as plain text and not parsed as JSON.
        return new Retrofit.Builder()
                .baseUrl(AppUtils.serverUrl != null ? AppUtils.serverUrl : AppUtils.DEFAULT_SERVER_URL)
                .client(client)
                .callbackExecutor(new Executor() { // callbacks on the main thread
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    private static void route(OkHttpClient.Builder client, final ServerConfig server) {
        // Every request goes to server.host:server.port as an HTTP proxy, whatever host the base
        // URL names.
        client.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(server.host, server.port)));
        // OkHttp calls this after the proxy answers 407 and sends the returned request: the same
        // request plus Basic credentials built from this server entry.
        client.proxyAuthenticator(new Authenticator() {
            @Override
            public Request authenticate(Route route, Response response) {
                return response.request().newBuilder()
                        .header("Proxy-Authorization", Credentials.basic(server.username, server.password))
                        .build();
            }
        });
    }
}
