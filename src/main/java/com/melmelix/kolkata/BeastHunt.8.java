package com.melmelix.kolkata;
import com.melmelix.cinema.Fade;
import com.melmelix.cinema.SceneCam;
import com.melmelix.gamma.client.BruteAction;
import com.melmelix.kolkata.hunt.HuntGround;
import com.melmelix.kolkata.maze.MazeGame;
import com.melmelix.kolkata.plan.HuntPlan;
import com.melmelix.story.ChapterProgress;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

@EventBusSubscriber(modid = "melmelix")
public final class BeastHunt {
    enum Phase {
        IDLE,
        WAKE,
        BURST,
        CHASE,
        CAUGHT,
        VAULT,
        INTRO,
        HIDE,
        HUNT,
        QTE,
        WIN,
        DOWN,
        JOLT,
        LAB,
        GAS,
        BLACKOUT,
        HANDOFF,
        DONE,
        /**
         * This room's beast is down; its players watch the other rooms until everyone regroups.
         */
        ROOM_DONE,
        HURL,
        CORRIDOR,
        COR_CAUGHT,
        CLAP,
        MAZE
    }

    private static Phase phase = Phase.IDLE;
    private static int clock;
    private static int at;
    private static ServerLevel lvl;
    private static Entity beast;
    private static int hits;
    private static int glovesAt = -1;
    private static boolean glovesOpen;
    private static final Set<Integer> USED_ZONES = new HashSet<>();
    private static final Map<UUID, Integer> CAUGHT = new HashMap<>();
    private static final Set<UUID> SHOWN = ConcurrentHashMap.newKeySet();
    private static final List<UUID> CARRIED = new ArrayList<>();
    private static UUID engager;
    private static final Map<UUID, Integer> BLACK_AT = new HashMap<>();
    private static final Set<UUID> BLACKED = new HashSet<>();
    private static double corX;
    private static int snags;
    private static int strainUntil;
    /**
     * Game time the beast got stuck, or -1.
     */
    private static int stuckAt = -1;
    private static final boolean[] TRAP_ARMED = new boolean[HuntPlan.TRAP_X.length];
    /**
     * Game time each trap fired.
     */
    private static final int[] TRAP_FIRED = new int[HuntPlan.TRAP_X.length];
    private static final Map<UUID, Integer> LAUNCHED;
    private static final Map<UUID, Integer> FLUNG;
    /**
     * Players per room when the hunt splits.
     */
    private static int roomSize;
    /**
     * Whether the hunt is split into rooms.
     */
    private static boolean split;
    private static final List<Room> ROOMS;
    /**
     * The room whose stages are running on the shared state above.
     */
    private static Room cur;
    /**
     * Spectating players and the game mode to give back to each.
     */
    private static final Map<UUID, GameType> SPEC;
    private static final Map<UUID, UUID> WATCH;

    private static final class Room {
        final int idx;
        final List<UUID> members = new ArrayList<>();
        Phase phase = Phase.IDLE;
        int at;
        Entity beast;
        int hits;
        int huntAt;
        int glovesAt = -1;
        boolean glovesOpen;
        boolean hiddenMarked;
        boolean won;
        final Set<Integer> usedZones = new HashSet<>();
        final Map<UUID, Integer> caught = new HashMap<>();
        UUID engager;
        float bar;
        boolean qteFull;
        final ArrayDeque<Integer> presses = new ArrayDeque<>();
        float spinFrom;
        float spinTo;
        int killAt = -1000;
        UUID killVictim;
        List<UUID> killWho = new ArrayList<>();
        int toEyesLater = -1;

        Room(int idx) {
            this.idx = idx;
        }
    }

    private static void markRoom(long flag) {
        if (!split) {
            KolkataTrip.markAll(flag);
            return;
        }
        for (ServerPlayer p : roomPresent()) {
            ChapterProgress.mark(p, flag);
        }
    }

