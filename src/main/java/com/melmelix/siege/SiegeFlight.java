package com.melmelix.siege;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cinema.Fade;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.SceneSound;
import com.melmelix.cinema.TitleCard;
import com.melmelix.flashback.Stash;
import com.melmelix.helicarrier.Helicarrier;
import com.melmelix.waypoint.Waypoints;
import com.melmelix.world.RealmGuard;
import com.melmelix.world.wakanda.Wakanda;
import com.melmelix.world.wakanda.WakandaMap;
import com.melmelix.world.wakanda.WakandaPlace;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Chapter 7's flight: board the {@link SiegeJetEntity jet} on the Helicarrier, fly out, and
 * arrive in Wakanda through a short series of cinematic shots that end on the jet pad.
 *
 * <p>The player rides the jet as a passenger while it follows keyframes, and the camera follows
 * either the airframe or a fixed point. The arrival's shots are measured off {@link WakandaMap},
 * and their chunks are loaded behind a black screen before each shot is revealed. Once the
 * player has arrived, the jet becomes a quick faded ride between the Helicarrier and Wakanda.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SiegeFlight {
    private SiegeFlight() {}

    private static final Logger LOG = LogUtils.getLogger();

    private static final String MESSAGE_PREFIX = "message.melmelix.siege.";

    /** Flight kinds. */
    private static final int LAUNCH = 0;
    private static final int CROSSING = 1;
    private static final int ARRIVAL = 2;
    private static final int TRIP = 3;

    private static final class Flight {
        final UUID who;
        int kind;
        int t;
        SiegeJetEntity jet;
        boolean blacked;
        /**
         * When set, the flight is paused and this runs once {@link #need} is loaded (or the wait
         * runs out), so the shot is revealed over ground that is already there.
         */
        Runnable waiting;
        List<ChunkPos> need;
        /** How long the current beat has been waiting, so a shot that never warms can't hang. */
        int waitT;
        int waitMax;

        Flight(UUID who, int kind) {
            this.who = who;
            this.kind = kind;
        }
    }

    private static final Map<UUID, Flight> FLIGHTS = new ConcurrentHashMap<>();

    /** Arrival timings, in ticks. */
    private static final int SHOT_B = 150;
    private static final int SHOT_C = 330;
    private static final int VEIL_AT = 66;
    /** Ticket levels for the preloaded chunks; the pad gets a wider one. */
    private static final int PRELOAD_R = 5;
    private static final int PAD_R = 7;


    /** True while the player is mid-trip. */
    public static boolean flying(ServerPlayer p) {
        return p != null && FLIGHTS.containsKey(p.getUUID());
    }

    /**
     * Use the jet the player walked up to: the story launch from the Helicarrier, or, once the
     * player has arrived, the ride between the Helicarrier and Wakanda.
     */
    static void use(ServerPlayer p, SiegeJetEntity jet) {
        // A player already mid-flight, or a jet already flying, cannot start a second trip.
        if (flying(p) || jet.flying()) return;

        if (Helicarrier.isLevel(p.level())) {
            // Only the jet's owner can board, and only after the briefing.
            if (jet.owner == null || !jet.owner.equals(p.getUUID())) return;
            if (!SiegeQuest.has(p, "ws.briefed")) return;
            if (SiegeQuest.has(p, "ws.arrived")) {
                trip(p, true);
            } else {
                launch(p, jet);
            }
        } else if (WakandaPlace.inNation(p) && SiegeQuest.has(p, "ws.arrived") && !Vision.active(p)) {
            trip(p, false);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Launch and crossing.
    // ---------------------------------------------------------------------------------------

    private static void launch(ServerPlayer p, SiegeJetEntity jet) {
        // Boarding counts, even if the arrival never completes.
        SiegeQuest.mark(p, "ws.boarded");
        Waypoints.clear(p, "siege");

        Flight f = new Flight(p.getUUID(), LAUNCH);
        f.jet = jet;
        FLIGHTS.put(p.getUUID(), f);

        // The player is taken off any current mount first; the force flag then attaches them to
        // the jet even if riding would otherwise be refused.
        p.stopRiding();
        p.startRiding(jet, true);
        jet.ramp(false);
        jet.state(1);
        jet.thrust(0.25F);
        sound(p, jet.position(), SiegeRegistry.JET_IDLE.get(), 1.4F, 0.8F);

        // Start loading the arrival's ground while the launch plays.
        preload(p.server);

        // Third person chase camera around the airframe.
        List<SceneCam.Key> chase = List.of(
                new SceneCam.Key(new Vec3(-7, 2.6, 10), 0, 0, 0),
                new SceneCam.Key(new Vec3(4, 2.2, 11), 0, 0, 70),
                new SceneCam.Key(new Vec3(14, 4.5, 4), 0, 0, 60));
        SceneCam.play(List.of(p), new SceneCam.Path(chase, jet.getId(), true, false));
    }

    private static void tickLaunch(ServerPlayer p, Flight f) {
        SiegeJetEntity jet = f.jet;
        // If the jet is gone, the flight moves on to the crossing, so the story still reaches
        // Wakanda.
        if (jet == null || !jet.isAlive()) {
            // The jet went before the player. Do not strand them.
            crossing(p, f);
            return;
        }
        int t = f.t;
        if (t == 30) {
            jet.thrust(0.55F);
            sound(p, jet.position(), SiegeRegistry.JET_IDLE.get(), 1.6F, 1.1F);
        } else if (t == 60) {
            jet.thrust(0.75F);
            // Roll out along fixed x positions, then climb away banking.
            Vec3 s = jet.position();
            List<SiegeJetEntity.Key> keys = List.of(
                    new SiegeJetEntity.Key(new Vec3(-132.5, s.y, s.z), 90, 0, 0, 55),
                    new SiegeJetEntity.Key(new Vec3(-150.5, s.y - 2.5, s.z), 90, 4, 0, 22),
                    new SiegeJetEntity.Key(new Vec3(-185.5, s.y - 1.0, s.z - 6), 96, -8, -14, 26),
                    new SiegeJetEntity.Key(new Vec3(-260.5, s.y + 24, s.z - 34), 112, -16, -28, 44),
                    new SiegeJetEntity.Key(new Vec3(-380.5, s.y + 60, s.z - 96), 120, -18, -20, 50));
            jet.fly(keys, null);
            jet.state(2);
        } else if (t == 100) {
            jet.thrust(1.0F);
            sound(p, jet.position(), SiegeRegistry.JET_LAUNCH.get(), 2.6F, 1.0F);
        } else if (t == 120) {
            jet.gear(false);
        } else if (t == 128) {
            // A fixed camera watching the climb-out.
            Vec3 cam = new Vec3(-136, 150, 7.5);
            Vec3 a = new Vec3(-200.5, 150, -10);
            Vec3 b = new Vec3(-330.5, 190, -70);
            SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                    new SceneCam.Key(cam, yaw(cam, a), pitch(cam, a), 0),
                    new SceneCam.Key(cam.add(-3, 0.4, -0.5), yaw(cam, b), pitch(cam, b), 70)),
                    -1, true, false));
            sound(p, cam, SiegeRegistry.JET_FLY.get(), 2.0F, 1.0F);
        } else if (t == 182) {
            crossing(p, f);
        }
    }

    private static void crossing(ServerPlayer p, Flight f) {
        f.kind = CROSSING;
        f.t = 0;
        Fade.fade(List.of(p), 18, 60, 30, 0, () -> {
            ServerPlayer q = p.server.getPlayerList().getPlayer(f.who);
            // If the player left during the fade, the flight is dropped here.
            if (q == null) { FLIGHTS.remove(f.who); return; }
            SceneCam.stop(q);
            // The flight is lifted for the dismount alone, so the mid-flight dismount guard lets it through.
            boolean held = FLIGHTS.remove(f.who, f);
            q.stopRiding();
            if (held) FLIGHTS.put(f.who, f);
            if (f.jet != null) f.jet.discard();

            SiegeHub.forget(q.getUUID());
            TitleCard.card(q,
                    Component.translatable(MESSAGE_PREFIX + "card.flight"),
                    Component.translatable(MESSAGE_PREFIX + "card.flight.sub"), 70);
            // Keep warming as well: a ticket that lapses under a waiting run would release the
            // very ground being waited on.
            preload(q.server);

            whenLoaded(q, f, 0, 600, () -> {
                ServerPlayer r = q.server.getPlayerList().getPlayer(f.who);
                // The arrival only starts if this exact flight is still registered. If the flight
                // was aborted, or a newer one replaced it during the fade or the wait, nothing
                // happens.
                if (r != null && FLIGHTS.get(f.who) == f) arrival(r, f);
            });
        });
    }

    // ---------------------------------------------------------------------------------------
    // The arrival.
    // ---------------------------------------------------------------------------------------

    /**
     * The arrival's measured routes: shot A's line ({@code aFrom} to {@code aTo}), and the falls'
     * lip with the river's direction there and the heights below and above the fall.
     */
    private record Shots(Vec3 aFrom, Vec3 aTo, Vec3 lip, double rdx, double rdz,
                         double lower, double upper) {}

    /** The shots, measured off the real map. See {@link Shots}. */
    private static Shots shots(ServerLevel level) {
        WakandaMap map = Wakanda.map(level);
        double[][] main = map.riverPath(0);
        double tx = main[0][0], tz = main[1][0];
        // Walk outward from the river's first point until within 70 blocks of the border; shot A
        // flies 300 blocks back in from there.
        double ox = tx, oz = tz;
        // This is the unit direction from the map origin to the river's first point. The floor of
        // 1 keeps a point at the origin from dividing by zero.
        double ux = tx / Math.max(1.0, Math.hypot(tx, tz)), uz = tz / Math.max(1.0, Math.hypot(tx, tz));
        // Each step moves 8 blocks outward, with at most 400 steps (3200 blocks). If the border is
        // never within 70 blocks, the start point ends up wherever the walk stopped.
        for (int k = 0; k < 400 && map.borderDistance(ox, oz) > 70; k++) {
            ox += ux * 8; oz += uz * 8;
        }
        Vec3 aFrom = new Vec3(ox, 0, oz);
        Vec3 aTo = new Vec3(ox - ux * 300, 0, oz - uz * 300);
        // The first fall, or a stand-in if the map has none: x, z, upper height, lower height.
        List<double[]> falls = map.falls();
        // If there is no fall, a point 60% of the way toward the river start is used instead.
        // Index 2 is the upper height and index 3 the lower, which matches how Shots is built
        // below.
        double[] fl = falls.isEmpty() ? new double[]{tx * 0.6, tz * 0.6, 100, 70} : falls.get(0);
        // The river sample nearest the fall, and the river's direction across it.
        int best = 0;
        double bd = Double.MAX_VALUE;
        for (int i = 0; i < main[0].length; i++) {
            double d = Math.hypot(main[0][i] - fl[0], main[1][i] - fl[1]);
            if (d < bd) { bd = d; best = i; }
        }
        // The direction is taken from samples up to 6 on either side of the nearest one, clamped
        // to the path's ends. The 1e-6 floor on the length avoids dividing by zero if both ends
        // are the same point.
        int i0 = Math.max(0, best - 6), i1 = Math.min(main[0].length - 1, best + 6);
        double rdx = main[0][i1] - main[0][i0], rdz = main[1][i1] - main[1][i0];
        double rl = Math.max(1e-6, Math.hypot(rdx, rdz));
        // Map coordinates are shifted by the level's offset to get world coordinates.
        double sx = WakandaPlace.dx(level);
        double sz = WakandaPlace.dz(level);
        return new Shots(aFrom.add(sx, 0, sz), aTo.add(sx, 0, sz),
                new Vec3(fl[0] + sx, fl[2], fl[1] + sz),
                rdx / rl, rdz / rl, fl[3], fl[2]);
    }

    /** The tallest map ground along a line, sampled at 13 points. */
    private static double highest(ServerLevel level, Vec3 a, Vec3 b) {
        WakandaMap map = Wakanda.map(level);
        double top = 0;
        for (int k = 0; k <= 12; k++) {
            double x = a.x + (b.x - a.x) * k / 12.0;
            double z = a.z + (b.z - a.z) * k / 12.0;
            // World to map coordinates for the height query.
            top = Math.max(top, map.macroHeightAt(
                    (int) Math.floor(x) - WakandaPlace.dx(level),
                    (int) Math.floor(z) - WakandaPlace.dz(level)));
        }
        return top;
    }

    /** Yaw for a heading of (hx, hz). */
    private static float headingYaw(double hx, double hz) {
        // This is the same convention as yaw(from, to). For example, a heading of (0, 1), due +z,
        // gives atan2(-1, 0) = -90, plus 90, which is a yaw of 0.
        return (float) (Math.toDegrees(Math.atan2(-hz, -hx)) + 90);
    }
    // ---------------------------------------------------------------------------------------
    // Loading the ground before the player can see it.
    // ---------------------------------------------------------------------------------------

    /** Lapses after 1200 ticks unless re-added. */
    private static final TicketType<ChunkPos> ARRIVAL_TICKET =
            TicketType.create("melmelix_siege_arrival",
                    Comparator.comparingLong(ChunkPos::toLong), 1200);

    /** The points a shot has to show, in the order it shows them. */
    private static List<Vec3> shotPoints(ServerLevel level, int shot) {
        List<Vec3> out = new ArrayList<>();
        if (shot == 0) {
            Shots s = shots(level);
            for (int k = 0; k <= 4; k++) out.add(s.aFrom.lerp(s.aTo, k / 4.0));
        } else if (shot == 1) {
            Shots s = shots(level);
            // There are six samples, from 120 blocks upstream to 180 blocks downstream of the lip,
            // in steps of 60.
            for (int d = -120; d <= 180; d += 60)
                out.add(s.lip.add(s.rdx * d, 0, s.rdz * d));
        } else {
            SiegeSites.Sites st = SiegeSites.of(level);
            Vec3 pad = new Vec3(st.memX(), 0, st.memZ());
            double len = Math.max(1, Math.hypot(pad.x - st.plazaX(), pad.z - st.plazaZ()));
            double dx = (pad.x - st.plazaX()) / len, dz = (pad.z - st.plazaZ()) / len;
            // The points run 330, 248, 166, 84 and 2 blocks out from the pad toward the plaza
            // side, followed by the pad itself. These match shot C's approach start at 330 blocks.
            for (int d = 330; d >= 0; d -= 82) out.add(new Vec3(pad.x + dx * d, 0, pad.z + dz * d));
            out.add(pad);
        }
        return out;
    }

    /**
     * The chunks a shot has to have loaded: each point's chunk and the chunks three away from it
     * in each direction, not just where the jet sits.
     */
    private static List<ChunkPos> needed(ServerLevel level, int shot) {
        List<ChunkPos> out = new ArrayList<>();
        for (Vec3 v : shotPoints(level, shot)) {
            // The shift by 4 turns a block coordinate into a chunk coordinate. Flooring first
            // keeps negative coordinates in the right chunk.
            int cx = Mth.floor(v.x) >> 4, cz = Mth.floor(v.z) >> 4;
            out.add(new ChunkPos(cx, cz));
            out.add(new ChunkPos(cx + 3, cz));
            out.add(new ChunkPos(cx - 3, cz));
            out.add(new ChunkPos(cx, cz + 3));
            out.add(new ChunkPos(cx, cz - 3));
        }
        return out;
    }

    /** Is a set of chunks loaded right now? Uses {@code hasChunk}, one lookup per chunk. */
    private static boolean loaded(ServerLevel level, List<ChunkPos> need) {
        for (ChunkPos c : need) if (!level.getChunkSource().hasChunk(c.x, c.z)) return false;
        return true;
    }

    /** Begin generating every shot's ground, and keep it held. */
    static void preload(MinecraftServer server) {
        ServerLevel level = SiegeSites.wakanda(server);
        if (level == null) return;
        try {
            for (int shot = 0; shot < 3; shot++) {
                List<Vec3> pts = shotPoints(level, shot);
                for (int i = 0; i < pts.size(); i++) {
                    Vec3 v = pts.get(i);
                    // The last point of shot C is the pad itself, which gets a wider ticket.
                    boolean pad = shot == 2 && i == pts.size() - 1;
                    ChunkPos cp = new ChunkPos(Mth.floor(v.x) >> 4, Mth.floor(v.z) >> 4);
                    // The chunk is passed both as the ticket position and as the ticket's value,
                    // so adding it again refreshes the same ticket rather than stacking a new one.
                    level.getChunkSource().addRegionTicket(ARRIVAL_TICKET, cp, pad ? PAD_R : PRELOAD_R, cp);
                }
            }
        } catch (RuntimeException e) {
            LOG.warn("Infinity Bound: couldn't warm the arrival's chunks", e);
        }
    }

    /**
     * Run {@code then} now if the shot's ground is loaded (or there is no Wakanda level);
     * otherwise black the screen and let the tick run it once the ground is in, or after
     * {@code max} ticks. {@code shot} selects which beat's ground has to be in first.
     */
    private static void whenLoaded(ServerPlayer p, Flight f, int shot, int max, Runnable then) {
        ServerLevel level = SiegeSites.wakanda(p.server);
        List<ChunkPos> need = level == null ? List.of() : needed(level, shot);
        if (level == null || loaded(level, need)) {
            then.run();
            return;
        }
        f.need = need;
        f.waiting = then;
        f.waitT = 0;
        f.waitMax = max;
        // Blank the screen now and do not lift it until the ground is real.
        Fade.fade(List.of(p), 0, 30, 12, 0, null);
    }

    /** One tick of a paused flight waiting for its ground. */
    private static void tickWaiting(ServerPlayer p, Flight f) {
        f.waitT++;
        // Re-assert the blackout while waiting, not just on entry.
        if (f.waitT % 15 == 0) Fade.fade(List.of(p), 0, 30, 12, 0, null);
        // Re-ask for the ground on a slow beat so the tickets can't lapse while waiting.
        if (f.waitT % 100 == 0) preload(p.server);

        ServerLevel level = SiegeSites.wakanda(p.server);
        // The loaded check only runs every fifth tick.
        if (f.waitT >= f.waitMax || level == null || f.waitT % 5 == 0 && loaded(level, f.need)) {
            // The runnable is taken and the wait fields cleared before it runs, because it may
            // call whenLoaded again and set a new wait on this same flight.
            Runnable r = f.waiting;
            f.waiting = null;
            f.need = null;
            // Reveal over the settled shot.
            Fade.fade(List.of(p), 0, 6, 12, 0, null);
            // Keep the arrival's hold running for what is left of it, at least 60 ticks.
            if (f.kind == ARRIVAL)
                Cutscenes.hold(p, Math.max(60, 690 - f.t));
            if (f.waitT >= f.waitMax) LOG.info("Infinity Bound: the arrival's ground took longer than {} ticks to load; going on", f.waitMax);
            r.run();
        }
    }

    private static void arrival(ServerPlayer p, Flight f) {
        ServerLevel level = SiegeSites.wakanda(p.server);
        if (level == null) {
            LOG.error("Infinity Bound: no Wakanda dimension; Chapter 7's flight can't land");
            FLIGHTS.remove(f.who);
            return;
        }
        // Shot A: a straight run in from near the border, along the measured line.
        Shots s = shots(level);
        // Fly 34 blocks over the highest ground on the line, between 150 and 300.
        double y = Math.min(300, Math.max(highest(level, s.aFrom, s.aTo) + 34, 150));
        Vec3 from = new Vec3(s.aFrom.x, y, s.aFrom.z);
        Vec3 to = new Vec3(s.aTo.x, y - 26, s.aTo.z);
        float yaw = headingYaw(to.x - from.x, to.z - from.z);
        // The player is placed 1 block above the jet's start so that the riding attach happens
        // from just above it.
        RealmGuard.authorized(() -> p.teleportTo(level, from.x, from.y + 1.0, from.z, yaw, 10.0F));

        Fade.fade(List.of(p), 0, 30, 18, 0, null);

        SiegeJetEntity jet = SiegeRegistry.JET.get().create(level);
        // If the jet cannot be created, the player is landed on the pad straight away instead of
        // being left in the air.
        if (jet == null) {
            land(p, f, null);
            return;
        }
        jet.place(from, yaw);
        jet.owner = p.getUUID();
        jet.gear(false);
        jet.ramp(false);
        jet.thrust(1.0F);
        jet.state(2);
        level.addFreshEntity(jet);
        p.startRiding(jet, true);

        f.kind = ARRIVAL;
        f.t = 0;
        f.jet = jet;
        jet.fly(List.of(
                new SiegeJetEntity.Key(from.lerp(to, 0.5).add(0, -4, 0), yaw, 6, -6, 75),
                new SiegeJetEntity.Key(to, yaw + 4, 8, 10, 80)), null);
        // Hold the player in the cutscene for the whole arrival, and stop whatever music plays.
        Cutscenes.hold(p, 690);
        p.connection.send(new ClientboundStopSoundPacket(null, SoundSource.MUSIC));
        SiegeNet.music(p, 1);
        // This is the unit approach heading. from and to always differ by 300 horizontally, so the
        // distance is never zero.
        double hx = (to.x - from.x) / from.distanceTo(to), hz = (to.z - from.z) / from.distanceTo(to);
        // Camera offsets relative to the jet, laid out along the approach heading.
        SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                new SceneCam.Key(new Vec3(hx * 22 - hz * 6, -3, hz * 22 + hx * 6), 0, 0, 0),
                new SceneCam.Key(new Vec3(hx * 12 - hz * 10, 2, hz * 12 + hx * 10), 0, 0, 70),
                new SceneCam.Key(new Vec3(-hx * 10 - hz * 9, 5, -hz * 10 + hx * 9), 0, 0, 80)),
                jet.getId(), true, false));
        sound(p, from, SiegeRegistry.JET_FLY.get(), 2.4F, 0.9F);
    }

    // ---------------------------------------------------------------------------------------
    // The arrival's later shots.
    // ---------------------------------------------------------------------------------------

    /**
     * Cut to a new shot: fade, wait for the shot's ground, then put the jet at {@code at}, fly
     * it along {@code keys}, play {@code cam}, and run {@code after}.
     */
    private static void cut(ServerPlayer p, Flight f, int shot, Vec3 at, float yaw,
                            List<SiegeJetEntity.Key> keys, Runnable done,
                            SceneCam.Path cam, Runnable after) {
        SiegeJetEntity jet = f.jet;
        Fade.fade(List.of(p), 6, 14, 10, 0, () -> {
            whenLoaded(p, f, shot, 200, () -> {
                ServerPlayer q = p.server.getPlayerList().getPlayer(f.who);
                // Every condition is checked again after the fade and the wait. The player may
                // have left, the jet may be gone, or the flight may have been replaced, and in any
                // of those cases the cut does nothing.
                if (q == null || jet == null || !jet.isAlive() || FLIGHTS.get(f.who) != f) return;

                SceneCam.stop(q);
                q.stopRiding();
                jet.place(at, yaw);
                q.teleportTo(at.x, at.y + 1.0, at.z);
                q.startRiding(jet, true);
                jet.fly(keys, done);
                SceneCam.play(List.of(q), cam);
                if (after != null) after.run();
            });
        });
    }

    /** Shot B: down the river, over the lip and the fall, and on along the water below. */
    private static void shotFalls(ServerPlayer p, Flight f) {
        ServerLevel level = p.serverLevel();
        Shots s = shots(level);
        double dx = s.rdx, dz = s.rdz;

        // Positions are offsets from the lip along the river's direction.
        Vec3 lip = s.lip;
        Vec3 a = new Vec3(lip.x - dx * 120, s.upper + 30, lip.z - dz * 120);
        Vec3 over = new Vec3(lip.x - dx * 6, s.upper + 13, lip.z - dz * 6);
        Vec3 dive = new Vec3(lip.x + dx * 55, s.lower + 11, lip.z + dz * 55);
        Vec3 on = new Vec3(lip.x + dx * 170, s.lower + 18, lip.z + dz * 170);

        float yaw = headingYaw(dx, dz);
        List<SiegeJetEntity.Key> keys = List.of(
                new SiegeJetEntity.Key(over, yaw, 6, 0, 60),
                new SiegeJetEntity.Key(dive, yaw - 6, 22, -14, 45),
                new SiegeJetEntity.Key(on, yaw - 10, -4, -6, 75));

        // A camera beside the river below the fall, aimed first at the lip, then at each of the
        // jet's waypoints in turn, drifting sideways and up as it goes.
        Vec3 cam = new Vec3(lip.x + dx * 38 - dz * 34, s.lower + 7, lip.z + dz * 38 + dx * 34);
        Vec3 lookLip = new Vec3(lip.x, s.upper + 10, lip.z);
        Vec3 lookOn = on;
        SceneCam.Path path = new SceneCam.Path(List.of(
                new SceneCam.Key(cam, yaw(cam, lookLip), pitch(cam, lookLip), 0),
                new SceneCam.Key(cam.add(-dz * 2, 1, dx * 2), yaw(cam, over), pitch(cam, over), 70),
                new SceneCam.Key(cam.add(-dz * 3, 2, dx * 3), yaw(cam, dive), pitch(cam, dive), 45),
                new SceneCam.Key(cam.add(-dz * 4, 3, dx * 4), yaw(cam, lookOn), pitch(cam, lookOn), 70)),
                -1, true, false);
        cut(p, f, 1, a, yaw, keys, null, path, () -> {
            ServerPlayer q = p.server.getPlayerList().getPlayer(f.who);
            if (q != null) sound(q, lip, SiegeRegistry.JET_FLY.get(), 2.6F, 1.0F);
        });
    }

    /** Shot C: in over the city and down onto the pad. */
    private static void shotCity(ServerPlayer p, Flight f) {
        ServerLevel level = p.serverLevel();
        SiegeSites.Sites s = SiegeSites.of(level);
        // Pull the chunks around the site into memory before the camera is on it.
        for (int ax = -3; ax <= 3; ax++) {
            for (int az = -3; az <= 3; az++) {
                level.getChunk((s.memX() >> 4) + ax, (s.memZ() >> 4) + az);
            }
        }
        Vec3 pad = SiegeSites.jetPad(level);
        float padYaw = SiegeSites.jetYaw(level);
        double len = Math.max(1, Math.hypot(pad.x - s.plazaX(), pad.z - s.plazaZ()));
        double dx = (pad.x - s.plazaX()) / len, dz = (pad.z - s.plazaZ()) / len;

        Vec3 start = new Vec3(pad.x + dx * 330, pad.y + 105, pad.z + dz * 330);
        Vec3 mid = new Vec3(pad.x + dx * 150 - dz * 30, pad.y + 62, pad.z + dz * 150 + dx * 30);
        Vec3 over = new Vec3(pad.x - dx * 24 + dz * 26, pad.y + 30, pad.z - dz * 24 - dx * 26);
        Vec3 hover = new Vec3(pad.x, pad.y + 12, pad.z);

        float in = (float) (Math.toDegrees(Math.atan2(dz, dx)) + 90);
        SiegeJetEntity jet = f.jet;
        List<SiegeJetEntity.Key> keys = List.of(
                new SiegeJetEntity.Key(mid, in - 10, 6, 12, 110),
                new SiegeJetEntity.Key(over, in - 40, 8, 24, 80),
                // Hold above the pad before setting down.
                new SiegeJetEntity.Key(hover, padYaw, 0, 0, 70),
                new SiegeJetEntity.Key(pad, padYaw, 0, 0, 50));

        Runnable done = () -> {
            ServerPlayer q = p.server.getPlayerList().getPlayer(f.who);
            if (q != null) land(q, f, jet);
        };
        // Camera offsets relative to the jet, laid out along the approach direction.
        SceneCam.Path cam = new SceneCam.Path(List.of(
                new SceneCam.Key(new Vec3(dx * 26 - dz * 18, 9, dz * 26 + dx * 18), 0, 0, 0),
                new SceneCam.Key(new Vec3(dx * 16 - dz * 14, 5, dz * 16 + dx * 14), 0, 0, 110),
                new SceneCam.Key(new Vec3(-dx * 8 - dz * 12, 6, -dz * 8 + dx * 12), 0, 0, 100),
                new SceneCam.Key(new Vec3(dx * 2 - dz * 15, 4, dz * 2 + dx * 15), 0, 0, 90)),
                jet.getId(), true, false);
        cut(p, f, 2, start, in, keys, done, cam, () -> {
            ServerPlayer q = p.server.getPlayerList().getPlayer(f.who);
            if (q != null) sound(q, start, SiegeRegistry.JET_FLY.get(), 2.4F, 0.9F);
        });
    }

    private static void tickArrival(ServerPlayer p, Flight f) {
        SiegeJetEntity jet = f.jet;
        if (jet == null || !jet.isAlive()) {
            // The jet is gone before the player. Set them down on the pad.
            land(p, f, null);
            return;
        }
        // Keep the approach's tickets fresh.
        if (f.t % 100 == 1) preload(p.server);

        // Ticks counted from the shot C mark.
        int c = f.t - SHOT_C;
        // The tick checks run as a single if/else-if chain, so only one branch fires on any tick.
        // The branches on c never fire before f.t 330 because c is still negative.
        if (f.t == VEIL_AT) {
            SiegeNet.fx(p, 5, 50);
            p.serverLevel().sendParticles(p, ParticleTypes.END_ROD, true,
                    jet.getX(), jet.getY() + 2, jet.getZ(), 120, 6, 3, 6, 0.05);
            p.connection.send(new ClientboundSoundPacket(
                    SiegeRegistry.VEIL, SoundSource.NEUTRAL,
                    p.getX(), p.getY(), p.getZ(), 1.2F, 1.0F, p.getRandom().nextLong()));
        } else if (f.t == 82) {
            TitleCard.card(p,
                    Component.translatable(MESSAGE_PREFIX + "card.wakanda"),
                    Component.translatable(MESSAGE_PREFIX + "card.wakanda.sub"), 80);
        // SHOT B, the falls.
        } else if (f.t == 130) {
            shotFalls(p, f);
        // SHOT C, the city and the pad.
        } else if (f.t == 310) {
            shotCity(p, f);

        } else if (c == 150) {
            SiegeQuest.voice(p, MESSAGE_PREFIX + "speaker.pilot", MESSAGE_PREFIX + "arrive.1");
        } else if (c == 200) {
            SiegeQuest.voice(p, MESSAGE_PREFIX + "speaker.pilot", MESSAGE_PREFIX + "arrive.2");
        } else if (c == 210) {
            jet.gear(true);
            jet.thrust(0.6F);
            sound(p, jet.position(), SiegeRegistry.JET_IDLE.get(), 2.0F, 0.9F);
        } else if (c > 420) {
            // Fallback if the shot's own landing never fired.
            land(p, f, jet);
        }
    }

    /**
     * End the flight: retire the jet, and put the player on a safe spot 7.5 blocks off the pad,
     * facing it, using {@link Stash#safeSpot}.
     */
    private static void land(ServerPlayer p, Flight f, SiegeJetEntity jet) {
        FLIGHTS.remove(f.who);
        SceneCam.stop(p);
        p.stopRiding();

        ServerLevel level = SiegeSites.wakanda(p.server);
        if (level == null) return;

        Vec3 pad = SiegeSites.jetPad(level);
        if (jet != null) {
            jet.ramp(true);
            jet.thrust(0.0F);
            jet.state(0);
            jet.discard();
        }

        float yaw = SiegeSites.jetYaw(level);
        double r = Math.toRadians(yaw);
        // This is the point 7.5 blocks out along the pad's yaw direction, flipped. The player then
        // faces yaw + 180, back toward the pad.
        Vec3 off = new Vec3(pad.x + Math.sin(r) * 7.5, pad.y, pad.z - Math.cos(r) * 7.5);
        Vec3 at = Stash.safeSpot(level, off);

        if (p.level() != level) {
            RealmGuard.authorized(() -> p.teleportTo(level, at.x, at.y, at.z, yaw + 180, 0.0F));
        } else {
            p.teleportTo(at.x, at.y, at.z);
            p.setYRot(yaw + 180);
        }

        // The objective is only set when mark reports the flag as newly set. A repeat landing,
        // such as the resume path, does not set it again.
        if (SiegeQuest.mark(p, "ws.arrived")) SiegeQuest.objective(p, "district");

        SiegeWakanda.parkedJet(level);
    }

    /**
     * The quick ride after arrival: a fade, then a teleport to the Wakanda pad or back to the
     * Helicarrier's hangar.
     */
    private static void trip(ServerPlayer p, boolean toWakanda) {
        Flight f = new Flight(p.getUUID(), TRIP);
        FLIGHTS.put(p.getUUID(), f);
        sound(p, p.position(), SiegeRegistry.JET_LAUNCH.get(), 1.8F, 1.0F);
        Fade.fade(List.of(p), 20, 30, 30, 0, () -> {
            // A trip is only registered for the length of the fade, so damage and dismounts are
            // blocked during that time.
            FLIGHTS.remove(f.who);
            ServerPlayer q = p.server.getPlayerList().getPlayer(f.who);
            if (q == null) return;
            q.stopRiding();
            if (toWakanda) {
                ServerLevel level = SiegeSites.wakanda(q.server);
                if (level != null) {
                    Vec3 pad = SiegeSites.jetPad(level);
                    double r = Math.toRadians(SiegeSites.jetYaw(level));
                    Vec3 at = Stash.safeSpot(level, new Vec3(
                            pad.x + Math.sin(r) * 7.5, pad.y, pad.z - Math.cos(r) * 7.5));
                    RealmGuard.authorized(() -> q.teleportTo(level, at.x, at.y, at.z,
                            SiegeSites.jetYaw(level) + 180, 0.0F));
                }
            } else {
                ServerLevel hub = q.server.getLevel(Helicarrier.KEY);
                if (hub != null) {
                    Vec3 at = SiegeHub.JET_AT.add(10, 0, 6);
                    RealmGuard.authorized(() -> q.teleportTo(hub, at.x, at.y, at.z, -90.0F, 0.0F));
                }
            }
        });
    }

    /** Forget a flight without landing. */
    public static void abort(ServerPlayer p) {
        Flight f = p == null ? null : FLIGHTS.remove(p.getUUID());
        if (f == null) return;
        SceneCam.stop(p);
        p.stopRiding();
        if (f.jet != null) f.jet.discard();
    }

    // ---------------------------------------------------------------------------------------
    // Shared plumbing.
    // ---------------------------------------------------------------------------------------

    /** Where the ride back to the Helicarrier sets the player down. */
    public static Vec3 hangarSpot() { return SiegeHub.JET_AT.add(10, 0, 6); }

    /**
     * In 30 ticks, set the player down on the pad if they boarded but never arrived and are not
     * flying.
     */
    static void resume(ServerPlayer p) {
        RESUME.put(p.getUUID(), p.server.getTickCount() + 30);
    }

    private static final Map<UUID, Integer> RESUME = new ConcurrentHashMap<>();

    /** Minecraft yaw pointing from {@code from} toward {@code to}. */
    static float yaw(Vec3 from, Vec3 to) {
        // Minecraft yaw is 0 facing +z and 90 facing -x, which is why the x difference is negated.
        return (float) Math.toDegrees(Math.atan2(-(to.x - from.x), to.z - from.z));
    }

    /** Minecraft pitch pointing from {@code from} toward {@code to}. Negative pitch looks up. */
    static float pitch(Vec3 from, Vec3 to) {
        double h = Math.hypot(to.x - from.x, to.z - from.z);
        return (float) -Math.toDegrees(Math.atan2(to.y - from.y, h));
    }

    static void sound(ServerPlayer p, Vec3 at, SoundEvent e, float vol, float pitch) {
        p.serverLevel().playSound(null, at.x, at.y, at.z, e, SoundSource.NEUTRAL, vol, pitch);
        // Also sent straight to the player, since shots can be far from where the sound plays.
        SceneSound.reach(p, at, e, SoundSource.NEUTRAL, vol, pitch);
    }

    static double ground(ServerLevel level, double x, double z) {
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Mth.floor(x), Mth.floor(z));
    }

    // ---------------------------------------------------------------------------------------
    // Tick, protections, and cleanup.
    // ---------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();

        // Due resume checks.
        if (!RESUME.isEmpty()) {
            int now = server.getTickCount();
            // A copy of the entries is iterated, so removing entries inside the loop is fine.
            for (Map.Entry<UUID, Integer> e : List.copyOf(RESUME.entrySet())) {
                if (now < e.getValue()) continue;
                RESUME.remove(e.getKey());
                ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
                if (p == null || flying(p)) continue;
                // Boarded but never arrived: set them down on the pad.
                if (SiegeQuest.has(p, "ws.boarded") && !SiegeQuest.has(p, "ws.arrived")) {
                    // A fresh throwaway Flight is used only so land can run. Removing it from
                    // FLIGHTS removes nothing.
                    land(p, new Flight(p.getUUID(), ARRIVAL), null);
                }
            }
        }

        if (FLIGHTS.isEmpty()) return;
        // FLIGHTS is snapshotted because the tick handlers remove and replace entries while the
        // loop runs.
        for (Flight f : new ArrayList<>(FLIGHTS.values())) {
            ServerPlayer p = server.getPlayerList().getPlayer(f.who);
            if (p == null) {
                FLIGHTS.remove(f.who);
                if (f.jet != null) f.jet.discard();
                continue;
            }
            try {
                if (f.waiting != null) { tickWaiting(p, f); continue; }
                f.t++;
                if (f.kind == LAUNCH) tickLaunch(p, f);
                else if (f.kind == ARRIVAL) tickArrival(p, f);
                else if (f.kind == CROSSING && f.t > 200) arrival(p, f);
            } catch (RuntimeException e) {
                // A failed flight must not strand the player in the sky.
                LOG.error("Infinity Bound: Chapter 7's flight failed; setting them down", e);
                // land removes the flight before anything else. A failure that repeats therefore
                // cannot loop on the next tick.
                land(p, f, f.jet);
            }
        }
    }

    /** Refuse dismounts mid-flight; the jet drives, the player holds on. */
    @SubscribeEvent
    public static void onMount(EntityMountEvent event) {
        if (!event.isDismounting()) return;
        if (!(event.getEntityMounting() instanceof ServerPlayer p)) return;
        if (event.getEntityBeingMounted() instanceof SiegeJetEntity && flying(p) && p.isAlive()) {
            event.setCanceled(true);
        }
    }

    /** No damage while flying. */
    @SubscribeEvent
    public static void onHurt(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && flying(p)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The player is taken off the jet only when a jet exists. The resume entry is always
        // removed so it cannot fire for a later login.
        Flight f = FLIGHTS.remove(event.getEntity().getUUID());
        if (f != null && f.jet != null) {
            event.getEntity().stopRiding();
            f.jet.discard();
        }
        RESUME.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        FLIGHTS.clear();
        RESUME.clear();
    }

    /** The jet entity for the player's active flight. */
    static Entity jetOf(ServerPlayer p) {
        Flight f = p == null ? null : FLIGHTS.get(p.getUUID());
        return f == null ? null : f.jet;
    }
}
