// Stand-in for Modrinth's API and CDN (api.modrinth.com, cdn.modrinth.com): an HTTPS server on
// 127.0.0.1:443 serving a folder of projects, {folder}/{slug}/versions.json and the files beside it.
// A JVM reaches it with -Djdk.net.hosts.file=stubs/hosts and its keystore as trust store (password
// "changeit"). Usage: java -cp stubs/target/host.jar standin.ModrinthStandIn <folder> <keystore>
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ModrinthStandIn {

    private static final String PASSWORD = "changeit";
    private static final Pattern VERSIONS = Pattern.compile("/v2/project/([^/]+)/version");
    private static final Pattern DATA = Pattern.compile("/data/([^/]+)/([^/]+)");

    private ModrinthStandIn() {
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]), Path.of(args[1]));
        System.out.println("Modrinth stand-in: serving " + args[0] + " on https://127.0.0.1:443");
    }

    /** Makes a self-signed keystore for both hosts when there is none yet, then starts serving. */
    public static HttpsServer start(Path folder, Path keystore) throws Exception {
        if (!Files.exists(keystore)) {
            Files.createDirectories(keystore.toAbsolutePath().getParent());
            int exit = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "modrinth", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=Modrinth stand-in", "-ext", "SAN=dns:api.modrinth.com,dns:cdn.modrinth.com",
                    "-keystore", keystore.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .inheritIO().start().waitFor();
            if (exit != 0) {
                throw new IOException("keytool failed with exit code " + exit);
            }
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keystore.toFile(), PASSWORD.toCharArray()), PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> answer(exchange, folder));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher versions = VERSIONS.matcher(path);
        Matcher data = DATA.matcher(path);
        boolean get = exchange.getRequestMethod().equals("GET");
        byte[] body = null;
        // The query string is ignored here, so filters such as loaders and game_versions, which
        // Modrinth's version endpoint applies, have no effect and every version in versions.json
        // is returned. The project is also found only by its folder name, whereas Modrinth accepts
        // a project ID as well as a slug.
        if (get && versions.matches() && Files.isRegularFile(folder.resolve(versions.group(1)).resolve("versions.json"))) {
            body = versions(folder.resolve(versions.group(1)), versions.group(1));
        } else if (get && data.matches() && Files.isRegularFile(folder.resolve(data.group(1)).resolve(data.group(2)))) {
            body = Files.readAllBytes(folder.resolve(data.group(1)).resolve(data.group(2)));
        }
        int status = body == null ? 404 : 200;
        System.out.println("Modrinth stand-in: " + exchange.getRequestMethod() + " " + path + " -> " + status);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /** The project's versions.json, with url and hashes.sha512 filled in where a listed file lies in its folder. */
    private static byte[] versions(Path project, String slug) throws IOException {
        JsonArray versions = JsonParser.parseString(Files.readString(project.resolve("versions.json"))).getAsJsonArray();
        for (JsonElement version : versions) {
            JsonArray files = version.getAsJsonObject().getAsJsonArray("files");
            for (JsonElement element : files == null ? new JsonArray() : files) {
                JsonObject file = element.getAsJsonObject();
                Path local = project.resolve(file.get("filename").getAsString());
                if (!Files.isRegularFile(local)) {
                    continue;
                }
                if (!file.has("url")) {
                    file.addProperty("url", "https://cdn.modrinth.com/data/" + slug + "/" + local.getFileName());
                }
                if (!file.has("hashes")) {
                    // Only a sha512 hash is added here, while file entries from Modrinth carry
                    // both sha1 and sha512.
                    JsonObject hashes = new JsonObject();
                    hashes.addProperty("sha512", sha512(local));
                    file.add("hashes", hashes);
                }
            }
        }
        return versions.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String sha512(Path file) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(Files.readAllBytes(file)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
