/*
 * Every 60 server ticks, when the tick count modulo 60 is 37, the Wakanda level is checked for a
 * player within 90 blocks of a point 26 blocks along z from the lab door. Nothing happens until
 * the banner's chunk is both loaded and reported written by DepthsGen. After that, ensure matches
 * the entities inside a fixed lab box against the spots from DepthsSite: one captive engineer per
 * captive spot and exactly one banner. Per-slot tags tie each captive to its spot, so repeated
 * calls keep the counts steady instead of piling up duplicates.
 */
package com.melmelix.world.wakanda.depths;

import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.world.wakanda.Wakanda;
import com.melmelix.world.wakanda.people.CitizenEntity;
import com.melmelix.world.wakanda.people.CitizenKind;
import com.melmelix.world.wakanda.people.CitizenPick;
import com.melmelix.world.wakanda.people.CitizenSpawns;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Who is down there with you: the captive engineers in the lab, and the banner. */
@EventBusSubscriber(modid = "melmelix")
public final class DepthsCast {
    private DepthsCast() {}

    public static final String CAPTIVE = "ib_depths_captive";
    public static final String BANNER = "ib_depths_banner";

    /**
     * Only entities inside this box are counted, so a captive or banner outside it is not found,
     * and its slot is filled again by a fresh spawn.
     */
    private static AABB labBox() {
        return new AABB(860.0, -99.0, 1478.0,
                941.0, -78.0, 1537.0);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (event.getServer().getTickCount() % 60 != 37) return;
        ServerLevel level = event.getServer().getLevel(Wakanda.KEY);
        if (level == null || level.players().isEmpty()) return;

        // Only with a player near the lab, and only once the banner's chunk is loaded and generated.
        double[] door = DepthsSite.labDoor();
        boolean near = false;
        for (ServerPlayer p : level.players()) {
            // Squared distances are compared, and 90 * 90 = 8100.
            if (p.distanceToSqr(door[0], door[1], door[2] + 26) < 90.0 * 90.0) { near = true; break; }
        }
        double[] banner = DepthsSite.banner();
        // Chunk coordinates come from the floored block coordinate shifted right by 4, so x 900.5
        // becomes 900 and then chunk 56.
        if (!near || !level.hasChunk((int) Math.floor(banner[0]) >> 4, (int) Math.floor(banner[2]) >> 4)
                || !DepthsGen.written(level, (int) Math.floor(banner[0]) >> 4, (int) Math.floor(banner[2]) >> 4)) return;

        ensure(level);
    }

    /**
     * Callable directly as well as from the tick. It repairs what exists and spawns only what is
     * missing.
     */
    public static void ensure(ServerLevel level) {
        AABB box = labBox();
        double[][] spots = DepthsSite.captives();
        List<CitizenEntity> have = level.getEntitiesOfClass(CitizenEntity.class, box,
                e -> e.getTags().contains(CAPTIVE));
        boolean[] filled = new boolean[spots.length];
        for (CitizenEntity e : have) {
            int best = -1;
            for (int i = 0; i < spots.length; i++) {
                // Among the free spots, the last index matching one of the entity's per-slot tags
                // is kept. If a second entity tagged for spot 1 finds it already filled, best
                // stays -1 and that entity is discarded.
                if (!filled[i] && e.getTags().contains(CAPTIVE + i)) best = i;
            }
            if (best < 0) { e.discard(); continue; }
            filled[best] = true;
            // A captive is moved only after drifting more than 1.5 blocks from its spot. Index 3
            // of a spot is the yaw.
            if (e.distanceToSqr(spots[best][0], spots[best][1], spots[best][2]) > 1.5 * 1.5) {
                e.moveTo(spots[best][0], spots[best][1], spots[best][2], (float) spots[best][3], 0);
            }
        }
        for (int i = 0; i < spots.length; i++) {
            if (filled[i]) continue;
            CitizenEntity c = CitizenSpawns.spawn(level,
                    new CitizenPick.Pick(CitizenKind.ENGINEER, i, false),
                    spots[i][0], spots[i][1], spots[i][2], (float) spots[i][3], false);
            // When the spawn returns null, the spot stays unfilled and is retried on the next
            // call.
            if (c == null) continue;
            c.addTag(CAPTIVE);
            c.addTag(CAPTIVE + i);
            // Captives are frozen, unhurt, silent and kept from despawning, and they play the work
            // gesture.
            c.setNoAi(true);
            c.setInvulnerable(true);
            c.setSilent(true);
            c.setPersistenceRequired();
            c.setGesture(CitizenEntity.G_WORK);
        }

        // Exactly one banner.
        double[] b = DepthsSite.banner();
        List<CastEntity> banners = level.getEntitiesOfClass(CastEntity.class, box,
                e -> e.getTags().contains(BANNER));
        Entity keep = null;
        for (CastEntity e : banners) {
            // The first banner found is kept and every extra one is removed.
            if (keep == null) { keep = e; } else e.discard();
        }
        if (keep == null) {
            CastEntity e = CastEntity.spawn(level, CastRole.KOLKATA_BANNER, 0, b[0], b[1], b[2], (float) b[3]);
            e.addTag(BANNER);
            e.setInvulnerable(true);
            level.addFreshEntity(e);
        } else if (keep.distanceToSqr(b[0], b[1], b[2]) > 4.0) {
            keep.moveTo(b[0], b[1], b[2], (float) b[3], 0);
        }
    }
}
