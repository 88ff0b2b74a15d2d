package com.melmelix.ironman.workshop;

import com.melmelix.MelmeLixMod;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * The advanced workbench: a two-wide, two-tall stand. The lower cell at the front-left is the
 * {@link Part#MAIN} cell and holds the block entity; the others route their clicks to it. Only a
 * complete bench ({@link #fullBench}) takes the titanium builds.
 */
public class AdvancedWorkbenchBlock extends MakeshiftWorkbenchBlock {
    public static final MapCodec<AdvancedWorkbenchBlock> CODEC = simpleCodec(AdvancedWorkbenchBlock::new);

    /** The recipe the bench itself is crafted with. */
    public static final ResourceLocation RECIPE_ID = MelmeLixMod.id("advanced_workbench");

    /** The four cells of the bench. */
    public enum Part implements StringRepresentable {
        MAIN("main"), MAIN_TOP("main_top"), SIDE("side"), SIDE_TOP("side_top");

        private final String name;

        Part(String name) {
            this.name = name;
        }

        /** Whether this is one of the upper cells. */
        public boolean top() {
            return this == MAIN_TOP || this == SIDE_TOP;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

    /** One cell of the bench: where it sits from the main cell, and its state. */
    public record Placed(BlockPos offset, BlockState state) {}

    /** The crafting recipe laid out as a 3×3 grid of cells plus its result. */
    public record RecipeGrid(List<ItemStack> cells, ItemStack result) {}

    public AdvancedWorkbenchBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(PART, Part.MAIN));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(PART);
    }

    /** Where {@code part} sits from the main cell of a bench facing {@code facing}. */
    public static BlockPos offset(Part part, Direction facing) {
        // The side cells are to the right of the main cell, seen from the front.
        BlockPos side = BlockPos.ZERO.relative(facing.getClockWise());
        return switch (part) {
            case MAIN -> BlockPos.ZERO;
            case MAIN_TOP -> BlockPos.ZERO.above();
            case SIDE -> side;
            case SIDE_TOP -> side.above();
        };
    }

    /** The main cell of the bench at {@code pos}; any other block is its own main cell. */
    public static BlockPos mainPos(Level level, BlockPos pos) {
        return mainPos(pos, level.getBlockState(pos));
    }

    /** The main cell of a bench cell in {@code state} at {@code pos}. */
    public static BlockPos mainPos(BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof AdvancedWorkbenchBlock)) return pos;
        return pos.subtract(offset(state.getValue(PART), state.getValue(FACING)));
    }

    /** Whether the cell at {@code pos} belongs to an advanced bench with all four cells standing. */
    public static boolean fullBench(Level level, BlockPos pos) {
        if (level == null || pos == null) return false;
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof AdvancedWorkbenchBlock)) return false;
        Direction facing = state.getValue(FACING);
        BlockPos main = mainPos(pos, state);
        for (Part p : Part.values()) {
            BlockState s = level.getBlockState(main.offset(offset(p, facing)));
            if (!(s.getBlock() instanceof AdvancedWorkbenchBlock)
                    || s.getValue(PART) != p || s.getValue(FACING) != facing) return false;
        }
        return true;
    }

    /** The line shown when a build needs the full advanced bench. */
    public static MutableComponent needsAdvanced() {
        return Component.translatable("message.melmelix.workbench.needs_advanced");
    }

    /** The four cells of a bench facing {@code facing}, main first. */
    public static List<Placed> layout(Direction facing) {
        List<Placed> out = new ArrayList<>(4);
        BlockState base = Workshop.ADVANCED_WORKBENCH.get().defaultBlockState().setValue(FACING, facing);
        for (Part p : Part.values()) out.add(new Placed(offset(p, facing), base.setValue(PART, p)));
        return out;
    }

    /** What the bench costs: the bench itself. */
    public static List<ItemStack> required() {
        return List.of(new ItemStack(Workshop.ADVANCED_WORKBENCH_ITEM.get()));
    }

    /** The bench's own crafting recipe as a grid. */
    public static RecipeGrid recipeGrid(Level level) {
        return recipeGrid(level, RECIPE_ID);
    }

    /** The crafting recipe {@code id} as a 3×3 grid; throws if the level doesn't know it. */
    public static RecipeGrid recipeGrid(Level level, ResourceLocation id) {
        RecipeHolder<?> holder = level.getRecipeManager().byKey(id)
                .orElseThrow(() -> new IllegalStateException("no recipe " + id));
        Recipe<?> recipe = holder.value();
        NonNullList<Ingredient> ingredients = recipe.getIngredients();
        // A shaped recipe keeps its width; anything else fills the grid row by row.
        int width = recipe instanceof ShapedRecipe shaped ? shaped.getWidth() : 3;
        List<ItemStack> cells = new ArrayList<>(9);
        for (int i = 0; i < 9; i++) cells.add(ItemStack.EMPTY);
        for (int i = 0; i < ingredients.size(); i++) {
            int row = i / width, col = i % width;
            if (row > 2 || col > 2) continue;
            ItemStack[] items = ingredients.get(i).getItems();
            cells.set(row * 3 + col, items.length == 0 ? ItemStack.EMPTY : items[0].copy());
        }
        return new RecipeGrid(cells, recipe.getResultItem(level.registryAccess()).copy());
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = super.getStateForPlacement(context);
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Direction facing = state.getValue(FACING);
        // Every other cell must be free, or the bench isn't placed.
        for (Part p : Part.values()) {
            if (p == Part.MAIN) continue;
            BlockPos at = pos.offset(offset(p, facing));
            if (!level.isInWorldBounds(at) || !level.getBlockState(at).canBeReplaced()) return null;
        }
        return state.setValue(PART, Part.MAIN);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity by, ItemStack stack) {
        // The other three cells go up with the main one.
        for (Placed p : layout(state.getValue(FACING))) {
            if (p.state().getValue(PART) == Part.MAIN) continue;
            level.setBlock(pos.offset(p.offset()), p.state(), Block.UPDATE_ALL);
        }
        super.setPlacedBy(level, pos, state, by, stack);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the main cell keeps the bench's state.
        return state.getValue(PART) == Part.MAIN ? super.newBlockEntity(pos, state) : null;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Breaking any cell takes the whole bench down, without further drops.
        if (!state.is(newState.getBlock()) && !level.isClientSide) {
            BlockPos main = mainPos(pos, state);
            for (Placed p : layout(state.getValue(FACING))) {
                BlockPos at = main.offset(p.offset());
                if (at.equals(pos)) continue;
                BlockState s = level.getBlockState(at);
                if (s.getBlock() instanceof AdvancedWorkbenchBlock && s.getValue(PART) == p.state().getValue(PART)) {
                    level.removeBlock(at, false);
                }
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
