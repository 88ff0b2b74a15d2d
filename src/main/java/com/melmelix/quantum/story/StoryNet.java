/*
 * Defines the story packets passed between server and client and registers a handler for each on
 * one registrar. Each payload is a record with a type id and a stream codec, and its decoder must
 * read fields in the same order and with the same limits as its encoder. Client-bound handlers
 * copy fields into StoryState statics inside enqueueWork, while the single server-bound CallDone
 * reply is handed to Comms with the sending player. StoryGate builds State and Trackers and sends
 * them through send and sendAll, so those two messages carry its per-player waypoint and the
 * tracker list.
 */
package com.melmelix.quantum.story;

import com.melmelix.MelmeLixMod;
import com.melmelix.quantum.story.trail.PymLogItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Story network payloads and their handlers.
 */
public final class StoryNet {
    private StoryNet() {
    }

    /** Registers every story payload on the "cqstory1" registrar. */
    static void register(RegisterPayloadHandlersEvent event) {
        // Every payload below shares this registrar, so both sides must register the same set of
        // types for the connection to accept them.
        PayloadRegistrar r = event.registrar("cqstory1");
        // Handlers run inside enqueueWork so the StoryState writes happen on the main thread
        // rather than the network thread.
        r.playToClient(Call.TYPE, Call.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            StoryState.callId = m.id();
            StoryState.callSpeaker = m.speaker();
            StoryState.callNoise = m.noise();
            StoryState.callLines = m.lines();
            // The serial is bumped after the fields are set, so two calls with identical content
            // still produce a change the client can detect.
            StoryState.callSerial++;
        }));
        r.playToServer(CallDone.TYPE, CallDone.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            Player player = ctx.player();
            // Only a server player can finish a call; Comms matches the reply's id against the
            // call it sent.
            if (player instanceof ServerPlayer sp) {
                Comms.clientDone(sp, m.id());
            }
        }));
        // Replaces every target field at once; when StoryGate has no target the coordinates arrive
        // as 0 and the label as an empty string, so has is the flag to check.
        r.playToClient(State.TYPE, State.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            StoryState.regulator = m.regulator();
            StoryState.tracker = m.tracker();
            StoryState.target = m.has();
            StoryState.targetX = m.x();
            StoryState.targetY = m.y();
            StoryState.targetZ = m.z();
            StoryState.weak = m.weak();
            StoryState.targetLabel = m.label();
        }));
        r.playToClient(Trackers.TYPE, Trackers.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            // Converts the list to an immutable set, dropping duplicates and order, so the client
            // keeps only membership.
            Set<UUID> s = new HashSet<>(m.who());
            StoryState.trackers = Set.copyOf(s);
        }));
        r.playToClient(Footage.TYPE, Footage.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            StoryState.footage = m.on();
            StoryState.footageCaption = m.caption();
            StoryState.footageSub = m.sub();
            // Same counter pattern as the call serial, so toggling the overlay with unchanged text
            // is still noticed.
            StoryState.footageSerial++;
        }));
        // The handler runs the screen opener held by PymLogItem without reading the message's page
        // field.
        r.playToClient(OpenLog.TYPE, OpenLog.CODEC, (m, ctx) -> ctx.enqueueWork(() -> PymLogItem.openScreen.run()));
        r.playToClient(ScepterGone.TYPE, ScepterGone.CODEC, (m, ctx) -> ctx.enqueueWork(() -> StoryState.scepterGone = m.gone()));
        r.playToClient(Glance.TYPE, Glance.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            StoryState.glanceTicks = m.ticks();
            // The new tick count replaces any running glance, and the serial lets a repeat of the
            // same length still register.
            StoryState.glanceSerial++;
        }));
    }

    /** Opens the Pym log screen on the player's client. */
    public static void openLog(ServerPlayer p) { send(p, new OpenLog(0)); }

    /** Pushes the footage overlay state to one player. */
    public static void footage(ServerPlayer p, boolean on, String caption, String sub) {
        send(p, new Footage(on, caption, sub));
    }

    static void send(ServerPlayer p, CustomPacketPayload m) {
        // A null or disconnected player makes the send a no-op instead of throwing; StoryGate.sync
        // performs the same check before calling here.
        if (p != null && p.connection != null) {
            PacketDistributor.sendToPlayer(p, m);
        }
    }

    /** Sends to every connected player. */
    static void sendAll(MinecraftServer server, CustomPacketPayload m) {
        // Broadcasts to all connected players through the distributor, independent of the server
        // argument.
        PacketDistributor.sendToAllPlayers(m);
    }

    /**
     * A comms call for one player; `id` pairs the client's CallDone reply
     * with the call.
     */
    public record Call(int id, String speaker, int noise, List<String> lines)
            implements CustomPacketPayload {
        /**
         * Each payload's type id must differ from every other, since the registrar routes incoming
         * packets by it.
         */
        public static final Type<Call> TYPE = new Type<>(MelmeLixMod.id("cq_comms_call"));
        public static final StreamCodec<FriendlyByteBuf, Call> CODEC = StreamCodec.of(
                (buf, m) -> {
                    // Strings are written with length limits, 64 for the speaker and 256 for each
                    // line; a longer string fails to encode rather than being cut.
                    buf.writeVarInt(m.id);
                    buf.writeUtf(m.speaker, 64);
                    buf.writeVarInt(m.noise);
                    buf.writeVarInt(m.lines.size());
                    for (String s : m.lines) {
                        buf.writeUtf(s, 256);
                    }
                }, buf -> {
                    int id = buf.readVarInt();
                    String sp = buf.readUtf(64);
                    int noise = buf.readVarInt();
                    // The line count is clamped on read, so a message announcing 70 lines yields a
                    // Call with only 64.
                    int n = Math.min(64, buf.readVarInt());
                    List<String> l = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        l.add(buf.readUtf(256));
                    }
                    // The list is made immutable before the record is built, so handlers cannot
                    // change the lines they store.
                    return new Call(id, sp, noise, List.copyOf(l));
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The client finished a call; the server is told which one. */
    public record CallDone(int id) implements CustomPacketPayload {
        public static final Type<CallDone> TYPE = new Type<>(MelmeLixMod.id("cq_comms_done"));
        public static final StreamCodec<FriendlyByteBuf, CallDone> CODEC = StreamCodec.of(
                (buf, m) -> buf.writeVarInt(m.id), buf -> new CallDone(buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The per-player story state, pushed as a unit. */
    public record State(boolean regulator, boolean tracker, boolean has, int x, int y, int z,
            boolean weak, String label) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(MelmeLixMod.id("cq_story_state"));
        /**
         * The decoder reads the eight fields in exactly the writer's order: three booleans, three
         * coordinates, weak, then the label.
         */
        public static final StreamCodec<FriendlyByteBuf, State> CODEC = StreamCodec.of(
                (buf, m) -> {
                    buf.writeBoolean(m.regulator);
                    buf.writeBoolean(m.tracker);
                    buf.writeBoolean(m.has);
                    buf.writeVarInt(m.x);
                    buf.writeVarInt(m.y);
                    buf.writeVarInt(m.z);
                    buf.writeBoolean(m.weak);
                    // Labels are capped at 32 characters, which covers the ids StoryGate.target
                    // produces, the longest being eleven characters such as "lanternrest".
                    buf.writeUtf(m.label, 32);
                }, buf -> new State(buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                        buf.readBoolean(), buf.readUtf(32)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The players currently tracking, broadcast to everyone. */
    public record Trackers(List<UUID> who) implements CustomPacketPayload {
        public static final Type<Trackers> TYPE = new Type<>(MelmeLixMod.id("cq_trackers"));
        public static final StreamCodec<FriendlyByteBuf, Trackers> CODEC = StreamCodec.of(
                (buf, m) -> {
                    // The count goes first so the decoder knows how many 16-byte UUIDs follow.
                    buf.writeVarInt(m.who.size());
                    for (UUID u : m.who) {
                        buf.writeUUID(u);
                    }
                }, buf -> {
                    // The count is clamped to 512 on read, so a broadcast listing 600 trackers
                    // decodes as the first 512.
                    int n = Math.min(512, buf.readVarInt());
                    List<UUID> l = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        l.add(buf.readUUID());
                    }
                    return new Trackers(List.copyOf(l));
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Turns the footage overlay on or off, with its caption and subtitle. */
    public record Footage(boolean on, String caption, String sub)
            implements CustomPacketPayload {
        public static final Type<Footage> TYPE = new Type<>(MelmeLixMod.id("cq_footage"));
        public static final StreamCodec<FriendlyByteBuf, Footage> CODEC = StreamCodec.of(
                (buf, m) -> {
                    buf.writeBoolean(m.on);
                    // Caption and subtitle each allow 256 characters, and the decoder applies the
                    // same limits.
                    buf.writeUtf(m.caption, 256);
                    buf.writeUtf(m.sub, 256);
                }, buf -> new Footage(buf.readBoolean(), buf.readUtf(256), buf.readUtf(256)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Opens the Pym log screen on the client. */
    public record OpenLog(int page) implements CustomPacketPayload {
        public static final Type<OpenLog> TYPE = new Type<>(MelmeLixMod.id("u5_open_log"));
        /**
         * openLog always sends page 0, so the page value is the same on every message it builds.
         */
        public static final StreamCodec<FriendlyByteBuf, OpenLog> CODEC = StreamCodec.of(
                (buf, m) -> buf.writeVarInt(m.page), buf -> new OpenLog(buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Sets the client's scepter-gone flag. */
    public record ScepterGone(boolean gone) implements CustomPacketPayload {
        public static final Type<ScepterGone> TYPE = new Type<>(MelmeLixMod.id("qr_scepter_gone"));
        public static final StreamCodec<FriendlyByteBuf, ScepterGone> CODEC = StreamCodec.of(
                (buf, m) -> buf.writeBoolean(m.gone), buf -> new ScepterGone(buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A brief HUD glance effect lasting `ticks`. */
    public record Glance(int ticks) implements CustomPacketPayload {
        public static final Type<Glance> TYPE = new Type<>(MelmeLixMod.id("cq_glance"));
        /**
         * The tick count travels as a VarInt, so a duration under 128 takes a single byte.
         */
        public static final StreamCodec<FriendlyByteBuf, Glance> CODEC = StreamCodec.of(
                (buf, m) -> buf.writeVarInt(m.ticks), buf -> new Glance(buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
