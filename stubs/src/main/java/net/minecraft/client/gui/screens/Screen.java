// Stand-in for Minecraft's Screen: a title and its buttons. Nothing is drawn.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public abstract class Screen {

    private final Component title;
    private final List<Button> buttons = new ArrayList<>();
    protected Minecraft minecraft;
    public int width;
    public int height;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Called by the game each time the screen is shown; the buttons are made anew. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.width = width;
        this.height = height;
        buttons.clear();
        init();
    }

    protected void init() {
    }

    protected Button addRenderableWidget(Button button) {
        buttons.add(button);
        return button;
    }

    public Component getTitle() {
        return title;
    }

    public List<Button> getButtons() {
        return buttons;
    }

    public void onClose() {
        minecraft.setScreenAndShow(null);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }
}
