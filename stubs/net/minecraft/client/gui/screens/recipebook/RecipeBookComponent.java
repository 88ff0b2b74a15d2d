// Stand-in for the host's RecipeBookComponent: only the members this mod calls.
package net.minecraft.client.gui.screens.recipebook;

public class RecipeBookComponent {
    private boolean visible;

    public boolean isVisible() {
        return visible;
    }
}
