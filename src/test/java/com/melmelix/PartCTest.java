package com.melmelix;

// Destined for HeroJobsTest (job 43): the test below is written as it would stand there; the integrator moves it in.

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.melmelix.ability.submenu.SubMenus;
import com.melmelix.accessory.CoreSlot;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.network.SubMenuActionPayload;
import com.melmelix.network.UseAbilityPayload;
import com.melmelix.rider.Rider;
import com.melmelix.rider.RiderRegistry;
import com.melmelix.rider.tools.HellTools;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PartCTest {

    private static ServerPlayer p() {
        return Host.player();
    }

    @AfterEach
    void reset() {
        p().stopUsingItem();
        p().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        CoreSlot.set(p(), ItemStack.EMPTY);
        p().setGameMode(GameType.SURVIVAL);
        p().setHealth(p().getMaxHealth());
    }

    @Test
    void job43_theHamaxeSmeltsTheStoneItBreaksIntoSmoothStone() {
        BlockPos at = Host.standAt(-15800, -9000, 3);
        p().setGameMode(GameType.SURVIVAL);
        ItemStack contract = Host.use(new ItemStack(RiderRegistry.UNSIGNED_CONTRACT.get()));
        Host.use(contract);
        assertTrue(Rider.contractWorn(p()), "the contract is worn");
        Host.run("melmelix mastery rider master");
        try {
            PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.FLAME_ON.ordinal()));
            Host.tick(40);
            PacketDistributor.sendToServer(new SubMenuActionPayload(GemAbility.MANIFEST_CHAIN.ordinal(), SubMenus.SELECT, HellTools.HAMAXE, "hamaxe"));
            PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.MANIFEST_CHAIN.ordinal()));
            Host.tick(HellTools.FORGE_TICKS + 1);
            assertTrue(HellTools.isHamaxe(p().getMainHandItem()), "the hamaxe in hand: " + p().getMainHandItem());
            List<BlockPos> stone = List.of(at.offset(0, 0, 2), at.offset(1, 0, 2));
            for (BlockPos pos : stone) p().serverLevel().setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
            for (BlockPos pos : stone) assertTrue(Host.breakBlock(pos), "broke " + pos);
            List<ItemEntity> drops = p().serverLevel().getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(4), Entity::isAlive);
            assertEquals(2, drops.stream().filter(e -> e.getItem().is(Items.SMOOTH_STONE)).mapToInt(e -> e.getItem().getCount()).sum(),
                    "smooth stone dropped: " + drops.stream().map(ItemEntity::getItem).toList());
            drops.forEach(Entity::discard);
        } finally {
            Rider.setFlameOn(p(), false, false);
            Host.run("melmelix mastery rider set 0");
            Host.tick(2);
        }
    }
}
