// Stand-in for the host's BlockPlaceContext: only the members this mod calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    private final boolean replaceClicked;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
        // Asks canBeReplaced() without context; the host passes this context so blocks can judge
        // the item.
        this.replaceClicked = context.getLevel().getBlockState(context.getHitResult().getBlockPos()).canBeReplaced();
        this.relativePos = replaceClicked ? context.getHitResult().getBlockPos()
                : context.getHitResult().getBlockPos().relative(context.getHitResult().getDirection());
    }

    @Override
    public BlockPos getClickedPos() {
        return relativePos;
    }

    public boolean canPlace() {
        return replaceClicked || getLevel().getBlockState(relativePos).canBeReplaced();
    }
}
