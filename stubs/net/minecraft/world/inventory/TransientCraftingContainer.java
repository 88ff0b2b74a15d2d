// Stand-in for the host's TransientCraftingContainer: a crafting menu's grid, which tells its menu of each change.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.crafting.CraftingInput;

public class TransientCraftingContainer extends SimpleContainer {
    private final CraftingMenu menu;
    private final int width;
    private final int height;

    public TransientCraftingContainer(CraftingMenu menu, int width, int height) {
        super(width * height);
        this.menu = menu;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The whole grid as a recipe's input (the stand-in's shaped patterns match anywhere in it). */
    public CraftingInput asCraftInput() {
        return CraftingInput.of(width, height, getItems());
    }

    @Override
    public void setChanged() {
        menu.slotsChanged(this);
    }
}
