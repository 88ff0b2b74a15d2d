// Stand-in for the host's MerchantMenu: only the members this mod calls.
package net.minecraft.world.inventory;

public class MerchantMenu extends AbstractContainerMenu {
    protected MerchantMenu(MenuType<?> type, int containerId) {
        super(type, containerId);
    }
}
