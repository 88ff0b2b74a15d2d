// To be moved into StonesJobsTest (its imports, the test below).
package com.melmelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.melmelix.registry.ModComponents;
import com.melmelix.registry.ModItems;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class PartBTest {

    private static ServerPlayer p() {
        return Host.player();
    }

    @Test
    void job05_aBoundGauntletStaysThroughTheDropKeyAndAThrowClickOnItsSlotWhileAThrowClickOnASticksSlotThrowsOne() {
        Host.standAt(-9500, -9600, 1);
        ItemStack gauntlet = new ItemStack(ModItems.GAUNTLET.get());
        gauntlet.set(ModComponents.BOUND.get(), true);
        p().setItemInHand(InteractionHand.MAIN_HAND, gauntlet);
        AbstractContainerMenu inv = p().inventoryMenu;
        int stick = p().getInventory().getFreeSlot();
        AABB around = p().getBoundingBox().inflate(4.0);
        try {
            p().drop(false);
            inv.clicked(36 + p().getInventory().selected, 0, ClickType.THROW, p());
            assertTrue(p().getMainHandItem().is(ModItems.GAUNTLET.get()), "the gauntlet went: " + p().getMainHandItem());
            assertTrue(p().serverLevel().getEntitiesOfClass(ItemEntity.class, around).isEmpty(), "an item was thrown");
            p().getInventory().setItem(stick, new ItemStack(Items.STICK, 2));
            inv.clicked(stick < 9 ? 36 + stick : stick, 0, ClickType.THROW, p());
            assertEquals(1, p().getInventory().getItem(stick).getCount());
            List<ItemEntity> thrown = p().serverLevel().getEntitiesOfClass(ItemEntity.class, around);
            assertEquals(1, thrown.size());
            assertTrue(thrown.getFirst().getItem().is(Items.STICK) && thrown.getFirst().getItem().getCount() == 1);
            assertSame(p(), thrown.getFirst().getOwner());
        } finally {
            p().serverLevel().getEntitiesOfClass(ItemEntity.class, around).forEach(ItemEntity::discard);
            p().getInventory().setItem(stick, ItemStack.EMPTY);
            p().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }
}
