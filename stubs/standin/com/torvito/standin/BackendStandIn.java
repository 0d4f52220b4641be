/*
 * Stand-in for the SDK's ad-service backend, which can't be had here: HTTPS on port 443 for the
 * backend hosts the SDK names, on the loopback address that standin.hosts maps them to (the build
 * hands that file to the JVM as jdk.net.hosts.file). Its data is backend-data.json beside it;
 * every answer is worked out from the request: the notice by the App-Key header, auto-redirect
 * pages and videos handed out in turn, "watched" checked against the hash of the tid and the ts it
 * issued (a continuous video goes on with the same ts), the police list as handed-out videos.
 */
package com.torvito.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class BackendStandIn extends Dispatcher {
    static final Path DATA = Paths.get("stubs", "standin", "backend-data.json").toAbsolutePath();
    static final Path KEYSTORE = Paths.get("target", "standin.p12").toAbsolutePath();
    static final char[] PASSWORD = "changeit".toCharArray();
    static final String ALIAS = "standin";

    /** The data, read afresh for each stand-in; a run may change it before the SDK asks. */
    public final JsonObject data;
    public final MockWebServer server = new MockWebServer();

    private final Map<String, Integer> issuedTs = new HashMap<>();
    private int nextTs = 1700000000;
    private int nextPage;
    private int nextVideo;

    private BackendStandIn() throws Exception {
        try (Reader reader = Files.newBufferedReader(DATA)) {
            data = new Gson().fromJson(reader, JsonObject.class);
        }
    }

    /**
     * One self-signed certificate per JVM, kept in a file because Robolectric may load this class
     * once per sandbox; it must exist before the SDK first builds its OkHttpClient.
     */
    static synchronized HeldCertificate certificate() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        if (Boolean.getBoolean("standin.generated")) {
            try (InputStream in = Files.newInputStream(KEYSTORE)) {
                keyStore.load(in, PASSWORD);
            }
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(ALIAS);
            return new HeldCertificate(new KeyPair(cert.getPublicKey(), (PrivateKey) keyStore.getKey(ALIAS, PASSWORD)), cert);
        }
        HeldCertificate.Builder builder = new HeldCertificate.Builder().commonName("sdk backend stand-in");
        for (String[] entry : hosts()) {
            builder.addSubjectAlternativeName(entry[1]);
        }
        HeldCertificate held = builder.build();
        keyStore.load(null, null);
        keyStore.setKeyEntry(ALIAS, held.keyPair().getPrivate(), PASSWORD, new Certificate[] {held.certificate()});
        Files.createDirectories(KEYSTORE.getParent());
        try (OutputStream out = Files.newOutputStream(KEYSTORE)) {
            keyStore.store(out, PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", KEYSTORE.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("standin.generated", "true");
        return held;
    }

    /** The lines of the JVM's hosts file: the address it serves on, and each host name. */
    static List<String[]> hosts() throws Exception {
        List<String[]> entries = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("jdk.net.hosts.file", "stubs/standin/standin.hosts")))) {
            if (!line.trim().isEmpty()) {
                entries.add(line.trim().split("\\s+"));
            }
        }
        return entries;
    }

    public static BackendStandIn start() throws Exception {
        java.util.logging.Logger.getLogger(MockWebServer.class.getName()).setLevel(java.util.logging.Level.WARNING);
        BackendStandIn standIn = new BackendStandIn();
        HandshakeCertificates tls = new HandshakeCertificates.Builder().heldCertificate(certificate()).build();
        standIn.server.useHttps(tls.sslSocketFactory(), false);
        standIn.server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        standIn.server.setDispatcher(standIn);
        standIn.server.start(InetAddress.getByName(hosts().get(0)[0]), 443);
        return standIn;
    }

    public void stop() throws Exception {
        server.shutdown();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        Map<String, String> form = parseForm(request.getBody().clone().readUtf8());
        JsonElement answer;
        if (path.endsWith("/sdk_notice/")) {
            answer = notice(request.getHeader("App-Key"));
        } else if (path.endsWith("/task/")) {
            answer = task(form);
        } else if (path.endsWith("/video_page/")) {
            answer = data.getAsJsonObject("video_page").deepCopy();
            answer.getAsJsonObject().addProperty("success", true);
        } else {
            return new MockResponse().setResponseCode(404);
        }
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(answer.toString());
    }

    private JsonObject notice(String appKey) {
        JsonObject credential = new JsonObject();
        JsonObject notice = new JsonObject();
        boolean known = appKey != null && data.getAsJsonArray("app_keys").contains(new Gson().toJsonTree(appKey));
        credential.addProperty("success", known);
        if (known) {
            credential.addProperty("msg", "");
            credential.addProperty("app_key", appKey);
            notice = data.getAsJsonObject("notice").deepCopy();
        } else {
            credential.addProperty("msg", data.get("unknown_key_message").getAsString());
        }
        notice.add("credential", credential);
        return notice;
    }

    private JsonElement task(Map<String, String> form) {
        String op = String.valueOf(form.get("op"));
        String tid = form.get("tid");
        switch (op) {
            case "get_page":
                return nextPage();
            case "watched":
                Integer ts = issuedTs.get(tid);
                if (ts == null || !sha256(tid + "," + ts).equals(form.get("hsh"))) {
                    return failure("The visit could not be verified.");
                }
                JsonObject watched = video(tid);
                if (watched != null && watched.has("continuous") && watched.get("continuous").getAsBoolean()) {
                    // A continuous video goes on: the same gig and ts, and no video_info.
                    JsonObject again = new JsonObject();
                    again.addProperty("success", true);
                    again.addProperty("gid", tid);
                    return again;
                }
                issuedTs.remove(tid);
                return isPage(tid) ? nextPage() : nextVideo(Collections.singletonList(tid), false);
            case "get_video":
                String excluded = form.get("exclude_gid");
                return nextVideo(excluded == null ? Collections.<String>emptyList() : Arrays.asList(excluded.split(",")),
                        "1".equals(form.get("check")));
            case "report_prob":
            case "skip_video":
                return nextVideo(Collections.singletonList(tid), false);
            case "get_police_video":
                JsonArray police = new JsonArray();
                for (JsonElement video : data.getAsJsonArray("videos")) {
                    police.add(answer(video.getAsJsonObject()));
                }
                return police;
            default:
                return failure("Unknown op " + op);
        }
    }

    private boolean isPage(String gid) {
        for (JsonElement page : data.getAsJsonArray("pages")) {
            if (page.getAsJsonObject().get("gid").getAsString().equals(gid)) {
                return true;
            }
        }
        return false;
    }

    /** The pages in turn; when they run out, success false. */
    private JsonObject nextPage() {
        JsonArray pages = data.getAsJsonArray("pages");
        if (nextPage >= pages.size()) {
            return failure("No page is left.");
        }
        JsonObject page = pages.get(nextPage++).getAsJsonObject();
        JsonObject answer = issue(page.get("gid").getAsString());
        JsonObject pageInfo = new JsonObject();
        pageInfo.add("url", page.get("url"));
        pageInfo.add("min_watch_time", page.get("min_watch_time"));
        answer.add("page_info", pageInfo);
        return answer;
    }

    /** The videos in turn, round and round, never one that is excluded; a check hands none out. */
    private JsonObject nextVideo(List<String> excluded, boolean check) {
        JsonArray videos = data.getAsJsonArray("videos");
        for (int i = 0; i < videos.size(); i++) {
            int index = (nextVideo + i) % videos.size();
            JsonObject video = videos.get(index).getAsJsonObject();
            String gid = video.get("gid").getAsString();
            if (!excluded.contains(gid)) {
                if (check) {
                    JsonObject answer = new JsonObject();
                    answer.addProperty("success", true);
                    return answer;
                }
                nextVideo = index + 1;
                return answer(video);
            }
        }
        return failure("No video is available.");
    }

    private JsonObject video(String gid) {
        for (JsonElement video : data.getAsJsonArray("videos")) {
            if (video.getAsJsonObject().get("gid").getAsString().equals(gid)) {
                return video.getAsJsonObject();
            }
        }
        return null;
    }

    /** A video handed out: issued with its ts, and its fields. */
    private JsonObject answer(JsonObject video) {
        JsonObject answer = issue(video.get("gid").getAsString());
        for (Map.Entry<String, JsonElement> field : video.entrySet()) {
            answer.add(field.getKey(), field.getValue().deepCopy());
        }
        return answer;
    }

    private JsonObject issue(String gid) {
        int ts = nextTs++;
        issuedTs.put(gid, ts);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("gid", gid);
        answer.addProperty("ts", ts);
        return answer;
    }

    private static JsonObject failure(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("msg", message);
        return answer;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int index = pair.indexOf('=');
            if (index > 0) {
                form.put(decode(pair.substring(0, index)), decode(pair.substring(index + 1)));
            }
        }
        return form;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Serves until killed, for a run by hand; clients trust target/standin.p12 (password changeit). */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("backend stand-in on https://" + hosts().get(0)[0] + ":443, trust store " + KEYSTORE);
    }
}
