package com.melmelix.quest;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.stone.space.PocketRelics;
import com.melmelix.gauntlet.CreativeGauntletItem;
import com.melmelix.gauntlet.GauntletItem;
import com.melmelix.gauntlet.GemType;
import com.melmelix.registry.ModItems;
import com.melmelix.reset.OldUniverse;
import com.melmelix.stones.StoneClaims;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Whether a player knows of the Gauntlet. The knowledge is learned once a
 * Mind Stone has been obtained (held, carried, pocketed, or its advancement
 * done) or the Mind Stone claim is recorded. Creative and spectator players
 * are never swept up.
 */
@EventBusSubscriber(modid = "melmelix")
public final class GauntletKnowledge {

    /**
     * The persistent sub-tag whose contents are kept through death and respawn.
     */
    private static final String PERSISTED = "PlayerPersisted";
    public static final String KNOWN = "melmelix_gauntlet_known";

    private GauntletKnowledge() {
    }

    /** Has the player already learned of the Gauntlet. */
    public static boolean knows(ServerPlayer player) {
        // Only reads the flag; knowsNow also runs the sweep.
        return learned(player);
    }

    /**
     * Run the sweep first, then read the result: a survival player holding
     * a Mind Stone learns on the spot.
     */
    public static boolean knowsNow(ServerPlayer player) {
        if (knows(player)) {
            return true;
        }
        // Same creative and spectator rule as the tick, so those players never learn through this
        // path either.
        if (!player.isCreative() && !player.isSpectator()
                && (obtainedMindStone(player) || StoneClaims.recorded(player, Milestones.Artifact.MIND))) {
            learn(player);
        }
        // Read again rather than returning true, since learn sets the flag.
        return learned(player);
    }

    public static boolean learned(ServerPlayer player) {
        // A missing tag or key reads as false.
        return player.getPersistentData().getCompound(PERSISTED).getBoolean(KNOWN);
    }

    /** Learn it once, announced with a message, sounds and particles. */
    public static void learn(ServerPlayer player) {
        // Guards the announcement so it plays at most once per player.
        if (learned(player)) {
            return;
        }
        // getCompound can hand back a fresh tag when none is stored, so the tag is put back to
        // make sure the flag is kept.
        CompoundTag persisted = player.getPersistentData().getCompound(PERSISTED);
        persisted.putBoolean(KNOWN, true);
        player.getPersistentData().put(PERSISTED, persisted);

        Component gauntlet = new ItemStack(ModItems.GAUNTLET.get()).getHoverName().copy()
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
        player.sendSystemMessage(Component.translatable("message.melmelix.gauntlet_known", gauntlet)
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        player.playNotifySound(SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.9F, 0.6F);
        player.playNotifySound(SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0F, 0.8F);
        player.serverLevel().sendParticles(ParticleTypes.ENCHANT, player.getX(), player.getY() + 1.6, player.getZ(),
                40, 0.5, 0.5, 0.5, 0.6);
    }

    /** The Mind Stone loose, or socketed in a non-creative gauntlet. */
    private static boolean mindStone(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        if (stack.is(ModItems.MIND_STONE.get())) {
            // An old-universe Mind Stone does not count.
            return !OldUniverse.is(stack);
        }
        // A gauntlet counts only when it is not creative and has the Mind gem socketed.
        return stack.getItem() instanceof GauntletItem && !CreativeGauntletItem.is(stack)
                && OldUniverse.socketed(stack, GemType.MIND);
    }

    /** Has the player got a Mind Stone, or the Mind Stone advancement? */
    private static boolean obtainedMindStone(ServerPlayer player) {
        Inventory inv = player.getInventory();
        // Checks every slot of the inventory container, hotbar through armour and offhand.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (mindStone(inv.getItem(i))) {
                return true;
            }
        }
        // A stone held on the cursor while a screen is open still counts.
        if (mindStone(player.containerMenu.getCarried())) {
            return true;
        }
        for (ItemStack pocketed : PocketRelics.of(player)) {
            if (mindStone(pocketed)) {
                return true;
            }
        }
        AdvancementHolder adv = player.server.getAdvancements().get(MelmeLixMod.id("stone_mind"));
        // The advancement counts only when the server has it and OldUniverse.advancementsCount
        // allows it for this player.
        return adv != null && OldUniverse.advancementsCount(player)
                && player.getAdvancements().getOrStartProgress(adv).isDone();
    }

    /** Cheap periodic sweep, once a second. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Client-side ticks are skipped; the flag lives on the server player.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Once a second, offset to tick 11; a player who already knows costs just a flag read.
        if (player.tickCount % 20 != 11 || player.isCreative() || player.isSpectator() || learned(player)) {
            return;
        }
        // A recorded Mind claim teaches it even with no stone on hand.
        if (obtainedMindStone(player) || StoneClaims.recorded(player, Milestones.Artifact.MIND)) {
            learn(player);
        }
    }
}
