/*
 * Stand-in for the Google Drive v3 and Dropbox v2 web services, which cannot be reached from here. A local
 * HTTP server (JDK com.sun.net.httpserver) answers the calls the real client libraries make for the app and
 * keeps every account's folders and files on disk under the root it is given:
 *   root/drive/<e-mail>/<folder>/.../<file>      (Drive ids in root/drive-ids.properties)
 *   root/dropbox/<e-mail>/<path>
 * Only the accounts whose tokens were added are served; any other token gets the service's 401.
 * CloudUrlHandler points the services' own hosts at this server.
 */
package com.gartaro.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

public class LocalCloudServer {

    private static final String FOLDER_TYPE = "application/vnd.google-apps.folder";
    private static final String FILE_FIELDS = "kind,id,name,mimeType";
    private static final String DRIVE_401 = "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\",\"errors\":[{"
            + "\"message\":\"Invalid Credentials\",\"domain\":\"global\",\"reason\":\"authError\","
            + "\"location\":\"Authorization\",\"locationType\":\"header\"}],\"status\":\"UNAUTHENTICATED\"}}";
    private static final String DROPBOX_401 = "{\"error_summary\":\"invalid_access_token/...\","
            + "\"error\":{\".tag\":\"invalid_access_token\"}}";
    private static final Pattern RANGE = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)");
    private static final Pattern QUOTED = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'");

    private final File mRoot;
    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final Map<String, String> mDriveTokens = new ConcurrentHashMap<>();
    private final Map<String, String> mDropboxTokens = new ConcurrentHashMap<>();
    private final Properties mDriveIds = new Properties();
    private final Map<String, String> mDrivePaths = new HashMap<>();
    private final Map<String, Upload> mUploads = new ConcurrentHashMap<>();
    private int mDrivePageSize = 100;

    private static class Upload {
        String email;
        File parent;
        String name;
        String fields;
        File part;
        long received;
    }

    private LocalCloudServer(File root) throws IOException {
        mRoot = root;
        new File(root, "drive-uploads").mkdirs();
        File ids = new File(root, "drive-ids.properties");
        if (ids.exists()) {
            try (InputStream in = new FileInputStream(ids)) {
                mDriveIds.load(in);
            }
            for (String id : mDriveIds.stringPropertyNames()) {
                mDrivePaths.put(mDriveIds.getProperty(id), id);
            }
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "local-cloud");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
    }

    /** Starts a server on a free loopback port, keeping its data under root (created if missing). */
    public static LocalCloudServer start(File root) throws IOException {
        LocalCloudServer server = new LocalCloudServer(root);
        server.mServer.start();
        return server;
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** Serves Drive calls bearing token as the account email; its files live in root/drive/email. */
    public void addDriveAccount(String token, String email) {
        new File(mRoot, "drive/" + email).mkdirs();
        mDriveTokens.put(token, email);
    }

    /** Serves Dropbox calls bearing token as the account email; its files live in root/dropbox/email. */
    public void addDropboxAccount(String token, String email) {
        new File(mRoot, "dropbox/" + email).mkdirs();
        mDropboxTokens.put(token, email);
    }

    /** How many files a Drive listing page holds when the request sets no pageSize (Drive's is 100). */
    public void setDrivePageSize(int pageSize) {
        mDrivePageSize = pageSize;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/2/")) {
                dropbox(ex, path.substring(2));
            } else {
                drive(ex, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "{\"error\":{\"code\":500,\"message\":\"" + e.getClass().getSimpleName() + "\"}}");
        } finally {
            ex.close();
        }
    }

    // ---- Google Drive v3 ----

    private void drive(HttpExchange ex, String path) throws IOException {
        String email = account(ex, mDriveTokens);
        if (email == null) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"https://accounts.google.com/\"");
            send(ex, 401, DRIVE_401);
            return;
        }
        Map<String, String> query = query(ex);
        String method = ex.getRequestMethod();
        File home = new File(mRoot, "drive/" + email);
        if (path.equals("/drive/v3/files") && method.equals("GET")) {
            driveList(ex, email, home, query);
        } else if (path.startsWith("/drive/v3/files/") && method.equals("GET")) {
            // Drive returns a file's content for alt=media; this stub ignores alt and always
            // answers with metadata.
            String id = path.substring("/drive/v3/files/".length());
            File file = driveFind(email, home, id);
            if (file == null) {
                driveError(ex, 404, "notFound", "File not found: " + id + ".", "fileId");
            } else {
                send(ex, 200, pick(driveFile(email, home, file), query.getOrDefault("fields", FILE_FIELDS)));
            }
        } else if (method.equals("POST") && (path.equals("/drive/v3/files")
                || path.equals("/upload/drive/v3/files") && "resumable".equals(query.get("uploadType")))) {
            JsonElement body = bodyJson(ex);
            JsonObject meta = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
            File parent = driveParent(email, home, meta);
            String name = meta.has("name") ? meta.get("name").getAsString() : "Untitled";
            if (parent == null) {
                driveError(ex, 404, "notFound", "File not found: " + meta.get("parents") + ".", "fileId");
            } else if (path.startsWith("/upload/")) {
                // The upload session; its chunks come as PUTs to the Location, which keeps the service's host.
                Upload upload = new Upload();
                upload.email = email;
                upload.parent = parent;
                upload.name = name;
                upload.fields = query.getOrDefault("fields", FILE_FIELDS);
                String uploadId = UUID.randomUUID().toString().replace("-", "");
                upload.part = new File(mRoot, "drive-uploads/" + uploadId);
                upload.part.createNewFile();
                mUploads.put(uploadId, upload);
                ex.getResponseHeaders().set("Location",
                        "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
                ex.sendResponseHeaders(200, -1);
            } else {
                // Drive lets one folder hold several items of the same name. Here each item is a
                // file on disk, so a taken name becomes "name (1)" and so on through free, both
                // for creates and for finished uploads.
                File file = free(parent, name);
                if (!(FOLDER_TYPE.equals(string(meta, "mimeType")) ? file.mkdir() : file.createNewFile())) {
                    throw new IOException("cannot create " + file);
                }
                send(ex, 200, pick(driveFile(email, home, file), query.getOrDefault("fields", FILE_FIELDS)));
            }
        } else if (path.equals("/upload/drive/v3/files") && method.equals("PUT")) {
            driveChunk(ex, email, home, mUploads.get(query.get("upload_id")));
        } else {
            // Other calls, such as files.delete or files.update, get this 404 here, while Drive
            // serves them.
            driveError(ex, 404, "notFound", "Not Found", "path");
        }
    }

    private void driveChunk(HttpExchange ex, String email, File home, Upload upload) throws IOException {
        if (upload == null || !upload.email.equals(email)) {
            driveError(ex, 404, "notFound", "Upload session not found.", "upload_id");
            return;
        }
        Matcher range = RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Range")));
        if (!range.matches()) {
            driveError(ex, 400, "invalid", "Invalid Content-Range", "Content-Range");
            return;
        }
        byte[] data = body(ex).readAllBytes();
        if (range.group(1) != null) {
            long first = Long.parseLong(range.group(1));
            // A chunk that would leave a gap is dropped; the 308 below tells the client where to resume.
            if (first <= upload.received && first + data.length > upload.received) {
                try (RandomAccessFile out = new RandomAccessFile(upload.part, "rw")) {
                    out.seek(first);
                    out.write(data);
                }
                upload.received = first + data.length;
            }
        }
        String total = range.group(3);
        if (!total.equals("*") && upload.received >= Long.parseLong(total)) {
            File file = free(upload.parent, upload.name);
            Files.move(upload.part.toPath(), file.toPath());
            mUploads.values().remove(upload);
            send(ex, 200, pick(driveFile(email, home, file), upload.fields));
            return;
        }
        if (upload.received > 0) {
            ex.getResponseHeaders().set("Range", "bytes=0-" + (upload.received - 1));
        }
        ex.sendResponseHeaders(308, -1);
    }

    private void driveList(HttpExchange ex, String email, File home, Map<String, String> query) throws IOException {
        List<Predicate<File>> tests = new ArrayList<>();
        String q = query.getOrDefault("q", "");
        // Only clauses joined by "and" are read; Drive's "or", "not", parentheses and terms such
        // as contains or modifiedTime get a 400 here.
        for (String clause : splitAnd(q)) {
            Matcher m = QUOTED.matcher(clause);
            String value = m.find() ? m.group(1).replace("\\'", "'").replace("\\\\", "\\") : null;
            String c = clause.replaceAll("\\s+", " ");
            boolean negate = c.contains("!=");
            if (value != null && c.matches("'.*' in parents")) {
                File parent = driveFind(email, home, value);
                if (parent == null) {
                    driveError(ex, 404, "notFound", "File not found: " + value + ".", "fileId");
                    return;
                }
                tests.add(f -> parent.equals(f.getParentFile()));
            } else if (value != null && c.matches("mimeType ?!?= ?'.*'")) {
                tests.add(f -> (f.isDirectory() ? FOLDER_TYPE : mimeType(f)).equals(value) != negate);
            } else if (value != null && c.matches("name ?!?= ?'.*'")) {
                tests.add(f -> f.getName().equals(value) != negate);
            } else if (c.matches("trashed ?= ?(true|false)")) {
                // No trash is kept, so "trashed = false" matches every file and "trashed = true"
                // matches none, unlike Drive, where trashed files match the latter.
                tests.add(f -> c.endsWith("false"));
            } else if (!c.isEmpty()) {
                driveError(ex, 400, "invalid", "Invalid Value", "q");
                return;
            }
        }
        List<File> found;
        try (Stream<java.nio.file.Path> walk = Files.walk(home.toPath())) {
            found = walk.map(java.nio.file.Path::toFile).filter(f -> !f.equals(home))
                    .filter(f -> tests.stream().allMatch(t -> t.test(f))).sorted().collect(Collectors.toList());
        }
        int pageSize = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : mDrivePageSize;
        int from = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int to = Math.min(found.size(), from + pageSize);
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        if (to < found.size()) {
            result.addProperty("nextPageToken", String.valueOf(to));
        }
        result.addProperty("incompleteSearch", false);
        JsonArray files = new JsonArray();
        for (File f : found.subList(Math.min(from, to), to)) {
            files.add(driveFile(email, home, f));
        }
        result.add("files", files);
        send(ex, 200, pick(result, query.getOrDefault("fields", "kind,nextPageToken,incompleteSearch,files(kind,id,name,mimeType)")));
    }

    private JsonObject driveFile(String email, File home, File file) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#file");
        o.addProperty("id", driveId(email, home, file));
        o.addProperty("name", file.equals(home) ? "My Drive" : file.getName());
        o.addProperty("mimeType", file.isDirectory() ? FOLDER_TYPE : mimeType(file));
        // Fixed values: no file is ever trashed or shared here, whatever Drive would report.
        o.addProperty("trashed", false);
        o.addProperty("shared", false);
        if (!file.equals(home)) {
            JsonArray parents = new JsonArray();
            parents.add(driveId(email, home, file.getParentFile()));
            o.add("parents", parents);
        }
        if (file.isFile()) {
            o.addProperty("size", String.valueOf(file.length()));
        }
        return o;
    }

    private synchronized String driveId(String email, File home, File file) {
        String key = email + "/" + home.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        String id = mDrivePaths.get(key);
        if (id == null) {
            id = "1" + UUID.randomUUID().toString().replace("-", "").substring(0, 27);
            mDriveIds.setProperty(id, key);
            mDrivePaths.put(key, id);
            try (FileOutputStream out = new FileOutputStream(new File(mRoot, "drive-ids.properties"))) {
                mDriveIds.store(out, "Drive file id = <e-mail>/<path>");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return id;
    }

    private synchronized File driveFind(String email, File home, String id) {
        String key = id.equals("root") ? email + "/" : mDriveIds.getProperty(id);
        if (key == null || !key.startsWith(email + "/")) {
            return null;
        }
        File file = new File(home, key.substring(email.length() + 1));
        return file.exists() ? file : null;
    }

    private File driveParent(String email, File home, JsonObject meta) {
        JsonArray parents = meta.has("parents") ? meta.getAsJsonArray("parents") : null;
        File parent = driveFind(email, home, parents == null || parents.size() == 0 ? "root" : parents.get(0).getAsString());
        return parent != null && parent.isDirectory() ? parent : null;
    }

    private static void driveError(HttpExchange ex, int code, String reason, String message, String location) throws IOException {
        JsonObject item = JsonParser.parseString("{\"domain\":\"global\",\"locationType\":\"parameter\"}").getAsJsonObject();
        item.addProperty("message", message);
        item.addProperty("reason", reason);
        item.addProperty("location", location);
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.add("errors", new JsonArray());
        error.getAsJsonArray("errors").add(item);
        JsonObject body = new JsonObject();
        body.add("error", error);
        send(ex, code, body);
    }

    /** Keeps only the members a Drive "fields" mask names, e.g. "nextPageToken, files(id, name)". */
    private static JsonObject pick(JsonObject o, String fields) {
        if (fields.trim().equals("*")) {
            return o;
        }
        JsonObject out = new JsonObject();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= fields.length(); i++) {
            char c = i < fields.length() ? fields.charAt(i) : ',';
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                String item = fields.substring(start, i).trim();
                start = i + 1;
                int open = item.indexOf('(');
                String key = open < 0 ? item : item.substring(0, open).trim();
                JsonElement value = o.get(key);
                if (value != null && open >= 0 && value.isJsonArray()) {
                    JsonArray list = new JsonArray();
                    for (JsonElement e : value.getAsJsonArray()) {
                        list.add(pick(e.getAsJsonObject(), item.substring(open + 1, item.lastIndexOf(')'))));
                    }
                    value = list;
                }
                if (value != null) {
                    out.add(key, value);
                }
            }
        }
        return out;
    }

    private static List<String> splitAnd(String q) {
        List<String> clauses = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < q.length(); i++) {
            char c = q.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && q.regionMatches(true, i, " and ", 0, 5)) {
                clauses.add(q.substring(start, i).trim());
                start = i + 5;
            }
        }
        clauses.add(q.substring(start).trim());
        return clauses;
    }

    private static String mimeType(File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type != null ? type : "application/octet-stream";
    }

    // ---- Dropbox v2 ----

    private void dropbox(HttpExchange ex, String op) throws IOException {
        String email = account(ex, mDropboxTokens);
        if (email == null) {
            send(ex, 401, DROPBOX_401);
            return;
        }
        File home = new File(mRoot, "dropbox/" + email);
        JsonElement arg = op.equals("/files/upload")
                ? JsonParser.parseString(ex.getRequestHeaders().getFirst("Dropbox-API-Arg")) : bodyJson(ex);
        String path = arg.isJsonObject() ? string(arg.getAsJsonObject(), "path") : null;
        if (op.equals("/users/get_current_account")) {
            send(ex, 200, dropboxAccount(email));
        } else if (op.equals("/files/list_folder")) {
            File folder = dropboxFind(home, path);
            if (folder == null || !folder.isDirectory()) {
                dropboxError(ex, "path", folder == null ? "not_found" : "not_folder");
                return;
            }
            boolean recursive = arg.getAsJsonObject().has("recursive") && arg.getAsJsonObject().get("recursive").getAsBoolean();
            JsonArray entries = new JsonArray();
            try (Stream<java.nio.file.Path> walk = Files.walk(folder.toPath(), recursive ? Integer.MAX_VALUE : 1)) {
                for (File f : walk.map(java.nio.file.Path::toFile).filter(f -> !f.equals(folder)).sorted().collect(Collectors.toList())) {
                    entries.add(dropboxMeta(home, f, true));
                }
            }
            JsonObject result = new JsonObject();
            result.add("entries", entries);
            result.addProperty("cursor", "c" + UUID.nameUUIDFromBytes(path.toLowerCase().getBytes(StandardCharsets.UTF_8)));
            // Every entry comes in one reply with has_more false, whereas Dropbox may split a
            // large listing and expect list_folder/continue, which this stub does not serve.
            result.addProperty("has_more", false);
            send(ex, 200, result);
        } else if (op.equals("/files/create_folder_v2") || op.equals("/files/upload")) {
            boolean folder = op.equals("/files/create_folder_v2");
            JsonObject a = arg.getAsJsonObject();
            boolean autorename = a.has("autorename") && a.get("autorename").getAsBoolean();
            JsonElement mode = a.get("mode");
            // The mode's rev is never read, so "update" replaces the file whatever rev it names,
            // while Dropbox overwrites only on a matching rev.
            String tag = mode == null ? "add" : mode.isJsonObject() ? string(mode.getAsJsonObject(), ".tag") : mode.getAsString();
            int slash = path.lastIndexOf('/');
            String name = path.substring(slash + 1);
            File parent = dropboxMake(home, path.substring(0, slash));
            File target = parent == null ? null : dropboxFind(parent, "/" + name);
            // Uploading in "overwrite" or "update" mode replaces a file; anything else in the way is a conflict.
            boolean replace = !folder && target != null && target.isFile() && !"add".equals(tag);
            if (parent == null || target != null && !replace && !autorename) {
                String kind = parent == null || target.isFile() ? "file" : "folder";
                if (folder) {
                    dropboxError(ex, "path", "conflict", kind);
                } else {
                    JsonObject error = nest("path");
                    error.add("reason", nest("conflict", kind));
                    error.addProperty("upload_session_id", "");
                    dropboxSend(ex, "path/conflict/" + kind, error);
                }
                return;
            }
            if (!replace) {
                target = free(parent, name);
            }
            if (folder) {
                target.mkdir();
                JsonObject result = new JsonObject();
                result.add("metadata", dropboxMeta(home, target, false));
                send(ex, 200, result);
            } else {
                Files.copy(body(ex), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                send(ex, 200, dropboxMeta(home, target, false));
            }
        } else {
            // Only get_current_account, list_folder, create_folder_v2 and upload are served; any
            // other Dropbox endpoint, such as download or delete, gets this 400.
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            byte[] text = ("Error in call to API function \"" + op.substring(1) + "\": Unknown API function").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(400, text.length);
            ex.getResponseBody().write(text);
        }
    }

    private static JsonObject dropboxAccount(String email) {
        String name = email.substring(0, email.indexOf('@') > 0 ? email.indexOf('@') : email.length());
        JsonObject names = new JsonObject();
        names.addProperty("given_name", name);
        names.addProperty("surname", "");
        names.addProperty("familiar_name", name);
        names.addProperty("display_name", name);
        names.addProperty("abbreviated_name", name.substring(0, 1).toUpperCase());
        JsonObject rootInfo = nest("user");
        String namespace = String.valueOf(Math.abs((long) email.hashCode()));
        rootInfo.addProperty("root_namespace_id", namespace);
        rootInfo.addProperty("home_namespace_id", namespace);
        JsonObject o = new JsonObject();
        o.addProperty("account_id", "dbid:" + sha1(email).substring(0, 35));
        o.add("name", names);
        o.addProperty("email", email);
        o.addProperty("email_verified", true);
        o.addProperty("disabled", false);
        o.addProperty("locale", "en");
        o.addProperty("referral_link", "https://localhost/referrals/" + namespace);
        o.addProperty("is_paired", false);
        o.add("account_type", nest("basic"));
        o.add("root_info", rootInfo);
        return o;
    }

    /** File or folder metadata; tagged (".tag" first, as the client library reads it) where a listing mixes both. */
    private static JsonObject dropboxMeta(File home, File file, boolean tagged) {
        String display = "/" + home.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        JsonObject o = tagged ? nest(file.isDirectory() ? "folder" : "file") : new JsonObject();
        o.addProperty("name", file.getName());
        o.addProperty("id", "id:" + sha1(display.toLowerCase()).substring(0, 22));
        o.addProperty("path_lower", display.toLowerCase());
        o.addProperty("path_display", display);
        if (file.isFile()) {
            String time = Instant.ofEpochMilli(file.lastModified()).truncatedTo(ChronoUnit.SECONDS).toString();
            o.addProperty("client_modified", time);
            o.addProperty("server_modified", time);
            o.addProperty("rev", String.format("%012x", file.lastModified()));
            o.addProperty("size", file.length());
            o.addProperty("is_downloadable", true);
        }
        return o;
    }

    /** Finds path (Dropbox style, "" or "/a/b") below dir, ignoring case as Dropbox does; null if absent. */
    private static File dropboxFind(File dir, String path) {
        for (String part : path.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            String[] names = dir.list();
            File next = null;
            for (String name : names != null ? names : new String[0]) {
                if (name.equalsIgnoreCase(part)) {
                    next = new File(dir, name);
                }
            }
            if (next == null) {
                return null;
            }
            dir = next;
        }
        return dir;
    }

    /** Finds or makes the folders of path below home; null if a file is in the way. */
    private static File dropboxMake(File home, String path) {
        File dir = home;
        for (String part : path.split("/")) {
            File next = part.isEmpty() ? dir : dropboxFind(dir, "/" + part);
            if (next == null) {
                next = new File(dir, part);
                next.mkdir();
            }
            if (!next.isDirectory()) {
                return null;
            }
            dir = next;
        }
        return dir;
    }

    private static void dropboxError(HttpExchange ex, String... tags) throws IOException {
        dropboxSend(ex, String.join("/", tags), nest(tags));
    }

    private static void dropboxSend(HttpExchange ex, String summary, JsonObject error) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("error_summary", summary + "/..");
        body.add("error", error);
        send(ex, 409, body);
    }

    /** Dropbox union value: nest("path", "not_found") is {".tag":"path","path":{".tag":"not_found"}}. */
    private static JsonObject nest(String... tags) {
        JsonObject o = new JsonObject();
        o.addProperty(".tag", tags[0]);
        if (tags.length > 1) {
            String[] rest = new String[tags.length - 1];
            System.arraycopy(tags, 1, rest, 0, rest.length);
            o.add(tags[0], nest(rest));
        }
        return o;
    }

    // ---- shared ----

    private static String account(HttpExchange ex, Map<String, String> tokens) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
    }

    /** A name not yet used in dir: "name", else "name (1)", "name (2)"... before any extension. */
    private static File free(File dir, String name) {
        name = name.replace('/', '_');
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File file = new File(dir, name);
        for (int i = 1; dropboxFind(dir, "/" + file.getName()) != null; i++) {
            file = new File(dir, base + " (" + i + ")" + ext);
        }
        return file;
    }

    private static InputStream body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        return "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in;
    }

    private static JsonElement bodyJson(HttpExchange ex) throws IOException {
        String text = new String(body(ex).readAllBytes(), StandardCharsets.UTF_8);
        return text.trim().isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(text);
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int code, Object json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
