/*
 * Checks Modrinth for a build of the mod that targets the Fabric loader and the running Minecraft
 * version, and stages it to replace the installed jar after the game exits. check does all its
 * work on a background thread: it reads the installed version and jar path, fetches the project's
 * version list, picks the first listed compatible entry, chooses its jar file, downloads it beside
 * the installed jar, verifies its SHA-512 hash, renames it to a .update file and launches a
 * platform script that later moves it over the old jar. The volatile flags and latestVersion are
 * written by that thread and may be read from any other. A step that cannot proceed logs a message
 * and stops, and the installed jar is touched only by the launched script.
 */
package net.welvodor.snaplook.update;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModOrigin;

public final class ModUpdater {

    private static final String MOD_ID = "snaplook";
    private static final String MODRINTH_PROJECT = "simplesnaplook";
    /**
     * Set as soon as the fetched version string differs from the installed one, even if the
     * download later fails.
     */
    public static volatile boolean updateAvailable = false;
    /**
     * Set only after the verified file is staged and the replace script has been started.
     */
    public static volatile boolean updateReady = false;
    /**
     * Newest compatible version found, stored even when it equals the installed one; stays empty
     * if no check got that far.
     */
    public static volatile String latestVersion = "";

    /**
     * The endpoint returns a JSON array of the project's versions; findNewestCompatibleVersion
     * takes the first match in that array's order as the newest.
     */
    private static final String API_URL =
            "https://api.modrinth.com/v2/project/"
                    + MODRINTH_PROJECT
                    + "/version";

    private ModUpdater() {
    }

