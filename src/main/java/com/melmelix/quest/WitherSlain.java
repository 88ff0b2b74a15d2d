package com.melmelix.quest;

import com.melmelix.registry.ModAttachments;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Tracks whether a player has slain a Wither in survival. Creative kills are
 * counted separately so they can be subtracted from the kill statistic.
 */
@EventBusSubscriber(modid = "melmelix")
public final class WitherSlain {
    private WitherSlain() {}

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        if (!(e.getEntity() instanceof WitherBoss wither)) return;
        // Only the server side records credit, so a kill is not recorded twice.
        if (wither.level().isClientSide) return;

        if (e.getSource().getEntity() instanceof ServerPlayer killer) {
            // A creative killer gets no credit; the kill instead raises the creative count that
            // has() subtracts from the statistic.
            if (survival(killer)) killer.setData(ModAttachments.WITHER_SLAIN.get(), true);
            else killer.setData(ModAttachments.CREATIVE_WITHERS.get(),
                    killer.getData(ModAttachments.CREATIVE_WITHERS.get()) + 1);
        }
        // Survival players within 48 blocks share the credit.
        for (Player p : wither.level().players()) {
            // The killer is not excluded here, so a survival killer is also set again by this
            // loop; 48 is compared squared to avoid a square root.
            if (p instanceof ServerPlayer sp && survival(sp)
                    && sp.distanceToSqr(wither) < 48.0 * 48.0) {
                sp.setData(ModAttachments.WITHER_SLAIN.get(), true);
            }
        }
    }

    public static boolean has(ServerPlayer p) {
        // Once set, the flag is never cleared by this class, so later reads take this short path.
        if (p.getData(ModAttachments.WITHER_SLAIN.get())) return true;
        // More Wither kills in the statistic than recorded creative kills means
        // at least one survival kill; not trusted once a reset has happened.
        if (p.getStats().getValue(Stats.ENTITY_KILLED.get(EntityType.WITHER))
                > p.getData(ModAttachments.CREATIVE_WITHERS.get())
                && !resetSince(p)) {
            // Storing the derived result means later calls no longer depend on the statistic.
            p.setData(ModAttachments.WITHER_SLAIN.get(), true);
            return true;
        }
        return false;
    }

    public static boolean survival(ServerPlayer p) {
        return !p.isCreative() && !p.isSpectator();
    }

    private static boolean resetSince(ServerPlayer p) {
        // Any epoch above zero counts as a reset, so the statistic comparison stops granting
        // credit from then on.
        return p.getData(ModAttachments.ALL_EPOCH.get()) > 0;
    }
}
