// Stand-in for the host's FriendlyByteBuf: only the members this mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

// A view of a netty buffer (same bytes) with the game's wire forms on top.
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends DuplicatedByteBuf {
    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    public FriendlyByteBuf writeVarInt(int v) {
        ByteBufCodecs.Raw.writeVarInt(this, v);
        return this;
    }

    public int readVarInt() {
        return ByteBufCodecs.Raw.readVarInt(this);
    }

    public FriendlyByteBuf writeVarLong(long v) {
        ByteBufCodecs.Raw.writeVarLong(this, v);
        return this;
    }

    public long readVarLong() {
        return ByteBufCodecs.Raw.readVarLong(this);
    }

    public FriendlyByteBuf writeUtf(String s) {
        return writeUtf(s, 32767);
    }

    public FriendlyByteBuf writeUtf(String s, int max) {
        ByteBufCodecs.Raw.writeUtf(this, s, max);
        return this;
    }

    public String readUtf() {
        return readUtf(32767);
    }

    public String readUtf(int max) {
        return ByteBufCodecs.Raw.readUtf(this, max);
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        ByteBufCodecs.Raw.writeUUID(this, id);
        return this;
    }

    public UUID readUUID() {
        return ByteBufCodecs.Raw.readUUID(this);
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public byte[] readByteArray() {
        return readByteArray(readableBytes());
    }

    public byte[] readByteArray(int max) {
        return ByteBufCodecs.Raw.readByteArray(this, max);
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        writeLong(pos.asLong());
        return this;
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(readLong());
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        return type.getEnumConstants()[readVarInt()];
    }

    public FriendlyByteBuf writeNbt(CompoundTag tag) {
        ByteBufCodecs.Raw.writeNbt(this, tag);
        return this;
    }

    public CompoundTag readNbt() {
        return ByteBufCodecs.Raw.readNbt(this);
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) {
        return writeUtf(id.toString());
    }

    public ResourceLocation readResourceLocation() {
        return ResourceLocation.parse(readUtf());
    }

    public FriendlyByteBuf writeVarIntArray(int[] values) {
        writeVarInt(values.length);
        for (int v : values) writeVarInt(v);
        return this;
    }

    public int[] readVarIntArray() {
        // No cap on the count here; the game's version rejects a count above the readable bytes
        // before allocating.
        int[] out = new int[readVarInt()];
        for (int i = 0; i < out.length; i++) out[i] = readVarInt();
        return out;
    }

    public void writeVec3(Vec3 v) {
        writeDouble(v.x);
        writeDouble(v.y);
        writeDouble(v.z);
    }

    public Vec3 readVec3() {
        return new Vec3(readDouble(), readDouble(), readDouble());
    }
}
