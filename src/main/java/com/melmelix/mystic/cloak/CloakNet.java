/*
 * Declares the cloak's network payloads and registers their handlers. Clients send Req and
 * BlockReq; the handlers pass them to CloakFlight.request and CloakBlock.request on the main
 * thread, and those decide what happens. The server sends State, React, Block and Escape back out,
 * which update the client mirrors in CloakFlight and CloakBlock or go straight to the client
 * hooks. Each codec reads its fields in the same order it writes them, so changing one side alone
 * breaks decoding.
 */
package com.melmelix.mystic.cloak;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Network payloads for the cloak: the client asks, the server decides and broadcasts.
 */
public final class CloakNet {
    private CloakNet() {}

    /** Client to server: request a flight mode. */
    public record Req(int mode, boolean fast, int flags) implements CustomPacketPayload {
        public static final Type<Req> TYPE =
                new Type<>(MelmeLixMod.id("cloak_req"));
        /**
         * mode and flags go out as single bytes and come back as signed bytes, so values must stay
         * within -128..127. A mode that arrives outside OFF..GLIDE is dropped by
         * CloakFlight.request, not here.
         */
        public static final StreamCodec<FriendlyByteBuf, Req> CODEC = StreamCodec.of(
                (b, m) -> {
                    b.writeByte(m.mode);
                    b.writeBoolean(m.fast);
                    b.writeByte(m.flags);
                },
                b -> new Req(b.readByte(), b.readBoolean(), b.readByte()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Server to tracking clients (and the wearer): the confirmed mode. {@code force} means the
     * client must adopt it even if it already holds that value.
     */
    public record State(int entity, int mode, boolean fast, int flags, boolean force)
            implements CustomPacketPayload {
        public static final Type<State> TYPE =
                new Type<>(MelmeLixMod.id("cloak_state"));
        /**
         * The entity id is a VarInt, so small ids take fewer bytes than a fixed int. force is read
         * last, matching the write order.
         */
        public static final StreamCodec<FriendlyByteBuf, State> CODEC = StreamCodec.of(
                (b, m) -> {
                    b.writeVarInt(m.entity);
                    b.writeByte(m.mode);
                    b.writeBoolean(m.fast);
                    b.writeByte(m.flags);
                    // force makes the client adopt the mode even when it already holds it, which
                    // is how deny corrects a wrong prediction.
                    b.writeBoolean(m.force);
                },
                b -> new State(b.readVarInt(), b.readByte(), b.readBoolean(), b.readByte(),
                        b.readBoolean()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Server to tracking clients: an instantaneous {@link CloakFlight#react} burst.
     * The seed lets every viewer animate the same beat.
     */
    public record React(int entity, int kind, long seed) implements CustomPacketPayload {
        public static final Type<React> TYPE = new Type<>(MelmeLixMod.id("cloak_react"));
        /**
         * The seed is a full long because CloakFlight.react builds it as gameTime * 31 + entityId,
         * which goes past the int range once game time grows.
         */
        public static final StreamCodec<FriendlyByteBuf, React> CODEC = StreamCodec.of(
                (b, m) -> { b.writeVarInt(m.entity); b.writeByte(m.kind); b.writeLong(m.seed); },
                b -> new React(b.readVarInt(), b.readByte(), b.readLong()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client to server: cloak-block request; the server decides. */
    public record BlockReq(boolean up) implements CustomPacketPayload {
        public static final Type<BlockReq> TYPE = new Type<>(MelmeLixMod.id("cloak_block_req"));
        public static final StreamCodec<FriendlyByteBuf, BlockReq> CODEC = StreamCodec.of(
                (b, m) -> b.writeBoolean(m.up),
                b -> new BlockReq(b.readBoolean()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server to clients: confirmed cloak-block state, like {@link State}. */
    public record Block(int entity, int state) implements CustomPacketPayload {
        public static final Type<Block> TYPE = new Type<>(MelmeLixMod.id("cloak_block"));
        /**
         * The state byte is passed on unchanged; the handler below only decides which of its
         * values count as raised.
         */
        public static final StreamCodec<FriendlyByteBuf, Block> CODEC = StreamCodec.of(
                (b, m) -> { b.writeVarInt(m.entity); b.writeByte(m.state); },
                b -> new Block(b.readVarInt(), b.readByte()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server to wearer: cloak-escape phase, destination, apex and duration in ticks. */
    public record Escape(int phase, Vec3 dest, Vec3 apex, int ticks) implements CustomPacketPayload {
        public static final Type<Escape> TYPE = new Type<>(MelmeLixMod.id("cloak_escape"));
        /**
         * Each Vec3 is sent as three full doubles. The reader's nested new Vec3 calls rely on Java
         * evaluating arguments left to right, so x, y and z come back in the order they were
         * written.
         */
        public static final StreamCodec<FriendlyByteBuf, Escape> CODEC = StreamCodec.of(
                (b, m) -> {
                    b.writeByte(m.phase);
                    b.writeDouble(m.dest.x); b.writeDouble(m.dest.y); b.writeDouble(m.dest.z);
                    b.writeDouble(m.apex.x); b.writeDouble(m.apex.y); b.writeDouble(m.apex.z);
                    b.writeVarInt(m.ticks);
                },
                b -> new Escape(b.readByte(),
                        new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                        new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                        b.readVarInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client-side hooks, with no-op defaults. */
    public interface ClientHooks {
        /**
         * NONE lets the handlers call the hooks unconditionally before any real client hooks are
         * installed.
         */
        ClientHooks NONE = new ClientHooks() {};
        default void block(int entity, int state) {}
        default void escape(int phase, Vec3 dest, Vec3 apex, int ticks) {}
    }

    /**
     * volatile so that a replacement hook set on one thread is seen by the thread that runs the
     * handlers.
     */
    public static volatile ClientHooks client = ClientHooks.NONE;

    static void register(RegisterPayloadHandlersEvent event) {
        // Every cloak payload is registered on this one registrar, under the version string given
        // here.
        PayloadRegistrar r = event.registrar("mysticcloak1");
        // enqueueWork moves the request onto the main thread, so CloakFlight's maps and the player
        // are never changed from the network thread. The ServerPlayer check skips any sender that
        // isn't one.
        r.playToServer(Req.TYPE, Req.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            Player p = ctx.player();
            if (p instanceof net.minecraft.server.level.ServerPlayer sp) {
                CloakFlight.request(sp, m.mode(), m.fast(), m.flags());
            }
        }));
        // clientState removes the entry on OFF and otherwise stores {mode, fast}, then passes
        // every field, flags and force included, to CloakFlight.client.
        r.playToClient(State.TYPE, State.CODEC,
                (m, ctx) -> ctx.enqueueWork(() ->
                        CloakFlight.clientState(m.entity(), m.mode(), m.fast(), m.flags(), m.force())));
        // Bursts keep no state; they only reach the listener, which animates them with the given
        // seed.
        r.playToClient(React.TYPE, React.CODEC,
                (m, ctx) -> ctx.enqueueWork(() -> CloakFlight.client.react(m.entity(), m.kind(), m.seed())));
        r.playToServer(BlockReq.TYPE, BlockReq.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            Player p = ctx.player();
            if (p instanceof net.minecraft.server.level.ServerPlayer sp) {
                CloakBlock.request(sp, m.up());
            }
        }));
        r.playToClient(Block.TYPE, Block.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            // States 1 and 2 both count as raised for the mirror, while the hook still gets the
            // exact state number.
            CloakBlock.clientState(m.entity(), m.state() == 1 || m.state() == 2);
            client.block(m.entity(), m.state());
        }));
        // Escape updates no mirror; its phase, path points and duration go straight to the hook.
        r.playToClient(Escape.TYPE, Escape.CODEC, (m, ctx) -> ctx.enqueueWork(() ->
                client.escape(m.phase(), m.dest(), m.apex(), m.ticks())));
    }
}
