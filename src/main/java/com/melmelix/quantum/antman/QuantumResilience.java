package com.melmelix.quantum.antman;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.quantum.belt.QuantumBelt;
import com.melmelix.quantum.resize.QuantumSize;
import com.melmelix.worthy.BossHarm;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Passive benefits while suited and resized: reduced incoming damage (more at giant scale),
 *  partly refunded exhaustion, and no fall damage below normal size. */
public final class QuantumResilience {
    /**
     * A multiplier, not a reduction: 0.75 means 25% less damage.
     */
    public static final float RESIST = 0.75f;          // damage multiplier while resized
    /**
     * The 2.5 boundary is inclusive, as the >= in onDamage shows.
     */
    public static final float GIANT_RESIST = 0.65f;    // damage multiplier at scale 2.5 and above
    public static final float HUNGER = 0.4f;           // 40% of gained exhaustion refunded

    private static final Map<UUID, Float> EXHAUSTION = new HashMap<>();

    private QuantumResilience() {}

    static void register() {
        NeoForge.EVENT_BUS.addListener(QuantumResilience::onDamage);
        NeoForge.EVENT_BUS.addListener(QuantumResilience::onFall);
        NeoForge.EVENT_BUS.addListener(QuantumResilience::onTick);
        NeoForge.EVENT_BUS.addListener(QuantumResilience::onLogout);
    }

    /** Is the passive active for this wearer right now? Only while noticeably resized,
     *  and never while the ability is locked. */
    public static boolean active(Player player) {
        if (player == null || !QuantumBelt.suited(player)
                || AntManMastery.locks(player, GemAbility.QUANTUM_RESILIENCE)) return false;
        float s = QuantumSize.scale(player);
        // The 0.9 to 1.1 band counts as normal size, so small drifts around 1 don't turn the
        // passive on.
        return s < 0.9f || s > 1.1f;
    }

    private static void onDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !active(player)) return;
        // Boss damage is checked after active(), so it is always left unchanged whatever the
        // wearer's size.
        if (BossHarm.is(event.getSource())) return;    // boss damage is not reduced
        float s = QuantumSize.scale(player);
        event.setNewDamage(event.getNewDamage() * (s >= 2.5f ? GIANT_RESIST : RESIST));
    }

    private static void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !active(player)) return;
        // Below normal size, falls do no damage.
        if (QuantumSize.scale(player) < 1.0f) event.setDamageMultiplier(0f);
    }

    /** Exhaustion is *added*; part of each tick's gain over the stored baseline is refunded,
     *  so the reduction follows activity. */
    private static void onTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        FoodData food = player.getFoodData();
        float now = food.getExhaustionLevel();
        // The baseline is saved every tick, even when inactive, so taking the suit back on refunds
        // nothing for exhaustion gained before that.
        Float was = EXHAUSTION.put(player.getUUID(), now);
        if (was == null || !active(player)) return; // baseline recorded, nothing refunded
        float gained = now - was;
        if (gained > 0f) {
            // Example: was 1.0, now 2.0 gives 1.6; 40% of the 1.0 gain is refunded. When
            // exhaustion wraps to a lower value the gain is negative and nothing is refunded.
            float refunded = Math.max(0f, now - gained * HUNGER);
            food.setExhaustion(refunded);
            // The refunded value becomes the baseline, so the next tick measures its gain from the
            // lowered level.
            EXHAUSTION.put(player.getUUID(), refunded);
        }
    }

    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        EXHAUSTION.remove(id);
        AntAllies.forget(id);
        // Logout also clears ant-ally and footfall state here; ShrunkLeap keeps its own forget and
        // is not called.
        GiantMan.forget(id);
    }
}
