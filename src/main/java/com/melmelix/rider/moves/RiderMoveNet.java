package com.melmelix.rider.moves;

import com.melmelix.MelmeLixMod;
import com.melmelix.gauntlet.GemAbility;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Network for Rider moves.
 * <ul>
 *   <li>{@link ReleasePayload} (client to server): the held key came up.</li>
 *   <li>{@link StatePayload} (server to client): the state of the run a
 *       player is performing — the ability, the current stage, move data,
 *       the target and the anchor point.</li>
 *   <li>{@link FxPayload} (server to client): a one-shot effect between two
 *       points.</li>
 *   <li>{@link StatusPayload} (server to client): a status shown on one
 *       entity.</li>
 * </ul>
 */
public final class RiderMoveNet {

    /** Handlers for incoming payloads; no-ops until the client sets them. */
    public static Consumer<StatePayload> onState = p -> {};
    /**
     * Replaced wholesale rather than chained, so only the last assignment is called; it always
     * runs on the main thread because of enqueueWork.
     */
    public static Consumer<FxPayload> onFx = p -> {};
    public static Consumer<StatusPayload> onStatus = p -> {};

    private RiderMoveNet() {}

    static void payloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("rider_moves");
        // All handlers defer through enqueueWork, so the consumers and RiderMoves.release run on
        // the main thread, never on the network thread that decoded the packet.
        r.playToClient(StatePayload.TYPE, StatePayload.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> onState.accept(p)));
        r.playToClient(FxPayload.TYPE, FxPayload.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> onFx.accept(p)));
        r.playToClient(StatusPayload.TYPE, StatusPayload.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> onStatus.accept(p)));
        r.playToServer(ReleasePayload.TYPE, ReleasePayload.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    GemAbility[] all = GemAbility.values();
                    // The ability index comes from the client, so it is bounds-checked against the
                    // enum before indexing; an out-of-range value is dropped without any reply.
                    if (ctx.player() instanceof ServerPlayer sp
                            && p.ability() >= 0 && p.ability() < all.length) {
                        RiderMoves.release(sp, all[p.ability()]);
                    }
                }));
    }

    /**
     * The state of one player's run. {@code stage} is -1 once the run has
     * ended, {@code target} is -1 without a target, and the point is only
     * sent when {@code hasPoint} is set.
     */
    public record StatePayload(int owner, int ability, int stage, int data,
                               int target, boolean hasPoint, float x, float y, float z, int age)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StatePayload> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("rider_move_state"));

        public static final StreamCodec<RegistryFriendlyByteBuf, StatePayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.owner);
                    buf.writeVarInt(p.ability);
                    // Varints are cheapest for small non-negative values and a negative one always
                    // takes five bytes, so -1 is sent as 0; the reader subtracts 1 to undo it.
                    buf.writeVarInt(p.stage + 1); // shift -1 (ended) into the unsigned range
                    buf.writeVarInt(p.data);
                    // Same +1 shift as stage: a missing target (-1) goes on the wire as 0.
                    buf.writeVarInt(p.target + 1);
                    buf.writeBoolean(p.hasPoint);
                    // The point is only written when present, and the reader must make the same
                    // choice from the same boolean or every later field shifts.
                    if (p.hasPoint) {
                        buf.writeFloat(p.x);
                        buf.writeFloat(p.y);
                        buf.writeFloat(p.z);
                    }
                    // Written last, after the optional point, so the reader takes it last as well;
                    // the sender clamps it to 0 or more.
                    buf.writeVarInt(p.age);
                },
                buf -> {
                    int owner = buf.readVarInt();
                    int ability = buf.readVarInt();
                    int stage = buf.readVarInt() - 1;
                    int data = buf.readVarInt();
                    int target = buf.readVarInt() - 1;
                    boolean has = buf.readBoolean();
                    // Without a point the coordinates decode as 0, so receivers must check
                    // hasPoint rather than the coordinates.
                    float x = has ? buf.readFloat() : 0;
                    float y = has ? buf.readFloat() : 0;
                    float z = has ? buf.readFloat() : 0;
                    // Field reads must stay in exactly the write order; the constructor argument
                    // order is separate from the wire order.
                    return new StatePayload(owner, ability, stage, data, target, has, x, y, z, buf.readVarInt());
                });

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * A one-shot effect from point A to point B. A is sent at double
     * precision, B at float precision.
     */
    public record FxPayload(int kind, int entity, double ax, double ay, double az,
                            double bx, double by, double bz, float size) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<FxPayload> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("rider_move_fx"));

        public static final StreamCodec<RegistryFriendlyByteBuf, FxPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.kind);
                    // Decoded by subtracting 1, so -1 round-trips as 0 on the wire.
                    buf.writeVarInt(p.entity + 1);   // shift -1 (none) into the unsigned range
                    buf.writeDouble(p.ax); buf.writeDouble(p.ay); buf.writeDouble(p.az);
                    // B is narrowed to float, so it loses precision far from the origin; A stays
                    // at full double precision.
                    buf.writeFloat((float) p.bx); buf.writeFloat((float) p.by); buf.writeFloat((float) p.bz);
                    buf.writeFloat(p.size);
                },
                buf -> {
                    int kind = buf.readVarInt();
                    int entity = buf.readVarInt() - 1;
                    double ax = buf.readDouble(), ay = buf.readDouble(), az = buf.readDouble();
                    // B comes back widened from float, so it may not equal the sender's value
                    // exactly.
                    double bx = buf.readFloat(), by = buf.readFloat(), bz = buf.readFloat();
                    return new FxPayload(kind, entity, ax, ay, az, bx, by, bz, buf.readFloat());
                });

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A status with its remaining ticks and strength, shown on one entity. */
    public record StatusPayload(int entity, int status, int ticks, float strength)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StatusPayload> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("rider_move_status"));

        public static final StreamCodec<RegistryFriendlyByteBuf, StatusPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    // Unlike the other payloads there is no shift here, so a negative entity or
                    // ticks value costs five bytes.
                    buf.writeVarInt(p.entity);
                    buf.writeVarInt(p.status);
                    buf.writeVarInt(p.ticks);
                    buf.writeFloat(p.strength);
                },
                buf -> new StatusPayload(buf.readVarInt(), buf.readVarInt(),
                        buf.readVarInt(), buf.readFloat()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client to server: a held move key came up. Carries the ability so the
     *  receiver knows which held move must release. */
    public record ReleasePayload(int ability) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ReleasePayload> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("rider_move_release"));

        public static final StreamCodec<RegistryFriendlyByteBuf, ReleasePayload> CODEC = StreamCodec.of(
                (buf, p) -> buf.writeVarInt(p.ability),
                buf -> new ReleasePayload(buf.readVarInt()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
