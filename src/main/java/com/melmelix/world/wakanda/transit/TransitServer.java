package com.melmelix.world.wakanda.transit;

import com.melmelix.world.wakanda.WakandaMap;
import com.melmelix.world.wakanda.WakandaPlace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class TransitServer {
    // Horizontal distance within which a train is spawned, and beyond which it is removed.
    static final double NEAR = 176.0;
    static final double FAR = 232.0;

    private TransitServer() {
    }

    /** One ride on a single line: board at `from`, leave at `to`, heading toward `toward`. */
    record Leg(String line, String from, String to, String toward) {}

    static void register() {
        NeoForge.EVENT_BUS.addListener(TransitServer::onLevelTick);
        NeoForge.EVENT_BUS.addListener(TransitServer::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(TransitServer::onChangedDimension);
        NeoForge.EVENT_BUS.addListener(TransitServer::onLogin);
        NeoForge.EVENT_BUS.addListener(TransitServer::onRespawn);
        NeoForge.EVENT_BUS.addListener(TransitServer::onLogout);
        NeoForge.EVENT_BUS.addListener(TransitServer::onMount);
        NeoForge.EVENT_BUS.addListener(TransitServer::onUse);
        NeoForge.EVENT_BUS.addListener(TransitServer::onStopped);
    }

    // --- the network the trains run on: the planned network shifted by the level's world
    // offsets. Null until the planner has finished (it runs in the background).

    // Cached shifted network: rebuilt only when the base network or the offsets change.
    private static volatile TransitNet liveNet, liveBase;
    private static volatile int liveDx, liveDz;

    static TransitNet live(ServerLevel level) {
        TransitNet n = TransitNet.peek(level.getSeed());
        if (n == null) {
            return null;
        }
        int dx = WakandaPlace.dx(level);
        int dz = WakandaPlace.dz(level);
        // With no offset the planned network is used as is, and the cache is left untouched.
        if (dx == 0 && dz == 0) {
            return n;
        }
        TransitNet l = liveNet;
        // The shifted network is reused only while the base object is the very same instance and
        // both offsets match; any change rebuilds it with moved().
        if (l != null && liveBase == n && liveDx == dx && liveDz == dz) {
            return l;
        }
        l = n.moved(dx, dz);
        liveBase = n;
        liveDx = dx;
        liveDz = dz;
        return liveNet = l;
    }

    static Route route(Level level, String line) {
        if (!(level instanceof ServerLevel sl) || !WakandaPlace.isSurface(sl)) {
            return null;
        }
        TransitNet n = live(sl);
        return n == null ? null : n.route(line);
    }

    // --- the fleet: each route runs its own trains; each train spawns/despawns as a group
    // by player proximity.

    private static final Map<String, List<MaglevCarEntity>> TRAINS = new HashMap<>();
    private static final Map<String, Integer> LAST_STOP = new HashMap<>();

    private static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel sl) || !WakandaPlace.isSurface(sl)) {
            return;
        }
        boolean anyone = false;
        for (ServerPlayer p : sl.players()) {
            anyone |= WakandaPlace.near(p.getX(), p.getZ());
        }
        if (!anyone) {
            return;
        }
        long seed = sl.getSeed();
        TransitNet n = live(sl);
        if (n == null) {
            plan(seed); // compute it on a background thread, not this tick
            return;
        }
        // The snapshot and the set of players already sent it belong to one seed; both are reset
        // when the level's seed differs from the last one synced.
        if (syncedSeed != seed) {
            syncedSeed = seed;
            sync = null; // a new world's network: the encoded snapshot is stale
            SENT.clear();
        }
        // Send the network snapshot once to each nearby player.
        if (sl.getGameTime() % 40 == 9) {
            for (ServerPlayer p : sl.players()) {
                if (WakandaPlace.near(p.getX(), p.getZ()) && SENT.add(p.getUUID())) {
                    send(p);
                }
            }
        }
        long t = sl.getGameTime();
        if (t % 4 == 0) {
            manage(sl, n, t);
        }
        riders(sl, n, t);
    }

    private static volatile boolean building;

    // Planning is never done on the game thread: a daemon builds it in the background, and
    // a later level tick picks the network up.
    private static void plan(long seed) {
        // The flag keeps at most one planning thread running; while it is set, later ticks return
        // at once and wait for peek() to see the finished network.
        if (building) {
            return;
        }
        building = true;
        Thread t = new Thread(() -> {
            try {
                TransitNet.get(WakandaMap.get(seed));
            } catch (RuntimeException e) {
                System.err.println("[melmelix] Wakanda maglev: planning failed: " + e);
            } finally {
                // Cleared in finally, so a failed plan lets a later tick start another attempt
                // instead of blocking planning for good.
                building = false;
            }
        }, "melmelix-maglev-plan");
        t.setDaemon(true);
        t.start();
    }

    private static long syncedSeed = Long.MIN_VALUE;
    private static final Set<UUID> SENT = new HashSet<>();

    private static void manage(ServerLevel sl, TransitNet n, long t) {
        for (Route rt : n.routes()) {
            for (int tr = 0; tr < rt.trains; tr++) {
                String key = rt.id + "#" + tr;
                Route.State nl = rt.state(t, tr);
                double[] lead = rt.place(nl.s, nl.dir);
                List<MaglevCarEntity> cars = TRAINS.get(key);

                // Group proximity: the train wakes or rests as a whole.
                double near = Double.MAX_VALUE;
                for (ServerPlayer p : sl.players()) {
                    double vx = p.getX() - lead[0];
                    double vz = p.getZ() - lead[2];
                    // Players more than 160 blocks above or below the lead car do not count as
                    // near, however close they are horizontally.
                    if (Math.abs(p.getY() - lead[1]) < 160) {
                        near = Math.min(near, vx * vx + vz * vz);
                    }
                }
                if (cars != null) {
                    // If any car is gone, or nobody is near, remove the whole train unless
                    // someone is riding it; it is spawned whole again later.
                    boolean broken = false;
                    boolean ridden = false;
                    for (MaglevCarEntity c : cars) {
                        broken |= c.isRemoved();
                        ridden |= !c.isRemoved() && c.isVehicle();
                    }
                    // A ridden train is never removed, even when broken or far from everyone, so a
                    // rider is not dropped mid-journey. NEAR is smaller than FAR, so a train
                    // between 176 and 232 blocks away is neither spawned nor removed, which stops
                    // it from flickering.
                    if ((broken || near > FAR * FAR) && !ridden) {
                        for (MaglevCarEntity c : cars) {
                            c.discard();
                        }
                        TRAINS.remove(key);
                        LAST_STOP.remove(key);
                        cars = null;
                    }
                }
                // Runs again after a removal in the same pass, so a broken train with a player
                // still near is respawned whole straight away, chunk loading permitting.
                if (cars == null && near < NEAR * NEAR) {
                    spawn(sl, rt, tr, nl, key);
                }
            }
        }
    }

    private static void spawn(ServerLevel sl, Route rt, int tr, Route.State nl, String key) {
        // If any car's block is not entity-ticking, nothing is spawned and the train is tried
        // again on a later manage pass.
        for (int k = 0; k < rt.cars; k++) {
            double[] lead = rt.place(rt.carAt(nl.s, k), nl.dir);
            // Spawn only once every car's position is entity-ticking.
            if (!sl.isPositionEntityTicking(BlockPos.containing(lead[0], lead[1], lead[2]))) {
                return;
            }
        }
        List<MaglevCarEntity> cars = new ArrayList<>();
        double t = sl.getGameTime();
        for (int k = 0; k < rt.cars; k++) {
            MaglevCarEntity car = MaglevCarEntity.create(sl, rt.id, tr, k);
            double[] lead = car.placeAt(rt, t);
            car.moveTo(lead[0], lead[1], lead[2], (float) lead[3], (float) -lead[4]);
            sl.addFreshEntity(car);
            cars.add(car);
        }
        TRAINS.put(key, cars);
    }

    // --- the riders: station chimes at the front car, journey progress and transfers for
    // the riders, on whichever car they sit in.

    private static void riders(ServerLevel sl, TransitNet n, long t) {
        for (var en : TRAINS.entrySet()) {
            List<MaglevCarEntity> cars = en.getValue();
            if (cars.isEmpty()) {
                continue;
            }
            MaglevCarEntity led = cars.get(0);
            Route rt = n.route(led.line());
            if (rt == null) {
                continue;
            }
            Route.State nl = rt.state(t, led.train());
            // -2 marks a train not yet seen; the first observed state is only recorded, so no
            // chime or message plays for a train that has just spawned.
            int last = LAST_STOP.getOrDefault(en.getKey(), -2);
            double[] lead = rt.place(nl.s, nl.dir);
            List<ServerPlayer> riding = new ArrayList<>();
            for (MaglevCarEntity c : cars) {
                for (Entity p : c.getPassengers()) {
                    if (p instanceof ServerPlayer sp) {
                        riding.add(sp);
                    }
                }
            }
            if (nl.stop != last) {
                LAST_STOP.put(en.getKey(), nl.stop);
                // Entering a stop (index >= 0) plays the arrival chime; leaving one (now negative,
                // before non-negative) plays the departure sound. Other changes only update
                // LAST_STOP.
                if (nl.stop >= 0 && last != -2) {
                    sl.playSound(null, lead[0], lead[1] + 1, lead[2], TransitRegistry.CHIME.get(), SoundSource.NEUTRAL,
                            1.4f, 1.0f);
                    for (ServerPlayer p : riding) {
                        p.displayClientMessage(
                                Component.translatable("message.melmelix.maglev.arriving",
                                        stationName(rt.stopIds[nl.stop])).withStyle(ChatFormatting.GOLD),
                                true);
                    }
                } else if (nl.stop < 0 && last >= 0) {
                    sl.playSound(null, lead[0], lead[1] + 1, lead[2], TransitRegistry.DEPART.get(), SoundSource.NEUTRAL,
                            1.6f, 1.0f);
                    if (nl.next >= 0 && nl.next < rt.stopIds.length) {
                        for (ServerPlayer p : riding) {
                            p.displayClientMessage(
                                    Component.translatable("message.melmelix.maglev.next",
                                            stationName(rt.stopIds[nl.next])).withStyle(ChatFormatting.AQUA),
                                    true);
                        }
                    }
                }
            }

            // Riders are let off only once the doors are more than 0.6 open, and only if the
            // current leg ends at this stop on this line.
            if (nl.stop >= 0 && nl.doors > 0.6) {
                String here = rt.stopIds[nl.stop];
                for (ServerPlayer p : riding) {
                    Ticket tk = TICKETS.get(p.getUUID());
                    if (tk == null || tk.at >= tk.legs.size()) {
                        continue;
                    }
                    Leg leg = tk.legs.get(tk.at);
                    if (leg.line().equals(rt.id) && leg.to().equals(here)) {
                        // The server dismounts here without setting `releasing`, but the doors are
                        // open, so onMount does not cancel it.
                        p.stopRiding();
                        tk.at++;
                        if (tk.at >= tk.legs.size()) {
                            TICKETS.remove(p.getUUID());
                            p.displayClientMessage(
                                    Component.translatable("message.melmelix.maglev.arrived",
                                            stationName(tk.dest)).withStyle(ChatFormatting.GOLD),
                                    false);
                        } else {
                            Leg nx = tk.legs.get(tk.at);
                            p.displayClientMessage(
                                    Component.translatable("message.melmelix.maglev.change",
                                            lineName(nx.line()), stationName(nx.toward()))
                                            .withStyle(ChatFormatting.AQUA),
                                    false);
                        }
                    }
                }
            }
        }
    }

    /** Called when a player boards a car: tells them whether it fits their ticket. */
    static void boarded(ServerPlayer p, MaglevCarEntity car) {
        Ticket tk = TICKETS.get(p.getUUID());
        Route r = car.route();
        if (r == null) {
            return;
        }
        if (tk != null && tk.at < tk.legs.size()) {
            Leg leg = tk.legs.get(tk.at);
            if (leg.line().equals(r.id)) {
                p.displayClientMessage(
                        Component.translatable("message.melmelix.maglev.your_stop", stationName(leg.to()))
                                .withStyle(ChatFormatting.GOLD),
                        true);
            } else {
                p.displayClientMessage(
                        Component.translatable("message.melmelix.maglev.wrong_line", lineName(leg.line()))
                                .withStyle(ChatFormatting.YELLOW),
                        true);
            }
        } else {
            Route.State nl = car.state;
            if (nl != null) {
                // With no ticket the message names the terminus the car is heading toward: the
                // last stop for dir > 0, else the first.
                int end = nl.dir > 0 ? r.stopIds.length - 1 : 0;
                p.displayClientMessage(
                        Component.translatable("message.melmelix.maglev.boarded", lineName(r.id),
                                stationName(r.stopIds[end])).withStyle(ChatFormatting.AQUA),
                        true);
            }
        }
    }

    // --- transfers: stops close together at the same deck height form one station group.

    private static final double WALK_TICKS = 60;

    static List<TransitNet.TStop> group(TransitNet n, String id) {
        List<TransitNet.TStop> g = new ArrayList<>();
        TransitNet.TStop s = n.stop(id);
        if (s == null) {
            return g;
        }
        for (TransitNet.TStop o : n.stops().values()) {
            // A station group is every stop within 60 blocks horizontally and less than 6 blocks
            // in deck height, the stop itself included, so a lone stop forms a group of one.
            if (Math.hypot(o.x() - s.x(), o.z() - s.z()) < 60 && Math.abs(o.deckY() - s.deckY()) < 6) {
                g.add(o);
            }
        }
        return g;
    }

    // One id per station location: the group's line A or B stop, else the given id.
    static String primary(TransitNet n, String id) {
        for (TransitNet.TStop o : group(n, id)) {
            if (o.line().equals("A") || o.line().equals("B")) {
                return o.id();
            }
        }
        return id;
    }

    /** Earliest-arrival travel from one stop to every reachable stop, starting at tick
     *  `now`: ride a line, waiting for its next train, or walk to another platform of the
     *  same station group. One expansion serves the whole stop list. */
    @SuppressWarnings("unchecked")
    static Map<String, List<Leg>> journeys(TransitNet n, String from, double now, Map<String, Double> arrival) {
        Map<String, Double> best = new HashMap<>();
        Map<String, List<Leg>> legs = new HashMap<>();
        PriorityQueue<Object[]> pq = new PriorityQueue<>((a, b) -> Double.compare((double) a[1], (double) b[1]));
        // Every platform of the starting station group is a source at time `now`, with an empty
        // leg list, so starting on one line's platform costs no walk to board another.
        for (TransitNet.TStop s : group(n, from)) {
            best.put(s.id(), now);
            legs.put(s.id(), new ArrayList<Leg>());
            pq.add(new Object[] { s.id(), now });
        }
        while (!pq.isEmpty()) {
            Object[] cur = pq.poll();
            String id = (String) cur[0];
            double t = (double) cur[1];
            // A queue entry whose time is worse than the stored best is stale (a later relax
            // superseded it); skipping it keeps each stop expanded at its best time only. The 1e-6
            // tolerates rounding in the summed times.
            if (t > best.getOrDefault(id, Double.MAX_VALUE) + 1e-6) {
                continue;
            }
            TransitNet.TStop s = n.stop(id);
            // Walk to another platform of the station group.
            for (TransitNet.TStop o : group(n, id)) {
                // A walk keeps the current leg list unchanged; it adds time but no leg, so a
                // transfer never counts as a ride.
                relax(best, legs, pq, o.id(), t + WALK_TICKS, legs.get(id));
            }
            // Ride the line: board the next train heading toward each other stop on it.
            Route r = n.route(s.line());
            int a = r.stopIndex(id);
            for (int b = 0; b < r.stopIds.length; b++) {
                if (b == a) {
                    continue;
                }
                int toward = b > a ? 1 : -1;
                // Element [1] of nextAt is used as the wait in ticks until the next train at stop
                // `a` heading in direction `toward`.
                double wait = r.nextAt(t, a, toward)[1];
                double arr = t + wait + r.tripTime(a, b);
                // Only board a line other than the one just ridden.
                List<Leg> l = new ArrayList<>(legs.get(id));
                // Riding the same line twice in a row is never useful: the first ride could have
                // gone straight on, so such a leg list is not offered to relax.
                if (l.isEmpty() || !l.get(l.size() - 1).line().equals(r.id)) {
                    // A leg's `toward` is the line's terminus in the direction of travel: the last
                    // stop when going up the index, the first when going down.
                    l.add(new Leg(r.id, id, r.stopIds[b], r.stopIds[toward > 0 ? r.stopIds.length - 1 : 0]));
                    relax(best, legs, pq, r.stopIds[b], arr, l);
                }
            }
        }
        if (arrival != null) {
            arrival.putAll(best);
        }
        return legs;
    }

    private static void relax(Map<String, Double> best, Map<String, List<Leg>> legs, PriorityQueue<Object[]> pq,
            String id, double t, List<Leg> l) {
        // Only a strictly earlier arrival (by more than 1e-6) replaces the stored one, so among
        // equal-time paths the first one found is kept.
        if (t + 1e-6 < best.getOrDefault(id, Double.MAX_VALUE)) {
            best.put(id, t);
            legs.put(id, new ArrayList<>(l));
            pq.add(new Object[] { id, t });
        }
    }

    /** Destinations reachable from `stop` at time `now`, one best option each. */
    static List<TransitNetwork.Option> options(TransitNet n, String stop, double now) {
        Map<String, Double> at = new HashMap<>();
        Map<String, List<Leg>> js = journeys(n, stop, now, at);
        List<TransitNetwork.Option> out = new ArrayList<>();
        Set<String> mine = new HashSet<>();
        for (TransitNet.TStop s : group(n, stop)) {
            mine.add(s.id());
        }
        Set<String> seenDest = new HashSet<>();
        for (TransitNet.TStop s : n.stops().values()) {
            String p = primary(n, s.id());
            // One option per destination location: stops of the rider's own group are skipped, and
            // seenDest drops later stops that share the same primary id.
            if (mine.contains(s.id()) || mine.contains(p) || !seenDest.add(p)) {
                continue;
            }
            // Earliest-arriving reachable stop of the destination location.
            String bestId = null;
            double bt = Double.MAX_VALUE;
            for (TransitNet.TStop g : group(n, p)) {
                Double t = at.get(g.id());
                // An empty leg list means the stop is reached only by walking from the start, so
                // such stops are not offered as destinations.
                if (t != null && t < bt && js.get(g.id()) != null && !js.get(g.id()).isEmpty()) {
                    bt = t;
                    bestId = g.id();
                }
            }
            if (bestId == null) {
                continue;
            }
            List<Leg> l = js.get(bestId);
            Leg first = l.get(0);
            Route r = n.route(first.line());
            int a = r.stopIndex(first.from());
            int b = r.stopIndex(first.to());
            double wait = r.nextAt(now, a, b > a ? 1 : -1)[1];
            // The ride time excludes the first wait: for example, arrival 1300, now 1000 and wait
            // 100 give 200. Changes are the leg count minus one.
            out.add(new TransitNetwork.Option(p, first.line(), first.toward(), (int) wait, l.size() - 1,
                    (int) Math.max(0, bt - now - wait)));
        }
        out.sort((x, y) -> x.dest().compareTo(y.dest()));
        return out;
    }

    /** Validate a client's choice, issue the ticket, and tell the rider the plan. */
    static void choose(ServerPlayer p, String from, String dest) {
        ServerLevel sl = p.serverLevel();
        TransitNet n = WakandaPlace.isSurface(sl) ? live(sl) : null;
        if (n == null || n.stop(from) == null) {
            return;
        }
        // An empty destination cancels the ticket; if no route reaches `dest`, the old ticket is
        // kept and nothing is sent.
        if (dest.isEmpty()) { // an empty destination cancels the ticket
            TICKETS.remove(p.getUUID());
            return;
        }
        double now = sl.getGameTime();
        Map<String, Double> at = new HashMap<>();
        Map<String, List<Leg>> js = journeys(n, from, now, at);
        String bestId = null;
        double bt = Double.MAX_VALUE;
        for (TransitNet.TStop g : group(n, dest)) {
            Double t = at.get(g.id());
            if (t != null && t < bt && js.get(g.id()) != null && !js.get(g.id()).isEmpty()) {
                bt = t;
                bestId = g.id();
            }
        }
        if (bestId == null) {
            return;
        }
        List<Leg> legs = js.get(bestId);
        TICKETS.put(p.getUUID(), new Ticket(legs, primary(n, dest)));
        Leg first = legs.get(0);
        Route r = n.route(first.line());
        int a = r.stopIndex(first.from());
        int b = r.stopIndex(first.to());
        int wait = (int) r.nextAt(now, a, b > a ? 1 : -1)[1];
        MutableComponent msg = Component.translatable("message.melmelix.maglev.ticket",
                stationName(primary(n, dest)), lineName(first.line()), stationName(first.toward()), clock(wait));
        p.displayClientMessage(msg.withStyle(ChatFormatting.GOLD), false);
        // The whole plan: the ticket lists every change, not just the first leg.
        for (int k = 1; k < legs.size(); k++) {
            Leg l = legs.get(k);
            p.displayClientMessage(
                    Component.translatable("message.melmelix.maglev.ticket_change",
                            stationName(primary(n, l.from())), lineName(l.line()), stationName(l.toward()))
                            .withStyle(ChatFormatting.AQUA),
                    false);
        }
    }

    /** Travel time as a wall-clock reading: ticks -> m:ss. */
    static String clock(int ticks) {
        // Ticks become whole seconds at 20 per second, so 1250 ticks gives 62 s and reads "1:02";
        // a negative value reads "0:00".
        int s = Math.max(0, ticks / 20);
        return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
    }

    public static Component stationName(String id) {
        return Component.translatable("station.melmelix.maglev." + id);
    }

    public static Component lineName(String id) {
        return Component.translatable("line.melmelix.maglev." + id);
    }

    /** The station, if any, whose deck is within 14 blocks horizontally of this position
     *  and about one block below it. */
    static String boardAt(TransitNet n, BlockPos pos) {
        String best = null;
        double bd = 14 * 14;
        for (TransitNet.TStop s : n.stops().values()) {
            double dx = pos.getX() + 0.5 - s.x();
            double dz = pos.getZ() + 0.5 - s.z();
            double d = dx * dx + dz * dz;
            // The clicked block must sit within one block of the level just above the deck; among
            // matches the closest stop horizontally wins.
            if (d < bd && Math.abs(pos.getY() - (s.deckY() + 1)) <= 1) {
                bd = d;
                best = s.id();
            }
        }
        return best;
    }

    private static void onUse(PlayerInteractEvent.RightClickBlock event) {
        Level level = event.getLevel();
        if (!WakandaPlace.isSurface(level) || !level.getBlockState(event.getPos()).is(Blocks.LECTERN)) {
            return;
        }
        if (level.isClientSide) {
            // Claim the click on the client too, so the lectern's own handling doesn't run.
            if (TransitNetwork.clientNearBoard.test(event.getPos())) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
            }
            return;
        }
        TransitNet n = live((ServerLevel) level);
        String stop = n == null ? null : boardAt(n, event.getPos());
        if (stop != null && event.getEntity() instanceof ServerPlayer p) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            PacketDistributor.sendToPlayer(p, new TransitNetwork.Board(stop, options(n, stop, level.getGameTime())));
        }
    }

    // --- alighting: a sneaking player cannot leave a car while its doors are closed.

    /** Set while the server itself dismounts a player, so the door check lets it pass. */
    private static boolean releasing;

    private static void onMount(EntityMountEvent event) {
        // Only dismounts of a player from a maglev car on the server are checked; while
        // `releasing` is set, the server's own dismount always goes through.
        if (releasing || !event.isDismounting() || !(event.getEntityBeingMounted() instanceof MaglevCarEntity car)
                || !(event.getEntityMounting() instanceof ServerPlayer p) || car.level().isClientSide) {
            return;
        }
        if (car.isRemoved() || !p.isAlive()) {
            return; // removed cars and dead players always let go
        }
        // Only a sneaking dismount is blocked while the doors are closed; dismounts for other
        // reasons are not stopped here.
        if (p.isShiftKeyDown() && !car.doorsOpen()) {
            event.setCanceled(true);
            p.displayClientMessage(Component.translatable("message.melmelix.maglev.wait_platform")
                    .withStyle(ChatFormatting.YELLOW), true);
        }
    }

    // --- lift shaft: no fall damage inside a lift shaft.

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        Player pl = event.getEntity();
        // Checked every other tick, which is often enough to clear fall distance while the player
        // is in a shaft.
        if (pl.level().isClientSide || pl.tickCount % 2 != 0 || !WakandaPlace.isSurface(pl.level())
                || !WakandaPlace.near(pl.getX(), pl.getZ())) {
            return;
        }
        TransitNet n = live((ServerLevel) pl.level());
        if (n != null && inShaft(n.lifts(), pl.getX(), pl.getY(), pl.getZ())) {
            pl.resetFallDistance();
        }
    }

    /** Within a shaft's column, from its bottom to just above its top. */
    public static boolean inShaft(List<int[]> lifts, double x, double y, double z) {
        for (int[] l : lifts) {
            // The column is 0.7 blocks either side of the shaft's block centre, from half a block
            // below its bottom to 1.5 above its top, so a player stepping out at the top is still
            // covered.
            if (Math.abs(x - (l[0] + 0.5)) < 0.70 && Math.abs(z - (l[1] + 0.5)) < 0.70
                    && y >= l[2] - 0.5 && y <= l[3] + 1.5) {
                return true;
            }
        }
        return false;
    }

    // --- snapshot delivery ---

    private static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Forgetting the player makes the next snapshot pass send the network again after a
        // dimension change, login or respawn.
        if (event.getEntity() instanceof ServerPlayer p) {
            SENT.remove(p.getUUID());
        }
    }

    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            SENT.remove(p.getUUID());
        }
    }

    private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            SENT.remove(p.getUUID());
        }
    }

    // --- leaving the game while riding: take the player off the car and put them at its
    // dismount location.

    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && p.getVehicle() instanceof MaglevCarEntity car) {
            Vec3 at = car.getDismountLocationForPassenger(p);
            // Set around stopRiding so onMount lets this dismount pass even though the doors may
            // be closed; the finally clears it even if dismounting throws.
            releasing = true;
            try {
                p.stopRiding();
            } finally {
                releasing = false;
            }
            p.teleportTo(at.x, at.y, at.z);
        }
    }

    private static TransitNetwork.NetSync sync; // encoded once per network

    /** A player's planned journey: its legs and the index of the next one to ride. */
    static final class Ticket {
        final List<Leg> legs;
        final String dest;
        int at; // legs[0..at) are behind the rider

        Ticket(List<Leg> legs, String dest) {
            this.legs = legs;
            this.dest = dest;
        }
    }

    private static final Map<UUID, Ticket> TICKETS = new HashMap<>();

    private static void onStopped(ServerStoppedEvent event) {
        TRAINS.clear();
        LAST_STOP.clear();
        TICKETS.clear();
        syncedSeed = Long.MIN_VALUE;
        sync = null;
        SENT.clear();
    }

    static void send(ServerPlayer p) {
        TransitNet n = live(p.serverLevel());
        if (n == null) {
            return;
        }
        // Encode the network once per seed.
        if (sync == null || sync.seed() != p.serverLevel().getSeed()) {
            List<byte[]> routes = new ArrayList<>();
            for (Route rt : n.routes()) {
                routes.add(rt.encode());
            }
            List<int[]> lifts = n.lifts();
            int[] flat = new int[lifts.size() * 4]; // x z yBot yTop per shaft
            for (int i = 0; i < lifts.size(); i++) {
                // Each lift is stored as four ints at offset i*4; a lift array shorter than four
                // ints would throw here.
                System.arraycopy(lifts.get(i), 0, flat, i * 4, 4);
            }
            sync = new TransitNetwork.NetSync(p.serverLevel().getSeed(), routes, flat);
        }
        PacketDistributor.sendToPlayer(p, sync);
    }
}
