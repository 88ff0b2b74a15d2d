package com.melmelix.sanctum;

import com.melmelix.flight.Flight;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * The knockout state machine. Getting knocked out drops a player out of
 * their body: they float weightless and cannot deal or take damage, while
 * an AstralBodyEntity stands in their place and passes hits on to them.
 * When the time runs out they are put back in their body.
 *
 * Anything that must treat an astral player differently asks isAstral().
 */
@EventBusSubscriber(modid = "melmelix")
public final class Astral {
    private Astral() {}

    /** ~5 seconds out before returning to the body. */
    public static final int TICKS = 100;
    /**
     * This is the distance in blocks from the body beyond which the ghost is pulled back.
     */
    private static final double TETHER = 14.0;

    private record Out(ServerLevel level, UUID body, long until) {}

    /**
     * The map is keyed by player UUID; a present key is what makes a player astral.
     */
    private static final Map<UUID, Out> OUT = new ConcurrentHashMap<>();

    public static boolean isAstral(Player p) {
        return OUT.containsKey(p.getUUID());
    }

    /** Re-fetch the body each call — a body that is gone reads as null. */
    public static LivingEntity body(Player p) {
        Out o = OUT.get(p.getUUID());
        return o != null && o.level().getEntity(o.body()) instanceof LivingEntity l ? l : null;
    }

    public static void knockOut(ServerPlayer p, Entity by) {
        // This guard prevents a second body from being spawned for a player who is already out.
        if (isAstral(p) || !p.isAlive()) return;
        ServerLevel level = p.serverLevel();
        Flight.stop(p);
        AstralBodyEntity body = AstralBodyEntity.of(p);
        level.addFreshEntity(body);
        // The state is stored before velocity is set, so onHurt already treats the player as
        // astral during the throw.
        OUT.put(p.getUUID(), new Out(level, body.getUUID(), level.getGameTime() + TICKS));
        p.setNoGravity(true);

        // the throw: knocked away from the attacker, then left to drift
        Vec3 away = p.position().subtract(by.position()).multiply(1, 0, 1);
        // If the attacker stands on the player, there is no horizontal direction, so the player is
        // thrown backwards from their look instead.
        away = away.lengthSqr() < 1.0E-4 ? p.getLookAngle().scale(-1.0) : away.normalize();
        p.setDeltaMovement(away.x * 1.3, 0.25, away.z * 1.3);
        p.hurtMarked = true;

        level.sendParticles(new DustParticleOptions(
                        new Vector3f(1f, 0.85f, 0.5f), 1.5f),
                p.getX(), p.getY() + 1.0, p.getZ(), 40, 0.4, 0.8, 0.4, 0.05);
        level.playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.HOSTILE, 2f, 0.6f);
        level.playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.HOSTILE, 2f, 0.6f);

        p.displayClientMessage(Component.translatable("message.melmelix.sanctum.astral")
                .withStyle(ChatFormatting.GOLD), true);
    }

    /** Back into the body; does nothing if the player isn't astral. */
    public static void end(ServerPlayer p) {
        // The entry is removed first, so isAstral is false during the teleport, and a second call
        // returns at once.
        Out o = OUT.remove(p.getUUID());
        if (o == null) return;
        p.setNoGravity(false);
        Entity body = o.level().getEntity(o.body());
        if (body != null) {
            // Cross-dimension teleporting is skipped; the body is still discarded.
            if (p.level() == o.level()) {
                p.teleportTo(o.level(), body.getX(), body.getY(), body.getZ(),
                        Set.of(), p.getYRot(), p.getXRot());
            }
            body.discard();
        }
        p.setDeltaMovement(Vec3.ZERO);
        p.fallDistance = 0f;

        o.level().sendParticles(ParticleTypes.END_ROD,
                p.getX(), p.getY() + 1.0, p.getZ(), 20, 0.3, 0.7, 0.3, 0.02);
        o.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1.5f, 1.4f);
    }

    /** Ends every astral state in the given level; bodies of offline players are removed. */
    public static void endAll(ServerLevel level) {
        // The keys are copied because end() removes entries during the loop.
        for (UUID id : new ArrayList<>(OUT.keySet())) {
            Out o = OUT.get(id);
            if (o == null || o.level() != level) continue;
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            if (p != null) end(p);
            else {
                OUT.remove(id);
                Entity body = level.getEntity(o.body());
                if (body != null) body.discard();
            }
        }
    }

    // ── while out, damage dealt to the body is passed on to its owner ──
    private static boolean forwarding;

    /**
     * Passes damage dealt to the body on to its owner; while this runs,
     * onHurt does not cancel it. A body whose owner isn't online is
     * discarded and takes no damage.
     */
    static boolean bodyHit(AstralBodyEntity body, DamageSource source, float amount) {
        UUID owner = body.owner();
        ServerPlayer p = owner == null ? null
                : ((ServerLevel) body.level()).getServer().getPlayerList().getPlayer(owner);
        if (p == null) {
            body.discard();
            return false;
        }
        // The flag is reset in finally so that an exception cannot leave onHurt permanently
        // letting damage through.
        forwarding = true;
        try {
            p.invulnerableTime = 0;
            return p.hurt(source, amount);
        } finally {
            forwarding = false;
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (OUT.isEmpty()) return;
        for (UUID id : new ArrayList<>(OUT.keySet())) {
            Out o = OUT.get(id);
            ServerPlayer p = event.getServer().getPlayerList().getPlayer(id);
            Entity body = o == null ? null : o.level().getEntity(o.body());

            if (p != null && body != null && p.isAlive()) {
                // The state ends on timeout, or if the player has changed dimension away from the
                // body.
                if (o.level().getGameTime() >= o.until() || p.level() != o.level()) {
                    end(p);
                    continue;
                }
                // drift freely near your body, with only enough tether to
                // keep the ghost from wandering off
                p.fallDistance = 0f;
                // Drift is damped by 8% per tick; past the tether, velocity is replaced with a 0.4
                // pull back towards the body.
                p.setDeltaMovement(p.getDeltaMovement().scale(0.92));
                Vec3 to = body.position().subtract(p.position());
                if (to.length() > TETHER) {
                    p.setDeltaMovement(to.normalize().scale(0.4));
                    p.hurtMarked = true;
                }
                if (o.level().getGameTime() % 3 == 0) {
                    o.level().sendParticles(new DustParticleOptions(
                                    new Vector3f(1f, 0.9f, 0.6f), 0.8f),
                            p.getX(), p.getY() + 1.0, p.getZ(), 2, 0.3, 0.6, 0.3, 0);
                }
                continue;
            }

            // body gone, player gone or dead: drop the state
            if (o != null) { OUT.remove(id); if (body != null) body.discard(); }
            if (p != null) p.setNoGravity(false);
        }
    }

    /** You cannot be hurt out of a body. */
    @SubscribeEvent
    public static void onHurt(LivingIncomingDamageEvent event) {
        // Skipping here lets damage that bodyHit forwards reach the owner.
        if (forwarding || OUT.isEmpty()) return;
        if (event.getEntity() instanceof Player p && isAstral(p)) {
            // damage that bypasses invulnerability still applies
            if (!event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
                event.setCanceled(true);
            }
            return;
        }
        // and you cannot harm out of one either
        if (event.getSource().getEntity() instanceof Player p && isAstral(p)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (isAstral(event.getEntity())) event.setCanceled(true);
    }

    /** A player who logs out is returned to their body at once. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) end(p);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        OUT.clear();
    }
}
