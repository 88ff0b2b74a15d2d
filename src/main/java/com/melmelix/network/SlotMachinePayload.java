/*
 * Reports a slot machine event: a packed block position, an action code, three reels packed into
 * one int, an outcome kind, a player value and a chat component. pack and reel convert between the
 * three reel symbols and the reels int. The codec writes every field in declaration order. The
 * message goes through the component stream codec, which is why the codec needs a registry-aware
 * buffer.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Slot machine state: the machine position, an action code, three packed 4-bit reels, an outcome
 * kind, a player value and a message.
 */
public record SlotMachinePayload(long pos, int action, int reels, int outcome, int player,
                                 Component message) implements CustomPacketPayload {

    // action codes
    public static final int SEATED = 0;
    public static final int SPIN = 1;
    public static final int REFUSED = 2;
    public static final int MIRAGE = 3;
    /**
     * Action codes, sent as the action VarInt.
     */
    public static final int STOOD = 4;

    // outcome kinds
    public static final int FOOD = 0;
    public static final int JACKPOT = 1;
    public static final int DIRT = 2;
    /**
     * Outcome kinds, sent as the outcome VarInt.
     */
    public static final int GAUNTLET = 3;

    public static int pack(int reel1, int reel2, int reel3) {
        // Each reel keeps only its low four bits, so values run from 0 to 15, and anything above
        // wraps: a reel of 17 packs as 1. For example, pack(3, 7, 12) = 3 + 112 + 3072 = 3187.
        return (reel1 & 0xF) | ((reel2 & 0xF) << 4) | ((reel3 & 0xF) << 8);
    }

    public int reel(int i) {
        // Valid indices are 0 to 2. With reels = 3187, reel(1) = (3187 >> 4) & 15 = 199 & 15 = 7.
        return (reels >> (4 * i)) & 0xF;
    }

    public static final Type<SlotMachinePayload> TYPE = new Type<>(MelmeLixMod.id("slot_machine"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SlotMachinePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, SlotMachinePayload::pos,
            ByteBufCodecs.VAR_INT, SlotMachinePayload::action,
            ByteBufCodecs.VAR_INT, SlotMachinePayload::reels,
            ByteBufCodecs.VAR_INT, SlotMachinePayload::outcome,
            ByteBufCodecs.VAR_INT, SlotMachinePayload::player,
            ComponentSerialization.TRUSTED_STREAM_CODEC, SlotMachinePayload::message,
            SlotMachinePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
