package com.melmelix.ironman.workshop;

import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A car battery whose cables can be picked up by one player at a time or clamped to a
 * makeshift workbench.
 *
 *   use(player)     →  held by you: put the cables back. Free: pick them up (dropping any
 *                      other battery you were holding nearby). Clamped: fire the bench, or
 *                      sneak with an empty hand to unclamp.
 *   clampTo(bench)  →  clamp the cables to a workbench.
 *   serverTick      →  holder gone, dead, spectating or past REACH → the cables snap.
 *                      Clamped bench missing, not cabled or more than 8 blocks away → release.
 */
public class CarBatteryBlockEntity extends BlockEntity {
    /** How far the holder may walk from the battery before the cables snap. */
    public static final double REACH = 6.0;

    /** Outside hook: while this returns true the click is handled elsewhere and the battery
     *  does nothing. */
    public static BiPredicate<Player, CarBatteryBlockEntity> otherUse =
            (p, be) -> false;

    /** The player who holds the cables, or null. */
    private UUID holder;

    /** The bench the cables are clamped to, or null. */
    private BlockPos clamped;

    public CarBatteryBlockEntity(BlockPos pos, BlockState state) {
        super(Workshop.CAR_BATTERY_BE.get(), pos, state);
    }

    public UUID holder()    { return holder; }
    public BlockPos clamped() { return clamped; }

    private Vec3 centre() { return Vec3.atCenterOf(getBlockPos()); }

    /**
     * Right-click on the battery. While clamped this fires the bench; sneaking with an
     * empty hand unclamps instead.
     */
    public void use(Player player) {
        // Only the server changes the cables; a client-side click does nothing here.
        if (!(level instanceof ServerLevel sl)) return;
        // The hook runs first, so while it claims a click the battery never changes state.
        if (otherUse.test(player, this)) return;
        var pos = getBlockPos();

        if (clamped != null) {
            // A clamp can outlive its bench, so a missing or unloaded bench is read as null.
            var bench = sl.getBlockEntity(clamped) instanceof MakeshiftWorkbenchBlockEntity b ? b : null;
            // Sneak with an empty hand lets go; anything else fires the plates.
            if (!player.isSecondaryUseActive() || !player.getMainHandItem().isEmpty()) {
                sl.playSound(null, pos, SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.BLOCKS,
                        0.8F, 0.6F);
                // Firing at a vanished bench just clears the stale clamp instead of sparking.
                if (bench == null) { clamped = null; changed(); return; }
                if (bench.ignite(player)) {
                    sl.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                            pos.getX() + 0.5, pos.getY() + 0.8, pos.getZ() + 0.5,
                            10, 0.2, 0.05, 0.2, 0.2);
                }
                return;
            }
            if (bench != null) bench.unclamp();
            clamped = null;
            changed();
            sl.playSound(null, pos, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.7F, 0.9F);
            say(player, "message.melmelix.battery.unclamped", ChatFormatting.GRAY);
            return;
        }

