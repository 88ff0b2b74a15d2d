package com.melmelix.space.station;

import com.melmelix.ironman.lab.computer.LabDesktop;
import com.melmelix.space.factory.FactoryData;
import com.melmelix.space.factory.Hangar;
import com.melmelix.space.factory.ShipBlueprint;
import com.melmelix.space.factory.ShipBlueprintItem;
import com.melmelix.space.ship.Ships;
import com.melmelix.space.ship.SpaceshipEntity;
import com.melmelix.space.station.gen.StationPlan;
import com.melmelix.space.transfer.SpaceTransfer;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Retirement of old personal space stations. Each personal station is stripped into its owner's Salvage bank,
 * the owner is credited for what the station cost, and the station is dropped from the map.
 *
 * <p>While the megabase exists, the server tick works through a queue of legacy stations one at a time: it
 * force-loads the station's chunks, waits until its entities are loaded (or a fallback time passes), then
 * calls {@link #retire}. Stored ships are periodically moved into the megabase hangar by {@link #launchStored}.
 */
@EventBusSubscriber(modid = "melmelix")
public final class StationMigration {

    /** Fraction of a builder's paid materials returned as Salvage on migration. */
    public static final float SALVAGE_RATE = 0.6f;

    private static final int SETTLE = 40;    // minimum ticks a station's chunks are loaded before retiring it
    private static final int WAIT_MAX = 400;  // fallback cap in ticks if its entities never report loaded
    private static final int LAUNCH_EVERY = 100; // ticks between attempts to place a stored ship in the hangar
    private static final int RADIUS = 5;      // plot chunks considered/force-loaded

    /** Rolling retirement queue: {station id, ticks waited so far, ticketed chunk x, ticketed chunk z}. The head is the one currently retiring. */
    private static final Deque<int[]> QUEUE = new ArrayDeque<>();
    private static int clock; // server-tick counter for the slow auto-launch cadence

    private StationMigration() {
    }

    /** Refills the retirement queue with every legacy station. */
    static void start(MinecraftServer server) {
        synchronized (QUEUE) {
            QUEUE.clear();
            for (Station s : Stations.get(server).legacy()) QUEUE.add(new int[]{s.id(), 0, 0, 0});
        }
    }

    /** Whether {@code (x,z)} is on a personal station still pending retirement. */
    static boolean pending(MinecraftServer server, double x, double z) {
        Station s = Stations.get(server).atPos(x, z);
        return s != null && !s.shared();
    }

    /** The Salvage credit owed for a station's investment — 60% of its base build + every upgrade's cost. */
    static int creditFor(Station s) {
        long items = 0;
        for (LabDesktop.Cost c : Upgrade.BASE_COST) items += c.count();
        for (Upgrade u : s.upgrades()) for (LabDesktop.Cost c : u.cost()) items += c.count();
        // Rounds the total count, then caps it at Integer.MAX_VALUE so a huge upgrade list can't
        // overflow the int credit. For example, a base build of 100 items plus one 50-item upgrade
        // gives 150 × 0.6 = 90.
        return Math.min(Integer.MAX_VALUE, Math.round(items * SALVAGE_RATE));
    }

    /**
     * Advances the head of the retirement queue by one tick, retiring it once its chunks have settled, and
     * periodically tries to place a stored ship in the megabase hangar.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        clock++;
        ServerLevel level = server.getLevel(Stations.LEVEL);
        if (level == null) return;
        int[] job;
        synchronized (QUEUE) {
            // Only peeked, not removed. The job stays at the head until it retires, and its tick
            // count lives in the array itself.
            job = QUEUE.peek();
        }
        Station mega = Stations.get(server).sharedOrNull();
        // Only while the megabase exists and has a valid build mask.
        if (job != null && mega != null && mega.builtMask >= 0) {
            Station s = Stations.get(server).byId(job[0]);
            // A station that is gone or has become shared is dropped, releasing the ticket if its
            // job already added one.
            if (s == null || s.shared()) {
                if (job[1] > 0) {
                    ChunkPos t = new ChunkPos(job[2], job[3]);
                    level.getChunkSource().removeRegionTicket(SpaceTransfer.TICKET, t, RADIUS, t);
                }
                synchronized (QUEUE) {
                    QUEUE.poll();
                }
            } else {
                ChunkPos c = new ChunkPos(s.plotOrigin());
                // The region ticket is added only on the first tick of a job; the same ticket
                // arguments are removed once the job finishes.
                if (job[1] == 0) {
                    level.getChunkSource().addRegionTicket(SpaceTransfer.TICKET, c, RADIUS, c);
                    job[2] = c.x;
                    job[3] = c.z;
                }
                job[1]++;
                // A station retires only after at least SETTLE ticks and once the centre chunk
                // reports its entities loaded. Without entities, plot ships would be missed by the
                // storage pass.
                boolean ready = level.areEntitiesLoaded(c.toLong()) && job[1] >= SETTLE;
                // WAIT_MAX bounds the wait, so a chunk whose entities never report loaded still
                // retires after 400 ticks rather than blocking every station behind it.
                if (ready || job[1] >= WAIT_MAX) {
                    try { // isolate a malformed old station so the queue still drains
                        retire(server, level, s);
                    } catch (RuntimeException e) {
                        LogUtils.getLogger().warn("Retiring station {} failed", s.id(), e);
                        Stations.get(server).retire(s); // still drop it from the map so the queue makes progress
                    }
                    // The ticket is released whether retire succeeded or threw, so failed stations
                    // don't leave chunks force-loaded.
                    level.getChunkSource().removeRegionTicket(SpaceTransfer.TICKET, c, RADIUS, c);
                    synchronized (QUEUE) {
                        QUEUE.poll();
                    }
                    StationNetwork.syncAll(server); // the map updates as the stations drain
                }
            }
        }
        // Every LAUNCH_EVERY ticks, try to move one stored ship into the megabase hangar.
        if (clock % LAUNCH_EVERY == 0) launchStored(server, level);
    }

    /**
     * Moves players on the plot to the megabase spawn, credits the owner, strips the plot's rooms and containers
     * into the owner's bank, banks any factory job on the station, stores uncrewed ships on the plot as NBT,
     * logs the retirement, removes the station and notifies the owner if online.
     */
    static void retire(MinecraftServer server, ServerLevel level, Station s) {
        Stations data = Stations.get(server);
        StationSalvage salvage = StationSalvage.get(server);
        Station mega = Mega.get(server);
        UUID owner = s.owner();
        BlockPos o = s.plotOrigin();

        // Move present players to the megabase before the plot is emptied.
        for (ServerPlayer p : new ArrayList<>(level.players())) {
            if (s.inPlot(p.getX(), p.getZ())) Mega.toSpawn(p, mega);
        }
        // The credit is paid before stripping, so the owner is credited even if a later step
        // throws and the fallback path retires the station.
        salvage.addCredit(owner, creditFor(s));

        // Strip every room interior into the bank, unless the station is marked as migrating.
        if (!s.migrating()) {
            for (StationPlan.Room r : StationPlan.rooms(s.planMask())) {
                int[] b = r.interior();
                BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
                for (int x = b[0]; x <= b[3]; x++)
                    for (int y = b[1]; y <= b[4]; y++)
                        for (int z = b[2]; z <= b[5]; z++) {
                            // Room interiors are offsets from the plot origin, inclusive on both
                            // ends. b holds min x,y,z then max x,y,z.
                            m.set(o.getX() + x, o.getY() + y, z + o.getZ());
                            takeBlock(level, m, owner, salvage);
                        }
            }
        }
        // Empty any remaining containers within the plot box in loaded chunks around the plot.
        ChunkPos c0 = new ChunkPos(o);
        // A 1024-block box around the origin, over the full build height, limits which containers
        // and ships count as on the plot.
        AABB plot = new AABB(o.getX() - 512, level.getMinBuildHeight(), o.getZ() - 512,
                o.getX() + 512, level.getMaxBuildHeight(), o.getZ() + 512);
        for (int cx = c0.x - RADIUS; cx <= c0.x + RADIUS; cx++)
            for (int cz = c0.z - RADIUS; cz <= c0.z + RADIUS; cz++) {
                // Only chunks already present are visited, so this pass never loads or generates
                // chunks.
                if (!level.hasChunk(cx, cz)) continue;
                LevelChunk chunk = level.getChunk(cx, cz);
                // The block entity map is copied before iterating because emptying a container may
                // touch the chunk's block entities.
                for (BlockEntity be : new ArrayList<>(chunk.getBlockEntities().values()))
                    if (be instanceof Container box && plot.contains(be.getBlockPos().getCenter())) empty(box, owner, salvage);
            }

        // Drain any production job on this station (whatever was paid goes to the bank) and drop it from
        // the factory data.
        FactoryData fd = FactoryData.get(server);
        FactoryData.State st = fd.peek(s.id());
        if (st != null) {
            // Paid materials go back to whoever loaded the job, falling back to the owner when
            // that is unknown.
            UUID who = st.loadedBy != null ? st.loadedBy : owner;
            for (ItemStack paid : st.taken) salvage.store(who, paid.copy());
            ShipBlueprint bp = st.ship();
            if (bp != null) salvage.store(who, ShipBlueprintItem.of(bp));
            // A negative convey value means there is no blueprint ship to queue.
            if (st.convey >= 0) salvage.blueprintShips.add(st.convey);
            fd.all().remove(s.id());
            fd.setDirty();
        }

        // Ships in the plot with no player aboard and not riding anything are saved whole to storage and removed.
        for (SpaceshipEntity ship : level.getEntitiesOfClass(SpaceshipEntity.class, plot)) {
            boolean crewed = false;
            for (Entity e : ship.getIndirectPassengers()) if (e instanceof Player) crewed = true;
            // Ships carrying a player or riding another entity are left in place. Only whole,
            // unattached ships are saved.
            if (crewed || ship.isPassenger()) continue;
            CompoundTag tag = new CompoundTag();
            // The ship is discarded only if save wrote it, so a ship that refuses to save is never
            // lost.
            if (ship.save(tag)) {
                salvage.ships.add(tag);
                ship.discard();
            }
        }
        // The notice is recorded even for an online owner; notice() removes it when shown, so
        // offline owners see it later.
        salvage.notices.add(owner);
        salvage.changed();
        data.log(mega, level.getGameTime(), "gui.melmelix.station.log.retired", s.ownerName());
        // Must run last, because the steps above still read the station's owner, plan, upgrades
        // and id.
        data.retire(s); // after the salvage has been read from the station
        ServerPlayer p = server.getPlayerList().getPlayer(owner);
        if (p != null) notice(p); // an online owner gets the notice now
    }

    /**
     * Strips one block into the owner's bank, emptying it first if it is a container. Upper halves of
     * double-height blocks, bed heads and blocks holding fluid yield no item; the block is removed either way.
     */
    private static void takeBlock(ServerLevel level, BlockPos pos, UUID owner, StationSalvage salvage) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return;
        if (level.getBlockEntity(pos) instanceof Container box) empty(box, owner, salvage);
        // These halves share an item with their other half, so skipping them avoids paying twice
        // for one door or bed.
        boolean secondHalf = (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER)
                || (state.hasProperty(BlockStateProperties.BED_PART)
                && state.getValue(BlockStateProperties.BED_PART) == BedPart.HEAD);
        Item item = state.getBlock().asItem();
        if (!secondHalf && item != Items.AIR && state.getFluidState().isEmpty()) {
            salvage.store(owner, new ItemStack(item));
        }
        // Flag 2 sends the change to clients without block updates to neighbours, so stripping
        // doesn't trigger drops or physics nearby.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
    }

    /** Empties a container's contents into the bank and clears it. */
    private static void empty(Container box, UUID owner, StationSalvage salvage) {
        for (int i = 0; i < box.getContainerSize(); i++) {
            ItemStack st = box.getItem(i);
            if (!st.isEmpty()) salvage.store(owner, st.copy());
        }
        // Items are copied before clearing, so the banked stacks don't alias the container's
        // emptied slots.
        box.clearContent();
        box.setChanged();
    }

    /**
     * Tries to place one stored ship in the megabase hangar. Saved ships are restored from their NBT first;
     * otherwise the oldest queued blueprint ship is built fresh. Entries that can't be restored are dropped so
     * they can't wedge the queue.
     */
    static void launchStored(MinecraftServer server, ServerLevel level) {
        StationSalvage salvage = StationSalvage.get(server);
        if (salvage.ships.isEmpty() && salvage.blueprintShips.isEmpty()) return;
        Station mega = Stations.get(server).sharedOrNull();
        // Requires a megabase with a hangar and non-negative build and repair masks.
        if (mega == null || !mega.has(Upgrade.HANGAR) || mega.builtMask < 0 || mega.builtRepaired < 0) return;
        // Only once bit 2 of the megabase's repaired mask is set.
        if ((mega.builtRepaired & (1L << 2)) == 0L) return;
        if (!salvage.ships.isEmpty()) {
            // Saved ships are handled first, one per call. The head stays queued if the hangar has
            // no room, and is retried on the next cadence.
            CompoundTag tag = salvage.ships.get(0);
            Entity e = EntityType.create(tag, level).orElse(null);
            if (e instanceof SpaceshipEntity ship) {
                if (Hangar.placeStored(level, mega, ship.tier(), at -> {
                    // The NBT is loaded again with passengers for placement. The first create only
                    // checks the type and reads the tier.
                    Entity whole = EntityType.loadEntityRecursive(tag, level, x -> x);
                    return whole instanceof SpaceshipEntity sh ? sh : null;
                })) {
                    salvage.ships.remove(0);
                    salvage.changed();
                    announce(server, mega, ship);
                }
            } else { // not a spaceship — drop the bad NBT so the auto queue can move on
                salvage.ships.remove(0);
                salvage.changed();
            }
            return;
        }
        // Blueprint ships next; an unknown ordinal is dropped so the queue can't wedge.
        ShipBlueprint bp = ShipBlueprint.byOrdinal(salvage.blueprintShips.get(0));
        if (bp == null) {
            salvage.blueprintShips.remove(0);
            salvage.changed();
        } else if (Hangar.placeStored(level, mega, bp.tier(), at -> Ships.type(bp.tier()).create(level))) {
            salvage.blueprintShips.remove(0);
            salvage.changed();
        }
    }

    /** Logs a ship moved out of storage into the megabase hangar. */
    private static void announce(MinecraftServer server, Station mega, SpaceshipEntity ship) {
        Stations.get(server).log(mega, server.overworld().getGameTime(), LOG_SHIP_MOVED,
                ship.getName().getString());
    }

    /** log key for a ship deployed out of megabase storage (console log) */
    private static final String LOG_SHIP_MOVED = "gui.melmelix.station.log.ship_moved";

    /** Shows the "your station was retired" notice if one is pending for the player, then clears it. */
    static void notice(ServerPlayer p) {
        StationSalvage salvage = StationSalvage.get(p.server);
        // Returns early unless a notice was pending, so each retirement is announced at most once.
        if (!salvage.notices.remove(p.getUUID())) return;
        salvage.changed();
        p.displayClientMessage(Component.translatable("message.melmelix.station.retired",
                salvage.credit(p.getUUID()), salvage.stacks(p.getUUID())).withStyle(ChatFormatting.GOLD), false);
    }

    /** Drops any queued retirements on shutdown. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        synchronized (QUEUE) {
            QUEUE.clear();
        }
    }
}
