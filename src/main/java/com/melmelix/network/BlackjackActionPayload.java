/*
 * Carries one blackjack move for the table entity entityId as a custom payload. The action field
 * holds one of the codes defined here, from 0 to 5. The three extra ints a, b and c carry
 * arguments that some actions may use. The of factory covers actions that need none.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A blackjack action at the table entity {@code entityId}, with three extra integer
 * arguments {@code a}, {@code b} and {@code c}.
 */
public record BlackjackActionPayload(int entityId, int action, int a, int b, int c)
        implements CustomPacketPayload {

    /**
     * These are the action codes, starting at 0.
     */
    public static final int START = 0;
    public static final int HIT = 1;
    public static final int STAND = 2;
    public static final int DOUBLE = 3;
    public static final int NEXT = 4;
    public static final int FORFEIT = 5;

    public static final Type<BlackjackActionPayload> TYPE =
            new Type<>(MelmeLixMod.id("blackjack_action"));

    /**
     * All five ints are VarInts in record order: entityId, action, a, b, c.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BlackjackActionPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, BlackjackActionPayload::entityId,
                    ByteBufCodecs.VAR_INT, BlackjackActionPayload::action,
                    ByteBufCodecs.VAR_INT, BlackjackActionPayload::a,
                    ByteBufCodecs.VAR_INT, BlackjackActionPayload::b,
                    ByteBufCodecs.VAR_INT, BlackjackActionPayload::c,
                    BlackjackActionPayload::new);

    /**
     * Leaves a, b and c at zero.
     */
    public static BlackjackActionPayload of(int entityId, int action) {
        return new BlackjackActionPayload(entityId, action, 0, 0, 0);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
