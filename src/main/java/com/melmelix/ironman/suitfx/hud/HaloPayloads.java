package com.melmelix.ironman.suitfx.hud;

import com.melmelix.MelmeLixMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The halo's packets.
 *
 * <ul>
 *   <li>{@link ScanRequest} (client → server): asks for a readout of one entity.</li>
 *   <li>{@link Lock} (client → server): locks onto a target, or releases the lock.</li>
 *   <li>{@link LockBroken} (server → client): the lock was dropped.</li>
 *   <li>{@link ScanReply} (server → client): the readout.</li>
 * </ul>
 */
public final class HaloPayloads {

    private HaloPayloads() {
    }

    public record ScanRequest(int entityId) implements CustomPacketPayload {
        public static final Type<ScanRequest> TYPE =
                new Type<>(MelmeLixMod.id("halo_scan_request"));
        /**
         * Writer and reader must stay in the same field order; only the entity id travels.
         */
        public static final StreamCodec<FriendlyByteBuf, ScanRequest> CODEC = StreamCodec.of(
                (buf, p) -> buf.writeVarInt(p.entityId),
                buf -> new ScanRequest(buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * A negative {@code entityId} releases the lock.
     */
    public record Lock(int entityId) implements CustomPacketPayload {
        public static final Type<Lock> TYPE =
                new Type<>(MelmeLixMod.id("halo_lock"));
        /**
         * The negative release value survives the var-int encoding, since writeVarInt takes any
         * int.
         */
        public static final StreamCodec<FriendlyByteBuf, Lock> CODEC = StreamCodec.of(
                (buf, p) -> buf.writeVarInt(p.entityId),
                buf -> new Lock(buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server → client: the lock was dropped. */
    public record LockBroken() implements CustomPacketPayload {
        public static final Type<LockBroken> TYPE =
                new Type<>(MelmeLixMod.id("halo_lock_broken"));
        /**
         * Carries no data; the packet type alone is the message.
         */
        public static final StreamCodec<FriendlyByteBuf, LockBroken> CODEC =
                StreamCodec.unit(new LockBroken());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One scanned status effect: duration in ticks (-1 = infinite). */
    public record Effect(ResourceLocation id, int duration, int amplifier) {
    }

    /**
     * {@code durability} is the average durability left on the damageable armour, 0-100, or -1
     * when there is none; {@code attack} is the target's attack-damage attribute if it has one,
     * else its main-hand weapon's damage.
     */
    public record ScanReply(int entityId, float health, float maxHealth, int armour, int durability,
                            float attack, List<Effect> effects) implements CustomPacketPayload {

        public static final Type<ScanReply> TYPE =
                new Type<>(MelmeLixMod.id("halo_scan_reply"));

        /**
         * Most effects a reply carries.
         */
        public static final int MAX_EFFECTS = 12;

        public static final StreamCodec<FriendlyByteBuf, ScanReply> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.entityId);
                    buf.writeFloat(p.health);
                    buf.writeFloat(p.maxHealth);
                    buf.writeVarInt(p.armour);
                    buf.writeVarInt(p.durability);
                    buf.writeFloat(p.attack);
                    // Caps the written count, so an oversized list is silently truncated rather
                    // than rejected.
                    int n = Math.min(MAX_EFFECTS, p.effects.size());
                    buf.writeVarInt(n);
                    for (int i = 0; i < n; i++) {
                        Effect e = p.effects.get(i);
                        buf.writeResourceLocation(e.id);
                        buf.writeVarInt(e.duration);
                        buf.writeVarInt(e.amplifier);
                    }
                },
                buf -> {
                    int id = buf.readVarInt();
                    float health = buf.readFloat();
                    float max = buf.readFloat();
                    int armour = buf.readVarInt();
                    int durability = buf.readVarInt();
                    float attack = buf.readFloat();
                    // Caps the count again on read so a larger claimed count cannot make the
                    // reader take more than twelve entries.
                    int n = Math.min(MAX_EFFECTS, buf.readVarInt());
                    List<Effect> effects = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        effects.add(new Effect(buf.readResourceLocation(),
                                buf.readVarInt(), buf.readVarInt()));
                    }
                    // The effect list in a decoded reply cannot be modified.
                    return new ScanReply(id, health, max, armour, durability, attack,
                            List.copyOf(effects));
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
