/*
 * Sends a list of ForgeRecipe values with a status string and a focus string. The encoder keeps
 * only the first MAX recipes without signalling that any were dropped. The decoder refuses any
 * count outside 0..MAX before allocating the list.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;
import com.melmelix.forge.recipes.ForgeRecipe;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A list of Forge recipes (at most {@link #MAX} are sent), plus a status line and a
 * {@code focus} id.
 */
public record ForgeRecipesPayload(List<ForgeRecipe> recipes, String status, String focus)
        implements CustomPacketPayload {

    public static final int MAX = 256;

    public static final Type<ForgeRecipesPayload> TYPE = new Type<>(MelmeLixMod.id("forge_recipes"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ForgeRecipesPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                // With 300 recipes, n is 256 and recipes 256 to 299 are dropped, so the receiver
                // sees only the first 256.
                int n = Math.min(MAX, p.recipes().size());
                buf.writeVarInt(n);
                for (int i = 0; i < n; i++) ForgeRecipe.STREAM_CODEC.encode(buf, p.recipes().get(i));
                buf.writeUtf(p.status(), 256);
                buf.writeUtf(p.focus(), 128);
            },
            buf -> {
                int n = buf.readVarInt();
                // The check runs before new ArrayList<>(n), so a bad count never sizes the list. A
                // count of 300 or -1 throws DecoderException and the payload is rejected. The
                // status and focus limits on read match the 256 and 128 used when writing.
                if (n < 0 || n > MAX) throw new DecoderException("Too many forge recipes: " + n);
                List<ForgeRecipe> list = new ArrayList<>(n);
                for (int i = 0; i < n; i++) list.add(ForgeRecipe.STREAM_CODEC.decode(buf));
                return new ForgeRecipesPayload(list, buf.readUtf(256), buf.readUtf(128));
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
