package com.melmelix.initiative;

import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.helicarrier.Helicarrier;
import com.melmelix.helicarrier.HubPosts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The hub crew: {@link CastEntity} bodies spawned at the {@link HubPosts} posts while
 * players are in the hub, each post once per crew generation.
 */
@EventBusSubscriber(modid = "melmelix")
public final class HubCrew {

    /** The hub crew's scene. */
    public static final String SCENE = "hub";

    private HubCrew() { }

    /**
     * Spawns the crew posts not yet filled, once their position is entity-ticking.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs every 40 ticks, at remainder 17.
        if (server.getTickCount() % 40 != 17) return;
        ServerLevel hub = server.getLevel(Helicarrier.KEY);
        // With nobody in the hub, nothing is spawned.
        if (hub == null || hub.players().isEmpty()) return;
        List<HubPosts.Post> crew = HubPosts.CREW;
        // Only the first 64 posts are ever considered.
        for (int i = 0; i < crew.size() && i < 64; i++) {
            if (InitiativeData.crewDone(server, i)) continue;
            HubPosts.Post post = crew.get(i);
            int x = Mth.floor(post.x());
            int z = Mth.floor(post.z());
            // Wait until the post's position is entity-ticking
            if (!hub.isPositionEntityTicking(new BlockPos(x, HubPosts.BANDS[post.band()][0], z))) continue;
            BlockPos feet = HubPosts.stand(hub, x, z, post.band());
            if (feet == null) continue;   // no place to stand yet: retried on a later tick
            CastEntity e = CastEntity.spawn(hub, post.role(), post.variant(),
                    post.x(), feet.getY(), post.z(), post.yaw());
            e.setScene(scene(server));
            e.setCrewPost(i);
            e.setRoute(post.route());
            e.setPoseKey(post.pose());
            // The post is recorded as filled only if the entity was actually added; otherwise it
            // is retried.
            if (hub.addFreshEntity(e)) InitiativeData.setCrewDone(server, i);
        }
    }

    /**
     * The scene tag for the current crew generation.
     */
    static String scene(MinecraftServer server) {
        int gen = InitiativeData.crewGen(server);
        // Generation 0 gives "hub", generation 2 gives "hub#2".
        return gen == 0 ? SCENE : SCENE + "#" + gen;
    }

    /**
     * Crew members from an older generation are refused when they load.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only crew bodies with a post and a "hub"-prefixed scene are checked; other cast entities
        // always load.
        if (!event.getLevel().isClientSide()
                && event.getEntity() instanceof CastEntity c
                && c.crewPost() >= 0 && c.scene().startsWith(SCENE)
                && event.getLevel().getServer() != null
                && !c.scene().equals(scene(event.getLevel().getServer()))) {
            event.setCanceled(true);
        }
    }

    /** The nearest living cast member of a role within range, or null. */
    public static CastEntity nearest(ServerLevel level, Vec3 at, CastRole role, double range) {
        CastEntity best = null;
        // Starting at range squared drops hits in the box's corners that lie beyond the range.
        // With "<=", a later equal-distance entity wins.
        double bestD = range * range;
        for (CastEntity e : level.getEntitiesOfClass(CastEntity.class,
                new AABB(at, at).inflate(range),
                c -> c.role() == role && c.isAlive())) {
            double d = e.distanceToSqr(at);
            if (d <= bestD) { bestD = d; best = e; }
        }
        return best;
    }

    /**
     * Removes the crew from the hub and resets the crew records so the posts are filled again.
     *
     * @return the number of crew members removed
     */
    static int reset(MinecraftServer server) {
        ServerLevel hub = server.getLevel(Helicarrier.KEY);
        int n = 0;
        if (hub != null) {
            // Collected first and discarded afterwards, so no entity is removed while
            // getAllEntities is being walked.
            List<CastEntity> found = new ArrayList<>();
            for (Entity e : hub.getAllEntities()) {
                if (e instanceof CastEntity c && c.crewPost() >= 0 && c.scene().startsWith(SCENE)) {
                    found.add(c);
                }
            }
            for (CastEntity c : found) {
                c.discard();
                n++;
            }
        }
        // Crew records are reset even when the hub is not loaded; n is then 0.
        InitiativeData.resetCrew(server);
        return n;
    }

}
