package com.melmelix.ironman.fab;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** A suit's individual parts with their tier and damage, plus the suit's charge and when it was charged. */
public record SuitPartsData(List<Part> parts, int charge, long chargedAt) {
    /** A part at this damage is destroyed and can't be repaired. */
    public static final int DESTROYED = 1000;
    /**
     * The charge is clamped to 0..FULL, and a missing charge decodes as full.
     */
    public static final int FULL = 1000;

    public static final Codec<SuitPartsData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Part.CODEC.listOf().optionalFieldOf("parts", List.of()).forGetter(SuitPartsData::parts),
            Codec.INT.optionalFieldOf("charge", FULL).forGetter(SuitPartsData::charge),
            Codec.LONG.optionalFieldOf("charged_at", -1L).forGetter(SuitPartsData::chargedAt)
    ).apply(i, SuitPartsData::new));

    public static final StreamCodec<FriendlyByteBuf, SuitPartsData> STREAM = StreamCodec.of((buf, d) -> {
        buf.writeVarInt(d.parts.size());
        for (Part p : d.parts) {
            // Type ids longer than 64 characters fail on both write and read.
            buf.writeUtf(p.type, 64);
            buf.writeVarInt(p.n);
            buf.writeVarInt(p.tier);
            buf.writeVarInt(p.damage);
        }
        buf.writeVarInt(d.charge);
        buf.writeLong(d.chargedAt);
    }, buf -> {
        // part count is capped so a corrupt list can't allocate too much
        int n = Math.min(buf.readVarInt(), SuitParts.MAX);
        List<Part> parts = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            parts.add(new Part(buf.readUtf(64), buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
        return new SuitPartsData(parts, buf.readVarInt(), buf.readLong());
    });

    /**
     * The list is copied, so the record can't change through the caller's list. Charge is clamped,
     * for example 1500 becomes 1000 and -3 becomes 0.
     */
    public SuitPartsData { parts = List.copyOf(parts); charge = Math.max(0, Math.min(FULL, charge)); }

    public SuitPartsData withParts(List<Part> p) { return new SuitPartsData(p, charge, chargedAt); }
    public SuitPartsData withCharge(int c, long at) { return new SuitPartsData(parts, c, at); }

    /** True if any part has damage. */
    public boolean damaged() {
        for (Part p : parts) if (p.damage > 0) return true;
        return false;
    }

    /** One part: its type id, unit index {@code n}, {@code tier}, and {@code damage} 0..1000
     *  (1000 = destroyed). */
    public record Part(String type, int n, int tier, int damage) {
        public static final Codec<Part> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("type").forGetter(Part::type),
                Codec.INT.optionalFieldOf("n", 0).forGetter(Part::n),
                Codec.INT.optionalFieldOf("tier", 0).forGetter(Part::tier),
                Codec.INT.optionalFieldOf("damage", 0).forGetter(Part::damage)
        ).apply(i, Part::new));

        /** Blank type for null; damage clamped to range. */
        public Part {
            if (type == null) type = "";
            // Out-of-range damage is clamped, so 1200 is stored as 1000, which counts as
            // destroyed.
            damage = Math.max(0, Math.min(DESTROYED, damage));
        }
        public SuitParts.Type kind() { return SuitParts.Type.byId(type); }
        public Part withDamage(int d) { return new Part(type, n, tier, d); }
        public Part withTier(int t) { return new Part(type, n, t, damage); }
        /** Damage as a 1–100 percentage for display; any damage reads at least 1%. */
        public int percent() { return damage <= 0 ? 0 : Math.max(1, Math.min(100, (damage + 5) / 10)); }
        public boolean destroyed() { return damage >= DESTROYED; }
    }
}
