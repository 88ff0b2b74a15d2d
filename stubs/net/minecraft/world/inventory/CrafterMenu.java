// Stand-in for the host's CrafterMenu: only the members this mod calls.
package net.minecraft.world.inventory;

public class CrafterMenu extends AbstractContainerMenu {
    protected CrafterMenu(MenuType<?> type, int containerId) {
        super(type, containerId);
    }
}