    /**
     * Whether the player hunts in room r; always true when not split. Spectators never count.
     */
    static boolean huntsIn(ServerPlayer p, int r) {
        if (!split) {
            return true;
        }
        Room rp = roomFor(p);
        return rp != null && rp.idx == r && !SPEC.containsKey(p.getUUID());
    }

    /**
     * Whether the entity is the current beast or any room's beast.
     */
    static boolean isHuntBeast(Entity e) {
        if (e == null) {
            return false;
        }
        if (e == beast) {
            return true;
        }
        for (Room r : ROOMS)
            if (beastOf(r) == e) {
                return true;
            }
        return false;
    }

    /**
     * The hunt beast of the room a position sits in.
     */
    static Entity beastAt(Vec3 at) {
        if (!split) {
            return beast;
        }
        int idx = HuntGround.roomOf(at);
        return idx < ROOMS.size() ? beastOf(ROOMS.get(idx)) : null;
    }

    /**
     * Reports a hazard against the room that owns the given beast.
     */
    static boolean hazardFrom(Entity e, int kind, int zone) {
        if (!split) {
            return hazardReported(kind, zone);
        }
        for (Room r : ROOMS)
            if (beastOf(r) == e) {
                return inRoomGet(r, () -> hazardReported(kind, zone));
            }
        return false;
    }

    /**
     * Respawn point in the player's room, or null if there is none or the room is done.
     */
    static Vec3 roomRespawn(ServerPlayer p) {
        Room r = roomFor(p);
        // A finished room has no respawn, so its players fall back to whatever default the caller
        // uses.
        return r != null && phaseOf(r) != Phase.ROOM_DONE ? HuntLinks.huntRespawn(r.idx) : null;
    }

    /**
     * Splits the players into up to eight rooms, each with its own hunt; false if one room is enough.
     */
    private static boolean splitRooms(ServerLevel level, List<ServerPlayer> here, boolean fought) {
        // Room count is the ceiling of players over roomSize, capped at 8. With 19 players and
        // roomSize 4 that gives ceil(19/4) = 5 rooms. With 40 players and roomSize 4 it would be
        // 10, so it becomes 8. roomSize must be positive or this divides by zero.
        int n = Math.min(8, (here.size() + roomSize - 1) / roomSize);
        if (n <= 1) {
            return false;
        }
        split = true;
        ROOMS.clear();
        for (int i = 0; i < n; i++) {
            ROOMS.add(new Room(i));
        }
        for (int i = 0; i < here.size(); i++) {
            int r = i / roomSize;
            // Players beyond the eight-room cap spill back over the rooms in turn. With roomSize 4
            // and n 8, player 32 goes to room (32-32)%8 = 0 and player 33 goes to room 1.
            ROOMS.get(r < n ? r : (i - n * roomSize) % n).members.add(here.get(i).getUUID());
        }
        cur = ROOMS.get(0);
        HuntLinks.room = 0;
        HuntLinks.setRooms(n);
        for (int r = 1; r < n; r++)
            HuntLinks.ensureRoom(level, r);
        tell(here, "split", ChatFormatting.GOLD);
        for (Room room : ROOMS) {
            List<ServerPlayer> rp = playersOf(room);
            boolean f = fought || allHave(rp, 140737488355328L);
            // A room counts as already done only when it has players and every one of them carries
            // the flag. An empty room is never pre-completed.
            boolean done = !rp.isEmpty() && allHave(rp, 281474976710656L);
            // Room 0 players stay where they are. Only the other rooms are faded and moved to
            // their own entrance, and not if they are empty or already done.
            if (room.idx > 0 && !rp.isEmpty() && !done) {
                Vec3 in = HuntLinks.huntEntrance(room.idx);
                KolkataTrip.ensure(level, in, 3);
                float yaw = HuntLinks.huntRespawnYaw();
                Fade.fade(rp, 10, 20, 25, 0, () -> {
                    List<ServerPlayer> moved = new ArrayList<>();
                    // Players are filtered again when the fade ends, because they can disconnect
                    // or leave the level during it.
                    for (ServerPlayer p : rp) {
                        if (!p.hasDisconnected() && Kolkata.isLevel(p.level())) {
                            moved.add(p);
                        }
                    }
                    putAll(level, moved, in, yaw);
                    Fade.holdThrough(moved, 20);
                });
            }
            inRoom(room, () -> {
                // The phase and won flag are set inside inRoom so they land on this room's state
                // and not the shared fields of another room.
                if (done) {
                    go(Phase.ROOM_DONE);
                    room.won = true;
                    for (ServerPlayer p : rp) {
                        specStart(p);
                    }
                } else {
                    startIntro(level, rp, f);
                }
            });
        }
        return true;
    }

