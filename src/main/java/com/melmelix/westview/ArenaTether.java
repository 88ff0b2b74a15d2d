package com.melmelix.westview;

import com.melmelix.flight.Flight;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.joml.Vector3f;

/**
 * The tether. When an arena starts, the player is carried from where they stand to a landing point near
 * the rim, moved along a path each tick by game time, and only then gets control back.
 *
 * Each style arrives differently. The Mind style is a glide with an arc over it. The Chaos style holds
 * the player in place for a moment, then curves them through a point above a crater on the ground.
 *
 * Carried players take no damage and no fall damage, and keep that for a short grace after landing.
 * The same class also keeps boosting flyers off the rim and the ceiling.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ArenaTether {
    /**
     * Lowest height the arena keeps; nothing in this class reads it.
     */
    public static final double FLOOR = 6.0;

    /**
     * Carry lengths in game ticks, so 32 ticks is 1.6 seconds at the normal 20 ticks a second.
     */
    public static final int MIND_TICKS = 32;
    public static final int CHAOS_TICKS = 32;

    /** Fraction of the Chaos carry spent held in place before the curve starts. */
    public static final float CHAOS_GRIP = 0.2f;

    /** Ticks of safety after a carry lands. */
    private static final int GRACE = 20;

    /**
     * Only CEILING_FALL and CEILING_WARN are read here; the height the ceiling push uses comes
     * from ceilingY(), not from this value.
     */
    public static final double CEILING = 100.0;
    /**
     * How long the forgiven fall after a ceiling push stays valid: 600 ticks, thirty seconds at 20
     * ticks a second.
     */
    private static final int CEILING_FALL = 600;
    private static final int CEILING_WARN = 40;

    public enum Style {
        MIND, CHAOS
    }

    /** One carry, in game time. `from` → `to`; for the Chaos style `via` is the control point of the
     *  curve, lifted above the anchor on the ground. */
    private record Carry(ServerLevel level, Vec3 from, Vec3 via, Vec3 to, long start, int dur, Style style) {

        /**
         * k is the fraction of the carry elapsed, from 0 at start to 1 on landing; tick() never
         * calls this with k at or above 1.
         */
        Vec3 at(float k) {
            if (style == Style.MIND) {
                double s = ease(k);
                // The arc grows with horizontal distance: a 20-block glide rises 2.5 + 2.4 = 4.9
                // blocks at its middle, where sin(PI * s) is 1.
                double hump = 2.5 + 0.12 * Math.hypot(to.x - from.x, to.z - from.z);
                return from.lerp(to, s).add(0.0, Math.sin(Math.PI * s) * hump, 0.0);
            }
            // For the first fifth of the carry the player stays at `from`; with 32 ticks that is
            // about 6 ticks of hold.
            if (k < CHAOS_GRIP) {
                return from;
            }
            // Rescales the rest of k to 0..1 so the curve starts at `from` exactly when the hold
            // ends, with no jump.
            double s = ease((k - CHAOS_GRIP) / (1.0f - CHAOS_GRIP));
            double u = 1.0 - s;
            // Quadratic Bezier from `from` through the pull of `via` to `to`; at s = 0.5 the
            // weights are 0.25, 0.5 and 0.25.
            return from.scale(u * u).add(via.scale(2.0 * u * s)).add(to.scale(s * s));
        }
    }

    /**
     * Keyed by player UUID and shared by every level; each entry carries its own level, so tick(),
     * clear() and any() filter on it.
     */
    private static final Map<UUID, Carry> CARRIED = new ConcurrentHashMap<>();
    /**
     * Game time until which a landed player stays protected; entries are removed lazily by safe()
     * once the time has passed.
     */
    private static final Map<UUID, Long> SAFE_UNTIL = new ConcurrentHashMap<>();

    /** Whose next fall is forgiven, and until when (game time). Set by the ceiling push, separate from
     *  the carry's own protection. */
    private static final Map<UUID, Long> SOFT_FALL = new ConcurrentHashMap<>();

    /** The moment each player was last warned off the ceiling (game time), so the warning is not
     *  repeated every tick. */
    private static final Map<UUID, Long> WARNED = new ConcurrentHashMap<>();

    private ArenaTether() {
    }

    /**
     * Smoothstep: input clamped to 0..1, eased in and out, with ease(0.5) = 0.5 and zero slope at
     * both ends.
     */
    static double ease(double k) {
        k = Mth.clamp(k, 0.0, 1.0);
        return k * k * (3 - 2 * k);
    }

    /** True while this player is being carried. On the client the answer comes from
     *  `WestviewClientState`. */
    public static boolean carried(Player player) {
        // Server and client keep separate state, so the client check goes by entity id and the
        // server check by UUID.
        return player.level().isClientSide
                ? WestviewClientState.tethered(player.getId(), player.level())
                : CARRIED.containsKey(player.getUUID());
    }

    /** {@code true} once a point is past the given radius from the centre, or below y 74. */
    public static boolean outside(Vec3 at, double radius) {
        // Distance is horizontal only; the y test is applied separately below.
        double r = Math.hypot(at.x - WestviewRealm.CENTRE.x, at.z - WestviewRealm.CENTRE.z);
        return r > radius || at.y < 74.0;
    }

    /** Carry this player to the arena. Does nothing if they are already being carried. */
    public static void start(ServerPlayer p, Style style, double radius) {
        // A second start would overwrite the running carry and restart it from the player's
        // current, mid-path position.
        if (CARRIED.containsKey(p.getUUID())) {
            return;
        }
        ServerLevel level = p.serverLevel();
        // Drop flight and any gravity override before the carry takes over.
        Flight.stop(p);
        p.setNoGravity(false);

        Vec3 from = p.position();
        // Bearing of the player from the centre; the landing search fans out from this angle so
        // the carry tends to go outward on the player's side.
        double a = Math.atan2(from.z - WestviewRealm.CENTRE.z, from.x - WestviewRealm.CENTRE.x);
        Vec3 to = landing(level, a);
        // For the Mind style `via` goes unused by at(), so it is simply set to the landing point.
        Vec3 via = to;
        if (style == Style.CHAOS) {
            // The curve passes over ground along the player's bearing, no farther out than the radius or
            // the player's own distance.
            double r = Math.min(radius, Math.hypot(from.x - WestviewRealm.CENTRE.x, from.z - WestviewRealm.CENTRE.z));
            Vec3 anchor = anchor(level, a, r);
            // If no ground is found along the bearing, the curve bends over the landing point
            // instead.
            via = (anchor == null ? to : anchor).add(0, 2.5, 0);
            Vec3 g = anchor == null ? to : anchor;
            // Debris from the block under the anchor.
            BlockPos below = BlockPos.containing(g.x, g.y - 0.5, g.z);
            BlockState s = level.getBlockState(below);
            if (!s.isAir()) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, s), g.x, g.y + 0.2, g.z, 40, 1.6, 0.3, 1.6, 0.15);
            }
            // Red dust rising from the anchor.
            level.sendParticles(new DustParticleOptions(new Vector3f(0.85f, 0.04f, 0.12f), 2.0f), g.x, g.y + 0.5, g.z, 40, 1.5, 0.5, 1.5, 0.0);
            level.playSound(null, g.x, g.y, g.z, SoundEvents.ROOTED_DIRT_BREAK, SoundSource.HOSTILE, 2.0f, 0.5f);
            level.playSound(null, from.x, from.y, from.z, SoundEvents.EVOKER_PREPARE_ATTACK, SoundSource.HOSTILE, 2.0f, 0.6f);
        } else {
            // The tether taking hold.
            level.sendParticles(new DustParticleOptions(new Vector3f(1.0f, 0.84f, 0.18f), 2.0f),
                    from.x, from.y + 1.0, from.z, 30, 0.5, 0.8, 0.5, 0.0);
            level.playSound(null, from.x, from.y, from.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2.0f, 1.4f);
        }

        // The start is taken from game time, so the carry's progress follows the level clock and
        // not wall time.
        CARRIED.put(p.getUUID(), new Carry(level, from, via, to,
                level.getGameTime(), style == Style.MIND ? MIND_TICKS : CHAOS_TICKS, style));

        // Start the carry from rest.
        p.fallDistance = 0;
        p.setDeltaMovement(Vec3.ZERO);
        // Marks the velocity as changed so the server sends it to the client; without it the
        // client keeps its old motion.
        p.hurtMarked = true;

        p.displayClientMessage(Component.translatable(style == Style.MIND
                ? "message.melmelix.westview.tether_mind"
                : "message.melmelix.westview.tether_chaos")
                .withStyle(style == Style.MIND ? ChatFormatting.GOLD : ChatFormatting.RED), true);
    }

    /** The height the ceiling watches. */
    public static double ceilingY() {
        return 180.0;
    }

    /** A player reached the ceiling: stop their boost, put them four blocks below it heading down,
     *  forgive the fall that follows, and warn them. */
    public static void ceiling(ServerPlayer p, Style style) {
        ServerLevel level = p.serverLevel();
        Flight.setBoost(p, false);
        // Puts the player four blocks under the ceiling, one below the three-block margin brake()
        // checks, so the next brake check is not triggered at once.
        double y = ceilingY() - 4.0;
        p.teleportTo(level, p.getX(), y, p.getZ(), EnumSet.of(RelativeMovement.X_ROT, RelativeMovement.Y_ROT),
                p.getYRot(), p.getXRot());
        Vec3 v = p.getDeltaMovement();
        // Sends the player downward at a fixed speed and keeps 30% of their horizontal speed.
        p.setDeltaMovement(v.x * 0.3, -0.9, v.z * 0.3);
        p.hurtMarked = true;
        p.fallDistance = 0;
        // Only the first fall after this is forgiven: onFall removes the entry whether or not the
        // fall lands in time.
        SOFT_FALL.put(p.getUUID(), level.getGameTime() + CEILING_FALL);

        level.sendParticles(style == Style.MIND
                        ? new DustParticleOptions(new Vector3f(1.0f, 0.84f, 0.18f), 2.0f)
                        : new DustParticleOptions(new Vector3f(0.9f, 0.05f, 0.15f), 2.0f),
                p.getX(), p.getY() + 2.2, p.getZ(), 30, 1.2, 0.3, 1.2, 0.0);

        // Warn at most once every CEILING_WARN ticks; a clock that went backwards warns again.
        long now = level.getGameTime();
        Long last = WARNED.get(p.getUUID());
        // now < last covers a game clock that was set back, which would otherwise hold the warning
        // off for a long time.
        if (last == null || now - last >= CEILING_WARN || now < last) {
            WARNED.put(p.getUUID(), now);
            level.playSound(null, p.getX(), p.getY(), p.getZ(),
                    style == Style.MIND ? SoundEvents.BEACON_POWER_SELECT : SoundEvents.EVOKER_PREPARE_ATTACK,
                    SoundSource.HOSTILE, 1.5f, 0.7f);
            p.displayClientMessage(Component.translatable(style == Style.MIND
                    ? "message.melmelix.westview.ceiling_mind"
                    : "message.melmelix.westview.ceiling_chaos")
                    .withStyle(style == Style.MIND ? ChatFormatting.GOLD : ChatFormatting.RED), true);
        }
    }

    /** Stops a boost that would take the player past the rim or near the ceiling within two ticks, and
     *  removes the outward and upward parts of their velocity. */
    public static void brake(ServerPlayer p, double radius) {
        // Only a boosting flyer is braked; normal movement past the rim is left alone.
        if (!Flight.boosting(p)) {
            return;
        }
        Vec3 v = p.getDeltaMovement();
        // Where the player will be two ticks from now.
        Vec3 next = p.position().add(v.scale(2.0));
        // The rim check uses a margin of two blocks inside the radius; outside() also counts a
        // point below y 74 as beyond the rim.
        boolean rim = outside(next, radius - 2.0);
        boolean top = next.y > ceilingY() - 3.0;
        if (!rim && !top) {
            return;
        }
        Flight.setBoost(p, false);

        // Outward speed along the line from the centre.
        double ox = p.getX() - WestviewRealm.CENTRE.x;
        double oz = p.getZ() - WestviewRealm.CENTRE.z;
        // The 0.001 floor avoids dividing by zero when the player is exactly over the centre.
        double d = Math.max(0.001, Math.hypot(ox, oz));
        double out = (v.x * ox + v.z * oz) / d;

        double vx = v.x;
        double vz = v.z;
        // Only the outward part of the velocity is removed; inward and sideways motion is kept.
        if (rim && out > 0) {
            vx -= ox / d * out;
            vz -= oz / d * out;
        }
        double vy = top && v.y > 0 ? 0 : v.y;
        // A rim stop caused by dropping below y 74 also cancels the downward speed.
        if (rim && next.y < 74.0 && vy < 0) {
            vy = 0;
        }
        p.setDeltaMovement(vx, vy, vz);
        p.hurtMarked = true;
    }

    /** Advance every carry in this level by game time. A carry lands once `k` reaches 1; carries of
     *  players who left, died or changed level are dropped. */
    public static void tick(ServerLevel level) {
        long now = level.getGameTime();
        for (Iterator<Map.Entry<UUID, Carry>> it = CARRIED.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<UUID, Carry> e = it.next();
            Carry c = e.getValue();
            // Carries in other levels are left for that level's own tick.
            if (c.level != level) {
                continue;
            }
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(e.getKey());
            // Dropped without landing, so a player who died or left gets no grace period.
            if (p == null || !p.isAlive() || p.level() != level) {
                it.remove();
                continue;
            }

            // With start taken from the same clock, k reaches 1 after exactly dur ticks; a clock
            // set back makes k negative, which ease() clamps to the start point.
            float k = (float) (now - c.start) / c.dur;
            if (k >= 1.0f) {
                // Removed before land(), so carried() is false by the time the grace period
                // begins.
                it.remove();
                land(p, c.to);
                continue;
            }

            Vec3 at = c.at(k);
            move(p, at);
            // Trail particles every other game tick.
            if (now % 2 == 0) {
                if (c.style == Style.MIND) {
                    level.sendParticles(new DustParticleOptions(new Vector3f(1.0f, 0.84f, 0.18f), 1.3f),
                            at.x, at.y + 1.0, at.z, 6, 0.35, 0.6, 0.35, 0.0);
                } else {
                    level.sendParticles(new DustParticleOptions(new Vector3f(0.9f, 0.05f, 0.15f), 1.3f),
                            at.x, at.y + 1.0, at.z, 6, 0.4, 0.6, 0.4, 0.0);
                }
            }
        }
    }

    private static void land(ServerPlayer p, Vec3 to) {
        ServerLevel level = p.serverLevel();
        move(p, to);
        // Lift the player out of any blocks at the landing point, up to twelve blocks.
        for (int i = 0; i < 12 && !level.noCollision(p); i++) {
            move(p, p.position().add(0, 1, 0));
        }
        p.setNoGravity(false);
        p.fallDistance = 0;
        p.setDeltaMovement(Vec3.ZERO);
        p.hurtMarked = true;
        // Grace of GRACE ticks counted from landing, checked in safe().
        SAFE_UNTIL.put(p.getUUID(), level.getGameTime() + GRACE);
        level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 1.2f, 0.8f);
    }

    private static void move(ServerPlayer p, Vec3 at) {
        p.teleportTo(p.serverLevel(), at.x, at.y, at.z,
                EnumSet.of(RelativeMovement.X_ROT, RelativeMovement.Y_ROT), p.getYRot(), p.getXRot());
        // A teleport every tick with velocity cleared keeps client prediction from drifting
        // between steps.
        p.setDeltaMovement(Vec3.ZERO);
        // Clearing the fall distance on every step stops the carry's height from being counted as
        // a fall.
        p.fallDistance = 0;
    }

    /** End every carry in this level at once, landing each player still alive and present at their
     *  target. */
    public static void clear(ServerLevel level) {
        for (Iterator<Map.Entry<UUID, Carry>> it = CARRIED.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<UUID, Carry> e = it.next();
            if (e.getValue().level != level) {
                continue;
            }
            // Removed before the player check, so entries for absent players are dropped as well.
            it.remove();
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(e.getKey());
            if (p != null && p.isAlive() && p.level() == level) {
                land(p, e.getValue().to);
            }
        }
    }

    public static boolean any(ServerLevel level) {
        for (Carry c : CARRIED.values()) {
            if (c.level == level) {
                return true;
            }
        }
        return false;
    }

    /** The carries in this level as a tag, one entry per online player, with game-time start and
     *  duration. */
    public static CompoundTag encode(ServerLevel level) {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Carry> e : CARRIED.entrySet()) {
            Carry c = e.getValue();
            if (c.level != level) {
                continue;
            }
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(e.getKey());
            // Players who are offline are skipped, since the entity id they would be written under
            // does not exist.
            if (p == null) {
                continue;
            }
            CompoundTag t = new CompoundTag();
            t.putInt("Id", p.getId());
            t.putLong("Start", c.start);
            t.putInt("Dur", c.dur);
            t.putBoolean("Chaos", c.style == Style.CHAOS);
            // `via` sits 2.5 above the anchor; the anchor itself is written.
            t.putDouble("AX", c.via.x);
            // Undoes the 2.5 lift added in start(); for the Mind style this writes 2.5 below the
            // landing point.
            t.putDouble("AY", c.via.y - 2.5);
            t.putDouble("AZ", c.via.z);
            t.putDouble("LX", c.to.x);
            t.putDouble("LY", c.to.y);
            t.putDouble("LZ", c.to.z);
            list.add(t);
        }
        tag.put("L", list);
        return tag;
    }

    // --- landing points ------------------------------------------------------------------------

    /** A standing place 9 to 17 blocks out from the centre, tried at angles fanning out from the given
     *  bearing, outside the house, on solid ground with two blocks of air above. Falls back to a fixed
     *  spot if none is found. */
    private static Vec3 landing(ServerLevel level, double angle) {
        Vec3 c = WestviewRealm.CENTRE;
        // Distances of 9, 11, 13, 15 and 17 blocks, each trying 16 angles before moving farther
        // out.
        for (double d = 9.0; d <= 17.0; d += 2.0) {
            for (int i = 0; i < 16; i++) {
                // Alternates sides at steps of PI/8: i = 0..5 gives offsets +0, -1, +1, -2, +2, -3
                // steps, so bearings close to the player's are tried first.
                double a = angle + ((i % 2 == 0 ? 1 : -1) * ((i + 1) / 2) * (Math.PI / 8.0));
                double x = c.x + Math.cos(a) * d;
                double z = c.z + Math.sin(a) * d;
                if (house(x, z)) {
                    continue;
                }
                Vec3 g = ground(level, x, z);
                if (g != null) {
                    return g;
                }
            }
        }
        // Fixed fallback spot; if it has no ground either, a fixed height of 81 is used without a
        // check.
        Vec3 walk = ground(level, 0.5, -14.5);
        return walk != null ? walk : new Vec3(0.5, 81, -14.5);
    }

    private static Vec3 ground(ServerLevel level, double x, double z) {
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        // Searches only y 84 down to 77, from the top; the highest match wins.
        for (int y = 84; y >= 77; y--) {
            BlockPos pos = new BlockPos(bx, y, bz);
            // The standing block must be a full collision block, not a slab or other partial
            // shape.
            if (!level.getBlockState(pos).isCollisionShapeFullBlock(level, pos)) {
                continue;
            }
            if (!level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()) {
                continue;
            }
            if (!level.getBlockState(pos.above(2)).getCollisionShape(level, pos.above(2)).isEmpty()) {
                continue;
            }
            // Centred on the block, standing on its top face.
            return new Vec3(bx + 0.5, y + 1.0, bz + 0.5);
        }
        return null;
    }

    private static boolean house(double x, double z) {
        // A rectangle around x = 0.5: from x -7.5 to 8.5 and z -8 to 7, exclusive.
        return Math.abs(x - 0.5) < 8.0 && z > -8.0 && z < 7.0;
    }

    /** Ground along the given bearing, searched inward from the given distance — where the Chaos
     *  style's curve passes. */
    private static Vec3 anchor(ServerLevel level, double angle, double from) {
        Vec3 c = WestviewRealm.CENTRE;
        // Goes inward one block at a time and stops at 2 blocks from the centre.
        for (double d = from; d >= 2.0; d -= 1.0) {
            double x = c.x + Math.cos(angle) * d;
            double z = c.z + Math.sin(angle) * d;
            Vec3 g = ground(level, x, z);
            if (g != null) {
                return g;
            }
        }
        return null;
    }

    // --- protection while carried and just after landing --------------------------------------

    private static boolean safe(Player p) {
        if (CARRIED.containsKey(p.getUUID())) {
            return true;
        }
        Long until = SAFE_UNTIL.get(p.getUUID());
        if (until == null) {
            return false;
        }
        // The grace covers the tick equal to `until` itself.
        if (p.level().getGameTime() > until) {
            SAFE_UNTIL.remove(p.getUUID());
            return false;
        }
        return true;
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Damage tagged as bypassing invulnerability still goes through.
        if (event.getEntity() instanceof ServerPlayer p && safe(p) && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // Removed before the check, so a soft fall is used up by the first landing even when it
        // came too late.
        Long soft = SOFT_FALL.remove(p.getUUID());
        // && binds before ||: canceled when safe, or when a soft fall is recorded and still within
        // its time.
        if (safe(p) || soft != null && p.level().getGameTime() <= soft) {
            event.setCanceled(true);
        }
    }

    /** A player who logs out mid-carry must not be logged back in still wearing the animation. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        CARRIED.remove(event.getEntity().getUUID());
        SAFE_UNTIL.remove(event.getEntity().getUUID());
        SOFT_FALL.remove(event.getEntity().getUUID());
        WARNED.remove(event.getEntity().getUUID());
    }
}
