package com.melmelix.ironman.workshop.arms;

import com.melmelix.ironman.bench.BenchFrame;
import com.melmelix.ironman.bench.BenchHost;
import com.melmelix.ironman.fab.FabGantries;
import com.melmelix.ironman.fab.GantryApi;
import com.melmelix.ironman.lab.gantry.SuitAssemblyGantryBlockEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

/**
 * The single arm of {@link WorkshopArmBlock}. It finds the bench or swarm gantry beside it
 * ({@link BenchArms}), wakes while it has work, a player is near or the bench is crafting, runs
 * one task at a time (receiving a part for a gantry, or a pit-stop repair) on the keyframed
 * {@link ArmRig}, and delivers parts to gantries.
 *
 * <p>Pit-stop repairs are gated behind {@link ArmResearch#pitStop}.
 */
public class WorkshopArmBlockEntity extends BlockEntity {
    public static final double WAKE_RANGE = 6.0;
    public static final int SLEEP_AFTER = 300;
    /** Unfold display length; a task never starts before the arm has unfolded. */
    public static final int UNFOLD_TICKS = 26;

    // `hostPos` is the host's core/main block, which can differ from the block the arm faces.
    private int hostKind = -1; // -1 unresolved, 0 none, 1 bench, 2 swarm gantry
    private BlockPos hostPos;
    private BlockPos link;
    private UUID owner;
    private boolean awake;
    /**
     * Starts far in the past so a loaded or new arm is not treated as mid-unfold.
     */
    private long wakeTick = -1000;

    private int taskKind, taskExtra, taskDur;
    private long taskStart, taskSeed;
    private final List<Vec3> targets = new ArrayList<>();
    private ItemStack carry = ItemStack.EMPTY; // shown while receiving
    private ItemStack pending = ItemStack.EMPTY; // waiting to be delivered
    private long actAt = -1;
    // The repair job carries its own destination: a relinked arm must not redirect a swap that
    // is already underway, and the claim must be releasable against the gantry it took it from.
    private int repairSlot, repairPart, retries;
    private BlockPos taskGantry;

    /**
     * Starts far in the past so a freshly placed arm does not stay awake for SLEEP_AFTER without a
     * reason.
     */
    private long lastReason = -10000L;

    /** Client-only animation state. */
    public Object clientState;

    public WorkshopArmBlockEntity(BlockPos pos, BlockState state) {
        super(ArmRegistry.ARM_BE.get(), pos, state);
    }

    // --- reads for the renderer ------------------------------------------

    public int hostKind() { return Math.max(0, hostKind); }
    public BlockPos hostPos() { return hostPos; }
    public boolean awake() { return awake; }
    public long wakeTick() { return wakeTick; }
    public int taskKind() { return taskKind; }
    public int taskExtra() { return taskExtra; }
    public long taskStart() { return taskStart; }
    public int taskDuration() { return taskDur; }
    public long taskSeed() { return taskSeed; }
    public List<Vec3> targets() { return targets; }
    public ItemStack carried() { return carry; }
    /**
     * A receive task (kind 13) counts as carrying even with empty claws, so carryOff cannot start
     * over a receive already playing.
     */
    public boolean carrying() { return !carry.isEmpty() || !pending.isEmpty() || taskKind == 13; }

    public Direction facing() {
        BlockState s = getBlockState();
        return s.getBlock() instanceof WorkshopArmBlock ? s.getValue(WorkshopArmBlock.FACING) : Direction.NORTH;
    }

    /** The arm's yaw in radians, derived from its facing. */
    public float frameYaw() { return (float) Math.toRadians(180f - facing().toYRot()); }

    /** Origin of the arm reach frame: the top face of the block the arm sits on. */
    public Vec3 origin() {
        BlockPos p = getBlockPos();
        return new Vec3(p.getX() + 0.5, p.getY() + 1.0, p.getZ() + 0.5);
    }

    /**
     * Inverse of {@link #toWorld}: a world position in reach-frame coords (16 = one block),
     * written to {@code out[at..at+2]}.
     */
    public float[] toLocal(Vec3 w, float[] out, int at) {
        // The top-centre of the arm's block maps to (0,0,0); a point one block above it maps to y
        // = 16.
        double dx = (w.x - getBlockPos().getX() - 0.5) * 16;
        double dy = (w.y - getBlockPos().getY() - 1.0) * 16;
        double dz = (w.z - getBlockPos().getZ() - 0.5) * 16;
        // Un-rotate by the frame yaw.
        double a = -frameYaw();
        double c = Math.cos(a), s = Math.sin(a);
        out[at] = (float) (c * dx + s * dz);
        out[at + 1] = (float) dy;
        out[at + 2] = (float) (-s * dx + c * dz);
        return out;
    }

