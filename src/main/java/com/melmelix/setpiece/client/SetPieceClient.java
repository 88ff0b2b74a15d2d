package com.melmelix.setpiece.client;

import com.melmelix.setpiece.SetPieceRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Renderer registration for set-piece vehicles. Per-kind art is bound through
 * {@link SetVehicleArt}; the hub vehicles register theirs from
 * {@link HubVehicleArt}.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SetPieceClient {

	/**
	 * Holds only static event handlers, so it is never constructed.
	 */
	private SetPieceClient() {}

	@SubscribeEvent
	public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
		// This has to run before the renderer is constructed, so the per-kind art is already bound
		// when SetVehicleRenderer looks it up.
		HubVehicleArt.registerAll();
		event.registerEntityRenderer(SetPieceRegistry.SET_VEHICLE.get(), SetVehicleRenderer::new);
	}
}
