package com.melmelix.storm;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.ability.stone.reality.RealityFx;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.registry.ModSounds;
import com.melmelix.storm.charge.ChargeFxPayload;
import com.melmelix.storm.charge.StormCharge;
import com.melmelix.storm.charge.ThunderMoves;
import com.melmelix.storm.charge.ThunderTier;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * LIGHTNING FIST
 *
 *  Pressed while holding Mjolnir, the ability arms the hammer. The next melee hit on a living target commits
 *  the strike, which lands once the fuse has run out: a bolt and burst on the target, or, if the target was
 *  blocking, a directional shockwave from the point of contact.
 *
 *  Below the overcharge tier, arming spends storm charge; standing down before the strike refunds it.
 */
@EventBusSubscriber(modid = "melmelix")
public final class LightningFist {

    public static final int COOLDOWN = 200;
    // ticks between committing the strike and it landing
    public static final int FUSE = 2;

    public static final float DAMAGE = 12.0f;
    public static final float BURST_DAMAGE = 6.0f;
    public static final float WAVE_DAMAGE = 6.0f;
    public static final double BURST_RADIUS = 4.2;        // the burst's outer edge; damage falls off toward here
    public static final double WAVE_RANGE = 13.0;         // reach of the shockwave cone
    public static final double WAVE_HALF_ANGLE = 50.0;    // half-angle of the shockwave cone, in degrees
    public static final double WAVE_PUSH = 2.8;           // knockback on the blocker

    // stun ticks on the struck target; STUN_MAX at full tier
    public static final int STUN = 10;
    public static final int STUN_MAX = 16;
    // full tier chains arcs to nearby foes, each stunned for STUN_CHAIN ticks
    public static final int STUN_CHAIN = 6;
    public static final int CHAIN_MAX = 10;               // hard cap on foes linked
    public static final double CHAIN_RADIUS = 10.0;       // how far the jolt reaches to find a link
    public static final float CHAIN_DAMAGE = 4.0f;        // each link bites less than the strike

    private static final Set<UUID> ON = new HashSet<>();
    private static final Map<UUID, ThunderTier> BOOST = new HashMap<>();
    private static final Set<UUID> PAID = new HashSet<>();   // arming cost charge; refunded on stand-down

    private static final class Pending {
        final ServerLevel level;
        final int target;
        final boolean shield;
        final Vec3 dir;            // horizontal look direction, captured when the strike was committed
        final ThunderTier tier;
        final float boost;
        int fuse = FUSE;
        Pending(ServerLevel level, int target, boolean shield, Vec3 dir, ThunderTier tier) {
            this.level = level; this.target = target; this.shield = shield; this.dir = dir;
            this.tier = tier; this.boost = tier.damage;
        }
    }
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    private LightningFist() {}

