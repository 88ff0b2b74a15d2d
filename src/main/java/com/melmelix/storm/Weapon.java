package com.melmelix.storm;

import com.melmelix.registry.ModItems;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The two Storm weapons, Stormbreaker and Mjolnir.
 *
 * <p>Each weapon keys its owner differently so both can be tracked at once: Stormbreaker
 * uses the owner's UUID as is, Mjolnir a UUID derived from it with the marker
 * {@code ":mjolnir"}.
 */
public enum Weapon {
    STORMBREAKER,
    MJOLNIR;

    /** The key for this weapon of the given owner: the owner's UUID, or for Mjolnir one derived from it. */
    public UUID key(UUID owner) {
        if (this == STORMBREAKER) return owner;
        // This is a name-based UUID of the owner's UUID followed by ":mjolnir". It is the same on
        // every call for a given owner and differs from the owner UUID used by Stormbreaker.
        byte[] seed = (owner + ":" + "mjolnir").getBytes(StandardCharsets.UTF_8);
        return UUID.nameUUIDFromBytes(seed);
    }

    /** The registered item of this weapon. */
    public Item item() {
        return this == MJOLNIR ? ModItems.MJOLNIR.get() : ModItems.STORMBREAKER.get();
    }

    /**
     * Which weapon {@code stack} is: Mjolnir for a Mjolnir item, Stormbreaker for anything else.
     */
    public static Weapon of(ItemStack stack) {
        // Any stack that is not a Mjolnir item, including an empty one, maps to Stormbreaker.
        return stack.getItem() instanceof MjolnirItem ? MJOLNIR : STORMBREAKER;
    }

    /** Mjolnir if the flag is set, Stormbreaker otherwise. */
    public static Weapon of(boolean mjolnir) {
        return mjolnir ? MJOLNIR : STORMBREAKER;
    }
}
