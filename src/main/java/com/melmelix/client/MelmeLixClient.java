package com.melmelix.client;

import com.melmelix.ClientConfig;
import com.melmelix.options.client.OptionsScreen;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * Client-side mod entry point: registers the client config and its options screen, keeps the
 * low-performance flag in sync and notifies {@link WorldRulesClient} and {@link StoryModeClient}
 * on logout.
 */
@Mod(value = "melmelix", dist = Dist.CLIENT)
public final class MelmeLixClient {

    public MelmeLixClient(IEventBus modBus, ModContainer container) {
        // The options screen registered next reads this spec, so the config must be registered
        // first.
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
        container.registerExtensionPoint(IConfigScreenFactory.class, (c, parent) -> new OptionsScreen(parent));
        // Re-sync the low-performance flag when the config loads or reloads, and every client tick.
        modBus.addListener(ModConfigEvent.Loading.class, e -> LowPerf.sync());
        modBus.addListener(ModConfigEvent.Reloading.class, e -> LowPerf.sync());
        // The per-tick sync picks up a changed flag within one client tick even when no config
        // event fires.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS
                .addListener(net.neoforged.neoforge.client.event.ClientTickEvent.Post.class, e -> LowPerf.sync());
        // Let the client-side rule holders know the player is leaving the world.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS
                .addListener(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut.class,
                        e -> WorldRulesClient.logout());
        // Each holder gets its own listener, so both are cleared on logout and no rule state
        // carries into the next world.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS
                .addListener(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut.class,
                        e -> StoryModeClient.logout());
    }
}
