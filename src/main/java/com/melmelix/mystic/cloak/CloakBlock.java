/*
 * Runs the server side of a cloak-fold shield and mirrors its pose to clients. A client request
 * goes through request, which stores the raise time in BLOCKING and broadcasts a pose; a per-tick
 * check drops the fold once can stops holding. The incoming-damage handler cuts hits landing
 * inside the front arc, pushes nearby attackers back, and on a heavy or axe hit drops the fold and
 * sets a cooldown in DISABLED. Tracking and logout handlers keep watchers and both maps in step.
 */
package com.melmelix.mystic.cloak;

import com.melmelix.mystic.Mystic;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The cloak shield: holding right click with an empty main hand (or an item without a use of its own)
 * raises a fold of the cloth as a shield, only with the Sling Ring worn and not in Casting Stance.
 * It guards the arc in front: blocked hits lose most of their damage and the attacker is pushed back;
 * a heavy hit or an axe throws the fold down for a while. Client pose state travels over a custom payload.
 */
@EventBusSubscriber(modid = "melmelix")
public final class CloakBlock {
    private CloakBlock() {}

    /**
     * Pose codes sent in the Block payload: STRUCK marks a hit taken with the fold kept up, BROKEN
     * a hit that threw it down.
     */
    public static final int DOWN = 0, UP = 1, STRUCK = 2, BROKEN = 3;

    /**
     * Server side: UUID to the game time the fold went up; a present key means raised.
     */
    private static final Map<UUID, Long> BLOCKING = new ConcurrentHashMap<>();
    /**
     * Server side: UUID to the game time from which raising is allowed again; a past time no
     * longer blocks anything.
     */
    private static final Map<UUID, Long> DISABLED = new ConcurrentHashMap<>();
    /**
     * Client mirror keyed by network entity id; only raised entities are stored.
     */
    private static final Map<Integer, Boolean> CLIENT = new ConcurrentHashMap<>();

    public static boolean blocking(Player player) {
        // Picks the client mirror or the server map by the level's side, so the call works on
        // both.
        return player.level().isClientSide ? CLIENT.containsKey(player.getId()) : BLOCKING.containsKey(player.getUUID());
    }

    public static void clientState(int entity, boolean up) {
        if (up) CLIENT.put(entity, true); else CLIENT.remove(entity);
    }

    public static void clientClear() { CLIENT.clear(); }

    static boolean can(ServerPlayer player) {
        // Every condition must hold. A player with no DISABLED entry reads 0 and passes; with a
        // cooldown ending at tick 1060 this fails through tick 1059 and passes from 1060.
        return CloakConfig.block() && Mystic.flightAllowed(player) && !Mystic.stance(player)
                && !CloakSentry.detached(player)
                && !player.isUsingItem() && !player.isSpectator() && !player.isSleeping()
                && !CloakEscape.escaping(player)
                && DISABLED.getOrDefault(player.getUUID(), 0L) <= player.level().getGameTime();
    }

    /** Request from the client to raise or lower the fold. */
    static void request(ServerPlayer player, boolean up) {
        // A second raise is ignored so the raise time and sound aren't reset. A refused raise
        // still broadcasts DOWN even with nothing stored.
        boolean on = BLOCKING.containsKey(player.getUUID());
        if (up && can(player)) {
            if (!on) {
                BLOCKING.put(player.getUUID(), player.level().getGameTime());
                broadcast(player, UP);
                player.level().playSound(null, player.getX(), player.getY() + 1, player.getZ(),
                        SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 0.6f, 1.3f);
            }
        } else if (on || up) {
            BLOCKING.remove(player.getUUID());
            broadcast(player, DOWN);
        }
    }

    static void stop(ServerPlayer player) {
        if (BLOCKING.remove(player.getUUID()) != null) broadcast(player, DOWN);
    }

