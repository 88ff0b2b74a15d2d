/*
 * Carries every arcade versus message in one payload type under the arcade_versus id. The kind
 * code tells receivers which of the other fields matter. The game name, value, short text and byte
 * blob travel together. Messages without a blob are built through of.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Multiplayer arcade versus traffic. {@code kind} selects the message; {@code data} is an
 * opaque byte blob of at most {@link #MAX_DATA} bytes.
 */
public record ArcadeVersusPayload(int kind, String game, int value, String text, byte[] data)
        implements CustomPacketPayload {

    /**
     * The codec refuses byte arrays longer than this, in both directions.
     */
    public static final int MAX_DATA = 8192;

    // ── kinds ─────────────────────────────────────────────────────────────────
    public static final int LOBBY = 1;
    public static final int CANCEL = 2;
    public static final int ACCEPT = 3;
    public static final int DECLINE = 4;
    public static final int INPUT = 5;
    public static final int STATE = 6;
    public static final int OVER = 7;
    public static final int REMATCH = 8;

    /**
     * These codes form a separate range from 1 to 8. Kinds are compared as plain ints, so every
     * value must stay distinct across both groups.
     */
    public static final int CHALLENGED = 20;
    public static final int WAITING = 21;
    public static final int START = 22;
    public static final int ENDED = 23;
    public static final int REMATCH_ASK = 24;

    public static final Type<ArcadeVersusPayload> TYPE =
            new Type<>(MelmeLixMod.id("arcade_versus"));

    /**
     * The field order on the wire is kind, game (max 64), value, text (max 48), then data (max
     * MAX_DATA). The array is sent with its length first, so data must not be null.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ArcadeVersusPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, ArcadeVersusPayload::kind,
                    ByteBufCodecs.stringUtf8(64), ArcadeVersusPayload::game,
                    ByteBufCodecs.VAR_INT, ArcadeVersusPayload::value,
                    ByteBufCodecs.stringUtf8(48), ArcadeVersusPayload::text,
                    ByteBufCodecs.byteArray(MAX_DATA), ArcadeVersusPayload::data,
                    ArcadeVersusPayload::new);

    /** Payload with empty {@code data}. */
    public static ArcadeVersusPayload of(int kind, String game, int value, String text) {
        // A fresh zero-length array gives the codec a non-null blob to write.
        return new ArcadeVersusPayload(kind, game, value, text, new byte[0]);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
