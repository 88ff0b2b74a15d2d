package com.melmelix.ironman.raid;

import com.melmelix.ironman.design.SuitResearch;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.lab.LabProgress;
import com.melmelix.ironman.raid.vehicle.RaidVehicles;
import com.melmelix.ironman.story.InsurgentEntity;
import com.melmelix.ironman.workshop.Workshop;
import com.melmelix.quest.StoryMode;
import com.melmelix.time.TimeEffects;
import com.melmelix.world.WorldCompat;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The raid quest: a countdown, a newspaper, a search for a village (or a camp), a wave of
 * insurgents and tanks around it, and finally a pair of jets to shoot down.<br><br>
 *
 * Progress lives in the player's lab flags and in {@link RaidData}; tracked entities are kept by
 * UUID with their last known block position, so nothing here needs their chunks loaded.
 */
@EventBusSubscriber(modid = "melmelix")
public final class RaidQuest {

    // ------------------------------------------------------------------------- the knobs

    /** Countdown, in ticks, before the paper is due. */
    public static final int DELAY = 24_000;

    /** Ticks without the paper before a new one is owed. */
    public static final int LOST_AGAIN = 6000;

    /** Horizontal distance from the village at which the raid is set up. */
    public static final double ARRIVE = 96;

    /** Within this distance pending raiders and tanks are spawned and tracked. */
    public static final double WATCH = 160;

    /** Distance from the village that sends the jets. */
    public static final double ESCAPE = 150;

    /** Beyond this distance from the village, time spent airborne counts toward the escape. */
    public static final double ESCAPE_AIR_MIN = 40;

    /** Airborne ticks that also send the jets. */
    public static final int AIRBORNE_ESCAPE = 200;
    /** Insurgents per raid. */
    public static final int RAIDERS = 12;
    public static final int JETS = 2;
    /** Max health given to each raider. */
    public static final double RAIDER_HEALTH = 22.0;

    /** Replacements allowed for tracked entities that went missing. */
    private static final int MAX_RESPAWNS = 16;

    /** Consecutive misses before an entity in a loaded chunk counts as gone; ten times that when
     * its chunk is not loaded. */
    private static final int MISSES = 3;

    /** Every lab flag this quest sets. */
    public static final int ALL_FLAGS = 0x4000 | 0x8000 | 0x10000 | 0x20000 | 0x40000 | 0x80000;

    // ------------------------------------------------------------------------- transient

    /** Village searches in progress, by player. */
    private static final Map<UUID, VillageSearch> SEARCHES = new LinkedHashMap<>();
    /** entity -> consecutive checks it was not found. */
    private static final Map<UUID, Integer> MISSING = new HashMap<>();
    /** Players already told that raiders are skipped on peaceful. */
    private static final Set<UUID> PEACEFUL_TOLD = new HashSet<>();

    private RaidQuest() {
    }

    // ------------------------------------------------------------------------- death events

    /**
     * A tank or jet of {@code questOwner}'s raid is gone: stop tracking it, and when it was the
     * last jet, finish the quest.
     */
    public static void onVehicleDown(ServerLevel level, UUID questOwner, Entity vehicle) {
        if (level == null || questOwner == null || vehicle == null || level.getServer() == null) {
            return;
        }
        MinecraftServer server = level.getServer();
        RaidData data = RaidData.get(server);
        RaidData.Rec r = data.peek(questOwner);
        if (r == null) {
            return;
        }
        UUID id = vehicle.getUUID();
        MISSING.remove(id);
        ServerPlayer owner = server.getPlayerList().getPlayer(questOwner);
        if (r.tanks.remove(id) != null) {
            data.setDirty();
            left(owner, r);
        } else if (r.jets.remove(id) != null) {
            r.jetsLeft = Math.max(0, r.jetsLeft - 1);
            data.setDirty();
            if (r.jetsLeft <= 0) {
                win(server, questOwner, r);
            } else if (owner != null) {
                owner.displayClientMessage(Component.translatable(
                        "message.melmelix.raid.jets_left", r.jetsLeft)
                        .withStyle(ChatFormatting.GOLD), true);
            }
        }
    }

    /**
     * Whether {@code entity} is one of the raiders, tanks or jets tracked for {@code questOwner}.
     */
    public static boolean tracks(ServerLevel level, UUID questOwner, UUID entity) {
        if (level == null || level.getServer() == null || questOwner == null) {
            return false;
        }
        RaidData.Rec r = RaidData.get(level.getServer()).peek(questOwner);
        return r != null && (r.raiders.containsKey(entity) || r.tanks.containsKey(entity)
                || r.jets.containsKey(entity));
    }

    // ------------------------------------------------------------------------- the paper

