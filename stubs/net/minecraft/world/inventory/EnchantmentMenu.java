// Stand-in for the host's EnchantmentMenu: only the members this mod calls.
package net.minecraft.world.inventory;

public class EnchantmentMenu extends AbstractContainerMenu {
    protected EnchantmentMenu(MenuType<?> type, int containerId) {
        super(type, containerId);
    }
}