    private static void broadcast(ServerPlayer player, int state) {
        if (player.connection != null)
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new CloakNet.Block(player.getId(), state));
    }

    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Post event) {
        // Drops a raised fold as soon as any can condition fails, such as entering Casting Stance
        // or starting to use an item.
        if (event.getEntity() instanceof ServerPlayer player
                && BLOCKING.containsKey(player.getUUID()) && !can(player)) {
            stop(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.isCanceled()) return;
        Long since = BLOCKING.get(player.getUUID());
        DamageSource source = event.getSource();
        // A fold raised at tick 500 starts guarding at tick 502; damage tagged to bypass shields
        // or invulnerability always goes through.
        if (since == null || player.level().getGameTime() - since < 2
                || source.is(DamageTypeTags.BYPASSES_SHIELD)
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;

        // Damage with no source position can't be placed in the arc, so it is taken in full.
        Vec3 pos = source.getSourcePosition();
        if (pos == null) return;
        // Both vectors are flattened to the horizontal plane; near-zero ones are skipped because
        // they can't be normalized.
        Vec3 to = new Vec3(pos.x - player.getX(), 0, pos.z - player.getZ());
        Vec3 look = new Vec3(player.getLookAngle().x, 0, player.getLookAngle().z);
        if (to.lengthSqr() < 1.0E-4 || look.lengthSqr() < 1.0E-4) return;
        // With the default 150 degree arc the half angle is 75 degrees, cosine about 0.26: an
        // attacker 60 degrees off the look (dot 0.5) is blocked, one at 90 degrees (dot 0) is not.
        double dot = to.normalize().dot(look.normalize());
        if (dot < Math.cos(Math.toRadians(CloakConfig.blockArc() * 0.5))) return; // outside the guarded arc

        float dealt = event.getAmount();
        // Default reduction 0.85 turns 10 damage into 1.5.
        event.setAmount((float) (dealt * (1 - CloakConfig.blockReduction())));

        Entity direct = source.getDirectEntity();
        boolean axe = direct instanceof LivingEntity le && le.getMainHandItem().getItem() instanceof AxeItem;
        // Only living direct attackers within 5 blocks are pushed; the attacker-to-player vector
        // makes vanilla knockback push them away.
        if (direct instanceof LivingEntity le && le.distanceToSqr(player) < 25 && CloakConfig.blockKnockback() > 0) {
            le.knockback(CloakConfig.blockKnockback(), player.getX() - le.getX(), player.getZ() - le.getZ());
        }

        // The test uses damage before reduction: with threshold 10, a 12 damage hit is cut to 1.8
        // yet still breaks the fold. Removing the entry here rather than through stop sends BROKEN
        // instead of DOWN.
        if (dealt >= CloakConfig.blockHeavy() || axe) {
            BLOCKING.remove(player.getUUID());
            DISABLED.put(player.getUUID(), player.level().getGameTime() + CloakConfig.blockHeavyCooldown());
            broadcast(player, BROKEN);
            player.level().playSound(null, player.getX(), player.getY() + 1, player.getZ(),
                    SoundEvents.PHANTOM_FLAP, SoundSource.PLAYERS, 1.0f, 0.5f);
            player.level().playSound(null, player.getX(), player.getY() + 1, player.getZ(),
                    SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.PLAYERS, 0.8f, 0.8f);
        } else {
            broadcast(player, STRUCK);
            player.level().playSound(null, player.getX(), player.getY() + 1, player.getZ(),
                    SoundEvents.WOOL_HIT, SoundSource.PLAYERS, 1.0f, 0.8f);
            player.level().playSound(null, player.getX(), player.getY() + 1, player.getZ(),
                    SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS, 0.7f, 1.4f);
        }
    }

    @SubscribeEvent
    public static void onTrack(PlayerEvent.StartTracking event) {
        // A new watcher missed earlier broadcasts, so it gets the target's current pose at once.
        if (event.getTarget() instanceof ServerPlayer target && event.getEntity() instanceof ServerPlayer watcher
                && watcher.connection != null) {
            PacketDistributor.sendToPlayer(watcher, new CloakNet.Block(target.getId(),
                    BLOCKING.containsKey(target.getUUID()) ? UP : DOWN));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clearing both maps keeps a raised fold or cooldown from carrying over a relog.
        BLOCKING.remove(event.getEntity().getUUID());
        DISABLED.remove(event.getEntity().getUUID());
    }
}