    /** For the morning delivery: the paper is owed. */
    public static boolean paperDue(ServerPlayer p) {
        int lab = LabProgress.flags(p);
        if ((lab & 0x8000) != 0 || (lab & 0x2000) == 0) {
            return false;
        }
        RaidData.Rec r = RaidData.get(p.server).peek(p.getUUID());
        // The timer is a double, so it is tested for exactly zero with two comparisons: a negative
        // timer means the countdown has not started, and a positive one is still running. The
        // paper is owed if it was never given, if the 0x4000 flag is missing, or if it has been
        // away for LOST_AGAIN ticks.
        return r != null && !(r.timer < 0) && !(r.timer > 0)
                && (!r.paperGiven || (lab & 0x4000) == 0 || r.lostTicks >= LOST_AGAIN);
    }

    /** The paper for {@code player}. */
    public static ItemStack paper(UUID player) {
        return RaidNewspaperItem.forPlayer(player);
    }

    /**
     * The paper was handed over: record it and stop the countdown.
     */
    public static void paperDelivered(ServerPlayer p) {
        RaidData data = RaidData.get(p.server);
        RaidData.Rec r = data.of(p.getUUID());
        r.paperGiven = true;
        r.lostTicks = 0;
        if (r.timer != 0) {
            r.timer = 0;
        }
        data.setDirty();
        LabProgress.mark(p, 0x4000);
    }

    /**
     * The player read the paper while carrying it: marks it delivered and read.
     */
    public static void paperRead(ServerPlayer p) {
        if (p == null || p.server == null || !carries(p)) {
            return;
        }
        int lab = LabProgress.flags(p);
        if ((lab & 0x2000) == 0 || (lab & 0x8000) != 0) {
            return;
        }
        LabProgress.mark(p, 0x4000 | 0x8000);
        say(p, "message.melmelix.raid.read", ChatFormatting.GOLD);
    }

    /** Carrying it, in the inventory or the ender chest. */
    static boolean carries(ServerPlayer p) {
        return holds(p.getInventory(), p.getUUID()) || holds(p.getEnderChestInventory(), p.getUUID());
    }

    private static boolean holds(Container c, UUID id) {
        for (int i = 0; i < c.getContainerSize(); i++) {
            if (RaidNewspaperItem.readableBy(c.getItem(i), id)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------- THE armour

    /**
     * Mark 3 researched and built, and a powered built-in mark 3 or later worn right now.
     */
    static boolean mark3Online(ServerPlayer p) {
        if (!SuitResearch.of(p).built(3)) {
            return false;
        }
        return SuitRuntime.worn(p).map(w -> w.builtinMark() >= 3 && w.powered())
                .orElse(false);
    }

    // ------------------------------------------------------------------------- ticks

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.getServer() == null
                || level.players().isEmpty() || !level.tickRateManager().runsNormally()) {
            return;
        }
        RaidData data = null;
        double rate = -1;
        for (ServerPlayer p : level.players()) {
            // RaidData and the rate are fetched lazily, once per level tick, and only when some
            // player in the level actually has a running timer.
            if (data == null) {
                data = RaidData.get(level.getServer());
            }
            RaidData.Rec r = data.peek(p.getUUID());
            if (r == null || r.timer <= 0) {
                continue;
            }
            if (rate < 0) {
                rate = rate(level);
            }
            // The countdown can move by a fraction or by several ticks per game tick. Clamping at
            // zero keeps it from going negative, which paperDue and look would read as "not
            // started". For example, with a timer of 3 and a rate of 5, the timer ends at 0.
            r.timer = Math.max(0, r.timer - rate);
            // Saving on every tick would be wasteful, so the record is marked dirty only when the
            // countdown ends or every 100 game ticks. A restart can therefore lose up to 100 ticks
            // of countdown.
            if (r.timer == 0 || level.getGameTime() % 100 == 0) {
                data.setDirty();
            }
        }
    }

    /** Countdown ticks per game tick in {@code level}: the time flow rate, or the day shift if
     * larger ({@link TimeEffects}). */
    public static double rate(ServerLevel level) {
        TimeEffects.Flow flow = TimeEffects.flowIn(level);
        double r = flow.frozen() ? 0 : flow.rate();
        int shift = TimeEffects.dayShiftIn(level);
        // A frozen flow gives 0, but a day shift still advances the countdown. For example, a flow
        // rate of 1.0 with a shift of 3 gives 3 countdown ticks per game tick.
        return Math.max(r, shift);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // The quest runs once a second per player, at tick count 7 modulo 20. Every interval that
        // look() adds (20 per check for lostTicks and airborne) assumes this cadence.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % 20 != 7 || p.isSpectator()) {
            return;
        }
        // A failure in one player's quest step is logged and swallowed, so that it cannot break
        // the player tick for everyone else.
        try {
            look(p);
        } catch (RuntimeException e) {
            LogUtils.getLogger().error("Raid quest tick failed", e);
        }
    }

