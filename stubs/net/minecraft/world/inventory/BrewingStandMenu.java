// Stand-in for the host's BrewingStandMenu: only the members this mod calls.
package net.minecraft.world.inventory;

public class BrewingStandMenu extends AbstractContainerMenu {
    protected BrewingStandMenu(MenuType<?> type, int containerId) {
        super(type, containerId);
    }
}
