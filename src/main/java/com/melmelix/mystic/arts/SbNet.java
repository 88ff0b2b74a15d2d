/*
 * Defines the strongblade's two custom payloads and registers their handlers on the mod bus. Ev
 * goes from server to client and is handed to SbFx.event on the client's main thread. HitImage
 * goes from client to server and is passed to IkonnArt.meleeHit for the sending ServerPlayer.
 * Server code sends through ev or evTo, and both build the packet with make, so a null position or
 * direction is filled in the same way on every send. This class reads none of its public int
 * constants itself.
 */
package com.melmelix.mystic.arts;

import com.melmelix.MelmeLixMod;
import com.melmelix.mystic.arts.client.SbFx;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The strongblade's network payloads. One small server-to-client packet carries
 * every strongblade effect event, which the client draws; one client-to-server
 * packet reports a melee hit on an Ikonn image.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class SbNet {

    /**
     * Holds only static members and is never instantiated.
     */
    private SbNet() {}

    public static final int SERAPH_ON = 1;
    public static final int SERAPH_HIT = 2;
    public static final int SERAPH_BREAK = 3;
    public static final int SERAPH_OFF = 4;
    public static final int SERAPH_KEEP = 5;

    public static final int ON_SPHERE = 8;

    public static final int KEEP_SPHERE = 4;

    public static final int IKONN_ON = 10;

    public static final int IKONN_OFF = 11;

    public static final int IKONN_ECHO = 12;

    public static final int IKONN_POP = 13;

    public static final int POP_GONE = -2;

    public static final int END_LEASH = 4;
    public static final int END_TARGET = 5;

    public static final int DISPERSED_IKONN = 32;

    /** One effect event, sent to the caster and everyone tracking it; drawn by {@link SbFx#event}. */
    public record Ev(int caster, int kind, int a, int b, long seed, double x, double y, double z, float dx, float dy, float dz) implements CustomPacketPayload {
        /**
         * This id names the channel on both sides, so the client and server must use the same id.
         */
        public static final Type<Ev> TYPE = new Type<>(MelmeLixMod.id("arts_sb_ev"));
        /**
         * The reader pulls fields in exactly the order the writer emits them. Reordering either
         * lambda without the other would misread every field after the change.
         */
        public static final StreamCodec<FriendlyByteBuf, Ev> CODEC = StreamCodec.of(
                (buf, ev) -> {
                    buf.writeVarInt(ev.caster);
                    buf.writeVarInt(ev.kind);
                    buf.writeVarInt(ev.a);
                    // A VarInt holding a negative number always takes five bytes, so the +1 shift
                    // sends the common -1 as one byte. The reader subtracts 1 to undo it.
                    buf.writeVarInt(ev.b + 1); // shifted so -1 goes out as 0
                    buf.writeLong(ev.seed);
                    buf.writeDouble(ev.x);
                    buf.writeDouble(ev.y);
                    buf.writeDouble(ev.z);
                    buf.writeFloat(ev.dx);
                    buf.writeFloat(ev.dy);
                    buf.writeFloat(ev.dz);
                },
                buf -> new Ev(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt() - 1,
                        buf.readLong(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                        buf.readFloat(), buf.readFloat(), buf.readFloat()));

        public Vec3 pos() { return new Vec3(x, y, z); }
        /**
         * The direction is rebuilt from the float components, so it carries only float precision
         * even though the sender passed doubles.
         */
        public Vec3 dir() { return new Vec3(dx, dy, dz); }

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: a melee hit on an Ikonn image of {@code caster} in {@code slot}. */
    public record HitImage(int caster, int slot) implements CustomPacketPayload {
        public static final Type<HitImage> TYPE = new Type<>(MelmeLixMod.id("arts_sb_hit_image"));
        public static final StreamCodec<FriendlyByteBuf, HitImage> CODEC = StreamCodec.of(
                (buf, img) -> { buf.writeVarInt(img.caster); buf.writeVarInt(img.slot); },
                buf -> new HitImage(buf.readVarInt(), buf.readVarInt()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Both payloads register under this version string, so client and server must agree on it
        // and on both codec layouts.
        PayloadRegistrar r = event.registrar("mysticarts_sb1");
        // Payload handlers run off the game thread. enqueueWork moves drawing onto the client main
        // thread, where world and render state may be touched.
        r.playToClient(Ev.TYPE, Ev.CODEC,
                (Ev ev, IPayloadContext ctx) -> ctx.enqueueWork(() -> SbFx.event(ev)));
        r.playToServer(HitImage.TYPE, HitImage.CODEC,
                (HitImage img, IPayloadContext ctx) -> ctx.enqueueWork(() -> {
                    // Only a ServerPlayer sender is acted on. The caster and slot are forwarded
                    // exactly as the client sent them.
                    if (ctx.player() instanceof ServerPlayer sp) IkonnArt.meleeHit(sp, img.caster, img.slot);
                }));
    }

    /** Sends one strongblade event to everyone watching {@code caster} - and the caster. */
    public static void ev(ServerPlayer caster, int kind, int a, int b, long seed, Vec3 at, Vec3 dir) {
        // Goes to every player tracking the caster and to the caster itself, so the caster sees
        // their own effects.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, make(caster, kind, a, b, seed, at, dir));
    }

    /** {@link #ev}, to one player only. */
    public static void evTo(ServerPlayer to, Entity caster, int kind, int a, int b, long seed, Vec3 at, Vec3 dir) {
        // Lets a single player, such as one who starts tracking late, receive an event about any
        // entity, not only a player.
        PacketDistributor.sendToPlayer(to, make(caster, kind, a, b, seed, at, dir));
    }

    private static Ev make(Entity caster, int kind, int a, int b, long seed, Vec3 at, Vec3 dir) {
        // A null position falls back to the caster's current position, and a null direction
        // becomes zero. For example, SwordArt.end passes null for the direction.
        if (at == null) at = caster.position();
        if (dir == null) dir = Vec3.ZERO;
        // The entity id, not the entity, goes over the wire. The direction is narrowed to float to
        // match the codec.
        return new Ev(caster.getId(), kind, a, b, seed, at.x, at.y, at.z, (float) dir.x, (float) dir.y, (float) dir.z);
    }
}