    /**
     * Advances the quest for {@code p}; called once a second.
     */
    static void look(ServerPlayer p) {
        MinecraftServer server = p.server;
        if (StoryMode.off(server)) {
            return;
        }
        int lab = LabProgress.flags(p);
        // Nothing runs until the 0x2000 flag is set, and nothing runs after completion (0x80000).
        // The steps below are checked in flag order, and each returns early, so only one stage
        // advances per call.
        if ((lab & 0x2000) == 0 || (lab & 0x80000) != 0) {
            return;
        }
        RaidData data = RaidData.get(server);
        RaidData.Rec r = data.of(p.getUUID());
        // --- 1. Until the paper is read: start the countdown and watch for a lost paper.
        if ((lab & 0x8000) == 0) {
            // The first call after 0x2000 starts the countdown. A timer that is already zero or
            // running is left alone.
            if (r.timer < 0) {
                r.timer = DELAY;
                data.setDirty();
            }
            if ((lab & 0x4000) != 0 && r.paperGiven) {
                // Counted in ticks, 20 per check, up to LOST_AGAIN.
                int was = r.lostTicks;
                // Carrying the paper resets the lost count. Otherwise it grows by 20 per
                // one-second check and stops at LOST_AGAIN, so 6000 ticks equals 300 checks
                // without the paper.
                r.lostTicks = carries(p) ? 0 : Math.min(LOST_AGAIN, r.lostTicks + 20);
                if (was != r.lostTicks) {
                    data.setDirty();
                }
            }
            return;
        }
        // --- 2. Online: after reading it, once the mark 3 is worn and powered.
        if ((lab & 0x10000) == 0) {
            if (mark3Online(p)) {
                LabProgress.mark(p, 0x10000);
                // Search from where he stands in the overworld, otherwise from world spawn.
                r.anchor = p.level().dimension() == Level.OVERWORLD ? p.blockPosition()
                        : server.overworld().getSharedSpawnPos();
                data.setDirty();
                say(p, "message.melmelix.raid.online", ChatFormatting.AQUA);
                startSearch(server, p.getUUID(), r);
            }
            return;
        }
        // --- 3. The village: keep a search running until one is found.
        if (r.village == null) {
            // If the village is still unknown after a restart, SEARCHES is empty because it is not
            // saved, and this step restarts the search.
            if (!SEARCHES.containsKey(p.getUUID())) {
                if (r.anchor == null) {
                    r.anchor = server.overworld().getSharedSpawnPos();
                }
                startSearch(server, p.getUUID(), r);
            }
            return;
        }
        ServerLevel overworld = server.overworld();
        // Everything after this point measures distance in the overworld. Dead players, and
        // players in other dimensions, leave the quest paused.
        if (p.level() != overworld || !p.isAlive()) {
            return;
        }
        double d = flat(p, r.village);
        // --- 4a. The raid: set up on arrival, spawn and track nearby, done when all are gone.
        if ((lab & 0x20000) == 0) {
            // The raid is set up once, only when the player comes within ARRIVE. spawned is saved,
            // so the setup is not repeated.
            if (!r.spawned) {
                if (d > ARRIVE) {
                    return;
                }
                setUp(overworld, p, r);
                data.setDirty();
            }
            // Spawning and verifying happen only within WATCH. Farther away, pending counts and
            // tracked entities simply wait.
            if (d <= WATCH) {
                spawnPending(overworld, p, r, data);
                // Entities are verified on every other one-second check, which means a miss is
                // counted about every 2 seconds. MISSES of 3 therefore means about 6 seconds in a
                // loaded chunk, and about 60 seconds when the chunk is unloaded.
                if (p.tickCount % 40 < 20) {
                    verify(overworld, p, r, data, r.raiders, false);
                    verify(overworld, p, r, data, r.tanks, false);
                }
                smoke(overworld, r);
            }
            // The raid counts as cleared only when nothing is tracked and nothing is pending. On
            // peaceful, spawnPending zeroes the pending raiders, so only the tanks have to be
            // destroyed.
            if (r.pendingRaiders == 0 && r.pendingTanks == 0 && r.raiders.isEmpty()
                    && r.tanks.isEmpty()) {
                LabProgress.mark(p, 0x20000);
                r.airborne = 0;
                data.setDirty();
                // A Waypoint with false clears the client's marker for the village.
                RaidNetwork.send(p, new RaidNetwork.Waypoint(false, 0, 0, false));
                say(p, "message.melmelix.raid.saved", ChatFormatting.GOLD);
                p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                        SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6F, 1.2F);
            }
            return;
        }
        // --- 4b. The escape: leaving the area, or flying long enough away from it, sends the jets.
        if ((lab & 0x40000) == 0) {
            // Riding, swimming and standing on ground do not count as flight. Each airborne check
            // within range adds 20 ticks, so AIRBORNE_ESCAPE of 200 takes 10 such checks.
            boolean airborne = !p.onGround() && !p.isInWater() && !p.isPassenger();
            if (airborne && d > ESCAPE_AIR_MIN) {
                r.airborne += 20;
            }
            // scramble sets 0x40000 only if a jet spawned. Until one does, this branch retries on
            // every check.
            if (d > ESCAPE || r.airborne >= AIRBORNE_ESCAPE) {
                scramble(overworld, p, r, data);
            } else if (p.tickCount % 200 == 7) {
                say(p, "message.melmelix.raid.get_out", ChatFormatting.GOLD);
            }
            return;
        }
        // --- 5. The jets: track them, replace missing ones, win when none are left.
        if (p.tickCount % 40 < 20) {
            verify(overworld, p, r, data, r.jets, true);
        }
        // Jets removed by verify without a replacement budget have already lowered jetsLeft. Jets
        // that were merely dropped leave a gap, which is filled here.
        int owed = r.jetsLeft - r.jets.size();
        if (owed > 0) {
            sendJets(overworld, p, r, data, owed);
        }
        if (r.jetsLeft <= 0) {
            win(server, p.getUUID(), r);
        }
    }

    // ------------------------------------------------------------------------- distance

    private static double flat(Entity e, BlockPos at) {
        double dx = e.getX() - (at.getX() + 0.5);
        double dz = e.getZ() - (at.getZ() + 0.5);
        return Math.sqrt(dx * dx + dz * dz);
    }

    // ------------------------------------------------------------------------- messages

    static void say(ServerPlayer p, String key, ChatFormatting colour, Object... args) {
        p.displayClientMessage(Component.translatable(key, args).withStyle(colour), true);
    }

    /**
     * Tells the owner how many raiders and tanks, pending spawns included, are still left.
     */
    private static void left(ServerPlayer owner, RaidData.Rec r) {
        if (owner == null) {
            return;
        }
        int n = r.raiders.size() + r.tanks.size() + r.pendingRaiders + r.pendingTanks;
        if (n > 0) {
            say(owner, "message.melmelix.raid.left", ChatFormatting.GOLD, n);
        }
    }

    // ------------------------------------------------------------------------- the search

    static void startSearch(MinecraftServer server, UUID player, RaidData.Rec r) {
        ServerLevel overworld = server.overworld();
        boolean flat = WorldCompat.flatOverworld(server);
        SEARCHES.put(player, VillageSearch.begin(overworld, player,
                r.anchor == null ? overworld.getSharedSpawnPos() : r.anchor, flat));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (SEARCHES.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        ServerLevel overworld = server.overworld();
        RaidData data = RaidData.get(server);
        // One search step per tick; an unfinished search goes back to the end of the queue.
        UUID first = SEARCHES.keySet().iterator().next();
        VillageSearch s = SEARCHES.remove(first);
        try {
            s.step(overworld, data);
        } catch (RuntimeException e) {
            LogUtils.getLogger().error("Raid village search failed; using a camp", e);
            s.done = true;
            s.found = null;
        }
        if (!s.done) {
            SEARCHES.put(first, s);
            return;
        }
        RaidData.Rec r = data.of(first);
        // A village that is already set, for example by an earlier search for the same player, is
        // never overwritten.
        if (r.village != null) {
            return;
        }
        BlockPos site = s.found;
        r.camp = site == null;
        if (site == null) {
            site = VillageSearch.campSpot(overworld, s.start);
        }
        r.village = site;
        // The chosen chunk is assigned to this player in RaidData.
        data.assign(new ChunkPos(site), first);
        data.setDirty();
        ServerPlayer p = server.getPlayerList().getPlayer(first);
        if (p != null) {
            announce(p, r);
        }
    }

    /** Sends the village coordinates to chat (a teleport suggestion for operators, copy to
     * clipboard otherwise) and the waypoint to the client. */
    static void announce(ServerPlayer p, RaidData.Rec r) {
        if (r.village == null) {
            return;
        }
        int x = r.village.getX();
        int z = r.village.getZ();
        // Permission level 2 decides between a /tp suggestion and copying the coordinates to the
        // clipboard.
        boolean op = p.hasPermissions(2);
        Component coords = ComponentUtils.wrapInSquareBrackets(Component.translatable(
                        "chat.coordinates", x, "~", z))
                .withStyle(s -> s.withColor(ChatFormatting.AQUA)
                        .withClickEvent(op
                                ? new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                                "/tp @s " + x + " ~ " + z)
                                : new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, x + ", " + z))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.translatable(op ? "chat.coordinates.tooltip"
                                        : "chat.melmelix.daily_bugle.copy"))));
        p.sendSystemMessage(Component.translatable(
                r.camp ? "chat.melmelix.raid.camp" : "chat.melmelix.raid.village", coords)
                .withStyle(ChatFormatting.GOLD));
        RaidNetwork.send(p, new RaidNetwork.Waypoint(true, x, z, r.camp));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || p.server == null) {
            return;
        }
        RaidData.Rec r = RaidData.get(p.server).peek(p.getUUID());
        int lab = LabProgress.flags(p);
        // The village is re-announced on login only while the raid is not yet cleared. Once
        // 0x20000 is set, the waypoint is cleared.
        if (r != null && r.village != null && (lab & 0x20000) == 0) {
            announce(p, r);
            return;
        }
        // No village to point at: clear any waypoint the client still shows.
        RaidNetwork.send(p, new RaidNetwork.Waypoint(false, 0, 0, false));
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Transient maps are bound to the server instance and must not leak into the next world
        // loaded in the same process.
        SEARCHES.clear();
        MISSING.clear();
        PEACEFUL_TOLD.clear();
    }

    // ------------------------------------------------------------------------- the raiders

    private static void setUp(ServerLevel level, ServerPlayer p, RaidData.Rec r) {
        r.spawned = true;
        r.pendingRaiders = RAIDERS;
        // One or two tanks per raid.
        r.pendingTanks = 1 + level.getRandom().nextInt(2);
        say(p, "message.melmelix.raid.arrive", ChatFormatting.RED);
        level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.RAID_HORN.value(),
                SoundSource.HOSTILE, 0.9F, 0.9F);
    }

    /** Spawns pending tanks, then pending raiders, around the village. On peaceful the pending
     * raiders are dropped instead; tanks still spawn. */
    private static void spawnPending(ServerLevel level, ServerPlayer p, RaidData.Rec r, RaidData data) {
        if (r.pendingRaiders > 0 && level.getDifficulty() == Difficulty.PEACEFUL) {
            r.pendingRaiders = 0;
            data.setDirty();
            // PEACEFUL_TOLD is in memory only, so the notice repeats after a server restart.
            if (PEACEFUL_TOLD.add(p.getUUID())) {
                say(p, "message.melmelix.raid.peaceful", ChatFormatting.GRAY);
            }
        }
        RandomSource rnd = level.getRandom();
        // The six attempts are shared by both loops. Tanks are spawned first, so a raid with 2
        // tanks leaves at most 4 raider attempts in that call.
        int budget = 6; // spawn attempts per call, tanks and raiders together
        while (r.pendingTanks > 0 && budget > 0) {
            budget--;
            BlockPos at = spot(level, p, r.village, 10, 26, rnd);
            // A failed spot or spawn ends the call, and the remaining attempts wait for the next
            // check rather than spinning.
            if (at == null) {
                break;
            }
            Entity tank = RaidVehicles.spawnTank(level, Vec3.atBottomCenterOf(at), p.getUUID());
            if (tank == null) {
                break;
            }
            r.pendingTanks--;
            r.tanks.put(tank.getUUID(), at.asLong());
            data.setDirty();
        }
        while (r.pendingRaiders > 0 && budget > 0) {
            budget--;
            BlockPos at = spot(level, p, r.village, 6, 34, rnd);
            if (at == null) {
                break;
            }
            InsurgentEntity e = new InsurgentEntity(Workshop.INSURGENT.get(), level);
            e.setRaidOwner(p.getUUID());
            e.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
                    rnd.nextFloat() * 360, 0);
            AttributeInstance hp = e.getAttribute(Attributes.MAX_HEALTH);
            // Health is set after the maximum is raised, so the raider starts at full
            // RAIDER_HEALTH, which is 22.
            if (hp != null) {
                hp.setBaseValue(RAIDER_HEALTH);
            }
            e.setHealth(e.getMaxHealth());
            // The position is recorded only after the entity is added, so a rejected spawn stays
            // pending.
            if (!level.addFreshEntity(e)) {
                break;
            }
            r.pendingRaiders--;
            r.raiders.put(e.getUUID(), at.asLong());
            data.setDirty();
        }
    }

    /** A spawn spot {@code min} to {@code max} blocks from {@code centre}: in a loaded chunk, on
     * ground that is not fluid, with two blocks of air, at least 12 blocks from the player. Null
     * after ten failed tries. */
    private static BlockPos spot(ServerLevel level, ServerPlayer p,
                                 BlockPos centre, int min, int max,
                                 RandomSource rnd) {
        for (int i = 0; i < 10; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double d = min + rnd.nextDouble() * (max - min);
            int x = centre.getX() + (int) Math.round(Math.cos(a) * d);
            int z = centre.getZ() + (int) Math.round(Math.sin(a) * d);
            // Sea level is used only for the chunk lookup here, and the real height is taken from
            // the heightmap below.
            BlockPos column = new BlockPos(x, level.getSeaLevel(), z);
            if (!level.hasChunkAt(column)) {
                continue; // only loaded chunks
            }
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos at = new BlockPos(x, y, z);
            // The heightmap gives the first free block above the ground, so 'at' must be air with
            // air above it, and the block below must not be fluid.
            if (!level.getBlockState(at.below()).getFluidState().isEmpty()
                    || !level.getBlockState(at).isAir() || !level.getBlockState(at.above()).isAir()) {
                continue;
            }
            double dx = p.getX() - (x + 0.5);
            double dz = p.getZ() - (z + 0.5);
            // This is a squared comparison: anything closer than 12 blocks, that is less than 144
            // squared, is rejected so nothing spawns next to the player.
            if (dx * dx + dz * dz < 12 * 12) {
                continue;
            }
            return at;
        }
        return null;
    }

    /**
     * Checks the tracked {@code ids}: found entities update their last position; missing ones
     * count misses ({@link #MISSES} in a loaded chunk, ten times that otherwise) and are then
     * dropped and, within {@link #MAX_RESPAWNS}, queued again. Raiders and tanks whose chunk is
     * unloaded are left alone while the player is beyond {@link #ARRIVE}.
     */
    private static void verify(ServerLevel level, ServerPlayer p, RaidData.Rec r, RaidData data,
                               Map<UUID, Long> ids, boolean jets) {
        Iterator<Map.Entry<UUID, Long>> it = ids.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> e = it.next();
            Entity ent = level.getEntity(e.getKey());
            if (ent != null) {
                MISSING.remove(e.getKey());
                long now = ent.blockPosition().asLong();
                if (now != e.getValue()) {
                    e.setValue(now);
                    data.setDirty();
                }
                continue;
            }
            BlockPos last = BlockPos.of(e.getValue());
            // The last known chunk is looked up, not the current one. A missing entity whose chunk
            // is not loaded may just be stored on disk, so it gets ten times as many misses before
            // it is dropped.
            boolean loaded = level.areEntitiesLoaded(
                    ChunkPos.asLong(last.getX() >> 4, last.getZ() >> 4));
            // Far from the village, unloaded raiders and tanks are not counted as missing at all.
            // Jets follow the player, so they are always counted.
            if (!loaded && !jets && flat(p, r.village) > ARRIVE) {
                continue;
            }
            // The miss count is held in memory only and resets on restart. Any sighting clears it.
            int misses = MISSING.merge(e.getKey(), 1, Integer::sum);
            if (misses < (loaded ? MISSES : MISSES * 10)) {
                continue;
            }
            MISSING.remove(e.getKey());
            it.remove();
            data.setDirty();
            // After MAX_RESPAWNS replacements, a lost raider or tank is simply gone, which can
            // bring the raid to completion.
            if (r.respawns >= MAX_RESPAWNS) {
                if (jets) {
                    r.jetsLeft = Math.max(0, r.jetsLeft - 1); // no replacement: count it as down
                }
                continue;
            }
            r.respawns++;
            if (jets) {
                continue; // look() sends a replacement for the missing jet
            }
            // Raiders and tanks are told apart by map identity, so callers must pass r.tanks
            // itself.
            if (ids == r.tanks) {
                r.pendingTanks++;
            } else {
                r.pendingRaiders++;
            }
        }
    }

    /** Smoke over three columns near the village derived from its position, loaded chunks only. */
    private static void smoke(ServerLevel level, RaidData.Rec r) {
        BlockPos c = r.village;
        // The offsets come from the packed village position, so the three smoke columns stay fixed
        // between calls, each 16 blocks below to 15 blocks above the village in x and z.
        long seed = c.asLong();
        for (int i = 0; i < 3; i++) {
            int x = c.getX() + (int) ((seed >> i * 8) & 31) - 16;
            int z = c.getZ() + (int) ((seed >> i * 8 + 4) & 31) - 16;
            if (!level.hasChunkAt(new BlockPos(x, 0, z))) {
                continue;
            }
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, x + 0.5, y + 0.5, z + 0.5,
                    3, 0.6, 0.2, 0.6, 0.01);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, x + 0.5, y + 1.0, z + 0.5,
                    2, 0.5, 0.4, 0.5, 0.02);
        }
    }

    // ------------------------------------------------------------------------- the jets

    /**
     * Sends {@link #JETS} jets after the player; the stage only advances if at least one spawned.
     */
    static void scramble(ServerLevel level, ServerPlayer p, RaidData.Rec r, RaidData data) {
        r.jetsLeft = JETS;
        // Any old jet UUIDs are dropped so that the count starts again from JETS.
        r.jets.clear();
        sendJets(level, p, r, data, JETS);
        if (r.jets.isEmpty()) {
            return; // no jets could spawn
        }
        LabProgress.mark(p, 0x40000);
        data.setDirty();
        say(p, "message.melmelix.raid.jets", ChatFormatting.RED);
    }

    /** Spawns {@code count} jets for {@code p} and tracks them. */
    private static void sendJets(ServerLevel level, ServerPlayer p, RaidData.Rec r, RaidData data, int count) {
        // Jets spawn only beside a living player in the given level, and a null list is treated as
        // nothing spawned.
        if (!p.isAlive() || p.level() != level) {
            return;
        }
        List<? extends Entity> jets = RaidVehicles.spawnJets(level, p, count);
        if (jets == null) {
            return;
        }
        for (Entity j : jets) {
            r.jets.put(j.getUUID(), j.blockPosition().asLong());
        }
        data.setDirty();
    }

    // ------------------------------------------------------------------------- the finish

    static void win(MinecraftServer server, UUID owner, RaidData.Rec r) {
        r.jets.clear();
        r.jetsLeft = 0;
        RaidData.get(server).setDirty();
        // The record is cleared first in both cases. An offline owner, for example when the last
        // jet dies after logout, gets only the flag.
        ServerPlayer p = server.getPlayerList().getPlayer(owner);
        if (p == null) {
            // Offline: only record the completion.
            LabProgress.mark(server, owner, 0x80000);
            return;
        }
        // This guard stops the title from being shown twice, once from onVehicleDown and again
        // from look() on the same completion.
        if (LabProgress.has(p, 0x80000)) {
            return;
        }
        LabProgress.mark(p, 0x80000);
        // Clear the waypoint and show the title.
        RaidNetwork.send(p, new RaidNetwork.Waypoint(false, 0, 0, false));
        ServerGamePacketListenerImpl c = p.connection;
        // The timing is a fade-in of 10 ticks, a hold of 80 and a fade-out of 25.
        c.send(new ClientboundSetTitlesAnimationPacket(10, 80, 25));
        c.send(new ClientboundSetTitleTextPacket(
                Component.translatable("title.melmelix.man_of_iron")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)));
        c.send(new ClientboundSetSubtitleTextPacket(
                Component.translatable("title.melmelix.man_of_iron.sub")
                        .withStyle(ChatFormatting.YELLOW)));
    }

    // ------------------------------------------------------------------------- bookkeeping

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof InsurgentEntity e) || !(e.level() instanceof ServerLevel level)
                || e.raidOwner() == null || level.getServer() == null) {
            return;
        }
        RaidData data = RaidData.get(level.getServer());
        RaidData.Rec r = data.peek(e.raidOwner());
        MISSING.remove(e.getUUID());
        // Only insurgents still tracked for their owner count as kills, and untracked deaths are
        // ignored.
        if (r != null && r.raiders.remove(e.getUUID()) != null) {
            data.setDirty();
            left(level.getServer().getPlayerList().getPlayer(e.raidOwner()), r);
        }
    }

    /** Admin: reset {@code p}'s quest, then set it up as if the first {@code done} stages were
     * completed. */
    public static void adminSet(ServerPlayer p, int done) {
        MinecraftServer server = p.server;
        UUID id = p.getUUID();
        // Every admin jump starts from a clean record.
        reset(server, id);
        if (done <= 0) {
            return;
        }
        RaidData data = RaidData.get(server);
        RaidData.Rec r = data.of(id);
        r.timer = 0;
        r.paperGiven = true;
        r.lostTicks = 0;
        int flags = 0x4000;
        if (done >= 2) {
            flags |= 0x8000;
        }
        if (done >= 3) {
            flags |= 0x10000;
        }
        if (done >= 4) {
            flags |= 0x20000;
        }
        LabProgress.mark(p, flags);
        // At stage 1, the paper is given if the player does not already hold it. A full inventory
        // drops it at the player's feet.
        if (done == 1 && !carries(p)) {
            ItemStack paper = paper(id);
            if (!p.getInventory().add(paper)) {
                p.drop(paper, false);
            }
        }
        if (done >= 3) {
            r.anchor = p.level().dimension() == Level.OVERWORLD
                    ? p.blockPosition() : server.overworld().getSharedSpawnPos();
            startSearch(server, id, r);
        }
        if (done >= 4) {
            r.spawned = true;
        }
        if (done >= 5) {
            if (p.level() == server.overworld()) {
                scramble(server.overworld(), p, r, data);
            }
            // If no jet could be sent, the stage is forced anyway with a full jet count. look()
            // then keeps trying to send the jets owed.
            if (!LabProgress.has(p, 0x40000)) { // outside the overworld, or no jet spawned
                LabProgress.mark(p, 0x40000);
                r.jetsLeft = JETS;
            }
        }
        if (done >= 6) {
            discardAll(server.overworld(), r);
            win(server, id, r);
        }
        data.setDirty();
    }

    /** Removes the raid's entities, forgets the player's record, clears the quest flags and the
     * waypoint. */
    static void reset(MinecraftServer server, UUID player) {
        RaidData data = RaidData.get(server);
        RaidData.Rec r = data.peek(player);
        if (r != null) {
            discardAll(server.overworld(), r);
        }
        SEARCHES.remove(player);
        data.forget(player);
        // All six quest flags are cleared, but 0x2000 is left, so the countdown starts again on
        // the next check.
        LabProgress.clear(server, player, ALL_FLAGS);
        ServerPlayer p = server.getPlayerList().getPlayer(player);
        if (p != null) {
            RaidNetwork.send(p, new RaidNetwork.Waypoint(false, 0, 0, false));
        }
    }

    static void discardAll(ServerLevel level, RaidData.Rec r) {
        // The UUIDs are copied first so that the maps are not changed while the entities are
        // discarded. Entities that are not loaded are only forgotten.
        List<UUID> ids = new ArrayList<>();
        ids.addAll(r.raiders.keySet());
        ids.addAll(r.tanks.keySet());
        ids.addAll(r.jets.keySet());
        for (UUID id : ids) {
            Entity e = level.getEntity(id);
            if (e != null) {
                e.discard();
            }
        }
        r.raiders.clear();
        r.tanks.clear();
        r.jets.clear();
        r.pendingRaiders = 0;
        r.pendingTanks = 0;
    }

    // ------------------------------------------------------------------------- dev

    /** Admin: finish the current step for {@code p}; returns the translation key of the result. */
    static String skip(ServerPlayer p) {
        MinecraftServer server = p.server;
        RaidData data = RaidData.get(server);
        RaidData.Rec r = data.of(p.getUUID());
        int lab = LabProgress.flags(p);
        if ((lab & 0x2000) == 0) {
            return "commands.melmelix.raidquest.not_yet";
        }
        // This skips the countdown only before the paper is given.
        if ((lab & 0x4000) == 0 && r.timer != 0) {
            r.timer = 0;
            data.setDirty();
            return "commands.melmelix.raidquest.skip.timer";
        }
        if ((lab & 0x8000) == 0) {
            if (!carries(p)) {
                ItemStack paper = paper(p.getUUID());
                if (!p.getInventory().add(paper)) {
                    p.drop(paper, false);
                }
            }
            r.paperGiven = true;
            data.setDirty();
            LabProgress.mark(p, 0x4000 | 0x8000);
            return "commands.melmelix.raidquest.skip.read";
        }
        if ((lab & 0x10000) == 0) {
            LabProgress.mark(p, 0x10000);
            r.anchor = p.level().dimension() == Level.OVERWORLD
                    ? p.blockPosition() : server.overworld().getSharedSpawnPos();
            data.setDirty();
            startSearch(server, p.getUUID(), r);
            return "commands.melmelix.raidquest.skip.online";
        }
        if (r.village == null) {
            return "commands.melmelix.raidquest.skip.searching";
        }
        if ((lab & 0x20000) == 0) {
            // Clearing everything and marking the raid as spawned lets look() see nothing left and
            // complete the stage on its next check.
            discardAll(server.overworld(), r);
            r.spawned = true;
            data.setDirty();
            return "commands.melmelix.raidquest.skip.saved";
        }
        if ((lab & 0x40000) == 0) {
            if (p.level() != server.overworld()) {
                return "commands.melmelix.raidquest.skip.overworld";
            }
            scramble(server.overworld(), p, r, data);
            return "commands.melmelix.raidquest.skip.jets";
        }
        discardAll(server.overworld(), r);
        win(server, p.getUUID(), r);
        return "commands.melmelix.raidquest.skip.won";
    }

    static Component status(ServerPlayer p) {
        RaidData.Rec r = RaidData.get(p.server).peek(p.getUUID());
        int lab = LabProgress.flags(p);
        // The step number is the highest flag set. Flags set out of order still report the highest
        // one.
        int step = (lab & 0x80000) != 0 ? 7
                : (lab & 0x40000) != 0 ? 6
                : (lab & 0x20000) != 0 ? 5
                : (lab & 0x10000) != 0 ? 4
                : (lab & 0x8000) != 0 ? 3
                : (lab & 0x4000) != 0 ? 2
                : (lab & 0x2000) != 0 ? 1 : 0;
        String village = r == null || r.village == null ? "-"
                : r.village.getX() + ", " + r.village.getZ() + (r.camp ? " (camp)" : "");
        // The timer is rounded up to whole ticks for display, so 0.2 shows as 1.
        String timer = r == null || r.timer < 0 ? "-" : String.valueOf((long) Math.ceil(r.timer));
        int raiders = r == null ? 0 : r.raiders.size() + r.pendingRaiders;
        int tanks = r == null ? 0 : r.tanks.size() + r.pendingTanks;
        int jets = r == null ? 0 : r.jetsLeft;
        return Component.translatable("commands.melmelix.raidquest.status",
                p.getGameProfile().getName(), step, timer, village, raiders, tanks, jets);
    }

    /** The village position at ground height, loading its chunk; null while there is none. */
    static BlockPos village(ServerPlayer p) {
        RaidData.Rec r = RaidData.get(p.server).peek(p.getUUID());
        if (r == null || r.village == null) {
            return null;
        }
        ServerLevel overworld = p.server.overworld();
        // Loading the chunk first makes the heightmap read a real height instead of that of an
        // empty chunk.
        overworld.getChunk(r.village.getX() >> 4, r.village.getZ() >> 4);
        int y = overworld.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                r.village.getX(), r.village.getZ());
        return new BlockPos(r.village.getX(), y, r.village.getZ());
    }
}
