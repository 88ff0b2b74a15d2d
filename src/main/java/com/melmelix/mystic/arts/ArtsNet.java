package com.melmelix.mystic.arts;

import com.melmelix.MelmeLixMod;
import com.melmelix.mystic.arts.client.ArtsFx;
import com.melmelix.mystic.arts.client.portal.SceneClient;
import com.melmelix.mystic.arts.client.portal.VistaClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Mystic-arts networking: one custom-payload channel ({@code mysticarts1}) for server to client
 * effect FX and portal views, plus the small client to server control packets.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class ArtsNet {

    private ArtsNet() {}

    // ---- FX kinds (the {@code kind} int of an {@link Fx} packet) ----------
    public static final int SWORD_ON = 1;
    public static final int SWORD_OFF = 2;
    public static final int SWORD_SWING = 3;
    public static final int SWORD_HIT = 4;
    public static final int WHIP = 10;
    public static final int WHIP_HIT = 11;
    public static final int WHIP_ON = 14;
    public static final int WHIP_OFF = 15;
    public static final int WHIP_DUR = 16;
    /**
     * WHIP_LATE, WHIP_LASSO and FROM_FLAG are single high bits, set apart from the small kind
     * numbers, so they can be ORed onto a base kind.
     */
    public static final int WHIP_LATE = 1 << 20;
    public static final int WHIP_SWING = 17;
    public static final int WHIP_BURST = 18;
    public static final int WHIP_LASSO = 1 << 29;
    public static final int WHIP_GRIP = 60;
    public static final int WHIP_GRIP_TUG = 61;
    public static final int WHIP_GRIP_END = 62;
    public static final int BANDS = 12;
    public static final int BANDS_END = 13;
    public static final int BANDS_TUG = 70;
    public static final int FROM_FLAG = 1 << 30;

    // ---- Whip hit outcomes ----
    public static final int WHIP_MISS = 0;
    public static final int WHIP_PULL = 1;
    public static final int WHIP_RESTRAIN = 2;
    public static final int WHIP_STAGGER = 3;
    /**
     * The values from here on are more FX kinds, not whip outcomes. They have to stay distinct
     * from the kinds above.
     */
    public static final int BALTHAKK = 32;
    public static final int BALTHAKK_HIT = 33;
    public static final int SHIELD_ON = 20;
    public static final int SHIELD_HIT = 21;
    public static final int SHIELD_OFF = 22;
    public static final int BOLT = 30;
    public static final int BOLT_END = 31;
    public static final int BIND = 40;
    public static final int BIND_END = 41;
    public static final int DISPERSE = 50;

    // ---- End reasons ----
    public static final int END_DISMISS = 0;
    public static final int END_EXPIRED = 1;
    public static final int END_EXHAUSTED = 2;
    public static final int END_BROKEN = 3;

    // ---- Dispersed-art bit flags ----
    public static final int DISPERSED_SWORD = 1;
    public static final int DISPERSED_SHIELD = 2;
    public static final int DISPERSED_WHIP = 4;
    public static final int DISPERSED_BIND = 8;
    public static final int DISPERSED_PORTAL = 16;

    // ---- Wire records (server FX + client control) -------------------------

    /**
     * A server authored visual event. {@code x,y,z} is the effect's position and {@code dx,dy,dz}
     * a direction; {@code seed} drives client side randomness so the effect looks the same to every
     * viewer; {@code target} is an entity id or {@code -1} (sent offset by one).
     */
    public record Fx(int caster, int kind, int target, int arg, long seed, double x, double y, double z, float dx,
            float dy, float dz) implements CustomPacketPayload {
        public static final Type<Fx> TYPE = new Type<>(MelmeLixMod.id("arts_fx"));
        /**
         * Writer and reader must keep the same field order and the same widths (VarInt, long,
         * double, float); any change has to be made on both sides at once or every later field
         * reads wrong.
         */
        public static final StreamCodec<FriendlyByteBuf, Fx> CODEC = StreamCodec.of((buf, m) -> {
            buf.writeVarInt(m.caster);
            buf.writeVarInt(m.kind);
            // Stored as target + 1 so the usual -1 (no target) goes out as 0; a VarInt spends five
            // bytes on any negative value. The reader takes the 1 back off.
            buf.writeVarInt(m.target + 1);
            buf.writeVarInt(m.arg);
            buf.writeLong(m.seed);
            buf.writeDouble(m.x);
            buf.writeDouble(m.y);
            buf.writeDouble(m.z);
            // The direction travels as floats, so it keeps less precision than the double
            // position.
            buf.writeFloat(m.dx);
            buf.writeFloat(m.dy);
            buf.writeFloat(m.dz);
        }, buf -> new Fx(buf.readVarInt(), buf.readVarInt(), buf.readVarInt() - 1, buf.readVarInt(), buf.readLong(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat(),
                buf.readFloat()));

        /**
         * The position rebuilt from the three double fields.
         */
        public Vec3 pos() {
            return new Vec3(x, y, z);
        }

        /**
         * The direction rebuilt from the float fields; it is the zero vector when the sender gave
         * none.
         */
        public Vec3 dir() {
            return new Vec3(dx, dy, dz);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** C to S: the Sword was swung. */
    public record Swing(int dummy) implements CustomPacketPayload {
        public static final Type<Swing> TYPE = new Type<>(MelmeLixMod.id("arts_swing"));
        /**
         * The int carries no meaning here, but it is still written so the payload never has an
         * empty body.
         */
        public static final StreamCodec<FriendlyByteBuf, Swing> CODEC =
                StreamCodec.of((buf, m) -> buf.writeVarInt(m.dummy), buf -> new Swing(buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** C to S: request a Whip lash. */
    public record Lash(int dummy) implements CustomPacketPayload {
        public static final Type<Lash> TYPE = new Type<>(MelmeLixMod.id("arts_lash"));
        public static final StreamCodec<FriendlyByteBuf, Lash> CODEC =
                StreamCodec.of((buf, m) -> buf.writeVarInt(m.dummy), buf -> new Lash(buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** C to S: request the vista of portal {@code portal}. */
    public record VistaReq(int portal) implements CustomPacketPayload {
        public static final Type<VistaReq> TYPE = new Type<>(MelmeLixMod.id("arts_vista_req"));
        public static final StreamCodec<FriendlyByteBuf, VistaReq> CODEC =
                StreamCodec.of((buf, m) -> buf.writeVarInt(m.portal), buf -> new VistaReq(buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** S to C: a {@code w}x{@code h} RGB image of what portal {@code portal} shows. */
    public record Vista(int portal, int w, int h, byte[] rgb) implements CustomPacketPayload {
        /** Largest {@code rgb} array the reader accepts. */
        public static final int MAX_BYTES = 61440;
        /**
         * The writer does not check MAX_BYTES, so an array over 61440 bytes is sent and then
         * rejected by the receiving reader.
         */
        public static final Type<Vista> TYPE = new Type<>(MelmeLixMod.id("arts_vista"));
        public static final StreamCodec<FriendlyByteBuf, Vista> CODEC = StreamCodec.of((buf, m) -> {
            buf.writeVarInt(m.portal);
            buf.writeVarInt(m.w);
            buf.writeVarInt(m.h);
            buf.writeByteArray(m.rgb);
        }, buf -> new Vista(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readByteArray(MAX_BYTES)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** C to S: request scene half {@code half} of portal {@code portal}; {@code have} tells the
     *  server what the client already holds. */
    public record SceneReq(int portal, int half, int have) implements CustomPacketPayload {
        public static final Type<SceneReq> TYPE = new Type<>(MelmeLixMod.id("arts_scene_req"));
        public static final StreamCodec<FriendlyByteBuf, SceneReq> CODEC = StreamCodec.of((buf, m) -> {
            buf.writeVarInt(m.portal);
            buf.writeVarInt(m.half);
            // A fixed four-byte int, not a VarInt, because this field can carry any 32-bit
            // pattern.
            buf.writeInt(m.have);
        }, buf -> new SceneReq(buf.readVarInt(), buf.readVarInt(), buf.readInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** S to C: one part of a streamed portal scene, a block of size {@code sx}x{@code sy}x{@code sz}
     *  at {@code ox,oy,oz}, with its sky and fog colors and the day time. */
    public record Scene(int portal, int hash, int ox, int oy, int oz, int sx, int sy, int sz, int flags, int sky,
            int fog, float day, byte[] data) implements CustomPacketPayload {
        /** Largest {@code data} array the reader accepts. */
        public static final int MAX_BYTES = 1048576;
        /**
         * The reader rejects data over MAX_BYTES (1 MiB) and the writer does not cap it, so the
         * sender has to keep each part under that size.
         */
        public static final Type<Scene> TYPE = new Type<>(MelmeLixMod.id("arts_scene"));
        public static final StreamCodec<FriendlyByteBuf, Scene> CODEC = StreamCodec.of((buf, m) -> {
            buf.writeVarInt(m.portal);
            // hash, origin and colors go out as fixed ints because they can be negative or use the
            // full 32 bits; sizes and flags are VarInts.
            buf.writeInt(m.hash);
            buf.writeInt(m.ox);
            buf.writeInt(m.oy);
            buf.writeInt(m.oz);
            buf.writeVarInt(m.sx);
            buf.writeVarInt(m.sy);
            buf.writeVarInt(m.sz);
            buf.writeVarInt(m.flags);
            buf.writeInt(m.sky);
            buf.writeInt(m.fog);
            buf.writeFloat(m.day);
            buf.writeByteArray(m.data);
        }, buf -> new Scene(buf.readVarInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(),
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readInt(), buf.readInt(),
                buf.readFloat(), buf.readByteArray(MAX_BYTES)));

        // flags bit 2 marks a complete scene
        public boolean complete() {
            // Tests the mask value 2, that is bit index 1.
            return (flags & 2) != 0;
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ---- Scene folk ({@code arts_scene_ents}) ---------------------------------

    /**
     * One staged entity near a portal: {@code x,y,z} position, {@code w,h} box size and {@code yaw}.
     * {@code type} is a registry id or {@code -1} for none (sent offset by one). {@code uuidMost/Least}
     * carry the entity's UUID; {@code headYaw/pitch} its look.
     */
    public record SceneEnt(int id, int kind, float x, float y, float z, float w, float h, float yaw, int type,
            long uuidMost, long uuidLeast, float headYaw, float pitch) {
    }

    /** S to C: the entities staged around a portal, plus the day time, environment values and
     *  the source dimension type. */
    public record SceneEnts(int portal, float day, float[] env, String dimType, List<SceneEnt> list)
            implements CustomPacketPayload {
        public static final Type<SceneEnts> TYPE = new Type<>(MelmeLixMod.id("arts_scene_ents"));
        public static final StreamCodec<FriendlyByteBuf, SceneEnts> CODEC = StreamCodec.of((buf, m) -> {
            buf.writeVarInt(m.portal);
            buf.writeFloat(m.day);
            buf.writeVarInt(m.env.length);
            for (float f : m.env) buf.writeFloat(f);
            // Both sides cap this string at 256 characters; if the writer gets a longer one, the
            // encode fails rather than cutting it short.
            buf.writeUtf(m.dimType, 256);
            buf.writeVarInt(m.list.size());
            for (SceneEnt e : m.list) {
                buf.writeVarInt(e.id);
                // Only the low 8 bits of kind go on the wire, and the reader sign-extends them, so
                // kind has to fit in -128..127.
                buf.writeByte(e.kind);
                buf.writeFloat(e.x);
                buf.writeFloat(e.y);
                buf.writeFloat(e.z);
                buf.writeFloat(e.w);
                buf.writeFloat(e.h);
                buf.writeFloat(e.yaw);
                buf.writeVarInt(e.type + 1); // -1 = none -> 0
                buf.writeLong(e.uuidMost);
                buf.writeLong(e.uuidLeast);
                buf.writeFloat(e.headYaw);
                buf.writeFloat(e.pitch);
            }
        }, buf -> {
            int portal = buf.readVarInt();
            float day = buf.readFloat();
            int ne = buf.readVarInt();
            // env is clamped to 0..16 slots. Any extra floats are still read and thrown away so
            // the buffer stays aligned; with ne = 20, four floats are skipped.
            float[] env = new float[Math.min(16, Math.max(0, ne))];
            for (int i = 0; i < ne; i++) {
                float f = buf.readFloat();
                if (i < env.length) env[i] = f;
            }
            String dimType = buf.readUtf(256);
            // Entities past 64 are not read. If the writer sends more, their bytes are left in the
            // buffer, so the sender has to cap the list at 64. A negative count gives an empty
            // list.
            int n = Math.min(64, buf.readVarInt());
            List<SceneEnt> list =
                    new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                // Arguments go in wire order; type has its +1 taken back off, so 0 turns back into
                // -1.
                list.add(new SceneEnt(buf.readVarInt(), buf.readByte(), buf.readFloat(), buf.readFloat(),
                        buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readVarInt() - 1,
                        buf.readLong(), buf.readLong(), buf.readFloat(), buf.readFloat()));
            }
            return new SceneEnts(portal, day, env, dimType, list);
        });

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ---- Registration -------------------------------------------------------

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // "mysticarts1" is the channel version. Both sides have to register the same version to
        // connect, so change it whenever a wire format changes.
        PayloadRegistrar registrar = event.registrar("mysticarts1");
        // Handlers run on the network thread, so each one queues its work onto the main thread
        // before it touches game or client state.
        registrar.playToClient(Fx.TYPE, Fx.CODEC, (m, ctx) -> ctx.enqueueWork(() -> ArtsFx.event(m)));
        registrar.playToClient(Vista.TYPE, Vista.CODEC, (m, ctx) -> ctx.enqueueWork(() -> VistaClient.receive(m)));
        registrar.playToServer(Swing.TYPE, Swing.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            // Only a ServerPlayer sender is acted on; anything else is dropped without an error.
            if (ctx.player() instanceof ServerPlayer sp) SwordArt.swing(sp);
        }));
        registrar.playToServer(Lash.TYPE, Lash.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            // Unlike Swing, this int is passed on to the handler, so the value the client sends
            // can matter here.
            if (ctx.player() instanceof ServerPlayer sp) WhipArt.lashRequest(sp, m.dummy());
        }));
        registrar.playToServer(VistaReq.TYPE, VistaReq.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) PortalVista.request(sp, m.portal());
        }));
        registrar.playToServer(SceneReq.TYPE, SceneReq.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) PortalScene.request(sp, m.portal(), m.half(), m.have());
        }));
        // Scene and SceneEnts both go to overloads of SceneClient.receive, picked by the payload
        // type.
        registrar.playToClient(Scene.TYPE, Scene.CODEC, (m, ctx) -> ctx.enqueueWork(() -> SceneClient.receive(m)));
        registrar.playToClient(SceneEnts.TYPE, SceneEnts.CODEC, (m, ctx) -> ctx.enqueueWork(() -> SceneClient.receive(m)));
    }

    // ---- Send helpers -------------------------------------------------------

    /** Broadcast a server authored visual event to the caster and everyone tracking them. */
    public static void fx(ServerPlayer caster, int kind, int target, int arg, long seed, Vec3 at, Vec3 dir) {
        // The caster gets the packet as well, so the caster sees the same seeded effect as
        // everyone watching.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                make(caster, kind, target, arg, seed, at, dir));
    }

    /** Send one effect event to a single viewer. */
    public static void fxTo(ServerPlayer to, Entity caster, int kind, int target, int arg, long seed, Vec3 at,
            Vec3 dir) {
        PacketDistributor.sendToPlayer(to, make(caster, kind, target, arg, seed, at, dir));
    }

    /**
     * If at is null, the caster's current position is used. If dir is null, the zero vector is
     * used.
     */
    private static Fx make(Entity caster, int kind, int target, int arg, long seed, Vec3 at, Vec3 dir) {
        if (at == null) at = caster.position();
        if (dir == null) dir = Vec3.ZERO;
        // Only the entity id is sent. The client has to resolve it, and if the entity is not
        // loaded there, it cannot find it.
        return new Fx(caster.getId(), kind, target, arg, seed, at.x, at.y, at.z,
                (float) dir.x, (float) dir.y, (float) dir.z);
    }
}
