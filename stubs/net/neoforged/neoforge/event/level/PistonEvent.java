// Stand-in for the host's PistonEvent: only the members this mod calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.ICancellableEvent;

public class PistonEvent extends BlockEvent {
    private final Direction direction;
    private final PistonMoveType pistonMoveType;

    public PistonEvent(LevelAccessor level, BlockPos pos, BlockState state, Direction direction,
            PistonMoveType pistonMoveType) {
        super(level, pos, state);
        this.direction = direction;
        this.pistonMoveType = pistonMoveType;
    }

    public Direction getDirection() {
        return direction;
    }

    public PistonMoveType getPistonMoveType() {
        return pistonMoveType;
    }

    public BlockPos getFaceOffsetPos() {
        return getPos().relative(direction);
    }

    /** The blocks the piston would move; built by the caller that posts the event (null when none). */
    public PistonStructureResolver getStructureHelper() {
        // Unlike NeoForge, which builds a fresh resolver from the level, position, direction and
        // move type, this stub returns only what setStructureHelper stored, null by default.
        return structureHelper;
    }

    public void setStructureHelper(PistonStructureResolver structureHelper) {
        this.structureHelper = structureHelper;
    }

    private PistonStructureResolver structureHelper;

    public enum PistonMoveType {
        EXTEND(true),
        RETRACT(false);

        public final boolean isExtend;

        PistonMoveType(boolean isExtend) {
            this.isExtend = isExtend;
        }
    }

    public static class Pre extends PistonEvent implements ICancellableEvent {
        public Pre(LevelAccessor level, BlockPos pos, BlockState state, Direction direction,
                PistonMoveType pistonMoveType) {
            super(level, pos, state, direction, pistonMoveType);
        }
    }
}
