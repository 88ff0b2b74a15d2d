/*
 * Manages citizens inside the nation on the server. Untouched villagers that enter the nation are
 * swapped for citizen replacements, and extra citizens are added near players on a fixed tick
 * cadence. The join handler cancels the villager and queues its level, position, yaw and a
 * profession hint in a shared deque. The same level's post-tick handler drains those entries and
 * places citizens, then every 80 ticks gives each nearby player one spawn roll. The alert and
 * grudge methods share a map that remembers players who struck a citizen until a game-time
 * deadline.
 */
package com.melmelix.world.wakanda.people;

import com.melmelix.world.wakanda.Site;
import com.melmelix.world.wakanda.WakandaMap;
import com.melmelix.world.wakanda.WakandaPlace;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "melmelix")
public final class PeopleEvents {

    private PeopleEvents() {}

    /** Citizen caps around a player (within 48 blocks), by zone, day/night. */
    public static final int CAP_CITY_DAY = 14;
    public static final int CAP_CITY_NIGHT = 6;
    public static final int CAP_SITE_DAY = 9;
    public static final int CAP_SITE_NIGHT = 3;
    public static final int CAP_WILD = 3;

    /** 2 minutes of memory for "they attacked us". */
    private static final long GRUDGE_TICKS = 2400;
    /**
     * Maps a player's UUID to the game time at which the grudge ends. Entries are only removed
     * when grudge finds them expired.
     */
    private static final Map<UUID, Long> GRUDGES = new ConcurrentHashMap<>();
    /**
     * Each entry is {level, x (Double), y (Double), z (Double), yaw (Float), hint String}.
     * ArrayDeque is not thread-safe, so every access synchronizes on the deque itself.
     */
    private static final ArrayDeque<Object[]> SWAPS = new ArrayDeque<>();

    /** A citizen was struck: remember the player and call the security response. */
    public static void alert(CitizenEntity victim, LivingEntity attacker) {
        if (attacker instanceof net.minecraft.world.entity.player.Player player) {
            // Creative and spectator attackers return here, so they get neither a grudge nor a
            // security response. Non-player attackers skip the grudge but still reach respond.
            if (player.isCreative() || player.isSpectator()) return;
            // A hit at game time 10000 sets the deadline to 12400. A repeated hit overwrites the
            // entry and pushes the deadline out.
            GRUDGES.put(player.getUUID(), victim.level().getGameTime() + GRUDGE_TICKS);
        }
        TribeSecurity.respond(victim, attacker);
    }

    /** Citizens of the nation still remember this one. */
    public static boolean grudge(net.minecraft.world.entity.player.Player player) {
        Long until = GRUDGES.get(player.getUUID());
        if (until == null) return false;
        // The comparison is strict, so the grudge still holds on the deadline tick itself.
        if (player.level().getGameTime() > until) {
            GRUDGES.remove(player.getUUID());
            return false;
        }
        // A player who switched to creative or spectator after the hit keeps the entry but reads
        // as forgiven.
        return !player.isCreative() && !player.isSpectator();
    }

