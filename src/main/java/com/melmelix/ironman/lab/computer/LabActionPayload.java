package com.melmelix.ironman.lab.computer;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * An action sent from the lab computer screen to the server.
 *
 * @param pos    position of the computer block
 * @param action the action code
 * @param arg    first action argument
 * @param arg2   second action argument
 */
public record LabActionPayload(BlockPos pos, int action,
                               int arg, int arg2)
        implements CustomPacketPayload {
    public static final Type<LabActionPayload> TYPE =
            new Type<>(MelmeLixMod.id("lab_action"));

    /**
     * The field order here is the wire order. Reordering or adding a field breaks compatibility
     * between client and server.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LabActionPayload> CODEC
            = StreamCodec.composite(
            BlockPos.STREAM_CODEC, LabActionPayload::pos,
            ByteBufCodecs.VAR_INT, LabActionPayload::action,
            ByteBufCodecs.VAR_INT, LabActionPayload::arg,
            ByteBufCodecs.VAR_INT, LabActionPayload::arg2,
            LabActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
