package com.melmelix.knowhere.arcade;

import com.melmelix.MelmeLixMod;
import com.melmelix.knowhere.KnowhereArcade;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * A Knowhere arcade cabinet that carries an extra {@link #SECRET} blockstate flag
 * and a note block entity in its upper half. See
 * {@link #isSecretMachine(Level, BlockPos)} for what counts as the secret machine.
 */
public class NotedCabinetBlock extends ArcadeCabinetBlock implements EntityBlock {

    /** Marks a cabinet as secret */
    public static final BooleanProperty SECRET = BooleanProperty.create("secret");

    private final MapCodec<NotedCabinetBlock> codec;

    public NotedCabinetBlock(CabinetType type, BlockBehaviour.Properties props) {
        super(type, props);
        // Each block gets its own codec that rebuilds with the same cabinet type, so only the
        // properties come from decoding.
        this.codec = simpleCodec(p -> new NotedCabinetBlock(type, p));
        // New cabinets start non-secret and dimmed; SECRET must be registered in
        // createBlockStateDefinition before this default can be set.
        registerDefaultState(defaultBlockState().setValue(SECRET, false).setValue(DIM, true));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        super.createBlockStateDefinition(b);
        b.add(SECRET);
    }

    public static boolean isSecret(BlockState st) {
        // Guards against null and against states of other blocks that lack the property, so any
        // neighbouring state can be passed in.
        return st != null && st.hasProperty(SECRET) && st.getValue(SECRET);
    }

    /**
     * True if {@code pos} holds a noted cabinet and either it or the block above
     * is flagged secret, or if it stands in Knowhere at y 116 on a registered
     * "doom_quest" spot.
     */
    public static boolean isSecretMachine(Level level, BlockPos pos) {
        if (level == null || pos == null) return false;
        BlockState st = level.getBlockState(pos);
        if (!(st.getBlock() instanceof NotedCabinetBlock)) return false;
        // Checking the block above lets a flag stored on either half mark the whole two-block
        // cabinet.
        if (isSecret(st) || isSecret(level.getBlockState(pos.above()))) return true;
        // The spot fallback applies only in the Knowhere dimension and only at exactly y 116;
        // other heights never match.
        if (!level.dimension().location().equals(MelmeLixMod.id("knowhere")) || pos.getY() != 116) return false;
        for (KnowhereArcade.Spot s : KnowhereArcade.SPOTS) {
            // Only x and z are compared, because y is already fixed by the check above.
            if ("doom_quest".equals(s.type()) && s.x() == pos.getX() && s.z() == pos.getZ()) return true;
        }
        return false;
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return codec; }

    // Only the upper half carries the note block entity
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The lower half returns null so the pair holds exactly one note block entity.
        return state.getValue(HALF) == DoubleBlockHalf.UPPER ? new ArcadeNoteBlockEntity(pos, state) : null;
    }

    /**
     * On the client, when the upper half's note block entity is not yet in the
     * chunk's block entity map, looks it up and requests a block update for it.
     */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // This runs every client animation tick, so the chunk map lookup comes first to make ties
        // that already have their entity return at once.
        if (!level.isClientSide || state.getValue(HALF) != DoubleBlockHalf.UPPER
                || level.getChunkAt(pos).getBlockEntities().containsKey(pos)) return;
        if (level.getBlockEntity(pos) instanceof ArcadeNoteBlockEntity) {
            // Old and new state are the same because only the block entity needs refreshing; the
            // flag value is passed as given.
            level.sendBlockUpdated(pos, state, state, 8);
        }
    }
}
