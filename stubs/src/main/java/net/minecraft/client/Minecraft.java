// Stand-in for Minecraft's client: the player, the gui with its open screen, the options. No
// rendering and no world.
package net.minecraft.client;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;

public class Minecraft {

    /** The game's scaled window size, handed to each screen that is shown. */
    private static final int WIDTH = 427;
    private static final int HEIGHT = 240;

    /** Null until the player enters a world; the game's player type is not modelled. */
    public Object player;
    public final Gui gui = new Gui();
    public final Options options = new Options();

    public void setScreenAndShow(Screen screen) {
        gui.setScreen(screen);
        if (screen != null) {
            screen.init(this, WIDTH, HEIGHT);
        }
    }
}
