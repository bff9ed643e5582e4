// Stand-in for the SDK's servers: reads the stand-in's data files (stubs/server/data) on every request,
// so a reply always reflects the files as they are.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Layout of the data folder:
 * <pre>
 * ApplicationConfig/ConfigApplicationData.json   application settings
 * adviewer/index.html                             placeholder ad viewer page
 * accounts/&lt;name&gt;/account.json                  appKey, appId, appToken, organization, upload settings
 * accounts/&lt;name&gt;/settings/&lt;platform&gt;/*.xml       settings files (device$timestamp$...Brilanex_preferences.xml)
 * accounts/&lt;name&gt;/cms/&lt;markerId&gt;.json          CMS content (WebAdPage) of a marker
 * accounts/&lt;name&gt;/app/&lt;markerId&gt;.json          app data marker (AppPlugMarker)
 * accounts/&lt;name&gt;/images/*                       images referenced by content
 * </pre>
 * JSON files may start with // comments (they are parsed leniently and served re-serialized).
 */
final class DataStore {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    final Path root;

    DataStore(Path root) {
        this.root = root;
    }

    /** stubs.data, else stubs/server/data above the working directory or above this class's location. */
    static Path locate() {
        String p = System.getProperty("stubs.data");
        if (p != null && !p.isEmpty()) {
            Path d = Paths.get(p).toAbsolutePath().normalize();
            if (!Files.isDirectory(d)) throw new IllegalStateException("StandInServer: stubs.data " + d + " is not a folder");
            return d;
        }
        List<Path> starts = new ArrayList<>();
        starts.add(Paths.get("").toAbsolutePath());
        try {
            starts.add(Paths.get(DataStore.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception | Error ignore) {
            // no code source
        }
        for (Path start : starts) {
            for (Path d = start; d != null; d = d.getParent()) {
                Path candidate = d.resolve("stubs").resolve("server").resolve("data");
                if (Files.isDirectory(candidate.resolve("accounts"))) return candidate.normalize();
            }
        }
        throw new IllegalStateException("StandInServer: data folder stubs/server/data not found; set -Dstubs.data=<folder>");
    }

    // ---- accounts ----

    static final class Account {
        final Path dir;
        final JsonObject json;

        Account(Path dir, JsonObject json) {
            this.dir = dir;
            this.json = json;
        }

        String str(String name) {
            JsonElement e = json.get(name);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        String appKey() {
            return str("appKey");
        }

        String appId() {
            return str("appId");
        }

        String appToken() {
            return str("appToken");
        }

        JsonObject upload() {
            JsonElement e = json.get("upload");
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
        }

        JsonArray ignoreMarkers() {
            JsonElement e = json.get("ignore_markers");
            return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        }
    }

    List<Account> accounts() throws IOException {
        List<Account> list = new ArrayList<>();
        Path dir = root.resolve("accounts");
        for (Path d : sortedChildren(dir)) {
            Path f = d.resolve("account.json");
            if (Files.isRegularFile(f)) list.add(new Account(d, readJson(f).getAsJsonObject()));
        }
        return list;
    }

    /** By application key (the web-ad key sent as appKey / X-APP-KEY). */
    Account byAppKey(String key) throws IOException {
        if (key == null || key.isEmpty()) return null;
        for (Account a : accounts()) if (key.equals(a.appKey())) return a;
        return null;
    }

    /** By application key or application id (ConfigData gets the id when web ads are off). */
    Account byKeyOrId(String key) throws IOException {
        if (key == null || key.isEmpty()) return null;
        for (Account a : accounts()) if (key.equals(a.appKey()) || key.equals(a.appId())) return a;
        return null;
    }

    /** By a content folder name: the application id or the application token. */
    Account byFolder(String folder) throws IOException {
        if (folder == null || folder.isEmpty()) return null;
        for (Account a : accounts()) if (folder.equals(a.appId()) || folder.equals(a.appToken())) return a;
        return null;
    }

    /** By the access key id and the upload host it was issued for. */
    Account byUploadAccess(String accessKeyId, String host) throws IOException {
        if (accessKeyId == null) return null;
        for (Account a : accounts()) {
            JsonObject up = a.upload();
            if (up != null && accessKeyId.equals(str(up, "accessKeyId")) && host.equalsIgnoreCase(hostOf(str(up, "host")))) return a;
        }
        return null;
    }

    boolean isUploadHost(String host) throws IOException {
        for (Account a : accounts()) {
            JsonObject up = a.upload();
            if (up != null && host.equalsIgnoreCase(hostOf(str(up, "host")))) return true;
        }
        return false;
    }

    // ---- files of an account ----

    /** Names of the settings files of a platform, sorted. */
    List<String> settingsFiles(Account a, String platform) throws IOException {
        List<String> names = new ArrayList<>();
        if (!safeName(platform)) return names;
        for (Path f : sortedChildren(a.dir.resolve("settings").resolve(platform))) {
            if (Files.isRegularFile(f)) names.add(f.getFileName().toString());
        }
        return names;
    }

    /** The file named name directly in folder, or null (no path tricks: the name must be listed). */
    static Path child(Path folder, String name) throws IOException {
        if (!safeName(name)) return null;
        for (Path f : sortedChildren(folder)) {
            if (Files.isRegularFile(f) && f.getFileName().toString().equals(name)) return f;
        }
        return null;
    }

    /** Names of the *.json files in folder, without ".json", sorted. */
    static List<String> jsonIds(Path folder) throws IOException {
        List<String> ids = new ArrayList<>();
        for (Path f : sortedChildren(folder)) {
            String n = f.getFileName().toString();
            if (Files.isRegularFile(f) && n.endsWith(".json")) ids.add(n.substring(0, n.length() - 5));
        }
        return ids;
    }

    static List<Path> sortedChildren(Path folder) throws IOException {
        List<Path> list = new ArrayList<>();
        if (!Files.isDirectory(folder)) return list;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(folder)) {
            for (Path p : ds) if (!p.getFileName().toString().startsWith(".")) list.add(p);
        }
        Collections.sort(list);
        return list;
    }

    static boolean safeName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }

    // ---- JSON ----

    static JsonElement readJson(Path f) throws IOException {
        return parseJson(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
    }

    /** Lenient parse (comments allowed). */
    static JsonElement parseJson(String text) {
        return JsonParser.parseReader(new StringReader(text));
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String hostOf(String url) {
        if (url == null) return "";
        String s = url.replaceFirst("^[a-zA-Z]+://", "");
        int end = s.length();
        for (char c : new char[] {'/', ':', '?', '#'}) {
            int i = s.indexOf(c);
            if (i >= 0 && i < end) end = i;
        }
        return s.substring(0, end);
    }

    /** JSON to plain JDK values: LinkedHashMap, ArrayList, String, Boolean, Long/Double, null. */
    static Object toJava(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonObject()) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) m.put(en.getKey(), toJava(en.getValue()));
            return m;
        }
        if (e.isJsonArray()) {
            List<Object> l = new ArrayList<>();
            for (JsonElement x : e.getAsJsonArray()) l.add(toJava(x));
            return l;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) {
            BigDecimal d = p.getAsBigDecimal();
            try {
                return d.longValueExact();
            } catch (ArithmeticException notWhole) {
                return d.doubleValue();
            }
        }
        return p.getAsString();
    }
}
