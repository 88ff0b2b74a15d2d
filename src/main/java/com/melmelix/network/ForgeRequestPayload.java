/*
 * Asks for count units of a recipe from entity entityId. The encoder always writes all three
 * fields, while the decoder treats the trailing count as optional.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Request for {@code count} of {@code recipe} from the forge entity {@code entityId}.
 */
public record ForgeRequestPayload(int entityId, String recipe, int count) implements CustomPacketPayload {

    public static final Type<ForgeRequestPayload> TYPE = new Type<>(MelmeLixMod.id("forge_request"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ForgeRequestPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                ByteBufCodecs.VAR_INT.encode(buf, p.entityId());
                ByteBufCodecs.STRING_UTF8.encode(buf, p.recipe());
                // The count is written last, so a buffer that ends right after the recipe string
                // still decodes. In that case the decoder falls back to a count of 1.
                ByteBufCodecs.VAR_INT.encode(buf, p.count());
            },
            buf -> new ForgeRequestPayload(
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.STRING_UTF8.decode(buf),
                    // the count is optional and defaults to 1
                    buf.isReadable() ? ByteBufCodecs.VAR_INT.decode(buf) : 1));

    /** Requests a single unit. */
    public ForgeRequestPayload(int entityId, String recipe) {
        // The two-argument form gives a count of 1, the same value the decoder uses when no count
        // is present.
        this(entityId, recipe, 1);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