    /** Reach-frame coords (16 = one block) to world, given the arm facing. */
    public Vec3 toWorld(float x, float y, float z) {
        double a = frameYaw();
        double c = Math.cos(a), s = Math.sin(a);
        return origin().add((c * x + s * z) / 16.0, y / 16.0, (-s * x + c * z) / 16.0);
    }

    private long envelopeKey = Long.MIN_VALUE;
    private ArmRig.Envelope envelope;

    /**
     * The arm's envelope in bench coordinates, only for an arm on a bench whose kind has bit 2
     * set; otherwise null. Cached per host position and facing.
     */
    public ArmRig.Envelope envelope() {
        if (hostKind != 1 || hostPos == null || level == null) return null;
        // Combines host position and facing. For example, asLong 10 facing north (ordinal 2) gives
        // key 312, so turning the arm or moving the host rebuilds the envelope.
        long key = hostPos.asLong() * 31 + facing().ordinal();
        // Returns the cached value, which may be null for a bench without bit 2.
        if (key == envelopeKey) return envelope;
        envelopeKey = key;
        // Cleared before the lookup, so a failed lookup caches null for this key instead of a
        // stale envelope.
        envelope = null;

        var host = BenchHost.at(level, hostPos);
        BenchFrame f = host == null ? null : host.benchFrame();
        if (f == null || (host.benchKind() & 2) == 0) return null;

        // Map the reach-frame origin and its ground axes into bench space.
        Vec3 o = f.toLocal(toWorld(0, 0, 0));
        Vec3 x = f.toLocal(toWorld(16, 0, 0));
        Vec3 z = f.toLocal(toWorld(0, 0, 16));
        // The axis terms are bench-space offsets per 16 reach units, i.e. per block. The y and z
        // terms are negated, while the origin is scaled to 16 units per block.
        envelope = new ArmRig.Envelope(
                (float) (o.x * 16), (float) (-o.y * 16), (float) (-o.z * 16),
                (float) (x.x - o.x), (float) (-(x.z - o.z)),
                (float) (z.x - o.x), (float) (-(z.z - o.z)));
        return envelope;
    }

    void placedBy(Player p) { owner = p.getUUID(); changed(); }

    // --- server ----------------------------------------------------------

    public static void serverTick(Level level, BlockPos pos, BlockState state, WorkshopArmBlockEntity be) {
        if (!(level instanceof ServerLevel server)) return;
        long now = server.getGameTime();
        // Staggers arms across the 20-tick cycle by position. floorMod keeps the phase in 0..19
        // even when asLong() is negative, so every arm still hits each modulo check.
        long phase = Math.floorMod(pos.asLong(), 20);
        // A host is resolved at once while unresolved (-1), then re-checked once a second so that
        // broken or rebuilt hosts are noticed.
        if (be.hostKind < 0 || (now + phase) % 20 == 0) be.resolveHost(server, state);
        be.tasks(server, now);
        // Tasks advance every tick; waking and pit-stop scanning run only every 10 ticks.
        if ((now + phase) % 10 != 0) return;
        be.wake(server, now);
        if (be.hostKind == 2) be.pitStop(server, now);
    }

    private void resolveHost(ServerLevel level, BlockState state) {
        BlockPos n = getBlockPos().relative(state.getValue(WorkshopArmBlock.FACING));
        int kind = BenchArms.hostKind(level, n);
        BlockPos hp = kind == 1 ? BenchArms.benchMain(level, n)
                : kind == 2 ? GantryApi.core(level, n) : null;
        // Only arms the bench lists as its own count as attached to it.
        if (kind == 1 && !BenchArms.arms(level, hp).contains(getBlockPos())) {
            kind = 0;
            hp = null;
        }
        // A gantry block with no resolvable core counts as no host.
        if (kind == 2 && hp == null) kind = 0;
        // Clients are only updated when the host actually changes, not on every once-a-second
        // re-check.
        if (kind != hostKind || !Objects.equals(hp, hostPos)) {
            hostKind = kind;
            hostPos = hp == null ? null : hp.immutable();
            changed();
        }
    }

