// Stand-in for Minecraft's CameraType, in the order the game's own camera switch (F5) cycles it.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON,
    THIRD_PERSON_BACK,
    THIRD_PERSON_FRONT
}
