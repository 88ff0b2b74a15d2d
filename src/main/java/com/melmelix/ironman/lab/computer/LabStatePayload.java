/*
 * Record carrying the computer's position and its open, powered, printing, flags and balance
 * values from server to client. It is encoded by a composite stream codec and identified by TYPE.
 */
package com.melmelix.ironman.lab.computer;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server → client: the lab computer state the desktop window needs to paint.
 */
public record LabStatePayload(BlockPos pos, boolean open, boolean powered, int flags, int balance,
                              boolean printing)
        implements CustomPacketPayload {

    /**
     * This id must match the one the registrar uses in LabNetwork.
     */
    public static final Type<LabStatePayload> TYPE = new Type<>(MelmeLixMod.id("lab_state"));

    /**
     * Fields are written and read in exactly this order, so sender and receiver must agree on it.
     * Flags and balance use variable-length ints, where small non-negative values take fewer
     * bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LabStatePayload> CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, LabStatePayload::pos,
                    ByteBufCodecs.BOOL, LabStatePayload::open,
                    ByteBufCodecs.BOOL, LabStatePayload::powered,
                    ByteBufCodecs.VAR_INT, LabStatePayload::flags,
                    ByteBufCodecs.VAR_INT, LabStatePayload::balance,
                    ByteBufCodecs.BOOL, LabStatePayload::printing,
                    LabStatePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
