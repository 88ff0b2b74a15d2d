package com.melmelix.mischief;

import com.melmelix.cinema.ScreenFx;
import com.melmelix.cinema.TitleCard;
import com.melmelix.kolkata.Kolkata;
import com.melmelix.mischief.accel.MischiefRegistry;
import com.melmelix.mischief.accel.PortalAcceleratorBlock;
import com.melmelix.mischief.accel.PortalAcceleratorBlockEntity;
import com.melmelix.mischief.chitauri.ChitauriEntity;
import com.melmelix.mischief.chitauri.ChitauriInvasion;
import com.melmelix.mischief.loki.LokiBattle;
import com.melmelix.mischief.nyc.NycCity;
import com.melmelix.quest.QuestLog;
import com.melmelix.story.ChapterProgress;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

@EventBusSubscriber(modid = "melmelix")
public final class MischiefInvasion {

    private MischiefInvasion() {}

    /** The invasion's states — everything else asks which of these. */
    public static final int IDLE = 0;
    public static final int BATTLE = 1;        // Chitauri and the beasts
    public static final int LOKI = 2;          // the god on the roof
    public static final int DOWN = 3;          // Loki fallen
    public static final int SEVERED = 4;       // the link is cut; easing off

    public static final int KILLS_NEED = 10;

    // ---- tuning ------------------------------------------------------------
    /** Your slice of the Chitauri portal, out of 100. */
    private static final double SHARE = 40.0;

    /** Ticks the portal stays quiet after the link is severed (~3 minutes). */
    private static final int QUIET = 20 * 60 * 3;
    /** Ticks of no fighters in the city before the invasion shuts itself down. */
    private static final int EMPTY = 20 * 60;

    private static final String PERSISTED = "PlayerPersisted";
    private static final String KILLS = "melmelix_ch4_kills";

    private static int stage = IDLE;
    /** 0..1 portal activity. */
    private static float portal;
    private static int beastsDown;
    private static int noFighters;
    private static long quietUntil;
    private static String lastSky = "";
    private static final Set<UUID> SKY_SENT = new HashSet<>();
    private static final Map<UUID, String> HUD_SENT = new HashMap<>();
    private static final Set<UUID> JOINED = new HashSet<>();

    // ---- state queries ---------------------------------------------------

    /** Is the Chitauri invasion running on this level? */
    public static boolean on(ServerLevel level) {
        return cityLevel(level) && stage >= BATTLE && stage <= DOWN;
    }

    public static int stage(ServerLevel level) {
        return cityLevel(level) ? stage : IDLE;
    }

    /** How many beasts have fallen so far. */
    public static int beastsDown(ServerLevel level) {
        return cityLevel(level) ? beastsDown : 0;
    }

    static boolean cityLevel(ServerLevel level) {
        return level != null && Kolkata.isLevel(level);
    }

    static ServerLevel level(MinecraftServer server) {
        if (server == null) return null;
        return server.getLevel(Kolkata.KEY);
    }

    /** The roof accelerator, from {@link NycCity}'s landmarks. */
    public static BlockPos acceleratorPos() {
        Vec3 v = NycCity.landmark("tower_roof_accelerator");
        return v == null ? null : BlockPos.containing(v);
    }

    /** Where the portal opens over the Tower: at least twenty blocks above the
     *  accelerator, or just under the build limit. */
    public static Vec3 portalCentre(ServerLevel level) {
        BlockPos a = acceleratorPos();
        if (a == null || level == null) return null;
        return new Vec3(a.getX() + 0.5,
                Math.max(a.getY() + 20, level.getMaxBuildHeight() - 8),
                a.getZ() + 0.5);
    }

    // ---- personal place (the per-player mirror of the few states) --------

    /** Where THIS player stands in the invasion, read from their chapter flags. */
    static int personal(ServerPlayer p) {
        if (!MischiefStory.open(p)) return P_NONE;
        long f = ChapterProgress.flags2(p);

        // Each check tests the next chapter flag in order; the first one missing decides the
        // personal state, so a player with a later flag but an earlier one clear still reads as
        // the earlier state.
        if ((f & 0x200000000L) == 0) return P_NONE;
        if ((f & 0x400000000L) == 0) {
            return MischiefTrail.trailing(p) ? P_TRAIL : P_ARRIVAL;
        }
        if ((f & 0x1000000000L) == 0) return P_BATTLE;
        if ((f & 0x2000000000L) == 0) return P_UP;
        if ((f & 0x4000000000L) == 0) return P_FIGHT;
        if ((f & 0x8000000000L) == 0) return P_DOWN;
        return P_AFTER;
    }

