package com.melmelix.space.fuel.client;

import com.melmelix.space.ship.SpaceshipEntity;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/** The nav key: the pilot of a ship opens the nav screen with it (and closes it again, see NavScreen). */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class NavKeys {

    private NavKeys() {}

    public static final KeyMapping NAV = new KeyMapping("key.melmelix.ship_nav", InputConstants.Type.KEYSYM,
            InputConstants.KEY_COMMA, "key.categories.melmelix");

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        while (NAV.consumeClick()) {
            // Only the pilot, and only with no other screen up.
            if (mc.screen == null && p != null && p.getVehicle() instanceof SpaceshipEntity ship
                    && ship.getControllingPassenger() == p) {
                mc.setScreen(new NavScreen());
            }
        }
    }

    /** Registers the key with the game's controls. */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent event) {
            event.register(NAV);
        }
    }
}
