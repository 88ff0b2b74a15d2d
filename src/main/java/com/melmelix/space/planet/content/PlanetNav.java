package com.melmelix.space.planet.content;

import com.melmelix.space.planet.content.gen.Plan;
import com.melmelix.space.planet.content.gen.Plans;
import com.melmelix.space.planet.content.gen.Poi;
import com.melmelix.story.ChapterProgress;
import com.melmelix.waypoint.Waypoints;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Keeps the player's waypoints pointed at the right POIs. A POI shows while it
 * is still worth visiting — every settlement always, a dungeon only once found and
 * until it is finished. The set is diffed each pass so marks no longer wanted
 * are cleared instead of leaving a trail.
 */
@EventBusSubscriber(modid = "melmelix")
public final class PlanetNav {
    private PlanetNav() {}

    /**
     * Waypoint key prefixes; refresh diffs keys starting with NAV and QUEST, while the single SCAN
     * key is managed separately.
     */
    private static final String NAV = "pl.nav.";
    private static final String QUEST = "pl.navq.";
    private static final String SCAN = "pl.scan";

    // ----- whether a POI is done with -----
    static boolean finished(ServerPlayer p, Poi poi) {
        return switch (poi.kind()) {
            // A ruin is finished once cleared, and also needs its relic taken only when its plan
            // has relic markers.
            case RUIN -> ChapterProgress.hasMark(p, "pl.clear." + poi.id())
                    && (Plans.of(poi).markers(Plan.Type.RELIC).isEmpty()
                        || ChapterProgress.hasMark(p, "pl.relic." + poi.id()));
            case WRECK -> ChapterProgress.hasMark(p, "pl.salv." + poi.id());
            case VAULT -> ChapterProgress.hasMark(p, "pl.relic." + poi.id());
            // Kinds not listed count as finished, so they never show as pending dungeons.
            default -> true;
        };
    }

    static boolean found(ServerPlayer p, Poi poi) {
        return ChapterProgress.hasMark(p, "pl.found." + poi.id());
    }

    // Just above the spot, so the player aims at the structure and not the floor
    // underneath it.
    private static Vec3 above(BlockPos b) {
        return new Vec3(b.getX() + 0.5, b.getY() + 1.6, b.getZ() + 0.5);
    }

    // POI (or quest-stop) waypoint ids this player last had set, so a refresh can
    // retire the ones no longer warranted.
    private static final Map<UUID, Set<String>> SHOWN = new java.util.concurrent.ConcurrentHashMap<>();

    public static void refresh(ServerPlayer p) {
        Set<String> want = new HashSet<>();
        for (Poi poi : PlanetContent.pois(p.level())) {
            // Settlements always show; a dungeon shows only between being found and being
            // finished.
            boolean show = poi.kind().settlement()
                    || (poi.kind().dungeon() && found(p, poi) && !finished(p, poi));
            if (!show) continue;
            BlockPos at = new BlockPos(poi.x(), poi.standY(), poi.z());
            // The first ENTRY marker, if any, overrides the centre point; the loop breaks after
            // one.
            for (Plan.Marker m : Plans.of(poi).markers(Plan.Type.ENTRY)) {
                at = new BlockPos(m.x(), m.y(), m.z());
                break;
            }
            String key = NAV + poi.id();
            Waypoints.set(p, key, PlanetContent.dimension(poi), above(at), "poi.melmelix." + poi.id());
            want.add(key);
        }
        // active planet quests point at their target
        for (PlanetQuests.Quest q : PlanetQuests.activeAll(p)) {
            Object[] t = PlanetQuests.target(p, q);
            // quests without a resolved target get no waypoint
            if (t == null || t[0] == null) continue;
            String key = QUEST + q.id();
            Waypoints.set(p, key, PlanetQuests.dim(t[0]), above((BlockPos) t[1]), (String) t[2]);
            want.add(key);
        }
        // put returns the previous set, so any key that was shown before but not wanted now is
        // cleared instead of left behind.
        Set<String> had = SHOWN.put(p.getUUID(), want);
        if (had != null)
            for (String k : had) if (!want.contains(k)) Waypoints.clear(p, k);
    }

    /** Aims the scanner at the nearest POI not yet found (or the nearest
     *  overall once all are found) and returns it, or null where the level has no POIs. */
    static Poi scan(ServerPlayer p) {
        Poi best = null, any = null;
        double bd = Double.MAX_VALUE, ad = Double.MAX_VALUE;
        for (Poi poi : PlanetContent.pois(p.level())) {
            // Distance is horizontal only: the player's own Y is used, so height difference never
            // affects the pick.
            double d = p.distanceToSqr(poi.x() + 0.5, p.getY(), poi.z() + 0.5);
            if (d < ad) { ad = d; any = poi; }
            if (found(p, poi)) continue;
            if (d < bd) { bd = d; best = poi; }
        }
        // Falls back to the nearest POI overall when every one has been found.
        Poi pick = best != null ? best : any;
        if (pick != null)
            Waypoints.set(p, SCAN, PlanetContent.dimension(pick),
                    above(new BlockPos(pick.x(), pick.standY(), pick.z())), "poi.melmelix." + pick.id());
        return pick;
    }

    // Coming within 30 blocks of any POI clears the scan marker.
    private static void scanArrived(ServerPlayer p) {
        if (!Waypoints.has(p, SCAN)) return;
        for (Poi poi : PlanetContent.pois(p.level()))
            if (p.distanceToSqr(poi.x() + 0.5, p.getY(), poi.z() + 0.5) < 900) {
                Waypoints.clear(p, SCAN); return;
            }
    }

    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Adding the entity id spreads players over different ticks so not all refresh at once;
        // the two values are sums, so negative results just skip.
        if ((p.tickCount + p.getId()) % 100 != 0) return; // every 100 ticks, staggered per player
        // skip players with no POIs around, no shown waypoints and no active quests
        if (PlanetContent.pois(p.level()).isEmpty() && !SHOWN.containsKey(p.getUUID())
                && PlanetQuests.activeAll(p).isEmpty()) return;
        refresh(p);
        scanArrived(p);
    }

    // Switching worlds is the moment the focus set changes wholesale.
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Refreshing at once clears the old world's marks instead of waiting for the next 100-tick
        // pass.
        if (event.getEntity() instanceof ServerPlayer p) refresh(p);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SHOWN.remove(event.getEntity().getUUID());
    }
}