    private void wake(ServerLevel level, long now) {
        // Waking costs the fold/unfold display, so only wake for a task in hand, a part to
        // deliver, a nearby player, or the bench actively crafting.
        boolean reason = taskKind != 0 || !pending.isEmpty()
                || level.getNearestPlayer(getBlockPos().getX() + 0.5, getBlockPos().getY() + 0.5,
                getBlockPos().getZ() + 0.5, WAKE_RANGE, false) != null;
        // The bench's crafting state is only consulted when nothing cheaper already gave a reason.
        if (!reason && hostKind == 1 && hostPos != null) {
            BenchHost host = BenchHost.at(level, hostPos);
            reason = host != null && host.craft() != null && host.craft().active();
        }
        if (reason) lastReason = now;
        // An arm with no host never wakes. Otherwise it stays awake for SLEEP_AFTER (300) ticks
        // after the last reason.
        boolean want = hostKind > 0 && (reason || now - lastReason < SLEEP_AFTER);
        if (want != awake) {
            awake = want;
            wakeTick = now;
            level.playSound(null, getBlockPos(), want ? ArmRegistry.UNFOLD.get() : ArmRegistry.FOLD.get(),
                    SoundSource.BLOCKS, 0.7F, 1.0F);
            changed();
        }
    }

    // --- tasks -----------------------------------------------------------

    private long readyAt(ServerLevel level, long now) {
        // A sleeping arm folds away; starting a task wakes it with the same display.
        if (!awake) {
            awake = true;
            wakeTick = now;
            lastReason = now;
            level.playSound(null, getBlockPos(), ArmRegistry.UNFOLD.get(), SoundSource.BLOCKS, 0.7F, 1.0F);
        }
        // A task never begins before the unfold finishes. For example, with wakeTick 100 and now
        // 110, the task starts at 126; with now 200 it starts at 200.
        return Math.max(now, wakeTick + UNFOLD_TICKS);
    }

    /**
     * Advance the single task slot: hand the held part to the chute at its moment, perform the
     * repair at its moment, free the slot on completion, and retry pending deliveries (after 15
     * failed attempts the part is dropped above the arm).
     */
    private void tasks(ServerLevel level, long now) {
        // actAt is cleared before acting so the action fires exactly once, even if the task runs
        // on for many more ticks.
        if (taskKind != 0 && actAt >= 0 && now >= actAt) {
            actAt = -1;
            if (taskKind == 13) {
                // The part always leaves the claws (a gantry refusing must not freeze the arm);
                // the chute keeps offering it.
                pending = carry;
                carry = ItemStack.EMPTY;
                level.playSound(null, getBlockPos(), ArmRegistry.CHUTE.get(), SoundSource.BLOCKS, 0.8F, 1.0F);
                deliver(level);
                changed();
            } else if (taskKind == 14) {
                // Uses the gantry saved with the task, so relinking mid-repair cannot redirect it.
                SuitAssemblyGantryBlockEntity g = GantryApi.at(level, taskGantry);
                if (g != null) {
                    // Slot -1 repairs are done on behalf of the on-deck player.
                    ServerPlayer by = repairSlot == -1 ? GantryApi.onDeck(g) : null;
                    GantryApi.repair(g, repairSlot, repairPart, by, true);
                }
                // Called whether or not the gantry still exists, so a missing gantry cannot hold
                // the claim until it expires.
                release(level); // the claim is spent either way
            }
        }
        if (taskKind != 0 && now >= taskStart + taskDur) {
            // If the task ends with the part still held, hand it to the chute so it is not lost.
            if (taskKind == 13 && !carry.isEmpty()) {
                pending = carry;
                carry = ItemStack.EMPTY;
                deliver(level);
            }
            // Must run while taskKind is still 14, because release() checks the kind before
            // dropping the claim.
            if (actAt >= 0) release(level);
            taskKind = 0;
            targets.clear();
            changed();
        }
        // Idle retries happen at most once a second and only while the task slot is free. With 15
        // allowed failures, a refused part lingers about 16 seconds before it drops.
        if (!pending.isEmpty() && now % 20 == 0 && taskKind == 0) deliver(level);
    }

