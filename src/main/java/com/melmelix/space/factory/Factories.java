package com.melmelix.space.factory;

import com.melmelix.ironman.design.ItemCost;
import com.melmelix.ironman.fab.FabCosts;
import com.melmelix.space.ship.ShipProgress;
import com.melmelix.space.ship.ShipTier;
import com.melmelix.space.ship.SpaceshipEntity;
import com.melmelix.space.shipyard.ShipyardResearch;
import com.melmelix.space.station.Station;
import com.melmelix.space.station.Stations;
import com.melmelix.space.station.Upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The station workshop: loading and printing blueprints, paying for and
 * running build stages, and syncing the state to players on the station.
 *
 * <p>A finished tier 1 craft rides the conveyor to the hangar; higher tiers
 * are built on a cradle and delivered from its bay. Every station with a
 * workshop or hangar is ticked, whether or not anyone is standing at it.</p>
 */
@EventBusSubscriber(modid = "melmelix")
public final class Factories {

    public static final int ACTION_REFRESH   = 0;
    public static final int ACTION_PRINT     = 1;
    public static final int ACTION_BUILD     = 2;
    public static final int ACTION_BUILD_ALL = 3;
    public static final int ACTION_CANCEL    = 4;
    public static final int ACTION_EJECT     = 5;

    /** How close to the machine a station UI will still talk to it. */
    public static final double REACH = 8.0;

    private Factories() {}

    static ServerLevel stationsLevel(MinecraftServer server) {
        return server.getLevel(Stations.LEVEL);
    }

    /** The station at {@code pos}, or null if {@code level} is not the stations level. */
    static Station stationAt(ServerLevel level, BlockPos pos) {
        if (!Stations.isStations(level)) return null;
        return Stations.get(level.getServer()).atPos(pos);
    }

    /** The conveyor as raw points, for the client to ride the belt. */
    public static List<int[]> path(Station s) {
        List<int[]> out = new ArrayList<>();
        for (BlockPos p : s.layout().conveyorPath()) out.add(new int[] {p.getX(), p.getY(), p.getZ()});
        return out;
    }

    /**
     * Where this job's stages are worked: the cradle's bay if it has one,
     * otherwise the factory pad.
     */
    public static BlockPos buildPos(Station s, FactoryData.State st) {
        // A negative site means no cradle is claimed, so the work happens on the factory pad.
        int bay = st.site >= 0 ? HangarBays.cradleBay(s, st.site) : -1;
        if (bay >= 0) return s.abs(HangarBays.of(s).get(bay));
        return s.abs(s.layout().factoryPad());
    }

    /** Is bay {@code i} the cradle this station's job is being built on? */
    static boolean cradleBuilding(Station s, FactoryData.State st, int i) {
        // A job holds a cradle only after build claims one and while a blueprint is loaded.
        return st.site >= 0 && st.ship() != null && HangarBays.cradleBay(s, st.site) == i;
    }

    // ------------------------------------------------------------------
    //  Shared plumbing
    // ------------------------------------------------------------------

    /** Message in the action bar. */
    static void say(Player player, String key, ChatFormatting style, Object... args) {
        player.displayClientMessage(Component.translatable(key, args).withStyle(style), true);
    }

    /** Whoever loaded the job, the station owner, an operator, or anyone if nobody loaded it. */
    private static boolean mayManage(ServerPlayer p, Station s, FactoryData.State st) {
        // A job that nobody loaded can be managed by anyone.
        return p.getUUID().equals(st.loadedBy) || p.getUUID().equals(s.owner())
                || p.hasPermissions(2) || st.loadedBy == null;
    }

    // ------------------------------------------------------------------
    //  The build tick
    // ------------------------------------------------------------------

    /** Throttle for the synchronised snapshots, by station id. */
    private static final java.util.Map<Integer, Integer> LAST_SYNC = new java.util.HashMap<>();
    private static int clock;

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        ServerLevel level = stationsLevel(server);
        if (level == null) return;
        // The clock counts only ticks where the stations level exists, so it drives sync
        // throttling and belt sounds.
        clock++;

        Stations stations = Stations.get(server);
        FactoryData data = FactoryData.get(server);

