/*
 * Keeps the client's copy of galaxy progress, jump animation, charted-galaxy toast and open rifts.
 * GalaxyNetwork handlers write it on the game thread through enqueueWork. Render and screen code
 * read the static volatile fields directly. The version and chartedSerial counters go up on every
 * update, so a reader can spot a change by comparing with the value it last saw.
 */
package com.melmelix.space.galaxy;

import com.melmelix.quest.StoryMode;
import com.melmelix.space.SpaceSystem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class GalaxyClientState {
    private GalaxyClientState() {}

    /**
     * Bitmask indexed by Body ordinal, with Earth's bit set from the start so Earth counts as
     * visited before any Known packet arrives.
     */
    public static volatile long bodies = 1L << SpaceSystem.Body.EARTH.ordinal();
    public static volatile int galaxies = Galaxy.MILKY_WAY.bit();
    public static volatile int version;

    static void known(GalaxyNetwork.Known m) {
        // OR-ing the home bits back in means a server mask can never clear Earth or the Milky Way.
        bodies = m.bodies() | 1L << SpaceSystem.Body.EARTH.ordinal();
        galaxies = m.galaxies() | Galaxy.MILKY_WAY.bit();
        version++;
    }

    /**
     * -1 means no Jump packet has arrived yet. jumpAt stores the client's own receipt time, so
     * elapsed time is measured locally and not from server time.
     */
    public static volatile int jumpPhase = -1;
    public static volatile int jumpFrom;
    public static volatile int jumpTo;
    public static volatile long jumpAt;

    static void jump(GalaxyNetwork.Jump m) {
        jumpPhase = m.phase();
        jumpFrom = m.from();
        jumpTo = m.to();
        jumpAt = System.nanoTime();
    }

    /**
     * -1 until the first Charted packet. The serial lets charting the same galaxy twice still be
     * noticed.
     */
    public static volatile int chartedToast = -1;
    public static volatile int chartedSerial;

    static void toast(GalaxyNetwork.Charted m) {
        chartedToast = m.galaxy();
        chartedSerial++;
    }

    /**
     * closedAt stays 0 while the rift is open. It is volatile because it is set after
     * construction.
     */
    public static final class RiftView {
        public final Vec3 pos, facing;
        public final Galaxy tint;
        public final long openedAt;
        public volatile long closedAt;

        RiftView(Vec3 pos, Vec3 facing, Galaxy tint, long at) {
            this.pos = pos;
            this.facing = facing;
            this.tint = tint;
            this.openedAt = at;
        }
    }

    public static final Map<Integer, RiftView> RIFTS =
            new ConcurrentHashMap<>();

    /**
     * Stale entries are pruned only when some Rift packet arrives. Phase 0 then opens or replaces
     * the rift for that id, and any other phase marks it closed.
     */
    static void rift(GalaxyNetwork.Rift m) {
        long now = System.nanoTime();
        // Drop rifts closed more than 3 s ago or opened more than a minute ago.
        RIFTS.values().removeIf(r -> r.closedAt != 0 && now - r.closedAt > 3_000_000_000L
                || now - r.openedAt > 60_000_000_000L);
        if (m.phase() == 0) {
            // A near-zero facing is replaced with +Z so the view always has a usable direction.
            Vec3 f = m.facing().lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : m.facing().normalize();
            RIFTS.put(m.id(), new RiftView(m.pos(), f, Galaxy.byOrdinal(m.tint()), now));
        } else {
            RiftView r = RIFTS.get(m.id());
            // Keeping the first close time stops a repeated close packet from restarting the 3 s
            // window.
            if (r != null && r.closedAt == 0) r.closedAt = now;
        }
    }

    public static boolean charted(Galaxy g) {
        return (galaxies & g.bit()) != 0;
    }

    public static boolean visited(SpaceSystem.Body b) {
        return b != null && (bodies & 1L << b.ordinal()) != 0;
    }

    /**
     * Since && binds tighter than ||, a locked body is listed when it is on the story road with
     * story mode not off on the client, or when it has been visited. Dimensions that are not
     * bodies, Earth, and free listings pass at once.
     */
    public static boolean mayList(ResourceKey<Level> dim, boolean storyRoad, boolean free) {
        SpaceSystem.Body b = SpaceSystem.bodyOf(dim);
        if (b == null || b == SpaceSystem.Body.EARTH || free) return true;
        return storyRoad && !StoryMode.clientOff || visited(b);
    }
}
