package com.melmelix.quantum.realm.skyrift;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.QuantumShape;
import com.melmelix.world.TeleportLock;
import com.melmelix.world.seamless.Seamless;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Walking into a sky rift carries the player to a destination elsewhere in the Quantum Realm.
 * The whole stretch between the last two ticks is tested, not just the current position, so fast movement
 * can't tunnel past a rift without triggering it.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SkyRiftTravel {

    private SkyRiftTravel() {
    }

    // Rest after a crossing, in ticks
    public static final int COOLDOWN = 120;

    // Rest after a failed crossing, in ticks
    private static final int FIZZLE = 60;

    /**
     * Per-player memory between ticks
     */
    private static final class State {
        // Rifts within reach, rescanned sparingly
        List<SkyRifts.Rift> near = List.of();
        double scanX = Double.NaN;
        double scanZ;
        long scanAt;

        // Rift being approached
        long readyUntil;
        long warmAt;
        long restUntil;

        // Chosen destination, so a squiggling walker keeps the same one
        long readyFor = Long.MIN_VALUE;
        double destX;
        double destZ;
        boolean dest;

        // Previous position, for sweeps
        Vec3 last;
    }

    private static final Map<UUID, State> STATES = new HashMap<>();

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        ServerLevel level = QuantumRealm.level(event.getServer());
        // With no realm level or no players in it, all per-player state is dropped.
        if (level == null || level.players().isEmpty()) {
            if (!STATES.isEmpty()) {
                STATES.clear();
            }
            return;
        }

        long now = level.getGameTime();
        List<ServerPlayer> players = new ArrayList<>(level.players());
        for (ServerPlayer p : players) {
            if (!p.isAlive() || p.isSpectator() || p.isSleeping()) {
                // Dead, spectating or sleeping players are forgotten
                STATES.remove(p.getUUID());
                continue;
            }
            tick(level, p, STATES.computeIfAbsent(p.getUUID(), k -> new State()), now);
        }

        // Remove departed players
        if (now % 200 == 0 && STATES.size() > players.size()) {
            Set<UUID> here = new HashSet<>();
            for (ServerPlayer p : players) {
                here.add(p.getUUID());
            }
            STATES.keySet().retainAll(here);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        STATES.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        STATES.clear();
    }

    private static void tick(ServerLevel level, ServerPlayer p, State s, long now) {
        Vec3 at = p.position().add(0, p.getBbHeight() * 0.5, 0);
        // No memory, or the tick was stalled long enough to look like a teleport?
        Vec3 from = (s.last == null || s.last.distanceToSqr(at) > 1024) ? at : s.last;
        s.last = at;

        if (now < s.restUntil) {
            return;
        }

        // Pick up rifts nearby
        if (Double.isNaN(s.scanX) || now >= s.scanAt || Math.abs(at.x - s.scanX) > 24 || Math.abs(at.z - s.scanZ) > 24) {
            s.scanX = at.x;
            s.scanZ = at.z;
            s.scanAt = now + 40;
            List<SkyRifts.Rift> near = new ArrayList<>(SkyRifts.groundNear(at.x, at.z, 110));
            // Sky rifts are only gathered above y 150, and then from a wider radius of 420 instead
            // of 110.
            if (at.y > 150) {
                // Sky rifts sit up high
                near.addAll(SkyRifts.skyNear(at.x, at.z, 420));
            }
            s.near = near;
        }

        for (SkyRifts.Rift r : s.near) {
            // Closest approach of this tick's movement to the rift's center
            double d2 = segmentDistSqr(from, at, r.x, r.y, r.z);
            double approach = r.approach();
            if (d2 > approach * approach) {
                continue;
            }

            // The destination is kept while the player stays near the same rift; it is picked
            // again only for another rift, or once the 600-tick window has run out.
            if (s.readyFor != r.id || now >= s.readyUntil) {
                // New approach: pick a destination
                s.readyFor = r.id;
                s.readyUntil = now + 600;
                s.dest = choose(level, r, p.getRandom(), s);
                s.warmAt = Long.MIN_VALUE;
            }

            // Destination chunks begin loading on approach
            if (s.dest && (s.warmAt == Long.MIN_VALUE || now - s.warmAt >= 100)) {
                s.warmAt = now;
                Seamless.warm(level, s.destX,
                        QuantumShape.groundEstimate((int) Math.floor(s.destX), (int) Math.floor(s.destZ)), s.destZ, 2);
            }

            // Close enough to cross, unless something holds the player back
            double trigger = r.trigger();
            if (d2 <= trigger * trigger) {
                // A held-back player rests for 20 ticks and is not carried; returning here also
                // stops other rifts in range from being tried this tick.
                if (!TeleportLock.locked(p) && !Cutscenes.shielded(p, null) && !QuantumRealm.carrying(p)) {
                    carry(level, p, r, s, now);
                } else {
                    s.restUntil = now + 20;
                }
                // Only the first rift within trigger range is acted on per tick.
                return;
            }
        }
    }

    /**
     * Squared distance from the segment a-b to a single point
     */
    private static double segmentDistSqr(Vec3 a, Vec3 b, double x, double y, double z) {
        double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
        double len = dx * dx + dy * dy + dz * dz;
        // A near-zero movement would divide by almost nothing, so the segment collapses to its
        // start point; otherwise t is clamped to [0, 1] so the closest point stays on the segment.
        double t = len < 1e-9 ? 0
                : Math.max(0, Math.min(1, ((x - a.x) * dx + (y - a.y) * dy + (z - a.z) * dz) / len));
        double px = a.x + dx * t - x, py = a.y + dy * t - y, pz = a.z + dz * t - z;
        return px * px + py * py + pz * pz;
    }

    /**
     * Picks where the rift leads - a random landable point in a ring around it, or the far end for long-way rifts.
     * The choice is kept for the duration of the approach, so wandering about won't shuffle where it lands.
     */
    private static boolean choose(ServerLevel level, SkyRifts.Rift r, RandomSource random, State s) {
        if (r.longWay()) {
            double[] far = SkyRifts.farEnd(r);
            if (far != null && level.getWorldBorder().isWithinBounds(far[0], far[1])) {
                s.destX = far[0];
                s.destZ = far[1];
                return true;
            }
        }
        // Ring distances depend on the kind of rift
        double lo = r.longWay() ? 2200 : (r.kind == 1 ? 600 : 300);
        double hi = r.longWay() ? 4200 : (r.kind == 1 ? 2000 : 1300);
        for (int tries = 0; tries < 24; tries++) {
            double a = random.nextDouble() * Math.PI * 2;
            double d = lo + random.nextDouble() * (hi - lo);
            // Flooring and adding 0.5 puts the point at the center of a block column.
            double x = Math.floor(r.x + Math.cos(a) * d) + 0.5;
            double z = Math.floor(r.z + Math.sin(a) * d) + 0.5;
            if (SkyRifts.landable(x, z) && level.getWorldBorder().isWithinBounds(x, z)
                    && SkyRifts.groundNear(x, z, 24).isEmpty()) {
                s.destX = x;
                s.destZ = z;
                return true;
            }
        }
        // False after 24 failed tries; callers must check this before using destX and destZ.
        return false;
    }

    private static boolean hot(BlockState st) {
        if (!st.getFluidState().isEmpty()) {
            return true;
        }
        String path = BuiltInRegistries.BLOCK.getKey(st.getBlock()).getPath();
        // Matching on registry path parts, plus any fluid, rules out a whole family of harmful
        // blocks without listing each one.
        return path.contains("magma") || path.contains("molten") || path.contains("lava") || path.contains("fire")
                || path.contains("cactus") || path.contains("berry") || path.contains("wither") || path.contains("powder_snow");
    }

    /**
     * Standing block of a column, or MIN_VALUE if there is no solid land to stand on.
     */
    private static int footing(ServerLevel level, int x, int z, BlockPos.MutableBlockPos pos) {
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // Columns hugging the bottom or within 3 blocks of the top of the build height are
        // refused, leaving room for the body above.
        if (y <= level.getMinBuildHeight() + 1 || y >= level.getMaxBuildHeight() - 3) {
            return Integer.MIN_VALUE;
        }
        BlockState below = level.getBlockState(pos.set(x, y - 1, z));
        if (hot(below) || !below.isFaceSturdy(level, pos, Direction.UP)) {
            return Integer.MIN_VALUE;
        }
        // Body space must be clear, too.
        for (int k = 0; k < 3; k++) {
            BlockState st = level.getBlockState(pos.set(x, y + k, z));
            if (!st.getFluidState().isEmpty() || !st.getCollisionShape(level, pos).isEmpty() || hot(st)) {
                return Integer.MIN_VALUE;
            }
        }
        return y;
    }

    /**
     * The footing to stand on near the aim point.
     * <p>
     * Rings of columns are sampled outward from the aim point. A column counts only if it and a neighbour have
     * footing; the first one close to the estimated ground wins, otherwise the first one found at all.
     */
    static BlockPos landing(ServerLevel level, double x, double z) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        int ground = QuantumShape.groundEstimate(bx, bz);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos high = null;
        // Load every chunk the rings can reach first
        for (int cx = (bx - 13) >> 4; cx <= (bx + 13) >> 4; cx++) {
            for (int cz = (bz - 13) >> 4; cz <= (bz + 13) >> 4; cz++) {
                level.getChunk(cx, cz);
            }
        }
        // Rings walk outward from the aim point, sampling every second block
        for (int ring = 0; ring <= 6; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Only the outer edge of each square ring is sampled, so inner columns aren't
                    // checked twice.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    int cx = bx + dx * 2, cz = bz + dz * 2;
                    int y = footing(level, cx, cz, pos);
                    // A lone standable column is skipped; it needs at least one neighbour east or
                    // south with footing too.
                    if (y == Integer.MIN_VALUE || (footing(level, cx + 1, cz, pos) == Integer.MIN_VALUE
                            && footing(level, cx, cz + 1, pos) == Integer.MIN_VALUE)) {
                        continue;
                    }
                    // A footing within 24 blocks of the estimated ground height returns at once;
                    // footings off the estimate, such as on a high ledge, are only kept as a
                    // fallback.
                    if (Math.abs(y - ground) <= 24) {
                        return new BlockPos(cx, y, cz);
                    }
                    if (high == null) {
                        high = new BlockPos(cx, y, cz);
                    }
                }
            }
        }
        // No footing near the estimated ground: fall back to the first footing found, if any
        return high;
    }

    /**
     * Carries the player through the rift
     */
    private static void carry(ServerLevel level, ServerPlayer p, SkyRifts.Rift r, State s, long now) {
        BlockPos land = null;
        RandomSource random = p.getRandom();
        // Up to four tries: the approach destination, then for long-way rifts a point shifted 72
        // blocks, then fresh picks from the ring.
        for (int tries = 0; tries < 4 && land == null; tries++) {
            if (tries == 0 && s.dest) {
                // Keep the destination chosen on approach
            } else if (tries == 1 && s.dest && r.longWay()) {
                // The far end had no footing: try once more nearby
                double a = random.nextDouble() * Math.PI * 2;
                s.destX += Math.cos(a) * 72;
                s.destZ += Math.sin(a) * 72;
                // Moving the destination changes it in place, so a later try that calls choose
                // again overwrites it.
                if (!SkyRifts.landable(s.destX, s.destZ) || !level.getWorldBorder().isWithinBounds(s.destX, s.destZ)) {
                    continue;
                }
            } else if (!(s.dest = choose(level, r, random, s))) {
                continue;
            }
            land = landing(level, s.destX, s.destZ);
        }
        // Whether the crossing works or fails, the approach ends here, so the next approach picks
        // a new destination.
        s.readyFor = Long.MIN_VALUE;

        if (land == null) {
            s.restUntil = now + FIZZLE;
            level.playSound(null, p.getX(), p.getY(), p.getZ(), SkyRiftSounds.THUNDER, SoundSource.AMBIENT, 0.8F, 1.5F);
            return;
        }

        double tx = land.getX() + 0.5, ty = land.getY(), tz = land.getZ() + 0.5;

        Vec3 was = p.position();

        level.playSound(null, was.x, was.y, was.z, SkyRiftSounds.ENTER, SoundSource.AMBIENT, 1.0F,
                r.kind == 2 ? 0.8F : 1.0F);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, was.x, was.y + 1.0, was.z, 40, 0.5, 0.8, 0.5, 0.12);

        // Mounts are left behind
        if (p.isPassenger()) {
            p.stopRiding();
        }

        Seamless.warm(level, tx, ty, tz, 2);
        Seamless.around(p, 5, () -> p.teleportTo(level, tx, ty, tz, Set.of(), p.getYRot(), p.getXRot()));
        s.restUntil = now + COOLDOWN;
        // Clearing the last position makes the next tick sweep from the arrival point only;
        // keeping it would test the whole line from the old spot to the new one against every
        // rift.
        s.last = null; // next tick would otherwise fake a sweep through the whole journey
        s.scanX = Double.NaN;

        // Effects and the movement reset run only when the player actually moved at least one
        // block.
        if (p.position().distanceToSqr(was) < 1) {
            return; // the teleport didn't move the player - no arrival effects
        }

        p.resetFallDistance();
        p.setDeltaMovement(Vec3.ZERO);
        // Zeroing velocity and fall distance keeps the player from carrying the momentum or fall
        // damage of the walk into the landing.
        p.hurtMarked = true; // make clients accept the new position now

        level.playSound(null, tx, ty, tz, SkyRiftSounds.ARRIVE, SoundSource.AMBIENT, 1.0F, 1.0F);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, tx, ty + 1.0, tz, 60, 0.6, 0.9, 0.6, 0.2);
        level.sendParticles(ParticleTypes.END_ROD, tx, ty + 1.0, tz, 12, 0.5, 0.8, 0.5, 0.05);

        if (r.longWay()) {
            p.displayClientMessage(Component.translatable("message.melmelix.sky_rift.far"), true);
        }
    }
}
