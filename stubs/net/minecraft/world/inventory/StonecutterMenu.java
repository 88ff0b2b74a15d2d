// Stand-in for the host's StonecutterMenu: only the members this mod calls.
package net.minecraft.world.inventory;

public class StonecutterMenu extends AbstractContainerMenu {
    protected StonecutterMenu(MenuType<?> type, int containerId) {
        super(type, containerId);
    }
}
