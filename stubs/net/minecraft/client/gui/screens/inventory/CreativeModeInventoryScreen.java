// Stand-in for the host's CreativeModeInventoryScreen: only the members this mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.CreativeModeTab;

public class CreativeModeInventoryScreen extends EffectRenderingInventoryScreen<AbstractContainerMenu> {
    private boolean inventoryOpen;
    private CreativeModeTab selectedTab;

    public CreativeModeInventoryScreen(Player player) {
        super(player.inventoryMenu, player.getInventory(), Component.empty());
    }

    /** Shows the tab; the survival-inventory tab shows the player's own slots. */
    protected void selectTab(CreativeModeTab tab) {
        selectedTab = tab;
        inventoryOpen = tab.getType() == CreativeModeTab.Type.INVENTORY;
    }

    /** Whether the survival-inventory tab is the one shown. */
    public boolean isInventoryOpen() {
        return inventoryOpen;
    }
}
