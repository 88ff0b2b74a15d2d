package com.melmelix.world.wakanda.people;

import com.melmelix.world.wakanda.Region;
import com.melmelix.world.wakanda.Site;
import com.melmelix.world.wakanda.WakandaMap;
import com.melmelix.world.wakanda.WakandaPlace;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Calls warriors when a citizen inside the nation is attacked. Nearby guards take the
 * attacker as target; if the attacker is a player, the site or region where it happened picks
 * which warrior kind answers (river, border, Jabari or Mound warriors, or the Royal Guard in
 * the city), and a few of them are spawned in a ring around the victim.
 *
 * Limits: a per-player cooldown, a small head count per call, and a cap on guards already
 * nearby. Spawn points come from {@link PeopleEvents} and spawning from {@link CitizenSpawns}.
 */
public final class TribeSecurity {
    private TribeSecurity() {}

    /** Horizontal radius for alerting nearby guards (blocks). */
    public static final double ANSWER = 40.0;
    /** Warriors summoned per call (less those of that kind already nearby). */
    public static final int RALLY = 3;
    /** Never more guards than this around the victim. */
    public static final int CROWD = 8;
    public static final int RALLY_TICKS = 300; // ~15s per player before they'll be called again

    private static final Map<UUID, Long> LAST = new ConcurrentHashMap<>();

    /**
     * Squad spawn ring, from 10 to 22 blocks from the victim in map coordinates.
     */
    static final int FROM_MIN = 10;
    static final int FROM_MAX = 22;

    public static CitizenKind watchOf(WakandaMap m, int x, int z) {
        // The royal city is watched by the Royal Guard.
        if (m.city().contains(x, z)) return CitizenKind.ROYAL_GUARD;
        // Site type first: sites sit inside regions, so the region alone would give the
        // region's default.
        Site s = CitizenPick.siteAt(m, x, z, 24);
        if (s != null) {
            switch (s.type()) {
                case "river_village", "warrior_falls" -> {
                    return CitizenKind.RIVER_WARRIOR;
                }
                case "border_village" -> {
                    return CitizenKind.BORDER_WARRIOR;
                }
                case "jabari_stronghold" -> {
                    return CitizenKind.JABARI_WARRIOR;
                }
                case "mining_town", "great_mound", "mound_labs" -> {
                    return CitizenKind.MOUND_WARRIOR;
                }
                default -> {
                }
            }
        }
        return switch (m.region(x, z)) {
            case RIVER_WETLANDS -> CitizenKind.RIVER_WARRIOR;
            case BORDERLANDS, OUTER_MOUNTAINS -> CitizenKind.BORDER_WARRIOR;
            case JABARI_HIGHLANDS, NORTHERN_PEAKS -> CitizenKind.JABARI_WARRIOR;
            case GRASSLANDS -> CitizenKind.BORDER_WARRIOR;
            case MINING_COUNTRY -> CitizenKind.MOUND_WARRIOR;
            case GREAT_MOUND -> CitizenKind.MOUND_WARRIOR;
            default -> CitizenKind.ROYAL_GUARD;
        };
    }

    /**
     * Called from {@link PeopleEvents} when {@code victim} is attacked: alert the nearby
     * guards, then — if the attacker is a non-creative, non-spectator player inside the
     * nation — spawn a squad of the local warrior kind targeting them.
     */
    public static void respond(CitizenEntity victim, LivingEntity attacker) {
        // An attacker that is dead or missing gets no response at all.
        if (!(victim.level() instanceof ServerLevel level) || attacker == null || !attacker.isAlive()) return;

        List<RoyalGuardEntity> near = level.getEntitiesOfClass(RoyalGuardEntity.class,
                victim.getBoundingBox().inflate(40.0, 16.0, 40.0), LivingEntity::isAlive);
        for (RoyalGuardEntity g : near) {
            // A guard that attacked the citizen is never set to target itself.
            if (g == attacker) continue;
            // Guards already fighting a live target keep it; only idle guards switch to the
            // attacker.
            if (g.getTarget() == null || !g.getTarget().isAlive()) g.setTarget(attacker);
        }

        if (!(attacker instanceof ServerPlayer p) || p.isCreative() || p.isSpectator()) return;
        WakandaMap m;
        // If the map cannot be built, this step is skipped quietly, but local guards have already
        // been alerted.
        try { m = WakandaMap.get(level.getSeed()); } catch (RuntimeException e) { return; }
        if (!WakandaPlace.holds(level)) return;
        int dx = WakandaPlace.dx((Level) level), dz = WakandaPlace.dz((Level) level);
        // Map coordinates of the victim.
        int vx = victim.getBlockX() - dx, vz = victim.getBlockZ() - dz;
        if (!m.insideNation(vx, vz)) return;
        CitizenKind watch = watchOf(m, vx, vz);

        long now = level.getGameTime();
        Long last = LAST.get(p.getUUID());
        // Checking now >= last ignores a stored time from the future, for example after game time
        // goes backwards, so the cooldown never locks.
        if (last != null && now - last < RALLY_TICKS && now >= last) return; // answered recently

        int own = 0;
        for (RoyalGuardEntity g : near) if (g.kind() == watch) own++;
        int crowd = level.getEntitiesOfClass(RoyalGuardEntity.class,
                victim.getBoundingBox().inflate(48.0, 24.0, 48.0)).size();
        // Example: 1 guard of the right kind nearby and 6 guards in the wider box gives min(3-1,
        // 8-6), which is 2.
        int want = Math.min(RALLY - Math.min(RALLY, own), CROWD - crowd);
        if (want <= 0) return;
        // The cooldown is stamped before spawning, so a call that spawns nobody still uses it up.
        LAST.put(p.getUUID(), now);

        RandomSource r = level.random;
        int came = 0;
        // At most six tries per wanted warrior; rejected spots may leave the squad short.
        for (int attempt = 0; attempt < want * 6 && came < want; attempt++) {
            double a = r.nextDouble() * Math.PI * 2.0;
            double d = FROM_MIN + r.nextDouble() * (FROM_MAX - FROM_MIN);
            int x = vx + (int) Math.round(Math.cos(a) * d);
            int z = vz + (int) Math.round(Math.sin(a) * d);
            if (!m.insideNation(x, z)) continue;
            if (m.borderDistance(x, z) < 12.0) continue; // keep spawns away from the border
            BlockPos at = PeopleEvents.standable(level, m, x, z);
            // Spots within 8 blocks of the player are rejected, because the squared distance is
            // tested against 64.
            if (at == null || at.distSqr(p.blockPosition()) < 64.0) continue;
            CitizenEntity c = CitizenSpawns.spawn(level,
                    new CitizenPick.Pick(watch, r.nextInt(watch.variants()), false),
                    at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
                    (float) Math.toDegrees(Math.atan2(x - vx, vz - z)), true);
            if (c != null) { c.setHome(victim.blockPosition()); c.setTarget(p); came++; }
        }
        // The message uses the kind's id as a translation key; no spawn means no message.
        if (came > 0) {
            p.displayClientMessage(Component.translatable("message.melmelix.wakanda.security." + watch.id),
                    true);
        }
    }

    /** Clears the player's call cooldown. */
    static void reset(Player p) {
        LAST.remove(p.getUUID());
    }
}
