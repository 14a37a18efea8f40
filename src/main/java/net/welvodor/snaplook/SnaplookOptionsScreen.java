/*
 * Options screen with one button that flips between hold and toggle mode and a Done button that
 * returns to the screen it was opened from. The mode is read and written through SnaplookClient,
 * so each click is saved at once and the button label is rebuilt to match.
 */
package net.welvodor.snaplook;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SnaplookOptionsScreen extends Screen {

    private final Screen parent;
    private Button modeButton;

    public SnaplookOptionsScreen(Screen parent) {
        super(Component.translatable("screen.snaplook.options"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        int centerX = this.width / 2;

        // Mode toggle button
        modeButton = Button.builder(getModeText(), button -> {
            // Reads the current mode at click time rather than caching it, so the label and the
            // stored flag cannot drift apart.
            boolean newToggleMode = !SnaplookClient.isToggleMode();
            SnaplookClient.setToggleMode(newToggleMode);
            // Set after the change, so the label names the mode now in effect.
            button.setMessage(getModeText());
        }).bounds(centerX - 100, this.height / 2 - 10, 180, 30).build();
        this.addRenderableWidget(modeButton);

        // Done button
        Button doneButton = Button.builder(Component.translatable("gui.done"), button -> this.onClose()).bounds(centerX - 100, this.height / 2 + 25, 180, 20).build();
        this.addRenderableWidget(doneButton);
    }

    private Component getModeText() {
        if (SnaplookClient.isToggleMode()) {
            return Component.translatable("screen.snaplook.mode.toggle");
        } else {
            return Component.translatable("screen.snaplook.mode.hold");
        }
    }

    @Override
    public void onClose() {
        // Only switches screens once this screen is attached to a client; both Done and Esc end up
        // here.
        if (this.minecraft != null) {
            this.minecraft.setScreenAndShow(this.parent);
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Esc therefore calls onClose and returns to the parent like Done.
        return true;
    }
}
