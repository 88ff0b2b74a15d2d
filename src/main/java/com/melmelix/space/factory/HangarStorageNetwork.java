/*
 * Defines the hangar console's network protocol and registers it on the mod bus under one
 * registrar. Lift and Bay travel from server to client and are passed to the replaceable client
 * hooks below. Action travels from client to server and reaches HangarStorage.handle only when the
 * sender is a server player. Every handler defers its work with enqueueWork, so hooks and
 * HangarStorage run on the main thread, not the network thread. Each record's codec writes its
 * fields in a fixed order that its reader must mirror exactly.
 */
package com.melmelix.space.factory;

import com.melmelix.MelmeLixMod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The hangar bay console protocol: a {@link Lift} carries lift animation state to the client, a
 * {@link Bay} snapshot feeds the HUD, and an {@link Action} carries each console click to the server,
 * where {@link HangarStorage} handles it.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class HangarStorageNetwork {
    private HangarStorageNetwork() {}

    /** Client renderer hook; a no-op until the client replaces it. */
    public static Consumer<Lift> clientLift = p -> {};

    /** Client HUD hook for bay snapshots; a no-op until the client replaces it. */
    public static Consumer<Bay> clientBay = p -> {};

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("space_hangar_storage");
        // Until the client swaps in real hooks, incoming Lift and Bay packets are accepted but
        // have no effect.
        r.playToClient(Lift.TYPE, Lift.CODEC, (m, ctx) -> ctx.enqueueWork(() -> clientLift.accept(m)));
        r.playToClient(Bay.TYPE, Bay.CODEC, (m, ctx) -> ctx.enqueueWork(() -> clientBay.accept(m)));
        r.playToServer(Action.TYPE, Action.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            // An Action whose context player is not a ServerPlayer is silently ignored.
            if (ctx.player() instanceof ServerPlayer p) HangarStorage.handle(p, m);
        }));
    }

    /**
     * Client side: builds an Action from a console click. The action argument is expected to be
     * one of the STORE, RETRIEVE or HOLD codes at the end of this class.
     */
    public static void send(int station, int bay, int action, UUID ship) {
        // A null ship is replaced with a fixed UUID so the codec always has a value to write. The
        // server therefore never receives null in Action.ship.
        PacketDistributor.sendToServer(new Action(station, bay, action, ship == null
                ? new UUID(0, 0) : ship));
    }

    /** Lift animation state for one bay. */
    public record Lift(int station, int bay, int mode, long start, float across, float along, float yaw, int ship)
            implements CustomPacketPayload {
        /**
         * Each payload type needs its own id; the three ids here must stay distinct.
         */
        public static final CustomPacketPayload.Type<Lift> TYPE = new CustomPacketPayload.Type<>(MelmeLixMod.id("hangar_lift"));
        public static final StreamCodec<FriendlyByteBuf, Lift> CODEC = StreamCodec.of((buf, m) -> {
            buf.writeVarInt(m.station);
            buf.writeVarInt(m.bay);
            // Mode goes out as one byte and readByte returns it signed, so only modes from -128 to
            // 127 survive the round trip.
            buf.writeByte(m.mode);
            buf.writeLong(m.start);
            buf.writeFloat(m.across);
            buf.writeFloat(m.along);
            buf.writeFloat(m.yaw);
            // Shifting by one keeps the varint non-negative. With ship -1 the wire value is 0,
            // with ship 5 it is 6, and the reader subtracts 1 to undo the shift.
            buf.writeVarInt(m.ship + 1); // -1 sentinel
        }, buf -> new Lift(buf.readVarInt(), buf.readVarInt(), buf.readByte(), buf.readLong(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readVarInt() - 1));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One hull in a roster: enough to paint the row and gate its button. */
    public record Row(UUID ship, int tier, String name, float hull, float fuel, boolean fits) {}

    /** Bay snapshot for the console HUD; at most 64 rows are sent. */
    public record Bay(int station, int bay, BlockPos clamp, boolean cradle, int docked, int dockedTier,
                      String dockedName, String dockedOwner, boolean mine, boolean hold, String block,
                      boolean free, boolean busy, List<Row> rows, int max) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Bay> TYPE = new CustomPacketPayload.Type<>(MelmeLixMod.id("hangar_bay"));
        public static final StreamCodec<FriendlyByteBuf, Bay> CODEC = StreamCodec.of((buf, m) -> {
            buf.writeVarInt(m.station);
            buf.writeVarInt(m.bay);
            buf.writeBlockPos(m.clamp);
            buf.writeBoolean(m.cradle);
            // Same shift as Lift.ship: a wire value of 0 decodes back to -1, an empty bay.
            buf.writeVarInt(m.docked + 1); // -1 = bay empty
            buf.writeVarInt(m.dockedTier);
            // These string limits of 64 and 128 must equal the readUtf limits in the reader, or
            // decoding will reject strings the writer accepted.
            buf.writeUtf(m.dockedName, 64);
            buf.writeUtf(m.dockedOwner, 64);
            buf.writeBoolean(m.mine);
            buf.writeBoolean(m.hold);
            buf.writeUtf(m.block, 128);
            buf.writeBoolean(m.free);
            buf.writeBoolean(m.busy);
            // The written count is the capped count, so the reader loops exactly as many times as
            // rows were written. Max still carries its own value after the rows.
            int n = Math.min(64, m.rows.size());
            buf.writeVarInt(n);
            for (int i = 0; i < n; i++) {
                Row r = m.rows.get(i);
                UUIDUtil.STREAM_CODEC.encode(buf, r.ship());
                buf.writeVarInt(r.tier());
                buf.writeUtf(r.name(), 64);
                buf.writeFloat(r.hull());
                buf.writeFloat(r.fuel());
                buf.writeBoolean(r.fits());
            }
            buf.writeVarInt(m.max);
        }, buf -> {
            // Reads happen in exactly the write order above. A field added to the writer must be
            // read at the same position here, or every later field shifts.
            int station = buf.readVarInt(), bay = buf.readVarInt();
            BlockPos clamp = buf.readBlockPos();
            boolean cradle = buf.readBoolean();
            int docked = buf.readVarInt() - 1, tier = buf.readVarInt();
            String name = buf.readUtf(64), owner = buf.readUtf(64);
            boolean mine = buf.readBoolean(), hold = buf.readBoolean();
            String block = buf.readUtf(128);
            boolean free = buf.readBoolean(), busy = buf.readBoolean();
            // Rows arrive without the record's fits method; each fits flag is whatever the server
            // computed.
            int n = Math.min(64, buf.readVarInt());
            List<Row> rows = new ArrayList<>();
            for (int i = 0; i < n; i++)
                rows.add(new Row(UUIDUtil.STREAM_CODEC.decode(buf), buf.readVarInt(), buf.readUtf(64),
                        buf.readFloat(), buf.readFloat(), buf.readBoolean()));
            // Max is read only after all rows, matching the writer, which sends it last.
            int max = buf.readVarInt();
            return new Bay(station, bay, clamp, cradle, docked, tier, name, owner, mine, hold, block,
                    free, busy, rows, max);
        });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A console click sent to the server; {@code ship} is the all-zero UUID when none is given. */
    public record Action(int station, int bay, int action, UUID ship) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Action> TYPE = new CustomPacketPayload.Type<>(MelmeLixMod.id("hangar_bay_action"));
        public static final StreamCodec<FriendlyByteBuf, Action> CODEC = StreamCodec.of((buf, m) -> {
            buf.writeVarInt(m.station);
            buf.writeVarInt(m.bay);
            buf.writeVarInt(m.action);
            // The UUID is written as two raw longs, so every Action carries a fixed-size ship
            // field even when no hull was chosen.
            UUIDUtil.STREAM_CODEC.encode(buf, m.ship);
        }, buf -> new Action(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                UUIDUtil.STREAM_CODEC.decode(buf)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * These are the action codes carried in Action.action and interpreted by HangarStorage.
     */
    public static final int STORE = 0;
    public static final int RETRIEVE = 1;
    public static final int HOLD = 2;
}
