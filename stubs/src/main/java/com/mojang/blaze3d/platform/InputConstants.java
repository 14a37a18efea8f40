// Stand-in for Minecraft's InputConstants: only the kind of input a key mapping is bound to.
package com.mojang.blaze3d.platform;

public final class InputConstants {

    public enum Type {
        KEYSYM
    }

    private InputConstants() {
    }
}
