package com.melmelix.asgard.trial;

import com.melmelix.MelmeLixMod;

import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Networking for the trial stage, registered as its own payload set
 * ("trial1").
 *
 * <h3>The storm</h3>
 * {@link Storm} carries the server's storm state to the client; the latest
 * active one is kept in {@link #storm} (null once switched off), together
 * with the time it arrived.
 *
 * <h3>FX relay</h3>
 * {@link Fx}/{@link Arc} are sent to the players near an effect. The receive
 * handlers do nothing client-side but stash the objects in lock-free queues
 * ({@link #FX_IN}/{@link #ARC_IN}) for client code to consume.
 */
public final class TrialNetwork {

    // Storm palette indices.
    public static final int KIND_STORM       = 1;
    public static final int KIND_BLIZZARD    = 2;
    public static final int KIND_SKY         = 3;
    public static final int KIND_UNDERWORLD  = 4;
    public static final int KIND_GLORY       = 5;

    private TrialNetwork() {}

    // --------------------------------------------------------------- //
    // FX payloads + server-side senders
    // --------------------------------------------------------------- //

    /**
     * A generic one-off effect.
     *
     * @param color  packed 0xRRGGBB colour
     * @param follow entity id this effect follows, or -1 for none
     */
    public record Fx(int kind, double x, double y, double z,
                     int ticks, float r, float r2, int color, int follow)
            implements CustomPacketPayload {

        public static final Type<Fx> TYPE = new Type<>(MelmeLixMod.id("trial_fx"));
        /**
         * The writer and reader must list the fields in the same order and with the same
         * encodings. Any change to this layout changes the wire format shared by client and
         * server, so the "trial1" payload set version should change with it.
         */
        public static final StreamCodec<FriendlyByteBuf, Fx> CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeVarInt(p.kind);
                    b.writeDouble(p.x); b.writeDouble(p.y); b.writeDouble(p.z);
                    b.writeVarInt(p.ticks); b.writeFloat(p.r); b.writeFloat(p.r2);
                    // Colour and follow id use fixed four-byte ints rather than varints. A packed
                    // 0xRRGGBB or a -1 would take the full five varint bytes anyway.
                    b.writeInt(p.color);
                    b.writeInt(p.follow);
                },
                b -> new Fx(b.readVarInt(), b.readDouble(), b.readDouble(), b.readDouble(),
                        b.readVarInt(), b.readFloat(), b.readFloat(), b.readInt(),
                        b.readInt()));

        /**
         * This is the common case of an effect anchored in place, with follow fixed at -1.
         */
        public Fx(int kind, double x, double y, double z, int ticks,
                  float r, float r2, int color) {
            this(kind, x, y, z, ticks, r, r2, color, -1);
        }

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** A beam from (x0, y0, z0) to (x1, y1, z1). */
    public record Arc(double x0, double y0, double z0, double x1, double y1, double z1,
                      int ticks, float width, int color) implements CustomPacketPayload {

        public static final Type<Arc> TYPE = new Type<>(MelmeLixMod.id("trial_arc"));
        public static final StreamCodec<FriendlyByteBuf, Arc> CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeDouble(p.x0); b.writeDouble(p.y0); b.writeDouble(p.z0);
                    b.writeDouble(p.x1); b.writeDouble(p.y1); b.writeDouble(p.z1);
                    b.writeVarInt(p.ticks); b.writeFloat(p.width);
                    b.writeInt(p.color);
                },
                b -> new Arc(b.readDouble(), b.readDouble(), b.readDouble(),
                        b.readDouble(), b.readDouble(), b.readDouble(),
                        b.readVarInt(), b.readFloat(), b.readInt()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Storm state; {@code on == false} clears the client's storm. */
    public record Storm(boolean on, double cx, double cz, double floorY, double crownY,
                        int intensity, int kind) implements CustomPacketPayload {

        public static final Type<Storm> TYPE = new Type<>(MelmeLixMod.id("trial_storm"));
        public static final StreamCodec<FriendlyByteBuf, Storm> CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeBoolean(p.on);
                    b.writeDouble(p.cx); b.writeDouble(p.cz);
                    b.writeDouble(p.floorY); b.writeDouble(p.crownY);
                    b.writeVarInt(p.intensity); b.writeVarInt(p.kind);
                },
                b -> new Storm(b.readBoolean(), b.readDouble(), b.readDouble(),
                        b.readDouble(), b.readDouble(),
                        b.readVarInt(), b.readVarInt()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Sends {@code m} to every player within 160 blocks horizontally of (x, z). */
    public static void fxNear(ServerLevel level, CustomPacketPayload m, double x, double z) {
        for (ServerPlayer p : level.players()) {
            // Only horizontal distance counts, so height never excludes a player. The bound is
            // strict: a player exactly 160 blocks away is skipped.
            if (Math.hypot(p.getX() - x, p.getZ() - z) < 160.0) send(p, m);
        }
    }

    /** Sends {@code m} to {@code p}, skipping players without a connection. */
    public static void send(ServerPlayer p, CustomPacketPayload m) {
        // Players with no connection, such as those not yet fully joined, are skipped instead of
        // being passed to the distributor.
        if (p != null && p.connection != null) {
            PacketDistributor.sendToPlayer(p, m);
        }
    }

    public static final int FX_BEAM       = 1;
    public static final int FX_FROST_WAVE = 2;
    public static final int FX_DEBRIS     = 3;
    public static final int FX_GEYSER     = 4;
    public static final int FX_SHOCKWAVE  = 5;
    public static final int FX_HEAL       = 6;
    /**
     * Ids 7 to 9 are not assigned. Client and server must agree on every number here, so
     * renumbering changes what existing packets mean.
     */
    public static final int FX_TELEGRAPH  = 10;
    public static final int FX_ROAR       = 11;
    public static final int FX_NOVA       = 12;
    public static final int FX_WAVE_RING  = 13;
    public static final int FX_FIRE_PILLAR = 14;
    public static final int FX_ICE_SPIRE   = 15;
    public static final int FX_GRID        = 16;
    public static final int FX_CAGE        = 17;
    public static final int FX_RIVER       = 18;
    public static final int FX_PORTAL      = 19;

    // --------------------------------------------------------------- //
    // receive handlers (client side)
    // --------------------------------------------------------------- //
    // Storm is a single volatile slot; effects are queues (capped at 64
    // entries each) since many can land between two client ticks.
    public static final ConcurrentLinkedQueue<Fx> FX_IN = new ConcurrentLinkedQueue<>();
    public static final ConcurrentLinkedQueue<Arc> ARC_IN = new ConcurrentLinkedQueue<>();
    public static volatile Storm storm;
    /** Wall-clock time of the last storm packet. */
    public static volatile long stormHeard = Long.MIN_VALUE;

    /**
     * This is wired to the mod bus from TrialRegistry.register; the string passed to registrar is
     * the version of this payload set.
     */
    static void register(RegisterPayloadHandlersEvent event) {
        var r = event.registrar("trial1");

        // enqueueWork runs the body on the client's main thread. The storm slot and its timestamp
        // are always written together there, and volatile makes both visible to other threads.
        r.playToClient(Storm.TYPE, Storm.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            // An "off" packet stores null, so readers only ever see an active storm or nothing.
            storm = m.on() ? m : null;
            // stormHeard stays at Long.MIN_VALUE until the first storm packet arrives.
            stormHeard = System.currentTimeMillis();
        }));
        r.playToClient(Fx.TYPE, Fx.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            // Effects past 64 queued entries are dropped silently until client code drains the
            // queue. Check-then-add is only sound because every add happens on the one main
            // thread.
            if (FX_IN.size() < 64) FX_IN.add(m);
        }));
        r.playToClient(Arc.TYPE, Arc.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            if (ARC_IN.size() < 64) ARC_IN.add(m);
        }));
    }
}
