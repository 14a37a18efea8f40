/*
 * Lets Mod Menu open the options screen, passing in the screen to return to.
 */
package net.welvodor.snaplook;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public class SnaplookModMenu implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return SnaplookOptionsScreen::new;
    }
}
