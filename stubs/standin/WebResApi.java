/*
 * Stand-in for the web-resource host (the offline web package server): answers
 * GET /api/webcache/reslist/v2 with {code, data:{platform, resInfos, splitInfo}} built from the
 * packages under root (stubs/standin/data/webres: <resId>/<version>/<files>, and an optional
 * <resId>/res.json {"domains":[...], "appID":...}), serves each version as a gzip'd tar under
 * /webres/pkg/<resId>/<version> and a bsdiff patch from every older version's tar to the newest's
 * under /webres/diff/<resId>/<from>/<to>, each with its md5 in the list. Versions order by length,
 * then text, so "10" comes after "9"; the newest is listed.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import io.sigpipe.jbsdiff.Diff;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

public final class WebResApi {
    private static final String PKG = "/webres/pkg/";
    private static final String DIFF = "/webres/diff/";
    private static final Comparator<String> VERSIONS =
            Comparator.comparingInt(String::length).thenComparing(Comparator.naturalOrder());

    /** Where the packages are; tests point it at their own folder. */
    public static volatile File root = new File(StandInServer.DATA, "webres");

    private WebResApi() {
    }

    public static void install() {
        StandInServer.handle("/api/webcache/reslist/v2", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String platform = query == null ? "" : query.replaceAll("(^|.*&)platform=([^&]*).*", "$2");
            StandInServer.sendJson(exchange, 200, resList(platform).toString());
        });
        StandInServer.handle(PKG, exchange -> {
            String[] parts = parts(exchange, PKG, 2);
            File dir = parts == null ? null : new File(new File(root, parts[0]), parts[1]);
            if (dir == null || !dir.isDirectory()) {
                notFound(exchange);
                return;
            }
            StandInServer.send(exchange, 200, "application/gzip", gzip(tar(dir)));
        });
        StandInServer.handle(DIFF, exchange -> {
            String[] parts = parts(exchange, DIFF, 3);
            File res = parts == null ? null : new File(root, parts[0]);
            if (res == null || !new File(res, parts[1]).isDirectory() || !new File(res, parts[2]).isDirectory()) {
                notFound(exchange);
                return;
            }
            StandInServer.send(exchange, 200, "application/octet-stream",
                    diff(new File(res, parts[1]), new File(res, parts[2])));
        });
    }

    private static JsonObject resList(String platform) throws IOException {
        JsonArray resInfos = new JsonArray();
        File[] resDirs = root.listFiles(File::isDirectory);
        if (resDirs != null) {
            Arrays.sort(resDirs);
            for (File res : resDirs) {
                List<String> versions = versions(res);
                if (versions.isEmpty()) {
                    continue;
                }
                String newest = versions.get(versions.size() - 1);
                String id = res.getName();
                JsonObject info = new JsonObject();
                info.addProperty("resID", id);
                info.addProperty("resVersion", newest);
                info.addProperty("fullUrl", StandInServer.base() + PKG + id + "/" + newest);
                info.addProperty("fullMd5", md5(gzip(tar(new File(res, newest)))));
                JsonObject diffs = new JsonObject();
                for (String older : versions.subList(0, versions.size() - 1)) {
                    JsonObject diff = new JsonObject();
                    diff.addProperty("diffUrl", StandInServer.base() + DIFF + id + "/" + older + "/" + newest);
                    diff.addProperty("diffMd5", md5(diff(new File(res, older), new File(res, newest))));
                    diffs.add(older, diff);
                }
                info.add("diffs", diffs);
                File meta = new File(res, "res.json");
                if (meta.isFile()) {
                    JsonObject extra = JsonParser.parseString(Files.readString(meta.toPath())).getAsJsonObject();
                    extra.entrySet().forEach(e -> info.add(e.getKey(), e.getValue()));
                }
                resInfos.add(info);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("platform", platform);
        data.add("resInfos", resInfos);
        data.add("splitInfo", new JsonObject());
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 200);
        answer.add("data", data);
        return answer;
    }

    private static List<String> versions(File res) {
        List<String> versions = new ArrayList<>();
        File[] dirs = res.listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) {
                versions.add(dir.getName());
            }
        }
        versions.sort(VERSIONS);
        return versions;
    }

    /** The path's parts after prefix, when there are exactly count plain names. */
    private static String[] parts(HttpExchange exchange, String prefix, int count) {
        String[] parts = exchange.getRequestURI().getPath().substring(prefix.length()).split("/");
        if (parts.length != count) {
            return null;
        }
        for (String part : parts) {
            if (part.isEmpty() || part.startsWith(".")) {
                return null;
            }
        }
        return parts;
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        StandInServer.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    /** The folder's files as a tar, the same bytes for the same files: sorted, no times or owners. */
    static byte[] tar(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(bytes)) {
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            addFiles(tar, dir, "");
        }
        return bytes.toByteArray();
    }

    private static void addFiles(TarArchiveOutputStream tar, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                addFiles(tar, file, name + "/");
                continue;
            }
            byte[] content = Files.readAllBytes(file.toPath());
            TarArchiveEntry entry = new TarArchiveEntry(name);
            entry.setSize(content.length);
            entry.setModTime(0);
            entry.setMode(0644);
            tar.putArchiveEntry(entry);
            tar.write(content);
            tar.closeArchiveEntry();
        }
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(data);
        }
        return bytes.toByteArray();
    }

    private static byte[] diff(File from, File to) throws IOException {
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        try {
            Diff.diff(tar(from), tar(to), patch);
        } catch (Exception e) {
            throw new IOException("diff failed", e);
        }
        return patch.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            return String.format(Locale.US, "%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
