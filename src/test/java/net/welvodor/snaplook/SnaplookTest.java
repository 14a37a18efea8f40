package net.welvodor.snaplook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/**
 * The mod's jobs, run as the game runs them: the launcher reads the built fabric.mod.json and lang
 * file, starts the entrypoints and drives the client. The game directory is target/game.
 */
class SnaplookTest {

    /**
     * These paths are relative to the working directory, which the launcher also treats as the
     * game directory.
     */
    static final Path CONFIG = Path.of("config", "snaplook.properties");
    /**
     * Its presence marks that the default server was already added.
     */
    static final Path FLAG = Path.of("config", "snaplook_server_added.flag");
    static final Path SERVERS = Path.of("servers.json");
    /**
     * The options screen's state line: camera type, title, then the button labels, with %s filled
     * by Hold or Toggle.
     */
    static final String OPTIONS = "FIRST_PERSON | Snaplook Options [Mode: %s] [Done]";

    @BeforeEach
    void freshGameDirectory() throws Exception {
        // The config folder must exist before a test writes CONFIG, which happens ahead of
        // start().
        Files.createDirectories(CONFIG.getParent());
        for (Path file : List.of(CONFIG, FLAG, SERVERS)) {
            Files.deleteIfExists(file);
        }
    }

    static Launcher start() throws Exception {
        // This is where Snaplook was loaded from, normally the classes folder; the launcher reads
        // a folder as a mod just as it reads a jar.
        Path classes = Path.of(Snaplook.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Launcher game = new Launcher(List.of(classes));
        game.startClient();
        return game;
    }

    @Test
    void idIsInTheModNamespace() {
        assertEquals("snaplook:icon", Snaplook.id("icon").toString());
    }

    @Test
    void modJsonAndLangFileJoinTheModsClasses() throws Exception {
        Launcher game = start();
        // Each mapping is listed as name, key code and category text from the lang files, followed
        // by the state line.
        assertEquals("Snaplook, key 342, Miscellaneous\nFIRST_PERSON", game.run("controls"));
        assertEquals("Datagen: ran net.welvodor.snaplook.SnaplookDataGenerator\nDatagen: nothing was generated",
                game.runDataGenerators());
    }

    @Test
    void holdModeShowsThirdPersonWhileTheKeyIsDown() throws Exception {
        Launcher game = start();
        game.run("join");
        // Every run also ticks once, so the effect of the press is already visible in the returned
        // state.
        assertEquals("THIRD_PERSON_BACK", game.run("press 342"));
        assertEquals("FIRST_PERSON", game.run("release 342"));
    }

    @Test
    void holdModeActsOnEdgesOnlyWithAPlayerAndNoScreen() throws Exception {
        Launcher game = start();
        // With no player, the press changes nothing; the release just clears the key before
        // joining.
        assertEquals("FIRST_PERSON", game.run("press 342"));
        game.run("release 342");
        game.run("join");
        game.run("press 342");
        // Here F5 moves the camera from THIRD_PERSON_BACK to THIRD_PERSON_FRONT while the key is
        // held. The ticks do not put it back, which shows that hold mode reacts only to press and
        // release, not to the key staying down.
        assertEquals("THIRD_PERSON_FRONT", game.run("f5"));
        assertEquals("THIRD_PERSON_FRONT", game.run("tick 3"));
        assertEquals("FIRST_PERSON", game.run("release 342"));
        game.run("chat");
        // When a screen is open, the press is ignored.
        assertEquals("FIRST_PERSON | Chat screen", game.run("press 342"));
    }

    @Test
    void toggleModeFlipsOnEachPress() throws Exception {
        Files.writeString(CONFIG, "toggleMode=true\n");
        Launcher game = start();
        game.run("join");
        assertEquals("THIRD_PERSON_BACK", game.run("press 342"));
        // In toggle mode, releasing the key keeps third person; only the next press flips it back.
        assertEquals("THIRD_PERSON_BACK", game.run("release 342"));
        game.run("press 342");
        assertEquals("FIRST_PERSON", game.run("release 342"));
    }

    @Test
    void modeIsSavedAndReadBackAtClientStartAndHoldIsTheDefault() throws Exception {
        Launcher game = start();
        game.run("config snaplook");
        // The button shows the current mode, so clicking "Mode: Hold" switches to toggle and saves
        // it.
        game.run("click Mode: Hold");
        assertTrue(Files.readString(CONFIG).contains("toggleMode=true"), "saved");
        assertEquals(OPTIONS.formatted("Toggle"), start().run("config snaplook"));

        Files.delete(CONFIG);
        assertEquals(OPTIONS.formatted("Hold"), start().run("config snaplook"));
        // A value other than true or false falls back to hold, the same as a missing file.
        Files.writeString(CONFIG, "toggleMode=yes\n");
        assertEquals(OPTIONS.formatted("Hold"), start().run("config snaplook"));
    }

    @Test
    void optionsScreenFlipsTheModeAndReturnsToItsParent() throws Exception {
        Launcher game = start();
        game.run("chat");
        assertEquals(OPTIONS.formatted("Hold"), game.run("config snaplook"));
        assertEquals(OPTIONS.formatted("Toggle"), game.run("click Mode: Hold"));
        assertEquals(OPTIONS.formatted("Hold"), game.run("click Mode: Toggle"));
        // Done returns to the chat screen that was open when the config screen was created.
        assertEquals("FIRST_PERSON | Chat screen", game.run("click Done"));
        game.run("config snaplook");
        assertEquals("FIRST_PERSON | Chat screen", game.run("esc"));
    }

    @Test
    void defaultServerIsAddedOnce() throws Exception {
        start();
        start();
        Files.delete(FLAG);
        // After the flag is deleted, the third start still lists one entry, because the entry
        // saved by the first start already holds the IP.
        assertEquals("Minecraft Server / play.server.example\nFIRST_PERSON", start().run("servers"));
    }

    @Test
    void defaultServerIsNotAddedWhenItsIpIsListedInOtherCase() throws Exception {
        ServerList servers = new ServerList(new Minecraft());
        servers.add(new ServerData("Friends", "PLAY.Server.Example", ServerData.Type.OTHER), false);
        servers.save();
        // The listed IP differs from the default only in letter case, and no entry is added.
        assertEquals("Friends / PLAY.Server.Example\nFIRST_PERSON", start().run("servers"));
    }
}
