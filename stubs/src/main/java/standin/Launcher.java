// Stand-in for the game's launcher (Minecraft 26.2 with Fabric Loader, Fabric API and Mod Menu): started
// in a game directory, it loads mods/*.jar, runs their entrypoints and drives the client from commands
// on standard input, printing one line of state after each. No rendering and no world.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.network.chat.Component;

public final class Launcher {

    private final Minecraft minecraft = new Minecraft();
    /** Each mod's fabric.mod.json by mod id. */
    private final Map<String, JsonObject> mods = new LinkedHashMap<>();
    private final ClassLoader classLoader;

    /**
     * Loads the mods from these jars (or folders) as a new game: what an earlier game in this JVM
     * registered is dropped.
     */
    public Launcher(List<Path> modPaths) throws IOException {
        ClientTickEvents.END_CLIENT_TICK.listeners().clear();
        ClientLifecycleEvents.CLIENT_STARTED.listeners().clear();
        KeyMapping.ALL.clear();
        FabricLoader.getInstance().mods.clear();
        Component.ENGLISH.clear();

        FabricLoader.getInstance().mods.put("minecraft", new ModContainer(
                new ModMetadata(new Version("26.2")), new ModOrigin(ModOrigin.Kind.UNKNOWN, List.of())));
        try (Reader game = new InputStreamReader(
                Launcher.class.getResourceAsStream("/assets/minecraft/lang/en_us.json"), StandardCharsets.UTF_8)) {
            addEnglish(JsonParser.parseReader(game).getAsJsonObject());
        }

        List<URL> urls = new ArrayList<>();
        for (Path path : modPaths) {
            JsonObject json = readJson(path, "fabric.mod.json");
            if (json == null) {
                continue;
            }
            String id = json.get("id").getAsString();
            mods.put(id, json);
            FabricLoader.getInstance().mods.put(id, new ModContainer(
                    new ModMetadata(new Version(json.get("version").getAsString())),
                    new ModOrigin(ModOrigin.Kind.PATH, List.of(path.toAbsolutePath()))));
            JsonObject english = readJson(path, "assets/" + id + "/lang/en_us.json");
            if (english != null) {
                addEnglish(english);
            }
            urls.add(path.toUri().toURL());
        }
        classLoader = new URLClassLoader(urls.toArray(URL[]::new), Launcher.class.getClassLoader());
    }

