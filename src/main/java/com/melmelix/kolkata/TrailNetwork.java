package com.melmelix.kolkata;

import com.melmelix.MelmeLixMod;
import com.melmelix.kolkata.client.OgClient;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Server-to-client packets for the trail, and the client handlers that pass them on to {@link OgClient}.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class TrailNetwork {
    /**
     * Values carried in Mood's music field; the codec doesn't check range, so any int reaches the
     * client.
     */
    public static final int MUSIC_NONE = 0;
    public static final int MUSIC_CHASE = 1;
    public static final int MUSIC_DREAD = 2;

    private TrailNetwork() {
    }

    /**
     * All of the trail's packets, on one registrar. Each handler hands the payload to the client on the main thread.
     */
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The string is the registrar's version; clients and servers registering a different
        // version here won't agree on these payloads.
        PayloadRegistrar r = event.registrar("kolkata_og1");
        // Handlers run on the network thread, so each call to OgClient is queued onto the client
        // main thread before touching game state.
        r.playToClient(Weather.TYPE, Weather.CODEC, (m, ctx) -> ctx.enqueueWork(() -> OgClient.weather(m.rain(), m.flash())));
        r.playToClient(Gear.TYPE, Gear.CODEC, (m, ctx) -> ctx.enqueueWork(() -> OgClient.gear(m.flags(), m.battery())));
        r.playToClient(Contacts.TYPE, Contacts.CODEC, (m, ctx) -> ctx.enqueueWork(() -> OgClient.contacts(m.data())));
        r.playToClient(Reading.TYPE, Reading.CODEC, (m, ctx) -> ctx.enqueueWork(() -> OgClient.reading(m.has(), m.x(), m.y(), m.z(), m.found())));
        r.playToClient(Mood.TYPE, Mood.CODEC, (m, ctx) -> ctx.enqueueWork(() -> OgClient.mood(m.alarm(), m.music())));
        r.playToClient(Note.TYPE, Note.CODEC, (m, ctx) -> ctx.enqueueWork(() -> OgClient.note(m.id())));
    }

    /** Sends the weather to one player. */
    static void weather(ServerPlayer p, float rain, int flash) {
        PacketDistributor.sendToPlayer(p, new Weather(rain, flash));
    }

    /** Sends the player's gear flags and battery charge. */
    static void gear(ServerPlayer p, int flags, float battery) {
        PacketDistributor.sendToPlayer(p, new Gear(flags, battery));
    }

    /** Sends the radio contacts, four floats per contact. */
    static void contacts(ServerPlayer p, float[] data) {
        PacketDistributor.sendToPlayer(p, new Contacts(data));
    }

    /** Sends the pointed-at reading to that player only; a null position is sent as "no reading". */
    static void reading(ServerPlayer p, Vec3 at, boolean found) {
        // With no position, zeros are sent with has set to false; the client should check has
        // before using x, y and z.
        PacketDistributor.sendToPlayer(p, at == null
                ? new Reading(false, 0, 0, 0, found)
                : new Reading(true, at.x, at.y, at.z, found));
    }

    /** Sends the alarm state and which music to play (one of the MUSIC_ constants). */
    static void mood(ServerPlayer p, boolean alarm, int music) {
        PacketDistributor.sendToPlayer(p, new Mood(alarm, music));
    }

    /** Tells the player's client that a note was found. */
    static void note(ServerPlayer p, int id) {
        PacketDistributor.sendToPlayer(p, new Note(id));
    }

    /** The weather as one player sees it: rain strength and a flash value. */
    public record Weather(float rain, int flash) implements CustomPacketPayload {
        public static final Type<Weather> TYPE = new Type<>(MelmeLixMod.id("kolkata_og_weather"));
        /**
         * Writes the float before the varint; the reader must read in the same order.
         */
        public static final StreamCodec<FriendlyByteBuf, Weather> CODEC = StreamCodec.of(
                (buf, m) -> {
                    buf.writeFloat(m.rain);
                    // A varint takes one byte for 0 to 127 but five for negative values, since
                    // ints are written unsigned.
                    buf.writeVarInt(m.flash);
                },
                buf -> new Weather(buf.readFloat(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The player's gear flags and its battery charge. */
    public record Gear(int flags, float battery) implements CustomPacketPayload {
        public static final Type<Gear> TYPE = new Type<>(MelmeLixMod.id("kolkata_og_gear"));
        public static final StreamCodec<FriendlyByteBuf, Gear> CODEC = StreamCodec.of(
                (buf, m) -> {
                    // Flags go as a varint, so high-bit or negative flag sets cost the full five
                    // bytes.
                    buf.writeVarInt(m.flags);
                    buf.writeFloat(m.battery);
                },
                buf -> new Gear(buf.readVarInt(), buf.readFloat()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Radio contacts, four floats each; at most 12 contacts go over the wire. */
    public record Contacts(float[] data) implements CustomPacketPayload {
        public static final Type<Contacts> TYPE = new Type<>(MelmeLixMod.id("kolkata_og_contacts"));
        public static final StreamCodec<FriendlyByteBuf, Contacts> CODEC = StreamCodec.of(
                (buf, m) -> {
                    // Only whole groups of four floats are written and at most 12 groups, so a
                    // 50-float array sends 12 contacts (48 floats) and a 7-float array sends one;
                    // trailing floats are dropped.
                    int n = Math.min(m.data.length / 4, 12);
                    buf.writeVarInt(n);
                    // Writes n * 4 floats, matching the count just written; the reader relies on
                    // this exact length to stay aligned with the buffer.
                    for (int i = 0; i < n * 4; i++) {
                        buf.writeFloat(m.data[i]);
                    }
                },
                buf -> {
                    // The count from the wire is capped again at 12 before allocating, so the
                    // array never exceeds 48 floats whatever count arrives.
                    int n = Math.min(buf.readVarInt(), 12);
                    float[] d = new float[n * 4];
                    for (int i = 0; i < d.length; i++) {
                        d[i] = buf.readFloat();
                    }
                    return new Contacts(d);
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The reading for what the player is pointing at: whether there is a position, the position, and whether it was found. */
    public record Reading(boolean has, double x, double y, double z, boolean found) implements CustomPacketPayload {
        public static final Type<Reading> TYPE = new Type<>(MelmeLixMod.id("kolkata_og_reading"));
        public static final StreamCodec<FriendlyByteBuf, Reading> CODEC = StreamCodec.of(
                (buf, m) -> {
                    // The field order here must match the read order below exactly; both booleans
                    // bracket the three doubles.
                    buf.writeBoolean(m.has);
                    buf.writeDouble(m.x);
                    buf.writeDouble(m.y);
                    buf.writeDouble(m.z);
                    buf.writeBoolean(m.found);
                },
                buf -> new Reading(buf.readBoolean(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The alarm state for that player, and which music to play. */
    public record Mood(boolean alarm, int music) implements CustomPacketPayload {
        public static final Type<Mood> TYPE = new Type<>(MelmeLixMod.id("kolkata_og_mood"));
        public static final StreamCodec<FriendlyByteBuf, Mood> CODEC = StreamCodec.of(
                (buf, m) -> {
                    buf.writeBoolean(m.alarm);
                    buf.writeVarInt(m.music);
                },
                buf -> new Mood(buf.readBoolean(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The id of a note the player found. */
    public record Note(int id) implements CustomPacketPayload {
        public static final Type<Note> TYPE = new Type<>(MelmeLixMod.id("kolkata_og_note"));
        public static final StreamCodec<FriendlyByteBuf, Note> CODEC = StreamCodec.of(
                (buf, m) -> buf.writeVarInt(m.id),
                buf -> new Note(buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
