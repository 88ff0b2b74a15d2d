// Stand-in for the host's GlobalPos: only the members this mod calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import io.netty.buffer.ByteBuf;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public record GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
    /**
     * Saves the position as one packed long; the host's BlockPos codec stores an array of three
     * ints.
     */
    private static final Codec<BlockPos> POS_CODEC = Codec.LONG.xmap(BlockPos::of, BlockPos::asLong);
    private static final Codec<ResourceKey<Level>> DIMENSION_CODEC = ResourceLocation.CODEC.xmap(
            id -> ResourceKey.create(Registries.DIMENSION, id), ResourceKey::location);

    public static final Codec<GlobalPos> CODEC = RecordCodecBuilder.create(i -> i.group(
            DIMENSION_CODEC.fieldOf("dimension").forGetter(GlobalPos::dimension),
            POS_CODEC.fieldOf("pos").forGetter(GlobalPos::pos)).apply(i, GlobalPos::new));
    public static final StreamCodec<ByteBuf, GlobalPos> STREAM_CODEC = StreamCodec.composite(
            ResourceLocation.STREAM_CODEC, g -> g.dimension().location(),
            BlockPos.STREAM_CODEC, GlobalPos::pos,
            (id, pos) -> new GlobalPos(ResourceKey.create(Registries.DIMENSION, id), pos));

    public static GlobalPos of(ResourceKey<Level> dimension, BlockPos pos) {
        return new GlobalPos(dimension, pos);
    }
}
