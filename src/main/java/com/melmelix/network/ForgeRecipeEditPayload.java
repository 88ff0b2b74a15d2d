/*
 * Carries one recipe editor action for a recipe id and an int forge, plus an optional ForgeRecipe,
 * with action taking one of the four int constants. The codec writes a presence flag before the
 * recipe, so a null recipe costs one byte and decodes back to null.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;
import com.melmelix.forge.recipes.ForgeRecipe;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Forge recipe editor action ({@link #REQUEST}, {@link #SAVE}, {@link #DELETE} or {@link #RESET})
 * on the recipe named by {@code id}. The recipe itself is optional and sent only when present.
 */
public record ForgeRecipeEditPayload(int action, String id, int forge, ForgeRecipe recipe)
        implements CustomPacketPayload {

    /**
     * The action codes are sent as VarInts, so each of these values takes one byte on the wire.
     */
    public static final int REQUEST = 0;
    public static final int SAVE = 1;
    public static final int DELETE = 2;
    public static final int RESET = 3;

    public static final Type<ForgeRecipeEditPayload> TYPE = new Type<>(MelmeLixMod.id("forge_recipe_edit"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ForgeRecipeEditPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.action());
                // A null id is written as an empty string, so a decoded payload never has a null
                // id. An id longer than 128 characters makes writeUtf fail, and the reader uses
                // the same 128 limit.
                buf.writeUtf(p.id() == null ? "" : p.id(), 128);
                buf.writeVarInt(p.forge());
                buf.writeBoolean(p.recipe() != null);
                if (p.recipe() != null) ForgeRecipe.STREAM_CODEC.encode(buf, p.recipe());
            },
            buf -> {
                int action = buf.readVarInt();
                String id = buf.readUtf(128);
                int forge = buf.readVarInt();
                ForgeRecipe recipe = buf.readBoolean() ? ForgeRecipe.STREAM_CODEC.decode(buf) : null;
                return new ForgeRecipeEditPayload(action, id, forge, recipe);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
