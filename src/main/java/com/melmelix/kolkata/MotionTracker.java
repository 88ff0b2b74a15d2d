package com.melmelix.kolkata;

import com.melmelix.gamma.beast.GammaBeastEntity;
import com.melmelix.kolkata.hunt.HideSpots;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** The Motion Tracker: reports things that MOVED since the last sample, not what is there.
    Detection compares positions against the previous sample.

    It picks up Gamma Beasts that moved, other players that moved, and scripted phantoms,
    within RANGE horizontally and RANGE_Y vertically. Contacts are sent through TrailNetwork
    to players holding the tracker, or carrying it with it raised. */
@EventBusSubscriber(modid = "melmelix")
public final class MotionTracker {

    private MotionTracker() {}

    /** Most contacts reported per scan. */
    public static final int MAX = 12;
    /** Horizontal reach of the tracker. */
    public static final double RANGE = 30.0;
    /** How far above/below you still counts. */
    public static final double RANGE_Y = 14.0;
    /** Evaluate every few ticks: cheap, and movement doesn't need 20 samples a second. */
    static final int EVERY = 4;
    /** Ticks between noise pulses that hunting beasts nearby can hear. */
    public static final int PULSE = 40;
    /** Radius in which a hunting beast hears the tracker. */
    static final double HEARD = 8.0;
    /** Loudness of that noise. */
    static final float LOUDNESS = 0.35F;

    /** Contact kinds. */
    public static final int K_BEAST = 0;
    public static final int K_ALLY = 1;
    public static final int K_UNKNOWN = 2;

    /** A scripted fake contact: `path.apply(age)` gives its position, or null when none. */
    private record Phantom(IntFunction<Vec3> path, int kind, int born, int life) {}

    private static final List<Phantom> PHANTOMS = new ArrayList<>();

    /**
     * Positions from the previous sample: beasts keyed by entity id, players keyed by UUID.
     */
    private static final Map<Integer, Vec3> LAST = new HashMap<>();
    private static final Map<UUID, Vec3> LAST_P = new HashMap<>();
    /** Players with the tracker raised from the inventory. */
    private static final Set<UUID> RAISED = new HashSet<>();
    /**
     * Counts server ticks since start; phantom ages and the EVERY and PULSE cadences are read from
     * it.
     */
    private static int clock;

    /** Client raised/lowered the tracker. Raising also scans right away. */
    static void raise(ServerPlayer p, boolean up) {
        if (!up) {
            RAISED.remove(p.getUUID());
        } else if (Flashlight.here(p) && TrailGearItem.carries(p, 2) && !p.isSpectator()) {
            RAISED.add(p.getUUID());
            TrailNetwork.contacts(p, scan(p, p.serverLevel())); // at once, not at next interval
        }
    }

    /** Does this player have the tracker up (held, or raised from the inventory)? */
    private static boolean using(ServerPlayer p) {
        return TrailGearItem.holding(p, 2)
                || (RAISED.contains(p.getUUID()) && TrailGearItem.carries(p, 2));
    }

    /** Add a phantom walking `path` (indexed by age in ticks) as a contact of `kind`,
        for `ticks` ticks. */
    static void phantom(IntFunction<Vec3> path, int kind, int ticks) {
        // Birth is stamped with the current clock, so age equals clock - born.
        PHANTOMS.add(new Phantom(path, kind, clock, ticks));
    }

    /** Remove every live phantom. */
    static void clearPhantoms() {
        PHANTOMS.clear();
    }

