package com.melmelix.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Each listed realm keeps a generation counter. Bumping it discards the realm's non-player
 * entities, and entities stamped with another generation are refused when they join the realm.
 */
@EventBusSubscriber(modid = "melmelix")
public final class RealmGenerations {

    /** The realms that track generations. */
    public static final Set<String> REALMS = Set.of("morag", "chambers", "svartalfheim");

    /**
     * Prefix of the per-realm key in each entity's persistent data holding the generation it
     * joined that realm under; older saves hold one stamp under this key alone.
     */
    private static final String TAG = "melmelix_generation";
    private static String key(String realm) {
        // Realm counters share the artifact registry's key space, so no artifact may use this
        // prefix.
        return "generation_" + realm;
    }

    private RealmGenerations() {
    }

    /**
     * The realm's current generation, kept in the claimed-chunk slot of an artifact registry
     * entry. A realm never bumped reads as generation 0.
     */
    public static long current(ServerLevel any, String realm) {
        // all() copies the whole map on each call; fine for reads, but it runs for every entity
        // joining a realm.
        ArtifactRegistry.Entry e = ArtifactRegistry.get(any).all().get(key(realm));
        // An unset slot reads as 0; a counter first bumped becomes 1.
        return e != null && e.claimedChunk != Long.MIN_VALUE ? e.claimedChunk : 0;
    }

    /** Bump the realm's generation and discard every entity in the level but the players. */
    public static void bump(ServerLevel level, String realm) {
        ArtifactRegistry registry = ArtifactRegistry.get(level);
        synchronized (registry) {
            ArtifactRegistry.Entry e = registry.entry(key(realm));
            // Nested lock on the same registry is re-entrant, so reading the current value here
            // keeps read and increment atomic.
            e.claimedChunk = current(level, realm) + 1;
            registry.setDirty();
        }

        // Copy first so discarding doesn't disturb the iteration.
        List<Entity> all = new ArrayList<>();
        // Copying first means discarding cannot upset the level's own entity iteration.
        level.getAllEntities().forEach(all::add);
        for (Entity entity : all) {
            // Players are kept; they are never stamped, so they cross generations freely.
            if (!(entity instanceof Player)) entity.discard();
        }
    }

    private static String realmOf(ServerLevel level) {
        // Only mod dimensions whose path is listed in REALMS count as realms.
        if (!level.dimension().location().getNamespace().equals("melmelix")) return null;
        String path = level.dimension().location().getPath();
        return REALMS.contains(path) ? path : null;
    }

    /**
     * Stamps non-player entities joining a realm with its current generation; one already stamped
     * with a different generation is refused. Players are never touched.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (event.getEntity() instanceof Player) return;

        String realm = realmOf(level);
        if (realm == null) return;

        long now = current(level, realm);
        CompoundTag data = event.getEntity().getPersistentData();
        String tag = TAG + "_" + realm;
        // A stamp saved under the bare key, before stamps were kept per realm, counts as this
        // realm's, so entities saved before an earlier bump stay out.
        if (data.contains(TAG)) {
            if (!data.contains(tag)) data.putLong(tag, data.getLong(TAG));
            data.remove(TAG);
        }
        // An unstamped entity is taken into the current generation instead of being refused.
        if (!data.contains(tag)) {
            data.putLong(tag, now);
        } else if (data.getLong(tag) != now) {
            // A stale generation, whether older or newer, keeps the entity out, so entities saved
            // before a bump never return.
            event.setCanceled(true);
        }
    }
}
