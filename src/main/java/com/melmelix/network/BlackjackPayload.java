/*
 * Sends a blackjack table's full state in one payload: eleven integer fields, the player's and
 * dealer's cards, a payout and a chat component. A hand-written codec writes each field in record
 * order and reads them back in the same order. Each card goes out as one byte, and the reader
 * clamps each hand's count. The simple factory builds payloads that carry only an action and a
 * message. The has method tests bits of flags against the F_ constants.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Full blackjack table state: scores, phase, result, flags, both hands, payout and a message. */
public record BlackjackPayload(
        int entityId, int action, int material, int stake, int tableType,
        int wins, int losses, int hand, int phase, int result, int flags,
        int[] player, int[] dealer, int payout, Component message) implements CustomPacketPayload {

    // ── actions ───────────────────────────────────────────────────────────────
    public static final int OPEN = 0;
    /**
     * The action field uses these codes, which are separate from the phase and result code sets
     * below.
     */
    public static final int STATE = 1;
    public static final int REFUSED = 2;
    public static final int CLOSE = 3;

    // ── phases ────────────────────────────────────────────────────────────────
    public static final int PLAYING = 0;
    public static final int HAND_OVER = 1;
    public static final int MATCH_OVER = 2;

    // ── result: how the last hand ended ───────────────────────────────────────
    public static final int R_NONE = 0;
    /**
     * These are the values of the result field. R_NONE (0) means no hand has ended.
     */
    public static final int R_WIN = 1;
    public static final int R_LOSE = 2;
    public static final int R_PUSH = 3;
    public static final int R_BLACKJACK = 4;
    public static final int R_DEALER_BJ = 5;
    public static final int R_BUST = 6;
    public static final int R_DEALER_BUST = 7;

    // ── flags ─────────────────────────────────────────────────────────────────
    public static final int F_DOUBLED = 1;
    /**
     * The flags are distinct powers of two, so any combination fits in flags, for example
     * F_DOUBLED | F_HARD = 5.
     */
    public static final int F_CAN_DOUBLE = 2;
    public static final int F_HARD = 4;
    public static final int F_RESHUFFLED = 8;
    public static final int F_RESUMED = 16;

    /** Upper bound on cards read per hand. */
    private static final int MAX_CARDS = 32;

    public static final Type<BlackjackPayload> TYPE =
            new Type<>(MelmeLixMod.id("blackjack"));

    /**
     * The writer and reader must list the fields in the same order. Adding or moving a field means
     * changing both lambdas together.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BlackjackPayload> CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.entityId);
                        buf.writeVarInt(p.action);
                        buf.writeVarInt(p.material);
                        buf.writeVarInt(p.stake);
                        buf.writeVarInt(p.tableType);
                        buf.writeVarInt(p.wins);
                        buf.writeVarInt(p.losses);
                        buf.writeVarInt(p.hand);
                        buf.writeVarInt(p.phase);
                        buf.writeVarInt(p.result);
                        buf.writeVarInt(p.flags);
                        writeCards(buf, p.player);
                        writeCards(buf, p.dealer);
                        buf.writeVarInt(p.payout);
                        // The message uses the trusted component codec on both the write and read
                        // sides.
                        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, p.message);
                    },
                    buf -> new BlackjackPayload(
                            buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                            buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                            buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                            readCards(buf), readCards(buf), buf.readVarInt(),
                            ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf)));

    private static void writeCards(RegistryFriendlyByteBuf buf, int[] cards) {
        buf.writeVarInt(cards.length);
        // writeByte keeps only the low 8 bits, and readCards reads them back unsigned. Card codes
        // therefore round-trip only in the range 0..255.
        for (int c : cards) buf.writeByte(c);
    }

    private static int[] readCards(RegistryFriendlyByteBuf buf) {
        // The count is clamped to the range 0..MAX_CARDS. A count of 40 reads 32 bytes, and a
        // count of -5 gives an empty hand.
        int n = Math.min(MAX_CARDS, Math.max(0, buf.readVarInt()));
        int[] out = new int[n];
        for (int i = 0; i < n; i++) out[i] = buf.readUnsignedByte();
        return out;
    }

    /** Payload with only an action and a message; every other field is zero or empty. */
    public static BlackjackPayload simple(int entityId, int action, Component message) {
        // Both hands are empty arrays, not null, so writeCards can take their lengths.
        return new BlackjackPayload(entityId, action, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                new int[0], new int[0], 0, message);
    }

    /**
     * Returns true when any bit of flag is set. With flags = 6 (F_CAN_DOUBLE | F_HARD),
     * has(F_HARD) is true and has(F_DOUBLED) is false.
     */
    public boolean has(int flag) {
        return (flags & flag) != 0;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
