// Stand-in for the host's BeaconMenu: only the members this mod calls.
package net.minecraft.world.inventory;

public class BeaconMenu extends AbstractContainerMenu {
    protected BeaconMenu(MenuType<?> type, int containerId) {
        super(type, containerId);
    }
}