    public static void main(String[] args) throws Exception {
        List<Path> jars = List.of();
        if (Files.isDirectory(Path.of("mods"))) {
            try (Stream<Path> files = Files.list(Path.of("mods"))) {
                jars = files.filter(path -> path.toString().endsWith(".jar")).sorted().toList();
            }
        }
        Launcher game = new Launcher(jars);
        if (System.getProperty("fabric-api.datagen") != null) {
            System.out.println(game.runDataGenerators());
            System.exit(0);
        }
        game.startClient();
        System.out.println(game.state());

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
            try {
                System.out.println(game.run(line.trim()));
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        System.exit(0);
    }

    /** Runs every main, then every client entrypoint, then fires CLIENT_STARTED. */
    public void startClient() {
        entrypoints("main", ModInitializer.class, null).forEach(ModInitializer::onInitialize);
        entrypoints("client", ClientModInitializer.class, null).forEach(ClientModInitializer::onInitializeClient);
        ClientLifecycleEvents.CLIENT_STARTED.listeners().forEach(listener -> listener.onClientStarted(minecraft));
    }

    public String runDataGenerators() {
        StringBuilder out = new StringBuilder();
        for (DataGeneratorEntrypoint generator : entrypoints("fabric-datagen", DataGeneratorEntrypoint.class, null)) {
            generator.onInitializeDataGenerator(new FabricDataGenerator());
            out.append("Datagen: ran ").append(generator.getClass().getName()).append('\n');
        }
        // The stand-in generator takes no packs or providers, so nothing can be generated.
        return out.append("Datagen: nothing was generated").toString();
    }

    /** Runs one command, then one client tick; returns what the command printed and the state. */
    public String run(String command) {
        StringBuilder out = new StringBuilder();
        String[] words = command.split(" ", 2);
        String argument = words.length > 1 ? words[1] : "";
        Screen screen = minecraft.gui.screen();
        switch (words[0]) {
            case "join" -> minecraft.player = new Object();
            case "press", "release" -> KeyMapping.set(Integer.parseInt(argument), words[0].equals("press"));
            case "tick" -> {
                for (int i = 0; i < Integer.parseInt(argument); i++) {
                    tick();
                }
            }
            case "f5" -> minecraft.options.setCameraType(CameraType.values()[
                    (minecraft.options.getCameraType().ordinal() + 1) % CameraType.values().length]);
            case "chat" -> minecraft.setScreenAndShow(new Screen(Component.translatable("chat_screen.title")) {
            });
            case "config" -> {
                List<ModMenuApi> menus = entrypoints("modmenu", ModMenuApi.class, argument);
                menus.forEach(menu -> minecraft.setScreenAndShow(menu.getModConfigScreenFactory().create(screen)));
                if (menus.isEmpty()) {
                    out.append("no config screen for ").append(argument).append('\n');
                }
            }
            case "click" -> {
                Button button = screen == null ? null : screen.getButtons().stream()
                        .filter(candidate -> candidate.getMessage().getString().equals(argument))
                        .findFirst().orElse(null);
                if (button == null) {
                    out.append("no button ").append(argument).append('\n');
                } else {
                    button.onPress();
                }
            }
            case "esc" -> {
                if (screen != null && screen.shouldCloseOnEsc()) {
                    screen.onClose();
                }
            }
            case "controls" -> KeyMapping.ALL.forEach(mapping -> out.append(english(mapping.getName()))
                    .append(", key ").append(mapping.getKey())
                    .append(", ").append(english("key.category." + mapping.getCategory().id().toString().replace(':', '.')))
                    .append('\n'));
            case "servers" -> {
                ServerList servers = new ServerList(minecraft);
                servers.load();
                for (int i = 0; i < servers.size(); i++) {
                    out.append(servers.get(i).name).append(" / ").append(servers.get(i).ip).append('\n');
                }
            }
            default -> out.append("unknown command: ").append(command).append('\n');
        }
        // Each command is followed by exactly one client tick, unlike the game, which ticks on its
        // own clock.
        tick();
        return out.append(state()).toString();
    }

    /** The camera type, then the open screen's title and its buttons' labels. */
    public String state() {
        StringBuilder line = new StringBuilder(minecraft.options.getCameraType().name());
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            line.append(" | ").append(screen.getTitle().getString());
            screen.getButtons().forEach(button -> line.append(" [").append(button.getMessage().getString()).append(']'));
        }
        return line.toString();
    }

    private void tick() {
        ClientTickEvents.END_CLIENT_TICK.listeners().forEach(listener -> listener.onEndTick(minecraft));
    }

    /** Creates the entrypoints under this key of one mod, or of every mod when modId is null. */
    private <T> List<T> entrypoints(String key, Class<T> type, String modId) {
        List<T> entrypoints = new ArrayList<>();
        mods.forEach((id, json) -> {
            JsonObject all = json.getAsJsonObject("entrypoints");
            if ((modId != null && !modId.equals(id)) || all == null || !all.has(key)) {
                return;
            }
            for (JsonElement name : all.getAsJsonArray(key)) {
                try {
                    // Each entrypoint must be a plain class name with a public no-argument
                    // constructor, and each call makes a new instance. Fabric Loader also accepts
                    // object entries with an adapter.
                    entrypoints.add(type.cast(classLoader.loadClass(name.getAsString()).getConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create entrypoint " + name + " of " + id, e);
                }
            }
        });
        return entrypoints;
    }

    private static String english(String key) {
        return Component.translatable(key).getString();
    }

    private static void addEnglish(JsonObject texts) {
        texts.entrySet().forEach(text -> Component.ENGLISH.put(text.getKey(), text.getValue().getAsString()));
    }

    /** Reads a JSON file from a mod's jar or folder; null when it has none. */
    private static JsonObject readJson(Path mod, String name) throws IOException {
        if (Files.isDirectory(mod)) {
            return parse(mod.resolve(name));
        }
        try (FileSystem jar = FileSystems.newFileSystem(mod)) {
            return parse(jar.getPath(name));
        }
    }

    private static JsonObject parse(Path file) throws IOException {
        return Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : null;
    }
}
