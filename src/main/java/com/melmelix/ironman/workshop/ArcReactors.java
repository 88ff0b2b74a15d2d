package com.melmelix.ironman.workshop;

import com.melmelix.accessory.CoreSlot;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Worn arc-reactor life: a palladium core loses one durability point every
 *  {@link #SECONDS_PER_POINT} seconds worn until it is spent. Advanced cores never drain. */
public final class ArcReactors {
    public static final int PALLADIUM_LIFE = 1728;
    /** Seconds worn per durability point lost. */
    public static final int SECONDS_PER_POINT = 20;
    /**
     * Seconds of wear counted toward the next point, keyed by player UUID; concurrent because
     * drain may run from several player ticks.
     */
    private static final Map<UUID, Integer> SECONDS = new ConcurrentHashMap<>();

    private ArcReactors() {}

    /** The reactor in the player's core slot, or EMPTY. Server-side a closed slot
     *  counts as empty. */
    public static ItemStack worn(Player player) {
        ItemStack slot = CoreSlot.get(player);
        if (slot.getItem() instanceof ArcReactorItem
                && (player.level().isClientSide || !CoreSlot.closed(player))) return slot;
        return ItemStack.EMPTY;
    }

    /** A reactor with life left (Advanced = infinite). */
    public static boolean charged(ItemStack core) {
        if (!(core.getItem() instanceof ArcReactorItem)) return false;
        if (core.getItem() instanceof AdvancedArcReactorItem) return true;
        // A palladium core without durability counts as never running out.
        if (!core.isDamageableItem()) return true;
        return core.getDamageValue() < core.getMaxDamage();
    }

    /** A reactor whose life ran out. */
    public static boolean spent(ItemStack core) {
        return core.getItem() instanceof ArcReactorItem && !charged(core);
    }

    /** The player wears a charged reactor. */
    public static boolean powered(Player player) {
        return player != null && charged(worn(player));
    }

    /** The player wears an advanced reactor. */
    public static boolean advanced(Player player) {
        return player != null && worn(player).getItem() instanceof AdvancedArcReactorItem;
    }

    /** Counts one second of wear; every {@link #SECONDS_PER_POINT} counts the worn
     *  reactor loses one point (advanced ones are never counted). */
    public static void drain(Player player) {
        // Server players only, so client ticks never count wear.
        if (!(player instanceof net.minecraft.server.level.ServerPlayer sp)) return;
        ItemStack core = worn(sp);
        if (core.isEmpty() || core.getItem() instanceof AdvancedArcReactorItem) return;
        if (!core.isDamageableItem() || !charged(core)) return;
        // The counter is per player, not per item: swapping reactors keeps the seconds already
        // counted, and it is never cleared on logout.
        int seconds = SECONDS.merge(sp.getUUID(), 1, Integer::sum);
        // Example: at 20 seconds per point a fresh palladium core lasts 1728 × 20 = 34560 seconds
        // worn, 9.6 hours.
        if (seconds < SECONDS_PER_POINT) return;
        SECONDS.put(sp.getUUID(), 0);
        // Clamped so the damage never passes the maximum; reaching it is what makes the core
        // spent.
        core.setDamageValue(Math.min(core.getMaxDamage(), core.getDamageValue() + 1));
        // Only the tick that spends the core gets here, since an uncharged core returns early
        // above.
        if (!charged(core)) {
            sp.level().playSound(null, sp.getX(), sp.getY() + 1.2, sp.getZ(),
                    net.minecraft.sounds.SoundEvents.BEACON_DEACTIVATE,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 0.6F);
            sp.displayClientMessage(net.minecraft.network.chat.Component
                    .translatable("message.melmelix.arc_reactor.spent")
                    .withStyle(net.minecraft.ChatFormatting.RED), true);
        }
    }
}
