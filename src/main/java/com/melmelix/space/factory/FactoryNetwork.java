/*
 * Carries the factory's traffic between server and client as four custom payloads registered on
 * the mod bus. Sync and Open flow to the client and are handed to the replaceable clientSync and
 * clientOpen consumers; Action and Launch flow to the server and reach Factories.handle and
 * Hangar.requestLaunch with the sending player. Every handler defers its work through enqueueWork
 * so it runs on the game thread instead of the network thread. Each codec writes and reads its
 * fields in the same fixed order, so a field change must be made on both sides.
 */
package com.melmelix.space.factory;

import com.melmelix.MelmeLixMod;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Factory payloads: the queue state and panel opening to the client, and the
 * player's factory commands and launch requests back to the server.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class FactoryNetwork {

    /** Client-side handlers; no-ops until the client replaces them. */
    public static Consumer<Sync> clientSync = p -> {
    };
    public static Consumer<Open> clientOpen = p -> {
    };

    private FactoryNetwork() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The string is the registrar's version, which these payloads are negotiated under between
        // client and server.
        PayloadRegistrar r = event.registrar("space_factory");
        // The lambda reads clientSync when each packet arrives, not when it is registered, so a
        // client that swaps the consumer later still receives every later sync.
        r.playToClient(Sync.TYPE, Sync.CODEC,
                (m, ctx) -> ctx.enqueueWork(() -> clientSync.accept(m)));
        r.playToClient(Open.TYPE, Open.CODEC,
                (m, ctx) -> ctx.enqueueWork(() -> clientOpen.accept(m)));
        r.playToServer(Action.TYPE, Action.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            // Packets whose context has no ServerPlayer are dropped without a reply.
            if (ctx.player() instanceof ServerPlayer p) {
                Factories.handle(p, m);
            }
        }));
        r.playToServer(Launch.TYPE, Launch.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer p) {
                Hangar.requestLaunch(p);
            }
        }));
    }

    /**
     * A station's factory queue and the entity ids in each of its bays, for the
     * client. Ids and ordinals are sent shifted by one so -1 encodes as a VarInt.
     */
    public record Sync(int station, int blueprint, int done, int paid, int running,
                       int convey, float conveyT, boolean waiting,
                       int[] docked, int[] beam, int[] launching, int site)
            implements CustomPacketPayload {
        /** Most bays sent over the wire. */
        public static final int MAX_BAYS = 16;

        public static final Type<Sync> TYPE = new Type<>(MelmeLixMod.id("factory_sync"));
        public static final StreamCodec<FriendlyByteBuf, Sync> CODEC = StreamCodec.of(
                (buf, m) -> {
                    buf.writeVarInt(m.station);
                    // With the shift, an idle blueprint of -1 is written as 0 and read back as 0 -
                    // 1 = -1; done and paid are sent unshifted.
                    buf.writeVarInt(m.blueprint + 1);
                    buf.writeVarInt(m.done);
                    buf.writeVarInt(m.paid);
                    buf.writeVarInt(m.running + 1);
                    buf.writeVarInt(m.convey + 1);
                    buf.writeFloat(m.conveyT);
                    buf.writeBoolean(m.waiting);
                    // The bay count comes from docked alone, and the loop indexes beam and
                    // launching with the same i, so those arrays must be at least as long as
                    // docked; with 20 bays only bays 0 to 15 are sent.
                    int n = Math.min(Sync.MAX_BAYS, m.docked.length);
                    buf.writeVarInt(n);
                    for (int i = 0; i < n; i++) {
                        buf.writeVarInt(m.docked[i] + 1);
                        buf.writeVarInt(m.beam[i] + 1);
                        buf.writeVarInt(m.launching[i] + 1);
                    }
                    buf.writeVarInt(m.site + 1);
                },
                buf -> {
                    int station = buf.readVarInt();
                    int blueprint = buf.readVarInt() - 1;
                    int done = buf.readVarInt();
                    int paid = buf.readVarInt();
                    int running = buf.readVarInt() - 1;
                    int convey = buf.readVarInt() - 1;
                    float conveyT = buf.readFloat();
                    boolean waiting = buf.readBoolean();
                    // The reader applies the same cap, so the three arrays it builds always share
                    // length n and never exceed 16 entries.
                    int n = Math.min(Sync.MAX_BAYS, buf.readVarInt());
                    int[] d = new int[n];
                    int[] b = new int[n];
                    int[] la = new int[n];
                    for (int i = 0; i < n; i++) {
                        d[i] = buf.readVarInt() - 1;
                        b[i] = buf.readVarInt() - 1;
                        la[i] = buf.readVarInt() - 1;
                    }
                    int site = buf.readVarInt() - 1;
                    return new Sync(station, blueprint, done, paid, running, convey,
                            conveyT, waiting, d, b, la, site);
                });

        /** How many bays this station reports. */
        public int bays() {
            // On a received packet this is at most MAX_BAYS.
            return docked.length;
        }

        public int docked(int i) {
            // An index outside the received bays yields -1, the same value an empty slot carries,
            // so callers need no separate bounds check.
            return i >= 0 && i < docked.length ? docked[i] : -1;
        }

        public int beam(int i) {
            return i >= 0 && i < beam.length ? beam[i] : -1;
        }

        public int launching(int i) {
            return i >= 0 && i < launching.length ? launching[i] : -1;
        }

        /** The bay holding {@code entityId}, plus its slot (3 launching / 2 beam / 1 docked), or {-1, 0}. */
        public int[] find(int entityId) {
            // Bays are scanned in order and the first match wins; within a bay, launching is
            // checked before beam, and beam before docked. For example, an id held on bay 2's beam
            // returns {2, 2}. The loop bounds come from docked, which the decoder keeps equal in
            // length to the other two arrays.
            for (int i = 0; i < docked.length; i++) {
                if (launching[i] == entityId) {
                    return new int[]{i, 3};
                }
                if (beam[i] == entityId) {
                    return new int[]{i, 2};
                }
                if (docked[i] == entityId) {
                    return new int[]{i, 1};
                }
            }
            return new int[]{-1, 0};
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server → client: open the factory panel. */
    public record Open(int station, BlockPos pos) implements CustomPacketPayload {
        public static final Type<Open> TYPE = new Type<>(MelmeLixMod.id("factory_open"));
        public static final StreamCodec<FriendlyByteBuf, Open> CODEC = StreamCodec.of(
                (buf, m) -> {
                    buf.writeVarInt(m.station);
                    buf.writeBlockPos(m.pos);
                },
                buf -> new Open(buf.readVarInt(), buf.readBlockPos()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client → server: a factory command. */
    public record Action(int station, BlockPos pos, int action, int arg)
            implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(MelmeLixMod.id("factory_action"));
        public static final StreamCodec<FriendlyByteBuf, Action> CODEC = StreamCodec.of(
                (buf, m) -> {
                    buf.writeVarInt(m.station);
                    buf.writeBlockPos(m.pos);
                    // action and arg travel as plain ints; their meaning is decided by
                    // Factories.handle.
                    buf.writeVarInt(m.action);
                    buf.writeVarInt(m.arg);
                },
                buf -> new Action(buf.readVarInt(), buf.readBlockPos(),
                        buf.readVarInt(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client → server: request a launch. */
    public record Launch() implements CustomPacketPayload {
        public static final Type<Launch> TYPE = new Type<>(MelmeLixMod.id("factory_launch"));
        /**
         * The unit codec writes no bytes and always decodes to this one instance, so the server
         * handler has only the sending player to work from.
         */
        public static final StreamCodec<FriendlyByteBuf, Launch> CODEC = StreamCodec.unit(new Launch());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
