// Stand-in for the host's CartographyTableMenu: only the members this mod calls.
package net.minecraft.world.inventory;

public class CartographyTableMenu extends AbstractContainerMenu {
    protected CartographyTableMenu(MenuType<?> type, int containerId) {
        super(type, containerId);
    }
}
