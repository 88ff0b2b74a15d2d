/*
 * Keeps each player's Mark 44 progress in one overworld saved-data instance, as three maps keyed
 * by player UUID: a 4-bit mask of stored pieces, a mask of forged pieces not yet launched, and at
 * most one timed gantry job. forge sets a forged bit. launch moves that bit into a job pinned to a
 * gantry's dimension and block position. The server tick handler plays effects for live jobs and,
 * once overworld game time reaches a job's end, removes the job and sets the stored bit. Storing a
 * piece calls promote, which hands a full set of four to HulkbusterHangar and clears it. save and
 * read round-trip all three maps.
 */
package com.melmelix.ironman.hulkbuster;

import com.melmelix.ironman.hulkbuster.bench.Mk44BenchNet;
import com.melmelix.ironman.lab.gantry.GantryDesign;
import com.melmelix.ironman.lab.gantry.SuitAssemblyGantryBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;

/** Mark 44 piece forging as a machine job on the suit assembly gantry. */
@EventBusSubscriber(modid = "melmelix")
public final class Mark44Pieces extends SavedData {
    private static final String NAME = "melmelix_mark44_supply";
    /**
     * Piece indices double as bit positions, so piece 2 is bit 0b0100. ALL is the four-bit mask
     * (15), and COUNT bounds every index check and clamp.
     */
    public static final int HELMET = 0, TORSO = 1, ARMS = 2, LEGS = 3, COUNT = 4, ALL = 0b1111;
    /**
     * Indexed by piece number; each entry becomes a translation-key suffix in pieceName.
     */
    public static final String[] NAMES = {"helmet", "torso", "arms", "legs"};
    /** About 15s piece forging. */
    public static final int FORGE_TICKS = 300;
    /** Eight-second gantry launch of a forged piece. */
    public static final int LAUNCH_TICKS = 160;
    /**
     * Codes returned by state for a player and piece.
     */
    public static final int LOCKED = 0, TO_FORGE = 1, FORGED = 2, LAUNCHING = 3, STORED = 4;
    public static final String PIECE_TAG = "melmelix_mark44_piece";

    /** A single on-gantry forge. */
    record Job(int piece, long end, String dim, long pos, int len) {
        /**
         * Defaults the duration to FORGE_TICKS. end is an absolute overworld game time, pos is a
         * BlockPos.asLong value, and dim is the dimension id string.
         */
        Job(int piece, long end, String dim, long pos) {
            this(piece, end, dim, pos, FORGE_TICKS);
        }
    }

    /**
     * owner -> mask of stored pieces; promote removes the entry once all four bits are set and the
     * hangar accepts the build.
     */
    private final java.util.Map<UUID, Integer> supply = new java.util.HashMap<>();
    /** owner -> 4-bit mask of forged pieces not yet launched. */
    private final java.util.Map<UUID, Integer> forged = new java.util.HashMap<>();
    /** owner -> their one in-progress gantry forge. */
    private final java.util.Map<UUID, Job> jobs = new java.util.HashMap<>();

    /**
     * Instances come only from get's factory or from read.
     */
    private Mark44Pieces() {}

