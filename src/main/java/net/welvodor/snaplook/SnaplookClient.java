/*
 * Client entry point that switches the camera between first person and third person behind the
 * player using one key. Depending on a saved flag, the view changes either while the key is held
 * or on each press. On start it launches the background update check, reads the flag from a
 * properties file in the Fabric config directory, registers the key and hooks a per-tick handler
 * that does the switching. The flag is static and shared with the options screen through
 * isToggleMode and setToggleMode, which saves on each change. Once the client has started it also
 * adds one entry to the multiplayer server list, guarded by a marker file so this happens only
 * once per installation.
 */
package net.welvodor.snaplook;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.welvodor.snaplook.update.ModUpdater;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;

import org.lwjgl.glfw.GLFW;

public class SnaplookClient implements ClientModInitializer {

    /**
     * Assigned in onInitializeClient before the tick handler is registered, so the handler never
     * sees it null.
     */
    private static KeyMapping snapLookKey;
    /**
     * Key state from the previous tick in hold mode, so the camera changes only on the tick a
     * press or release happens rather than on every tick the key is down.
     */
    private boolean wasPressed = false;

    // Toggle mode state
    private boolean snaplookActive = false;

    // Config
    private static boolean toggleMode = false;
    /**
     * Resolved once at class load; loadConfig reads and saveConfig rewrites this same path.
     */
    private static final Path CONFIG_FILE = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("snaplook.properties");

    @Override
    public void onInitializeClient() {
        // Returns at once because the work runs on a background thread, so startup does not wait
        // for the network.
        ModUpdater.check();

        // Loaded before the tick handler exists, so the very first tick already uses the saved
        // mode.
        loadConfig();

        // Left Alt is only the default binding; the name is a translation key shown in the
        // controls menu.
        snapLookKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.snaplook.toggle",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_LEFT_ALT,
                KeyMapping.Category.MISC
        ));

        // Runs after every client tick; with no player, as on the title screen, nothing happens,
        // so camera changes occur only in a world.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.player == null) {
                return;
            }

            // Don't process snaplook while menus/chat are open
            if (client.gui.screen() != null) {
                // Returning here also leaves wasPressed untouched, so in hold mode a key released
                // while a screen was open is seen as a release on the first tick after it closes
                // and the camera returns to first person.
                return;
            }

            if (toggleMode) {
                // Toggle mode
                while (snapLookKey.consumeClick()) {
                    // consumeClick drains every queued press, so two presses within one tick flip
                    // the state twice and leave the camera where it was.
                    snaplookActive = !snaplookActive;

                    if (snaplookActive) {
                        client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                    } else {
                        client.options.setCameraType(CameraType.FIRST_PERSON);
                    }
                }
            } else {
                // Hold mode
                boolean pressed = snapLookKey.isDown();

                // Rising edge: third person is set only on the tick the key goes down.
                if (pressed && !wasPressed) {
                    client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                }

                // Falling edge: always ends in first person, even if the camera was already in
                // third person before the key was pressed.
                if (!pressed && wasPressed) {
                    client.options.setCameraType(CameraType.FIRST_PERSON);
                }

                wasPressed = pressed;
            }
        });

        // Deferred until the client has started, since the server list is built from the running
        // Minecraft instance.
        ClientLifecycleEvents.CLIENT_STARTED.register(this::addDefaultServer);
    }

    public static boolean isToggleMode() {
        return toggleMode;
    }

    /**
     * Saves immediately, so every click on the options screen rewrites the config file.
     */
    public static void setToggleMode(boolean toggle) {
        toggleMode = toggle;
        saveConfig();
    }

    /**
     * A missing file or a read error both fall back to hold mode, and any stored value other than
     * true (in any case) also means hold mode, as Boolean.parseBoolean yields false for it.
     */
    private static void loadConfig() {
        if (!Files.exists(CONFIG_FILE)) {
            toggleMode = false;
            return;
        }

        Properties properties = new Properties();

        try (Reader reader = Files.newBufferedReader(CONFIG_FILE)) {
            properties.load(reader);
            toggleMode = Boolean.parseBoolean(properties.getProperty("toggleMode", "false"));
        } catch (IOException e) {
            e.printStackTrace();
            toggleMode = false;
        }
    }

    /**
     * Writes only the toggleMode key, replacing the whole file; the parent directory is created
     * first so a missing config folder does not fail the write, and errors are printed while the
     * in-memory value stays in effect.
     */
    public static void saveConfig() {
        Properties properties = new Properties();
        properties.setProperty("toggleMode", Boolean.toString(toggleMode));

        try {
            Files.createDirectories(CONFIG_FILE.getParent());

            try (Writer writer = Files.newBufferedWriter(CONFIG_FILE)) {
                properties.store(
                        writer,
                        "Snaplook Configuration"
                );
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The marker file makes every later start return at once; it is created even when the entry
     * was already in the list.
     */
    private void addDefaultServer(Minecraft client) {
        Path configDir = FabricLoader.getInstance().getConfigDir();
        Path flagFile = configDir.resolve("snaplook_server_added.flag");

        if (Files.exists(flagFile)) {
            return;
        }

        ServerList serverList = new ServerList(client);

        // Reads the saved list from disk so the check and the save below work on the player's
        // existing entries instead of an empty list.
        serverList.load();

        String serverName = "Minecraft Server";
        String serverIp = "play.server.example";

        boolean serverExists = false;

        for (int i = 0; i < serverList.size(); i++) {
            ServerData server = serverList.get(i);

            // Addresses are compared ignoring case, so an existing entry with the same address in
            // any capitalisation stops the addition.
            if (server.ip.equalsIgnoreCase(serverIp)) {
                serverExists = true;
                break;
            }
        }

        if (!serverExists) {
            ServerData newServer =
                    new ServerData(
                            serverName,
                            serverIp,
                            ServerData.Type.OTHER
                    );

            serverList.add(newServer, false);
            // Saved before the marker file is written, so a failure to create the marker can at
            // worst repeat the check next start, where the address match prevents a duplicate.
            serverList.save();
        }

        try {
            // createFile fails if the file already exists; any failure is printed and ignored.
            Files.createFile(flagFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
