package com.melmelix.ironman.accelerator;

import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.ironman.lab.computer.LabComputerRegistry;
import com.melmelix.ironman.lab.supe.SupeFormed;
import com.melmelix.ironman.lab.supe.SupeMachine;
import com.melmelix.ironman.lab.supe.SupeMachines;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The core's memory. Everything players act on — load, turn, take — is kept
 * here and synced to the client for the valve's look.
 *
 * <ol>
 *   <li>ASSEMBLY — copper and the crystal go in, in any order; with both in,
 *       the frame forms.</li>
 *   <li>IDLE — an empty-hand use starts the machine if it is powered; sneaking
 *       shows the vibranium count.</li>
 *   <li>SPIN — charges for {@link #SPIN_TICKS}, then the beam comes on.</li>
 *   <li>BEAM — using the window turns the valve. Held within {@link #SLACK} of
 *       {@link #TARGET}, untouched for {@link #SETTLE} ticks and with the rig
 *       full of vibranium, it locks.</li>
 *   <li>LOCKED — the reaction runs for {@link #LOCK_TICKS}.</li>
 *   <li>READY — the clean core waits at the rig until taken.</li>
 * </ol>
 *
 * Breaking any part reverts the frame and drops what was loaded.
 */
public class AcceleratorBlockEntity extends BlockEntity {
    public static final int ASSEMBLY = 0, IDLE = 1, SPIN = 2, BEAM = 3, LOCKED = 4, READY = 5;

    /** Copper to form the chamber. The crystal is a single shard. */
    public static final int COPPER_NEED = 64;

    /** Vibranium the rig must hold before the valve can be turned forward. */
    public static final int VIBRANIUM_NEED = 4;

    /** ~8s at 20 tps from SPIN to BEAM. */
    public static final int SPIN_TICKS = 160;

    /** Ticks from the lock until the core is READY. */
    public static final int LOCK_TICKS = 300;

    /** Tick within LOCKED at which the core's glow peaks. */
    public static final int PEAK = 200;

    /** The valve position that, held still, locks the chamber. */
    public static final int TARGET = 36;

    /** The valve's hard stop. */
    public static final int VALVE_MAX = 48;

    /** How far from {@link #TARGET} the valve may sit and still lock. */
    public static final int SLACK = 1;

    /** Ticks the valve must rest untouched before it locks. */
    public static final int SETTLE = 10;

    public static final float NOTCH_DEGREES = 15f;

    /** The core's resting glow (0..1) once READY, and where the LOCKED fade ends. */
    public static final float SETTLED = 0.55f;

    /** Distance within which players feel the reaction's shake. */
    private static final double SHAKE_RANGE = 18.0;

    /** Seam to the client animator, run every client tick. A no-op unless set. */
    public static Consumer<AcceleratorBlockEntity> clientHook = be -> {};

    /**
     * Hook for a use on the core or a port. The {@code pos} is the block that
     * was actually used. Unbound ⇒ always false.
     */
    @FunctionalInterface
    public interface PortHook {
        boolean use(AcceleratorBlockEntity core, Player player, BlockPos pos, ItemStack held);
    }

    public static PortHook portHook = (core, player, pos, held) -> false;

    /** While this holds, the valve can't be turned forward and the chamber
     *  won't lock. Unbound ⇒ never holds. */
    public static Predicate<AcceleratorBlockEntity> feedHook = core -> false;

    /** Additional use hooks for the core; starts empty. */
    public static final List<PortHook> useHooks = new CopyOnWriteArrayList<>();

    /** Same as {@link #feedHook}, for gamma feeding. Unbound ⇒ never holds. */
    public static Predicate<AcceleratorBlockEntity> gammaFeedHook = core -> false;

    // --- Gamma infusion bits --------------------------------------------------
    public static final int GAMMA_POISON   = 1;
    public static final int GAMMA_FLESH    = 1 << 1;
    public static final int GAMMA_STRENGTH = 1 << 2;
    public static final int GAMMA_ALL      = GAMMA_POISON | GAMMA_FLESH | GAMMA_STRENGTH;

    /** True while this class is itself setting accelerator blocks; {@link #revert}
     *  bails while it is set, so those block changes don't tear the frame down. */
    static boolean busy;

    // --- synced to the client (drive the valve model's pose and the glow) ---
    private int phase = ASSEMBLY;
    private int copper;
    private int vibranium;
    private int valve;     // valve position, 0..VALVE_MAX
    /** The Gamma infusion bits (see the {@code GAMMA_*} constants). */
    private int gamma;
    private ItemStack crystal = ItemStack.EMPTY;
    private long since;    // game time the current phase began — drives the fade
    private long lastTurn;

    /**
     * The blocks this chamber's solid parts replaced, in
     * {@code solidParts()} order, restored when the frame reverts.
     */
    private final List<BlockState> originals = new ArrayList<>();

    /** The chamber has been reverted — its dead frame must never rebuild. */
    private boolean gone;

    // --- client-only; interpolated toward the real pose every client tick ---
    public float valveShown;
    public float valveShownO;

    public AcceleratorBlockEntity(BlockPos pos, BlockState state) {
        super(AcceleratorRegistry.CORE_BE.get(), pos, state);
    }

    public int phase()       { return phase; }
    public int copper()      { return copper; }
    public int vibranium()   { return vibranium; }
    public boolean hasCrystal() { return !crystal.isEmpty(); }
    public int valve()       { return valve; }

    /** The Gamma infusion bits (0 = none). See the {@code GAMMA_*} constants. */
    public int gamma() { return gamma; }

    /** Set the Gamma bits (masked to {@link #GAMMA_ALL}) and sync them if they changed. */
    public void setGamma(int bits) {
        // Bits outside GAMMA_ALL are dropped, and a sync is sent only when the masked value
        // actually changes.
        int b = bits & GAMMA_ALL;
        if (b != gamma) { gamma = b; sync(); }
    }

    /** Every phase past assembly. */
    public boolean isFormedLook() { return phase != ASSEMBLY; }

    /** SPIN or BEAM. */
    public boolean running() { return phase == SPIN || phase == BEAM; }

    /** True while the beam is on. */
    public boolean beamOn() { return phase == BEAM; }

    /** Ticks since the current phase began, fractional with the partial tick. */
    public float age(float partial) {
        return level == null ? 0f : Math.max(0f, (level.getGameTime() - since) + partial);
    }

    // --- geometry ---

    /** The chamber's facing as a rotation index. Falls back to 0 if the state
     *  lacks the property. */
    public int rot() {
        BlockState s = getBlockState();
        return s.hasProperty(AcceleratorBlock.FACING)
                ? SupeFormed.rotOf(s.getValue(AcceleratorBlock.FACING)) : 0;
    }

    /** This chamber as a pose over the shared descriptor. */
    public SupeFormed formed() {
        return new SupeFormed(AcceleratorRegistry.MACHINE, getBlockPos(), rot());
    }

    // --- client interpolation ---

    /** Valve position in degrees: {@link #TARGET} maps to 90°. */
    public static float bend(float valve) { return 90f * valve / TARGET; }

    /** [0..1] core charge for the current phase — lifts on SPIN, full on BEAM,
     *  and falls away over the last 60 ticks of LOCKED. */
    public static float charge(int phase, float t) {
        return switch (phase) {
            case SPIN   -> Mth.clamp(t / SPIN_TICKS, 0f, 1f);
            case BEAM   -> 1f;
            // The charge fades out between LOCKED ticks 240 and 300; for example, at t=270 it is 1
            // − 30/60 = 0.5.
            case LOCKED -> 1f - Mth.clamp((t - 240f) / 60f, 0f, 1f);
            default     -> 0f;
        };
    }

    /** [0..1] the chamber glow. Climbs through LOCKED to full at {@link #PEAK},
     *  then eases down onto {@link #SETTLED}, which READY holds. */
    public static float coreGlow(int phase, float t) {
        if (phase == READY) return SETTLED;
        if (phase != LOCKED) return 0f;
        if (t < PEAK) {
            float k = t / PEAK;                                  // build to the peak
            // The glow starts at 0.06 and rises along a quadratic; for example, at t=100, k=0.5
            // and the glow is 0.06 + 0.94·0.25 = 0.295.
            return 0.06f + 0.94f * k * k;
        }
        // Over the last 100 ticks the glow goes from 1 down to SETTLED; smoothstep makes it start
        // and end flat, for example t=250 gives k=0.5 and a glow of 0.775.
        float k = Mth.clamp((t - PEAK) / (LOCK_TICKS - PEAK), 0f, 1f);
        k = k * k * (3f - 2f * k);                               // ease down
        return Mth.lerp(k, 1f, SETTLED);
    }

    // =========================================================================
    //  Server side — everything players do to the machine
    // =========================================================================

    /**
     * The core for the core block itself or for any part block of a standing
     * frame, else {@code null}.
     */
    public static AcceleratorBlockEntity of(BlockGetter level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        if (s.getBlock() instanceof AcceleratorBlock
                && level.getBlockEntity(pos) instanceof AcceleratorBlockEntity be) return be;
        return s.getBlock() instanceof AcceleratorPartBlock ? around(level, pos) : null;
    }

    /** Searches nearby cores for a live one whose frame has a solid part at {@code pos}. */
    static AcceleratorBlockEntity around(BlockGetter level, BlockPos pos) {
        // The search covers a 15×15 area on the used block's own layer and the one below it; a
        // core further away, or above the block, is not found.
        int r = 7;
        for (int dy = -1; dy <= 0; dy++)
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos o = pos.offset(dx, dy, dz);
                    if (level.getBlockState(o).getBlock() instanceof AcceleratorBlock
                            && level.getBlockEntity(o) instanceof AcceleratorBlockEntity be
                            && !be.gone) {
                        SupeMachine.Part p = SupeMachines.partAt(be.formed(), pos);
                        // Air slots of the machine are not counted, so a part block sitting where
                        // this frame has air cannot claim it.
                        if (p != null && !p.air()) return be;
                    }
                }
        return null;
    }

    /** Which part of the chamber {@code pos} is: the window, the valve rig, or
     *  the rest of the ring. {@link #use} gates its interactions on this. */
    public Role role(BlockPos pos) {
        BlockPos l = formed().local(pos);
        if (l.equals(AcceleratorMachine.WINDOW))   return Role.WINDOW;
        if (l.equals(AcceleratorMachine.RIG_FOOT) || l.equals(AcceleratorMachine.RIG_TOP)) return Role.RIG;
        return Role.RING;
    }

    /** Which part of the chamber a use landed on. Each gates its own interactions. */
    public enum Role { WINDOW, RIG, RING }

    /**
     * Lay the frame: the origin becomes the core, every other solid part a part
     * block, and the replaced blocks are stored on the core for a later revert.
     */
    static void assemble(ServerLevel level, SupeFormed f, ServerPlayer player) {
        // Preserve whatever stood in each slot so a revert restores it.
        List<BlockState> was = new ArrayList<>();
        // The old states are read before anything is placed; the index in this list matches
        // solidParts(), and revert and originalAt rely on that pairing.
        for (SupeMachine.Part p : f.machine().solidParts()) was.add(level.getBlockState(f.at(p)));
        // Set before any block changes so that replacing the old blocks with core and part blocks
        // does not fire revert on a frame that is still being laid.
        busy = true;
        try {
            List<SupeMachine.Part> parts = f.machine().solidParts();
            for (int i = 0; i < parts.size(); i++) {
                SupeMachine.Part p = parts.get(i);
                BlockPos at = f.at(p);
                if (p.x() == 0 && p.y() == 0 && p.z() == 0)
                    level.setBlock(at, AcceleratorRegistry.CORE.get().defaultBlockState()
                            .setValue(AcceleratorBlock.FACING, f.facing()), 3);
                else
                    level.setBlock(at, AcceleratorRegistry.PART.get().defaultBlockState()
                            .setValue(AcceleratorPartBlock.KIND,
                                    AcceleratorPartBlock.kindOf(was.get(i))), 3);
            }
        } finally { busy = false; }
        // The core block entity only exists once the setBlock above has placed the core, so
        // originals can only be stored here, after the loop.
        if (level.getBlockEntity(f.origin()) instanceof AcceleratorBlockEntity be) {
            be.originals.clear();
            be.originals.addAll(was);
            be.phase = ASSEMBLY;
            be.since = level.getGameTime();
            be.sync();
        }
        BlockPos mid = f.origin().above();
        level.playSound(null, mid, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.7f, 0.8f);
        level.playSound(null, mid, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.0f, 1.2f);
        for (SupeMachine.Part p : f.machine().solidParts()) {
            BlockPos at = f.at(p);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, 2, 0.35, 0.35, 0.35, 0.03);
        }
        if (player != null) {
            player.sendSystemMessage(Component.translatable("message.melmelix.accelerator.frame")
                    .withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.translatable("message.melmelix.accelerator.supply_hint",
                    COPPER_NEED, VIBRANIUM_NEED).withStyle(ChatFormatting.GRAY));
        }
    }

    /** Set the FORMED flag on every part block of the frame that has it. */
    private void setFormedLook(boolean on) {
        if (!(level instanceof ServerLevel server)) return;
        SupeFormed f = formed();
        // The busy flag only holds for the setBlock calls inside this method, and the finally
        // block clears it even if one of them throws, so a later genuine break can still revert.
        busy = true;              // these setBlock()s must not trigger a revert
        try {
            for (SupeMachine.Part p : f.machine().solidParts()) {
                BlockPos at = f.at(p);
                BlockState s = server.getBlockState(at);
                if (s.hasProperty(AcceleratorPartBlock.FORMED)
                        && s.getValue(AcceleratorPartBlock.FORMED) != on)
                    server.setBlock(at, s.setValue(AcceleratorPartBlock.FORMED, on), 3);
            }
        } finally { busy = false; }
    }

    /** Copper and crystal are in: show the formed look and go IDLE. */
    private void form(ServerPlayer player) {
        if (!(level instanceof ServerLevel server)) return;
        setFormedLook(true);
        setPhase(IDLE);
        Vec3 c = formed().point(0, 1.5, 0);
        server.playSound(null, c.x, c.y, c.z, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1.0f, 0.6f);
        server.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.8f, 1.3f);
        SupeFormed f = formed();
        for (SupeMachine.Part p : f.machine().solidParts()) {
            BlockPos at = f.at(p);
            server.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, 3, 0.35, 0.35, 0.35, 0.04);
        }
        if (player != null) {
            player.sendSystemMessage(Component.translatable("message.melmelix.accelerator.formed")
                    .withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.translatable("message.melmelix.accelerator.how")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    /** What stood at {@code pos} before the frame — the stored block, or the
     *  machine's ghost block if none was stored; null if {@code pos} isn't a
     *  solid part of this frame. */
    BlockState originalAt(BlockPos pos) {
        SupeFormed f = formed();
        List<SupeMachine.Part> parts = f.machine().solidParts();
        // Only the first part found at pos is used; the stored original is returned if there is
        // one, otherwise the machine's ghost block.
        for (int i = 0; i < parts.size(); i++)
            if (f.at(parts.get(i)).equals(pos))
                return i < originals.size() ? originals.get(i) : SupeMachines.ghost(f, parts.get(i));
        return null;
    }

    /**
     * A frame part at {@code broken} was destroyed: drop the loaded copper,
     * vibranium, crystal, a finished core and the gamma items, and restore every
     * other part to what stood there before. Ignored while {@link #busy}, once
     * gone, or during a Mirage swap or on a Mirage block.
     */
    void revert(BlockPos broken) {
        // This guard comes first so that nested reverts, a second break of the same frame and
        // Mirage swaps all leave the frame standing and drop nothing.
        if (!(level instanceof ServerLevel server) || busy || gone || Mirage.swapping()) return;
        if (Mirage.isMirageBlock(server, getBlockPos())) return;
        // Set before anything drops, so that around and serverTick no longer treat this core as
        // live while its blocks are restored.
        gone = true;
        SupeFormed f = formed();
        Vec3 c = f.point(0, 1.6, 0);
        BlockPos drop = getBlockPos().above(2);
        List<ItemStack> out = new ArrayList<>();
        // Counts are split into stacks no larger than the item's maximum; for example, 64 copper
        // with a maximum stack of 64 gives one stack.
        stacks(out, Items.COPPER_INGOT, copper);
        stacks(out, LabComputerRegistry.VIBRANIUM_INGOT.get(), vibranium);
        if (!crystal.isEmpty()) out.add(crystal.copy());
        // A finished core not yet taken drops too.
        if (phase == READY) out.add(new ItemStack(AcceleratorRegistry.CLEAN_CORE.get()));
        out.addAll(gammaDrops(gamma));
        gamma = 0;
        // The counters are zeroed before the items pop, so a revert can never hand the same items
        // out twice.
        vibranium = 0; copper = 0; crystal = ItemStack.EMPTY; phase = ASSEMBLY;
        for (ItemStack s : out) Block.popResource(server, drop, s);
        busy = true;  // the restoring setBlock()s must not re-enter revert
        try {
            List<SupeMachine.Part> parts = f.machine().solidParts();
            BlockPos origin = getBlockPos();
            for (int i = 0; i < parts.size(); i++) {
                BlockPos at = f.at(parts.get(i));
                // The broken block is already gone and the origin is handled below, so both are
                // skipped here.
                if (at.equals(broken) || at.equals(origin)) continue;
                BlockState now = server.getBlockState(at);
                // A slot that no longer holds a part block was changed by something else, so it is
                // left as it is.
                if (!(now.getBlock() instanceof AcceleratorPartBlock)) continue;
                // When fewer originals were stored than there are parts, the machine's ghost block
                // fills the slots without an entry.
                server.setBlock(at, i < originals.size() ? originals.get(i)
                        : SupeMachines.ghost(f, parts.get(i)), 3);
            }
            // The core block itself: restore what stood there, or deepslate.
            if (!origin.equals(broken) && server.getBlockState(origin).getBlock() instanceof AcceleratorBlock) {
                BlockState was = originalAt(origin);
                // If no original is found for the origin, deepslate is placed instead.
                server.setBlock(origin, was != null ? was : Blocks.DEEPSLATE.defaultBlockState(), 3);
            }
            server.playSound(null, c.x, c.y, c.z, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1.0f, 0.5f);
            server.sendParticles(ParticleTypes.POOF, c.x, c.y, c.z, 12, 0.8, 0.5, 0.8, 0.02);
        } finally { busy = false; }
        SupeMachines.forget(server, f);
    }

    /** The items a gamma infusion returns as: a Poison potion, rotten flesh and
     *  a Strength potion, one per set bit. Empty when {@code bits==0}. */
    public static List<ItemStack> gammaDrops(int bits) {
        List<ItemStack> out = new ArrayList<>();
        if ((bits & GAMMA_POISON)   != 0) out.add(PotionContents.createItemStack(Items.POTION, Potions.POISON));
        if ((bits & GAMMA_FLESH)    != 0) out.add(new ItemStack(Items.ROTTEN_FLESH));
        if ((bits & GAMMA_STRENGTH) != 0) out.add(PotionContents.createItemStack(Items.POTION, Potions.STRENGTH));
        return out;
    }

    /** Pack {@code n} items of {@code item} into full stacks, appending to {@code out}. */
    private static void stacks(List<ItemStack> out, Item item, int n) {
        while (n > 0) {
            int k = Math.min(n, item.getDefaultMaxStackSize());
            out.add(new ItemStack(item, k));
            n -= k;
        }
    }

    /** Right-click. Each component responds only to its own items, at the right
     *  place, in the right phase. Returns whether the use was handled. */
    public boolean use(Player player, ItemStack stack, BlockPos pos) {
        ServerPlayer sp = player instanceof ServerPlayer s && level instanceof ServerLevel ? s : null;
        Role role = role(pos);
        boolean sneak = player.isSecondaryUseActive();

        // --- collect the finished core at the rig ---
        if (phase == READY && role == Role.RIG) {
            if (sp != null) take(sp);
            return true;
        }

        // --- copper: assembly only; sneak pours all that's still needed ---
        if (stack.is(Items.COPPER_INGOT)) {
            if (phase != ASSEMBLY) return false;
            if (sp != null) {
                if (copper >= COPPER_NEED)
                    bar(sp, "message.melmelix.accelerator.copper_full", ChatFormatting.GRAY);
                else { int n = take(sp, stack, sneak ? (COPPER_NEED - copper) : 1);
                       copper += n;
                       sound(SoundEvents.COPPER_PLACE, 0.8f, 0.9f + 0.3f * copper / COPPER_NEED, pos);
                       bar(sp, Component.translatable("message.melmelix.accelerator.copper", copper, COPPER_NEED));
                       supplied(sp); }
            }
            return true;
        }

        // --- crystal: only at the window, only during assembly ---
        if (stack.is(Items.AMETHYST_SHARD)) {
            if (phase != ASSEMBLY) return false;
            if (sp != null) {
                if (!crystal.isEmpty())
                    bar(sp, "message.melmelix.accelerator.crystal_full", ChatFormatting.GRAY);
                else if (role != Role.WINDOW)
                    bar(sp, "message.melmelix.accelerator.crystal_where", ChatFormatting.GOLD);
                else { crystal = stack.copyWithCount(1); take(sp, stack, 1);
                       sound(SoundEvents.AMETHYST_BLOCK_PLACE, 1.0f, 1.2f, pos);
                       sound(SoundEvents.AMETHYST_BLOCK_CHIME, 1.0f, 1.0f, pos);
                       bar(sp, "message.melmelix.accelerator.crystal", ChatFormatting.AQUA);
                       supplied(sp); }
            }
            return true;
        }

        // --- vibranium: only at the rig, refused while LOCKED or READY.
        //     A tap = one; sneak = all that's still needed. ---
        if (stack.is(LabComputerRegistry.VIBRANIUM_INGOT.get())) {
            // LOCKED and READY refuse vibranium anywhere on the frame, before the role is checked.
            if (sp != null && (phase == LOCKED || phase == READY)) {
                bar(sp, "message.melmelix.accelerator.busy", ChatFormatting.GRAY);
                return true;
            }
            // On the client the use is reported as handled without changing any state; the server
            // decides the outcome.
            if (sp == null) return true;
            if (vibranium >= VIBRANIUM_NEED) {
                bar(sp, "message.melmelix.accelerator.vibranium_full", ChatFormatting.GRAY);
            } else if (role != Role.RIG) {
                bar(sp, "message.melmelix.accelerator.vibranium_where", ChatFormatting.GOLD);
            } else {
                int n = take(sp, stack, sneak ? (VIBRANIUM_NEED - vibranium) : 1);
                vibranium += n;
                sound(SoundEvents.NETHERITE_BLOCK_PLACE, 1.0f, 1.1f, pos);
                bar(sp, Component.translatable("message.melmelix.accelerator.vibranium", vibranium, VIBRANIUM_NEED));
                // During assembly a supply may complete the frame, so it goes through supplied; in
                // later phases it only needs a client sync.
                if (phase == ASSEMBLY) supplied(sp); else sync();
            }
            return true;
        }

        // --- everything else refuses to touch the machine ---
        if (!stack.isEmpty()) return false;

        // --- empty hand: drive the machine ---
        if (sp == null) return true;
        switch (phase) {
            case ASSEMBLY -> bar(sp, Component.translatable("message.melmelix.accelerator.needs",
                    copper, COPPER_NEED, crystal.isEmpty() ? 0 : 1, vibranium, VIBRANIUM_NEED));
            case IDLE -> {
                if (sneak) bar(sp, Component.translatable("message.melmelix.accelerator.idle", vibranium, VIBRANIUM_NEED));
                else start(sp);
            }
            case SPIN -> {
                if (sneak) shutdown(sp, "message.melmelix.accelerator.off");
                else bar(sp, Component.translatable("message.melmelix.accelerator.spinning",
                        (int) (100 * charge(phase, age(0)))));
            }
            case BEAM -> {
                if (role == Role.WINDOW) turn(sp, sneak ? -1 : 1);   // drive the valve, sneak turns it back
                else if (sneak) shutdown(sp, "message.melmelix.accelerator.off");
                else bar(sp, "message.melmelix.accelerator.valve_hint", ChatFormatting.AQUA);
            }
            case LOCKED -> bar(sp, "message.melmelix.accelerator.locked_busy", ChatFormatting.AQUA);
            default -> bar(sp, "message.melmelix.accelerator.take_hint", ChatFormatting.AQUA);
        }
        return true;
    }

    /** Spend up to {@code n} from the held stack (free in creative), swing the
     *  player's arm, and return the number actually poured. */
    private static int take(ServerPlayer player, ItemStack stack, int n) {
        // In creative mode the whole amount n counts as poured even if the stack holds less, and
        // the held stack is not shrunk.
        int k = Math.min(n, stack.getCount());
        if (!player.getAbilities().instabuild) stack.shrink(k); else k = n;
        player.swing(InteractionHand.MAIN_HAND);
        // Clamps at zero so a negative n never lowers a counter.
        return Math.max(0, k);
    }

    /** Called after any supply during assembly: if copper and crystal are both in, form the frame. */
    private void supplied(ServerPlayer player) {
        if (copper >= COPPER_NEED && !crystal.isEmpty()) {
            // The frame forms right away from the use; tickServer's once-a-second check covers the
            // case where this did not happen.
            form(player);
        } else {
            sync();
        }
    }

    /** IDLE → SPIN, if the machine is powered; otherwise tell the player. */
    void start(ServerPlayer player) {
        if (phase != IDLE || !(level instanceof ServerLevel server)) return;
        // Only the start needs power at once; after that, power is checked once a second by
        // tickServer.
        if (!SupeMachines.powered(server, getBlockPos())) {
            bar(player, "message.melmelix.accelerator.no_power", ChatFormatting.RED);
            return;
        }
        // The valve restarts at 0 on every start, so the player must turn it up to TARGET again.
        valve = 0;
        setPhase(SPIN);
        Vec3 w = formed().point(0, 1.5, -6);
        server.playSound(null, w.x, w.y, w.z, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.0f, 0.7f);
        server.playSound(null, w.x, w.y, w.z, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.6f, 0.6f);
        bar(player, "message.melmelix.accelerator.on", ChatFormatting.AQUA);
    }

    /** Back to IDLE with the valve reset. The message goes to {@code player},
     *  or, if there is none, to every player within 32 blocks. */
    private void shutdown(ServerPlayer player, String key) {
        if (!(level instanceof ServerLevel server)) return;
        valve = 0;
        setPhase(IDLE);
        Vec3 c = formed().point(0, 1.5, 0);
        server.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 1.0f, 0.7f);
        Component line = Component.translatable(key).withStyle(ChatFormatting.GOLD);
        if (player != null) bar(player, line);
        else for (ServerPlayer p : server.players())
            if (p.distanceToSqr(c) < 32 * 32) bar(p, line);
    }

    /** Turn the valve one step ({@code dir} -1/+1). Forward turns are refused
     *  while a feed hook holds or before the rig holds its vibranium. */
    private void turn(ServerPlayer player, int dir) {
        // The new position is clamped before the checks so that a turn at 0 or VALVE_MAX becomes
        // the "stop" case below rather than going out of range.
        int v = Mth.clamp(valve + dir, 0, VALVE_MAX);
        if (level == null) return;
        // Only forward turns are blocked by the feed hooks and by missing vibranium; turning back
        // is always allowed.
        if (dir > 0 && (feedHook.test(this) || gammaFeedHook.test(this))) {
            sound(SoundEvents.IRON_TRAPDOOR_CLOSE, 0.4f, 0.6f, null);
            bar(player, "message.melmelix.accelerator.valve_feeding", ChatFormatting.GOLD);
            return;
        }
        if (dir > 0 && vibranium < VIBRANIUM_NEED) {
            sound(SoundEvents.IRON_TRAPDOOR_CLOSE, 0.4f, 0.6f, null);
            bar(player, Component.translatable("message.melmelix.accelerator.valve_vibranium",
                    vibranium, VIBRANIUM_NEED).withStyle(ChatFormatting.GOLD));
            return;
        }
        // Any accepted turn, including one that hits the stop, restarts the SETTLE countdown that
        // lock waits on.
        lastTurn = level.getGameTime();
        if (v == valve) { // at the stop (or at zero)
            sound(SoundEvents.IRON_TRAPDOOR_CLOSE, 0.4f, 0.6f, null);
            bar(player, "message.melmelix.accelerator.valve_stop", ChatFormatting.GRAY);
            return;
        }
        valve = v;
        sync();
        Vec3 w = formed().point(0, 2.2, -6);
        // The click pitch follows valve % 6, so it repeats every six steps: 0.55 at step 0 up to
        // 0.65 at step 5.
        level.playSound(null, w.x, w.y, w.z, SoundEvents.TRIPWIRE_CLICK_ON, SoundSource.BLOCKS, 0.7f, 0.55f + 0.02f * (valve % 6));
        level.playSound(null, w.x, w.y, w.z, SoundEvents.CHAIN_STEP, SoundSource.BLOCKS, 0.35f, 0.7f);
        player.swing(InteractionHand.MAIN_HAND);
        bar(player, Component.translatable("message.melmelix.accelerator.valve", Math.round(bend(valve))));
    }

    /** READY → IDLE: the clean core goes to the player (dropped if the
     *  inventory is full). */
    private void take(ServerPlayer player) {
        if (phase != READY || !(level instanceof ServerLevel server)) return;
        ItemStack core = new ItemStack(AcceleratorRegistry.CLEAN_CORE.get());
        // If the inventory is full, the core is dropped at the player's feet and is never lost.
        if (!player.getInventory().add(core)) player.drop(core, false);
        setPhase(IDLE);
        Vec3 c = formed().point(0, 1.45, 0);
        server.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.0f, 1.5f);
        server.playSound(null, c.x, c.y, c.z, SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.6f, 1.0f);
        player.sendSystemMessage(Component.translatable("message.melmelix.accelerator.taken")
                .withStyle(ChatFormatting.AQUA));
    }

    private void setPhase(int p) {
        phase = p;
        since = level == null ? 0 : level.getGameTime();
        sync();
        // The light is refreshed here so that it follows each phase, for example going to 10 on
        // READY.
        updateLight();     // a phase change always re-lights the core
    }

    // =========================================================================
    //  Ticking
    // =========================================================================

    public static void serverTick(Level level, BlockPos pos, BlockState state, AcceleratorBlockEntity be) {
        if (!(level instanceof ServerLevel server)) return;
        // A reverted core, or one standing as a Mirage block, is frozen and never advances.
        if (be.gone || Mirage.isMirageBlock(server, pos)) return;   // reverted, or a Mirage block — no tick
        be.tickServer(server);
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, AcceleratorBlockEntity be) {
        // Ease the shown valve toward its real position: fast while running,
        // slowly in IDLE and READY.
        be.valveShownO = be.valveShown;
        float want = be.phase == LOCKED ? TARGET : be.valve;   // locked shows the target
        // The shown valve closes this fraction of the gap each tick: 45% while running and 7% in
        // IDLE and READY, so the reset to 0 eases back slowly.
        float k = (be.phase == READY || be.phase == IDLE) ? 0.07f : 0.45f;
        be.valveShown += (want - be.valveShown) * k;
        AcceleratorBlockEntity.clientHook.accept(be);
    }

    private void tickServer(ServerLevel server) {
        long now = server.getGameTime();
        // Elapsed ticks in the current phase, truncated to int; SPIN compares it with SPIN_TICKS
        // and LOCKED with LOCK_TICKS and PEAK, so a phase change resets it to 0 through since.
        int t = (int) (now - since);
        // Power loss and the ASSEMBLY re-check run only on ticks whose game time is a multiple of
        // 20, so a lost supply can go unnoticed for up to 19 ticks.
        boolean check = (now % 20L) == 0;   // once-a-second checks

        switch (phase) {
            case ASSEMBLY -> {
                if (check && copper >= COPPER_NEED && !crystal.isEmpty()) form(null);
            }
            case SPIN -> {
                if (check && !SupeMachines.powered(server, getBlockPos())) {
                    shutdown(null, "message.melmelix.accelerator.power_lost");
                    return;
                }
                if (t >= SPIN_TICKS) {
                    setPhase(BEAM);
                    Vec3 w = formed().point(0, 1.5, -6);
                    server.playSound(null, w.x, w.y, w.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 1.0f, 1.4f);
                    server.playSound(null, w.x, w.y, w.z, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.BLOCKS, 0.6f, 1.6f);
                    say(server, "message.melmelix.accelerator.beam");
                }
            }
            case BEAM -> {
                if (check && !SupeMachines.powered(server, getBlockPos())) {
                    shutdown(null, "message.melmelix.accelerator.power_lost");
                    return;
                }
                // Lock once the valve rests near the target, untouched for SETTLE
                // ticks, with the rig full and no feed hook holding.
                if (Math.abs(valve - TARGET) <= SLACK && (now - lastTurn) >= SETTLE
                        && vibranium >= VIBRANIUM_NEED && !feedHook.test(this) && !gammaFeedHook.test(this))
                    lock(server);
            }
            case LOCKED -> {
                if (check && !SupeMachines.powered(server, getBlockPos())) {
                    shutdown(null, "message.melmelix.accelerator.power_lost");
                    return;
                }
                react(server, t);
                // The reaction runs from lock to READY for 300 ticks, and the vibranium is
                // consumed only once it finishes.
                if (t >= LOCK_TICKS) {
                    // A power shutdown before this point keeps the vibranium loaded.
                    vibranium = 0;     // spent by the run
                    valve = 0;
                    setPhase(READY);
                    Vec3 c = formed().point(0, 1.45, 0);
                    server.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1.2f, 0.9f);
                    server.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 0.6f, 1.4f);
                    say(server, "message.melmelix.accelerator.done");
                }
            }
            default -> {}
        }
    }

    /** The valve has settled on the target: snap it there and start the reaction. */
    private void lock(ServerLevel server) {
        valve = TARGET;
        setPhase(LOCKED);
        Vec3 w = formed().point(0, 1.8, -6);
        server.playSound(null, w.x, w.y, w.z, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.5f, 0.55f);
        server.playSound(null, w.x, w.y, w.z, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1f, 0.5f);
        Vec3 c = formed().point(0, 1.45, 0);
        server.playSound(null, c.x, c.y, c.z, SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, SoundSource.BLOCKS, 1f, 1.2f);
        say(server, "message.melmelix.accelerator.locked");
    }

    /**
     * One tick of the LOCKED reaction: the light follows the glow, nearby
     * players' screens shake harder as it builds and ease off after the peak,
     * sparks fly until the peak, and the peak itself goes off with a bang.
     */
    private void react(ServerLevel server, int t) {
        float g = coreGlow(LOCKED, t);
        // The light is refreshed only every 5 ticks, to limit block updates during the fade.
        if ((t % 5) == 0) updateLight();
        Vec3 c = formed().point(0, 1.45, 0);

        if (t % 10 == 0 && t < 240) {
            // Before PEAK the shake follows the glow; after it, the shake falls linearly to 0 at
            // t=240, which is where the t<240 guard stops shaking.
            float rise = t < PEAK ? g : 1f - (t - PEAK) / 40f;
            for (ServerPlayer p : server.players()) {
                double d = p.position().distanceTo(c);
                if (d < SHAKE_RANGE) {
                    // The shake is weaker with distance: full at the core and 0 at SHAKE_RANGE;
                    // for example, a player 9 blocks away gets half.
                    float k = (float) (1.0 - d / SHAKE_RANGE);
                    ScreenFx.shake(p, 14, (0.03f + 0.32f * rise * rise) * k);
                }
            }
        }
        if (t < PEAK && t % 4 == 0) {
            // More and faster sparks fly as the glow builds, from 1 particle up to 5 near the
            // peak.
            server.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 1 + (int) (4f * g), 0.4, 0.4, 0.4,
                    0.05 + 0.1 * g);
        }
        // This equality fires only once, because t counts up one tick at a time from the lock.
        if (t == PEAK) {
            server.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 0.5f, 1.6f);
            server.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1.5f, 1.6f);
        }
    }

    /** Push the current phase's glow onto the core's GLOW light level: 5 while
     *  SPIN/BEAM, 10 when READY, otherwise the glow scaled to 0..15. Server only. */
    private void updateLight() {
        if (level == null || level.isClientSide) return;
        float g = coreGlow(phase, age(0));
        // SPIN and BEAM hold a fixed light of 5, since coreGlow returns 0 outside LOCKED and
        // READY.
        int want = (phase == BEAM || phase == SPIN) ? 5 : Math.round(15 * g);
        if (phase == READY) want = 10;
        BlockState s = getBlockState();
        if (s.hasProperty(AcceleratorBlock.GLOW)
                && s.getValue(AcceleratorBlock.GLOW) != want) {
            busy = true;              // a light change must not trigger a revert
            try {
                // Only the clients are updated, without neighbour updates, and busy keeps this
                // state change from being read as the frame breaking.
                level.setBlock(getBlockPos(), s.setValue(AcceleratorBlock.GLOW, Mth.clamp(want, 0, 15)), Block.UPDATE_CLIENTS);
            } finally { busy = false; }
        }
    }

    /** Play a sound at {@code at}'s centre if given, else from the formed
     *  frame. Server only. */
    private void sound(SoundEvent sound, float volume, float pitch, BlockPos at) {
        if (level == null || level.isClientSide) return;
        Vec3 c = at != null ? Vec3.atCenterOf(at) : formed().point(0, 1.5, 0);
        level.playSound(null, c.x, c.y, c.z, sound, SoundSource.BLOCKS, volume, pitch);
    }

    private static void bar(ServerPlayer player, String key, ChatFormatting style) {
        player.displayClientMessage(Component.translatable(key).withStyle(style), true);
    }

    /** Action-bar line; a line without its own colour shows in aqua. */
    private static void bar(ServerPlayer player, Component line) {
        // An explicit colour on the line is kept; only lines without one become aqua.
        player.displayClientMessage(line.copy().withStyle(s -> s.getColor() == null
                ? s.withColor(ChatFormatting.AQUA) : s), true);
    }

    private void say(ServerLevel server, String key) {
        Vec3 c = formed().point(0, 1.5, 0);
        for (ServerPlayer p : server.players())
            if (p.distanceToSqr(c) < 32 * 32) bar(p, key, ChatFormatting.AQUA);
    }

    public void sync() {
        // This marks the data to be saved and, on the server, pushes the update packet so the
        // client's valve and glow follow.
        setChanged();
        if (level != null && !level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    private void writeState(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("phase", phase);
        tag.putInt("copper", copper);
        tag.putInt("vibranium", vibranium);
        tag.putInt("valve", valve);
        tag.putLong("since", since);
        tag.putInt("gamma", gamma);
        if (!crystal.isEmpty()) tag.put("crystal", crystal.save(registries));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        writeState(tag, registries);
        ListTag was = new ListTag();
        for (BlockState s : originals) was.add(NbtUtils.writeBlockState(s));
        tag.put("originals", was);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Saved values are clamped into their legal ranges so that a damaged or edited save cannot
        // leave the machine in an impossible state.
        phase = Mth.clamp(tag.getInt("phase"), ASSEMBLY, READY);
        copper = Mth.clamp(tag.getInt("copper"), 0, COPPER_NEED);
        vibranium = Mth.clamp(tag.getInt("vibranium"), 0, VIBRANIUM_NEED);
        valve = Mth.clamp(tag.getInt("valve"), 0, VALVE_MAX);
        since = tag.getLong("since");
        gamma = tag.getInt("gamma") & GAMMA_ALL;
        crystal = tag.contains("crystal", Tag.TAG_COMPOUND)
                ? ItemStack.parseOptional(registries, tag.getCompound("crystal")) : ItemStack.EMPTY;
        if (tag.contains("originals", Tag.TAG_LIST)) {
            // Originals are cleared only when the list is present, so a tag without it keeps the
            // current list.
            originals.clear();   // replace, not accumulate
            HolderLookup.RegistryLookup<Block> blocks = registries.lookupOrThrow(Registries.BLOCK);
            for (Tag t : tag.getList("originals", Tag.TAG_COMPOUND))
                originals.add(NbtUtils.readBlockState(blocks, (CompoundTag) t));
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client tag omits originals; only the server needs them to revert.
        CompoundTag tag = new CompoundTag();
        writeState(tag, registries);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is built from getUpdateTag, so the client receives the same fields that
        // handleUpdateTag reads.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Unlike loadAdditional, the counts from the client sync are taken without clamping; only
        // phase and gamma are bounded.
        phase = Mth.clamp(tag.getInt("phase"), ASSEMBLY, READY);
        copper = tag.getInt("copper");
        vibranium = tag.getInt("vibranium");
        valve = tag.getInt("valve");
        since = tag.getLong("since");
        gamma = tag.getInt("gamma") & GAMMA_ALL;
        crystal = tag.contains("crystal", Tag.TAG_COMPOUND)
                ? ItemStack.parseOptional(registries, tag.getCompound("crystal")) : ItemStack.EMPTY;
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket packet,
                             HolderLookup.Provider registries) {
        CompoundTag tag = packet.getTag();
        if (tag != null) handleUpdateTag(tag, registries);
    }
}
