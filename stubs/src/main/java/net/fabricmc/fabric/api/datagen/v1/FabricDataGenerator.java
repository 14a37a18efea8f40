// Stand-in for Fabric API's FabricDataGenerator. The mod calls none of its members, so it takes no
// packs or providers, and a run through it generates nothing.
package net.fabricmc.fabric.api.datagen.v1;

public final class FabricDataGenerator {
}
