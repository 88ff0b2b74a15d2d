/*
 * Sets up the client side of ships on the mod event bus. It registers entity renderers: the
 * starfighter has its own, the five tiered ships share ShipTierRenderer with tiers T2 to T6, and
 * bolts and missiles each have one. It also registers seven key mappings and adds two HUD layers
 * under the hotbar. After client setup it installs the hooks that SpaceshipEntity uses to read the
 * pilot's flight keys and assist flag and to drive engine sound. The mappings are public static
 * fields, so other client code reads the same instances; ShipWeaponsClient, for example, drains
 * HOLD presses.
 */
package com.melmelix.space.ship.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.space.factory.client.ShipDrawers;
import com.melmelix.space.ship.ShipTier;
import com.melmelix.space.ship.Ships;
import com.melmelix.space.ship.SpaceshipEntity;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** Client-side ship wiring: entity renderers, key mappings, HUD layers and the hook that supplies the pilot's keys. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SpaceshipClient {

	/** Cargo hold key, used while flying a ship with cargo slots. */
	public static final KeyMapping HOLD = new KeyMapping("key.melmelix.ship_hold", InputConstants.Type.KEYSYM,
			InputConstants.KEY_I, "key.categories.melmelix");

	/** Landing gear. */
	public static final KeyMapping GEAR = new KeyMapping("key.melmelix.ship_gear", InputConstants.Type.KEYSYM,
			InputConstants.KEY_O, "key.categories.melmelix");

	/** Land. */
	public static final KeyMapping LAND = new KeyMapping("key.melmelix.ship_land", InputConstants.Type.KEYSYM,
			InputConstants.KEY_U, "key.categories.melmelix");

	/** Flight assist. */
	public static final KeyMapping ASSIST = new KeyMapping("key.melmelix.ship_assist", InputConstants.Type.KEYSYM,
			InputConstants.KEY_K, "key.categories.melmelix");

	/** Cut throttle. */
	public static final KeyMapping THROTTLE_CUT = new KeyMapping("key.melmelix.ship_throttle_cut",
			InputConstants.Type.KEYSYM, InputConstants.KEY_BACKSPACE, "key.categories.melmelix");

	/** Descend. */
	public static final KeyMapping DESCEND = new KeyMapping("key.melmelix.ship_descend", InputConstants.Type.KEYSYM,
			InputConstants.KEY_LALT, "key.categories.melmelix");

	/** Flare. */
	public static final KeyMapping FLARE = new KeyMapping("key.melmelix.ship_flare", InputConstants.Type.KEYSYM,
			InputConstants.KEY_Y, "key.categories.melmelix");

	private SpaceshipClient() {}

	@SubscribeEvent
	public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
		event.registerEntityRenderer(Ships.STARFIGHTER.get(), SpaceshipRenderer::new);
		// Each tiered ship builds a new ShipTierRenderer from the renderer context, told by the
		// ShipTier argument which tier to draw.
		event.registerEntityRenderer(Ships.SHUTTLE.get(), c -> new ShipTierRenderer(c, ShipTier.T2));
		event.registerEntityRenderer(Ships.GUNSHIP.get(), c -> new ShipTierRenderer(c, ShipTier.T3));
		event.registerEntityRenderer(Ships.VANGUARD.get(), c -> new ShipTierRenderer(c, ShipTier.T4));
		event.registerEntityRenderer(Ships.ZENITH.get(), c -> new ShipTierRenderer(c, ShipTier.T5));
		event.registerEntityRenderer(Ships.MILANO.get(), c -> new ShipTierRenderer(c, ShipTier.T6));
		event.registerEntityRenderer(Ships.SHIP_BOLT.get(), ShipProjectileRenderers.Bolt::new);
		event.registerEntityRenderer(Ships.SHIP_MISSILE.get(), ShipProjectileRenderers.Missile::new);
	}

	@SubscribeEvent
	public static void registerKeys(RegisterKeyMappingsEvent event) {
		// Only mappings registered through this event appear in the controls screen and can be
		// rebound. A mapping left out here would exist only at its default key.
		event.register(DESCEND);
		event.register(ASSIST);
		event.register(HOLD);
		event.register(GEAR);
		event.register(LAND);
		event.register(THROTTLE_CUT);
		event.register(FLARE);
	}

	@SubscribeEvent
	public static void registerGuiLayers(RegisterGuiLayersEvent event) {
		// Both layers are placed directly beneath the vanilla hotbar layer, so the hotbar is drawn
		// over them.
		event.registerBelow(VanillaGuiLayers.HOTBAR, MelmeLixMod.id("starfighter_hud"),
				new SpaceshipHud());
		event.registerBelow(VanillaGuiLayers.HOTBAR, MelmeLixMod.id("flight_hud"),
				new FlightHud());
	}

	@SubscribeEvent
	public static void setup(FMLClientSetupEvent event) {
		// enqueueWork runs init on the main client thread after setup. Client setup handlers can
		// run in parallel with other mods, and init writes static fields that the game loop reads.
		event.enqueueWork(SpaceshipClient::init);
	}

	/**
	 * Installs the factory ship drawer and the client hooks on {@link SpaceshipEntity}.
	 * Each is only set if not already present, so repeated calls are harmless.
	 */
	static void init() {
		if (ShipDrawers.drawer == null) {
			ShipDrawers.drawer = ShipMesh::drawForFactory;
		}
		// The drawer guard and this one are checked separately, so an existing drawer does not
		// stop the hooks from being installed, and the reverse.
		if (SpaceshipEntity.client != null) {
			return;
		}
		SpaceshipEntity.client = new SpaceshipEntity.ClientHooks() {
			@Override
			public int keys() {
				// No flight input while a screen is open.
				Minecraft mc = Minecraft.getInstance();
				if (mc.screen != null) return 0;
				// Bit flags: 0x08 up, 0x10 down, 0x20 boost, 0x40 throttle cut.
				int keys = 0;
				// Flags are OR'd together, so several can be held at once. For example, jump plus
				// boost gives 0x08 | 0x20 = 0x28, which is 40.
				if (mc.options.keyJump.isDown()) keys |= 8;
				if (SpaceshipClient.DESCEND.isDown()) keys |= 0x10;
				if (ShipControls.boosting()) keys |= 0x20;
				if (SpaceshipClient.THROTTLE_CUT.isDown()) keys |= 0x40;
				return keys;
			}

			// Assist state is kept by ShipControls.
			@Override public boolean assist() { return ShipControls.assist; }

			@Override
			public void tick(SpaceshipEntity ship) {
				// Passes the ship to ShipEngineSound on each hook tick, so the engine sound
				// follows that ship's current state.
				ShipEngineSound.tick(ship);
			}
		};
	}
}
