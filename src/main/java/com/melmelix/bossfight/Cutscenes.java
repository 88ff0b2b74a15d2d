package com.melmelix.bossfight;

import com.melmelix.ability.PlayerFx;
import com.melmelix.forge.ForgeEntity;
import com.melmelix.sanctum.TimeJourney;
import com.melmelix.world.SceneBreak;
import com.melmelix.world.asgard.AsgardianEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Time-bounded cutscene holds. A held player is moved into a scoreboard team with
 * collision and name tags switched off, is shielded from damage and mob targeting,
 * and gets a short grace period once the scene ends.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Cutscenes {

    public static final String TEAM = "ib_cutscene";

    private Cutscenes() {}

    /** UUID -> server tick the hold expires at. */
    private static final Map<UUID, Integer> UNTIL = new ConcurrentHashMap<>();

    /** Sources reporting that a held player is already shown the scene elsewhere. */
    private static final List<Predicate<ServerPlayer>> SHOWN = new CopyOnWriteArrayList<>();

    public static void addShownSource(Predicate<ServerPlayer> source) {
        SHOWN.add(source);
    }

    private static boolean preShown(ServerPlayer player) {
        for (Predicate<ServerPlayer> source : SHOWN) {
            if (source.test(player)) return true;
        }
        return false;
    }

    /** Further sources that count a player as held. */
    private static final List<Predicate<ServerPlayer>> HELD_BY = new CopyOnWriteArrayList<>();

    public static void addHeldSource(Predicate<ServerPlayer> source) {
        HELD_BY.add(source);
    }

    /**
     * Whether the player is held: a running hold, one of the PlayerFx hold flags,
     * a time journey, a forge hold or any registered hold source.
     */
    public static boolean isHeld(ServerPlayer player) {
        if (player == null) return false;
        // The bitmask is tested as a whole, so any one of its set flags counts as a hold; the
        // other checks are then skipped.
        if (UNTIL.containsKey(player.getUUID())
                || (PlayerFx.flags(player) & 0x1001000) != 0
                || TimeJourney.held(player)
                || ForgeEntity.isHeld(player)) return true;
        // a failing source must not decide the hold nor break the caller
        for (Predicate<ServerPlayer> source : HELD_BY) {
            try {
                if (source.test(player)) return true;
            } catch (RuntimeException ignored) {
            }
        }
        return false;
    }

    /**
     * Whether the target is untouchable for the initiator. A player attacking a held
     * player is told so, at most once every 60 game ticks per pair.
     */
    public static boolean shielded(net.minecraft.world.entity.Entity target,
            net.minecraft.world.entity.Entity initiator) {
        // Checked before the held test, so this target is shielded whatever its type and whether
        // or not a player holds it.
        if (com.melmelix.earth10005.DoomEntity.absorbs(target)) return true;
        if (!(target instanceof ServerPlayer player) || !isHeld(player)) return false;

        if (initiator instanceof ServerPlayer by && by != player) {
            long now = by.serverLevel().getGameTime();
            // Keyed by attacker first, so each attacker gets its own 60-tick cooldown for each
            // held player.
            String key = by.getUUID() + "|" + player.getUUID();
            Long last = TOLD.get(key);
            // now < last covers a game clock that went backwards, for example after a different
            // level's time was stored for this pair, so the message is not suppressed for a long
            // time.
            if (last == null || now - last >= 60 || now < last) {
                TOLD.put(key, now);
                by.displayClientMessage(Component.translatable(
                        "message.melmelix.cutscene.unmovable", player.getDisplayName())
                        .withStyle(ChatFormatting.GRAY), true);
            }
        }
        return true;
    }

    /** Key "attacker|held": game time of the last message. */
    private static final Map<String, Long> TOLD = new ConcurrentHashMap<>();

    /**
     * Holds the player for the given ticks. Extends a running hold, never shortens it.
     */
    public static void hold(ServerPlayer player, int ticks) {
        // Math.max keeps a zero or negative request at one tick; at tick 1000, hold(p, 40) expires
        // at 1040 and a later hold(p, 10) at tick 1010 keeps 1040.
        int until = player.server.getTickCount() + Math.max(1, ticks);
        Integer was = UNTIL.get(player.getUUID());
        // Only a new hold joins the team, so the team stored as previous is never overwritten by
        // the cutscene team itself.
        if (was == null) join(player);
        // Runs on every call, also for extensions, so modes started during a hold are suspended as
        // well.
        ModeResume.capture(player);
        UNTIL.put(player.getUUID(), was == null ? until : Math.max(was, until));
    }

    /** Ends the hold and takes the player out of the team. */
    public static void release(ServerPlayer player) {
        // Leaves the team even without a running hold when a stored previous team or a team
        // membership remains, as after a restart that cleared UNTIL.
        if (UNTIL.remove(player.getUUID()) != null || player.getPersistentData().contains(PREVIOUS) || inTeam(player)) leave(player);
    }

    /** Whether a timed hold is currently running. */
    public static boolean held(Player player) {
        return UNTIL.containsKey(player.getUUID());
    }

    /**
     * Whether the player is in a scene and must be untouchable: held, watching a
     * cutscene, reported by a watch source, near an entering Doom or being enchanted.
     */
    public static boolean inScene(ServerPlayer player) {
        // A removed player is never in a scene, so no level lookups run for them.
        if (player == null || player.isRemoved()) return false;
        if (isHeld(player)) return true;
        if (CutsceneSkip.watching(player)) return true;
        for (Predicate<ServerPlayer> source : WATCHED_BY) {
            try {
                if (source.test(player)) return true;
            } catch (RuntimeException ignored) {
            }
        }
        // Any runtime failure in these level lookups ends the check with false instead of breaking
        // the damage and tick handlers.
        try {
            // a Doom entering its scene, only in Earth10005
            if (com.melmelix.earth10005.Earth10005.isLevel(player.level())) {
                net.minecraft.world.phys.Vec3 at = com.melmelix.earth10005.Earth10005.DOOM_AT;
                for (com.melmelix.earth10005.DoomEntity doom
                        : player.serverLevel().getEntitiesOfClass(
                        com.melmelix.earth10005.DoomEntity.class,
                        new net.minecraft.world.phys.AABB(at, at).inflate(64))) {
                    // The search box is 64 blocks around the fixed Doom position, but a player
                    // within 128 blocks of a Doom that has moved counts too.
                    if (doom.isAlive() && doom.entering()
                            && doom.distanceToSqr(player) < 128.0 * 128.0) return true;
                }
            }
            // an Asgardian currently enchanting this player
            if (AsgardianEntity.anyEnchanting()) {
                // anyEnchanting gates the entity search so it runs only while some Asgardian is
                // enchanting.
                for (AsgardianEntity odin : player.serverLevel().getEntitiesOfClass(
                        AsgardianEntity.class, player.getBoundingBox().inflate(32))) {
                    if (odin.enchanting() && odin.enchanterId() == player.getId()) return true;
                }
            }
        } catch (RuntimeException keepGoing) {
            return false;
        }
        return false;
    }

    /** Ticks of protection after a player leaves a scene. */
    public static final int GRACE = 20;

    /** Players who were in a scene on the last tick. */
    private static final java.util.Set<UUID> LAST = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** UUID -> server tick the grace period ends at. */
    private static final Map<UUID, Integer> GRACE_UNTIL = new ConcurrentHashMap<>();

    public static boolean protectedNow(ServerPlayer player) {
        if (player == null) return false;
        int now = player.server.getTickCount();
        Integer grace = GRACE_UNTIL.get(player.getUUID());
        // The grace period is checked first and ends strictly before its end tick: left at tick
        // 500, protected through tick 519.
        if (grace != null && now < grace) return true;
        return inScene(player);
    }

    /** Damage a scene deals on purpose; it passes the protection. */
    private static boolean sceneBlow(net.minecraft.world.damagesource.DamageSource source) {
        return source.is(net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL)
                || source.is(com.melmelix.power.ModDamage.STAR_BEAM)
                || source.is(com.melmelix.world.asgard.OdinsWrath.DAMAGE);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Scene damage is let through before the protection check, so a scene can still kill or
        // hurt its held player.
        if (sceneBlow(event.getSource())) return;
        if (protectedNow(player)) event.setCanceled(true);
    }

    /** Second barrier for damage that got past the incoming-damage event. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (sceneBlow(event.getSource())) return;
        // Sets the damage to zero rather than cancelling, since this later event only allows
        // changing the amount.
        if (protectedNow(player)) event.setNewDamage(0f);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        if (!(event.getNewAboutToBeSetTarget() instanceof ServerPlayer player)) return;
        // Skippable mobs may still target a protected player, so scene actors keep their targets.
        if (protectedNow(player) && !(event.getEntity() instanceof CutsceneSkip.Skippable)) event.setCanceled(true);
    }

    /** Clears sneaking and crouching. */
    private static void standUp(ServerPlayer player) {
        if (player.isShiftKeyDown()) player.setShiftKeyDown(false);
        if (player.getPose() == net.minecraft.world.entity.Pose.CROUCHING) {
            player.setPose(net.minecraft.world.entity.Pose.STANDING);
        }
    }

    /**
     * Per tick: keeps players in a scene standing, without fall damage or exhaustion,
     * untargeted by nearby mobs and rescued from the void; starts the grace period
     * when a scene ends.
     */
    @SubscribeEvent
    public static void onProtectTick(ServerTickEvent.Post event) {
        var server = event.getServer();
        int now = server.getTickCount();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            java.util.UUID id = player.getUUID();
            boolean in = inScene(player);
            if (in) {
                LAST.add(id);
                standUp(player);
                player.fallDistance = 0f;
                player.getFoodData().setExhaustion(0f);
                // Clears targets only every fourth tick to limit the entity search; targeting is
                // also cancelled at the event.
                if (now % 4 == 0) {
                    for (net.minecraft.world.entity.Mob mob : player.serverLevel()
                            .getEntitiesOfClass(net.minecraft.world.entity.Mob.class,
                            player.getBoundingBox().inflate(32),
                            m -> m.getTarget() == player
                                    && !(m instanceof CutsceneSkip.Skippable))) {
                        mob.setTarget(null);
                    }
                }
                // Eight blocks below the minimum build height counts as fallen out; spectators are
                // left alone.
                if (player.getY() < player.level().getMinBuildHeight() - 8
                        && !player.isSpectator()) {
                    rescue(player);
                }
                // A player still in a scene skips the grace bookkeeping below.
                continue;
            }
            // The first tick outside a scene starts the grace period; the set removal makes this
            // happen once per scene exit.
            if (LAST.remove(id)) {
                GRACE_UNTIL.put(id, now + GRACE);
                player.fallDistance = 0f;
                continue;
            }
            Integer grace = GRACE_UNTIL.get(id);
            if (grace != null) {
                if (now < grace) {
                    player.fallDistance = 0f;
                } else {
                    // An expired grace entry is removed on the first tick it is seen, keeping the
                    // map small.
                    GRACE_UNTIL.remove(id);
                }
            }
        }
    }

    /**
     * Breaks the scene for a player fallen below the world and puts them on the
     * surface, or at their respawn point when there is none.
     */
    private static void rescue(ServerPlayer player) {
        try {
            // A failing scene break must not stop the player being released and moved.
            SceneBreak.breakFor(player);
        } catch (RuntimeException ignored) {
        }
        release(player);
        ServerLevel level = player.serverLevel();
        BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, player.blockPosition());
        // A heightmap at the minimum build height means no ground in this column, for example over
        // the void.
        if (top.getY() > level.getMinBuildHeight()) {
            player.teleportTo(top.getX() + 0.5, top.getY(), top.getZ() + 0.5);
        } else {
            ServerLevel home = player.server.getLevel(player.getRespawnDimension());
            BlockPos at = player.getRespawnPosition();
            // Falls back to the overworld shared spawn when the respawn dimension is not loaded or
            // no respawn position is set.
            if (home == null || at == null) {
                home = player.server.overworld();
                at = home.getSharedSpawnPos();
            }
            player.teleportTo(home, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, player.getYRot(), player.getXRot());
        }
        // Motion and fall distance are cleared so the player lands without keeping their falling
        // speed or fall damage.
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0f;
    }

    // ---------------------------------------------------------------------
    // Team
    // ---------------------------------------------------------------------

    /** Persistent-data key holding the team the player had before the hold. */
    private static final String PREVIOUS = "melmelix_cutscene_team";

    /** The cutscene team, created on demand, with collision and name tags off. */
    private static PlayerTeam team(MinecraftServer server) {
        ServerScoreboard board = server.getScoreboard();
        PlayerTeam team = board.getPlayerTeam(TEAM);
        if (team == null) {
            team = board.addPlayerTeam(TEAM);
        }
        // The rules are enforced every time, so a team edited by other means gets collision and
        // name tags switched off again.
        if (team.getCollisionRule() != Team.CollisionRule.NEVER) {
            team.setCollisionRule(Team.CollisionRule.NEVER);
        }
        if (team.getNameTagVisibility() != Team.Visibility.NEVER) {
            team.setNameTagVisibility(Team.Visibility.NEVER);
        }
        return team;
    }

    private static boolean inTeam(ServerPlayer player) {
        PlayerTeam now = player.server.getScoreboard().getPlayersTeam(player.getScoreboardName());
        return now != null && TEAM.equals(now.getName());
    }

    /** Puts the player into the cutscene team and remembers their previous team. */
    private static void join(ServerPlayer player) {
        ServerScoreboard board = player.server.getScoreboard();
        PlayerTeam team = team(player.server);
        String name = player.getScoreboardName();
        PlayerTeam before = board.getPlayersTeam(name);
        // Already in the cutscene team: the stored previous team is kept as it is.
        if (before == team) return;
        if (before != null) {
            player.getPersistentData().putString(PREVIOUS, before.getName());
        } else {
            // No team before: any stale key is removed so leave does not put the player back into
            // an old team.
            player.getPersistentData().remove(PREVIOUS);
        }
        board.addPlayerToTeam(name, team);
    }

    /** Takes the player out of the cutscene team and back into their previous one. */
    private static void leave(ServerPlayer player) {
        ServerScoreboard board = player.server.getScoreboard();
        String name = player.getScoreboardName();
        PlayerTeam now = board.getPlayersTeam(name);
        if (now != null && TEAM.equals(now.getName())) {
            board.removePlayerFromTeam(name, now);
        }
        // A missing key gives an empty string, which skips the restore below.
        String previous = player.getPersistentData().getString(PREVIOUS);
        player.getPersistentData().remove(PREVIOUS);
        // only when no other team took the player meanwhile
        if (!previous.isEmpty() && board.getPlayersTeam(name) == null) {
            PlayerTeam back = board.getPlayerTeam(previous);
            if (back != null) board.addPlayerToTeam(name, back);
        }
    }

    // ---------------------------------------------------------------------
    // expiration
    // ---------------------------------------------------------------------

    /** Releases expired holds. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (UNTIL.isEmpty()) return;
        MinecraftServer server = event.getServer();
        int now = server.getTickCount();
        List<UUID> done = new ArrayList<>();
        for (Map.Entry<UUID, Integer> e : UNTIL.entrySet()) {
            // Expired entries are collected first and released afterwards, so the map is not
            // changed while it is walked.
            if (now >= e.getValue()) done.add(e.getKey());
        }
        for (UUID id : done) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) {
                release(player);
            } else {
                // Offline players only lose their entry; the team is cleared on their next login.
                UNTIL.remove(id);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            release(player);
            LAST.remove(player.getUUID());
            GRACE_UNTIL.remove(player.getUUID());
            String id = player.getUUID().toString();
            // Removes pairs where the player is either attacker or held, since the key contains
            // both UUIDs.
            TOLD.keySet().removeIf(key -> key.contains(id));
        }
    }

    /** Clears a team membership left over from an interrupted hold. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            release(player);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            release(player);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            release(player);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        UNTIL.clear();
        TOLD.clear();
        LAST.clear();
        GRACE_UNTIL.clear();
    }

    /** Sources that count a player as watching a scene. */
    private static final List<Predicate<ServerPlayer>> WATCHED_BY = new CopyOnWriteArrayList<>();

    static {
        // held players not shown the scene elsewhere get the PlayerFx effect bit
        PlayerFx.addSource(player ->
                UNTIL.containsKey(player.getUUID()) && !preShown(player) ? 16777216 : 0);
    }
}
