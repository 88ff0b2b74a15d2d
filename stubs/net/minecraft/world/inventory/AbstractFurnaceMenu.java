// Stand-in for the host's AbstractFurnaceMenu: only the members this mod calls.
package net.minecraft.world.inventory;

public class AbstractFurnaceMenu extends AbstractContainerMenu {
    protected AbstractFurnaceMenu(MenuType<?> type, int containerId) {
        super(type, containerId);
    }
}
