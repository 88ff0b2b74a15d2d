package com.melmelix.knowhere.restaurant;

import com.melmelix.knowhere.casino.props.BarSinkBlock;
import com.melmelix.knowhere.casino.props.CasinoPropBlock;
import com.melmelix.knowhere.casino.props.CasinoProps;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Resolves the prop placed at a position to a live block state. Family 0 is
 * the casino's prop block, family 2 the bar sink, anything else this mod's
 * own prop block.
 */
public final class JemiahProps {
    private JemiahProps() {}

    /**
     * Looks up JemiahInterior.prop(x, y, z), packed as
     * {@code (family << 8) | kind << 2 | facing}, or negative for no prop.
     *
     * @return the state, or null when there is no prop or its kind is out of range.
     */
    public static BlockState stateAt(int x, int y, int z) {
        // A negative id means no prop; the low two bits are the facing, the next six the kind, and
        // the rest the family.
        int id = JemiahInterior.prop(x, y, z);
        if (id < 0) return null;
        int family = id >> 8;
        // The kind is masked to six bits, so it runs 0 to 63 and each family bounds-checks it
        // before use.
        int prop = (id >> 2) & 0x3F;
        // from2DDataValue maps the two bits to a horizontal direction, so a prop never faces up or
        // down.
        Direction facing = Direction.from2DDataValue(id & 0x3);
        return switch (family) {
            case 0 -> prop < 32
                    ? CasinoProps.PROP.get().defaultBlockState()
                            .setValue(CasinoPropBlock.FACING, facing)
                            .setValue(CasinoPropBlock.KIND, prop) : null;
            // The sink has no kind property, so its kind bits are ignored.
            case 2 -> CasinoProps.SINK.get().defaultBlockState()
                    .setValue(BarSinkBlock.FACING, facing);
            default -> prop < 26
                    ? JemiahRegistry.prop(prop, facing) : null;
        };
    }
}