    /** A deliberate sweep: plays the pulse sound and sends readings now. */
    static void pingNow(ServerPlayer p) {
        if (!Flashlight.here(p)) {
            p.displayClientMessage(Component
                    .translatable("message.melmelix.og.tracker.not_here")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        p.level().playSound(null, p.getX(), p.getEyeY(), p.getZ(),
                KolkataRegistry.TRACKER_PULSE.get(),
                SoundSource.PLAYERS, 0.5F, 1.2F);
        TrailNetwork.contacts(p, scan(p, p.serverLevel()));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        clock++;
        // Expires phantoms every tick; one with life 20 is still scanned at age 20 and dropped at
        // age 21.
        PHANTOMS.removeIf(ph -> clock - ph.born > ph.life);
        // With EVERY 4 and PULSE 40, every tenth scan also makes the tracker audible.
        if (clock % EVERY != 0) return;

        ServerLevel level = event.getServer().getLevel(Kolkata.KEY);
        if (level == null) return;

        List<ServerPlayer> holders = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (Flashlight.here(p) && using(p) && !p.isSpectator()) holders.add(p);
        }
        // With nobody using the tracker the history is dropped, so the next first scan reports
        // every beast in range as moving.
        if (holders.isEmpty()) { LAST.clear(); LAST_P.clear(); return; }

        for (ServerPlayer p : holders) {
            TrailNetwork.contacts(p, scan(p, level));
            // Every PULSE ticks the tracker makes a noise that hunting beasts nearby can hear.
            if (clock % PULSE == 0) heard(p, level);
        }

        // History is refreshed only after all scans, so every holder compares against the same
        // previous sample.
        LAST.clear();
        for (GammaBeastEntity b : beasts(level, holders)) LAST.put(b.getId(), b.position());
        LAST_P.clear();
        for (ServerPlayer q : level.players()) LAST_P.put(q.getUUID(), q.position());
    }

    /** Every Gamma Beast in range of any of the given players, without duplicates. */
    private static List<GammaBeastEntity> beasts(ServerLevel level, List<ServerPlayer> near) {
        List<GammaBeastEntity> out = new ArrayList<>();
        for (ServerPlayer p : near) {
            for (GammaBeastEntity b : level.getEntitiesOfClass(GammaBeastEntity.class,
                    new AABB(p.position(), p.position()).inflate(RANGE, RANGE_Y, RANGE))) {
                if (!out.contains(b)) out.add(b);
            }
        }
        return out;
    }

    /** Moving beasts, moving players and live phantoms in range, nearest first, at most MAX. */
    private static float[] scan(ServerPlayer p, ServerLevel level) {
        List<float[]> found = new ArrayList<>();
        Vec3 me = p.position();
        AABB box = new AABB(me, me).inflate(RANGE, RANGE_Y, RANGE);
        for (GammaBeastEntity b : level.getEntitiesOfClass(GammaBeastEntity.class, box)) {
            Vec3 was = LAST.get(b.getId());
            // A beast with no prior sample counts as moving. 0.0064 is 0.08 squared, so a drift of
            // 0.08 blocks or less over the interval is ignored.
            if (was == null || was.distanceToSqr(b.position()) > 0.0064) add(found, me, b.position(), K_BEAST);
        }
        for (ServerPlayer q : level.players()) {
            // 900 is 30 squared, a spherical cutoff. It is applied before the box checks used for
            // beasts.
            if (q == p || q.isSpectator() || q.position().distanceToSqr(me) > 900.0) continue;
            Vec3 was = LAST_P.get(q.getUUID());
            // A player with no prior sample is skipped, unlike beasts; moves of 0.2 blocks or less
            // are ignored.
            if (was != null && was.distanceToSqr(q.position()) > 0.2 * 0.2) add(found, me, q.position(), K_ALLY);
        }
        for (Phantom ph : PHANTOMS) {
            // Age is clock - born, so the path gets 0 on the tick the phantom was added.
            Vec3 at = ph.path.apply(clock - ph.born);
            if (at != null && Math.abs(at.y - me.y) <= RANGE_Y && horiz(at, me) <= RANGE) {
                add(found, me, at, ph.kind);
            }
        }
        // Nearest first, so the cap drops the farthest contacts.
        found.sort((a, b) -> Double.compare(a[4], b[4]));
        // Pack four floats per contact: x, z, height offset from the player, kind.
        int n = Math.min(MAX, found.size());
        // For example, 3 contacts pack into 12 floats; the sort distance in slot 4 is dropped.
        float[] out = new float[n * 4];
        for (int i = 0; i < n; i++) System.arraycopy(found.get(i), 0, out, i * 4, 4);
        return out;
    }

    /** One contact: x, z, height offset from the player, kind, then the horizontal distance for sorting. */
    private static void add(List<float[]> found, Vec3 me, Vec3 at, int kind) {
        found.add(new float[]{(float) at.x, (float) at.z, (float) (at.y - me.y), kind, (float) horiz(at, me)});
    }

    /** Horizontal-only distance. */
    private static double horiz(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static void heard(ServerPlayer p, ServerLevel level) {
        // Hidden players never alert beasts, even while carrying the tracker.
        if (HideSpots.isHidden(p)) return; // hidden = not heard
        for (GammaBeastEntity b : level.getEntitiesOfClass(GammaBeastEntity.class,
                new AABB(p.position(), p.position()).inflate(HEARD))) {
            if (b.mode() == GammaBeastEntity.Mode.HUNT) b.hearNoise(p.position(), LOUDNESS);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        RAISED.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // All state is static, so it is cleared here; otherwise a later server in the same process
        // would inherit phantoms and old positions.
        RAISED.clear();
        PHANTOMS.clear();
        LAST.clear();
        LAST_P.clear();
    }
}
