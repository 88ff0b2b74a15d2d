package com.melmelix.flashback.hellfire.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.flashback.Flashback;
import com.melmelix.flashback.FlashbackLayout;
import com.melmelix.flashback.hellfire.ch6.Ch6Net;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Skin overrides for players in the flashback level: the suit, or one of its chapter 6
 * looks, while the player stands in the arena or a Hellfire area.
 */
public final class SuitSkin {

    private SuitSkin() {}

    /**
     * The default suit look, used when no look has been given.
     */
    private static final ResourceLocation TEX =
        MelmeLixMod.id("textures/entity/hellfire/suit.png");

    /**
     * A null cape, elytra and model path leave them all unset; the boolean marks the skin as
     * secure.
     */
    private static final PlayerSkin SKIN = new PlayerSkin(TEX, null, null, null,
        PlayerSkin.Model.WIDE, true);

    private static final PlayerSkin STREET = new PlayerSkin(
        MelmeLixMod.id("textures/entity/hellfire/ch6/street.png"),
        null, null, null, PlayerSkin.Model.WIDE, true);

    private static final PlayerSkin LEATHER = new PlayerSkin(
        MelmeLixMod.id("textures/entity/hellfire/ch6/leather.png"),
        null, null, null, PlayerSkin.Model.WIDE, true);

    /** The suit, in whichever of its three looks the wearer has been given, or null. */
    public static PlayerSkin skin(UUID player) {
        var mc = Minecraft.getInstance();
        // Outside the flashback level, with no level loaded, or for a null id, this returns null,
        // meaning no override.
        if (player == null || mc.level == null || !Flashback.isLevel(mc.level)) return null;
        Player p = mc.level.getPlayerByUUID(player);
        // A player who is not loaded on this client gets no override.
        if (p == null) return null;
        // Only inside the arena or an area whose name starts with HF_.
        var area = FlashbackLayout.areaAt(p.getBlockX(), p.getBlockZ());
        // && binds tighter than ||, so this reads as: no area, or neither the arena nor an HF_
        // area.
        if (area == null || area != FlashbackLayout.Area.ARENA
                && !area.name().startsWith("HF_")) return null;
        // Unknown players count as look 0; look 1 is the street skin, any value of 2 or more is
        // leather, and 0 or a negative value is the suit.
        var look = Ch6Net.LOOKS.getOrDefault(player, 0);
        return look == 1 ? STREET : look >= 2 ? LEATHER : SKIN;
    }
}
