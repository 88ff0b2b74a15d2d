/*
 * An immutable record for a pod band, used both as a data component and as the player's pod-bond
 * attachment. The two codecs save and sync it. Every change returns a new instance, and callers
 * must store it back, as PodDeploy does with PodBond.set(player, data.with(...)).
 */
package com.melmelix.ironman.suitfx.deploy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** A pod band's state: the design it's linked to, the name for display, and the stored suit. */
public record RecallBandData(Optional<UUID> design, String name, StoredSuit stored) {

    public static final RecallBandData BLANK =
            new RecallBandData(Optional.empty(), "", StoredSuit.EMPTY);

    /**
     * Missing fields load as defaults: no design, an empty name and StoredSuit.EMPTY. An old or
     * partial tag therefore reads as an unlinked, empty band.
     */
    public static final Codec<RecallBandData> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.optionalFieldOf("design").forGetter(RecallBandData::design),
            Codec.STRING.optionalFieldOf("name", "").forGetter(RecallBandData::name),
            StoredSuit.CODEC.optionalFieldOf("stored", StoredSuit.EMPTY).forGetter(RecallBandData::stored)
    ).apply(i, RecallBandData::new));

    /**
     * Names longer than 256 characters cannot be written to the network.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RecallBandData> STREAM =
            StreamCodec.composite(
                    ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC), RecallBandData::design,
                    ByteBufCodecs.stringUtf8(256), RecallBandData::name,
                    StoredSuit.STREAM, RecallBandData::stored,
                    RecallBandData::new);

    /**
     * Normalises a null name or stored suit so that name() and home() never see null.
     */
    public RecallBandData {
        if (name == null) name = "";
        if (stored == null) stored = StoredSuit.EMPTY;
    }

    /** Bound to any design at all. */
    public boolean linked() { return design.isPresent(); }
    /** Bound to this design. */
    public boolean linkedTo(UUID designId) {
        // A null id never matches, even on an unlinked band.
        return designId != null && design.isPresent() && design.get().equals(designId);
    }
    /** The suit is stored, ready to be called down. */
    public boolean home() { return stored.present(); }

    /**
     * Passing a null id unlinks the band but keeps any stored suit.
     */
    public RecallBandData linkTo(UUID id, String name) {
        return new RecallBandData(java.util.Optional.ofNullable(id), name, stored);
    }
    /**
     * Keeps the link and name. Passing StoredSuit.EMPTY makes home() false.
     */
    public RecallBandData with(StoredSuit newStored) {
        return new RecallBandData(design, name, newStored);
    }
}
