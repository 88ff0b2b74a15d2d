package com.melmelix.rider;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.rider.chain.ChainConfig;
import com.melmelix.rider.moves.RiderMastery;
import com.melmelix.rider.moves.RiderMovesConfig;
import com.melmelix.rider.moves.RiderStatus;
import com.melmelix.rider.moves.RiderUnlocks;
import com.melmelix.rider.moves.Soulfire;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The Ghost Rider's melee - a hellfire punch: an unarmed, flame-on, contract-worn
 * swing does mastery-scaled damage and the target burns. The swing is armed on the
 * attack and lands only on a matching hit in the same tick - one strike per swing.
 */
@EventBusSubscriber(modid = "melmelix")
public final class RiderCombat {

    /**
     * Each entry holds the game tick of the swing and the target entity id, so a punch lands only
     * on that target in that same tick.
     */
    private static final Map<UUID, long[]> SWING = new ConcurrentHashMap<>();

    /** The burn a punch applies to its target; replaceable at runtime. */
    @FunctionalInterface
    public interface BurnHook { void burn(ServerPlayer attacker, LivingEntity target); }

    /** Default = one Soulfire stack plus the configured fire seconds; never null. */
    public static volatile BurnHook burnHook = (attacker, target) -> {
        Soulfire.add(target, attacker, 1, false);
        int fire = ChainConfig.get(ChainConfig.PUNCH_FIRE_SECONDS, 0);
        // The burn never shortens an existing fire: 100 fire ticks left (5 s) against a configured
        // 3 s keeps 5 s.
        if (fire > 0) target.igniteForSeconds(Math.max(target.getRemainingFireTicks() / 20, fire));
    };

    private RiderCombat() {}

    /** Punch damage at the current mastery (identical to {@link #masteryPunch}). */
    public static float punchDamage(Player player) {
        return masteryPunch(player);
    }

    // punch damage lerped between the configured low and top values by mastery
    public static float masteryPunch(Player player) {
        double lo = ChainConfig.get(
                ChainConfig.PUNCH_DAMAGE, 32.0);
        double hi = ChainConfig.get(
                ChainConfig.PUNCH_TOP_DAMAGE, 75.0);
        float k = Mth.clamp(RiderMastery.mastery(player), 0f, 1f);
        return (float) Mth.lerp(k, lo, hi);
    }

    /** Punching is unarmed, flame-on, contract-worn, and not spectating. */
    public static boolean punching(Player player) {
        return Rider.isFlameOn(player) && Rider.contractWorn(player)
                && player.getMainHandItem().isEmpty()
                && !player.isSpectator();
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onAttack(AttackEntityEvent event) {
        // This runs at LOW priority, so other handlers can cancel the attack before a swing is
        // armed.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer p) || !punching(p)) return;
        SWING.put(p.getUUID(), new long[]{ p.serverLevel().getGameTime(), event.getTarget().getId() });
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        DamageSource src = event.getSource();
        if (!(src.getEntity() instanceof ServerPlayer p) || src.getDirectEntity() != p
                || !src.is(DamageTypes.PLAYER_ATTACK) || event.isCanceled()) return;
        LivingEntity victim = event.getEntity();
        long[] swing = SWING.get(p.getUUID());
        // A stale swing from an earlier tick, a different victim, or a player who stopped punching
        // falls through to the normal hit.
        if (swing == null || swing[0] != p.serverLevel().getGameTime()
                || swing[1] != victim.getId() || !punching(p)) return;
        SWING.remove(p.getUUID()); // exactly one strike per swing
        // The base is floored at 1 to avoid dividing by zero below.
        double base = Math.max(1.0, p.getAttributeValue(Attributes.ATTACK_DAMAGE));
        float punch = punchDamage(p);
        if (RiderStatus.active(p, 1)) // Spirit-Unleashed fist hits
            punch *= RiderUnlocks.scaleMultiplier(p,
                    GemAbility.SPIRIT_UNLEASHED, RiderMovesConfig.get(
                            RiderMovesConfig.SPIRIT_MELEE_MULT));
        // replace the base attack damage with base + punch, keeping the event's scaling
        event.setAmount((float) (event.getAmount() * (base + punch - 1.0) / base));
        // Fire-immune victims get neither the Soulfire stack nor the fire.
        if (!victim.fireImmune()) burnHook.burn(p, victim);
        ServerLevel level = p.serverLevel();
        Vec3 c = victim.position().add(0.0, victim.getBbHeight() * 0.6, 0.0);
        // flame licks plus a lava spark at the hit
        level.sendParticles(ParticleTypes.FLAME, c.x, c.y, c.z, 8, 0.2, 0.25, 0.2, 0.04);
        level.sendParticles(ParticleTypes.LAVA, c.x, c.y, c.z, 1, 0.1, 0.1, 0.1, 0);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removing the entry on logout keeps the map from holding swings for players who have
        // left.
        SWING.remove(event.getEntity().getUUID());
    }
}