    /* ------------------------------------------------------------------------------
     * Villager replacement inside the nation.
     * ------------------------------------------------------------------------------ */

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Swaps are queued only on the server side.
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof Villager villager)) return;
        // Only bend the hand of OUR nation. Anywhere else a villager is a villager.
        if (!WakandaPlace.inNation(event.getLevel(), villager.getX(), villager.getZ())) return;
        // Villagers with trade experience, named or mounted ones are left alone.
        if (villager.getVillagerXp() > 0 || villager.hasCustomName() || villager.isPassenger()
                || villager.isVehicle()) return;
        // The registry key paths of profession and type build the hint "villager:<prof>:<type>",
        // which CitizenSpawns.place interprets.
        String prof = net.minecraft.core.registries.BuiltInRegistries.VILLAGER_PROFESSION
                .getKey(villager.getVillagerData().getProfession()).getPath();
        String type = net.minecraft.core.registries.BuiltInRegistries.VILLAGER_TYPE
                .getKey(villager.getVillagerData().getType()).getPath();
        // Cancel the villager and place its replacement on the next tick of the same level.
        event.setCanceled(true);
        // This handler and the tick handler both touch SWAPS, so both synchronize on it.
        synchronized (SWAPS) {
            // Babies keep no profession or type and are queued only as "child".
            SWAPS.add(new Object[] { event.getLevel(), villager.getX(), villager.getY(), villager.getZ(),
                    villager.getYRot(), villager.isBaby() ? "child" : ("villager:" + prof + ":" + type) });
        }
    }

    /* ------------------------------------------------------------------------------
     * Natural spawning — additive only: presence, never replacement.
     * ------------------------------------------------------------------------------ */

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Neither swaps nor natural spawns run in a level that WakandaPlace does not treat as
        // surface.
        if (!WakandaPlace.isSurface(level)) return;

        synchronized (SWAPS) {
            // The loop runs exactly the starting size, so entries re-added for other levels are
            // not revisited this pass. They rotate to the back and wait for their own level's
            // tick.
            for (int i = SWAPS.size(); i > 0; i--) {
                Object[] entry = SWAPS.poll();
                if (entry == null) break;
                if (entry[0] != level) { SWAPS.add(entry); continue; }
                String hint = (String) entry[5];
                // A "child" hint becomes "wakanda_citizen:child", and every other hint is passed
                // unchanged.
                CitizenSpawns.place(level, hint.equals("child") ? "wakanda_citizen:child" : hint,
                        (Double) entry[1], (Double) entry[2], (Double) entry[3], (Float) entry[4]);
            }
        }

        // One roll per player every 4 s, at a fixed offset in the cycle.
        if (level.getGameTime() % 80 != 17) return;
        // The nation map is looked up by world seed.
        WakandaMap map = WakandaMap.get(level.getSeed());

        for (ServerPlayer player : level.players()) {
            if (player.isSpectator() || !WakandaPlace.near(player.getX(), player.getZ())) continue;
            // A runtime failure in one player's attempt is swallowed, so the remaining players
            // still get their roll.
            try {
                trySpawn(level, map, player);
            } catch (RuntimeException ignored) {}
        }
    }

    private static void trySpawn(ServerLevel level, WakandaMap map, ServerPlayer player) {
        // Subtracting the level's offset converts world blocks into nation-map coordinates.
        int px = player.getBlockX() - WakandaPlace.dx(level);
        int pz = player.getBlockZ() - WakandaPlace.dz(level);

        // Night is day-cycle ticks 12800 to 23299. For example, dayTime 30000 gives 6000, which
        // counts as day.
        boolean night = level.getDayTime() % 24000 >= 12800 && level.getDayTime() % 24000 < 23300;
        boolean city = map.city().contains(px, pz);
        // The site search runs only outside the city, with a radius of 32.
        Site site = city ? null : CitizenPick.siteAt(map, px, pz, 32);
        // In the wild at night the cap is 0, so the return below prevents any spawn.
        int cap = city ? (night ? CAP_CITY_NIGHT : CAP_CITY_DAY)
                : site != null ? (night ? CAP_SITE_NIGHT : CAP_SITE_DAY)
                : (night ? 0 : CAP_WILD);
        if (cap <= 0 || !map.insideNation(px, pz)) return;

        // Existing citizens are counted in a box that extends the player's bounds by 48 blocks
        // horizontally and 24 vertically.
        int have = level.getEntitiesOfClass(CitizenEntity.class,
                player.getBoundingBox().inflate(48, 24, 48)).size();
        if (have >= cap) return;

        RandomSource random = level.random;
        // Up to four random spots are tried, and the first spot that passes every check spawns one
        // citizen and returns.
        for (int attempt = 0; attempt < 4; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // The distance falls between 20 and 44 blocks, a ring around the player.
            double dist = 20 + random.nextDouble() * 24;
            int lx = px + (int) Math.round(Math.cos(angle) * dist);
            int lz = pz + (int) Math.round(Math.sin(angle) * dist);
            // A spot must lie in the nation and at least 24 blocks from its border.
            if (!map.insideNation(lx, lz) || map.borderDistance(lx, lz) < 24) continue;
            BlockPos at = standable(level, map, lx, lz);
            // Spots within 18 blocks (squared 324) of the player are rejected.
            if (at == null || player.distanceToSqr(at.getX(), at.getY(), at.getZ()) < 18 * 18) continue;
            // The citizen type is picked from the spot on the nation map.
            CitizenPick.Pick pick = CitizenPick.pick(map, lx, lz, null, new java.util.Random(random.nextLong()));
            CitizenSpawns.spawn(level, pick, at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
                    random.nextFloat() * 360, true);
            return;
        }
    }

    /** A standable ledge near the height model, nation-frame → world blocks. Null if water
     *  or nothing solid is close — villagers don't drown by accident. */
    static BlockPos standable(ServerLevel level, WakandaMap map, int lx, int lz) {
        // The nation-frame column is converted back to world blocks.
        int x = lx + WakandaPlace.dx(level);
        int z = lz + WakandaPlace.dz(level);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, 0, z);
        // An unloaded chunk yields null rather than forcing a load.
        if (!level.hasChunkAt(cursor)) return null;

        int base = map.baseHeight(lx, lz);
        // Heights from base-3 to base+14 are scanned lowest first. With base 70, that is y 67
        // through 84.
        for (int y = base - 3; y <= base + 14; y++) {
            cursor.setY(y - 1);
            BlockState below = level.getBlockState(cursor);
            // The supporting block must be non-air, dry, not leaves, and have a collision shape.
            if (below.isAir() || !below.getFluidState().isEmpty() || below.is(BlockTags.LEAVES)) continue;
            if (below.getCollisionShape(level, cursor).isEmpty()) continue;

            cursor.setY(y);
            BlockState feet = level.getBlockState(cursor);
            cursor.setY(y + 1);
            BlockState head = level.getBlockState(cursor);
            // The cursor is now at head height, so cursor.below() is the feet block.
            if (!feet.getCollisionShape(level, cursor.below()).isEmpty()) continue;
            // Both the feet and head blocks must be passable and free of fluid, giving two clear
            // blocks of headroom.
            if (!feet.getFluidState().isEmpty() || !head.getCollisionShape(level, cursor).isEmpty()
                    || !head.getFluidState().isEmpty()) continue;
            return new BlockPos(x, y, z);
        }
        return null;
    }
}