        // Clicking again as the holder puts the cables back rather than picking them up anew.
        if (holder != null && holder.equals(player.getUUID())) {
            holder = null;
            changed();
            sl.playSound(null, pos, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.7F, 0.9F);
            say(player, "message.melmelix.battery.returned", ChatFormatting.GRAY);
            return;
        }
        if (holder != null) {
            // Held by someone else who is still online.
            if (sl.getPlayerByUUID(holder) != null) {
                say(player, "message.melmelix.battery.taken", ChatFormatting.GRAY);
                return;
            }
        }
        // A player holds at most one battery: one found nearby is dropped quietly, without the
        // snap message.
        var other = heldBy(sl, player, pos);
        if (other != null && other != this) other.drop(false);
        holder = player.getUUID();
        changed();
        sl.playSound(null, pos, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.8F, 1.2F);
        sl.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.5F, 1.5F);
        say(player, "message.melmelix.battery.picked_up", ChatFormatting.AQUA);
    }

    /** Clamps the cables to a bench; nobody holds them any more. */
    public void clampTo(BlockPos bench) {
        // Clamping and holding exclude each other; a clamp always clears the holder.
        holder = null;
        clamped = bench.immutable();
        changed();
    }

    /** The holder loses the cables; when they snapped, the holder is told. */
    private void drop(boolean snapped) {
        // The holder is looked up before being cleared, so the snap message can still reach them.
        if (holder == null || !(level instanceof ServerLevel sl)) return;
        Player p = sl.getPlayerByUUID(holder);
        holder = null;
        changed();
        sl.playSound(null, getBlockPos(), SoundEvents.CHAIN_BREAK, SoundSource.BLOCKS, 0.7F, 1.0F);
        if (snapped && p != null) say(p, "message.melmelix.battery.snapped", ChatFormatting.RED);
    }

    /**
     * Releases the battery entirely, unclamping the bench as well if it is loaded.
     * Does not mark the block changed.
     */
    public void letGo() {
        // The bench is unclamped only when it is loaded; the battery side is cleared either way.
        if (clamped != null && level != null
                && level.getBlockEntity(clamped) instanceof MakeshiftWorkbenchBlockEntity bench) {
            bench.unclamp();
        }
        clamped = null;
        holder = null;
    }

    /** Clears both holder and clamp. */
    public void putAway() {
        holder = null;
        clamped = null;
        changed();
    }

    /** Every 5 ticks: snap the cables of a holder out of reach and drop a clamp that no longer holds. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, CarBatteryBlockEntity be) {
        // The checks run every 5 game ticks, so a snap can lag up to 4 ticks behind the cause.
        if (!(level instanceof ServerLevel sl) || sl.getGameTime() % 5 != 0) return;

        if (be.holder != null) {
            Player p = sl.getPlayerByUUID(be.holder);
            if (p == null || !p.isAlive() || p.isSpectator()
                    || p.distanceToSqr(be.centre()) > REACH * REACH) {
                be.drop(true);
            }
        }

        // The clamp holds only while a cabled workbench is still there and within 8 blocks.
        if (be.clamped != null) {
            boolean bench = sl.getBlockEntity(be.clamped) instanceof MakeshiftWorkbenchBlockEntity m
                    && m.cabled();
            // 8 * 8 = 64, so a bench more than 8 blocks from the battery counts as gone.
            if (!bench || be.clamped.distSqr(pos) > 8 * 8) {
                be.clamped = null;
                be.changed();
            }
        }
    }

    /** The battery the player currently holds, if one is loaded near here. */
    public static CarBatteryBlockEntity heldBy(ServerLevel level, Player player, BlockPos near) {
        // With REACH 6 this scans 8 blocks out horizontally and 3 up and down, a 17 x 7 x 17 box
        // of 2023 positions.
        int r = (int) Math.ceil(REACH) + 2;
        var p = new BlockPos.MutableBlockPos();
        for (int dx = -r; dx <= r; dx++)
        for (int dy = -3; dy <= 3; dy++)
        for (int dz = -r; dz <= r; dz++) {
            p.set(near.getX() + dx, near.getY() + dy, near.getZ() + dz);
            // isLoaded comes first so the scan never loads chunks just to look for batteries.
            if (level.isLoaded(p) && level.getBlockEntity(p) instanceof CarBatteryBlockEntity b
                    && player.getUUID().equals(b.holder)) return b;
        }
        return null;
    }

    /** A bench is leaving the world: unclamp every nearby battery still clamped to it. */
    public static void releaseFrom(ServerLevel level, BlockPos bench) {
        // Same box as heldBy, centred on the bench rather than the battery.
        int r = (int) Math.ceil(REACH) + 2;
        var p = new BlockPos.MutableBlockPos();
        for (int dx = -r; dx <= r; dx++)
        for (int dy = -3; dy <= 3; dy++)
        for (int dz = -r; dz <= r; dz++) {
            p.set(bench.getX() + dx, bench.getY() + dy, bench.getZ() + dz);
            // Only batteries clamped to this exact bench are released; others nearby are left
            // alone.
            if (level.isLoaded(p) && level.getBlockEntity(p) instanceof CarBatteryBlockEntity b
                    && bench.equals(b.clamped)) {
                b.clamped = null;
                b.changed();
                level.playSound(null, b.getBlockPos(), SoundEvents.CHAIN_PLACE,
                        SoundSource.BLOCKS, 0.6F, 1.1F);
            }
        }
    }

    private static void say(Player player, String key, ChatFormatting style) {
        player.displayClientMessage(Component.translatable(key).withStyle(style), true);
    }

    /**
     * Sends the block to clients as well, so every viewer sees the new holder or clamp.
     */
    private void changed() {
        setChanged();
        if (level != null) {
            var state = getBlockState();
            level.sendBlockUpdated(getBlockPos(), state, state, Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The "cables" byte records the mode: 1 held, 2 clamped, 0 free; holder wins if both were
        // set. Loading reads the holder and clamped fields instead.
        tag.putByte("cables", (byte) (holder != null ? 1 : clamped != null ? 2 : 0));
        if (holder != null) tag.putUUID("holder", holder);
        if (clamped != null) tag.put("clamped", NbtUtils.writeBlockPos(clamped));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Missing fields load as null, so an older or empty tag gives a free battery.
        holder = tag.hasUUID("holder") ? tag.getUUID("holder") : null;
        clamped = NbtUtils.readBlockPos(tag, "clamped").orElse(null);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get the full saved data, holder and clamp included.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
