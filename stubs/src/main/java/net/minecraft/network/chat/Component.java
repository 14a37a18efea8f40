// Stand-in for Minecraft's Component: a translation key, read in English.
package net.minecraft.network.chat;

import java.util.HashMap;
import java.util.Map;

public final class Component {

    /** English texts by translation key, filled by the host from the game's and the mods' lang files. */
    public static final Map<String, String> ENGLISH = new HashMap<>();

    private final String key;

    private Component(String key) {
        this.key = key;
    }

    public static Component translatable(String key) {
        return new Component(key);
    }

    /** The English text, or the key itself where no lang file names it. */
    public String getString() {
        return ENGLISH.getOrDefault(key, key);
    }
}
