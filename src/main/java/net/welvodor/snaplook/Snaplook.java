package net.welvodor.snaplook;

import net.fabricmc.api.ModInitializer;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Snaplook implements ModInitializer {

    public static final String MOD_ID = "snaplook";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
    }

    /**
     * Creates a Minecraft identifier for mod-specific resources.
     *
     * @param path resource path within the mod namespace
     * @return identifier in the form snaplook:path
     */
    public static Identifier id(String path) {
        // Every identifier built here shares the MOD_ID namespace, so id("icon") gives
        // snaplook:icon.
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
