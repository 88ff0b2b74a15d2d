/*
 * Registers the client side of the hellfire shotgun item on the mod event bus: a custom item
 * renderer and an item decoration. setup() separately prepares poses and effects, then adds
 * game-bus listeners for hand rendering, input, and clearing client effects when the player logs
 * in.
 */
package com.melmelix.rider.moves.kit2.client;

import com.melmelix.rider.chain.client.VortexFx;
import com.melmelix.rider.moves.kit2.Kit2;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-only wiring for Kit 2: the shotgun's item renderer and decorations,
 * and the client listeners.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class Kit2ClientEvents {

	private Kit2ClientEvents() {
	}

	private static BlockEntityWithoutLevelRenderer renderer;

	@SubscribeEvent
	public static void extensions(RegisterClientExtensionsEvent event) {
		event.registerItem(new IClientItemExtensions() {
			@Override
			public BlockEntityWithoutLevelRenderer getCustomRenderer() {
				// Built on the first request and reused for every later one, so the item shares a
				// single renderer instance.
				if (renderer == null) renderer = new ShotgunItemRenderer();
				return renderer;
			}
		}, Kit2.HELLFIRE_SHOTGUN.get());
	}

	@SubscribeEvent public static void decorations(RegisterItemDecorationsEvent event) { event.register(Kit2.HELLFIRE_SHOTGUN.get(), new ShotgunDecorator());
	}

	/**
	 * Adds its listeners to the game bus rather than the mod bus, so each call registers them
	 * again.
	 */
	public static void setup() {
		Kit2Poses.register();
		Kit2Fx.setup();
		VortexFx.setup();
		NeoForge.EVENT_BUS.addListener(ShotgunClient::onHand);
		// HIGH priority runs the input handler before listeners at normal priority for the same
		// event.
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, ShotgunClient::onInput);
		// Logging in drops any client-owned effects left over from before.
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn e) -> Kit2Fx.clear());
	}
}
