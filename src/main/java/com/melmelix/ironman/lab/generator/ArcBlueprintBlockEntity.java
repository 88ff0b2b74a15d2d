package com.melmelix.ironman.lab.generator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block entity for a generator blueprint; loaded instances are tracked in a static set so
 * generator code can find them by level.
 */
public class ArcBlueprintBlockEntity extends BlockEntity {
    /**
     * Loaded blueprints. Each block entity adds itself on load and removes itself when it is
     * removed or its chunk unloads, so lookups need not walk the world.
     */
    public static final Set<ArcBlueprintBlockEntity> LOADED = ConcurrentHashMap.newKeySet();

    public ArcBlueprintBlockEntity(BlockPos pos, BlockState state) {
        super(ArcGenerators.BLUEPRINT_BE.get(), pos, state);
    }

    /** Where the pattern of this blueprint lies and how it is turned. */
    public ArcPattern.Fit fit() {
        return ArcBlueprintBlock.fit(getBlockPos(), getBlockState());
    }

    /** Every loaded blueprint in a level. */
    public static List<ArcBlueprintBlockEntity> in(Level level) {
        List<ArcBlueprintBlockEntity> out = new ArrayList<>();
        for (ArcBlueprintBlockEntity be : LOADED) {
            // LOADED holds blueprints of every level, so filter by level; a removed entity may
            // still sit in the set briefly.
            if (be.getLevel() == level && !be.isRemoved()) out.add(be);
        }
        return out;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Without this add, aim and refusePlace would never see this blueprint.
        LOADED.add(this);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        LOADED.remove(this);
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        // Chunk unloads do not call setRemoved, so the entry must also be dropped here or the set
        // keeps stale entities.
        LOADED.remove(this);
    }
}