    /**
     * Always stored in the overworld's data storage, so every dimension shares one instance. It is
     * created empty on first use, or rebuilt by read from saved NBT.
     */
    static Mark44Pieces get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(Mark44Pieces::new, Mark44Pieces::read), NAME);
    }

    /**
     * Returns 0 for a null player or a player without a server.
     */
    public static int supply(ServerPlayer p) {
        return p == null || p.server == null ? 0 : get(p.server).supply.getOrDefault(p.getUUID(), 0) & 0xF;
    }

    /** Piece currently forging on this player's gantry, or -1 if none (cheap HUD read). */
    public static int forging(ServerPlayer p) {
        if (p == null || p.server == null) return -1;
        Job j = get(p.server).jobs.get(p.getUUID());
        return j == null ? -1 : j.piece();
    }

    /** Piece index baked onto an assembly sheet, or -1 if absent. */
    public static int piece(ItemStack sheet) {
        net.minecraft.nbt.CompoundTag tag = sheet.getOrDefault(
                net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.EMPTY).copyTag();
        // Out-of-range stored values are clamped rather than rejected, so 7 reads as 3 (legs) and
        // -2 as 0 (helmet). A missing tag yields -1.
        return tag.contains(PIECE_TAG) ? Math.max(0, Math.min(COUNT - 1, tag.getInt(PIECE_TAG))) : -1;
    }

    public static ItemStack sheet(int piece) {
        ItemStack s = new ItemStack(HulkbusterRegistry.MARK44_BLUEPRINT.get());
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        // Uses the same clamp as piece, so sheet(9) produces a legs sheet.
        tag.putInt(PIECE_TAG, Math.max(0, Math.min(COUNT - 1, piece)));
        s.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.of(tag));
        return s;
    }

    /** The job at this exact block address, if any. */
    private Job jobAt(ResourceKey<Level> dim, BlockPos pos) {
        // Linear scan over all owners' jobs, matching the same string and packed-long formats that
        // launch stores in Job.
        String d = dim.location().toString();
        for (Job j : jobs.values()) if (j.pos() == pos.asLong() && j.dim().equals(d)) return j;
        return null;
    }

    /** Persisted forged-piece mask. */
    public static int forgedBits(MinecraftServer server, UUID owner) {
        return server == null || owner == null ? 0 : get(server).forged.getOrDefault(owner, 0) & 0xF;
    }

    /** Piece state: locked, to forge, forged, launching or stored. */
    public static int state(ServerPlayer p, int piece) {
        // Checks run in priority order: a running job wins, then stored, then forged, and only
        // then the workbench unlock decides between TO_FORGE and LOCKED.
        if (p == null || p.server == null || piece < 0 || piece >= COUNT) return LOCKED;
        Mark44Pieces data = get(p.server);
        int bit = 1 << piece;
        Job j = data.jobs.get(p.getUUID());
        if (j != null && j.piece() == piece) return LAUNCHING;
        if ((data.supply.getOrDefault(p.getUUID(), 0) & bit) != 0) return STORED;
        if ((data.forged.getOrDefault(p.getUUID(), 0) & bit) != 0) return FORGED;
        return com.melmelix.ironman.workshop.WorkbenchUnlocks.hasMk44(p, piece) ? TO_FORGE : LOCKED;
    }

    public static boolean busyAt(ServerLevel level, BlockPos pos) {
        // Only running jobs count here; a build already on the gantry is not checked.
        return level != null && get(level.getServer()).jobAt(level.dimension(), pos) != null;
    }

    /** Mark a piece as forged. No queue and no block lock. */
    public static boolean forge(MinecraftServer server, UUID owner, int piece) {
        if (server == null || owner == null || piece < 0 || piece >= COUNT) return false;
        Mark44Pieces data = get(server);
        int bit = 1 << piece;
        // Refuses a piece that is already forged, stored or mid-launch, because held includes the
        // job's piece. Example: with supply 0b0001, forging piece 0 tests bit 1 and returns false.
        if (((held(server, owner) | data.forged.getOrDefault(owner, 0)) & bit) != 0) return false;
        // merge ORs the new bit into any existing mask.
        data.forged.merge(owner, bit, (a, b) -> (a | b) & ALL);
        data.setDirty();
        return true;
    }

    /**
     * Gantry launch: consumes the forged piece and starts the single on-site job.
     * On completion the piece is stored. Returns an error message key, or null on success.
     */
    public static String launch(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry, int piece) {
        if (player == null || gantry == null || piece < 0 || piece >= COUNT
                || !(gantry.getLevel() instanceof ServerLevel level))
            return "message.melmelix.r269.mk44.no_piece";
        Mark44Pieces data = get(player.server);
        UUID id = player.getUUID();
        int bit = 1 << piece;
        // One job per owner across all gantries, whatever piece is requested.
        if (data.jobs.containsKey(id)) return "message.melmelix.r269.mk44.one_at_a_time";
        if ((data.forged.getOrDefault(id, 0) & bit) == 0) return "message.melmelix.r269.mk44.not_forged";
        BlockPos pos = gantry.getBlockPos();
        // The gantry must have no build in progress and no job from any other owner at the same
        // position.
        if (gantry.build() != null || data.jobAt(level.dimension(), pos) != null)
            return "message.melmelix.r269.mk44.gantry_busy";
        // Clears only this piece's bit and drops the entry when the mask reaches zero. Example: a
        // mask of 0b0110 with piece 1 leaves 0b0100.
        data.forged.computeIfPresent(id, (k, v) -> (v & ~bit) == 0 ? null : v & ~bit);
        // Job end times always use overworld game time, the same clock the tick handler compares
        // against, whichever dimension the gantry is in.
        long now = player.server.overworld().getGameTime();
        Job job = new Job(piece, now + LAUNCH_TICKS, level.dimension().location().toString(),
                pos.asLong(), LAUNCH_TICKS);
        data.jobs.put(id, job);
        data.setDirty();
        // Sends the starting state at once, so tracking clients begin at elapsed 0 without waiting
        // for the once-a-second resync.
        broadcast(level, pos, job, now);
        level.playSound(null, pos, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.8f, 0.7f);
        level.playSound(null, pos, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 0.7f, 1.5f);
        return null;
    }

    private static void broadcast(ServerLevel level, BlockPos pos, Job j, long now) {
        // Progress is sent as elapsed ticks out of len, with the remaining time floored at 0.
        // Example: len 160 and end - now = 100 gives 60 of 160; a job past its end sends 160 of
        // 160.
        PacketDistributor.sendToPlayersTrackingChunk(level, new ChunkPos(pos),
                new Mk44BenchNet.GantryLaunch(pos, j.piece(),
                        j.len() - (int) Math.max(0, j.end() - now), j.len()));
    }

    /** Right-click the arm: read progress, or hint about the blueprint. */
    public static boolean use(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry, ItemStack held) {
        // Casts without a check, so the caller must pass a player in a server level.
        ServerLevel level = (ServerLevel) player.level();
        Mark44Pieces data = get(player.server);
        BlockPos pos = gantry.getBlockPos();
        Job running = data.jobAt(level.dimension(), pos);
        if (running != null) {
            long left = Math.max(0, running.end() - player.server.overworld().getGameTime());
            // Remaining ticks are turned into whole seconds rounded up: 21 ticks shows 2, 20 shows
            // 1, and 0 shows 0.
            say(player, "forging", ChatFormatting.GRAY, pieceName(running.piece()), (left + 19) / 20);
            return true;
        }
        // Returns false when there is no job here and no blueprint in hand, so the click stays
        // unhandled.
        if (!(held.getItem() instanceof Mark44BlueprintItem)) return false;
        player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                "message.melmelix.r269.gantry_blueprint").withStyle(ChatFormatting.YELLOW), true);
        return true;
    }

    /** Stores one piece for the owner; false if it is already stored. */
    public static boolean store(MinecraftServer server, UUID owner, int piece) {
        if (server == null || owner == null || piece < 0 || piece >= COUNT) return false;
        Mark44Pieces data = get(server);
        // A piece already stored is refused, leaving the mask and dirty flag untouched.
        if ((data.supply.getOrDefault(owner, 0) & (1 << piece)) != 0) return false;
        data.supply.merge(owner, 1 << piece, (a, b) -> (a | b) & ALL);
        data.setDirty();
        ServerPlayer p = server.getPlayerList().getPlayer(owner);
        if (p != null) {
            // The count is the number of stored bits after the merge, for example 3 once three
            // distinct pieces are in.
            p.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                    "message.melmelix.r247eb.mark44.stored", pieceName(piece),
                    Integer.bitCount(data.supply.get(owner))).withStyle(ChatFormatting.GREEN), false);
            // May clear the whole supply straight after the message if this completed the set.
            promote(p);
        }
        return true;
    }

    /** Stored or mid-launch pieces as a mask. */
    public static int held(MinecraftServer server, UUID owner) {
        if (server == null || owner == null) return 0;
        Mark44Pieces data = get(server);
        Job j = data.jobs.get(owner);
        // Folds the running job's piece into the mask, so forge cannot create a second copy of a
        // piece that is mid-launch.
        return (data.supply.getOrDefault(owner, 0) | (j == null ? 0 : 1 << j.piece())) & ALL;
    }

    public static Component pieceName(int piece) {
        // Clamps the index, so any int maps to a valid NAMES entry.
        return Component.translatable("message.melmelix.r247eb.mark44.piece."
                + NAMES[Math.max(0, Math.min(COUNT - 1, piece))]);
    }

    private static void say(ServerPlayer p, String key, ChatFormatting colour, Object... args) {
        p.displayClientMessage(Component.translatable(
                "message.melmelix.r247eb.mark44." + key, args).withStyle(colour), true);
    }

    // ----- timed forging + the lift reveal -----

    /** Every 2 ticks: stream forge fx from live jobs, and finish the due ones. */
    @SubscribeEvent
    public static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int t = server.getTickCount();
        // Runs on even server ticks only. Since 20 is even, the t % 20 check below then fires
        // exactly once per 20 ticks.
        if (t % 2 != 0) return;
        Mark44Pieces data = get(server);
        // Returns before allocating anything when no job is running.
        if (data.jobs.isEmpty()) return;
        long now = server.overworld().getGameTime();
        // Finished owners are collected and removed after the loop, because removing from a
        // HashMap while iterating its entrySet throws ConcurrentModificationException.
        List<UUID> done = new ArrayList<>();
        for (Map.Entry<UUID, Job> e : data.jobs.entrySet()) {
            Job j = e.getValue();
            ServerLevel level = level(server, j.dim());
            BlockPos pos = BlockPos.of(j.pos());
            // Completion does not depend on this flag. A job in an unloaded chunk or unknown
            // dimension still finishes on time, just without effects.
            boolean seen = level != null && level.isLoaded(pos);
            if (now >= j.end()) {
                done.add(e.getKey());
                if (seen) vanish(level, pos); // the piece has lifted into the physical assembly.
                continue;
            }
            if (seen) {
                // Elapsed ticks are rounded down to even, because game time and server tick count
                // may differ in parity and the %4, %6 and %40 checks in forgeFx only match even
                // values. Example: len 160 and 57 ticks left gives 103, sent as 102.
                forgeFx(level, pos, ((int) (j.len() - (j.end() - now))) & ~1);
                // Resync launch progress to tracking clients once a second.
                if (t % 20 == 0) broadcast(level, pos, j, now);
            }
        }
        for (UUID id : done) {
            Job j = data.jobs.remove(id);
            // Sets the stored bit directly; it does not go through store.
            data.supply.merge(id, 1 << j.piece(), (a, b) -> (a | b) & ALL);
            data.setDirty();
            // Offline owners get no message and no promotion now; onLogin retries promotion when
            // they next join.
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null) {
                p.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                        "message.melmelix.r247eb.mark44.stored", pieceName(j.piece()),
                        Integer.bitCount(data.supply.get(id))).withStyle(ChatFormatting.GREEN), false);
                promote(p);
            }
        }
    }

    private static ServerLevel level(MinecraftServer server, String dim) {
        // tryParse returns null for a malformed id, and getLevel returns null for a dimension the
        // server doesn't have; both make the job effect-less in the tick loop.
        ResourceLocation id = ResourceLocation.tryParse(dim);
        return id == null ? null : server.getLevel(net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.DIMENSION, id));
    }

    private static net.minecraft.world.phys.Vec3 core(ServerLevel level, BlockPos pos) {
        // Falls back to NORTH when the block entity is missing or is not a gantry.
        Direction facing = level.getBlockEntity(pos) instanceof SuitAssemblyGantryBlockEntity g
                ? g.facing() : Direction.NORTH;
        return GantryDesign.point(pos, facing, 0, 1.4, 0); // the arm's fabrication core
    }

    private static void forgeFx(ServerLevel level, BlockPos pos, int t) {
        net.minecraft.world.phys.Vec3 c = core(level, pos);
        // With even t, sparks fire every other call (4 ticks), the fire crackle every third call
        // (6 ticks), and the anvil and piston pair every twentieth call (40 ticks).
        if (t % 4 == 0) {
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT,
                    c.x, c.y, c.z, 3, 0.5, 0.6, 0.5, 0.25);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                    c.x, c.y + 0.3, c.z, 2, 0.4, 0.5, 0.4, 0.05);
        }
        if (t % 6 == 0)
            level.playSound(null, c.x, c.y, c.z, SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS,
                    0.25f, 1.5f + level.random.nextFloat() * 0.4f);
        if (t % 40 == 0) {
            level.playSound(null, c.x, c.y, c.z, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.5f, 0.6f);
            level.playSound(null, c.x, c.y, c.z, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 0.6f, 0.7f);
        }
    }

    /** Expiry cue: the forged piece dissolves upward. */
    private static void vanish(ServerLevel level, BlockPos pos) {
        net.minecraft.world.phys.Vec3 c = core(level, pos);
        // One burst of cloud at the core, followed by twelve END_ROD puffs stacked 0.6 blocks
        // apart, about 6.6 blocks tall.
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD, c.x, c.y, c.z, 24, 0.6, 0.6, 0.6, 0.04);
        // A column of particles rising from the core.
        for (int i = 0; i < 12; i++)
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                    c.x, c.y + i * 0.6, c.z, 3, 0.15, 0.2, 0.15, 0.02);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.LAVA_EXTINGUISH, SoundSource.BLOCKS, 0.9f, 0.9f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 1.0f, 1.3f);
    }

    /** Auto-promote: with all 4 pieces stored and the hangar accepting the build, clear the supply. */
    public static boolean promote(ServerPlayer p) {
        Mark44Pieces data = get(p.server);
        // All four bits are required; any partial set leaves the data untouched.
        if ((data.supply.getOrDefault(p.getUUID(), 0) & ALL) != ALL) return false;
        // If the hangar refuses, the supply is kept, so the next store, tick completion or login
        // tries again.
        if (!HulkbusterHangar.storeBuilt(p)) return false;
        data.supply.remove(p.getUUID());
        data.setDirty();
        p.displayClientMessage(Component.translatable("message.melmelix.r247eb.mark44.complete")
                .withStyle(ChatFormatting.GOLD), false);
        p.playNotifySound(SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.8f, 1.2f);
        return true;
    }

    /** Re-check promotion on login. */
    @SubscribeEvent
    public static void onLogin(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        // Covers sets completed while the owner was offline.
        if (event.getEntity() instanceof ServerPlayer sp && sp.server != null) promote(sp);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag s = new CompoundTag();
        // Keys are UUID strings, which read parses back with uuid.
        supply.forEach((id, bits) -> s.putInt(id.toString(), bits));
        tag.put("supply", s);
        CompoundTag j = new CompoundTag();
        // Each job becomes its own compound holding all five fields, including len, so a restored
        // launch keeps its duration.
        jobs.forEach((id, job) -> {
            CompoundTag t = new CompoundTag();
            t.putInt("piece", job.piece());
            t.putLong("end", job.end());
            t.putString("dim", job.dim());
            t.putLong("pos", job.pos());
            t.putInt("len", job.len());
            j.put(id.toString(), t);
        });
        tag.put("jobs", j);
        CompoundTag f = new CompoundTag();
        forged.forEach((id, bits) -> f.putInt(id.toString(), bits));
        tag.put("forged", f);
        return tag;
    }

    private static Mark44Pieces read(CompoundTag tag, HolderLookup.Provider registries) {
        Mark44Pieces d = new Mark44Pieces();
        // A missing compound reads as empty, so older saves without any of these sections load
        // with empty maps.
        CompoundTag s = tag.getCompound("supply");
        for (String k : s.getAllKeys()) {
            UUID id = uuid(k);
            // Keys that fail to parse as UUIDs are skipped, and masks are trimmed to four bits.
            if (id != null) d.supply.put(id, s.getInt(k) & ALL);
        }
        CompoundTag j = tag.getCompound("jobs");
        for (String k : j.getAllKeys()) {
            UUID id = uuid(k);
            CompoundTag t = j.getCompound(k);
            // piece clamped so a hand-edited index stays within the 4 pieces.
            if (id != null) d.jobs.put(id, new Job(Math.max(0, Math.min(COUNT - 1, t.getInt("piece"))),
                    t.getLong("end"), t.getString("dim"), t.getLong("pos"),
                    t.contains("len") ? Math.max(1, t.getInt("len")) : FORGE_TICKS));
        }
        CompoundTag f = tag.getCompound("forged");
        for (String k : f.getAllKeys()) {
            UUID id = uuid(k);
            // Skip empty masks.
            if (id != null && (f.getInt(k) & ALL) != 0) d.forged.put(id, f.getInt(k) & ALL);
        }
        return d;
    }

    private static UUID uuid(String s) {
        try {
            // Returns null for a malformed string instead of throwing; every caller in read then
            // skips that entry.
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
