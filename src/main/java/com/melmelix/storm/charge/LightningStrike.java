package com.melmelix.storm.charge;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.registry.ModSounds;
import com.melmelix.storm.Electric;
import com.melmelix.storm.StormArts;
import com.melmelix.storm.StormbreakerItem;
import com.melmelix.storm.Weapon;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * <b>Lightning Strike</b>, the storm's beam.
 *
 * <p>After a short wind-up with sparks gathering on the hammer, a bolt runs from the hammer head along
 * the caster's look until it meets a wall or reaches its range. Everything along the line is struck and
 * knocked back; a full-tier bolt also throws sparks at nearby targets and arcs down to the ground.
 *
 * <p>Bound to {@link GemAbility#LIGHTNING_STRIKE} for Mjolnir and {@link GemAbility#STORM_BOLTS} for
 * Stormbreaker.
 */
@EventBusSubscriber(modid = "melmelix")
public final class LightningStrike {

    /** Charge spent to start a summon. */
    public static final int COST = 20;
    /** Ticks of wind-up. */
    public static final int WINDUP = 6;
    /** Ticks the beam is shown for; the longer time is used at full tier. */
    public static final int BEAM_TICKS = 8;
    /**
     * Used in place of BEAM_TICKS when the tier is full.
     */
    public static final int BEAM_TICKS_MAX = 12;
    /** How far the strike reaches along the caster's look. */
    public static final double RANGE = 48;
    /** Width of the beam's wake around its line. */
    public static final double RADIUS = 1.6;
    /** How far from the line a full-tier bolt's sparks reach. */
    public static final double SPARK_REACH = 8;
    /** Cap on the targets a full-tier bolt's sparks hit. */
    public static final int SPARK_MAX = 14;
    /** Base harm along the line, before the weapon's might and the tier. */
    public static final float DAMAGE = 14.0F;

    private LightningStrike() {}

    /** A caster gathering a bolt. */
    private static final class Windup {
        final ThunderTier tier;
        /** A <em>Stormbreaker</em> bolt. */
        final boolean breaker;
        int ticks;

        Windup(ThunderTier tier, boolean breaker) {
            this.tier = tier;
            this.breaker = breaker;
        }
    }

    /**
     * Casters mid wind-up, keyed by player; at most one bolt per caster. Entries leave when the
     * bolt fires, fails, or the caster logs out.
     */
    private static final Map<UUID, Windup> WINDUPS = new HashMap<>();

    /** Begin a Stormbreaker bolt. It costs no charge and always strikes at god tier. */
    public static boolean breaker(ServerPlayer player) {
        // Unlike the Mjolnir beam, a breaker bolt does not check for a slam winding up.
        if (WINDUPS.containsKey(player.getUUID()) || player.isSpectator()
                || !StormArts.holds(player, Weapon.STORMBREAKER)) {
            return false;
        }
        // The tier is fixed at GOD when the bolt starts; nothing is paid, so nothing is refunded
        // if it fails.
        WINDUPS.put(player.getUUID(), new Windup(ThunderTier.GOD, true));
        StormCharge.slow(player, true);
        // Pose 5 is the wind-up pose; it is reset to 0 when a bolt fails.
        StormCharge.broadcastPose(player, 5);

        ServerLevel level = player.serverLevel();
        level.playSound(null, player.getX(), player.getY() + 1.5, player.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0F, 0.5F);
        level.playSound(null, player.getX(), player.getY() + 1.5, player.getZ(), ModSounds.LIGHTNING_CRACKLE.get(), SoundSource.PLAYERS, 1.2F, 0.5F);
        level.playSound(null, player.getX(), player.getY() + 1.5, player.getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.9F, 1.0F);
        return true;
    }

    public static void register() {
        ServerAbilities.register(GemAbility.STORM_BOLTS, new AbilityHandler() {
            @Override public boolean press(ServerPlayer player) { return LightningStrike.breaker(player); }
            // Reports 1 only for the breaker's own wind-up, so each ability shows its own state.
            @Override public int state(ServerPlayer player) {
                Windup w = WINDUPS.get(player.getUUID());
                return w != null && w.breaker ? 1 : 0;
            }
        });
        ServerAbilities.register(GemAbility.LIGHTNING_STRIKE, new AbilityHandler() {
            @Override public boolean press(ServerPlayer player) { return LightningStrike.start(player); }
            @Override public int state(ServerPlayer player) {
                Windup w = WINDUPS.get(player.getUUID());
                return w != null && !w.breaker ? 1 : 0;
            }
        });
    }

    /**
     * Begin a beam. {@code false} if a bolt or slam is already winding up, Mjolnir is not held, or
     * there is not enough charge.
     */
    private static boolean start(ServerPlayer player) {
        // Only one bolt or slam at a time per caster.
        if (WINDUPS.containsKey(player.getUUID()) || player.isSpectator() || HammerSlam.winding(player)) {
            return false;
        }
        // Only with Mjolnir in hand.
        if (!StormArts.holds(player, Weapon.MJOLNIR)) return false;
        ThunderTier tier = ThunderTier.of(player);
        // A registered strike move may take over the press; it then counts as started and no
        // charge is taken here.
        if (ThunderMoves.onStrike.fire(tier, player, DAMAGE * StormbreakerItem.artMight(player, Weapon.MJOLNIR))) {
            return true;
        }
        // An over tier is clamped to MAX for the wind-up and the bolt.
        if (tier.over()) tier = ThunderTier.MAX;
        // A null payment means too little charge; nothing is started.
        if (StormCharge.pay(player, COST) == null) return false;
        StormCharge.stop(player); // never charge the hammer and the beam at once
        WINDUPS.put(player.getUUID(), new Windup(tier, false));
        StormCharge.slow(player, true);
        StormCharge.broadcastPose(player, 5);

        ServerLevel level = player.serverLevel();
        Vec3 head = StormCharge.hammerHead(player, 1.0F, true);
        level.playSound(null, head.x, head.y, head.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.9F, 0.6F);
        level.playSound(null, head.x, head.y, head.z, ModSounds.LIGHTNING_CRACKLE.get(), SoundSource.PLAYERS, 1.0F, tier.full() ? 0.6F : 0.85F);
        level.playSound(null, head.x, head.y, head.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.7F, tier.full() ? 1.2F : 1.6F);
        return true;
    }

    /** Whether {@code player} is gathering a bolt. */
    public static boolean winding(Player player) {
        return WINDUPS.containsKey(player.getUUID());
    }

    /** Age the wind-ups and loose them. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (WINDUPS.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, Windup>> it = WINDUPS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Windup> e = it.next();
            // Looked up by id each tick, so a caster who left yields null here.
            ServerPlayer p = event.getServer().getPlayerList().getPlayer(e.getKey());
            Windup w = e.getValue();
            // Caster gone, dead, spectating or no longer holding the weapon — the bolt dies.
            if (p == null || !p.isAlive() || p.isSpectator()
                    || !StormArts.holds(p, w.breaker ? Weapon.STORMBREAKER : Weapon.MJOLNIR)) {
                // Removal goes through the iterator so the map can shrink mid-loop.
                it.remove();
                if (p != null) {
                    StormCharge.slow(p, false);
                    StormCharge.broadcastPose(p, 0);
                    // The breaker's bolt never spent charge, so it owes none back.
                    if (!w.breaker) StormCharge.refund(p, COST);
                }
                continue;
            }
            w.ticks++;
            // No sprinting during the wind-up.
            p.setSprinting(false);
            Vec3 head = StormCharge.hammerHead(p, 1.0F, true);
            p.serverLevel().sendParticles(ParticleTypes.ELECTRIC_SPARK, head.x, head.y, head.z,
                    w.tier.full() ? 6 : 3, 0.25, 0.25, 0.25, 0.12);
            // Six ticks of wind-up: the bolt fires on the tick the count reaches WINDUP.
            if (w.ticks >= WINDUP) {
                it.remove();
                StormCharge.slow(p, false);
                if (w.breaker) {
                    // A registered breaker move may take over the strike.
                    if (!BreakerMoves.onStrike.fire(p, DAMAGE * StormArts.scale(p, Weapon.STORMBREAKER))) {
                        fire(p, ThunderTier.GOD, true);
                    }
                } else {
                    fire(p, w.tier, false);
                }
            }
        }
    }

    /** Strike the whole line at once and play the bolt's effects. */
    private static void fire(ServerPlayer p, ThunderTier tier, boolean breaker) {
        ServerLevel level = p.serverLevel();
        boolean full = tier.full();
        // Might combines the weapon's own scale with the tier's damage factor; for example 1.0
        // might at a tier factor of 1.5 gives 14 × 1.5 = 21 harm.
        float might = (breaker ? StormArts.scale(p, Weapon.STORMBREAKER)
                : StormbreakerItem.artMight(p, Weapon.MJOLNIR)) * tier.damage;
        float damage = DAMAGE * might;
        // The tier's radius factor stretches the reach too: a factor of 1.25 gives 48 × 1.25 = 60
        // blocks.
        double range = RANGE * tier.radius;
        double radius = RADIUS * (full ? 1.8 : 1.0); // a full-tier beam is wider
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        // The strike runs from the hammer head.
        Vec3 from = StormCharge.hammerHead(p, 1.0F, true);

        // Strike where the caster looks; walls cut the line short.
        HitResult wall = level.clip(new ClipContext(eye, eye.add(look.scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // The line is aimed from the eye, but struck from the hammer head, so the wall test
        // follows the caster's view.
        Vec3 end = wall.getType() == HitResult.Type.MISS
                ? eye.add(look.scale(range)) : wall.getLocation();

        // --- The beam: everything within the wake of the line is struck.
        Vec3 seg = end.subtract(from);
        double len = seg.length();
        // When the head sits on the end point the segment is near zero length, so the look is used
        // as the direction to avoid dividing by zero.
        Vec3 dir = len < 1.0e-3 ? look : seg.scale(1.0 / len);
        // Entities struck by the beam are kept out of the spark pass.
        Set<Integer> hit = new HashSet<>();
        // The box is one block wider than the wake so big bodies whose centres lie just outside
        // are still considered.
        AABB box = new AABB(from, end).inflate(radius + 1);
        for (LivingEntity e : StormArts.living(level, box)) {
            if (e == p || StormArts.spared(p, e)) {
                continue;
            }
            Vec3 c = StormArts.centre(e);
            // Distance from the centre to the segment, so the wake follows the line.
            double t = Math.max(0, Math.min(len, c.subtract(from).dot(dir)));
            Vec3 near = from.add(dir.scale(t));
            // Half the larger of width and height is added, so a wide or tall body is hit when its
            // edge, not only its centre, is in the wake.
            double reach = radius + Math.max(e.getBbWidth(), e.getBbHeight()) * 0.5;
            if (c.distanceToSqr(near) > reach * reach) {
                continue;
            }
            hit.add(e.getId());
            // Hurt cooldown is reset so a recently hit target still takes the strike.
            e.invulnerableTime = 0;
            if (Electric.strike(e, breaker ? Weapon.STORMBREAKER : Weapon.MJOLNIR, StormArts.lightning(p), damage)) {
                e.igniteForSeconds(full ? 4 : 2);
            }
            StormArts.knock(e, dir, full ? 1.6 : 1.1, 0.35); // punched down the line
        }

        // --- The stroke: drawn on clients from the hammer to the end point.
        long seed = level.random.nextLong();
        // Flag 32 marks a breaker stroke on top of kind 3.
        PacketDistributor.sendToPlayersNear(level, null, from.x, from.y, from.z, 128, new ChargeFxPayload(3 | (breaker ? 32 : 0), p.getId(),
                end.x, end.y, end.z, (float) radius, seed, full ? BEAM_TICKS_MAX : BEAM_TICKS, tier.ordinal()));
        level.sendParticles(ParticleTypes.FLASH, end.x, end.y, end.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.EXPLOSION, end.x, end.y, end.z, full ? 3 : 1, 0.4, 0.4, 0.4, 0);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, end.x, end.y, end.z, full ? 60 : 30, 0.6, 0.6, 0.6, 0.6);
        // Layered sounds at the hammer and at the impact.
        level.playSound(null, from.x, from.y, from.z, ModSounds.STORM_BOLT.get(), SoundSource.PLAYERS, 2.6F, full ? 0.75F : 0.95F);
        level.playSound(null, from.x, from.y, from.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, full ? 2.4F : 1.6F, full ? 0.8F : 1.1F);
        level.playSound(null, end.x, end.y, end.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 2.0F, 0.9F);
        if (full) {
            level.playSound(null, from.x, from.y, from.z, SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 2.2F, 1.0F);
            // A full-tier bolt throws sparks off its line at half damage.
            sparks(p, level, from, dir, len, damage * 0.5F, hit, seed, breaker ? Weapon.STORMBREAKER : Weapon.MJOLNIR, 1.0);
            StormCharge.overchargeFx(level, end);
        }
        // Shake the caster's screen.
        ScreenFx.shake(p, full ? 10 : 6, full ? 0.7F : 0.35F);
    }

    /**
     * The charge that escapes the stroke: arcs to nearby targets not already struck, with a clear line
     * from the beam, and arcs down to the ground along the line.
     */
    private static void sparks(ServerPlayer p, ServerLevel level, Vec3 from, Vec3 dir, double len,
                               float damage, Set<Integer> struck, long seed, Weapon weapon, double scale) {
        // The scale parameter lets callers widen or narrow the spark reach; the beam passes 1.0,
        // so 8 blocks.
        double reach = SPARK_REACH * scale;
        AABB box = new AABB(from, from.add(dir.scale(len))).inflate(reach);
        int n = 0;
        for (LivingEntity e : StormArts.living(level, box)) {
            // Once SPARK_MAX targets are hit, the rest of the list is skipped.
            if (n >= SPARK_MAX || e == p || struck.contains(e.getId()) || StormArts.spared(p, e)) {
                continue;
            }
            Vec3 c = StormArts.centre(e);
            double t = Math.max(0, Math.min(len, c.subtract(from).dot(dir)));
            Vec3 near = from.add(dir.scale(t));
            // A spark needs a clear block line from its point on the beam to the target's centre.
            if (c.distanceToSqr(near) > reach * reach || level.clip(new ClipContext(near, c,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e)).getType() != HitResult.Type.MISS) {
                continue;
            }
            n++;
            StormArts.arc(level, weapon, near, c, 8);
            e.invulnerableTime = 0;
            // A spark has less to give than the stroke it forks from.
            if (Electric.hurt(e, StormArts.lightning(p), damage)) {
                e.igniteForSeconds(2);
            }
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 8, 0.25, 0.3, 0.25, 0.3);
        }

        // Arcs from the line down to the ground every few blocks.
        Random r = new Random(seed);
        // Arcs start three blocks out and then fall every 3 to 5 blocks; a line shorter than three
        // throws none.
        for (double t = 3; t < len; t += 3 + r.nextDouble() * 2) {
            Vec3 at = from.add(dir.scale(t));
            // Each arc lands within 1.5 blocks sideways of the line, on ground found by the shown
            // helper; where it returns null no arc is drawn.
            Vec3 g = StormArts.ground(level, at.add((r.nextDouble() - 0.5) * 3, 0, (r.nextDouble() - 0.5) * 3), 0, 6);
            if (g == null) {
                continue;
            }
            StormArts.arc(level, weapon, at, g, 7);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, g.x, g.y + 0.1, g.z, 6, 0.3, 0.05, 0.3, 0.2);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Slow is cleared only when a wind-up was in fact pending; no refund is given on logout.
        if (WINDUPS.remove(event.getEntity().getUUID()) != null) {
            StormCharge.slow(event.getEntity(), false);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        WINDUPS.clear();
    }
}