    static final int P_NONE = 0;
    static final int P_TRAIL = 1;
    static final int P_ARRIVAL = 2;
    static final int P_BATTLE = 3;
    static final int P_UP = 4;
    static final int P_FIGHT = 5;
    static final int P_DOWN = 6;
    static final int P_AFTER = 7;

    /** Players actually fighting in this level's city right now. */
    public static List<ServerPlayer> fighters(ServerLevel level) {
        List<ServerPlayer> out = new ArrayList<>();
        if (!cityLevel(level)) return out;
        for (ServerPlayer p : level.players()) {
            int s = personal(p);
            // Only players from arrival through Loki's fall, not spectating and inside the set
            // count; trailing and finished players never keep the invasion open.
            if (s >= P_ARRIVAL && s <= P_DOWN && !p.isSpectator()
                    && MischiefTrip.inSet(p)) {
                out.add(p);
            }
        }
        return out;
    }

    // ---- opening and standing down ---------------------------------------

    /** Open the portal and start the invasion. */
    static void open(ServerLevel level, int from) {
        if (!cityLevel(level)) return;
        // Clamps any requested stage into BATTLE..DOWN, so open never leaves the invasion IDLE or
        // SEVERED; e.g. from = 7 gives DOWN.
        stage = Math.max(BATTLE, Math.min(DOWN, from));
        portal = 1f;
        // Opening at LOKI or later counts all three beasts as already down, keeping beastKilled
        // and the HUD consistent with the skipped stage.
        beastsDown = stage >= LOKI ? 3 : 0;
        noFighters = 0;
        JOINED.clear();

        // The accelerator blocks are placed before setRunning, since setRunning needs the block
        // entity at the base to exist.
        placeAccelerator(level);   // make sure the accelerator actually stands
        setRunning(level, true);

        // Failures inside the Chitauri start are logged rather than thrown so the stage and sky
        // are still set and sent.
        try {
            ChitauriInvasion.start(level, portalCentre(level));
            if (stage >= LOKI) ChitauriInvasion.lokiPhase(level, true);
        } catch (RuntimeException ex) {
            LOGGER.error("Infinity Bound: the Chitauri wouldn't start", ex);
        }
        syncSky(level, true);
    }

    /** Shut the portal down and call off the Chitauri and Loki. The server
     *  calls it when the city has had no fighters for a while. */
    public static void standDown(ServerLevel level) {
        if (!cityLevel(level)) return;
        // Stage is set to IDLE before the callbacks run, so anything they call sees the invasion
        // as over; it is set again afterwards in case a callback changed it.
        stage = IDLE;
        MischiefBeats.cancel(level);
        try { ChitauriInvasion.stop(level); } catch (RuntimeException ex) {
            LOGGER.error("Infinity Bound: the Chitauri wouldn't stop", ex);
        }
        try { LokiBattle.callOff(level); } catch (RuntimeException ex) {
            LOGGER.error("Infinity Bound: Loki's fight wouldn't end", ex);
        }
        stage = IDLE;
        portal = 0f;
        beastsDown = 0;
        quietUntil = 0L;
        JOINED.clear();
        // setRunning reads stage to set the Tesseract flag, so it must come after stage is IDLE.
        setRunning(level, false);
        syncSky(level, true);
    }

    // ---- the beasts ------------------------------------------------------

    /** A beast fell; the third one moves the invasion on to Loki. */
    static void beastKilled(ServerLevel level, Entity beast, ServerPlayer killer) {
        if (!cityLevel(level) || stage != BATTLE) return;
        // Capped at 3 so stray extra beast deaths cannot push the count or the HUD past 3/3.
        beastsDown = Math.min(3, beastsDown + 1);
        for (ServerPlayer p : fighters(level)) {
            p.displayClientMessage(Component.translatable(
                            "message.melmelix.mischief.beast_down",
                            beastsDown, 3)
                    .withStyle(ChatFormatting.GOLD), true);
        }
        if (beastsDown >= 3) toLoki(level);
    }

