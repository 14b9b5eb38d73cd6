// Stand-in for the cloud servers the app calls, which can't be reached here: the Dropbox API
// (api.dropboxapi.com: current account; content.dropboxapi.com: upload) and Evernote's OAuth
// endpoint (www.evernote.com/oauth, sandbox.evernote.com/oauth: request token, access token).
// start(folder) runs a JDK HttpServer on 127.0.0.1 and routes https URLs of those hosts to it, so
// the served clients (dropbox-core-sdk, scribe), which reach their hosts through java.net.URL, run
// unchanged; every other URL keeps the JDK's own handler. Dropbox uploads are kept under
// <folder>/dropbox at the path asked; Evernote users and tokens are the Evernote stand-in's
// (com.evernote.edam.local.LocalStore). The sign-in pages are not rebuilt: dropboxSignIn and
// evernoteSignIn give the redirect a page gives once its user has signed in.
package com.jp.shotdocs.cloud;

import com.dropbox.core.v2.common.UserRootInfo;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.v2.users.Name;
import com.dropbox.core.v2.userscommon.AccountType;
import com.evernote.edam.local.LocalStore;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LocalCloud {
    /** The port of the running server; the URL routing, installed once a JVM, reads it. */
    public static final String PORT_PROPERTY = "shotdocs.cloud.port";
    private static final List<String> HOSTS = Arrays.asList("api.dropboxapi.com", "content.dropboxapi.com",
            "www.evernote.com", "sandbox.evernote.com");
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private static HttpServer server;
    private static File folder;
    /** Dropbox access token -> display name. */
    private static final Map<String, String> dropboxAccounts = new ConcurrentHashMap<>();
    /** Evernote request token -> the callback URL its request named. */
    private static final Map<String, String> evernoteCallbacks = new ConcurrentHashMap<>();
    /** Evernote request token -> {verifier, user name} once its user has signed in. */
    private static final Map<String, String[]> evernoteSignIns = new ConcurrentHashMap<>();

    private LocalCloud() {
    }

    /** Starts the server (once) and keeps the data under folder; returns the port. */
    public static synchronized int start(File dataFolder) throws IOException {
        folder = dataFolder;
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/api.dropboxapi.com/2/users/get_current_account", dropbox(false));
            server.createContext("/content.dropboxapi.com/2/files/upload", dropbox(true));
            server.createContext("/www.evernote.com/oauth", LocalCloud::evernoteOAuth);
            server.createContext("/sandbox.evernote.com/oauth", LocalCloud::evernoteOAuth);
            server.start();
            if (System.getProperty(PORT_PROPERTY) == null) {
                URL.setURLStreamHandlerFactory(new Router());
            }
            System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
        }
        return server.getAddress().getPort();
    }

    /** Where the server keeps an uploaded Dropbox file. */
    public static File dropboxFile(String path) {
        return new File(folder, "dropbox" + path);
    }

    /**
     * The redirect Dropbox's sign-in page (authorizeUrl, as the SDK's AuthActivity opens it) gives
     * once the user of this name has signed in: a new access token of that account.
     */
    public static String dropboxSignIn(String authorizeUrl, String displayName) {
        String token = UUID.randomUUID().toString().replace("-", "");
        dropboxAccounts.put(token, displayName);
        return "db-" + query(authorizeUrl, "k") + "://1/connect?oauth_token=oauth2:&oauth_token_secret=" + token
                + "&uid=" + Math.abs(displayName.hashCode()) + "&state=" + encode(query(authorizeUrl, "state"));
    }

    /**
     * The callback Evernote's sign-in page (authorizeUrl, with the request token) gives once the
     * user of this name has signed in: the request token and a verifier for the access token.
     */
    public static String evernoteSignIn(String authorizeUrl, String username) {
        String requestToken = query(authorizeUrl, "oauth_token");
        String verifier = UUID.randomUUID().toString().replace("-", "");
        evernoteSignIns.put(requestToken, new String[]{verifier, username});
        return evernoteCallbacks.get(requestToken) + "?oauth_token=" + encode(requestToken) + "&oauth_verifier=" + verifier;
    }

    private static HttpHandler dropbox(final boolean upload) {
        return exchange -> {
            byte[] content;
            try (InputStream in = exchange.getRequestBody()) {
                content = in.readAllBytes();
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String name = authorization == null ? null : dropboxAccounts.get(authorization.replaceFirst("^Bearer ", ""));
            if (name == null) {
                reply(exchange, 401, "application/json",
                        "{\"error_summary\": \"invalid_access_token/\", \"error\": {\".tag\": \"invalid_access_token\"}}");
                return;
            }
            if (!upload) {
                String id = String.valueOf(Math.abs(name.hashCode()));
                FullAccount account = new FullAccount(String.format("dbid:%35s", id).replace(' ', 'A'),
                        new Name(name, "", name, name, name.substring(0, 1)), id + "@dropbox.local", true, false,
                        "en", "https://www.dropbox.com/referrals/" + id, false, AccountType.BASIC,
                        new UserRootInfo(id, id));
                reply(exchange, 200, "application/json", account.toString());
                return;
            }
            String path = argPath(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg"));
            File file = dropboxFile(path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), content);
            Date now = new Date();
            FileMetadata metadata = new FileMetadata(file.getName(), "id:" + UUID.randomUUID(), now, now,
                    Long.toHexString(now.getTime() | 0x100000000L), file.length());
            reply(exchange, 200, "application/json", metadata.toString());
        };
    }

    /** Request token (no oauth_token yet) or access token (request token and its verifier). */
    private static void evernoteOAuth(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher matcher = OAUTH_PARAM.matcher(header == null ? "" : header);
        while (matcher.find()) {
            params.put(matcher.group(1), URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8));
        }
        String requestToken = params.get("oauth_token");
        if (requestToken == null) {
            requestToken = "en-" + UUID.randomUUID().toString().replace("-", "");
            evernoteCallbacks.put(requestToken, params.getOrDefault("oauth_callback", "oob"));
            reply(exchange, 200, "text/plain", "oauth_token=" + encode(requestToken)
                    + "&oauth_token_secret=&oauth_callback_confirmed=true");
            return;
        }
        String[] signIn = evernoteSignIns.remove(requestToken);
        if (signIn == null || !signIn[0].equals(params.get("oauth_verifier"))) {
            reply(exchange, 401, "text/plain", "oauth_problem=token_rejected");
            return;
        }
        String token = LocalStore.issueToken(signIn[1]);
        int userId;
        try {
            userId = LocalStore.user(token).getId();
        } catch (Exception e) {
            throw new IOException(e);
        }
        String shard = "https://" + exchange.getRequestURI().getPath().split("/")[1] + "/shard/s1/";
        reply(exchange, 200, "text/plain", "oauth_token=" + encode(token) + "&oauth_token_secret="
                + "&edam_shard=s1&edam_userId=" + userId + "&edam_expires=" + (System.currentTimeMillis() + 365L * 86400000L)
                + "&edam_noteStoreUrl=" + encode(shard + "notestore") + "&edam_webApiUrlPrefix=" + encode(shard));
    }

    private static String argPath(String arg) throws IOException {
        try (JsonParser parser = new JsonFactory().createParser(arg)) {
            while (parser.nextToken() != null) {
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME && "path".equals(parser.getCurrentName())) {
                    parser.nextToken();
                    return parser.getText();
                }
            }
        }
        throw new IOException("no path in Dropbox-API-Arg");
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String query(String url, String name) {
        for (String pair : URI.create(url).getRawQuery().split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** Sends https URLs of the cloud hosts to http://127.0.0.1:<port>/<host>/<path>. */
    private static final class Router implements java.net.URLStreamHandlerFactory {
        /** Made before this factory is installed, so it keeps the JDK's own https handler. */
        private final URL jdkHttps;

        Router() throws IOException {
            jdkHttps = new URL("https://localhost/");
        }

        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            if (!"https".equals(protocol)) {
                return null;
            }
            return new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return openConnection(url, null);
                }

                @Override
                protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                    if (HOSTS.contains(url.getHost())) {
                        return new URL("http://127.0.0.1:" + System.getProperty(PORT_PROPERTY) + "/" + url.getHost()
                                + url.getFile()).openConnection(Proxy.NO_PROXY);
                    }
                    URL jdkUrl = new URL(jdkHttps, url.toExternalForm());
                    return proxy == null ? jdkUrl.openConnection() : jdkUrl.openConnection(proxy);
                }

                @Override
                protected int getDefaultPort() {
                    return 443;
                }
            };
        }
    }
}
