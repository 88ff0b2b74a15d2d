// Stand-in for the host's CraftingMenu: only the members this mod calls.
package net.minecraft.world.inventory;

public class CraftingMenu extends AbstractContainerMenu {
    protected CraftingMenu(MenuType<?> type, int containerId) {
        super(type, containerId);
    }
}
