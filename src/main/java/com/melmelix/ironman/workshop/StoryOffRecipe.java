/*
 * A shaped crafting recipe whose match first asks StoryMode.off about the level and only then
 * checks the crafting grid. The pattern is kept in its own field so the nested Serializer can read
 * it back. The serializer provides a JSON map codec and a network stream codec built from the same
 * five values: group, category, pattern, result and notification flag.
 */
package com.melmelix.ironman.workshop;

import com.melmelix.quest.StoryMode;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapedRecipePattern;
import net.minecraft.world.level.Level;

/**
 * A {@link ShapedRecipe} that only crafts while Story Mode is off.
 */
public class StoryOffRecipe extends ShapedRecipe {
    /**
     * The codecs read this copy of the pattern through r.shape when encoding.
     */
    private final ShapedRecipePattern shape;

    public StoryOffRecipe(String group, CraftingBookCategory category, ShapedRecipePattern shape, ItemStack result, boolean showNotification) {
        super(group, category, shape, result, showNotification);
        this.shape = shape;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // The story check runs first, and the && skips grid matching whenever Story Mode is on.
        return StoryMode.off(level) && super.matches(input, level);
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        // Points the recipe at the registered story-off serializer, so its data round-trips
        // through Serializer below.
        return Workshop.STORY_OFF_SHAPED.get();
    }

    public static class Serializer implements RecipeSerializer<StoryOffRecipe> {
        /**
         * In JSON, group defaults to "", category to MISC and show_notification to true; the
         * pattern's keys sit inline in the same object because it is a map codec.
         */
        private static final MapCodec<StoryOffRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.optionalFieldOf("group", "").forGetter(ShapedRecipe::getGroup),
                CraftingBookCategory.CODEC.fieldOf("category").orElse(CraftingBookCategory.MISC).forGetter(ShapedRecipe::category),
                ShapedRecipePattern.MAP_CODEC.forGetter(r -> r.shape),
                ItemStack.STRICT_CODEC.fieldOf("result").forGetter(r -> r.getResultItem(null)),
                Codec.BOOL.optionalFieldOf("show_notification", true).forGetter(ShapedRecipe::showNotification)
        ).apply(i, StoryOffRecipe::new));

        /**
         * The writer and reader must stay in the same order (group, category, pattern, result,
         * flag), or the decoded fields shift.
         */
        private static final StreamCodec<RegistryFriendlyByteBuf, StoryOffRecipe> STREAM_CODEC = StreamCodec.of(
                (buf, r) -> {
                    buf.writeUtf(r.getGroup());
                    buf.writeEnum(r.category());
                    ShapedRecipePattern.STREAM_CODEC.encode(buf, r.shape);
                    ItemStack.STREAM_CODEC.encode(buf, r.getResultItem(null));
                    buf.writeBoolean(r.showNotification());
                },
                buf -> new StoryOffRecipe(
                        buf.readUtf(),
                        buf.readEnum(CraftingBookCategory.class),
                        ShapedRecipePattern.STREAM_CODEC.decode(buf),
                        ItemStack.STREAM_CODEC.decode(buf),
                        buf.readBoolean()
                )
        );

        @Override
        public MapCodec<StoryOffRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, StoryOffRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    }
}