    private static void toLoki(ServerLevel level) {
        stage = LOKI;
        try { ChitauriInvasion.lokiPhase(level, true); } catch (RuntimeException ex) {
            LOGGER.error("Infinity Bound: the Chitauri's Loki phase failed", ex);
        }
        // Fighters still in the battle step are told the beasts are done.
        for (ServerPlayer p : fighters(level)) {
            if (personal(p) == P_BATTLE) {
                ChapterProgress.mark2(p, 0x1800000000L);
                MischiefScenes.comms(p, "director", "beasts_done", 120);
            }
        }
        syncSky(level, true);
    }

    // ---- Loki ------------------------------------------------------------

    /** Loki fell. {@code fighters} may be null. */
    static void lokiDefeated(ServerLevel level, Entity loki, Vec3 where,
                             List<ServerPlayer> fighters) {
        if (!cityLevel(level)) return;
        if (stage < DOWN) stage = DOWN;
        // A null list is treated as empty; the set removes anyone listed twice or also found in
        // the arena below.
        Set<ServerPlayer> who = new HashSet<>(fighters == null ? List.of() : fighters);
        // Be generous: everyone who reached the Tower's top fought the god.
        AABB arena = NycCity.towerArena().inflate(4.0);
        for (ServerPlayer p : level.players()) {
            if (arena.contains(p.position()) && personal(p) == P_FIGHT) who.add(p);
        }
        for (ServerPlayer p : who) {
            // Players still at P_UP are credited too, since they may have been in the fight before
            // their step advanced.
            if (personal(p) == P_FIGHT || personal(p) == P_UP) {
                ChapterProgress.mark2(p, 0x6000000000L);
                QuestLog.slain(p, "loki");
                TitleCard.show(p, Component.translatable("title.melmelix.mischief.loki_down"),
                        Component.translatable("title.melmelix.mischief.loki_down.sub"), 100);
                MischiefScenes.comms(p, "director", "loki_down", 140);
            }
        }
        syncSky(level, true);
    }

    // ---- the accelerator --------------------------------------------------

    /** A player used the roof accelerator: either the link is cut, or the
     *  player is pushed back and told why. */
    public static void useAccelerator(ServerPlayer p, BlockPos foot) {
        ServerLevel level = p.serverLevel();
        if (!cityLevel(level)) return;
        int s = personal(p);

        if (stage == SEVERED) {
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.mischief.accel_tesseract_secured")
                    .withStyle(ChatFormatting.AQUA), true);
            return;
        }
        if (stage == IDLE) {
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.mischief.accel_cold"), true);
            return;
        }

