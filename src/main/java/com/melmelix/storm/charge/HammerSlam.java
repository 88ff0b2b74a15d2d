package com.melmelix.storm.charge;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.registry.ModSounds;
import com.melmelix.storm.Electric;
import com.melmelix.storm.StormArts;
import com.melmelix.storm.StormFxPayload;
import com.melmelix.storm.StormbreakerItem;
import com.melmelix.storm.Weapon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * <b>Thunder Slam</b> — the hammer's ground finisher. The player crouches, hops and
 * drives down; on landing a crater blast hits everything close, then lightning arcs
 * grow outward along the ground.
 *
 * <p>Two phases. <b>Windup</b> ({@link #WINDUPS}) lifts the player and drives the fall
 * until they land or time runs out. The <b>arcs</b> ({@link #ARCS_LIVE}) then grow
 * outward from the crater each tick; each victim is hit the tick a growing tip reaches
 * them. An over-charged fall adds an expanding shockwave ring and a thunder nova right
 * at the crater.
 */
@EventBusSubscriber(modid = "melmelix")
public final class HammerSlam {

    private HammerSlam() {}

    /** Crouch ticks before lift-off. */
    public static final int CROUCH = 3;
    public static final int WINDUP = 8;
    /** Tick at which the fall is driven down if still airborne. */
    public static final int DRIVE = 9;
    /** Minimum ticks after lift-off before a landing completes the slam. */
    public static final int MIN_AIR = 3;
    /** Hard stop — the slam lands by this tick at the latest. */
    public static final int MAX_TICKS = 18;
    /** Lift-off speed. */
    public static final double LIFT = 0.42;
    /** Downward speed the fall is driven to at {@link #DRIVE}. */
    public static final double DRIVE_SPEED = -0.7;
    /** Distance ahead of the feet where the ground contact is sought. */
    public static final double REACH = 1.7;

    /** Crater radius; an over-charged fall widens it by 30%. */
    public static final double CRATER = 4.8;
    /** How far the lightning arcs reach across the ground. */
    public static final double RANGE = 17;
    /** The same for an over-charged fall. */
    public static final double OVER_RANGE = 24;
    /** How close to a growing arc tip an entity must be to be hit. */
    public static final double TOUCH = 2.0;
    public static final int ARCS = 12;
    /** The over-charged fall throws this many arcs. */
    public static final int OVER_ARCS = 20;
    /** Damage the crater deals, before might scaling. */
    public static final float CRATER_DAMAGE = 16;
    public static final float ARC_DAMAGE = 10;
    /** Ground-shake reach. */
    public static final double SHAKE_RANGE = 28;

    /** Over-charged fall: the expanding shockwave ring's final radius. */
    public static final double WAVE_RANGE = 30;
    /** Blocks per tick the ring expands. */
    public static final double WAVE_SPEED = 1.8;
    /** Over-charged fall: radius of the instant thunder nova at the crater. */
    public static final double GIANT_RADIUS = 6.0;
    /** Shockwave ring damage, before might scaling. */
    public static final float WAVE_DAMAGE = 8;
    public static final float GIANT_DAMAGE = 12;

    /** Ticks an arcs formation runs before it gutters out. */
    private static final int ARC_TICKS = 26;

    /** A slam being driven. {@code paid} records whether the charge was spent at the
        start, so a slam the owner can't finish refunds it. */
    private static final class Windup {
        int ticks;
        final ThunderTier tier;
        final boolean paid;

        Windup(ThunderTier tier, boolean paid) {
            this.tier = tier;
            this.paid = paid;
        }
    }

    /** A running arcs formation. {@code wave} > 0 means an expanding shockwave ring
        also runs, each radius band damaged the tick its crest passes. */
    private static final class Arcs {
        final ServerLevel level;
        final UUID owner;
        final Vec3 centre;
        final List<SlamArcs.Path> paths;
        final float damage;
        final double range;
        /**
         * This set is shared with the crater pass and holds entity ids already struck by this
         * slam.
         */
        final Set<Integer> hit;
        /** Shockwave ring's outer radius; 0 = no ring. */
        double wave;
        float waveDamage;
        final Set<Integer> waveHit = new HashSet<>();
        int ticks;

        Arcs(ServerLevel level, UUID owner, Vec3 centre, List<SlamArcs.Path> paths,
             float damage, double range, Set<Integer> hit) {
            this.level = level;
            this.owner = owner;
            this.centre = centre;
            this.paths = paths;
            this.damage = damage;
            this.range = range;
            this.hit = hit;
        }
    }

    /**
     * Both collections are static and touched only from server events, all on the server thread.
     */
    private static final Map<UUID, Windup> WINDUPS = new HashMap<>();
    private static final List<Arcs> ARCS_LIVE = new ArrayList<>();

    /** Wire the hammer finisher. */
    public static void register() {
        ServerAbilities.register(GemAbility.MJOLNIR_SLAM, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return start(player);
            }

            @Override
            public int state(ServerPlayer player) {
                // Reports 1 while a windup is in progress and 0 otherwise. The arcs phase does not
                // count.
                return WINDUPS.containsKey(player.getUUID()) ? 1 : 0;
            }
        });
    }

    /**
     * Start the slam if the hammer can hit the ground ahead.
     */
    private static boolean start(ServerPlayer player) {
        // Only one windup runs per player. A second press while one is active is refused.
        if (WINDUPS.containsKey(player.getUUID())
                || player.isSpectator() || player.isPassenger()) {
            return false;
        }
        if (!StormArts.holds(player, Weapon.MJOLNIR)) return false;
        // No ground to drive into is a failed press, not a spent charge.
        if (contact(player) == null) {
            player.displayClientMessage(
                    Component.translatable("message.melmelix.hammer_slam.no_ground"), true);
            return false;
        }
        ThunderTier tier = ThunderTier.of(player);
        // An over-charged tier costs nothing here. Only a paid slam is refunded if it gets
        // dropped.
        boolean paid = !tier.over();
        if (paid && StormCharge.pay(player, 25) == null) return false;
        StormCharge.stop(player);
        // The windup is registered only after payment succeeds. A failed pay leaves no entry, so
        // the player can press again.
        WINDUPS.put(player.getUUID(), new Windup(tier, paid));
        StormCharge.slow(player, true);
        StormCharge.broadcastPose(player, 2);
        ServerLevel level = player.serverLevel();
        Vec3 head = StormCharge.hammerHead(player, 1.0F, true);
        level.playSound(null, head.x, head.y, head.z, SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.PLAYERS, 1.0F, 0.5F);
        level.playSound(null, head.x, head.y, head.z, ModSounds.LIGHTNING_CRACKLE.get(),
                SoundSource.PLAYERS, 1.0F, 0.75F);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, head.x, head.y, head.z, 12,
                0.3, 0.3, 0.3, 0.2);
        return true;
    }

    /** Whether the player is mid-slam. */
    public static boolean winding(Player player) {
        return WINDUPS.containsKey(player.getUUID());
    }

    /**
     * The ground at hammer reach ahead of the body, or {@code null} when none is found.
     */
    private static Vec3 contact(ServerPlayer player) {
        float body = player.yBodyRot * Mth.DEG_TO_RAD;
        Vec3 ahead = player.position().add(-Mth.sin(body) * REACH, 0.0, Mth.cos(body) * REACH);
        return StormArts.ground(player.serverLevel(), ahead, 1, 3);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (WINDUPS.isEmpty() && ARCS_LIVE.isEmpty()) return;
        var windups = WINDUPS.entrySet().iterator();
        while (windups.hasNext()) {
            var entry = windups.next();
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
            Windup w = entry.getValue();
            // The slam is dropped if the owner is offline, dead, spectating or no longer holding
            // the hammer. The entry is removed before anything else, so the refund happens only
            // once.
            if (player == null || !player.isAlive() || player.isSpectator()
                    || !StormArts.holds(player, Weapon.MJOLNIR)) {
                windups.remove();
                if (player != null) {
                    // Dropped mid-slam: stand back up and refund a paid charge.
                    StormCharge.slow(player, false);
                    StormCharge.broadcastPose(player, 0);
                    if (w.paid) StormCharge.refund(player, 25);
                }
                continue;
            }
            w.ticks++;
            player.setSprinting(false);
            // Sparks off the hammer head while it winds up.
            if (w.ticks % 2 == 0) {
                Vec3 head = StormCharge.hammerHead(player, 1.0F, true);
                player.serverLevel().sendParticles(ParticleTypes.ELECTRIC_SPARK,
                        head.x, head.y, head.z, 4, 0.2, 0.25, 0.2, 0.1);
            }
            if (w.ticks == CROUCH) {
                // Lift off: a hop to get the hammer overhead.
                Vec3 vel = player.getDeltaMovement();
                player.setDeltaMovement(vel.x * 0.4, LIFT, vel.z * 0.4);
                // Marks the velocity for sending to the client. Without it the server-side hop or
                // drive would not move the player.
                player.hurtMarked = true;
                player.serverLevel().playSound(null, player.getX(), player.getY(),
                        player.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP,
                        SoundSource.PLAYERS, 0.9F, 0.7F);
            } else if (w.ticks == DRIVE && !player.onGround()) {
                // The fall: drive the drop so the arrival is predictable.
                Vec3 vel = player.getDeltaMovement();
                // Math.min only ever speeds the fall up. A player already falling faster than
                // DRIVE_SPEED keeps their speed.
                player.setDeltaMovement(vel.x, Math.min(vel.y, DRIVE_SPEED), vel.z);
                player.hurtMarked = true;
            }
            // Fall distance is cleared every airborne tick, so the hop and the driven drop never
            // add vanilla fall damage.
            if (w.ticks > CROUCH) player.resetFallDistance();
            // A landing only counts from tick 6, three ticks after lift-off at CROUCH. This keeps
            // the ground contact at the moment of the hop from ending the slam at once. After
            // MAX_TICKS the slam lands regardless of footing.
            boolean landed = w.ticks >= Math.max(CROUCH + 3, MIN_AIR) && player.onGround();
            if (landed || w.ticks >= MAX_TICKS) {
                // The entry is removed before the impact runs, so state() already reports 0 during
                // the impact.
                windups.remove();
                StormCharge.slow(player, false);
                impact(player, w.tier);
            }
        }
        tickArcs(event.getServer());
    }

    /** The hammer meets the world — the crater blast, then the lightning it sets off. */
    private static void impact(ServerPlayer player, ThunderTier tier) {
        ServerLevel level = player.serverLevel();
        // Aim point: the ground at hammer reach, else the spot at reach ahead of the feet.
        Vec3 at = contact(player);
        if (at == null) {
            float body = player.yBodyRot * Mth.DEG_TO_RAD;
            at = player.position().add(-Mth.sin(body) * REACH, 0.0, Mth.cos(body) * REACH);
        }
        StormCharge.broadcastPose(player, 3);

        // A thunder move may take over the slam entirely.
        float base = StormbreakerItem.artMight(player, Weapon.MJOLNIR);
        // When a thunder move claims the slam, no crater, arcs, ring or effects from this class
        // run.
        if (ThunderMoves.onSlam.impact(tier, player, at, CRATER_DAMAGE * base)) return;
        // An over tier strikes as the maximum tier.
        if (tier.over()) tier = ThunderTier.MAX;
        boolean over = tier.full();
        // Magnitude = base might, scaled by the charge tier.
        float boost = tier.damage;
        float might = base * boost;

        // This set is handed to the arcs formation, so anyone hit by the crater is never hit again
        // by a growing arc.
        Set<Integer> hit = new HashSet<>();
        // An over-charged crater is 4.8 × 1.3 = 6.24 blocks wide.
        double crater = CRATER * (over ? 1.3 : 1.0);
        for (LivingEntity e : StormArts.living(level,
                new AABB(at, at).inflate(crater + 1.0, 2.5, crater + 1.0))) {
            if (StormArts.spared(player, e)) continue;
            double dx = e.getX() - at.x;
            double dz = e.getZ() - at.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            double dy = e.getY() - at.y;
            // Reach is measured horizontally to the victim's near edge. The vertical window is 1.5
            // below to 2.5 above the aim point.
            if (d > crater + e.getBbWidth() * 0.5 || dy < -1.5 || dy > 2.5) continue;
            hit.add(e.getId());
            // Falloff: the centre takes the full blow, the rim less.
            float f = (float) (1.0 - 0.55 * Math.min(1.0, d / crater));
            // Invulnerability ticks are cleared, so a hit landing in the same tick as another
            // damage source is not swallowed.
            e.invulnerableTime = 0;
            Electric.surge(e, StormArts.blow(player), CRATER_DAMAGE * might * f);
            // A victim standing exactly on the aim point has no outward direction, so the owner's
            // look direction is used instead.
            Vec3 shove = d < 1.0e-3 ? player.getLookAngle() : new Vec3(dx, 0.0, dz);
            StormArts.knock(e, shove, 1.5 * f, 0.75 + 0.35 * f);
        }

        // ── The lightning arcs.
        long seed = level.random.nextLong();
        int count = over ? OVER_ARCS : ARCS;
        double range = over ? OVER_RANGE : RANGE;
        List<SlamArcs.Path> paths = SlamArcs.paths(level, at, seed, count, range);
        Arcs arcs = new Arcs(level, player.getUUID(), at, paths,
                ARC_DAMAGE * might, range, hit);
        ARCS_LIVE.add(arcs);
        // Over-charged: a shockwave ring expands through the formation, a sky-bolt is
        // shown, and a thunder nova hits everything close to the crater.
        if (over) {
            arcs.wave = WAVE_RANGE;
            arcs.waveDamage = WAVE_DAMAGE * might;
            PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, 128.0,
                    new ChargeFxPayload(5, player.getId(),
                            at.x, at.y, at.z, (float) WAVE_RANGE, seed, 0, tier.ordinal()));
            PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, 160.0,
                    new ChargeFxPayload(6, player.getId(),
                            at.x, at.y, at.z, 60.0f, seed ^ 0x5DEECE66DL, 0, tier.ordinal()));
            level.playSound(null, at.x, at.y, at.z, SoundEvents.TRIDENT_THUNDER.value(),
                    SoundSource.PLAYERS, 3.0F, 0.7F);
            // Thunder nova: an instant bolt on everything near the crater.
            for (LivingEntity e : StormArts.living(level,
                    new AABB(at, at).inflate(GIANT_RADIUS, GIANT_RADIUS, GIANT_RADIUS))) {
                if (StormArts.spared(player, e)) continue;
                // The box query is a cube, and this trims it to a true sphere of GIANT_RADIUS.
                if (e.distanceToSqr(at) > GIANT_RADIUS * GIANT_RADIUS) continue;
                e.invulnerableTime = 0;
                Electric.bolt(e, StormArts.lightning(player), GIANT_DAMAGE * might);
            }
        }

        // ── World FX: the crater, the thunder, and the ground's pulse.
        // The client slam effect; radius carries the live range so it scales with the formation.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, 96.0,
                new ChargeFxPayload(2, player.getId(),
                        at.x, at.y, at.z, (float) range, seed, count, over ? 1 : 0));
        // The mini-bolt at the crater, larger when over-charged.
        StormArts.send(level, at, StormFxPayload.at(5, 1,
                at.x, at.y, at.z, 0.0, 0.0, 0.0, over ? 5.0F : 3.5F));
        // Ground burst: flash, explosion puffs and sparks.
        level.sendParticles(ParticleTypes.FLASH, at.x, at.y + 0.3, at.z,
                1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.4, at.z,
                over ? 4 : 2, 0.6, 0.2, 0.6, 0.0);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 0.3, at.z,
                over ? 70 : 40, 1.0, 0.3, 1.0, 0.6);
        // Dust of the struck block blooms out over the crater.
        BlockState struck = level.getBlockState(BlockPos.containing(at.x, at.y - 0.5, at.z));
        if (!struck.isAir()) {
            BlockParticleOption cinder = new BlockParticleOption(ParticleTypes.BLOCK, struck);
            level.sendParticles(cinder, at.x, at.y + 0.1, at.z,
                    over ? 140 : 90, crater * 0.6, 0.15, crater * 0.6, 0.4);
            // Block particles flung out and up in a ring.
            for (int i = 0; i < 28; i++) {
                double th = i * Mth.TWO_PI / 28.0f + level.random.nextDouble() * 0.2;
                double up = 0.45 + level.random.nextDouble() * 0.5;
                double out = 0.25 + level.random.nextDouble() * 0.35;
                level.sendParticles(cinder, at.x + Math.cos(th) * 0.6, at.y + 0.2,
                        at.z + Math.sin(th) * 0.6, 0,
                        Math.cos(th) * out, up, Math.sin(th) * out, 1.0);
            }
        }
        // A ring of cloud puffs pushed outward along the ground.
        for (int i = 0; i < 36; i++) {
            double th = i * Mth.TWO_PI / 36.0f;
            level.sendParticles(ParticleTypes.CLOUD,
                    at.x + Math.cos(th) * 0.8, at.y + 0.15, at.z + Math.sin(th) * 0.8,
                    0, Math.cos(th) * 0.55, 0.02, Math.sin(th) * 0.55, 1.0);
        }
        // Impact sounds: the heavy mace landing, an explosion, both thunder claps, the
        // storm bolt, an anvil clang and the bolt impact.
        level.playSound(null, at.x, at.y, at.z, SoundEvents.MACE_SMASH_GROUND_HEAVY,
                SoundSource.PLAYERS, 2.0F, 0.7F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 1.6F, 0.6F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.PLAYERS, 2.5F, 0.75F);
        level.playSound(null, at.x, at.y, at.z, ModSounds.STORM_BOLT.get(),
                SoundSource.PLAYERS, 3.0F, 0.85F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS,
                1.0F, 0.45F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_IMPACT,
                SoundSource.PLAYERS, 1.5F, 0.8F);
        if (over) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_SONIC_BOOM,
                    SoundSource.PLAYERS, 1.8F, 0.6F);
            // Extra effects for over-charged slams only.
            StormCharge.overchargeFx(level, at);
        }
        // Ground pulse: nearby players feel the shake, fading over reach.
        for (ServerPlayer p : level.players()) {
            double dist = p.position().distanceTo(at);
            if (dist > SHAKE_RANGE) continue;
            // The shake fades linearly with distance but never drops below 20% strength. At 14
            // blocks a normal slam shakes at 0.75 × 0.6 = 0.45.
            float f = (float) (1.0 - dist / SHAKE_RANGE);
            ScreenFx.shake(p, over ? 18 : 12, (over ? 1.1F : 0.75F) * (0.2F + 0.8F * f));
        }
    }

    /** Step every live arcs formation: grow, damage whoever the tips reach this tick,
        emit a crackle. */
    private static void tickArcs(MinecraftServer server) {
        Iterator<Arcs> it = ARCS_LIVE.iterator();
        while (it.hasNext()) {
            Arcs a = it.next();
            ServerPlayer owner = server.getPlayerList().getPlayer(a.owner);
            // Relog / dimension hop drops the formation — no cross-dimension damage.
            if (owner == null || owner.serverLevel() != a.level) { it.remove(); continue; }
            a.ticks++;
            // The formation outlives its arcs by the wave's travel time, so the
            // ring sweeps every radius band before the bookkeeping stops.
            int life = Math.max(ARC_TICKS, a.wave > 0 ? (int) Math.ceil(a.wave / WAVE_SPEED) + 1 : 0);
            if (a.ticks > life) { it.remove(); continue; }
            // Each tick advances every arc by two path points. Tick n covers points 2n-1 through
            // 2n, so tick 1 covers 1 to 2 and tick 3 covers 5 to 6. A path with more points than 2
            // × life never shows its far end.
            int from = (a.ticks - 1) * 2 + 1;
            int to = a.ticks * 2;
            // Where the growing tips are this tick.
            List<Vec3> heads = new ArrayList<>();
            for (SlamArcs.Path p : a.paths) {
                int end = Math.min(to, p.end());
                // Point indices are absolute along the formation, and a path's list starts at its
                // own start index. The start point itself is never a tip, and a path whose range
                // falls outside this tick adds nothing.
                for (int i = Math.max(from, p.start() + 1); i <= end; i++) {
                    heads.add(p.points().get(i - p.start()));
                }
            }
            // Expanding shockwave ring: each band is damaged the tick its crest passes.
            if (a.wave > 0.0) wave(owner, a);
            // This check also guarantees that the random tip pick for the crackle below has at
            // least one element.
            if (heads.isEmpty()) continue;
            // Expansion damage: any victim the current tips touch is hit, once each.
            double async = a.range + 2.0;
            for (LivingEntity e : StormArts.living(a.level,
                    new AABB(a.centre, a.centre).inflate(async, 4.0, async))) {
                if (a.hit.contains(e.getId()) || StormArts.spared(owner, e)) continue;
                for (Vec3 h : heads) {
                    double dx = e.getX() - h.x;
                    double dz = e.getZ() - h.z;
                    if (dx * dx + dz * dz > (TOUCH + e.getBbWidth() * 0.5)
                            * (TOUCH + e.getBbWidth() * 0.5)) continue;
                    double dy = e.getY() - h.y;
                    if (dy < -1.0 || dy > 1.5) continue;
                    a.hit.add(e.getId());
                    // Falloff by the victim's distance from the crater centre.
                    double dc = Math.sqrt(Math.pow(e.getX() - a.centre.x, 2) + Math.pow(e.getZ() - a.centre.z, 2));
                    // Arc falloff uses distance from the crater, not from the tip. Damage runs
                    // from full to 0.45 at the arc range.
                    float f = (float) (1.0 - 0.55 * Math.min(1.0, dc / a.range));
                    e.invulnerableTime = 0;
                    if (Electric.hurt(e, StormArts.lightning(owner), a.damage * f)) {
                        // Fire is set only when the lightning damage actually went through.
                        e.igniteForSeconds(2.0f);
                    }
                    Vec3 shove = new Vec3(e.getX() - a.centre.x, 0.0, e.getZ() - a.centre.z);
                    StormArts.knock(e, shove.lengthSqr() < 1.0e-4 ? owner.getLookAngle() : shove, 1.1 * f, 0.45 * f);
                    Vec3 hc = StormArts.centre(e);
                    a.level.sendParticles(ParticleTypes.ELECTRIC_SPARK, hc.x, hc.y, hc.z,
                            12, 0.3, 0.4, 0.3, 0.3);
                    a.level.playSound(null, hc.x, hc.y, hc.z, ModSounds.LIGHTNING_CRACKLE.get(),
                            SoundSource.PLAYERS, 0.8F, 1.3F + a.level.random.nextFloat() * 0.3F);
                    // Each victim is hit once per formation, even if several tips touch them.
                    break;
                }
            }
            // Crackle at a fresh tip — the ear follows them out.
            if (a.ticks % 2 == 0) {
                Vec3 tip = heads.get(a.level.random.nextInt(heads.size()));
                a.level.playSound(null, tip.x, tip.y, tip.z, ModSounds.LIGHTNING_CRACKLE.get(),
                        SoundSource.PLAYERS, 0.7F, 1.1F + a.level.random.nextFloat() * 0.5F);
            }
        }
    }

    /** Damage the thin band the shockwave crest sweeps through this tick. */
    private static void wave(ServerPlayer owner, Arcs a) {
        // The crest sits at ticks × WAVE_SPEED, capped at the ring's final radius. The damaged
        // band reaches back one step plus 0.6, so consecutive bands overlap and nobody standing
        // between two crests is skipped. At tick 5 the band runs from 6.6 to 9.0. At tick 17 it
        // runs from 27.6 to 30, the cap.
        double r1 = Math.min(a.wave, a.ticks * WAVE_SPEED);
        double r0 = Math.max(0.0, r1 - WAVE_SPEED - 0.6);
        if (r0 >= a.wave) return;
        for (LivingEntity e : StormArts.living(a.level,
                new AABB(a.centre, a.centre).inflate(r1 + 1.0, 3.0, r1 + 1.0))) {
            if (a.waveHit.contains(e.getId()) || StormArts.spared(owner, e)) continue;
            double dx = e.getX() - a.centre.x;
            double dz = e.getZ() - a.centre.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            double dy = e.getY() - a.centre.y;
            // The inner edge allows a full body width and the outer edge half of one, so a wide
            // mob straddling the previous crest still counts. The vertical window is -2 to +3
            // around the crater height.
            if (d < r0 - e.getBbWidth() || d > r1 + e.getBbWidth() * 0.5
                    || dy < -2.0 || dy > 3.0) continue;
            a.waveHit.add(e.getId());
            // Ring falloff goes from full damage at the centre to 0.4 at the final radius. For
            // example, d = 15 with a 30 radius gives 0.7.
            float f = (float) (1.0 - 0.6 * Math.min(1.0, d / a.wave));
            e.invulnerableTime = 0;
            Electric.hurt(e, StormArts.lightning(owner), a.waveDamage * f);
            StormArts.knock(e, d < 1.0e-3 ? owner.getLookAngle() : new Vec3(dx, 0.0, dz),
                    0.9 * f, 0.6 * f);
            // Spark burst on each victim the crest passes.
            Vec3 hc = StormArts.centre(e);
            a.level.sendParticles(ParticleTypes.ELECTRIC_SPARK, hc.x, hc.y, hc.z,
                    10, 0.3, 0.5, 0.3, 0.3);
        }
        if (a.ticks % 3 == 0) {
            a.level.playSound(null, a.centre.x, a.centre.y, a.centre.z,
                    ModSounds.LIGHTNING_CRACKLE.get(), SoundSource.PLAYERS, 1.2F,
                    0.7F + (float) (r1 / a.wave) * 0.5F);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the windup is cleared here. A running formation is dropped on its next tick once
        // the owner can no longer be found.
        if (WINDUPS.remove(event.getEntity().getUUID()) != null) {
            StormCharge.slow(event.getEntity(), false);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The state is static, so it is cleared in case a later server starts in the same process.
        WINDUPS.clear();
        ARCS_LIVE.clear();
    }
}
