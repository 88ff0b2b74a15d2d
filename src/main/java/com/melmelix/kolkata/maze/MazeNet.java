package com.melmelix.kolkata.maze;

import com.melmelix.MelmeLixMod;
import com.melmelix.kolkata.maze.client.MazeClient;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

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
 * The maze's packets: the state sent to a client, and the breath request sent to the server.
 *
 * <p>The state is sent only when it changes.
 */
public final class MazeNet {

    private MazeNet() {}

    /** The last state sent to each player, so an unchanged state is not sent again. */
    private static final Map<UUID, State> SENT = new HashMap<>();

    /**
     * The maze state shown to the player.
     *
     * @param on the run is live
     */
    public record State(boolean on, int mask, boolean carrying, float breath,
                        boolean hidden, int near, int flags) implements CustomPacketPayload {

        public static final Type<State> TYPE = new Type<>(MelmeLixMod.id("kolkata_maze_state"));

        public static final StreamCodec<FriendlyByteBuf, State> CODEC =
                StreamCodec.of(State::write, State::read);

        private static void write(FriendlyByteBuf buf, State s) {
            buf.writeBoolean(s.on);
            // mask, near and flags are sent as VarInts, so small values take fewer bytes.
            buf.writeVarInt(s.mask);
            buf.writeBoolean(s.carrying);
            buf.writeFloat(s.breath);
            buf.writeBoolean(s.hidden);
            buf.writeVarInt(s.near);
            buf.writeVarInt(s.flags);
        }

        private static State read(FriendlyByteBuf buf) {
            // The arguments are read in the same order as write sends them.
            return new State(buf.readBoolean(), buf.readVarInt(), buf.readBoolean(),
                    buf.readFloat(), buf.readBoolean(), buf.readVarInt(), buf.readVarInt());
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client request to hold the breath, or to let it go. */
    public record Breath(boolean hold) implements CustomPacketPayload {

        public static final Type<Breath> TYPE = new Type<>(MelmeLixMod.id("kolkata_maze_breath"));

        public static final StreamCodec<FriendlyByteBuf, Breath> CODEC =
                StreamCodec.of((buf, b) -> buf.writeBoolean(b.hold), buf -> new Breath(buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
    public static final class Reg {
        private Reg() {}

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // The string passed here is the registrar's version; client and server must register
            // the same one to connect.
            PayloadRegistrar r = event.registrar("kolkata_maze1");
            r.playToClient(State.TYPE, State.CODEC,
                    (m, ctx) -> ctx.enqueueWork(() -> MazeClient.state(m)));
            r.playToServer(Breath.TYPE, Breath.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
                if (ctx.player() instanceof ServerPlayer p) MazeGame.breath(p, m.hold());
            }));
        }
    }

    /** Sends the maze state to a player, unless it is the one they already have. */
    public static void state(ServerPlayer p, boolean on, int mask, boolean carrying, float breath,
                             boolean hidden, int near, int flags) {
        State s = new State(on, mask, carrying, breath, hidden, near, flags);
        if (p.connection == null || s.equals(SENT.put(p.getUUID(), s))) return;
        PacketDistributor.sendToPlayer(p, s);
    }

    /** Client to server: hold the breath, or let it go. */
    public static void sendBreath(boolean hold) {
        PacketDistributor.sendToServer(new Breath(hold));
    }

    /** Drops what was last sent to a player who left, so a return gets the state anew. */
    public static void forget(ServerPlayer p) {
        SENT.remove(p.getUUID());
    }
}
