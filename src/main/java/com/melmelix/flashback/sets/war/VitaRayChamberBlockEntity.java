/*
 * Holds a chamber's current stage and the game tick it entered that stage, persists both in block
 * NBT and ships them to clients through the same save data. The server changes stage through
 * setStage, which marks the entity dirty and forces a block update. On the client, a static hook,
 * when installed, receives each tick and can use age to time effects.
 */
package com.melmelix.flashback.sets.war;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Vita-Ray Chamber's live state: its {@link VitaRayChamber.Stage} and the game time it
 * entered that stage, synced to the client.
 */
public class VitaRayChamberBlockEntity extends BlockEntity {

  private VitaRayChamber.Stage stage = VitaRayChamber.Stage.OPEN;
  /**
   * Game time at which the stage began; age compares it against level.getGameTime().
   */
  private long since;

  public VitaRayChamberBlockEntity(BlockPos pos, BlockState state) {
    super((BlockEntityType<?>) WarSetsRegistry.CHAMBER_BE.get(), pos, state);
  }

  public VitaRayChamber.Stage stage() { return stage; }
  public long since() { return since; }

  /** Elapsed game time (ticks + partial) since the current stage began; 0 without a level. */
  public float age(float partialTick) {
    // Clamped at zero, so a since ahead of the current time (since = 110 at game time 100 with
    // partial 0.5) gives 0 rather than -9.5.
    return level == null ? 0f : Math.max(0f, level.getGameTime() - since + partialTick);
  }

  void setStage(VitaRayChamber.Stage stage, long time) {
    this.stage = stage;
    this.since = time;
    setChanged();
    // Only the server pushes an update; the resulting packet carries getUpdateTag's data to
    // clients.
    if (level != null && !level.isClientSide) {
      level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }
  }

  /** Client tick: forwards to the installed {@link ClientFx}, if any. */
  public static void clientTick(Level level, BlockPos pos, BlockState state, VitaRayChamberBlockEntity be) {
    // Read once into a local so the volatile field cannot change between the null check and the
    // call.
    ClientFx fx = clientFx;
    if (fx != null) fx.tick(level, pos, state, be);
  }

  /** Client-only special effects. */
  public interface ClientFx {
    void tick(Level level, BlockPos pos, BlockState state, VitaRayChamberBlockEntity be);
  }

  /** Client effects hook; null when none is installed. */
  public static volatile ClientFx clientFx;

  @Override
  protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.saveAdditional(tag, registries);
    tag.putString("stage", stage.name());
    tag.putLong("since", since);
  }

  @Override
  protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.loadAdditional(tag, registries);
    // Missing or unrecognized stage names fall back to OPEN instead of failing the load.
    VitaRayChamber.Stage s = VitaRayChamber.Stage.OPEN;
    if (tag.contains("stage")) {
      try { s = VitaRayChamber.Stage.valueOf(tag.getString("stage")); } catch (IllegalArgumentException ignored) {}
    }
    this.stage = s;
    // An absent since reads as 0.
    this.since = tag.getLong("since");
  }

  @Override
  public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
    // Sends the same stage and since fields that saveAdditional writes.
    return saveWithoutMetadata(registries);
  }

  @Override
  public Packet<ClientGamePacketListener> getUpdatePacket() {
    return ClientboundBlockEntityDataPacket.create(this);
  }
}
