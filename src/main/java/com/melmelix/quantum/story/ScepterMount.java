package com.melmelix.quantum.story;

import com.melmelix.helicarrier.Helicarrier;
import com.melmelix.quest.StoryMode;
import com.melmelix.siege.SiegeQuest;
import com.melmelix.story.ChapterProgress;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The scepter mount in Dr. Banner's lab: a charging stand, a console and two
 * end tables placed in the hub ({@link #place(ServerLevel, boolean)}) and
 * remembered across restarts. {@link #gone} is the single read point for
 * whether the vault gem is gone.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ScepterMount {
    private ScepterMount() {}

    // Extra sources telling whether the gem is gone

    private static final List<Predicate<ServerPlayer>> GONE = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Null sources are dropped so gone() never has to check entries. The list is copy-on-write, so
     * sources may be added while another thread iterates it.
     */
    public static void addGoneSource(Predicate<ServerPlayer> p) {
        if (p != null) GONE.add(p);
    }

    /**
     * False for a null player or one with no server. Otherwise true as soon as the story mark or
     * any added source says so; sources are asked in the order they were added.
     */
    public static boolean gone(ServerPlayer p) {
        if (p == null || p.server == null) return false;
        // With story mode on, the player's own mark counts
        if (!StoryMode.off(p.server) && ChapterProgress.hasMark(p, "ws.back")) return true;
        // A source that throws counts as "not gone" and the rest are still asked, so one faulty
        // source cannot break the sync or the tick.
        for (Predicate<ServerPlayer> g : GONE) try {
            if (g.test(p)) return true;
        } catch (RuntimeException ignored) {}
        return false;
    }

    // Hub sync: the state last sent to each player

    private static final Map<UUID, Integer> TOLD = new java.util.concurrent.ConcurrentHashMap<>();

    // Visual state: bit 0 the gem is gone, bit 1 Banner is gone (SiegeQuest)
    private static int state(ServerPlayer p) {
        // Example: gem gone and Banner present gives 1; both gone gives 3.
        return (gone(p) ? 1 : 0) | (SiegeQuest.bannerGone(p) ? 2 : 0);
    }

    /**
     * Only a change in bit 0, a first send or force sends the packet. A change in bit 1 re-tracks
     * instead, and only when the player is in the hub.
     */
    static void syncPlayer(ServerPlayer p, boolean force) {
        int now = state(p);
        // The new state is stored before the checks, so a change is reported once and not again on
        // the next call.
        Integer was = TOLD.put(p.getUUID(), now);
        if (force || was == null || (was & 1) != (now & 1))
            StoryNet.send(p, new StoryNet.ScepterGone((now & 1) != 0));
        // Banner's state changed: re-track the lab's tagged entities so clients pick up the change
        if (was != null && (was & 2) != (now & 2) && p.level() instanceof ServerLevel l
            && Helicarrier.isLevel(l))
            retrackLab(l);
    }

    // Lab entities are found by their tags inside the lab's box, not by UUID,
    // and removed from and re-added to tracking

    private static final String BANNER_TAG = "melmelix_banner_lab";

    private static final String LAB_PROP_TAG = "ib_siege_lab";

    /**
     * The box spans x 9 to 25, y 122 to 134 and z -15 to 16 in the hub. Entities outside it are
     * not re-tracked even if tagged.
     */
    public static void retrackLab(ServerLevel hub) {
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(9, 122, -15,
            25, 134, 16);
        for (net.minecraft.world.entity.Entity e : hub.getEntities((net.minecraft.world.entity.Entity) null,
            box,
            x -> x.isAlive() && (x.getTags().contains(BANNER_TAG)
                || x.getTags().contains(LAB_PROP_TAG)))) {
            // Removing and then re-adding makes tracking players get the entity sent fresh.
            // Reversing the order would leave it untracked.
            hub.getChunkSource().removeEntity(e);
            hub.getChunkSource().addEntity(e);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // Every session opens on a blind client: forget what was sent and send it again
            TOLD.remove(p.getUUID());
            // Forced, so the state is sent even when it matches a stale entry.
            syncPlayer(p, true);
        }
    }

    // Entering the hub: send the state again

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only arrivals in the hub trigger a resend; leaving the hub sends nothing.
        if (event.getEntity() instanceof ServerPlayer p && Helicarrier.isLevel(p.level()))
            syncPlayer(p, true);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the entry keeps the map from growing and makes the next login count as a first
        // send.
        TOLD.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onStopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
        // Cleared so that nothing carries over into the next server start in the same JVM.
        TOLD.clear();
    }

    // Placement: stand + console + two end tables

    /** The charging stand's position; the mount faces {@code South}, {@link #LEFT} is -X. */
    public static final BlockPos STAND = new BlockPos(15, 125, -3);

    /** The console: two blocks {@code West} of the stand. */
    public static final BlockPos CONSOLE = new BlockPos(13, 125, -3);

    /** Mount layout version: worlds saved with an older layout get the mount placed again. */
    static final int LAYOUT = 2;

    static final class Data extends SavedData {
        boolean placed;
        boolean active;
        int layout;

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putBoolean("placed", placed);
            tag.putBoolean("active", active);
            tag.putInt("layout", layout);
            return tag;
        }

        /**
         * Missing booleans read as false.
         */
        static Data read(CompoundTag tag, HolderLookup.Provider registries) {
            Data d = new Data();
            d.placed = tag.getBoolean("placed");
            d.active = tag.getBoolean("active");
            // Saves without a layout count as layout 1 if a mount was placed, else 0
            d.layout = tag.contains("layout") ? tag.getInt("layout") : (d.placed ? 1 : 0);
            return d;
        }
    }

    static Data data(ServerLevel hub) {
        // The same NAME key is used for load and save. Changing it orphans existing saves.
        return hub.getDataStorage().computeIfAbsent(new SavedData.Factory<>(Data::new, Data::read, null), NAME);
    }

    /** Wakes the mount; the server tick updates its blocks. */
    static void activate(MinecraftServer server) {
        ServerLevel hub = server.getLevel(Helicarrier.KEY);
        if (hub == null) return;
        Data d = data(hub);
        if (!d.active) {
            d.active = true;
            d.setDirty();
        }
    }

    private static final String NAME = "melmelix_scepter_mount";

    @SubscribeEvent
    public static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs once every 40 ticks, at offset 17, for example tick 17, 57, 97.
        if (server.getTickCount() % 40 != 17) return;
        ServerLevel hub = server.getLevel(Helicarrier.KEY);
        if (hub == null || hub.players().isEmpty()) return;
        for (ServerPlayer p : hub.players()) syncPlayer(p, false);
        // Placing into unloaded chunks would load them or fail, so this waits until both positions
        // are loaded.
        if (!hub.isLoaded(STAND) || !hub.isLoaded(CONSOLE)) return;
        Data d = data(hub);
        if (!d.placed) {
            // Placed once story mode is off or any player in the hub has the chapter flag
            boolean due = StoryMode.off(server);
            // A player whose chapter flags2 contain that bit makes the mount due. Only one such
            // player is needed.
            for (ServerPlayer p : hub.players()) due |= (ChapterProgress.flags2(p) & 0x40000000000L) != 0L;
            if (!due) return;
            place(hub, d.active);
            d.placed = true;
            d.layout = LAYOUT;
            d.setDirty();
            LogUtils.getLogger().info("Infinity Bound: the scepter mounted in Dr. Banner's lab");
            return;
        }
        // Worlds saved with an older layout are re-laid once, then the row is stamped with LAYOUT.
        // Raising LAYOUT re-lays every world.
        if (d.layout < LAYOUT) {
            place(hub, d.active);
            d.layout = LAYOUT;
            d.setDirty();
            LogUtils.getLogger().info("Infinity Bound: the scepter's mount re-laid (table and cradle)");
            return;
        }
        // The blocks are checked every run. Blocks of another kind are left alone, so a broken
        // part is not rebuilt here.
        for (BlockPos at : new BlockPos[]{STAND, CONSOLE, STAND.relative(LEFT),
                        STAND.relative(LEFT.getOpposite())}) {
            BlockState s = hub.getBlockState(at);
            if (s.getBlock() instanceof ScepterMountBlock
                && s.getValue(ScepterMountBlock.ACTIVE) != d.active)
                hub.setBlock(at, s.setValue(ScepterMountBlock.ACTIVE, d.active), 3);
        }
        // The mounted gem's pulse at the gem's spot, only for nearby players whose gem isn't gone
        if (d.active && hub.random.nextInt(4) == 0 && hub.isPositionEntityTicking(STAND)) {
            // Example: LEFT is west, so the opposite step is +1 on X. That gives x = 15 + 0.5 -
            // 0.478 = 15.022 and z = -3 + 0.5 = -2.5.
            double x = STAND.getX() + 0.5 + GEM_ALONG * LEFT.getOpposite().getStepX();
            double y = STAND.getY() + GEM_Y;
            double z = STAND.getZ() + 0.5 + GEM_ALONG * LEFT.getOpposite().getStepZ();
            DustParticleOptions dust = new DustParticleOptions(new org.joml.Vector3f(0.35f, 0.75f, 1.0f), 0.8f);
            float pitch = 0.9f + hub.random.nextFloat() * 0.2f;
            // One seed and pitch for all players, so everyone hears the same variation.
            long seed = hub.random.nextLong();
            for (ServerPlayer p : hub.players()) {
                // Players farther away than 48 blocks, compared as squared distance, get nothing.
                if (p.distanceToSqr(x, y, z) > 48.0 * 48.0) continue;
                // Reads the last state sent rather than calling gone() again; a player never
                // synced counts as "not gone".
                if ((TOLD.getOrDefault(p.getUUID(), 0) & 1) != 0) continue; // gem is gone
                hub.sendParticles(p, dust, false, x, y, z, 6, 0.12, 0.12, 0.12, 0.01);
                p.connection.send(new net.minecraft.network.protocol.game.ClientboundSoundPacket(
                    StoryRegistry.SCEPTER_PULSE, SoundSource.BLOCKS, x, y, z, 0.35f, pitch, seed));
            }
        }
    }

    // The mount's left side, and the gem's offset from the stand block
    // (along the left-right axis and up)
    static final Direction LEFT = Direction.WEST;

    public static final double GEM_ALONG = -0.478;

    public static final double GEM_Y = 1.44;

    private static void place(ServerLevel hub, boolean active) {
        BlockState base = StoryRegistry.SCEPTER_MOUNT.get().defaultBlockState()
            .setValue(ScepterMountBlock.FACING, Direction.SOUTH)
            .setValue(ScepterMountBlock.ACTIVE, active);
        hub.setBlock(STAND, base.setValue(ScepterMountBlock.PART, ScepterMountBlock.Part.STAND), 3);
        hub.setBlock(CONSOLE, base.setValue(ScepterMountBlock.PART, ScepterMountBlock.Part.CONSOLE), 3);
        // Each table faces outward along its own side of the stand.
        for (Direction d : new Direction[]{LEFT, LEFT.getOpposite()}) hub.setBlock(STAND.relative(d),
            base.setValue(ScepterMountBlock.PART, ScepterMountBlock.Part.TABLE).setValue(
                ScepterMountBlock.FACING, d), 3);
        // Clear the row above the stand and the tables
        for (int dx = -1; dx <= 1; dx++) {
            // Negative dx goes east, because relative() with a negative count steps the opposite
            // way.
            BlockPos up = STAND.relative(LEFT, dx).above();
            if (!hub.getBlockState(up).isAir()) hub.setBlock(up, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    /** /chapter5 mount: places the mount now, keeping its saved active state. */
    public static void force(MinecraftServer server) {
        // Does nothing if the hub level does not exist.
        ServerLevel hub = server.getLevel(Helicarrier.KEY);
        if (hub == null) return;
        Data d = data(hub);
        // Places the mount even if it was already placed, and overwrites blocks already there.
        place(hub, d.active);
        d.placed = true;
        d.layout = LAYOUT;
        d.setDirty();
    }
}
