/*
 * Carries one casino scene command: an action code (START or STOP), a winner, a mine flag, two
 * double-precision positions each paired with a float (lift and yaw), and an elapsed count. The
 * codec is written by hand, so the write order and the argument order of the decoding constructor
 * call must stay identical. stop builds the STOP form with every field but winner zeroed.
 */
package com.melmelix.network;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Drives the casino scene. One payload, two actions —
 *
 *  START — described by {@code (ox,oy,oz) lift (sx,sy,sz) yaw} and {@code elapsed}.
 *  STOP  — ends the scene for {@code winner}; all other fields are zero.
 */
public record CasinoScenePayload(int action,
                                 int winner,
                                 boolean mine,
                                 double ox, double oy, double oz, float lift,
                                 double sx, double sy, double sz, float yaw,
                                 int elapsed) implements CustomPacketPayload {

    /**
     * Values for action; the codec does not check them, so any other int round-trips unchanged.
     */
    public static final int START = 0;
    public static final int STOP = 1;

    public static final CustomPacketPayload.Type<CasinoScenePayload> TYPE =
            new CustomPacketPayload.Type<>(MelmeLixMod.id("casino_scene"));

    /**
     * Wire layout is VarInt action, VarInt winner, one boolean byte, three doubles, a float, three
     * doubles, a float, then VarInt elapsed. That is 56 fixed bytes for the six doubles and two
     * floats, plus the VarInts. Adding a field means editing both lambdas at the same position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CasinoScenePayload> CODEC =
            StreamCodec.<RegistryFriendlyByteBuf, CasinoScenePayload>of(
                    (buf, p) -> {
                        buf.writeVarInt(p.action);
                        buf.writeVarInt(p.winner);
                        buf.writeBoolean(p.mine);
                        buf.writeDouble(p.ox);
                        buf.writeDouble(p.oy);
                        buf.writeDouble(p.oz);
                        buf.writeFloat(p.lift);
                        buf.writeDouble(p.sx);
                        buf.writeDouble(p.sy);
                        buf.writeDouble(p.sz);
                        buf.writeFloat(p.yaw);
                        // elapsed is written last and matched by the final readVarInt below; a
                        // negative value still round-trips but costs five bytes.
                        buf.writeVarInt(p.elapsed);
                    },
                    buf -> new CasinoScenePayload(buf.readVarInt(), buf.readVarInt(),
                            buf.readBoolean(),
                            buf.readDouble(), buf.readDouble(), buf.readDouble(),
                            buf.readFloat(),
                            buf.readDouble(), buf.readDouble(), buf.readDouble(),
                            buf.readFloat(), buf.readVarInt()));

    /**
     * The START-only fields are filled with zeros and false. For example, stop(3) gives action 1
     * and winner 3, with everything else zero.
     */
    public static CasinoScenePayload stop(int winner) {
        return new CasinoScenePayload(STOP, winner, false,
                0, 0, 0, 0f, 0, 0, 0, 0f, 0);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