        boolean lokiUp = LokiBattle.active(level);
        // The link can only be cut by a player at P_DOWN while Loki's fight is no longer active;
        // every other case pushes the player back.
        if (s == P_DOWN && !lokiUp) {
            sever(level, p);
        } else {
            // Not ready to cut the link: knock the player back and say why.
            Vec3 c = Vec3.atBottomCenterOf(foot).add(0, 1.5, 0);
            // The push is horizontal away from the accelerator's centre plus a small lift; if the
            // player stands exactly on the centre line the horizontal part normalises to zero and
            // only the lift remains.
            Vec3 push = p.position().subtract(c).multiply(1, 0, 1)
                    .normalize().scale(1.1).add(0, 0.35, 0);
            p.setDeltaMovement(push);
            // Marks the velocity change so it is sent to the client; otherwise the knockback would
            // not show.
            p.hurtMarked = true;
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z,
                    30, 0.6, 0.8, 0.6, 0.2);
            level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.BLOCKS, 1.0f, 1.6f);
            ScreenFx.flash(p, 0x9FE6FF, 6);   // cold light
            String key = (lokiUp || s == P_FIGHT)
                    ? "accel_loki" : "accel_shielded";
            p.displayClientMessage(Component.translatable(
                    "message.melmelix.mischief." + key)
                    .withStyle(ChatFormatting.AQUA), true);
        }
    }

    /** Cut the link. The Tesseract is in hand; the city gets its breath. */
    static void sever(ServerLevel level, ServerPlayer by) {
        stage = SEVERED;
        // quietUntil is an absolute tick; QUIET is 3600 ticks, so severing at tick 1000 keeps the
        // portal quiet until tick 4600.
        quietUntil = level.getServer().getTickCount() + QUIET;
        portal = 0f;
        setRunning(level, false);
        try { ChitauriInvasion.linkSevered(level); } catch (RuntimeException ex) {
            LOGGER.error("Infinity Bound: the link wouldn't sever", ex);
        }
        List<ServerPlayer> who = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (personal(p) == P_DOWN && MischiefTrip.here(p)) {
                ChapterProgress.mark2(p, 0x8000000000L);
                who.add(p);
            }
        }
        // The player who cut the link always gets the scene, even without the P_DOWN flag or while
        // outside the set.
        if (!who.contains(by)) who.add(by);

        BlockPos a = acceleratorPos();
        if (a != null) {
            level.playSound(null, a, SoundEvents.BEACON_DEACTIVATE,
                    SoundSource.BLOCKS, 3.0f, 0.5f);
            level.playSound(null, a, SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.BLOCKS, 1.5f, 0.6f);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, a.getX() + 0.5,
                    a.getY() + 2, a.getZ() + 0.5, 80, 0.8, 1.0, 0.8, 0.4);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, a.getX() + 0.5,
                    a.getY() + 2.5, a.getZ() + 0.5, 30, 0.5, 0.6, 0.5, 0.03);
        }
        syncSky(level, true);
        MischiefScenes.sever(level, who);
    }

    // ---- the accelerator as a placeable structure -------------------------

    /** Make sure the three blocks of the accelerator stand where the map says. */
    static void placeAccelerator(ServerLevel level) {
        BlockPos a = acceleratorPos();
        // Only placed when both the base and the top block are loaded, so the three-block column
        // is never written half-way.
        if (a == null || !level.isLoaded(a) || !level.isLoaded(a.above(2))) return;
        for (int i = 0; i < 3; i++) {
            BlockState want = MischiefRegistry.ACCELERATOR.get().defaultBlockState()
                    .setValue(PortalAcceleratorBlock.PART, i);
            // Compares whole block states, so a wrong part value is replaced as well as a missing
            // block.
            if (level.getBlockState(a.above(i)) != want) {
                level.setBlock(a.above(i), want, 3);
            }
        }
    }

    static void setRunning(ServerLevel level, boolean on) {
        BlockPos a = acceleratorPos();
        if (a == null || !level.isLoaded(a)) return;
        BlockEntity be = level.getBlockEntity(a);
        if (be instanceof PortalAcceleratorBlockEntity acc) {
            acc.setRunning(on);
            // The Tesseract shows whenever the invasion is not IDLE, including SEVERED, where the
            // accelerator is not running.
            acc.setTesseract(stage != IDLE);
        }
    }

    // =====================================================================
    //  the server tick — steps, the front, the sky, the counters
    // =====================================================================

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int now = server.getTickCount();
        // Work runs only on ticks 3, 13, 23 and so on; the 100- and 20-tick checks below also test
        // for remainder 3 so they land on these same ticks, e.g. tick 103 passes all three.
        if (now % 10 != 3) return;                 // every 10 ticks
        ServerLevel level = level(server);
        if (level == null) return;

        boolean anyone = false;
        for (ServerPlayer p : level.players()) {
            if (MischiefTrip.here(p)) { anyone = true; break; }
        }
        if (!anyone && stage == IDLE) return;

        if (now % 100 == 3 && anyone) {
            placeAccelerator(level);               // survive /fill and friends
            setRunning(level, stage >= BATTLE && stage <= DOWN);
        }

        // Easing off: after the link is cut, the quiet runs out and the
        // invasion goes back to idle.
        if (stage == SEVERED && now >= quietUntil) {
            stage = IDLE;
            syncSky(level, true);
        }

        List<ServerPlayer> fighters = fighters(level);
        // While SEVERED the quiet period owns the state: no stand-down and no reopening until
        // quietUntil passes and the stage drops back to IDLE above.
        if (stage != SEVERED) {
            if (fighters.isEmpty()) {
                // Nobody left fighting: stand down after a while.
                if (stage != IDLE && (noFighters += 10) > EMPTY) standDown(level);
            } else {
                noFighters = 0;
                // The front opens at the stage of the least advanced fighter.
                if (stage == IDLE && !MischiefScenes.droneRolling()) {
                    int least = P_DOWN;
                    boolean ready = false;
                    for (ServerPlayer p : fighters) {
                        int s = personal(p);
                        least = Math.min(least, s);
                        ready |= s >= P_ARRIVAL;
                    }
                    // Maps the least advanced fighter's personal state onto an invasion stage: up
                    // to P_BATTLE opens at BATTLE, P_UP or P_FIGHT at LOKI, P_DOWN at DOWN. A lone
                    // fighter at P_DOWN reopens straight at DOWN.
                    if (ready) open(level, least <= P_BATTLE ? BATTLE
                            : least <= P_FIGHT ? LOKI : DOWN);
                }
                // Catches a third beast death that arrived while the stage could not advance, so
                // the move to Loki is never lost.
                if (stage == BATTLE && beastsDown >= 3) toLoki(level);
            }
        }

        // Pace each fighter's story — the per-player leg.
        if (now % 20 == 3) steps(level, fighters);

        // Sky + HUD, to whoever is in a place that has them.
        syncSky(level, false);
        for (ServerPlayer p : level.players()) hud(p);
    }

    /** Advance everyone's leg of the story, one step at a time. */
    private static void steps(ServerLevel level, List<ServerPlayer> fighters) {
        AABB arena = NycCity.towerArena();
        List<ServerPlayer> atTop = new ArrayList<>();
        for (ServerPlayer p : fighters) {
            int s = personal(p);

            // the invasion has moved past the beasts: catch this fighter up
            if (s == P_BATTLE && stage >= LOKI && stage <= DOWN) {
                ChapterProgress.mark2(p, 0x1800000000L);
                MischiefScenes.comms(p, "director", "beasts_done", 120);
                s = P_UP;
            }

            if (s == P_UP && arena.contains(p.position())) {
                ChapterProgress.mark2(p, 0x2000000000L);
                TitleCard.show(p, Component.translatable("title.melmelix.mischief.god"),
                        Component.translatable("title.melmelix.mischief.god.sub"), 120);
                s = P_FIGHT;
            }
            if (s == P_FIGHT && arena.contains(p.position())) {
                if (stage == DOWN) {
                    ChapterProgress.mark2(p, 0x4000000000L);
                    MischiefScenes.comms(p, "director", "loki_down", 140);
                } else if (stage == LOKI) {
                    atTop.add(p);
                }
            }
        }

        // Loki's fight: the first fighters up begin it, later arrivals join.
        if (!atTop.isEmpty() && stage == LOKI) {
            try {
                if (!LokiBattle.active(level)) {
                    // A new fight starts with an empty joined list; players are recorded only if
                    // begin reports success, so a failed start is tried again on the next pass.
                    JOINED.clear();
                    if (LokiBattle.begin(level, atTop)) {
                        for (ServerPlayer p : atTop) JOINED.add(p.getUUID());
                    }
                } else {
                    for (ServerPlayer p : atTop) {
                        // Set.add returns false for players already recorded, so each player joins
                        // the running fight once.
                        if (JOINED.add(p.getUUID())) LokiBattle.join(p);
                    }
                }
            } catch (RuntimeException ex) {
                LOGGER.error("Infinity Bound: Loki's fight wouldn't start", ex);
            }
        }

        // The aftermath, for whoever is done and still here.
        for (ServerPlayer p : level.players()) {
            if (personal(p) == P_AFTER && MischiefTrip.here(p)) MischiefScenes.resume(p);
        }
    }

    // ---- kills -----------------------------------------------------------

    /** Chitauri deaths count for every fighter holding the wave within 40 blocks. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        Entity dead = event.getEntity();
        if (!(dead.level() instanceof ServerLevel level)) return;
        if (!cityLevel(level) || stage != BATTLE) return;
        if (!chitauri(dead)) return;

        for (ServerPlayer p : fighters(level)) {
            if (personal(p) != P_BATTLE) continue;
            // Only fighters still holding the wave within 40 blocks of the death get the kill;
            // every such fighter is credited for the same death.
            if (p.distanceTo(dead) > 40.0) continue;
            int k = kills(p) + 1;
            setKills(p, k);
            // The flag check makes the wave-held message fire once, even though kills keep
            // counting past KILLS_NEED.
            if (k >= KILLS_NEED && !ChapterProgress.has2(p, 0x800000000L)) {
                ChapterProgress.mark2(p, 0x800000000L);
                MischiefScenes.comms(p, "director", "wave_held", 140);
            }
        }
    }

    static boolean chitauri(Entity e) {
        return e instanceof ChitauriEntity;
    }

    static int kills(ServerPlayer p) {
        // Missing tags read as an empty compound and zero, so a new player starts at 0 kills.
        return p.getPersistentData().getCompound(PERSISTED).getInt(KILLS);
    }

    static void setKills(ServerPlayer p, int n) {
        CompoundTag persisted = p.getPersistentData().getCompound(PERSISTED);
        persisted.putInt(KILLS, Math.max(0, n));
        // The compound is written back so the value is stored even when the persisted tag did not
        // exist yet.
        p.getPersistentData().put(PERSISTED, persisted);
    }

    // ---- the wire ---------------------------------------------------------

    static void syncSky(ServerLevel level, boolean force) {
        BlockPos a = acceleratorPos();
        // The sky is resent only when stage or portal activity changes, or when forced; SKY_SENT
        // tracks who already has the current state.
        String key = stage + "/" + portal;
        if (force || !key.equals(lastSky)) {
            lastSky = key;
            SKY_SENT.clear();
        }
        // Send to everyone in the city who hasn't had the current state yet.
        if (a == null) return;
        for (ServerPlayer p : level.players()) {
            if (MischiefTrip.here(p) && SKY_SENT.add(p.getUUID())) {
                MischiefNetwork.send(p, new MischiefNetwork.Sky(portal, stage,
                        a.getX() + 0.5, a.getY(), a.getZ() + 0.5));
            }
        }
    }

    static void hud(ServerPlayer p) {
        String step = "";
        int n = 0, of = 0;
        if (MischiefTrip.here(p)) switch (personal(p)) {
            case P_TRAIL -> step = MischiefTrail.hudStep(p);
            case P_ARRIVAL -> { step = "rally"; }
            case P_BATTLE -> {
                if (!ChapterProgress.has2(p, 0x800000000L)) {
                    // The wave count shown is capped at KILLS_NEED, so the HUD never reads past
                    // 10/10.
                    step = "wave"; n = Math.min(KILLS_NEED, kills(p)); of = KILLS_NEED;
                } else if (stage == BATTLE && MischiefBeats.evacPending(p)) {
                    // The evacuation beat carries the objective while it runs.
                    step = MischiefBeats.evacStep(p);
                    n = MischiefBeats.freed();
                    of = step.equals("evac") ? 3 : 0;
                } else { step = "beasts"; n = beastsDown; of = 3; }
            }
            case P_UP -> step = ChapterProgress.hasMark(p, "gom.respite")
                    ? "tower" : "regroup";
            case P_FIGHT -> step = "loki";
            case P_DOWN -> step = "accel";
            default -> {}
        }
        String key = step + "/" + n + "/" + of;
        // Sends the HUD only when step, count or total changes; players outside the set get an
        // empty step once, which clears their HUD.
        if (key.equals(HUD_SENT.get(p.getUUID()))) return;
        HUD_SENT.put(p.getUUID(), key);
        MischiefNetwork.send(p, new MischiefNetwork.Hud(step, n, of));
    }

    // ---- revert & tick safety ---------------------------------------------

    /** Admin reset: zero this player's kill counter unless the wave is held. */
    static void adminCounters(ServerPlayer p) {
        if (!ChapterProgress.has2(p, 0x800000000L)) setKills(p, 0);
        HUD_SENT.remove(p.getUUID());
    }

    /** Admin/reset: force the invasion to a state (or IDLE) immediately. */
    static void adminStage(ServerLevel level, int to) {
        if (to <= IDLE) { standDown(level); return; }
        open(level, to);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the per-player entries makes a returning player get the sky and HUD again, and
        // lets them rejoin Loki's fight.
        SKY_SENT.remove(event.getEntity().getUUID());
        HUD_SENT.remove(event.getEntity().getUUID());
        JOINED.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        SKY_SENT.remove(event.getEntity().getUUID());
        HUD_SENT.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // All state is static, so it is reset here to keep one server session's invasion from
        // carrying over into the next.
        stage = IDLE; portal = 0f; noFighters = 0; beastsDown = 0;
        quietUntil = 0L; lastSky = "";
        SKY_SENT.clear();
        HUD_SENT.clear();
        JOINED.clear();
    }

    private static final Logger LOGGER = LogUtils.getLogger();
}
