package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.gauntlet.CreativeGauntletItem;
import com.melmelix.gauntlet.GauntletData;
import com.melmelix.gauntlet.GemType;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders the gauntlet item: its icon in GUIs, a flat model on low
 * performance, otherwise the housing matching the set gems. In hand it adds
 * the active stones' glow, the time rings, the beam, the deflect orb and the
 * sparks.
 */
public class GauntletRenderer extends BlockEntityWithoutLevelRenderer {
	/** One housing per gem mask, for the right and the left glove. */
	private static final ModelResourceLocation[][] MODELS = new ModelResourceLocation[2][64];
	/** The creative gauntlet's housings, right then left. */
	private static final ModelResourceLocation[] CREATIVE = {
			ModelResourceLocation.standalone(MelmeLixMod.id("item/gauntlet/creative_right")),
			ModelResourceLocation.standalone(MelmeLixMod.id("item/gauntlet/creative_left"))};

	static {
		// The mask is built from gem ordinals, so one model per value 0..63 covers every
		// combination of up to six gems; an ordinal of 6 or more would index past these arrays.
		for (int mask = 0; mask < 64; mask++) {
			MODELS[0][mask] = ModelResourceLocation.standalone(MelmeLixMod.id("item/gauntlet/right_" + mask));
			MODELS[1][mask] = ModelResourceLocation.standalone(MelmeLixMod.id("item/gauntlet/left_" + mask));
		}
	}

	/** Every housing model; the creative ones last. */
	public static ModelResourceLocation[] allModels() {
		// 130 is the two sets of 64 housings plus the two creative ones, which fill the last two
		// slots.
		ModelResourceLocation[] all = new ModelResourceLocation[130];
		System.arraycopy(MODELS[0], 0, all, 0, 64);
		System.arraycopy(MODELS[1], 0, all, 64, 64);
		all[all.length - 2] = CREATIVE[0];
		all[all.length - 1] = CREATIVE[1];
		return all;
	}

	/** Texture of the time ring plates. */
	static final ResourceLocation RING = MelmeLixMod.id("textures/misc/time_ring.png");
	private static final GemType[] TYPES = GemType.values();
	private static final float[] RING_GREEN = {0.35F, 1.0F, 0.45F};
	/** Spark boxes as min and max corners, in model units. */
	private static final float[][][] SPARK_REGIONS = {
			{{2.6F, 0.4F, 0.0F}, {13.4F, 8.6F, 10.8F}},
			{{2.4F, -1.2F, 10.2F}, {13.6F, 10.2F, 17.2F}}};

	/** The gems set in the gauntlet being drawn, set before its quads are emitted. */
	private static int gemMask;

