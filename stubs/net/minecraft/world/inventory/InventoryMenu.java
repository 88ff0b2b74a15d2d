// Stand-in for the host's InventoryMenu: only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class InventoryMenu extends AbstractContainerMenu {
    public static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");

    private final SimpleContainer craftSlots = new SimpleContainer(4);
    private final SimpleContainer resultSlots = new SimpleContainer(1);
    private final Player owner;

    /** Slots: 0 craft result, 1-4 craft grid, 5-8 armor (head to feet), 9-35 main, 36-44 hotbar, 45 offhand. */
    @Override
    public net.minecraft.world.item.ItemStack quickMoveStack(Player player, int index) {
        return super.quickMoveStack(player, index);
    }

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.owner = owner;
        addSlot(new Slot(resultSlots, 0, 154, 28));
        for (int i = 0; i < 4; i++) {
            addSlot(new Slot(craftSlots, i, 98 + i % 2 * 18, 18 + i / 2 * 18));
        }
        if (inventory != null) {
            Inventory inv = inventory;
            for (int i = 0; i < 4; i++) {
                addSlot(new Slot(inv, 39 - i, 8, 8 + i * 18));
            }
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 9; c++) {
                    addSlot(new Slot(inv, c + (r + 1) * 9, 8 + c * 18, 84 + r * 18));
                }
            }
            for (int c = 0; c < 9; c++) {
                addSlot(new Slot(inv, c, 8 + c * 18, 142));
            }
            addSlot(new Slot(inv, 40, 77, 62));
        }
    }

    public Container getCraftSlots() {
        return craftSlots;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
