/*
 * Carries a cutscene skip state: a mode code (NONE, SOLO or VOTE), vote and needed counts, and two
 * flags (voted, fast). The three ints go as VarInts and the two flags as boolean bytes, in
 * component order.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * State of the cutscene skip.
 *
 * <ul>
 *   <li>{@link #NONE} — no skip offered</li>
 *   <li>{@link #SOLO} — a single viewer can skip</li>
 *   <li>{@link #VOTE} — viewers vote; {@code votes} of {@code needed}</li>
 * </ul>
 */
public record CutsceneSkipStatePayload(int mode, int votes, int needed, boolean voted, boolean fast)
        implements CustomPacketPayload {

    /**
     * Values for mode; the codec does not check them, so any other int decodes unchanged.
     */
    public static final int NONE = 0;
    public static final int SOLO = 1;
    public static final int VOTE = 2;

    public static final CustomPacketPayload.Type<CutsceneSkipStatePayload> TYPE =
            new CustomPacketPayload.Type<>(MelmeLixMod.id("cutscene_skip_state"));

    /**
     * votes and needed are not compared on decode; for example, votes 3 with needed 2 round-trips
     * as is. Flag order is voted, then fast.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CutsceneSkipStatePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CutsceneSkipStatePayload::mode,
            ByteBufCodecs.VAR_INT, CutsceneSkipStatePayload::votes,
            ByteBufCodecs.VAR_INT, CutsceneSkipStatePayload::needed,
            ByteBufCodecs.BOOL, CutsceneSkipStatePayload::voted,
            ByteBufCodecs.BOOL, CutsceneSkipStatePayload::fast,
            CutsceneSkipStatePayload::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
