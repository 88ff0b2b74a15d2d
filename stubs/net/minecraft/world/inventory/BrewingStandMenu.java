// Stand-in for the host's BrewingStandMenu: only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/** Slots: 0-2 the bottles, 3 the ingredient, 4 the fuel, 5-31 the player's main inventory, 32-40 the hotbar. */
public class BrewingStandMenu extends AbstractContainerMenu {
    private final Container brewingStand;

    public BrewingStandMenu(int containerId, Inventory inventory, Container brewingStand) {
        super(MenuType.BREWING_STAND, containerId);
        checkContainerSize(brewingStand, 5);
        this.brewingStand = brewingStand;
        for (int i = 0; i < 5; i++) {
            addSlot(new Slot(brewingStand, i, 8 + i * 18, 18));
        }
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) {
                addSlot(new Slot(inventory, c + r * 9 + 9, 8 + c * 18, 84 + r * 18));
            }
        }
        for (int c = 0; c < 9; c++) {
            addSlot(new Slot(inventory, c, 8 + c * 18, 142));
        }
    }

    @Override
    public boolean stillValid(Player player) {
        return brewingStand.stillValid(player);
    }
}
