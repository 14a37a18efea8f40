package net.welvodor.snaplook;

import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;

/**
 * Entry point for Fabric resource/data generation.
 * Intentionally empty because this mod currently has no generated content.
 */
public class SnaplookDataGenerator implements DataGeneratorEntrypoint {

    /**
     * No packs or providers are registered here, so a datagen run generates nothing.
     */
    @Override
    public void onInitializeDataGenerator(FabricDataGenerator fabricDataGenerator) {

    }
}