    private void deliver(ServerLevel level) {
        // One delivery path for the chute, the retries and the idle flush: the task's own
        // gantry wins, otherwise the linked one.
        if (pending.isEmpty()) return;
        // A receive task delivers to its own gantry even after a relink; otherwise the current
        // link is used.
        SuitAssemblyGantryBlockEntity g = GantryApi.at(level, taskGantry != null ? taskGantry : link);
        if (g != null) {
            ServerPlayer by = owner == null ? null : level.getServer().getPlayerList().getPlayer(owner);
            GantryApi.offer(g, pending, by, true);
        }
        // The code takes an empty pending stack after offer() to mean the gantry took the part.
        if (pending.isEmpty()) { // taken: the arm is clean again
            retries = 0;
            changed();
            return;
        }
        // The part drops above the arm on the 16th failed attempt, and the counter resets for the
        // next part.
        if (++retries > 15) {
            Block.popResource(level, getBlockPos().above(), pending);
            pending = ItemStack.EMPTY;
            retries = 0;
            changed();
        }
    }

    /**
     * Play the receive task with the given part in the claws, then chute it to the given
     * gantry.
     */
    void startTransfer(ItemStack part, Vec3 from, BlockPos gantry) {
        if (!(level instanceof ServerLevel server)) return;
        long now = server.getGameTime();
        carry = part;
        taskGantry = gantry.immutable();
        retries = 0;
        start(server, 13, 0, List.of(from), ArmRig.naturalDuration(13, 1), now);
        // Chute at the script's first kind-6 event, or at 80% of the duration without one.
        ArmRig.Script s = script();
        // This must follow start(), because taskStart is only set there and may be pushed later by
        // the unfold wait.
        actAt = taskStart + Math.round(eventTime(s, 6, 0.8f));
        changed();
    }

    /**
     * Play the receive motion with empty claws and nothing to chute. Only starts when the arm
     * is idle and carries nothing; returns whether it started.
     */
    public boolean carryOff(Vec3 from) {
        if (!(level instanceof ServerLevel server)) return false;
        if (carrying() || taskKind != 0) return false;
        long now = server.getGameTime();
        carry = ItemStack.EMPTY;
        taskGantry = null;
        retries = 0;
        start(server, 13, 0, List.of(from), ArmRig.naturalDuration(13, 1), now);
        // A -1 actAt means the action branch never runs, so the task simply plays out and ends.
        actAt = -1; // nothing to chute
        changed();
        return true;
    }

    private void start(ServerLevel level, int kind, int extra, List<Vec3> pts, int dur, long now) {
        taskKind = kind;
        taskExtra = extra;
        taskStart = readyAt(level, now);
        taskDur = dur;
        taskSeed = level.random.nextLong();
        targets.clear();
        targets.addAll(pts);
        lastReason = now; // the task keeps the arm awake through its tail
    }

    public ArmRig.Script script() {
        float[] pts = new float[targets.size() * 3];
        for (int i = 0; i < targets.size(); i++) toLocal(targets.get(i), pts, i * 3);
        return ArmRig.build(taskKind, taskExtra, pts, null, taskDur, taskSeed);
    }

    private static float eventTime(ArmRig.Script s, int kind, float fallback) {
        int n = s.events();
        float[] t = new float[n];
        int[] k = new int[n];
        float[] p = new float[n * 3];
        s.events(t, k, p);
        float last = -1f;
        for (int i = 0; i < n; i++) {
            if (k[i] == kind) {
                last = t[i];
                if (kind == 6) return t[i]; // kind 6: the first occurrence, not the last
            }
        }
        // For kinds other than 6 the last matching event wins. With no match, the fallback is that
        // fraction of the duration; for example, 0.8 of 40 ticks is 32.
        return last >= 0 ? last : s.duration * fallback;
    }

    // --- pit-crew repair-bots --------------------------------------------

    /** (dimension, gantry, slot, part) -> expiry tick: one arm per repair at a time. */
    private static final Map<String, Long> CLAIMS = new HashMap<>();

    /**
     * Two repairs conflict only if dimension, gantry core, slot and part all match.
     */
    private static String claimKey(ServerLevel level, BlockPos g, int slot, int part) {
        return level.dimension().location() + "|" + g.asLong() + "|" + slot + "|" + part;
    }

    private void release(ServerLevel level) {
        if (taskKind == 14 && taskGantry != null)
            CLAIMS.remove(claimKey(level, taskGantry, repairSlot, repairPart));
    }

