// Stand-in for Minecraft's ServerList: the multiplayer server list, kept as JSON in the game
// directory (the game keeps it as servers.dat). Hidden entries are not modelled: every entry is listed.
package net.minecraft.client.multiplayer;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

public class ServerList {

    private static final Path FILE = Path.of("servers.json");
    private static final Gson GSON = new Gson();

    private final List<ServerData> servers = new ArrayList<>();

    public ServerList(Minecraft minecraft) {
    }

    public void load() {
        servers.clear();
        if (!Files.exists(FILE)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(FILE)) {
            servers.addAll(List.of(GSON.fromJson(reader, ServerData[].class)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void save() {
        try {
            Files.writeString(FILE, GSON.toJson(servers));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int size() {
        return servers.size();
    }

    public ServerData get(int index) {
        return servers.get(index);
    }

    public void add(ServerData server, boolean hidden) {
        servers.add(server);
    }
}
