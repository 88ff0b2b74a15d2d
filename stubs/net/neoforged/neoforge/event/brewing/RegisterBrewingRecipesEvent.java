// Stand-in for the host's RegisterBrewingRecipesEvent: only the members this mod calls.
package net.neoforged.neoforge.event.brewing;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.brewing.IBrewingRecipe;

public class RegisterBrewingRecipesEvent extends Event {
    private final Builder builder = new Builder();

    public RegisterBrewingRecipesEvent() {
    }

    public Builder getBuilder() {
        return builder;
    }

    /** The brewing recipes added so far. */
    public static class Builder {
        private final List<IBrewingRecipe> recipes = new ArrayList<>();

        public void addRecipe(IBrewingRecipe recipe) {
            recipes.add(recipe);
        }

        public List<IBrewingRecipe> getRecipes() {
            return recipes;
        }
    }
}
