package com.melmelix.space.shipyard;

import com.melmelix.MelmeLixMod;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Shipyard networking: the client asks for the bay ({@link Ask}), the server
 * answers with the ship listing ({@link Bay}); the client can then study a
 * design ({@link Study}) or fit a module to a ship ({@link Fit}). All
 * server-side work is delegated to {@link ShipRefit}.
 */
public final class ShipyardNetwork {

    private ShipyardNetwork() {}

    /** Client-side handler for {@link Bay}; a no-op until the client installs one. */
    public static volatile Consumer<Bay> clientBay = b -> {};

    static void register(IEventBus modBus) {
        modBus.addListener(ShipyardNetwork::payloads);
    }

    private static void payloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("space_shipyard");
        // ── server → client: the bay listing (answer to Ask) ───────────────────
        r.playToClient(Bay.TYPE, Bay.CODEC,
            (m, ctx) -> ctx.enqueueWork(() -> clientBay.accept(m)));
        // ── client → server: ask for the bay ───────────────────────────────────
        r.playToServer(Ask.TYPE, Ask.CODEC,
            (m, ctx) -> ctx.enqueueWork(() -> {
                // Each handler checks for a ServerPlayer inside the enqueued task, so the
                // ShipRefit calls run on the main thread and only for a server-side player.
                if (ctx.player() instanceof ServerPlayer p) {
                    ShipRefit.ask(p, m.computer());
                }
            }));
        // ── client → server: study a design ────────────────────────────────────
        r.playToServer(Study.TYPE, Study.CODEC,
            (m, ctx) -> ctx.enqueueWork(() -> {
                if (ctx.player() instanceof ServerPlayer p) {
                    ShipRefit.study(p, m.computer(), m.id());
                }
            }));
        // ── client → server: fit a module to a ship ────────────────────────────
        r.playToServer(Fit.TYPE, Fit.CODEC,
            (m, ctx) -> ctx.enqueueWork(() -> {
                if (ctx.player() instanceof ServerPlayer p) {
                    ShipRefit.fit(p, m);
                }
            }));
    }

    // ── payloads ───────────────────────────────────────────────────────────────

    /** One ship in the bay listing. */
    public record Entry(int entityId, int frame, String name, CompoundTag loadout,
                        float hull, float charge, boolean docked) {}

    /** Server → client: the ships listed at {@code computer}, at most {@link #MAX}. */
    public record Bay(BlockPos computer, List<Entry> ships) implements CustomPacketPayload {
        public static final int MAX = 24;
        public static final Type<Bay> TYPE =
            new Type<>(MelmeLixMod.id("shipyard_bay"));
        public static final StreamCodec<FriendlyByteBuf, Bay> CODEC =
            StreamCodec.of(
                (buf, m) -> {
                    buf.writeBlockPos(m.computer);
                    // Only the first MAX ships are written, so a longer list is cut off quietly;
                    // the count sent always matches the entries that follow it.
                    int n = Math.min(MAX, m.ships.size());
                    buf.writeVarInt(n);
                    for (int i = 0; i < n; i++) {
                        Entry e = m.ships.get(i);
                        buf.writeVarInt(e.entityId);
                        buf.writeVarInt(e.frame);
                        // Names longer than 64 characters fail here when the packet is written;
                        // readUtf on the other side uses the same limit.
                        buf.writeUtf(e.name, 64);
                        buf.writeNbt(e.loadout);
                        buf.writeFloat(e.hull);
                        buf.writeFloat(e.charge);
                        buf.writeBoolean(e.docked);
                    }
                },
                buf -> {
                    BlockPos pos = buf.readBlockPos();
                    // The count is clamped again on read, because the sender cannot be relied on
                    // to honour MAX. A larger count would leave unread entries in the buffer.
                    int n = Math.min(MAX, buf.readVarInt());
                    List<Entry> out = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        int id = buf.readVarInt();
                        int frame = buf.readVarInt();
                        String name = buf.readUtf(64);
                        // A missing tag is stored as an empty compound, so Entry.loadout is never
                        // null on the client.
                        CompoundTag l = buf.readNbt();
                        // The three trailing reads run in argument order, left to right, which
                        // matches the write order hull, charge, docked. Reordering the arguments
                        // would swap the values.
                        out.add(new Entry(id, frame, name,
                            l == null ? new CompoundTag() : l,
                            buf.readFloat(), buf.readFloat(), buf.readBoolean()));
                    }
                    return new Bay(pos, out);
                });

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client → server: ask for the bay at {@code computer}. */
    public record Ask(BlockPos computer) implements CustomPacketPayload {
        public static final Type<Ask> TYPE =
            new Type<>(MelmeLixMod.id("shipyard_ask"));
        public static final StreamCodec<FriendlyByteBuf, Ask> CODEC =
            StreamCodec.of(
                (buf, m) -> buf.writeBlockPos(m.computer),
                buf -> new Ask(buf.readBlockPos()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client → server: study {@code id} at the construct. */
    public record Study(BlockPos computer, String id) implements CustomPacketPayload {
        public static final Type<Study> TYPE =
            new Type<>(MelmeLixMod.id("shipyard_study"));
        public static final StreamCodec<FriendlyByteBuf, Study> CODEC =
            StreamCodec.of(
                (buf, m) -> { buf.writeBlockPos(m.computer); buf.writeUtf(m.id, 96); },
                buf -> new Study(buf.readBlockPos(), buf.readUtf(96)));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Client → server: fit a module to the ship {@code entityId}. {@code invSlot}
     * is shifted by one on the wire so that -1 is sent as 0.
     */
    public record Fit(BlockPos computer, int entityId, int slot, int invSlot)
            implements CustomPacketPayload {
        public static final Type<Fit> TYPE =
            new Type<>(MelmeLixMod.id("shipyard_fit"));
        public static final StreamCodec<FriendlyByteBuf, Fit> CODEC =
            StreamCodec.of(
                (buf, m) -> {
                    buf.writeBlockPos(m.computer);
                    buf.writeVarInt(m.entityId);
                    buf.writeVarInt(m.slot);
                    // The +1 keeps -1 (no inventory slot) at zero, so the smallest value on the
                    // wire is non-negative. For example, invSlot -1 goes out as 0 and comes back
                    // as -1, and invSlot 5 goes out as 6.
                    buf.writeVarInt(m.invSlot + 1);
                },
                buf -> new Fit(buf.readBlockPos(), buf.readVarInt(),
                    buf.readVarInt(), buf.readVarInt() - 1));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
