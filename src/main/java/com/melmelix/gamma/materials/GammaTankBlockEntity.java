package com.melmelix.gamma.materials;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Data for one Gamma Tank: the {@linkplain #toward horizontal direction} its
 * nozzle aims (defaults to the opposite of the block's FACING), the telescoping
 * {@linkplain #rise nozzle height} and how far it {@linkplain #reach juts
 * horizontally}, and which Accelerator it is currently lined to ({@link #hose}),
 * if any. Only this live state is persisted.
 */
public class GammaTankBlockEntity
    extends BlockEntity
{

    /** Tallest the telescoping nozzle rises off the drum, in blocks. */
    public static final int MAX_RISE = 12;

    /** Furthest the nozzle juts horizontally, in blocks. */
    public static final double MAX_REACH = 6.0D;

    /** Horizontal direction the nozzle aims; {@code null} = use {@code FACING.opposite()}. */
    private @Nullable Direction toward;
    /** How far up the nozzle extends off the drum, in blocks (1..{@value #MAX_RISE}). */
    private int rise = 3;
    /** How far the nozzle juts horizontally, in blocks (0..{@value #MAX_REACH}). */
    private double reach = 1.0D;
    /** The Accelerator this tank is plumbed into, or {@code null} if untethered. */
    private @Nullable BlockPos hose;
    /** Untethered tubing terminates on a Gamma Laboratory's bay port instead of an Accelerator. */
    private boolean labLine;
    /** Last 3-bit lab fill value; cleared whenever the line is not a lab line. */
    private int labGamma;
    /**
     * Game time at which this tank's tubing became charged, or -1 while not
     * charged. Synced to the client so the tube can draw its charge pulses.
     */
    private long chargeSince = -1L;

    public GammaTankBlockEntity(final BlockPos pos, final BlockState state) {
        super(GammaMaterials.GAMMA_TANK_BE.get(), pos, state);
    }

    /** The direction the nozzle aims horizontally: its explicit heading, else {@code FACING.opposite()}. */
    public Direction toward() {
        if (this.toward != null)
            return this.toward;
        BlockState state = this.getBlockState();
        return state.getBlock() instanceof GammaTankBlock
            ? state.getValue(GammaTankBlock.FACING).getOpposite()
            : Direction.SOUTH;
    }

    /** Nozzle rise off the drum, in blocks (1..{@value #MAX_RISE}, default 3). */
    public int rise() {
        return this.rise;
    }

    /** Horizontal nozzle reach, in blocks (0..{@value #MAX_REACH}, default 1). */
    public double reach() {
        return this.reach;
    }

    /** The Accelerator this tank feeds, or {@code null} while untethered. */
    public @Nullable BlockPos hose() {
        return this.hose;
    }

    /** Whether this line terminates on a Gamma Laboratory bay port (no Accelerator). */
    public boolean labLine() {
        return this.labLine;
    }

    /** Whether a line is pinned either way — an Accelerator hookup or a lab bay port. */
    public boolean hasTubing() {
        return this.hose != null || this.labLine;
    }

    /** Last 3-bit lab fill value. */
    public int labGamma() {
        return this.labGamma;
    }

    /** {@link net.minecraft.world.level.Level#getGameTime()} when charging began, or -1 if not charged. */
    public long chargeSince() {
        return this.chargeSince;
    }

    /** Pins the tank to one Accelerator (or nothing) and a lab flag; {@code null} clears the line. */
    public void setLine(final @Nullable BlockPos accelerator, final boolean lab) {
        // Copied with immutable() so a mutable position passed by the caller cannot later move the
        // stored line.
        this.hose = accelerator == null ? null : accelerator.immutable();
        // A lab line is only recorded when no Accelerator is given, so the two kinds of line never
        // coexist; setLine(pos, true) yields an Accelerator line with labLine false.
        this.labLine = lab && accelerator == null;
        // Any non-lab line discards the lab fill value, keeping labGamma at 0 unless labLine is
        // set.
        if (!this.labLine)
            this.labGamma = 0;
        this.changed();
    }

    public void setLabGamma(final int bits) {
        // Only the low three bits are kept, so the stored value is always 0..7; for example 13
        // (0b1101) is stored as 5.
        this.labGamma = bits & 0b111;
        this.changed();
    }

    public void setChargeSince(final long t) {
        // Unchanged values return early so repeated calls with the same time neither mark the
        // chunk dirty nor resend the block to clients.
        if (this.chargeSince == t)
            return;
        this.chargeSince = t;
        this.changed();
    }

    /**
     * Marks the block entity for saving and, on a live level, pushes a block update so clients
     * receive the new update tag.
     */
    private void changed() {
        this.setChanged();
        if (this.level != null) {
            final BlockState state = this.getBlockState();
            this.level.sendBlockUpdated(this.getBlockPos(), state, state, Block.UPDATE_CLIENTS);
        }
    }

    /** Programs the nozzle's heading and shape (clamped); {@code null} or vertical heading = FACING.opposite(). */
    void route(final @Nullable Direction to, final int up, final double in) {
        // Vertical headings are refused and stored as null, so toward() never returns UP or DOWN.
        this.toward = to == null || to.getAxis().isVertical() ? null : to;
        this.rise = Mth.clamp(up, 1, MAX_RISE);
        this.reach = Mth.clamp(in, 0.0D, MAX_REACH);
        this.setChanged();
        if (this.level != null) {
            final BlockState state = this.getBlockState();
            this.level.sendBlockUpdated(this.getBlockPos(), state, state, Block.UPDATE_CLIENTS);
        }
    }

    // ── Rotating the block ───────────────────────────────────────────────────────

    @Override
    public void setBlockState(final BlockState state) {
        final BlockState old = this.getBlockState();
        super.setBlockState(state);
        // Only a tank-to-tank state change with an explicit heading needs turning; a null heading
        // already follows FACING through toward().
        if (this.toward == null || !(old.getBlock() instanceof GammaTankBlock)
            || !(state.getBlock() instanceof GammaTankBlock))
            return;
        // Rotate the programmed heading by the same quarter-turns FACING did.
        final Direction oldFacing = old.getValue(GammaTankBlock.FACING);
        final Direction newFacing = state.getValue(GammaTankBlock.FACING);
        // Finds the quarter-turn count that maps the old FACING onto the new one and applies it to
        // the heading; e.g. FACING NORTH to EAST is CLOCKWISE_90, turning a WEST heading to NORTH.
        // If FACING is unchanged, NONE matches first and the heading stays.
        for (final Rotation r : Rotation.values()) {
            if (r.rotate(oldFacing) == newFacing) {
                this.toward = r.rotate(this.toward);
                break;
            }
        }
    }

    // ── Persistence ──────────────────────────────────────────────────────────────

    @Override
    protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // A null heading is written as -1; load reads any negative byte back as null.
        tag.putByte("toward", (byte) (this.toward == null ? -1 : this.toward.get3DDataValue()));
        tag.putInt("rise", this.rise);
        tag.putDouble("reach", this.reach);
        // The key is left out when untethered, and load treats its absence as null.
        if (this.hose != null)
            tag.putLong("hose", this.hose.asLong());
        tag.putBoolean("labLine", this.labLine);
        tag.putInt("labGamma", this.labGamma);
        tag.putLong("chargeSince", this.chargeSince);
    }

    @Override
    protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key and a stored -1 both yield null, as do vertical values below.
        final int t = tag.contains("toward") ? tag.getByte("toward") : -1;
        this.toward = t < 0 ? null : Direction.from3DDataValue(t);
        if (this.toward != null && this.toward.getAxis().isVertical())
            this.toward = null;
        // Loaded values are clamped to the same ranges route() enforces, and missing keys fall
        // back to the field defaults.
        this.rise = tag.contains("rise") ? Mth.clamp(tag.getInt("rise"), 1, MAX_RISE) : 3;
        this.reach = tag.contains("reach")
            ? Mth.clamp(tag.getDouble("reach"), 0.0D, GammaTankBlockEntity.MAX_REACH) : 1.0D;
        this.hose = tag.contains("hose") ? BlockPos.of(tag.getLong("hose")) : null;
        this.labLine = tag.getBoolean("labLine");
        this.labGamma = tag.getInt("labGamma") & 0b111;
        // Absent means not charged, matching the -1 field default.
        this.chargeSince = tag.contains("chargeSince") ? tag.getLong("chargeSince") : -1L;
    }

    // ── Client sync ──────────────────────────────────────────────────────────────

    @Override
    public CompoundTag getUpdateTag(final HolderLookup.Provider registries) {
        // The client receives the same fields that are saved to disk, including chargeSince for
        // the pulse animation.
        return this.saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

}
