package net.welvodor.snaplook.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;
import standin.ModrinthStandIn;

/**
 * The updater against the Modrinth stand-in, which Surefire's argLine makes the JVM reach for
 * api.modrinth.com and cdn.modrinth.com. The installed jar is mods/snaplook-1.0.0.jar in target/game.
 */
class ModUpdaterTest {

    static final Path PROJECT = Path.of("modrinth", "simplesnaplook");
    static final Path JAR = Path.of("mods", "snaplook-1.0.0.jar");
    /**
     * The download goes here first, is then staged as UPDATE, and HELPER is the script that puts
     * the staged jar in place of JAR.
     */
    static final Path DOWNLOAD = Path.of("mods", "snaplook-1.0.0.jar.download");
    static final Path UPDATE = Path.of("mods", "snaplook-1.0.0.jar.update");
    static final Path HELPER = Path.of("mods", ".snaplook-update.sh");
    /**
     * These bytes are not a zip; the test only checks that they end up as the installed jar.
     */
    static final byte[] NEW_JAR = "snaplook 1.0.1".getBytes(StandardCharsets.UTF_8);
    static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    /**
     * The original streams are kept so stopModrinth can restore them.
     */
    static final PrintStream STDOUT = System.out;
    static final PrintStream STDERR = System.err;
    static HttpsServer modrinth;

    @BeforeAll
    static void startModrinth() throws Exception {
        Files.createDirectories(PROJECT);
        Files.createDirectories(JAR.getParent());
        Files.write(PROJECT.resolve("snaplook-1.0.1.jar"), NEW_JAR);
        modrinth = ModrinthStandIn.start(Path.of("modrinth"), Path.of(System.getProperty("javax.net.ssl.trustStore")));
        // Autoflush makes each printed line reach OUTPUT at once, where awaitOutput can see it.
        PrintStream both = new PrintStream(OUTPUT, true, StandardCharsets.UTF_8);
        System.setOut(both);
        System.setErr(both);
    }

    @AfterAll
    static void stopModrinth() {
        modrinth.stop(0);
        System.setOut(STDOUT);
        System.setErr(STDERR);
    }

    @BeforeEach
    void installVersion100() throws Exception {
        Path classes = Path.of(ModUpdater.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The jar is rewritten before each test because a successful update replaces it with
        // NEW_JAR. Those bytes are not a zip, so the launcher could not read them as a mod.
        try (ZipOutputStream jar = new ZipOutputStream(Files.newOutputStream(JAR))) {
            jar.putNextEntry(new ZipEntry("fabric.mod.json"));
            jar.write(Files.readAllBytes(classes.resolve("fabric.mod.json")));
        }
        // This flag is static and would otherwise carry over from an earlier test in the same JVM.
        ModUpdater.updateReady = false;
        OUTPUT.reset();
    }

    /** Lists these versions of the mod, then starts the game, which checks for an update. */
    static void startWithListing(String... versions) throws Exception {
        // The given entries are joined into one JSON array, so two versions give "[{...},{...}]".
        Files.writeString(PROJECT.resolve("versions.json"), "[" + String.join(",", versions) + "]");
        new Launcher(List.of(JAR)).startClient();
    }

    /**
     * fileFields is inserted after "primary": true inside the file object, so it must begin with a
     * comma, as in ", \"url\": ...".
     */
    static String version(String loader, String gameVersion, String status, String fileFields) {
        return """
                {"version_number": "1.0.1", "status": "%s", "loaders": ["%s"], "game_versions": ["%s"],
                 "files": [{"filename": "snaplook-1.0.1.jar", "primary": true %s}]}"""
                .formatted(status, loader, gameVersion, fileFields);
    }

    static String awaitOutput(String text) throws InterruptedException {
        // This waits up to 100 polls of 100 ms, about 10 seconds, because the updater can print
        // after startClient has returned.
        for (int i = 0; i < 100 && !OUTPUT.toString(StandardCharsets.UTF_8).contains(text); i++) {
            Thread.sleep(100);
        }
        String output = OUTPUT.toString(StandardCharsets.UTF_8);
        // If the text never appears, the whole output becomes the failure message.
        assertTrue(output.contains(text), output);
        return output;
    }

    @Test
    void newerVersionIsVerifiedStagedAndInstalledByTheHelper() throws Exception {
        startWithListing(version("fabric", "26.2", "listed", ""));
        awaitOutput("1.0.0 -> 1.0.1");
        awaitOutput("update downloaded successfully");
        assertTrue(ModUpdater.updateReady);

        // This waits for the helper to delete itself and the staged jar.
        for (int i = 0; i < 100 && (Files.exists(HELPER) || Files.exists(UPDATE)); i++) {
            Thread.sleep(100);
        }
        assertArrayEquals(NEW_JAR, Files.readAllBytes(JAR));
        assertFalse(Files.exists(HELPER) || Files.exists(UPDATE) || Files.exists(DOWNLOAD));
    }

    @Test
    void windowsHelperIsWrittenAsUnicodeForScriptHost() throws Exception {
        Path script = Path.of("mods", ".snaplook-update.vbs");
        String osName = System.getProperty("os.name");
        new ProcessBuilder("true").start().waitFor(); // the JDK picks its process launcher by os.name once
        System.setProperty("os.name", "Windows 11");
        try {
            startWithListing(version("fabric", "26.2", "listed", ""));
            // os.name is restored in finally so later tests see the real system.
            awaitOutput("wscript.exe");
        } finally {
            System.setProperty("os.name", osName);
        }
        // The script and the staged jar are still present here, so the test deletes them itself.
        byte[] bytes = Files.readAllBytes(script);
        Files.delete(script);
        Files.delete(UPDATE);
        // FF FE is the UTF-16 little-endian byte order mark.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFE}, new byte[] {bytes[0], bytes[1]});
        assertTrue(new String(bytes, StandardCharsets.UTF_16LE).contains("oldFile = \"" + JAR.toAbsolutePath() + "\""));
    }

    @Test
    void wrongHashDeletesTheDownloadAndStagesNothing() throws Exception {
        // "00" cannot equal a SHA-512 digest, which is 128 hex digits, so verification must fail.
        startWithListing(version("fabric", "26.2", "listed", ", \"hashes\": {\"sha512\": \"00\"}"));
        awaitOutput("SHA-512 verification failed");
        assertFalse(Files.exists(DOWNLOAD) || Files.exists(UPDATE) || ModUpdater.updateReady);
    }

    @Test
    void onlyAListedFabricVersionForThisGameIsTaken() throws Exception {
        // Each entry fails one condition: a Forge loader, game version 26.1 where the launcher
        // reports 26.2, and an unlisted status.
        startWithListing(version("forge", "26.2", "listed", ""), version("fabric", "26.1", "listed", ""),
                version("fabric", "26.2", "unlisted", ""));
        awaitOutput("no compatible update found");
    }

    @Test
    void downloadFromAnotherHostIsRefusedBeforeAnythingIsWritten() throws Exception {
        startWithListing(version("fabric", "26.2", "listed", ", \"url\": \"https://example.com/snaplook-1.0.1.jar\""));
        awaitOutput("refusing unexpected download URL");
        assertFalse(Files.exists(DOWNLOAD) || Files.exists(UPDATE));
    }

    @Test
    void developmentEnvironmentMakesNoRequest() throws Exception {
        System.setProperty("fabric.development", "true");
        try {
            startWithListing(version("fabric", "26.2", "listed", ""));
            assertFalse(awaitOutput("automatic updating skipped").contains("Modrinth stand-in: GET"));
        } finally {
            System.clearProperty("fabric.development");
        }
    }
}
