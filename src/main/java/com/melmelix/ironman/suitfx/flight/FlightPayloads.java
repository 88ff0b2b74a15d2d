/*
 * Defines the three suit flight packet shapes, each a record carrying its own payload type id and
 * a stream codec that turns it into bytes and back. Each codec's writer and reader must visit the
 * fields in the same order, and the reader must pass them to the record constructor in declaration
 * order, or every later field is read misaligned. Whole numbers travel as var ints and fractional
 * values as floats or doubles. Each type() returns the record's own TYPE so the registrar in
 * FlightNetwork can match an incoming packet to its codec.
 */
package com.melmelix.ironman.suitfx.flight;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The suit flight payloads: flight state and nose-dive state to clients, flight actions to the
 * server.
 */
public final class FlightPayloads {

    private FlightPayloads() {}

    /** Server → client: one entity's flight state. */
    public record FlightState(int entityId, int flags, float ice, int hits, float arc,
                              float speed, float phase, int ticks)
            implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<FlightState> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("suit_flight_state"));

        public static final StreamCodec<RegistryFriendlyByteBuf, FlightState> CODEC =
                StreamCodec.of(
                        (b, s) -> {
                            // Var ints take one byte for values 0 to 127, so a small entity id
                            // such as 42 costs one byte instead of four, while any negative value
                            // takes five.
                            b.writeVarInt(s.entityId);
                            b.writeVarInt(s.flags);
                            b.writeFloat(s.ice);
                            b.writeVarInt(s.hits);
                            b.writeFloat(s.arc);
                            b.writeFloat(s.speed);
                            b.writeFloat(s.phase);
                            b.writeVarInt(s.ticks);
                        },
                        b -> new FlightState(b.readVarInt(), b.readVarInt(), b.readFloat(),
                                b.readVarInt(), b.readFloat(), b.readFloat(), b.readFloat(),
                                b.readVarInt()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server → client: one entity's nose-dive state with its position. */
    public record NoseDiveState(int entityId, int mode, int kind, float power, float radius,
                                double x, double y, double z)
            implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<NoseDiveState> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("nose_dive_state"));

        public static final StreamCodec<RegistryFriendlyByteBuf, NoseDiveState> CODEC =
                StreamCodec.of(
                        (b, s) -> {
                            b.writeVarInt(s.entityId);
                            b.writeVarInt(s.mode);
                            b.writeVarInt(s.kind);
                            b.writeFloat(s.power);
                            b.writeFloat(s.radius);
                            // The position goes as full doubles, eight bytes each, so the
                            // coordinates arrive at full precision rather than rounded to float.
                            b.writeDouble(s.x);
                            b.writeDouble(s.y);
                            b.writeDouble(s.z);
                        },
                        b -> new NoseDiveState(b.readVarInt(), b.readVarInt(), b.readVarInt(),
                                b.readFloat(), b.readFloat(), b.readDouble(), b.readDouble(),
                                b.readDouble()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client → server: a flight action with an action-specific value. */
    public record FlightAction(int action, int value) implements CustomPacketPayload {
        /**
         * Codes carried in the action field; SuitFlight.action receives both fields and decides
         * what value means for each code.
         */
        public static final int TOGGLE = 0;
        public static final int BOOST = 1;
        public static final int BRAKE = 2;
        public static final int QTE_HIT = 3;
        public static final int INPUT = 4;
        public static final int ROLL = 5;
        public static final int NOSE_DIVE = 6;

        public static final CustomPacketPayload.Type<FlightAction> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("suit_flight_action"));

        /**
         * composite pairs each getter with its codec and feeds the decoded values to the
         * constructor in the listed order, so action is always written and read before value.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FlightAction> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT, FlightAction::action,
                        ByteBufCodecs.VAR_INT, FlightAction::value,
                        FlightAction::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
