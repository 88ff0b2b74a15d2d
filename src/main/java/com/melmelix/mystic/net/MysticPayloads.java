package com.melmelix.mystic.net;

import com.melmelix.MelmeLixMod;
import com.melmelix.mystic.portal.Destination;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Mystic network payloads and their stream codecs. */
public final class MysticPayloads {
    private MysticPayloads() {}

    /**
     * Every string this helper reads is capped at 64 characters, matching the writeUtf(..., 64)
     * calls on the encode side; the tier map keys are the one exception and use readUtf(80)
     * directly.
     */
    private static String str(FriendlyByteBuf b) { return b.readUtf(64); }

    /** Spell cast request: spell id, optional target hint and a gesture sequence.
     *
     *  The target hint is sent shifted by one so that -1 ("no target") encodes
     *  as a non-negative var-int. The gesture sequence is read back with at
     *  most 8 bytes. */
    public record CastSpell(String spell, int targetHint, byte[] seq) implements CustomPacketPayload {
        public static final Type<CastSpell> TYPE = new Type<>(MelmeLixMod.id("mystic_cast"));
        /**
         * Encoding writes the whole seq array with no size limit, but decoding accepts at most 8
         * bytes, so a client-built sequence longer than 8 cannot be read back. Keep the two limits
         * in agreement.
         */
        public static final StreamCodec<FriendlyByteBuf, CastSpell> CODEC = StreamCodec.of(
            (b, m) -> { b.writeUtf(m.spell, 64); b.writeVarInt(m.targetHint + 1); b.writeByteArray(m.seq); },
            b -> new CastSpell(str(b), b.readVarInt() - 1, b.readByteArray(8)));
        /**
         * Without a gesture sequence an empty array is sent, which encodes as a single zero length
         * prefix.
         */
        public CastSpell(String spell, int targetHint) { this(spell, targetHint, new byte[0]); }
        /** The gesture sequence widened to ints. */
        public int[] gestures() { int[] out = new int[seq.length]; for (int i = 0; i < out.length; i++) out[i] = seq[i]; return out; }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Input event for a spell: kind, argument and index, each sent as a byte. */
    public record Input(int kind, int arg, int index, String spell) implements CustomPacketPayload {
        public static final Type<Input> TYPE = new Type<>(MelmeLixMod.id("mystic_input"));
        /**
         * Each byte field keeps only its low 8 bits on the wire and readByte sign-extends it, so
         * values outside -128..127 come back changed; for example 200 decodes as -56.
         */
        public static final StreamCodec<FriendlyByteBuf, Input> CODEC = StreamCodec.of(
            (b, m) -> { b.writeByte(m.kind); b.writeByte(m.arg); b.writeByte(m.index); b.writeUtf(m.spell, 64); },
            b -> new Input(b.readByte(), b.readByte(), b.readByte(), str(b)));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Whether the key sustaining a spell is held. */
    public record Sustain(String spell, boolean held) implements CustomPacketPayload {
        public static final Type<Sustain> TYPE = new Type<>(MelmeLixMod.id("mystic_sustain"));
        public static final StreamCodec<FriendlyByteBuf, Sustain> CODEC = StreamCodec.of(
            (b, m) -> { b.writeUtf(m.spell, 64); b.writeBoolean(m.held); },
            b -> new Sustain(str(b), b.readBoolean()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Practice session action on {@link #spell}: START, STOP, DONE or STANCE_OFF. */
    public record Practice(int action, String spell) implements CustomPacketPayload {
        public static final int START = 0, STOP = 1, DONE = 2, STANCE_OFF = 3;
        public static final Type<Practice> TYPE = new Type<>(MelmeLixMod.id("mystic_practice"));
        /**
         * The action goes out as one signed byte, so START through STANCE_OFF (0 to 3) survive the
         * round trip unchanged.
         */
        public static final StreamCodec<FriendlyByteBuf, Practice> CODEC = StreamCodec.of(
            (b, m) -> { b.writeByte(m.action); b.writeUtf(m.spell, 64); },
            b -> new Practice(b.readByte(), str(b)));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Action on the destination list, with an optional index and name.
     *
     *  <p>The index is sent shifted by one so that -1 encodes as a
     *  non-negative var-int. {@code name} is sent on every action so the
     *  codec stays fixed-shape; actions that don't use it ignore it.</p> */
    public record DestAction(int action, int index, String name) implements CustomPacketPayload {
        public static final int LIST = 0, SAVE = 1, RENAME = 2, DELETE = 3, UP = 4, OPEN = 5, CANCEL = 6;
        public static final Type<DestAction> TYPE = new Type<>(MelmeLixMod.id("mystic_dest_action"));
        /**
         * The +1 / -1 shift makes an index of -1 travel as var-int 0 and index 5 as 6. Any index
         * below -1 would encode as a negative var-int, which takes the full five bytes.
         */
        public static final StreamCodec<FriendlyByteBuf, DestAction> CODEC = StreamCodec.of(
            (b, m) -> { b.writeByte(m.action); b.writeVarInt(m.index + 1); b.writeUtf(m.name, 64); },
            b -> new DestAction(b.readByte(), b.readVarInt() - 1, str(b)));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Selects a tier for a spell. */
    public record TierSelect(String spell, int tier) implements CustomPacketPayload {
        public static final Type<TierSelect> TYPE = new Type<>(MelmeLixMod.id("mystic_tier_select"));
        /**
         * The tier travels as one signed byte, so only -128..127 round-trips intact.
         */
        public static final StreamCodec<FriendlyByteBuf, TierSelect> CODEC = StreamCodec.of(
            (b, m) -> { b.writeUtf(m.spell, 64); b.writeByte(m.tier); },
            b -> new TierSelect(str(b), b.readByte()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Effect event: source entity, kind, argument, spell, random seed,
     *  position, yaw and duration in ticks. */
    public record Fx(int entity, int kind, int arg, String spell, long seed,
                     double x, double y, double z, float yaw, int ticks)
            implements CustomPacketPayload {
        public static final Type<Fx> TYPE = new Type<>(MelmeLixMod.id("mystic_fx"));
        /**
         * Field order is the wire format: the decoder reads in exactly the order the encoder
         * writes, so a reorder on one side alone breaks every Fx packet.
         */
        public static final StreamCodec<FriendlyByteBuf, Fx> CODEC = StreamCodec.of(
            (b, m) -> { b.writeVarInt(m.entity); b.writeByte(m.kind); b.writeByte(m.arg); b.writeUtf(m.spell, 64);
                b.writeLong(m.seed); b.writeDouble(m.x); b.writeDouble(m.y); b.writeDouble(m.z); b.writeFloat(m.yaw); b.writeVarInt(m.ticks); },
            b -> new Fx(b.readVarInt(), b.readByte(), b.readByte(), str(b),
                b.readLong(), b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(), b.readVarInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** List of saved destinations, with a display mode ({@link #REFRESH},
     *  {@link #MANAGE} or {@link #PICK}) and whether saving here is allowed.
     *  At most 256 entries are read back. */
    public record Destinations(List<Destination> list, int mode, boolean canSaveHere)
            implements CustomPacketPayload {
        public static final int REFRESH = 0, MANAGE = 1, PICK = 2;
        public static final Type<Destinations> TYPE = new Type<>(MelmeLixMod.id("mystic_destinations"));
        /**
         * This codec uses the registry-aware buffer because Destination.STREAM_CODEC is decoded
         * against it, unlike the other payloads here.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Destinations> CODEC = StreamCodec.of(
            (b, m) -> { b.writeVarInt(m.list.size()); m.list.forEach(d -> Destination.STREAM_CODEC.encode(b, d));
                b.writeByte(m.mode); b.writeBoolean(m.canSaveHere); },
            b -> { int n = Math.min(256, b.readVarInt()); List<Destination> l = new ArrayList<>(n);
                for (int i = 0; i < n; i++) l.add(Destination.STREAM_CODEC.decode(b));
                return new Destinations(l, b.readByte(), b.readBoolean()); });
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Snapshot of per-player mystic state: energy and maximum, stance and busy
     *  flags, learned spells, cooldowns (ids with remaining ticks), the spell
     *  being practiced, and the tier map. Read-back list and map sizes are
     *  capped. */
    public record State(float energy, float max, boolean stance, boolean busy,
                        List<String> learned,
                        List<String> cdIds, List<Integer> cdTicks,
                        String practicing, Map<String, Integer> tiers) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(MelmeLixMod.id("mystic_state"));
        /**
         * cdIds and cdTicks are parallel lists paired by index; the encoder reads cdTicks.get(i)
         * for every id, so cdTicks must be at least as long as cdIds.
         */
        public static final StreamCodec<FriendlyByteBuf, State> CODEC = StreamCodec.of(
            (b, m) -> { b.writeFloat(m.energy); b.writeFloat(m.max); b.writeBoolean(m.stance); b.writeBoolean(m.busy);
                b.writeVarInt(m.learned.size()); m.learned.forEach(s -> b.writeUtf(s, 64));
                b.writeVarInt(m.cdIds.size());
                for (int i = 0; i < m.cdIds.size(); i++) { b.writeUtf(m.cdIds.get(i), 64); b.writeVarInt(m.cdTicks.get(i)); }
                b.writeUtf(m.practicing, 64);
                b.writeVarInt(m.tiers.size());
                // Tier keys allow 80 characters against 64 elsewhere, and the decoder reads them
                // with the same 80 limit.
                m.tiers.forEach((k, v) -> { b.writeUtf(k, 80); b.writeVarInt(v); });
            },
            b -> { float e = b.readFloat(), mx = b.readFloat(); boolean st = b.readBoolean(), bu = b.readBoolean();
                // Each cap (256 learned, 256 cooldowns, 1024 tiers) has the same effect as in
                // Destinations: oversized lists leave unread bytes that are then taken as the
                // following fields, so the sender has to stay within them.
                int n = Math.min(256, b.readVarInt()); List<String> lr = new ArrayList<>(n);
                for (int i = 0; i < n; i++) lr.add(str(b));
                int c = Math.min(256, b.readVarInt()); List<String> ids = new ArrayList<>(c); List<Integer> ts = new ArrayList<>(c);
                for (int i = 0; i < c; i++) { ids.add(str(b)); ts.add(b.readVarInt()); }
                String pr = str(b);
                // A repeated key on the wire overwrites the earlier entry, so the decoded map can
                // be smaller than the count sent.
                int t = Math.min(1024, b.readVarInt()); Map<String, Integer> tiers = new HashMap<>();
                for (int i = 0; i < t; i++) tiers.put(b.readUtf(80), b.readVarInt());
                return new State(e, mx, st, bu, lr, ids, ts, pr, tiers);
            });
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
