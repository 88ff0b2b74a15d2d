// Stand-in for the host's FallingBlockEntity: only the members this mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlockEntity extends Entity {
    private BlockPos startPos = BlockPos.ZERO;
    private BlockState blockState = Blocks.SAND.defaultBlockState();
    public int time;
    public boolean dropItem = true;
    private boolean cancelDrop;
    private boolean hurtEntities;
    private int fallDamageMax = 40;
    private float fallDamagePerDistance;
    public CompoundTag blockData;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    private FallingBlockEntity(Level level, double x, double y, double z, BlockState state) {
        this(EntityType.FALLING_BLOCK, level);
        this.blockState = state;
        setPos(x, y, z);
        setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        xo = x;
        yo = y;
        zo = z;
    }

    /** Turns the block at pos into a falling block entity: the block is cleared and the entity added. */
    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity e = new FallingBlockEntity(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, state);
        // The game sets the spot to the block of the state's fluid, not always air, and first
        // drops a waterlogged property.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        level.addFreshEntity(e);
        return e;
    }

    public void setStartPos(BlockPos pos) {
        this.startPos = pos.immutable();
    }

    public BlockPos getStartPos() {
        return startPos;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void disableDrop() {
        cancelDrop = true;
    }

    public void setHurtsEntities(float perDistance, int max) {
        hurtEntities = true;
        fallDamagePerDistance = perDistance;
        fallDamageMax = max;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.04;
    }

    /**
     * It only moves: it never places the block on landing, drops it as an item or hurts entities,
     * all of which the game's tick does. It is removed after 600 ticks or below y -64, not by the
     * game's build-height check.
     */
    @Override
    public void tick() {
        super.tick();
        time++;
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0.0, -getGravity(), 0.0));
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.98));
        if (!level().isClientSide() && (time > 600 || getY() < -64)) discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.put("BlockState", NbtUtils.writeBlockState(blockState));
        tag.putInt("Time", time);
        tag.putBoolean("DropItem", dropItem);
        tag.putBoolean("HurtEntities", hurtEntities);
        tag.putFloat("FallHurtAmount", fallDamagePerDistance);
        tag.putInt("FallHurtMax", fallDamageMax);
        if (blockData != null) tag.put("TileEntityData", blockData);
        tag.putBoolean("CancelDrop", cancelDrop);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        blockState = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), tag.getCompound("BlockState"));
        time = tag.getInt("Time");
        if (tag.contains("HurtEntities")) {
            hurtEntities = tag.getBoolean("HurtEntities");
            fallDamagePerDistance = tag.getFloat("FallHurtAmount");
            fallDamageMax = tag.getInt("FallHurtMax");
        }
        if (tag.contains("DropItem")) dropItem = tag.getBoolean("DropItem");
        if (tag.contains("TileEntityData")) blockData = tag.getCompound("TileEntityData").copy();
        cancelDrop = tag.getBoolean("CancelDrop");
    }
}
