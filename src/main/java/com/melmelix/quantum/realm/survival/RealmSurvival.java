/*
 * Static NeoForge event handlers plus one query. Right-clicking a bed in the realm records the
 * respawn point without sleeping. Hoe tilling of tagged blocks with air above yields farmland.
 * hasRealmHome reports whether a stored realm respawn still has a bed or a charged anchor behind
 * it.
 */
package com.melmelix.quantum.realm.survival;

import com.melmelix.quantum.realm.QuantumRealm;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RespawnAnchorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/** The survival layer's two player-facing rules: beds set your realm home, and hoes
 *  till the realm's soil into FARMLAND. */
@EventBusSubscriber(modid = "melmelix")
public final class RealmSurvival {
    private RealmSurvival() {}

    /**
     * Blocks in the melmelix:realm_tillable block tag.
     */
    public static final TagKey<Block> TILLABLE = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("melmelix", "realm_tillable"));

    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !QuantumRealm.isLevel(p.level())) {
            return;
        }
        // Sneaking with an item in hand falls through to normal handling, so the item can still be
        // used on the bed.
        if (p.isSecondaryUseActive() && !p.getMainHandItem().isEmpty()) {
            return;
        }
        BlockPos pos = event.getPos();
        BlockState s = p.level().getBlockState(pos);
        if (!(s.getBlock() instanceof BedBlock)) {
            return;
        }
        if (s.getValue(BedBlock.PART) != BedPart.HEAD) {
            // The foot half is redirected one block along FACING to the head, so the stored
            // position is always the head.
            pos = pos.relative(s.getValue(BedBlock.FACING));
        }
        // 16 is 4 blocks squared, measured to the bottom-centre of the head block.
        if (p.position().distanceToSqr(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5) > 16.0) {
            p.displayClientMessage(Component.translatable("block.minecraft.bed.too_far_away"), true);
        } else {
            // Set the realm respawn point without sleeping.
            p.setRespawnPosition(QuantumRealm.KEY, pos, p.getYRot(), false, false);
            p.displayClientMessage(Component.translatable("message.melmelix.realm_bed")
                    .withStyle(ChatFormatting.AQUA), true);
        }
        // Cancelled in both branches, so the vanilla bed interaction never runs on a realm bed,
        // even when too far away.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    @SubscribeEvent
    public static void onTill(BlockEvent.BlockToolModificationEvent event) {
        if (event.getItemAbility() != ItemAbilities.HOE_TILL || !event.getState().is(TILLABLE)) {
            return;
        }
        BlockPos above = event.getPos().above();
        // Farmland is produced only with air above; otherwise the event's outcome is left as it
        // was.
        if (event.getLevel().getBlockState(above).isAir()) {
            event.setFinalState(Blocks.FARMLAND.defaultBlockState());
        }
    }

    /** Whether the player's respawn point is in the realm and still backed by a bed
     *  or a charged respawn anchor. */
    public static boolean hasRealmHome(ServerPlayer p) {
        BlockPos at = p.getRespawnPosition();
        if (at == null || p.getRespawnDimension() != QuantumRealm.KEY) {
            return false;
        }
        ServerLevel level = QuantumRealm.level(p.server);
        if (level == null) {
            return false;
        }
        BlockState s = level.getBlockState(at);
        // && binds tighter than ||: any bed state counts, but an anchor counts only with charge
        // above 0.
        return s.getBlock() instanceof BedBlock
                || s.getBlock() instanceof RespawnAnchorBlock
                    && s.getValue(RespawnAnchorBlock.CHARGE) > 0;
    }
}