    public static void check() {
        // Runs on the default asynchronous executor, off the client thread; every exception is
        // caught inside, so the returned future always completes normally.
        CompletableFuture.runAsync(() -> {
            try {
                FabricLoader fabric = FabricLoader.getInstance();

                ModContainer mod = fabric.getModContainer(MOD_ID).orElse(null);
                if (mod == null) {
                    System.err.println("Snaplook updater: mod container not found.");
                    return;
                }

                if (fabric.isDevelopmentEnvironment()) {
                    System.out.println("Snaplook updater: development environment detected; automatic updating skipped.");
                    return;
                }

                // Friendly version strings are what gets compared to the version_number from
                // Modrinth below.
                String currentVersion = mod.getMetadata()
                        .getVersion()
                        .getFriendlyString();

                // This string must appear exactly in a version's game_versions list for that
                // version to be chosen.
                String minecraftVersion = fabric.getModContainer("minecraft")
                        .map(minecraft -> minecraft.getMetadata()
                                .getVersion()
                                .getFriendlyString())
                        .orElse(null);

                if (minecraftVersion == null) {
                    System.err.println("Snaplook updater: could not determine Minecraft version.");
                    return;
                }

                // Resolved before any network access, so an install that is not a jar file on disk
                // stops without contacting the server.
                Path currentJar = findInstalledJar(mod);
                if (currentJar == null) {
                    System.err.println("Snaplook updater: could not locate installed JAR.");
                    return;
                }

                System.out.println("Snaplook updater: checking for updates...");

                JsonArray versions = fetchVersions();

                JsonObject newestCompatible =
                        findNewestCompatibleVersion(
                                versions,
                                minecraftVersion
                        );

                if (newestCompatible == null) {
                    System.out.println("Snaplook updater: no compatible update found.");
                    return;
                }

                String newVersion =
                        newestCompatible.get("version_number")
                                .getAsString();

                // Stored before the equality test, so the latest version is known even when no
                // update is needed.
                latestVersion = newVersion;

                // Versions are compared as plain strings, not ordered, so any difference counts as
                // an update.
                if (newVersion.equals(currentVersion)) {
                    System.out.println("Snaplook updater: already up to date.");
                    return;
                }

                updateAvailable = true;
                System.out.println(
                        "Snaplook updater: "
                                + currentVersion
                                + " -> "
                                + newVersion
                );

                // Picks a jar among the version's files, preferring the one flagged primary.
                JsonObject file =
                        findPrimaryJar(newestCompatible);

                if (file == null) {
                    System.err.println("Snaplook updater: no JAR found in the Modrinth version.");
                    return;
                }

                String downloadUrl =
                        file.get("url")
                                .getAsString();

                JsonObject hashes =
                        file.getAsJsonObject("hashes");

                // A file without a sha512 entry is rejected, so nothing is downloaded that cannot
                // be verified.
                if (hashes == null
                        || !hashes.has("sha512")) {
                    System.err.println("Snaplook updater: no SHA-512 hash was provided.");
                    return;
                }

                String expectedHash =
                        hashes.get("sha512")
                                .getAsString();

                // Checked before any file is written, so a download from another host or over
                // plain http never starts.
                if (!isAllowedDownloadUrl(downloadUrl)) {
                    System.err.println("Snaplook updater: refusing unexpected download URL.");
                    return;
                }

                // Both work files sit in the jar's own directory, so the later move stays within
                // one directory; for example snaplook-1.0.jar gives snaplook-1.0.jar.download and
                // snaplook-1.0.jar.update, neither ending in .jar.
                Path downloadPath =
                        currentJar.resolveSibling(
                                currentJar.getFileName()
                                        + ".download"
                        );

                Path updatePath =
                        currentJar.resolveSibling(
                                currentJar.getFileName()
                                        + ".update"
                        );

                // Removes a partial file left by an earlier attempt before writing again.
                Files.deleteIfExists(downloadPath);

                downloadFile(
                        downloadUrl,
                        downloadPath
                );

                // Computed over the bytes actually written to disk, not over the network stream.
                String actualHash = sha512(downloadPath);

                // Compared ignoring case because sha512 always yields lowercase hex while the
                // expected value may use either case; a mismatch deletes the download so nothing
                // unverified is staged.
                if (!actualHash.equalsIgnoreCase(expectedHash)) {
                    Files.deleteIfExists(downloadPath);
                    System.err.println("Snaplook updater: SHA-512 verification failed.");
                    return;
                }

                // REPLACE_EXISTING overwrites an update staged by an earlier run that was never
                // installed.
                Files.move(
                        downloadPath,
                        updatePath,
                        StandardCopyOption.REPLACE_EXISTING
                );

                // The script starts now but waits for the game to release the jar, so the new
                // version takes effect on the next launch.
                installAfterMinecraftCloses(
                        currentJar,
                        updatePath
                );

                updateReady = true;

                System.out.println("Snaplook updater: update downloaded successfully.");
                System.out.println("Snaplook updater: " + newVersion + " will be installed on the next restart.");
            } catch (Exception exception) {
                System.err.println("Snaplook updater failed: "
                        + exception.getMessage());
            }
        });
    }

    /**
     * Any status other than 200 throws, as does a body that is not a JSON array; the caller's
     * catch turns these into a log line. Timeouts are 10 seconds to connect and 15 seconds per
     * read.
     */
    private static JsonArray fetchVersions()
            throws Exception {

        HttpURLConnection connection = (HttpURLConnection)
                URI.create(API_URL)
                        .toURL()
                        .openConnection();

        connection.setRequestMethod("GET");
        connection.setRequestProperty(
                "User-Agent",
                "Snaplook/"
                        + MODRINTH_PROJECT
        );
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);

