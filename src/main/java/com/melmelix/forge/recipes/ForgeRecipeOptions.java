package com.melmelix.forge.recipes;

import com.melmelix.options.ButtonOpt;
import com.melmelix.options.OptionScope;
import com.melmelix.options.Options;
import com.melmelix.options.Sections;

/**
 * The world-scoped button under the forge section for editing forge recipes.
 */
public final class ForgeRecipeOptions {

    /**
     * World-scoped, so the button belongs to the world's options rather than one client's.
     */
    public static final ButtonOpt EDIT_FORGE_RECIPES = Options.button(
            "edit_forge_recipes", OptionScope.WORLD, Sections.FORGE);

    private ForgeRecipeOptions() {}

    /**
     * Calling this loads the class so the button is registered.
     */
    public static void init() { /* forces class init */ }
}