    /** Start a repair of ONE worn, unclaimed part reported by the host gantry. */
    private void pitStop(ServerLevel level, long now) {
        if (taskKind != 0 || hostPos == null || !ArmResearch.pitStop(level.getServer(), owner)) return;
        SuitAssemblyGantryBlockEntity g = GantryApi.at(level, hostPos);
        if (g == null || GantryApi.busy(g)) return;
        // Expired claims are pruned first, so a claim left by an arm that stopped mid-repair stops
        // blocking the part.
        CLAIMS.values().removeIf(until -> until < now);
        for (GantryApi.Damaged d : GantryApi.damaged(g)) {
            if (d.destroyed()) continue; // destroyed parts are not repaired by the arm
            String key = claimKey(level, hostPos, d.slot(), d.part());
            if (CLAIMS.containsKey(key)) continue; // another arm is already tending this part
            // Step 0 maps to extra 2, step 2 to extra 1, and any other step to 0.
            int extra = d.step() == 0 ? 2 : d.step() == 2 ? 1 : 0;
            // Duration is 1.5 times the gantry's pit-stop time plus 16, at least 28. For example,
            // 20 ticks gives 16 + 30 = 46; 4 ticks gives 22, raised to 28.
            int dur = Math.max(28, 16 + GantryApi.pitStopTicks(d.damage()) * 3 / 2);
            repairSlot = d.slot();
            repairPart = d.part();
            taskGantry = hostPos; // the destination travels with the task
            start(level, 14, extra, List.of(d.at()), dur, now);
            // The claim outlives the task by 20 ticks, so it lapses on its own if release() is
            // never reached.
            CLAIMS.put(key, taskStart + dur + 20);
            // The repair lands at 55% of the task for extra 2, otherwise at 62%. For example, dur
            // 46 with extra 2 gives taskStart + 25.
            actAt = taskStart + Math.round(dur * (extra == 2 ? 0.55f : 0.62f));
            changed();
            return;
        }
    }

    // --- gantry linking + interaction ------------------------------------

    public SuitAssemblyGantryBlockEntity linkedGantry(ServerLevel level) {
        SuitAssemblyGantryBlockEntity g = link == null ? null : GantryApi.at(level, link);
        if (g != null) return g;
        BlockPos from = hostPos != null ? hostPos : getBlockPos();
        return GantryApi.nearest(level, from, 24.0);
    }

