/*
 * Holds one remembered blueprint sheet with two encodings. CODEC writes it as saved named fields,
 * and STREAM sends it over the network as fixed-order fields. builtin() treats any positive mark
 * as a built-in suit.
 */
package com.melmelix.ironman.fab;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * One remembered blueprint, as stored in a gantry's suit library.
 *
 * <p>{@code builtinMark} is the mark of a built-in suit; {@code 0} means a
 * custom design.</p>
 */
public record BlueprintData(UUID designId, UUID owner, String name, int builtinMark) {

    /**
     * A tag missing "name" or "mark" still decodes, as an unnamed custom design ("" and 0).
     */
    public static final Codec<BlueprintData> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("design").forGetter(BlueprintData::designId),
            UUIDUtil.CODEC.fieldOf("owner").forGetter(BlueprintData::owner),
            Codec.STRING.optionalFieldOf("name", "").forGetter(BlueprintData::name),
            Codec.INT.optionalFieldOf("mark", 0).forGetter(BlueprintData::builtinMark)
    ).apply(i, BlueprintData::new));

    /**
     * The reader must consume fields in exactly this write order. Both sides cap the name at 256,
     * so a longer name fails to encode.
     */
    public static final StreamCodec<FriendlyByteBuf, BlueprintData> STREAM = StreamCodec.of(
            (buf, d) -> {
                buf.writeUUID(d.designId);
                buf.writeUUID(d.owner);
                buf.writeUtf(d.name, 256);
                buf.writeVarInt(d.builtinMark);
            },
            buf -> new BlueprintData(buf.readUUID(), buf.readUUID(), buf.readUtf(256),
                    buf.readVarInt()));

    /**
     * A negative mark counts as custom, the same as 0.
     */
    public boolean builtin() {
        return builtinMark > 0;
    }
}
