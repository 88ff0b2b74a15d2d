// Stand-in for the host's NbtUtils: only the members this mod calls.
package net.minecraft.nbt;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class NbtUtils {
    public static IntArrayTag createUUID(UUID id) {
        long most = id.getMostSignificantBits();
        long least = id.getLeastSignificantBits();
        return new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public static UUID loadUUID(Tag tag) {
        if (!(tag instanceof IntArrayTag a) || a.size() != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4");
        int[] v = a.getAsIntArray();
        return new UUID((long) v[0] << 32 | (v[1] & 0xFFFFFFFFL), (long) v[2] << 32 | (v[3] & 0xFFFFFFFFL));
    }

    public static Tag writeBlockPos(BlockPos pos) {
        return new IntArrayTag(new int[] {pos.getX(), pos.getY(), pos.getZ()});
    }

    public static Optional<BlockPos> readBlockPos(CompoundTag tag, String key) {
        int[] v = tag.getIntArray(key);
        return v.length == 3 ? Optional.of(new BlockPos(v[0], v[1], v[2])) : Optional.empty();
    }

    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        if (!state.getProperties().isEmpty()) {
            CompoundTag props = new CompoundTag();
            for (Property<?> p : state.getProperties()) props.putString(p.getName(), valueName(state.getValue(p)));
            tag.put("Properties", props);
        }
        return tag;
    }

    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        // A malformed name gives air here; the game's reader parses the name strictly and throws.
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Name"));
        if (id == null) return air();
        Optional<? extends Holder<Block>> block = blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (block.isEmpty()) return air();
        BlockState state = block.get().value().defaultBlockState();
        CompoundTag props = tag.getCompound("Properties");
        for (String name : props.getAllKeys()) {
            Property<?> p = block.get().value().getStateDefinition().getProperty(name);
            if (p != null) state = withValue(state, p, props.getString(name));
        }
        return state;
    }

    private static BlockState air() {
        Block air = BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace("air"));
        // Can give null when the registry has no air block; the game's version always returns
        // air's default state.
        return air == null ? null : air.defaultBlockState();
    }

    private static String valueName(Comparable<?> value) {
        return value instanceof StringRepresentable s ? s.getSerializedName() : String.valueOf(value);
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> p, String name) {
        for (T v : p.getPossibleValues()) {
            if (valueName(v).equals(name)) return state.setValue(p, v);
        }
        return state;
    }
}