    /** Right-click: shift on a bench arm cycles the linked gantry; otherwise reports status. */
    void use(Player player) {
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer sp)) return;
        if (hostKind < 0) resolveHost(server, getBlockState());
        // Interacting counts as a reason to stay awake, like a nearby player.
        lastReason = server.getGameTime();
        server.playSound(null, getBlockPos(), ArmRegistry.CHIRP.get(), SoundSource.BLOCKS,
                0.8F, 0.95F + server.random.nextFloat() * 0.15F);
        if (player.isShiftKeyDown() && hostKind == 1) {
            List<SuitAssemblyGantryBlockEntity> all = FabGantries.all(server, hostPos, 24.0);
            if (all.isEmpty()) {
                sp.displayClientMessage(Component.translatable("message.melmelix.workshop_arm.no_gantry")
                        .withStyle(ChatFormatting.YELLOW), true);
                return;
            }
            // Advance one gantry past the current link (or start at the first).
            int at = -1;
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).getBlockPos().equals(link)) at = i;
            }
            link = all.get((at + 1) % all.size()).getBlockPos().immutable();
            // Every arm the bench lists receives the same link, so deliveries from any of them
            // reach one gantry.
            for (BlockPos other : BenchArms.arms(server, hostPos)) { // all arms of the bench share the link
                if (server.getBlockEntity(other) instanceof WorkshopArmBlockEntity o && o != this) {
                    o.link = link;
                    o.changed();
                }
            }
            changed();
            sp.displayClientMessage(Component.translatable("message.melmelix.workshop_arm.linked",
                    link.getX(), link.getY(), link.getZ()).withStyle(ChatFormatting.AQUA), true);
            return;
        }
        MutableComponent st = status(server);
        if (st != null) sp.displayClientMessage(st, true);
    }

    private MutableComponent status(ServerLevel level) {
        return switch (hostKind()) {
            case 2 -> ArmResearch.pitStop(level.getServer(), owner)
                    ? Component.translatable("message.melmelix.workshop_arm.pit_crew").withStyle(ChatFormatting.AQUA)
                    : Component.translatable("message.melmelix.workshop_arm.pit_locked").withStyle(ChatFormatting.YELLOW);
            case 1 -> null; // bench arms report no status
            default -> Component.translatable("message.melmelix.workshop_arm.no_host").withStyle(ChatFormatting.YELLOW);
        };
    }

    /** Drop anything held or pending and release any repair claim. */
    void dropCarried() {
        if (!(level instanceof ServerLevel server)) return;
        if (!carry.isEmpty()) {
            Block.popResource(server, getBlockPos(), carry);
            carry = ItemStack.EMPTY;
        }
        if (!pending.isEmpty()) {
            Block.popResource(server, getBlockPos(), pending);
            pending = ItemStack.EMPTY;
        }
        if (actAt >= 0) release(server);
    }

    // --- client ----------------------------------------------------------

    /** Client-side effect hook called on each client tick; null unless installed. */
    public static Consumer<WorkshopArmBlockEntity> fx;

    public static void clientTick(Level level, BlockPos pos, BlockState state, WorkshopArmBlockEntity be) {
        if (fx != null) fx.accept(be);
    }

    // --- net + persistence -----------------------------------------------

    private void changed() {
        setChanged();
        if (level != null) {
            BlockState s = getBlockState();
            // Sends the shared tag to clients, which drives the renderer's task and carry state.
            level.sendBlockUpdated(getBlockPos(), s, s, Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        writeShared(tag, registries);
        // The pending delivery and the repair job are saved to disk but not synced to clients.
        if (!pending.isEmpty()) tag.put("pending", pending.save(registries));
        tag.putLong("actAt", actAt);
        tag.putInt("rSlot", repairSlot);
        tag.putInt("rPart", repairPart);
        if (taskGantry != null) tag.put("taskGantry", NbtUtils.writeBlockPos(taskGantry));
    }

    private void writeShared(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("host", hostKind);
        if (hostPos != null) tag.put("hostPos", NbtUtils.writeBlockPos(hostPos));
        if (link != null) tag.put("link", NbtUtils.writeBlockPos(link));
        if (owner != null) tag.putUUID("owner", owner);
        tag.putBoolean("awake", awake);
        tag.putLong("wake", wakeTick);
        tag.putInt("task", taskKind);
        tag.putInt("extra", taskExtra);
        tag.putLong("start", taskStart);
        tag.putInt("dur", taskDur);
        tag.putLong("seed", taskSeed);
        ListTag pts = new ListTag();
        for (Vec3 v : targets) {
            CompoundTag t = new CompoundTag();
            t.putDouble("x", v.x);
            t.putDouble("y", v.y);
            t.putDouble("z", v.z);
            pts.add(t);
        }
        tag.put("targets", pts);
        if (!carry.isEmpty()) tag.put("carry", carry.save(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A tag without "host" loads as unresolved (-1), so the next server tick resolves the
        // host.
        hostKind = tag.contains("host") ? tag.getInt("host") : -1;
        hostPos = NbtUtils.readBlockPos(tag, "hostPos").orElse(null);
        link = NbtUtils.readBlockPos(tag, "link").orElse(null);
        owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
        awake = tag.getBoolean("awake");
        wakeTick = tag.contains("wake") ? tag.getLong("wake") : -1000;
        taskKind = tag.getInt("task");
        taskExtra = tag.getInt("extra");
        taskStart = tag.getLong("start");
        taskDur = tag.getInt("dur");
        taskSeed = tag.getLong("seed");
        targets.clear();
        ListTag pts = tag.getList("targets", Tag.TAG_COMPOUND);
        for (int i = 0; i < pts.size(); i++) {
            CompoundTag t = pts.getCompound(i);
            targets.add(new Vec3(t.getDouble("x"), t.getDouble("y"), t.getDouble("z")));
        }
        carry = tag.contains("carry") ? ItemStack.parseOptional(registries, tag.getCompound("carry")) : ItemStack.EMPTY;
        // saveAdditional always writes actAt and getUpdateTag never does. A client update
        // therefore leaves pending and the repair job untouched.
        if (tag.contains("actAt")) { // server-only fields; absent in the client update tag
            pending = tag.contains("pending") ? ItemStack.parseOptional(registries, tag.getCompound("pending")) : ItemStack.EMPTY;
            actAt = tag.getLong("actAt");
            repairSlot = tag.getInt("rSlot");
            repairPart = tag.getInt("rPart");
            taskGantry = NbtUtils.readBlockPos(tag, "taskGantry").orElse(null);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        writeShared(tag, registries);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
