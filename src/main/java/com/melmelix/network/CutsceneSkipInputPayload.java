/*
 * Carries two input flags for a cutscene skip, sneak and vote, as two boolean bytes in that order.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Cutscene skip input.
 *
 * @param sneak is the key down
 * @param vote  whether this press counts as a vote
 */
public record CutsceneSkipInputPayload(boolean sneak, boolean vote) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CutsceneSkipInputPayload> TYPE =
            new CustomPacketPayload.Type<>(MelmeLixMod.id("cutscene_skip_input"));

    /**
     * Wire order is sneak then vote; swapping the two lines would silently exchange the flags,
     * since both are booleans and still decode without error.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CutsceneSkipInputPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, CutsceneSkipInputPayload::sneak,
            ByteBufCodecs.BOOL, CutsceneSkipInputPayload::vote,
            CutsceneSkipInputPayload::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