    /** Registers the ability handler. */
    public static void register() {
        ServerAbilities.register(GemAbility.LIGHTNING_FIST, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                UUID id = player.getUUID();
                // While a strike is pending, pressing again neither disarms nor rearms it.
                if (PENDING.containsKey(id)) return false;       // already committed — let the windup run out
                // Pressing while armed disarms, refunding any paid charge, and reports false so no
                // cooldown is started.
                if (ON.remove(id)) {
                    standDown(player);
                    player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                            SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.6f, 1.8f);
                    return false;
                }
                if (!ServerAbilities.isReady(player, GemAbility.LIGHTNING_FIST)) return false;
                // Arming needs Mjolnir in hand; below the overcharge tier the storm charge pays for it.
                if (StormArts.holds(player, Weapon.MJOLNIR)) {
                    ThunderTier tier = ThunderTier.of(player);
                    if (!tier.over()) {
                        // A null result means the 15 charge could not be paid. Nothing is armed
                        // and PAID stays clear, so no refund can be owed.
                        if (StormCharge.pay(player, 15) == null) return false;
                        PAID.add(id);
                    }
                    // tier snapshotted now — later changes don't affect an armed strike
                    BOOST.put(id, tier);
                    ON.add(id);
                    StormCharge.broadcastPose(player, 4);                 // armed pose
                    player.displayClientMessage(
                            Component.translatable("message.melmelix.lightning_fist.armed"), true);
                    player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                            ModSounds.LIGHTNING_CRACKLE.get(), SoundSource.PLAYERS, 0.9f, 1.6f);
                    return true;
                }
                return false;
            }
            @Override
            public int state(ServerPlayer player) {
                UUID id = player.getUUID();
                // Reports 1 from arming until the strike lands, covering the fuse window as well
                // as the armed state.
                return (ON.contains(id) || PENDING.containsKey(id)) ? 1 : 0;
            }
        });
    }

    /** Whether the player has an armed or pending strike. */
    public static boolean busy(Player player) {
        return ON.contains(player.getUUID()) || PENDING.containsKey(player.getUUID());
    }

    /** A melee hit with the armed hammer commits the strike against the target. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHit(LivingIncomingDamageEvent event) {
        DamageSource src = event.getSource();
        if (!(src.getEntity() instanceof ServerPlayer player)) return;
        // Only a direct melee swing by the player counts. Projectiles or indirect damage credited
        // to the player do not commit the strike.
        if (src.getDirectEntity() != player || !src.is(DamageTypes.PLAYER_ATTACK)) return;   // not a melee swing
        if (!ON.contains(player.getUUID()) || !StormArts.is(player.getMainHandItem(), Weapon.MJOLNIR)) return;

        LivingEntity target = event.getEntity();
        // Spared targets leave the hammer armed for the next hit.
        if (StormArts.spared(player, target)) return;
        charge(player, target, target.isBlocking());
    }

    /** A swing at a blocking target with the armed hammer commits a shield strike. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onAttack(AttackEntityEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(ON.contains(player.getUUID()) && StormArts.is(player.getMainHandItem(), Weapon.MJOLNIR))) return;
        if (!(event.getTarget() instanceof LivingEntity target)) return;
        // A blocking target may never produce a damage event, so the shield strike is committed
        // from the attack itself. onHit then finds the player no longer armed.
        if (!target.isBlocking() || StormArts.spared(player, target)) return;
        charge(player, target, true);
    }

    /** Commits the strike; it lands once the fuse has run out. */
    private static void charge(ServerPlayer player, LivingEntity target, boolean shield) {
        // Removing from ON is the commit guard. A blocked swing can reach both onAttack and onHit,
        // and only the first call finds the player still armed, so at most one Pending is queued
        // per arming.
        if (!ON.remove(player.getUUID())) return;   // not armed (or already committed) — no double commit
        // horizontal look direction, used by the shockwave
        Vec3 look = player.getLookAngle();
        Vec3 dir = new Vec3(look.x, 0.0, look.z);
        // If the player looks straight up or down, the horizontal part is near zero and
        // normalizing it would be unstable. ZERO is stored instead, and shockwave replaces it with
        // the player's facing.
        dir = dir.lengthSqr() < 1.0e-4 ? Vec3.ZERO : dir.normalize();
        ThunderTier tier = BOOST.remove(player.getUUID());
        // PAID is cleared here and not refunded. From this point standDown, logout or a stopped
        // server can no longer return the 15 charge.
        PAID.remove(player.getUUID());             // the spend is committed — it isn't coming back
        PENDING.put(player.getUUID(), new Pending(player.serverLevel(), target.getId(), shield, dir,
                tier == null ? ThunderTier.NORMAL : tier));
        StormCharge.broadcastPose(player, 0);      // clear the armed pose
        ServerAbilities.sync(player, GemAbility.LIGHTNING_FIST, 0);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // When nothing is armed or pending, the tick costs nothing.
        if (PENDING.isEmpty() && ON.isEmpty()) return;

        // The armed hammer sparks in the hand, and stands itself down the moment that stops being true.
        var on = ON.iterator();
        while (on.hasNext()) {
            ServerPlayer p = event.getServer().getPlayerList().getPlayer(on.next());
            // Armed state does not survive death, logout or swapping Mjolnir out of hand. The
            // player is stood down with a refund, except when offline, where onLogout has already
            // handled it.
            if (p == null || !p.isAlive() || !StormArts.holds(p, Weapon.MJOLNIR)) {
                on.remove();
                if (p != null) { standDown(p); ServerAbilities.sync(p, GemAbility.LIGHTNING_FIST, 0); }
                continue;
            }
            // Sparks are sent every third tick of the player's own tickCount.
            if (p.tickCount % 3 == 0) {
                Vec3 h = hand(p);
                p.serverLevel().sendParticles(ParticleTypes.ELECTRIC_SPARK,
                        h.x, h.y, h.z, 2, 0.15, 0.15, 0.15, 0.05);
            }
        }

        var it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Pending p = e.getValue();
            // The fuse is decremented before it is tested. With FUSE = 2, the first tick after the
            // commit leaves 1 and the second tick reaches 0 and fires, so the strike lands two
            // server ticks later.
            if (--p.fuse > 0) continue;
            it.remove();

            ServerPlayer player = event.getServer().getPlayerList().getPlayer(e.getKey());
            Entity entity = p.level.getEntity(p.target);
            // A strike whose player has gone offline is dropped without starting a cooldown. Every
            // other path past this line starts the cooldown.
            if (player == null) continue;
            // The cooldown starts whether or not the strike finds a body.
            ServerAbilities.startCooldown(player, GemAbility.LIGHTNING_FIST, COOLDOWN);
            if (!(entity instanceof LivingEntity target) || !target.isAlive()) continue;
            // The entity id was resolved in the stored level. If the player has since changed
            // dimension, the strike is dropped, though the cooldown has already started.
            if (player.serverLevel() != p.level) continue;

            // onCharge may take over the strike; if it does, nothing else happens here.
            if (ThunderMoves.onCharge.hit(p.tier, player, target, DAMAGE * StormbreakerItem.artMight(player, Weapon.MJOLNIR))) continue;
            // Past the onCharge hook, an overcharged tier is treated as MAX. So full() and the MAX
            // damage and radius apply from here on.
            ThunderTier tier = p.tier.over() ? ThunderTier.MAX : p.tier;   // overcharged strikes land as MAX
            if (tier.full()) StormCharge.overchargeFx(p.level, target.position());
            if (p.shield) shockwave(player, target, p.dir, tier.damage);
            else          strike(player, target, tier);
        }
    }

    // ── the strike: a bolt on the target plus a burst around it ──────────────────────────────────────────────────
    private static void strike(ServerPlayer player, LivingEntity target, ThunderTier tier) {
        ServerLevel level = player.serverLevel();
        float boost = tier.damage;
        boolean full = tier.full();
        // Tier damage multiplies the Might scaling, and the product multiplies every damage figure
        // below: strike, burst and chain.
        float might = StormbreakerItem.artMight(player, Weapon.MJOLNIR) * boost;  // Might sits on all of it
        // For example, BURST_RADIUS 4.2 at a tier radius of 1.5 gives a 6.3 block burst.
        double burst = BURST_RADIUS * tier.radius;               // the tier scales the burst radius
        Vec3 at = StormArts.centre(target);
        StormArts.arc(level, Weapon.MJOLNIR, hand(player), at, 5);
        StormCharge.skyBolt(level, target.position(), 30f, full ? 0.4f : 0.28f, 1);

        // clear i-frames so the hit isn't swallowed by an earlier one
        target.invulnerableTime = 0;
        if (Electric.hurt(target, StormArts.lightning(player), DAMAGE * might)) target.igniteForSeconds(2.0f);
        // A boss is stunned only if RealityFx counts it as a vanilla boss.
        if (!StormArts.boss(target) || RealityFx.vanillaBoss(target))                      // bosses aside from vanilla ones are not stunned
            ThunderMoves.stun.stun(target, full ? STUN_MAX : STUN);

        // the burst: falloff damage to everyone else in range, knockback to all of them
        double burstR = burst;
        int linked = 0;
        for (LivingEntity e : StormArts.living(level, new AABB(at, at).inflate(burstR))) {
            if (StormArts.spared(player, e)) continue;
            Vec3 ec = StormArts.centre(e);
            Vec3 to = ec.subtract(at);
            double d = to.length();
            // Distance is measured centre to centre, so half the entity's width is allowed for
            // large mobs whose body reaches into the burst.
            if (d > burstR + e.getBbWidth() * 0.5) continue;
            // Damage scale falls linearly from 1.0 at the centre to 0.3 at the radius. For
            // example, with R = 4.2 and d = 2.1, f = 1 − 0.7·0.5 = 0.65. Entities admitted by the
            // half-width allowance beyond R stay at 0.3.
            float f = (float) (1.0 - 0.7 * Math.min(1.0, d / burstR));      // the bolt hits hardest at the heart
            if (e != target) {      // the struck foe already took the full hit above — don't double-clip them
                e.invulnerableTime = 0;
                Electric.hurt(e, StormArts.lightning(player), BURST_DAMAGE * might * f);
            }
            // The target is still knocked back even though it skipped the burst damage. When a
            // centre coincides with the strike point, the player's look direction stands in for
            // the zero vector.
            StormArts.knock(e, d < 1.0e-3 ? player.getLookAngle() : to, 1.1 * f, 0.4 * f);
        }

        StormArts.send(level, at, StormFxPayload.at(7, 1, at.x, at.y, at.z, 0.0, 0.0, 0.0, (float) (burst * 2.0)));
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, 96.0,
                new ChargeFxPayload(4, player.getId(), at.x, at.y, at.z, (float) burst, level.random.nextLong(), 0,
                        tier.ordinal()));

        // full tier: arcs chain from the target to up to CHAIN_MAX nearby foes
        if (full) {
            for (LivingEntity e : StormArts.living(level, new AABB(at, at).inflate(CHAIN_RADIUS))) {
                // The box query is a cube, and this check trims it to a sphere of CHAIN_RADIUS
                // around the strike point.
                if (e == target || StormArts.spared(player, e) || e.distanceToSqr(at) > CHAIN_RADIUS * CHAIN_RADIUS) continue;
                // The counter is compared before incrementing, so at most CHAIN_MAX (10) foes are
                // linked and the eleventh candidate ends the loop.
                if (linked++ >= CHAIN_MAX) break;
                Vec3 c = StormArts.centre(e);
                StormArts.arc(level, Weapon.MJOLNIR, at, c, 8);
                e.invulnerableTime = 0;
                Electric.hurt(e, StormArts.lightning(player), CHAIN_DAMAGE * might);
                if (!StormArts.boss(e)) ThunderMoves.stun.stun(e, STUN_CHAIN);
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 8, 0.25, 0.35, 0.25, 0.2);
            }
            // one sound per strike for the chain
            level.playSound(null, at.x, at.y, at.z,
                    SoundEvents.TRIDENT_THUNDER.value(),
                    SoundSource.PLAYERS, 1.2f, 1.4f);
        }

        // then the thunder
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 2, 0.4, 0.3, 0.4, 0.0);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 30, 0.5, 0.5, 0.5, 0.5);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1f, 1.3f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 1.2f, 1.3f);
    }

    // ── the counter: a cone from the shield's contact point, along the committed direction ──────────────────────
    private static void shockwave(ServerPlayer player, LivingEntity blocker, Vec3 dir, float boost) {
        ServerLevel level = player.serverLevel();
        float might = StormbreakerItem.artMight(player, Weapon.MJOLNIR) * boost;
        if (dir.lengthSqr() < 1.0e-4) dir = ThunderCleave.facing(player);   // no horizontal look direction was captured

        // contact point on the side of the blocker facing the strike
        Vec3 contact = StormArts.centre(blocker).subtract(dir.scale(blocker.getBbWidth() * 0.5));

        // The blocker takes only knockback. It is excluded from the cone damage below.
        StormArts.knock(blocker, dir, WAVE_PUSH, 0.5);

        // cos 50° ≈ 0.643. An entity is in the cone when the unit vector to it has at least that
        // dot product with dir.
        double cos = Math.cos(Math.toRadians(WAVE_HALF_ANGLE));
        // The box is padded by one block beyond WAVE_RANGE so that wide entities passing the
        // half-width test below are still returned by the query.
        for (LivingEntity e : StormArts.living(level, new AABB(contact, contact).inflate(WAVE_RANGE + 1.0))) {
            if (e == blocker || StormArts.spared(player, e)) continue;

            Vec3 to = StormArts.centre(e).subtract(contact);
            double dist = to.length();
            // An entity sitting exactly on the contact point has no direction and is skipped
            // rather than divided by zero.
            if (dist > WAVE_RANGE + e.getBbWidth() * 0.5 || dist < 1.0e-3) continue;
            if (to.scale(1.0 / dist).dot(dir) < cos) continue;

            // linear falloff with distance
            float f = (float) (1.0 - 0.5 * Math.min(1.0, dist / WAVE_RANGE));
            // cleared first: same reason as in `strike` above
            e.invulnerableTime = 0;
            Electric.hurt(e, StormArts.lightning(player), BURST_DAMAGE * might * f);
            StormArts.knock(e, dir, 1.8 * f, 0.45 * f);
        }

        StormArts.send(level, contact, StormFxPayload.at(3, 1, contact.x, contact.y, contact.z,
                dir.x, 0.0, dir.z, (float) WAVE_RANGE));

        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, contact.x, contact.y, contact.z, 30, 0.3, 0.4, 0.3, 0.5);
        level.sendParticles(ParticleTypes.CLOUD, contact.x, contact.y, contact.z, 10, 0.6, 0.3, 0.6, 0.1);
        level.playSound(null, contact.x, contact.y, contact.z, SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 1.4f, 0.6f);
        level.playSound(null, contact.x, contact.y, contact.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 1.0f, 1.5f);
    }

    /** Stand down: refund a paid arming and clear the pose. */
    private static void standDown(ServerPlayer player) {
        BOOST.remove(player.getUUID());
        // The refund happens only while PAID still holds the player. So standing down after a
        // commit, or arming at the overcharge tier, returns nothing.
        if (PAID.remove(player.getUUID())) StormCharge.refund(player, 15);
        StormCharge.broadcastPose(player, 0);
    }

    /** The main-hand position, where the armed hammer sparks. */
    private static Vec3 hand(ServerPlayer p) {
        // The right-hand vector is derived from body yaw rather than head yaw. For yaw 0 it is
        // (−1, 0, 0), and for a left-handed main arm it is mirrored.
        float yaw = p.yBodyRot * Mth.DEG_TO_RAD;
        Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
        Vec3 side = (p.getMainArm() == HumanoidArm.RIGHT) ? right : right.scale(-1);
        // Half a block ahead of the eyes, 0.38 to the hand side and half a block down, roughly
        // where the held hammer renders.
        return p.getEyePosition().add(p.getLookAngle().scale(0.5)).add(side.scale(0.38)).add(0, -0.5, 0);
    }

    // ── cleanup ──────────────────────────────────────────────────────────────────────────────────────────────────
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A refund is made only when the player was still armed. BOOST and PAID are then cleared
        // unconditionally, so a committed but unlanded strike leaves nothing behind.
        if (ON.remove(event.getEntity().getUUID()) && event.getEntity() instanceof ServerPlayer p) {
            standDown(p);   // refund and clear the pose
        }
        BOOST.remove(event.getEntity().getUUID());
        PAID.remove(event.getEntity().getUUID());

        // A pending strike is discarded with its player, so it never lands and never starts a
        // cooldown.
        PENDING.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // drop all state when the server stops
        ON.clear();

        // Stopping the server clears every map without refunds, because the players are leaving
        // with it.
        PENDING.clear(); BOOST.clear(); PAID.clear();
    }
}