        int responseCode =
                connection.getResponseCode();

        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new IOException(
                    "Modrinth returned HTTP "
                            + responseCode
            );
        }

        try (InputStream input =
                     connection.getInputStream()) {

            // The whole body is read into memory and decoded as UTF-8 before parsing.
            String json =
                    new String(
                            input.readAllBytes(),
                            StandardCharsets.UTF_8
                    );

            return JsonParser.parseString(json)
                    .getAsJsonArray();
        }
    }

    /**
     * Returns the first entry in array order that is a JSON object, is listed or has no status,
     * and names both the fabric loader and the given Minecraft version, or null if none does. For
     * example, with entries [draft for 1.21, listed for 1.20, listed for 1.21] and version 1.21,
     * the draft is skipped, the second fails the game version test and the third is returned.
     */
    private static JsonObject
    findNewestCompatibleVersion(
            JsonArray versions,
            String minecraftVersion
    ) {
        for (JsonElement element : versions) {

            if (!element.isJsonObject())
                continue;

            JsonObject version =
                    element.getAsJsonObject();

            if (version.has("status")) {
                String status =
                        version.get("status")
                                .getAsString();

                // Only an explicit status other than listed excludes an entry; an entry without
                // the field is kept.
                if (!"listed".equals(status))
                    continue;
            }

            // A missing loaders or game_versions array makes containsString return false, so that
            // entry is skipped.
            if (!containsString(
                    version.getAsJsonArray("loaders"),
                    "fabric"
            ))
                continue;

            if (!containsString(
                    version.getAsJsonArray("game_versions"),
                    minecraftVersion
            ))
                continue;

            return version;
        }

        return null;
    }

    /**
     * Considers only files that have filename, url and hashes and whose name ends in .jar in any
     * case, returning the first one flagged primary or else the first such file; null when there
     * is no files array or no match. For example, [a.txt, b.jar, c.jar flagged primary] gives
     * c.jar, and without the flag it gives b.jar.
     */
    private static JsonObject
    findPrimaryJar(
            JsonObject version
    ) {
        if (!version.has("files"))
            return null;

        JsonArray files =
                version.getAsJsonArray("files");

        JsonObject firstJar = null;

        for (JsonElement element : files) {

            if (!element.isJsonObject())
                continue;

            JsonObject file =
                    element.getAsJsonObject();

            // url and hashes are required here because check reads both from the returned file
            // without further presence checks on url.
            if (!file.has("filename")
                    || !file.has("url")
                    || !file.has("hashes"))
                continue;

            String filename =
                    file.get("filename")
                            .getAsString();

            if (!filename.toLowerCase()
                    .endsWith(".jar"))
                continue;

            // Kept as the fallback in case no later file is flagged primary.
            if (firstJar == null)
                firstJar = file;

            if (file.has("primary")
                    && file.get("primary")
                    .getAsBoolean()) {
                return file;
            }
        }

        return firstJar;
    }

    /**
     * Accepts only https URLs whose host, lowercased, ends with cdn.modrinth.com; a string that
     * URI.create cannot parse yields false instead of throwing.
     */
    private static boolean
    isAllowedDownloadUrl(
            String url
    ) {
        try {
            URI uri = URI.create(url);

            return "https".equalsIgnoreCase(
                    uri.getScheme()
            )
                    && uri.getHost() != null
                    && uri.getHost()
                    .toLowerCase()
                    .endsWith("cdn.modrinth.com");

        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Only a PATH origin, meaning the mod was loaded from files on disk, is accepted, and the
     * first regular file among its paths whose name ends in .jar is returned. Other origin kinds,
     * directories and errors all give null, which makes check stop.
     */
    private static Path
    findInstalledJar(
            ModContainer mod
    ) {
        try {
            ModOrigin origin =
                    mod.getOrigin();

            if (origin.getKind()
                    != ModOrigin.Kind.PATH) {
                return null;
            }

            for (Path path : origin.getPaths()) {

                if (!Files.isRegularFile(path))
                    continue;

                String filename =
                        path.getFileName()
                                .toString()
                                .toLowerCase();

                if (filename.endsWith(".jar")) {
                    return path;
                }
            }

        } catch (Exception exception) {

            System.err.println("Snaplook updater: could not find mod JAR: " + exception.getMessage());
        }
        return null;
    }

    /**
     * Streams the response body to destination in 8 KiB chunks, creating or truncating the file; a
     * status other than 200 throws before the file is opened. Each read may wait up to 30 seconds,
     * longer than for the version list.
     */
    private static void downloadFile(
            String url,
            Path destination
    ) throws Exception {

        HttpURLConnection connection = (HttpURLConnection)
                URI.create(url)
                        .toURL()
                        .openConnection();

        connection.setRequestMethod("GET");
        connection.setRequestProperty(
                "User-Agent",
                "Snaplook/"
                        + MODRINTH_PROJECT
        );
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);

        if (connection.getResponseCode()
                != HttpURLConnection.HTTP_OK) {
            // The second getResponseCode call returns the cached code from the first, so no new
            // request is made.
            throw new IOException(
                    "Download failed with HTTP "
                            + connection.getResponseCode()
            );
        }

        try (
                InputStream input =
                        connection.getInputStream();

                OutputStream output =
                        Files.newOutputStream(
                                destination
                        )
        ) {
            byte[] buffer =
                    new byte[8192];

            int read;

            while ((read =
                    input.read(buffer))
                    != -1) {
                output.write(
                        buffer,
                        0,
                        read
                );
            }
        }
    }

    /**
     * Hashes the file in 8 KiB chunks without loading it whole, then renders each of the 64 digest
     * bytes as two lowercase hex digits, giving a 128-character string; negative bytes print as
     * their unsigned value, for example -1 becomes ff.
     */
    private static String sha512(
            Path file
    ) throws Exception {

        MessageDigest digest =
                MessageDigest.getInstance(
                        "SHA-512"
                );

        try (
                InputStream input =
                        Files.newInputStream(
                                file
                        )
        ) {
            byte[] buffer =
                    new byte[8192];

            int read;

            while ((read =
                    input.read(buffer))
                    != -1) {
                digest.update(
                        buffer,
                        0,
                        read
                );
            }
        }
        StringBuilder result =
                new StringBuilder();

        for (byte b : digest.digest()) {
            result.append(
                    String.format(
                            "%02x",
                            b
                    )
            );
        }

        return result.toString();
    }

    /**
     * Writes a helper script next to the old jar and starts it as a separate process that outlives
     * the game. After a two-second pause it retries once per second to put the staged jar in place
     * of the old one until the staged file is gone, then deletes itself. Windows gets a VBScript
     * run by wscript, other systems a POSIX sh script.
     */
    private static void
    installAfterMinecraftCloses(
            Path oldJar,
            Path newJar
    ) throws Exception {
        if (isWindows()) {
            Path script =
                    oldJar.resolveSibling(
                            ".snaplook-update.vbs"
                    );

            // VBScript string literals escape a double quote by doubling it, so each one in the
            // path is doubled before being embedded.
            String oldPath =
                    oldJar
                            .toAbsolutePath()
                            .toString()
                            .replace(
                                    "\"",
                                    "\"\""
                            );

            String newPath =
                    newJar
                            .toAbsolutePath()
                            .toString()
                            .replace(
                                    "\"",
                                    "\"\""
                            );

            // CopyFile with overwrite enabled replaces the old jar, which can fail while the game
            // still holds it; only after an error-free copy is the staged file deleted, and that
            // ends the loop. Otherwise it sleeps a second and tries again.
            String scriptText =
                    "Option Explicit\r\n"
                            + "\r\n"
                            + "Dim fso\r\n"
                            + "Dim oldFile\r\n"
                            + "Dim newFile\r\n"
                            + "\r\n"
                            + "Set fso = CreateObject("
                            + "\"Scripting.FileSystemObject\""
                            + ")\r\n"
                            + "\r\n"
                            + "oldFile = \""
                            + oldPath
                            + "\"\r\n"
                            + "newFile = \""
                            + newPath
                            + "\"\r\n"
                            + "\r\n"
                            + "' Give Minecraft time to shut down.\r\n"
                            + "WScript.Sleep 2000\r\n"
                            + "\r\n"
                            + "' Keep trying until Minecraft releases the old JAR.\r\n"
                            + "Do While fso.FileExists(newFile)\r\n"
                            + "\r\n"
                            + "    On Error Resume Next\r\n"
                            + "\r\n"
                            + "    Err.Clear\r\n"
                            + "    fso.CopyFile newFile, oldFile, True\r\n"
                            + "\r\n"
                            + "    If Err.Number = 0 Then\r\n"
                            + "        fso.DeleteFile newFile, True\r\n"
                            + "        Exit Do\r\n"
                            + "    End If\r\n"
                            + "\r\n"
                            + "    Err.Clear\r\n"
                            + "    On Error GoTo 0\r\n"
                            + "\r\n"
                            + "    WScript.Sleep 1000\r\n"
                            + "Loop\r\n"
                            + "\r\n"
                            + "' Delete this helper script.\r\n"
                            + "On Error Resume Next\r\n"
                            + "fso.DeleteFile WScript.ScriptFullName, True\r\n";

            // Script Host reads a script without a byte order mark in the ANSI code page, which
            // garbles non-ASCII paths, so the script is written as UTF-16LE behind a BOM.
            Files.writeString(
                    script,
                    "\uFEFF" + scriptText,
                    StandardCharsets.UTF_16LE
            );

            // Batch mode suppresses script error dialogs and prompts; the process is started and
            // not waited on.
            new ProcessBuilder(
                    "wscript.exe",
                    "//B",
                    "//Nologo",
                    script.toAbsolutePath()
                            .toString()
            )
                    .redirectErrorStream(true)
                    .start();
        } else {
            Path script =
                    oldJar.resolveSibling(
                            ".snaplook-update.sh"
                    );

            // Paths pass through shellQuote so spaces or quotes in them reach the shell commands
            // as single arguments.
            String oldPath =
                    shellQuote(
                            oldJar
                                    .toAbsolutePath()
                                    .toString()
                    );

            String newPath =
                    shellQuote(
                            newJar
                                    .toAbsolutePath()
                                    .toString()
                    );

            // mv replaces the old jar in one step with its errors discarded; the loop ends once
            // the staged file no longer exists and otherwise retries every second, then the script
            // removes itself through its own path in $0.
            String scriptText =
                    "#!/bin/sh\n"
                            + "sleep 2\n"
                            + "\n"
                            + "while [ -f "
                            + newPath
                            + " ]; do\n"
                            + "\n"
                            + "    mv -f "
                            + newPath
                            + " "
                            + oldPath
                            + " 2>/dev/null\n"
                            + "\n"
                            + "    if [ ! -f "
                            + newPath
                            + " ]; then\n"
                            + "        break\n"
                            + "    fi\n"
                            + "\n"
                            + "    sleep 1\n"
                            + "done\n"
                            + "\n"
                            + "rm -f \"$0\"\n";

            Files.writeString(
                    script,
                    scriptText,
                    StandardCharsets.UTF_8
            );

            script.toFile()
                    .setExecutable(true);

            // Started without waiting, so the game keeps running while the script sleeps.
            new ProcessBuilder(
                    "sh",
                    script.toAbsolutePath()
                            .toString()
            )
                    .redirectErrorStream(true)
                    .start();
        }
    }

    /**
     * True if any element's string form equals wanted exactly, with case significant; a null array
     * gives false.
     */
    private static boolean containsString(
            JsonArray array,
            String wanted
    ) {
        if (array == null)
            return false;

        for (JsonElement element : array) {
            if (wanted.equals(
                    element.getAsString()
            )) {
                return true;
            }
        }

        return false;
    }

    private static boolean isWindows() {
        // Detects Windows by a case-insensitive match of win in os.name, for example Windows 10.
        return System
                .getProperty("os.name")
                .toLowerCase()
                .contains("win");
    }

    // Wraps the value in single quotes for safe use in a POSIX shell script
    private static String shellQuote(
            String value
    ) {
        // Each embedded single quote becomes a close quote, an escaped quote and a reopen, so it's
        // turns into 'it'\''s' and the shell rejoins it as one word.
        return "'"
                + value.replace(
                "'",
                "'\\''"
        )
                + "'";
    }
}