	public GauntletRenderer() {
		super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
				Minecraft.getInstance().getEntityModels());
	}

	@Override
	public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
			MultiBufferSource buffer, int light, int overlay) {
		// In GUIs the gauntlet draws as its icon.
		if (context == ItemDisplayContext.GUI) {
			ItemIcons.gauntlet(stack, pose, buffer, light);
			return;
		}
		// On low performance a flat model stands in for the housing; where
		// FlatItems places it for this context, nothing else is drawn.
		BakedModel flat = LowPerf.on()
				? FlatModels.get(CreativeGauntletItem.is(stack) ? "creative_gauntlet" : "gauntlet") : null;
		// When placed returns true, the flat model has already been drawn for this context, so
		// nothing else is rendered.
		if (flat != null && FlatItems.placed(stack, context, pose, p -> {
			GauntletColours.flatModel(flat, stack, p, buffer, light, overlay, 1, 1, 1);
			FlatItems.twoSided(p, q -> ItemIcons.stones(stack, q, buffer, light, 0.53325F, 0));
		})) {
			return;
		}
		var mc = Minecraft.getInstance();
		boolean left = context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
				|| context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
		boolean inHand = context.firstPerson()
				|| context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
				|| context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
		int mask = 0;
		for (GemType type : TYPES) {
			if (GauntletData.hasGem(stack, type)) {
				mask |= 1 << type.ordinal();
			}
		}
		BakedModel model = mc.getModelManager().getModel(
				CreativeGauntletItem.is(stack)
						? CREATIVE[left ? 1 : 0]
						: MODELS[left ? 1 : 0][mask]);

		// Effects only follow a holder whose held gauntlet is this stack.
		Player holder = inHand ? ClientFx.holderOf(stack) : null;
		// The holder is compared by identity, so an equal copy of the stack does not pick up that
		// holder's effects.
		if (holder != null && GauntletData.heldGauntlet(holder) != stack) {
			holder = null;
		}
		int fx = holder == null ? 0 : ClientFx.flags(holder);
		int active = holder == null ? 0 : ClientFx.activeStones(holder);
		boolean burned = GauntletData.isBurned(stack);
		boolean low = LowPerf.on();

		// The partial tick is added to the game time so that rotations and pulses move smoothly
		// between ticks.
		float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
		// Without a level, time starts at zero plus the partial tick.
		float time = (mc.level == null ? 0 : mc.level.getGameTime()) + partial;
		float[] base = burned ? new float[] {0.34F, 0.27F, 0.24F} : new float[] {1, 1, 1};
		if ((fx & 2) != 0) {
			// Time stop tints the gauntlet, toward the custom time colour if
			// one is set. On low performance the tint is steady.
			float throb = low ? 0.6F : 0.55F + 0.1F * Mth.sin(time * 0.3F);
			if (StoneColours.custom(GemType.TIME)) {
				float[] drowned = StoneColours.rgbF(GemType.TIME);
				// The floor of 0.001 keeps an all-black custom colour from dividing by zero.
				float max = Math.max(0.001F, Math.max(drowned[0], Math.max(drowned[1], drowned[2])));
				// Each channel is scaled by its share of the brightest channel. With throb 0.6, a
				// channel at half the maximum keeps 1 - 0.4 * 0.5 = 0.8 of its base value, and the
				// brightest channel keeps all of it.
				base = new float[] {
						base[0] * (1 - (1 - throb) * (1 - drowned[0] / max)),
						base[1] * (1 - (1 - throb) * (1 - drowned[1] / max)),
						base[2] * (1 - (1 - throb) * (1 - drowned[2] / max))};
			} else {
				// Only red and blue are dimmed and green is kept, which gives the default green
				// tint.
				base = new float[] {base[0] * throb, base[1], base[2] * throb};
			}
		}

		// A flat model reaches this point only when FlatItems did not place it for this context,
		// so it is drawn here by hand.
		if (flat != null) {
			plate(flat, stack, context, left, pose, buffer, base, active, light, overlay);
		} else {
			// drawQuad and glow read the gem mask from this field, so it has to be set before the
			// glove is drawn.
			gemMask = mask;
			glove(model, stack, pose, buffer, base, active, fx, time, light, overlay, low);
		}

		// The remaining layers are only drawn in hand.
		if (!inHand) {
			return;
		}

		// Time rings.
		if ((fx & 2) != 0) {
			drawRings(pose, buffer, time, low);
		}

		MagicCircles.gauntletPalm(pose, buffer, fx, active, time);

		// Beam, cosmic or power.
		if ((fx & 8) != 0 && holder != null) {
			boolean cosmic = (fx & 0x10) != 0;
			BeamDraw.beam(pose, buffer, holder, context, partial, 64, time,
					cosmic ? BeamDraw.COSMIC : BeamDraw.POWER,
					new float[] {0.07F, 0.18F, 0.38F, 0.7F},
					new float[] {0.95F, 0.6F, 0.28F, 0.1F});
		}
		// Deflect orb, larger when powered.
		if ((fx & 0x100000) != 0 && holder != null) {
			deflectOrb(pose, buffer, time, (fx & 0x200000) != 0, low);
		}
		// Sparks, skipped on low performance.
		if ((fx & 0x20) != 0 && mc.level != null && !low) {
			drawSparks(pose, buffer, mc.level.getGameTime(), System.identityHashCode(stack));
		}
	}

	/**
	 * The full housing. Quads textured with a stone or metal sprite are
	 * collected on the first render type and redrawn afterwards with their
	 * own textures; active stones then glow on top.
	 */
	private static void glove(BakedModel model, ItemStack stack, PoseStack pose, MultiBufferSource buffer,
			float[] base, int active, int fx, float time, int light, int overlay, boolean low) {
		RandomSource rand = RandomSource.create(42L);
		List<BakedQuad> gems = new ArrayList<>();
		boolean all = true;
		for (var type : model.getRenderTypes(stack, true)) {
			VertexConsumer consumer = ItemRenderer.getFoilBufferDirect(buffer, type, true, stack.hasFoil());
			for (Direction dir : Direction.values()) {
				// Reseeding to the same value before every getQuads call gives each face the same
				// random sequence, so the quads match the ones glow later gathers with the same
				// seed.
				rand.setSeed(42L);
				quads(pose, consumer, model.getQuads(null, dir, rand), stack, base, active, fx, time,
						light, overlay, low, gems, all);
			}
			rand.setSeed(42L);
			quads(pose, consumer, model.getQuads(null, null, rand), stack, base, active, fx, time,
					light, overlay, low, gems, all);
			// Stone and metal quads are gathered only on the first render type; gathering them on
			// later types too would draw them twice in the passes below.
			all = false;
		}

		// One pass per stone, drawn with that stone's own texture.
		for (GemType gem : GemType.values()) {
			ResourceLocation mask = null;
			VertexConsumer consumer = null;
			for (BakedQuad quad : gems) {
				if (StoneTextures.stoneOf(quad.getSprite()) != gem) {
					continue;
				}
				// The texture is looked up once per stone, from the first matching quad. When the
				// lookup fails, that stone's whole pass is skipped.
				if (consumer == null) {
					mask = StoneTextures.sprite(quad.getSprite());
					if (mask == null) {
						break;
					}
					consumer = ItemRenderer.getFoilBufferDirect(buffer, RenderType.entityCutout(mask),
							true, stack.hasFoil());
				}
				drawQuad(pose, consumer, quad, StoneTextures.toUnit(quad), stack, base,
						active, time, light, overlay, low);
			}
		}
		// The untinted metal quads, drawn with the metal texture.
		VertexConsumer consumer = null;
		for (BakedQuad quad : gems) {
			if (quad.isTinted()) {
				continue;
			}
			// The metal texture comes from the first untinted quad, and every untinted quad is
			// drawn with it.
			if (consumer == null) {
				ResourceLocation sprite = GauntletColours.sprite(quad.getSprite());
				if (sprite == null) {
					break;
				}
				consumer = ItemRenderer.getFoilBufferDirect(buffer, RenderType.entityCutout(sprite),
						true, stack.hasFoil());
			}
			drawQuad(pose, consumer, quad, StoneTextures.toUnit(quad), stack, base, active, time,
					light, overlay, low);
		}
		if (active != 0) {
			glow(pose, buffer, model, stack, active, time, low);
		}
	}

	/** The flat model with its stones, placed for a hand. */
	private static void plate(BakedModel flat, ItemStack stack, ItemDisplayContext context, boolean left,
			PoseStack pose, MultiBufferSource buffer, float[] base, int active, int light, int overlay) {
		pose.pushPose();
		if (context.firstPerson()) {
			// Centre it, turn the left hand's copy around and flatten it in depth.
			pose.translate(0.5F, 0.375F, 0.5F);
			if (left) {
				pose.mulPose(Axis.YP.rotationDegrees(180));
			}
			pose.scale(1, 1, 0.6F);
		} else {
			// Third person: offset per hand, tipped up and stretched.
			pose.translate(left ? 7.4F / 16 : 8.6F / 16, 0.54375F, 8.5F / 16);
			if (left) {
				pose.mulPose(Axis.ZP.rotationDegrees(180));
			}
			pose.mulPose(Axis.XP.rotationDegrees(-90));
			pose.scale(1, 1.4166666F, 0.6F);
		}
		// After the hand transforms, this shifts the model so that its corner origin is centred on
		// the pivot.
		pose.translate(-0.5F, -0.5F, -0.5F);
		GauntletColours.flatModel(flat, stack, pose, buffer, light, overlay,
				base[0], base[1], base[2]);
		FlatItems.twoSided(pose, p -> ItemIcons.stones(stack, p, buffer, light, 0.53325F, active));
		pose.popPose();
	}

	/**
	 * The deflect orb at the muzzle: stacked flares with a white core, cycling
	 * through hues unless on low performance.
	 */
	private static void deflectOrb(PoseStack pose, MultiBufferSource buffer, float time, boolean powered,
			boolean low) {
		VertexConsumer consumer = buffer.getBuffer(RenderType.lightning());
		Vector3f at = BeamDraw.muzzle(pose);
		// The size is steady on low performance.
		float pulse = low ? 1 : 1 + 0.08F * Mth.sin(time * 0.35F);
		float size = (powered ? 0.55F : 0.4F) * pulse;
		if (low) {
			BeamDraw.flare(consumer, at, size, new float[] {0.8F, 0.85F, 1}, 0.3F);
			BeamDraw.flare(consumer, at, size * 0.28F, new float[] {1, 1, 1}, 0.35F);
			return;
		}
		for (int i = 0; i < 3; i++) {
			// The hue wraps modulo 1, and the three flares sit a third of the hue wheel apart.
			int rgb = Mth.hsvToRgb(((time * 0.008F + i * 0.33F) % 1), 0.55F, 1);
			// The flares shrink to 1, 0.78 and 0.56 of the size, layered from the largest down.
			BeamDraw.flare(consumer, at, size * (1 - 0.22F * i), new float[] {
					((rgb >> 16) & 0xFF) / 255F, ((rgb >> 8) & 0xFF) / 255F, (rgb & 0xFF) / 255F}, 0.22F);
		}
		BeamDraw.flare(consumer, at, size * 0.28F, new float[] {1, 1, 1}, 0.35F);
	}

	/**
	 * Redraws the quads of active, set stones as emissive layers in their
	 * stone colour; quads with their own stone texture are drawn last with it.
	 */
	private static void glow(PoseStack pose, MultiBufferSource buffer, BakedModel model,
			ItemStack stack, int active, float time, boolean low) {
		VertexConsumer consumer = buffer.getBuffer(RenderType.eyes(TextureAtlas.LOCATION_BLOCKS));
		RandomSource rand = RandomSource.create(42L);
		List<BakedQuad> all = new ArrayList<>();
		for (Direction dir : Direction.values()) {
			rand.setSeed(42L);
			all.addAll(model.getQuads(null, dir, rand));
		}
		rand.setSeed(42L);
		all.addAll(model.getQuads(null, null, rand));

		List<BakedQuad> later = new ArrayList<>();
		for (BakedQuad quad : all) {
			int tint = quad.getTintIndex();
			// The tint is used as a bit shift and as an index into TYPES, so values outside
			// 0..COUNT-1 are skipped.
			if (!quad.isTinted() || tint < 0 || tint >= GemType.COUNT) {
				continue;
			}
			// Only stones that are both active and set.
			if ((active & 1 << tint) == 0 || (gemMask & 1 << tint) == 0) {
				continue;
			}
			// Quads with their own stone texture need their own eyes buffer, so they are drawn
			// after the atlas pass.
			if (StoneTextures.sprite(quad.getSprite()) != null) {
				later.add(quad);
				continue;
			}
			glowQuad(pose, consumer, quad, quad, tint, time, low);
		}
		for (BakedQuad quad : later) {
			ResourceLocation sprite = StoneTextures.sprite(quad.getSprite());
			if (sprite != null) {
				glowQuad(pose, buffer.getBuffer(RenderType.eyes(sprite)), quad,
						StoneTextures.toUnit(quad), quad.getTintIndex(), time, low);
			}
		}
	}

	private static void glowQuad(PoseStack pose, VertexConsumer consumer, BakedQuad quad, BakedQuad emit,
			int tint, float time, boolean low) {
		int rgb = TYPES[tint].shownColor();
		// Pulses per stone; held steady on low performance.
		float k = low ? 0.7F : 0.55F + 0.3F * (0.5F + 0.5F * Mth.sin(time * 0.6F + tint));
		consumer.putBulkData(pose.last(), emit,
				((rgb >> 16) & 0xFF) / 255F * k, ((rgb >> 8) & 0xFF) / 255F * k, (rgb & 0xFF) / 255F * k,
				1, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
	}

	/**
	 * Draws the quads that have no stone or metal sprite of their own; those
	 * are added to {@code later} when {@code collect} is set.
	 */
	private static void quads(PoseStack pose, VertexConsumer consumer, List<BakedQuad> quads, ItemStack stack,
			float[] base, int active, int fx, float time, int light, int overlay, boolean low,
			List<BakedQuad> later, boolean collect) {
		for (BakedQuad quad : quads) {
			if (quad.isTinted() ? StoneTextures.sprite(quad.getSprite()) != null
					: GauntletColours.sprite(quad.getSprite()) != null) {
				if (collect) {
					later.add(quad);
				}
				continue;
			}
			drawQuad(pose, consumer, quad, quad, stack, base, active, time, light, overlay, low);
		}
	}

	/**
	 * Emits one quad in the base colour, or for tinted quads in the socket
	 * colour; an active, set stone is pushed toward white at full brightness.
	 */
	private static void drawQuad(PoseStack pose, VertexConsumer consumer, BakedQuad quad, BakedQuad emit,
			ItemStack stack, float[] base, int active, float time, int light, int overlay,
			boolean low) {
		float r = base[0], g = base[1], b = base[2];
		int quadLight = light;
		if (quad.isTinted()) {
			int tint = quad.getTintIndex();
			// The socket colour is fetched for every tinted quad. Only an active stone that is
			// also set gets lightened.
			int c = GauntletData.socketColor(tint, gemMask);
			if (tint >= 0 && tint < GemType.COUNT && (active & 1 << tint) != 0
					&& (gemMask & 1 << tint) != 0) {
				// glowK runs from 0 to 1, so the blend toward white runs from 0.5 to 1. On low
				// performance it stays at 0.75.
				float glowK = low ? 0.5F : 0.5F + 0.5F * Mth.sin(time * 0.6F + tint);
				// The alpha byte is dropped before blending, and toward sets alpha to opaque
				// again.
				c = toward(c & 0xFFFFFF, 0xFFFFFF, 0.5F + 0.5F * glowK);
				quadLight = LightTexture.FULL_BRIGHT;
			}
			r = ((c >> 16) & 0xFF) / 255F;
			g = ((c >> 8) & 0xFF) / 255F;
			b = (c & 0xFF) / 255F;
		}
		consumer.putBulkData(pose.last(), emit, r, g, b, 1, quadLight, overlay);
	}

	/**
	 * Spinning rings of plates around the gauntlet while time is stopped;
	 * a single ring on low performance.
	 */
	private static void drawRings(PoseStack pose, MultiBufferSource buffer, float time,
			boolean low) {
		VertexConsumer consumer = buffer.getBuffer(RenderType.entityTranslucentEmissive(RING));
		float[] colour = ringColour();
		// z position, radius, plates, spin (deg/tick), tilt (deg).
		float[][] rings = low
				? new float[][] {{8 - 0.5F, 10, 15, 0, -6}}
				: new float[][] {{8 - 6, 8.2F, 12, 7, 8}, {8 - 0.5F, 10, 15, -5, -6},
						{8 + 5, 11.6F, 18, 3.6F, 4}};
		// Model units to blocks.
		pose.pushPose();
		// The ring sizes below are in model units, where 16 make one block.
		pose.scale(1 / 16F, 1 / 16F, 1 / 16F);
		for (float[] ring : rings) {
			pose.pushPose();
			// This centres the rings on the housing at x 8, y 4.6, with each ring at its own
			// depth.
			pose.translate(8, 4.6F, ring[0]);
			pose.mulPose(Axis.XP.rotationDegrees(ring[4]));
			pose.mulPose(Axis.ZP.rotationDegrees(time * ring[3]));
			int plates = (int) ring[2];
			for (int i = 0; i < plates; i++) {
				pose.pushPose();
				// The plates are spread evenly around the ring, for example 12 plates at 30
				// degrees apart.
				pose.mulPose(Axis.ZP.rotationDegrees(i * 360F / plates));
				pose.translate(0, ring[1], 0);
				plate(pose.last().pose(), consumer, 1.25F, 1, colour, 0.7F);
				pose.popPose();
			}
			pose.popPose();
		}
		pose.popPose();
	}

	/** The ring colour: the base green shifted by the time stone's colour. */
	static float[] ringColour() {
		return StoneColours.shift(GemType.TIME, RING_GREEN);
	}

	/** One double-sided, full-bright quad in the XZ plane. */
	static void plate(Matrix4f m, VertexConsumer consumer, float halfW, float halfH,
			float[] rgb, float alpha) {
		float r = rgb[0], g = rgb[1], b = rgb[2];
		int light = LightTexture.FULL_BRIGHT;
		// The same quad is emitted in both windings, so it is visible from either side with no
		// culling change.
		vertex(consumer, m, -halfW, 0, -halfH, 0, 1, r, g, b, alpha, light);
		vertex(consumer, m, halfW, 0, -halfH, 1, 1, r, g, b, alpha, light);
		vertex(consumer, m, halfW, 0, halfH, 1, 0, r, g, b, alpha, light);
		vertex(consumer, m, -halfW, 0, halfH, 0, 0, r, g, b, alpha, light);
		vertex(consumer, m, -halfW, 0, halfH, 0, 0, r, g, b, alpha, light);
		vertex(consumer, m, halfW, 0, halfH, 1, 0, r, g, b, alpha, light);
		vertex(consumer, m, halfW, 0, -halfH, 1, 1, r, g, b, alpha, light);
		vertex(consumer, m, -halfW, 0, -halfH, 0, 1, r, g, b, alpha, light);
	}

	private static void vertex(VertexConsumer consumer, Matrix4f m, float x, float y, float z,
			float u, float v, float r, float g, float b, float a, int light) {
		consumer.addVertex(m, x, y, z).setColor(r, g, b, a).setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
	}

	/** Lightning sparks over the gauntlet, in model units. */
	private static void drawSparks(PoseStack pose, MultiBufferSource buffer, long gameTime, int salt) {
		pose.pushPose();
		pose.scale(1 / 16F, 1 / 16F, 1 / 16F);
		LateGlow.energy(pose, buffer, RenderType.lightning(),
				(m, c) -> sparks(m, c, gameTime, salt));
		pose.popPose();
	}

	/** A few random bolts, reseeded every second game tick. */
	private static void sparks(Matrix4f m, VertexConsumer consumer, long gameTime, int salt) {
		// Dividing by 2 keeps the same seed for two ticks, so the bolts hold still between them.
		// The identity-hash salt keeps two gauntlets from sparking in step.
		var r = RandomSource.create(gameTime / 2L * 7919L + salt);
		// This draws 4 to 6 bolts, each with 5 to 8 points.
		int bolts = 4 + r.nextInt(3);
		for (int i = 0; i < bolts; i++) {
			float hue = (gameTime * 0.02F + i * 0.17F + r.nextFloat() * 0.1F) % 1;
			int rgb = Mth.hsvToRgb(hue, 0.55F, 1);
			float[] core = {1, 1, 1, 0.9F};
			float[] halo = {((rgb >> 16) & 0xFF) / 255F, ((rgb >> 8) & 0xFF) / 255F,
					(rgb & 0xFF) / 255F, 0.45F};
			// About 70% of the bolts fall in the first box and the rest in the second.
			float[][] box = SPARK_REGIONS[r.nextFloat() < 0.7F ? 0 : 1];
			var zigzag = LightningDraw.crawl(r, box[0], box[1], 5 + r.nextInt(4), 2.2F);
			LightningDraw.bolt(m, consumer, zigzag, 0.2F, 1, core, halo);
		}
	}

	private static int toward(int rgb, int target, float t) {
		int r = (int) (((rgb >> 16) & 0xFF) * (1 - t) + ((target >> 16) & 0xFF) * t);
		int g = (int) (((rgb >> 8) & 0xFF) * (1 - t) + ((target >> 8) & 0xFF) * t);
		int b = (int) ((rgb & 0xFF) * (1 - t) + (target & 0xFF) * t);
		// The result always carries full alpha.
		return 0xFF000000 | (r << 16) | (g << 8) | b;
	}
}