    private static boolean allHave(List<ServerPlayer> ps, long flag) {
        for (ServerPlayer p : ps) {
            if (!ChapterProgress.has(p, flag)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ticks every room with players present, then regroups once no room is still hunting.
     */
    private static void tickRooms(ServerLevel level, List<ServerPlayer> all) {
        tendSpectators(all);
        boolean allDone = true;
        // The loop walks a copy, because tickRoom can reach regroup or dropRooms, which clear
        // ROOMS. The split check then stops the loop once that has happened.
        for (Room r : new ArrayList<>(ROOMS)) {
            if (!split) {
                return;
            }
            List<ServerPlayer> rh = playersOf(r);
            if (!rh.isEmpty()) {
                // Every stage method reads and writes the shared static fields, so each room must
                // run inside inRoom, which makes it cur for that call.
                inRoom(r, () -> tickRoom(level, rh));
            }
            // split is tested again after the tick, because the room's own tick may have ended the
            // split. A room with nobody present never holds up the regroup.
            if (split && phaseOf(r) != Phase.ROOM_DONE && !playersOf(r).isEmpty()) {
                allDone = false;
            }
        }
        if (split && allDone) {
            regroup(level);
        }
    }

    /**
     * One room's hunt, run on the shared state while that room is {@link #cur}.
     */
    private static void tickRoom(ServerLevel level, List<ServerPlayer> here) {
        if (beast != null && beast.isRemoved()) {
            beast = null;
        }
        switch (phase) {
            case INTRO:
                intro(level, here, t());
                break;
            case HIDE:
                hide(level, here, t());
                break;
            case HUNT:
                hunt(level, here);
                break;
            case QTE:
                qte(level, here, t());
                break;
            case WIN:
                win(level, here, t());
                break;
            default:
                break;
        }
        if (phase == Phase.HUNT || phase == Phase.QTE || phase == Phase.WIN) {
            tendCatches(level, here);
        }
    }

    /**
     * The room's beast went down; if other rooms are still hunting, this room's players spectate them.
     */
    private static void roomWon(ServerLevel level, List<ServerPlayer> here) {
        go(Phase.ROOM_DONE);
        if (cur != null) {
            cur.won = true;
        }
        for (ServerPlayer p : here) {
            ChapterProgress.mark(p, 281474976710656L);
        }
        if (beast != null) {
            HuntLinks.down(beast);
            HuntLinks.play(beast, BruteAction.DOWN, 0.0F);
        }
        hud(here, 0, 0, 0);
        boolean others = false;
        for (Room r : ROOMS) {
            if (r != cur && phaseOf(r) != Phase.ROOM_DONE && !playersOf(r).isEmpty()) {
                others = true;
            }
        }
        if (others) {
            tell(here, "room_done", ChatFormatting.DARK_AQUA);
            for (ServerPlayer p : here) {
                specStart(p);
            }
        }
    }

    /**
     * Every room is done: merge back into one hunt, keeping room 0's beast if it was won, and start the down beat.
     */
    private static void regroup(ServerLevel level) {
        Room r0 = ROOMS.get(0);
        // swap loads room 0 into the shared fields before the beast check, so beast below is room
        // 0's beast.
        swap(r0);
        // Room 0's beast is kept only if that room actually won and the entity is still alive.
        // Otherwise startDown is told to use a fresh beast.
        boolean keep = r0.won && beast != null && !beast.isRemoved();
        if (!keep && beast != null) {
            HuntLinks.release(beast);
            beast.discard();
            beast = null;
        }
        for (Room r : ROOMS) {
            if (r != r0 && r.beast != null && !r.beast.isRemoved()) {
                HuntLinks.release(r.beast);
                r.beast.discard();
            }
        }
        split = false;
        cur = null;
        ROOMS.clear();
        HuntLinks.room = 0;
        HuntLinks.setRooms(1);
        // Catches and the engager belonged to the per-room hunts, so they are cleared before the
        // single merged hunt starts.
        CAUGHT.clear();
        engager = null;
        HuntDark.restoreAll();
        List<ServerPlayer> all = KolkataTrip.present();
        for (ServerPlayer p : all) {
            specStop(p);
            SceneCam.stop(p);
            HuntNetwork.hud(p, 0, 0, 0);
        }
        // restoreSpectators runs after specStop has been called for each present player. It also
        // drops entries for players who are offline, so SPEC ends up empty.
        restoreSpectators();
        KolkataTrip.markAll(281474976710656L);
        go(Phase.ROOM_DONE);
        tell(all, "regroup", ChatFormatting.DARK_AQUA);
        boolean fresh = !keep;
        Fade.fade(all, 15, 25, 30, 0, () -> {
            // The fade callback runs later. If the phase or split changed in the meantime, nobody
            // is moved and the down beat does not start.
            if (phase == Phase.ROOM_DONE && !split) {
                List<ServerPlayer> now = KolkataTrip.present();
                putAll(level, now, HuntLinks.huntEntrance(), HuntLinks.huntRespawnYaw());
                Fade.holdThrough(now, 20);
                startDown(level, now, fresh);
                return;
            }
        });
    }

    private static void specStart(ServerPlayer p) {
        UUID id = p.getUUID();
        // A player already spectating keeps their first saved mode. Saving again would store
        // SPECTATOR as the mode to return to.
        if (SPEC.containsKey(id)) {
            return;
        }
        GameType was = p.gameMode.getGameModeForPlayer();
        SPEC.put(id, was);
        // The previous mode is also written to persistent data, so a player who logs off while
        // spectating gets it back at login through onLogin.
        p.getPersistentData().putString("melmelix_kolkata_spec", was.getName());
        SceneCam.stop(p);
        clearScreens(p);
        HuntLinks.takeHuntItems(p);
        p.setGameMode(GameType.SPECTATOR);
    }

    private static void specStop(ServerPlayer p) {
        UUID id = p.getUUID();
        WATCH.remove(id);
        GameType was = SPEC.remove(id);
        if (was == null) {
            return;
        }
        // The camera is reset before the game mode, so a restored player is not left viewing
        // another player.
        p.setCamera(p);
        p.setGameMode(was);
        p.getPersistentData().remove("melmelix_kolkata_spec");
    }

    /**
     * Keeps spectators in spectator mode and their cameras on a player still hunting, cycling to the next one when needed.
     */
    private static void tendSpectators(List<ServerPlayer> all) {
        if (SPEC.isEmpty()) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        for (UUID id : new ArrayList<>(SPEC.keySet())) {
            ServerPlayer w = server == null ? null : server.getPlayerList().getPlayer(id);
            // A spectator who has left the Kolkata level is restored right away. Offline ids stay
            // in SPEC until restoreSpectators runs.
            if (w != null && !Kolkata.isLevel(w.level())) {
                specStop(w);
            }
        }
        List<ServerPlayer> targets = new ArrayList<>();
        int hunting = 0;
        for (Room r : ROOMS) {
            if (phaseOf(r) != Phase.ROOM_DONE) {
                List<ServerPlayer> rp = playersOf(r);
                targets.addAll(rp);
                // hunting counts the rooms still in play that have players present. It does not
                // count players. Only this number is shown in the watching message.
                hunting += rp.isEmpty() ? 0 : 1;
            }
        }
        for (ServerPlayer p : all) {
            UUID id = p.getUUID();
            if (!SPEC.containsKey(id)) {
                continue;
            }
            // The player is forced back into spectator mode every tick, in case something else has
            // changed their game mode.
            if (!p.isSpectator()) {
                p.setGameMode(GameType.SPECTATOR);
            }
            if (targets.isEmpty()) {
                continue;
            }
            Entity cam = p.getCamera();
            // The camera stays on its target only while that target is a player who is still
            // hunting. Otherwise the camera moves on.
            boolean ok = cam != p && cam instanceof ServerPlayer t && targets.contains(t);
            if (!ok) {
                int i = 0;
                UUID last = WATCH.get(id);
                for (int k = 0; k < targets.size(); k++)
                    if (targets.get(k).getUUID().equals(last)) {
                        // The next camera target is the one after the last player watched,
                        // wrapping around. If that player is gone, it starts at index 0.
                        i = (k + 1) % targets.size();
                    }
                ServerPlayer t = targets.get(i);
                p.setCamera(t);
                WATCH.put(id, t.getUUID());
                cam = t;
            }
            // The action-bar message is refreshed every 40 ticks of the spectator's own tickCount.
            if (p.tickCount % 40 == 0 && cam instanceof ServerPlayer t) {
                p.displayClientMessage(Component.translatable(
                        "message.melmelix.kolkata.hunt.watching", t.getDisplayName(), hunting
                ).withStyle(ChatFormatting.GRAY), true);
            }
        }
    }

    private static void restoreSpectators() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        for (UUID id : new ArrayList<>(SPEC.keySet())) {
            ServerPlayer p = server == null ? null : server.getPlayerList().getPlayer(id);
            if (p != null) {
                specStop(p);
            } else {
                SPEC.remove(id);
                WATCH.remove(id);
            }
        }
    }

    /**
     * Abandons the room split: back to room 0's state, other rooms' beasts removed, spectators restored.
     */
    private static void dropRooms() {
        // swap is only possible while split with rooms present. The reset below runs either way,
        // so calling this is harmless when not split.
        if (split && !ROOMS.isEmpty()) {
            Room r0 = ROOMS.get(0);
            swap(r0);
            for (Room r : ROOMS) {
                if (r != r0 && r.beast != null && !r.beast.isRemoved()) {
                    HuntLinks.release(r.beast);
                    r.beast.discard();
                }
            }
        }
        split = false;
        cur = null;
        ROOMS.clear();
        HuntLinks.room = 0;
        HuntLinks.setRooms(1);
        restoreSpectators();
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // This only applies to players not already tracked in SPEC, which means a restart or
        // logout while spectating. An unknown saved mode falls back to SURVIVAL.
        if (event.getEntity() instanceof ServerPlayer p
                && !SPEC.containsKey(p.getUUID())
                && p.getPersistentData().contains("melmelix_kolkata_spec")) {
            p.setCamera(p);
            p.setGameMode(GameType.byName(p.getPersistentData().getString("melmelix_kolkata_spec"), GameType.SURVIVAL));
            p.getPersistentData().remove("melmelix_kolkata_spec");
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        restoreSpectators();
    }

    /**
     * Jumps the hunt to a named stage for testing; false if the caller can't or the stage is unknown.
     */
    public static boolean adminStage(ServerPlayer caller, String stage) {
        if (!KolkataTrip.member(caller) || !KolkataTrip.inFacilityStage()) {
            return false;
        }
        ServerLevel level = caller.serverLevel();
        lvl = level;
        List<ServerPlayer> here = KolkataTrip.present();
        // These are the base progress flags marked for every player before any stage jump.
        long base = 72125763758850048L;
        for (ServerPlayer p : here) {
            stopCams(List.of(p));
            clearScreens(p);
        }
        // The current beast is removed and catches are cleared first, so each stage starts from a
        // clean state.
        discard();
        CAUGHT.clear();
        engager = null;
        KolkataTrip.markAll(base);
        switch (stage) {
            case "wall":
                HuntLinks.resetAll(level);
                startBurst(level, here, false);
                break;
            case "chase": {
                HuntLinks.resetAll(level);
                startBurst(level, here, true);
                break;
            }
            case "vault": {
                HuntLinks.resetAll(level);
                startChase(level, here, 200);
                int i = 0;
                for (ServerPlayer p : here) {
                    KolkataTrip.put(p, level, HuntLinks.vaultCentre().add(i++ * 0.8, 0.0, 0.0), HuntLinks.chaseYaw());
                }
                break;
            }
            case "hide":
            case "hunt":
            case "hits":
                KolkataTrip.markAll(549755813888L);
                HuntLinks.vaultShut(level);
                putAll(level, here, HuntLinks.huntEntrance(), HuntLinks.huntRespawnYaw());
                startIntro(level, here, false);
                // The stage overrides go through forEachRoom, because startIntro may have split
                // the players into rooms, each with its own state.
                forEachRoom(() -> {
                    if (!"hide".equals(stage)) {
                        go(Phase.HIDE);
                        // Setting at to 400 ticks back makes the hide timer count as already run.
                        at = clock - 400;
                    }
                    if ("hits".equals(stage)) {
                        hits = 3;
                        USED_ZONES.add(0);
                    }
                });
                break;
            case "gloves":
                KolkataTrip.markAll(211655988346880L);
                HuntLinks.vaultShut(level);
                putAll(level, here, HuntLinks.huntEntrance(), HuntLinks.huntRespawnYaw());
                startIntro(level, here, true);
                forEachRoom(() -> {
                    go(Phase.HIDE);
                    at = clock - 400;
                    // The gloves open 2 ticks after the jump.
                    glovesAt = clock + 2;
                });
                break;
            case "down":
                KolkataTrip.markAll(493130965057536L);
                putAll(level, here, HuntLinks.huntEntrance(), HuntLinks.huntRespawnYaw());
                startDown(level, here, true);
                break;
            case "corridor":
            case "clap":
                KolkataTrip.markAll(493130965057536L);
                HuntLinks.resetHunt(level);
                HuntLinks.smash(level, HuntLinks.labWallId());
                startCorridor(level, here, true);
                if ("clap".equals(stage)) {
                    // Every trap is armed, pulled and stamped with the current game time, as if
                    // the beast had already passed each one.
                    for (int i = 0; i < TRAP_FIRED.length; i++) {
                        TRAP_ARMED[i] = true;
                        HuntLinks.pullTrap(level, i);
                        TRAP_FIRED[i] = (int) level.getGameTime();
                    }

                    // All traps sprung, beast stuck past the last one
                    snags = TRAP_FIRED.length;
                    stuckAt = (int) level.getGameTime();
                    strainUntil = clock;
                    // The beast is placed 2 blocks past the last trap.
                    corX = HuntLinks.trapX(TRAP_FIRED.length - 1) + 2.0;
                    HuntLinks.place(beast, HuntLinks.corAt(corX), HuntLinks.corYaw());
                    HuntLinks.play(beast, BruteAction.CORD_STRAIN, 0.6F);
                    int i = 0;
                    for (ServerPlayer p : here) {
                        SceneCam.stop(p);
                        // Players line up in rows of 4 spaced 1.5 apart, starting 3 blocks before
                        // the lab door, facing back toward the beast.
                        KolkataTrip.put(p, level, HuntLinks.corAt(HuntLinks.labDoorX() - 3.0 - (i++ % 4) * 1.5), HuntLinks.corYaw() + 180.0F);
                    }
                    sendCords(here);
                }
                break;
            case "lab":
            case "maze":
            case "bait":
            case "lab_old":
            case "gas": {
                KolkataTrip.markAll(493130965057536L);
                HuntLinks.resetHunt(level);
                Vec3 in = HuntLinks.labInside();
                spawnBeast(level, in, (float) HuntPlan.BEAST_LAB[2]);
                HuntLinks.cinematic(beast);
                HuntLinks.smash(level, HuntLinks.labWallId());
                HuntLinks.smash(level, HuntLinks.labDoorId());
                int i = 0;
                for (ServerPlayer p : here) {
                    Vec3 drop = HuntLinks.labDrop(i++);
                    KolkataTrip.put(p, level, drop, KolkataTrip.yaw(drop, beastPos()));
                }
                if ("lab_old".equals(stage)) {
                    startLabOld(level, here);
                } else {
                    startLab(level, here);
                }
                if ("bait".equals(stage)) {
                    MazeGame.cheatAll(here);
                }
                if ("gas".equals(stage)) {
                    startGas(level, here, true);
                }
                break;
            }
            case "q4":
                KolkataTrip.markAll(1056080918478848L);
                go(Phase.HANDOFF);
                // Starting at 40 ticks back skips the opening of the handoff.
                at = clock - 40;
                break;
            default:
                return false;
        }
        return true;
    }

    // Spreads the players along z on alternating sides of the spot
    private static void putAll(ServerLevel level, List<ServerPlayer> here, Vec3 at, float yaw) {
        int i = 0;
        for (ServerPlayer p : here) {
            // The offsets go 0, +1, -1, +2, -2, and so on. For example, the player at i=3 gets dz
            // = -1 * 2 = -2.
            double dz = (i % 2 == 0 ? 1 : -1) * ((i + 1) / 2) * 1.0;
            KolkataTrip.put(p, level, at.add(0.0, 0.0, dz), yaw);
            i++;
        }
    }

    /**
     * One-line summary of the hunt state, including each room when split.
     */
    public static String status() {
        StringBuilder rooms = new StringBuilder();
        if (split) {
            rooms.append(", rooms");
            for (Room r : ROOMS) {
                // The current room's live values are in the shared fields, not in its Room object,
                // so they are read from there.
                Entity b = r == cur ? beast : r.beast;
                rooms.append(" [").append(r.idx).append(": ").append(r == cur ? phase : r.phase)
                        .append(", hits ").append(r == cur ? hits : r.hits)
                        .append(", ").append(playersOf(r).size()).append("/").append(r.members.size()).append(" here, beast ")
                        .append(b == null ? "none" : b.blockPosition().toShortString()).append("]");
            }
        }
        return "hunt " + phase + " (" + t() + " ticks), hits " + hits + ", gloves "
                + (glovesOpen ? "open" : "shut") + ", beast "
                + (beast == null ? "none" : beast.blockPosition().toShortString())
                + ", caught " + CAUGHT.size() + rooms + ", room size " + roomSize + ", watching " + SPEC.size();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        FLUNG.remove(id);
        LAUNCHED.remove(id);
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Restoring a spectator's mode at logout also clears the saved tag, so onLogin has
            // nothing to undo.
            specStop(sp);
        }
        for (Room r : ROOMS) {
            r.caught.remove(id);
        }
        SHOWN.remove(id);
        CARRIED.remove(id);
        CAUGHT.remove(id);
        BLACK_AT.remove(id);
        BLACKED.remove(id);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // SPEC is cleared without restoring anyone. Restoring is done in onServerStopping, which
        // runs before this.
        SPEC.clear();
        WATCH.clear();
        clearState();
        lvl = null;
    }
}
