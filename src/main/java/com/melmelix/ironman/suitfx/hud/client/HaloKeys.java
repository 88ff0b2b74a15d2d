package com.melmelix.ironman.suitfx.hud.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

/** The key binding for the suit's tactical scan, Z by default. */
public final class HaloKeys {
    /**
     * Only created here; it has to be registered in RegisterKeyMappingsEvent before it shows in
     * the controls screen.
     */
    public static final KeyMapping SCAN = new KeyMapping(
            "key.melmelix.suit_scan",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_Z,
            "key.categories.melmelix");

    private HaloKeys() {
    }
}