        // Who is standing where - decides whose console gets the snapshot. The
        // simulation below runs regardless.
        java.util.Map<Integer, List<ServerPlayer>> inside = new java.util.HashMap<>();
        for (ServerPlayer p : level.players()) {
            Station s = stations.atPos(p.getX(), p.getZ());
            if (s != null) inside.computeIfAbsent(s.id(), k -> new ArrayList<>()).add(p);
        }

        // Every few seconds, check the fittings of occupied stations.
        if (clock % 60 == 0) {
            // Only stations with a player on them get their fittings checked, once every 60 ticks.
            for (int id : inside.keySet()) {
                Station s = stations.byId(id);
                if (s != null && (s.has(com.melmelix.space.station.Upgrade.WORKSHOP)
                        || s.has(com.melmelix.space.station.Upgrade.HANGAR))) {
                    Fittings.ensure(level, s);
                }
            }
        }

        for (Station s : stations.all()) {
            if (!s.has(Upgrade.WORKSHOP) && !s.has(Upgrade.HANGAR)) continue;
            // Don't go resurrecting the save for a queue that was never started.
            FactoryData.State st = s.has(Upgrade.WORKSHOP) || inside.containsKey(s.id())
                    ? data.of(s.id()) : data.peek(s.id());
            if (st == null) continue;
            boolean active = false;
            if (s.has(Upgrade.WORKSHOP)) {
                active |= tickBuild(level, s, st, data, inside.get(s.id()));
                active |= tickConveyor(level, s, st, data, inside.get(s.id()));
            }
            if (s.has(Upgrade.HANGAR)) active |= Hangar.tick(level, s, st, data);

            List<ServerPlayer> there = inside.get(s.id());
            if (there == null) continue;
            int last = LAST_SYNC.getOrDefault(s.id(), -1000);
            // Send on any change, otherwise at most once a second while active and every five
            // seconds when idle; a station never synced starts at -1000 so the first pass always
            // sends.
            if (st.dirty || (active && clock - last >= 20) || clock - last >= 100) {
                FactoryNetwork.Sync sync = sync(level, s.id(), st);
                for (ServerPlayer p : there) PacketDistributor.sendToPlayer(p, sync);
                LAST_SYNC.put(s.id(), clock);
                // Cleared only after a send, so a change made while nobody is on the station is
                // still pushed to the next player who arrives.
                st.dirty = false;
            }
        }
    }

    private static boolean tickBuild(ServerLevel level, Station s, FactoryData.State st,
                                     FactoryData data, List<ServerPlayer> there) {
        ShipBlueprint ship = st.ship();
        if (ship == null) return false;
        BlockPos pad = buildPos(s, st);

        // A finished craft above tier 1 is delivered from its cradle's bay; if
        // that fails it keeps waiting, and a missing bay drops the cradle claim.
        if (st.done >= ship.stageCount() && ship.tier() != ShipTier.T1) {
            int bay = st.site >= 0 ? HangarBays.cradleBay(s, st.site) : -1;
            SpaceshipEntity made = bay < 0 ? null : Hangar.deliverAt(level, s, st, ship, bay);
            if (made == null) {
                // Without a bay the claim is dropped, so build must claim a cradle again before
                // any more payment.
                if (bay < 0) st.site = -1;
                return true;
            }
            st.done = 0;
            st.paid = 0;
            st.running = -1;
            st.site = -1;
            // The spent inputs are forgotten once the craft exists, so a later cancel cannot
            // refund them.
            st.taken.clear();
            st.dirty = true;
            data.setDirty();
            // Credit the player who loaded the blueprint, if they are online.
            net.minecraft.server.level.ServerPlayer builder = st.loadedBy == null ? null
                    : level.getServer().getPlayerList().getPlayer(st.loadedBy);
            if (builder != null) ShipProgress.grant(builder, ship.tier());
            tell(there, "message.melmelix.factory.complete_cradle", ChatFormatting.GREEN,
                    Component.translatable(ship.langKey()), HangarBays.cradleIndex(s, bay) + 1);
            level.playSound(null, pad, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 1f, 0.9f);
            return true;
        }

        // A finished tier 1 craft goes onto the conveyor to the hangar.
        if (st.done >= ship.stageCount()) {
            // Runs once: convey is set here, so later ticks only report activity until the
            // conveyor clears it.
            if (st.convey < 0) {
                // The blueprint stays loaded while its copy rides the belt, so the same design can
                // be paid for again at once.
                st.convey = st.blueprint;
                st.conveyT = 0;
                st.conveyWait = 0;
                st.done = 0;
                st.paid = 0;
                st.running = -1;
                st.taken.clear();           // a loaded run's inputs are already issued
                st.dirty = true;
                data.setDirty();
                tell(there, "message.melmelix.factory.complete", ChatFormatting.GREEN,
                        Component.translatable(ship.langKey()));
                level.playSound(null, pad, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.8f, 1.2f);
            }
            return true;   // still riding / waiting
        }

        // Nothing run yet this stage: start it when the next one is paid for.
        if (st.running < 0) {
            // paid greater than done means at least one paid stage is still unbuilt.
            if (st.paid > st.done) {
                st.running = 0;
                st.dirty = true;
                data.setDirty();
                level.playSound(null, pad, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 1f, 0.6f);
                return true;
            }
            return false;   // idle
        }

        // running counts ticks into the current stage; -1 means no stage is running.
        st.running++;
        ShipBlueprint.Stage stage = ship.stage(st.done);
        if (st.running % 23 == 0) {
            level.playSound(null, pad, SoundEvents.SMITHING_TABLE_USE, SoundSource.BLOCKS, 0.6f,
                    0.8f + level.random.nextFloat() * 0.4f);
        } else if (st.running % 37 == 0) {
            level.playSound(null, pad, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.25f,
                    1.4f + level.random.nextFloat() * 0.3f);
        }
        // Marks the save every 40 ticks so a long stage keeps its progress without writing every
        // tick.
        if (st.running % 40 == 0) data.setDirty();
        // On completion running goes back to -1, so the next stage waits for the next tick and
        // needs paid to still be ahead.
        if (st.running >= stage.ticks()) {
            st.running = -1;
            st.done++;
            st.dirty = true;
            data.setDirty();
            level.playSound(null, pad, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.7f, 1.0f);
            level.playSound(null, pad, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 0.7f, 1.4f);
            // The last stage sends no stage message; the completion branches above report it on
            // the next tick.
            if (st.done < ship.stageCount()) {
                tell(there, "message.melmelix.factory.stage_done",
                        ChatFormatting.AQUA, Component.translatable(stage.langKey()), st.done, ship.stageCount());
            }
        }
        return true;
    }

    /**
     * A finished craft riding the conveyor to the hangar. Only the distance
     * along the belt is kept; the position is derived from the path. At the
     * end it docks as soon as the hangar takes it, otherwise it waits.
     */
    private static boolean tickConveyor(ServerLevel level, Station s, FactoryData.State st,
                                        FactoryData data, List<ServerPlayer> there) {
        if (st.convey < 0) return false;
        List<int[]> path = path(s);
        double total = ConveyorPath.total(path);
        // The belt moves the craft along; at 0.1 blocks per tick a 20 block path takes 200 ticks.
        if (st.conveyT < total) {
            // Advance 0.1 blocks per tick.
            st.conveyT = (float) Math.min(total, st.conveyT + 0.1f);
            // The belt sound uses the shared clock, so it plays every 30 server ticks whatever the
            // position.
            if (clock % 30 == 0) {
                double[] at = ConveyorPath.ride(path, st.conveyT, Hangar.dockYaw(s));
                BlockPos o = s.plotOrigin();
                level.playSound(null, o.getX() + at[0], o.getY() + at[1], o.getZ() + at[2],
                        SoundEvents.MINECART_RIDING, SoundSource.BLOCKS, 0.25f, 0.6f);
            }
            return true;
        }

        // Read before the counter grows so the busy message and dirty flag fire only on the first
        // waiting tick.
        boolean wasWaiting = st.conveyWait > 0;
        ShipBlueprint ship = ShipBlueprint.byOrdinal(st.convey);
        // With no hangar, or a blueprint ordinal that no longer matches, the craft waits at the
        // belt's end.
        if (s.has(com.melmelix.space.station.Upgrade.HANGAR) && ship != null
                && Hangar.deliver(level, s, st, ship)) {
            st.convey = -1;
            st.conveyT = 0;
            st.conveyWait = 0;
            st.dirty = true;
            data.setDirty();
            tell(there, "message.melmelix.factory.delivered", ChatFormatting.GREEN,
                    Component.translatable(ship.langKey()));
            return true;
        }

        st.conveyWait++;
        if (!wasWaiting) {
            st.dirty = true;
            tell(there, "message.melmelix.factory.bay_busy", ChatFormatting.YELLOW);
        }
        return true;
    }

    private static void tell(List<ServerPlayer> there, String key, ChatFormatting style, Object... args) {
        if (there == null) return;
        for (ServerPlayer p : there) say(p, key, style, args);
    }

    // ------------------------------------------------------------------
    //  Synchronisation
    // ------------------------------------------------------------------

    static FactoryNetwork.Sync sync(ServerLevel level, int id, FactoryData.State st) {
        Station s = Stations.get(level.getServer()).byId(id);
        // One slot per bay, at most sixteen; without a station, the saved bays count.
        int n = Math.min(16, s == null ? st.bays.size() : HangarBays.of(s).size());
        int[] d = new int[n], b = new int[n], l = new int[n];
        for (int i = 0; i < n; i++) {
            FactoryData.Bay bay = st.bay(i);
            // Entities not loaded in this level are sent as -1, like empty slots.
            d[i] = entityId(level, bay.docked);
            b[i] = entityId(level, bay.beam);
            l[i] = entityId(level, bay.launching);
        }
        return new FactoryNetwork.Sync(id, st.blueprint, st.done, st.paid, st.running,
                st.convey, st.conveyT, st.conveyWait > 0, d, b, l, st.site);
    }

    private static int entityId(ServerLevel level, UUID id) {
        if (id == null) return -1;
        Entity e = level.getEntity(id);
        return e == null ? -1 : e.getId();
    }

    static void syncTo(ServerPlayer p, ServerLevel level, int id) {
        PacketDistributor.sendToPlayer(p, sync(level, id, FactoryData.get(level.getServer()).of(id)));
    }

    // ------------------------------------------------------------------
    //  Network handlers
    // ------------------------------------------------------------------

    /** Right-click: open the console, which views <em>this</em> station's queue. */
    static void openAt(ServerLevel level, BlockPos pos, ServerPlayer p) {
        Station s = stationAt(level, pos);
        if (s == null || !s.has(Upgrade.WORKSHOP)) {
            say(p, "message.melmelix.factory.no_workshop", ChatFormatting.GRAY);
            return;
        }
        syncTo(p, level, s.id());
        PacketDistributor.sendToPlayer(p, new FactoryNetwork.Open(s.id(), pos.immutable()));
    }

    /**
     * Punch/click: a one-line progress read-out to whoever is standing there,
     * whether or not their console is open. A hangar dock tile answers with
     * the bay instead - whether something is docked there, and how full the
     * hangar is.
     */
    static void statusAt(ServerLevel level, BlockPos pos, ServerPlayer p, boolean pad) {
        Station s = stationAt(level, pos);
        if (s == null) return;
        FactoryData.State st = FactoryData.get(level.getServer()).of(s.id());

        if (!pad) {
            int i = HangarBays.index(s, pos.subtract(s.plotOrigin()));
            // An index of -1 means the position is not a dock, and it is reported as bay 0 and
            // free.
            boolean held = i >= 0 && st.bay(i).docked != null;
            int[] use = Hangar.usage(s, st);
            say(p, held ? "message.melmelix.hangar.status_docked_bay"
                        : "message.melmelix.hangar.status_free_bay",
                    ChatFormatting.AQUA, i + 1, use[0], use[1]);
            return;
        }

        ShipBlueprint ship = st.ship();
        if (ship == null) {
            say(p, "message.melmelix.factory.status_empty", ChatFormatting.GRAY);
        } else {
            say(p, "message.melmelix.factory.status", ChatFormatting.AQUA,
                    Component.translatable(ship.langKey()), st.done, ship.stageCount());
        }
    }

    /** Put a blueprint sheet on the machine; it builds the craft it encodes. */
    static void loadSheet(ServerLevel level, BlockPos pos, ServerPlayer p, ItemStack stack) {
        Station s = stationAt(level, pos);
        if (s == null || !s.has(Upgrade.WORKSHOP)) {
            say(p, "message.melmelix.factory.no_workshop", ChatFormatting.GRAY);
            return;
        }
        FactoryData data = FactoryData.get(level.getServer());
        FactoryData.State st = data.of(s.id());
        // One blueprint per station: a new sheet is refused until the current one is ejected.
        if (st.blueprint >= 0) {
            say(p, "message.melmelix.factory.already_loaded", ChatFormatting.RED,
                    Component.translatable(st.ship().langKey()));
            return;
        }
        ShipBlueprint ship = ShipBlueprintItem.ship(stack);
        // Anything above tier 1 needs the shipyard.
        if (ship.tier() != ShipTier.T1 && !s.has(Upgrade.SHIPYARD)) {
            say(p, "message.melmelix.factory.needs_shipyard", ChatFormatting.RED,
                    Component.translatable(ship.langKey()));
            return;
        }
        st.blueprint = ship.ordinal();
        st.site = -1;
        st.loadedBy = p.getUUID();
        st.done = 0;
        st.paid = 0;
        st.running = -1;
        st.dirty = true;
        data.setDirty();
        // The sheet is consumed only after every check has passed; creative players keep it.
        if (!p.getAbilities().instabuild) stack.shrink(1);
        level.playSound(null, pos, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.8f, 1.6f);
        say(p, "message.melmelix.factory.loaded", ChatFormatting.AQUA, Component.translatable(ship.langKey()));
    }

    static void handle(ServerPlayer p, FactoryNetwork.Action m) {
        // Spectators and players outside the stations level are ignored without a reply.
        if (!(p.level() instanceof ServerLevel level) || !Stations.isStations(level) || p.isSpectator()) return;
        Station s = Stations.get(level.getServer()).byId(m.station());
        // Both the player and the target block must lie inside this station's plot.
        if (s == null || !s.inPlot(p.getX(), p.getZ()) || !s.inPlot(m.pos().getX(), m.pos().getZ())) return;
        // Compares squared distances, so an 8 block reach checks against 64.
        if (p.distanceToSqr(m.pos().getCenter()) > REACH * REACH) return;
        if (!s.has(Upgrade.WORKSHOP)) {
            say(p, "message.melmelix.factory.no_workshop", ChatFormatting.GRAY);
            return;
        }

        FactoryData data = FactoryData.get(level.getServer());
        FactoryData.State st = data.of(s.id());

        switch (m.action()) {
            case ACTION_PRINT      -> print(p, ShipBlueprint.byOrdinal(m.arg()));
            case ACTION_BUILD      -> build(level, s, p, st, data, false);
            case ACTION_BUILD_ALL  -> build(level, s, p, st, data, true);
            case ACTION_CANCEL     -> cancel(level, s, p, st, data);
            case ACTION_EJECT      -> eject(s, p, st, data);
            default -> { }
        }
        // Every accepted action ends with a fresh snapshot to the player, even when nothing
        // changed.
        syncTo(p, level, s.id());
    }

    // ----- STACK BLUEPRINT -------------------------------------------------

    private static void print(ServerPlayer p, ShipBlueprint ship) {
        if (ship == null) return;
        // You can only print a design you know.
        if (!ShipyardResearch.designKnown(p, ship.tier())) {
            say(p, "message.melmelix.factory.needs_design", ChatFormatting.RED,
                    Component.translatable(ship.tier().langKey()));
            return;
        }

        boolean free = p.getAbilities().instabuild;
        // Creative players print without paper.
        if (!free && FabCosts.have(p.getInventory(), Items.PAPER) < 1) {
            say(p, "message.melmelix.factory.needs_paper", ChatFormatting.RED);
            return;
        }
        if (!free) FabCosts.pay(p.getInventory(), List.of(ItemCost.of("minecraft:paper", 1)));

        give(p, ShipBlueprintItem.of(ship));
        p.playNotifySound(SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, SoundSource.BLOCKS, 0.8f, 1f);
        say(p, "message.melmelix.factory.printed", ChatFormatting.AQUA, Component.translatable(ship.langKey()));
    }

    // ----- THE FACTORY -----------------------------------------------------

    private static void build(ServerLevel level, Station s, ServerPlayer p, FactoryData.State st,
                              FactoryData data, boolean all) {
        ShipBlueprint ship = st.ship();
        if (ship == null) {
            say(p, "message.melmelix.factory.status_empty", ChatFormatting.RED);
            return;
        }
        if (st.paid >= ship.stageCount() && (ship.tier() == ShipTier.T1 || st.site >= 0)) {
            say(p, "message.melmelix.factory.all_paid", ChatFormatting.GRAY);
            return;
        }
        // Above tier 1 the job needs a cradle: claim the first free one now.
        if (ship.tier() != ShipTier.T1 && st.site < 0) {
            if (!s.has(Upgrade.SHIPYARD)) {
                say(p, "message.melmelix.factory.needs_shipyard", ChatFormatting.RED,
                        Component.translatable(ship.langKey()));
                return;
            }
            int site = -1;
            // Takes the lowest-numbered cradle whose bay exists and is free; the claim is kept in
            // st.site until delivery, cancel or eject.
            for (int k = 0; k < s.layout().cradles().size() && site < 0; k++) {
                int bay = HangarBays.cradleBay(s, k);
                if (bay >= 0 && Hangar.cradleFree(level, s, st, bay)) site = k;
            }
            if (site < 0) {
                say(p, "message.melmelix.factory.cradles_busy", ChatFormatting.YELLOW);
                return;
            }
            st.site = site;
            if (st.paid >= ship.stageCount()) {
                st.dirty = true;
                data.setDirty();
                return;
            }
        }

        // One stage at a time, or every remaining stage at once.
        int upto = all ? ship.stageCount() : st.paid + 1;
        List<ItemCost> bill = List.of();
        // Stages paid..upto-1 are merged into one bill, so a build-all is checked and paid as a
        // single purchase.
        for (int i = st.paid; i < upto; i++) bill = ItemCost.merge(bill, ship.stage(i).cost());

        boolean free = p.getAbilities().instabuild;

        // Modules come from the player's inventory. Check them before anything
        // is taken, so a missing one costs nothing else.
        List<com.melmelix.space.shipyard.ShipModule> needs = ship.modules(st.paid, upto);
        // Creative players skip the search, so they get an empty slot list and pay nothing below.
        List<Integer> moduleSlots = free ? List.of() : findModules(p, needs);
        if (moduleSlots == null) {
            com.melmelix.space.shipyard.ShipModule miss = firstMissing(p, needs);
            say(p, "message.melmelix.factory.missing_module", ChatFormatting.RED,
                    miss == null ? net.minecraft.network.chat.Component.empty() : miss.name());
            return;
        }

        if (!free && !FabCosts.canPay(p.getInventory(), bill)) {
            List<ItemCost> missing = FabCosts.missing(p.getInventory(), bill);
            ItemCost first = missing.isEmpty() ? null : missing.get(0);
            if (first != null) {
                say(p, "message.melmelix.factory.missing", ChatFormatting.RED,
                        first.count(), first.item().getDescription());
            }
            return;
        }

        // Spend the materials, plus one of each module. They are kept in
        // st.taken so a cancel can refund them.
        if (!free) {
            java.util.List<net.minecraft.world.item.ItemStack> paid = new ArrayList<>(
                    FabCosts.pay(p.getInventory(), bill));
            // Slots were found before the bill was paid; split(1) takes one item from each listed
            // slot, once per need.
            for (int slot : moduleSlots) paid.add(p.getInventory().getItem(slot).split(1));
            // Everything taken is recorded for cancel's refund; a free build records nothing and
            // so refunds nothing.
            st.take(paid);
        }

        // Only paid advances here; tickBuild starts the next stage once paid is ahead of done.
        st.paid = upto;
        st.dirty = true;
        data.setDirty();
        level.playSound(null, s.abs(s.layout().factoryPad()), SoundEvents.PISTON_EXTEND,
                SoundSource.BLOCKS, 0.8f, 0.8f);
        // Names the last stage paid for.
        say(p, all ? "message.melmelix.factory.queued_all" : "message.melmelix.factory.queued",
                ChatFormatting.AQUA, Component.translatable(ship.stage(upto - 1).langKey()));
    }

    /** Where each module would come from, or null if one is missing. */
    private static List<Integer> findModules(ServerPlayer p, List<com.melmelix.space.shipyard.ShipModule> needs) {
        List<Integer> used = new ArrayList<>();
        net.minecraft.world.entity.player.Inventory inv = p.getInventory();
        for (var need : needs) {
            int found = -1;
            for (int i = 0; i < inv.getContainerSize() && found < 0; i++) {
                var m = com.melmelix.space.shipyard.ShipModule.of(inv.getItem(i));
                // A module of a higher tier than needed still counts; type and kind must match
                // exactly.
                if (m == null || m.type() != need.type() || m.tier() < need.tier()
                        || m.kind() != need.kind()) continue;
                // Counts how many of this slot's items earlier needs have already claimed, so two
                // needs met from one slot require a stack of at least two.
                int taken = 0; for (int u : used) taken += u == i ? 1 : 0;
                // The first slot with an unclaimed item wins; a slot is never split across needs
                // beyond its count.
                if (inv.getItem(i).getCount() > taken) found = i;
            }
            if (found < 0) return null;
            used.add(found);
        }
        return used;
    }

    /** The first module the player is short of, for the message. */
    private static com.melmelix.space.shipyard.ShipModule firstMissing(ServerPlayer p, List<com.melmelix.space.shipyard.ShipModule> needs) {
        // Grows the prefix one need at a time, so the one named is the first whose addition makes
        // the search fail, which can differ from the first need with no match at all.
        for (int n = 1; n <= needs.size(); n++) {
            if (findModules(p, needs.subList(0, n)) == null) return needs.get(n - 1);
        }
        return null;
    }

    private static void cancel(ServerLevel level, Station s, ServerPlayer p, FactoryData.State st, FactoryData data) {
        // With nothing paid and nothing built there is nothing to refund, so the action is
        // ignored.
        if (st.ship() == null || (st.paid == 0 && st.done == 0)) return;
        if (!mayManage(p, s, st)) {
            say(p, "message.melmelix.factory.not_yours", ChatFormatting.RED);
            return;
        }
        // Hand the refund back to the player.
        for (net.minecraft.world.item.ItemStack r : st.refund()) give(p, r);
        st.done = 0;
        st.paid = 0;
        st.running = -1;
        st.site = -1;
        // The blueprint stays loaded after a cancel; eject removes it.
        st.dirty = true;
        data.setDirty();
        level.playSound(null, s.abs(s.layout().factoryPad()), SoundEvents.PISTON_CONTRACT,
                SoundSource.BLOCKS, 0.8f, 0.7f);
        say(p, "message.melmelix.factory.cancelled", ChatFormatting.YELLOW);
    }

    private static void eject(Station s, ServerPlayer p, FactoryData.State st, FactoryData data) {
        ShipBlueprint ship = st.ship();
        if (ship == null) return;
        // Eject refuses while any stage is paid, done or running, so paid inputs are never lost
        // with the sheet.
        if (st.paid > 0 || st.done > 0 || st.running >= 0) {
            say(p, "message.melmelix.factory.cancel_first", ChatFormatting.RED);
            return;
        }
        if (!mayManage(p, s, st)) {
            say(p, "message.melmelix.factory.not_yours", ChatFormatting.RED);
            return;
        }
        give(p, ShipBlueprintItem.of(ship));
        st.blueprint = -1;
        st.loadedBy = null;
        st.site = -1;
        st.dirty = true;
        data.setDirty();
        p.playNotifySound(SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 0.7f, 1.6f);
    }

    static void give(ServerPlayer p, net.minecraft.world.item.ItemStack stack) {
        // What does not fit in the inventory drops at the player's feet.
        if (!p.addItem(stack)) p.drop(stack, false);
    }
}
