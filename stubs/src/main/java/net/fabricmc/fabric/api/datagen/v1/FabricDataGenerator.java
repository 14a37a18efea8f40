// Stand-in for Fabric API's FabricDataGenerator. The mod calls none of its members, so it holds
// nothing; what a run generates is what lands in its output folder.
package net.fabricmc.fabric.api.datagen.v1;

public final class FabricDataGenerator {
}
