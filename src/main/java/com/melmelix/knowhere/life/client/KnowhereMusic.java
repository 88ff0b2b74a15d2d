package com.melmelix.knowhere.life.client;

import com.melmelix.knowhere.life.KnowhereLife;

import net.minecraft.client.Minecraft;

/** Client-side test for Knowhere's soundscapes: is the local player's world Knowhere? */
public final class KnowhereMusic {

    private KnowhereMusic() {}

    /** True while the client's level is Knowhere; false with no level loaded. */
    public static boolean inKnowhere() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && KnowhereLife.inKnowhere(mc.level);
    }
}
