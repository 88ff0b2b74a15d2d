// Tests for HeroJobsTest (job 55): the integrator moves them there (imports as in that file, plus CraftingMenu and SuperSoldierArmor).
package com.melmelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmelix.serum.armor.SuperSoldierArmor;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class PartDTest {

    private static ServerPlayer p() {
        return Host.player();
    }

    @Test
    void job55_theSuperSoldierHelmetIsMadeAtACraftingTableFromItsPatternBySlotClicks() {
        BlockPos at = Host.standAt(-9420, -9150, 2);
        BlockPos table = at.offset(1, 0, 0);
        p().serverLevel().setBlock(table, Blocks.CRAFTING_TABLE.defaultBlockState(), 3);
        p().getInventory().setItem(9, new ItemStack(Items.LEATHER, 5));
        p().getInventory().setItem(10, new ItemStack(Items.BLUE_DYE));
        try {
            Host.useBlock(ItemStack.EMPTY, table);
            CraftingMenu menu = assertInstanceOf(CraftingMenu.class, p().containerMenu);
            // Menu slots: 0 the result, 1-9 the grid, 10 and 11 the inventory's slots 9 and 10. The pattern
            // "LBL", "L L" laid in the grid's lower two rows, leather placed one at a time by right clicks.
            menu.clicked(10, 0, ClickType.PICKUP, p());
            for (int cell : new int[] {4, 6, 7, 9}) menu.clicked(cell, 1, ClickType.PICKUP, p());
            menu.clicked(10, 0, ClickType.PICKUP, p());
            assertTrue(menu.getSlot(0).getItem().isEmpty(), "without the dye: " + menu.getSlot(0).getItem());
            menu.clicked(11, 0, ClickType.PICKUP, p());
            menu.clicked(5, 0, ClickType.PICKUP, p());
            menu.clicked(0, 0, ClickType.PICKUP, p());
            assertTrue(menu.getCarried().is(SuperSoldierArmor.HELMET.get()), "taken: " + menu.getCarried());
            for (int cell = 1; cell <= 9; cell++) assertTrue(menu.getSlot(cell).getItem().isEmpty(), "cell " + cell + " left");
            assertEquals(1, p().getInventory().getItem(9).getCount(), "leather left");
            assertTrue(p().getInventory().getItem(10).isEmpty(), "dye left");
        } finally {
            p().containerMenu.setCarried(ItemStack.EMPTY);
            p().closeContainer();
            p().getInventory().setItem(9, ItemStack.EMPTY);
            p().getInventory().setItem(10, ItemStack.EMPTY);
        }
    }
}
