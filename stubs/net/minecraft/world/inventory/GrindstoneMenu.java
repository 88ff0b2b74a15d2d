// Stand-in for the host's GrindstoneMenu: only the members this mod calls.
package net.minecraft.world.inventory;

public class GrindstoneMenu extends AbstractContainerMenu {
    protected GrindstoneMenu(MenuType<?> type, int containerId) {
        super(type, containerId);
    }
}
