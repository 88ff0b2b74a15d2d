/*
 * Describes one submenu entry and how it crosses the network. The codec writes the six components
 * in declaration order and rebuilds the record with its canonical constructor, so reordering
 * either the components or the codec pairs changes the wire format on both sides. SubMenus.handle
 * matches the key sent back by the client to detect a stale index.
 */
package com.melmelix.ability.submenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/**
 * One entry in an ability's submenu, synced to the client via {@link #STREAM_CODEC}.
 */
public record SubMenuOption(String key, Component name, ItemStack icon, int cooldownTicks, int colour,
                            String entityType) {

    /**
     * The icon uses the optional item codec, so it may be ItemStack.EMPTY. The cooldown is a
     * variable-length int, while the colour is always a fixed four-byte int.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SubMenuOption> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, SubMenuOption::key,
            ComponentSerialization.STREAM_CODEC, SubMenuOption::name,
            ItemStack.OPTIONAL_STREAM_CODEC, SubMenuOption::icon,
            ByteBufCodecs.VAR_INT, SubMenuOption::cooldownTicks,
            ByteBufCodecs.INT, SubMenuOption::colour,
            ByteBufCodecs.STRING_UTF8, SubMenuOption::entityType,
            SubMenuOption::new);
}
