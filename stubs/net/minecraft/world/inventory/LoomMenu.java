// Stand-in for the host's LoomMenu: only the members this mod calls.
package net.minecraft.world.inventory;

public class LoomMenu extends AbstractContainerMenu {
    protected LoomMenu(MenuType<?> type, int containerId) {
        super(type, containerId);
    }
}
