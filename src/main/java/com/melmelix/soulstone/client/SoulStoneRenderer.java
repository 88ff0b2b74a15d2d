package com.melmelix.soulstone.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxDraw;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.client.RibbonDraw;
import com.melmelix.client.ShaderCompat;
import com.melmelix.registry.ModItems;
import com.melmelix.soulstone.SoulSpine;
import com.melmelix.soulstone.SoulStoneEntity;
import com.melmelix.soulstone.SoulStoneFight;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Renders a {@link SoulStoneEntity}: first only the loose Soul Stone item, then a plasma worm
 * whose body is a chain of box-plated segments and whose head is a jawed skull built from boxes,
 * with glow sprites, spark layers and edge outlines on top. */
public class SoulStoneRenderer extends EntityRenderer<SoulStoneEntity> {

	private static final ResourceLocation PLASMA_A = MelmeLixMod.id("textures/entity/soul_stone/worm_plasma_a.png");
	private static final ResourceLocation PLASMA_B = MelmeLixMod.id("textures/entity/soul_stone/worm_plasma_b.png");
	private static final ResourceLocation SPARKS_A = MelmeLixMod.id("textures/entity/soul_stone/worm_sparks_a.png");
	private static final ResourceLocation SPARKS_B = MelmeLixMod.id("textures/entity/soul_stone/worm_sparks_b.png");
	private static final ResourceLocation CORE = MelmeLixMod.id("textures/entity/soul_stone/core.png");
	private static final ResourceLocation GLOW = MelmeLixMod.id("textures/misc/soft_glow.png");
	private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");

	/**
	 * Packed full-bright light, block 15 and sky 15, so every layer ignores world lighting.
	 */
	private static final int LIGHT = 15728880;

	public SoulStoneRenderer(EntityRendererProvider.Context ctx) {
		super(ctx);
		// The worm is drawn entirely in emissive layers, so no ground shadow is cast.
		this.shadowRadius = 0.0F;
	}

	@Override
	public ResourceLocation getTextureLocation(SoulStoneEntity entity) {
		return PLASMA_A;
	}

	@Override
	public boolean shouldRender(SoulStoneEntity e, Frustum frustum, double x, double y, double z) {
		// not drawn into a shader pack's shadow pass
		if (ShaderCompat.shadowPass()) return false;
		return super.shouldRender(e, frustum, x, y, z);
	}

	@Override
	public void render(SoulStoneEntity e, float entityYaw, float pt, PoseStack pose, MultiBufferSource buf, int packed) {
		float t = e.tickCount + pt;
		Vec3 origin = e.getPosition(pt);

		int stage = e.stage();
		if (stage == 0) {
			// only the loose stone; it shakes harder and harder once the phase passes tick 676
			float phase = e.phaseTicks() + pt;
			// The shake ramps linearly from 0 at phase 676 to full at 736 and stays at 1 after
			// that.
			float panic = phase >= 676.0F
					? Math.min(1.0F, (phase - 676.0F) / 60.0F) : 0.0F;
			float pulse = 0.6F + 0.4F * Mth.sin(t * 0.3F) + panic * 0.6F;
			stone(e.centre(pt).subtract(origin), t, pulse, panic * 0.15F, pose, buf);
			super.render(e, entityYaw, pt, pose, buf, packed);
			return;
		}
		Vec3 stoneAt = e.stoneAt();
		if (stoneAt != null) stone(stoneAt.subtract(origin), t, 1.2F, 0.0F, pose, buf);
		if (stage == 4) {
			// stage 4 shows only the stone
			return;
		}

		// stages 6 and 7 hold the head at the fixed finale position
		boolean rails = stage == 6 || stage == 7;
		// Stages 6 and 7 ignore the entity's interpolated pose, so the client-side yaw, pitch and
		// bank fields have no effect there.
		Vec3 headPos = rails ? SoulStoneFight.FINALE_HEAD : e.centre(pt);
		float yaw = rails ? 0.0F : Mth.rotLerp(pt, e.yawCO, e.yawC);
		float tilt = rails ? 10.0F : Mth.lerp(pt, e.pitchCO, e.pitchC);
		float bankA = rails ? 0.0F : Mth.lerp(pt, e.bankO, e.bank);

		float phase = e.phaseTicks() + pt;
		if (stage == 6) {
			// the head drops with the body, starts tipped down, levels out, then settles with a slow sway
			headPos = headPos.add(0.0, SoulStoneEntity.fallHeight(phase, -1), 0.0);
			// curled goes from 1 at phase 6 down to 0 at phase 22, and settle goes from 0 at 22 up
			// to 1 at 42. The extra 35° of downward tilt therefore gives way to a resting 6° plus
			// the sway.
			float curled = 1.0F - Mth.clamp((phase - 6.0F) / 16.0F, 0.0F, 1.0F);
			float settle = Mth.clamp((phase - 22.0F) / 20.0F, 0.0F, 1.0F);
			tilt += 35.0F * curled
					+ 6.0F * settle;
			yaw += Mth.sin((t) * 0.13F) * 9.0F * settle;
			tilt += Mth.sin(t * 0.21F) * 4.0F * settle;
		}
		float cS = e.squeezed(pt);
		float cW = e.wrapped(pt);
		float cD = e.dust(pt);

		// while wrapping, the head is pulled onto a coil around its unwrapped position
		Vec3 refHead = headPos;
		// The coil radius shrinks as wrapping completes: 15 at cW = 0 and 10 at cW = 1.
		double ballR = 10.0 * (1.0 + 0.5 * (1.0 - cW));
		double coilLen = 150.2;
		double coilAngle = phase * 0.035; // the coil slowly turns
		// A full squeeze (cS = 1) shrinks the whole coil to 30 % of its size around refHead.
		double ballScale = 1.0 - 0.7 * cS;
		if (cW > 0.0F) {
			// The head uses winding index 0 and body segment i uses i + 1. The head therefore
			// starts winding first, and the segments follow in order.
			double b = SoulSpine.wound(cW, 0, 45);
			double[] start = SoulSpine.coil(0.0, coilLen, ballR, coilAngle);
			Vec3 rest = refHead.add(new Vec3(
					start[0] * ballScale,
					start[1] * ballScale,
					start[2] * ballScale));
			headPos = headPos.lerp(rest, b);
			double[] tangent = SoulSpine.coilAhead(0.0, coilLen, ballR, coilAngle);
			// 57.2957763671875 is degrees per radian. The tangent is turned into yaw and pitch in
			// the same convention as Vec3.directionFromRotation.
			float ty = (float) (Math.atan2(-tangent[0], tangent[2]) * 57.2957763671875);
			float tp = (float) (-Math.asin(SoulSpine.clampUnit(tangent[1])) * 57.2957763671875);
			yaw = Mth.rotLerp((float) b, yaw, ty);
			tilt = Mth.lerp((float) b, tilt, tp);
			bankA *= (float) (1.0 - b);
		}

		int formed = e.formed(pt);
		float open = Mth.lerp(pt, e.openCO, e.openC);

		// Points along the body: index 0 sits behind the head, then one per server segment.
		int m = Math.max(0, formed);
		// pos and sr hold m + 1 entries because index 0 is the point behind the head. upV and fwdV
		// only have one entry per segment.
		Vec3[] pos = new Vec3[m + 1];
		float[] sr = new float[m + 1];
		Vec3[] upV = new Vec3[m];
		Vec3[] fwdV = new Vec3[m];
		Vec3 dirHead = Vec3.directionFromRotation(tilt, yaw);
		// The point behind the head sits 1.5 blocks back along the view direction, so the first
		// segment's chord points out of the head.
		pos[0] = headPos.subtract(dirHead.scale(1.5)).subtract(origin);
		sr[0] = 3.0F;
		float whip = 0.0F;
		float whipAge = 0.0F;
		if (e.action() == 1) {
			float ap = e.actionTicks() + pt;
			whipAge = ap;
			// The whip envelope rises and falls as a half sine over the first 22 action ticks and
			// stays 0 after that.
			whip = Mth.sin(Mth.clamp(ap / 22.0F, 0.0F, 1.0F) * Mth.PI);
		}
		// stage 7: convulsions that fade out over 120 ticks
		float death = 0.0F;
		if (stage == 7) {
			// death is 1 at phase 0 and falls linearly to 0 at phase 120.
			death = Mth.clamp(1.0F - phase / 120.0F, 0.0F, 1.0F);
		}
		for (int i = 0; i < m; i++) {
			Vec3 prev = e.segO[i] != null ? e.segO[i] : e.seg[i];
			Vec3 cur = e.seg[i];
			if (cur == null) {
				// The chain is cut at the first missing server segment. All later code uses this
				// shortened m, not formed.
				m = i;
				break;
			}
			Vec3 p = prev == null ? cur : prev.lerp(cur, pt);
			// segment frame from the interpolated server-side orientation
			double[] q = SoulSpine.slerp(e.segQO, i * 4, e.segQ, i * 4, pt);
			double[] uv = SoulSpine.apply(q, 0, 1, 0);
			double[] zv = SoulSpine.apply(q, 0, 0, 1);
			upV[i] = new Vec3(uv[0], uv[1], uv[2]);
			fwdV[i] = new Vec3(zv[0], zv[1], zv[2]);
			// tail whip: segments from index 22 on swing sideways
			if (whip > 0.0F && i >= 22) {
				// k runs from 0 at segment 22 to 1 at segment 44, and the sideways swing grows
				// with k². At k = 1 it can reach 16 blocks times the whip envelope.
				float k = (i - 22.0F) / 22.0F;
				Vec3 lat = fwdV[i].cross(upV[i]);
				// A degenerate frame gives no lateral axis, so that segment is not flicked.
				lat = lat.lengthSqr() < 1.0E-6 ? Vec3.ZERO : lat.normalize();
				double flick = k * k * 16.0 * whip * Mth.sin(whipAge * 0.45F - k * 2.0F);
				p = p.add(lat.scale(flick));
			}
			if (death > 0.0F) {
				// violent shaking that tapers off
				float d = death;
				p = p.add(0.0, Mth.sin(t * 2.3F + i * 0.9F) * 0.9 * d, Mth.cos(t * 1.9F + i) * 0.5 * d);
			} else if (stage == 6) {
				// the body falls segment by segment with a gentle wave
				p = p.add(0.0, Mth.sin(t * 0.1F + i * 0.4F) * 0.3 + SoulStoneEntity.fallHeight(phase, i), 0.0);
			}
			if (cW > 0.0F) {
				// pull this segment onto the coil
				double[] cc = SoulSpine.coil(4.0 + i * 3.4, coilLen, ballR, coilAngle);
				Vec3 ballPt = refHead.add(new Vec3(cc[0] * ballScale, cc[1] * ballScale, cc[2] * ballScale));
				double b = SoulSpine.wound(cW, i + 1, 45);
				p = p.lerp(ballPt, b);
			}
			pos[i + 1] = p.subtract(origin);
			// A full squeeze thins every segment to 10 % of its radius.
			sr[i + 1] = SoulStoneEntity.radius(i) * (1.0F - cS * 0.9F);
		}

		// dust erosion: the body crumbles away from the tail
		int used = m; // amount of chain to actually render
		if (cD > 0.0F) {
			// For example, cD = 0.55 gives keepSegs = 19.8, so 20 segments are kept, and segment
			// 19 is scaled to 0.8 of its radius.
			float keepSegs = (1.0F - cD) * 44.0F; // body segments still present
			used = Math.min(m, (int) Math.ceil(keepSegs));
			for (int i = 0; i < used; i++) {
				float kk = Mth.clamp(keepSegs - i, 0.0F, 1.0F); // the partly crumbled last segment shrinks
				sr[i + 1] *= kk;
			}
		}

		// material
		float lifeFlick = 1.0F;
		float bodyGlow = 1.0F;
		if (e.intangible()) {
			lifeFlick = 0.30F + 0.10F * Mth.sin(t * 1.3F);
			bodyGlow = 0.55F;
		}
		if (stage == 3 || stage == 5) {
			float w = Math.max(cS, stage == 3
					? Mth.clamp(phase / 40.0F, 0.0F, 1.0F) : 0.0F);
			bodyGlow += 0.8F * w;
		}
		if (stage == 7) {
			// the convulsions also heat the body up
			bodyGlow += 1.5F * death;
		}
		float chargeProg = -1.0F;
		if (e.action() == 2) {
			float ap = e.actionTicks() + pt;
			chargeProg = Mth.clamp(ap / 70.0F, 0.0F, 1.0F);
		}

		// the head shrinks as the body is squeezed and vanishes once the dust passes 0.9
		float headScale = 1.0F - cS;
		if (cD > 0.9F) {
			// Between cD 0.9 and 1.0 the head scale falls linearly to 0, and below 0.03 the head
			// is skipped entirely.
			headScale *= Math.max(0.0F, 1.0F - (cD - 0.9F) * 10.0F);
		}
		boolean headVisible = headScale > 0.03F;

		Vec3 headLocal = headPos.subtract(origin);
		// forward, right and up of the head, rolled by the bank. The jaw hinge happens inside headPose().
		Basis basis = Basis.of(dirHead, yaw, bankA);
		// The same jaw angle feeds headPose for the boxes and Basis.upper for the eyes, so both
		// stay aligned.
		float jawAngle = open * 0.85F;

		Body body = body(pos, sr, used, basis, upV, fwdV);
		// per-segment brightness rippling along the chain
		float[] segHeat = new float[body.n];
		for (int i = 0; i < body.n; i++) {
			float v = 0.6F + 0.25F * Mth.sin(t * 0.09F + i * 0.35F);
			if (chargeProg >= 0.0F && chargeProg < 1.0F) {
				// charging: bright bands run from the tail towards the head
				float ap = e.actionTicks() + pt;
				for (int band = 0; band < 4; band++) {
					// Each band centre moves from 44 (tail) down to −12 and then wraps every 56
					// units. Four bands 12 apart are spread along the chain, and each adds a
					// Gaussian bump about two segments wide.
					float center = 44.0F - (ap * 1.4F + band * 12.0F) % 56.0F;
					float dd = i - center;
					v += 1.3F * (float) Math.exp(-(dd * dd) / 5.0F);
				}
				v += chargeProg * 0.5F;
			}
			segHeat[i] = v * bodyGlow;
		}

		boolean doHead = headVisible;
		PoseStack.Pose last = pose.last();
		Matrix4f mat = last.pose();
		boolean lite = LowPerf.on();

		// === 1. soft additive glow halos around body and head (skipped in low-perf mode)
		VertexConsumer add = lite ? null : buf.getBuffer(RenderType.eyes(GLOW));
		// Halos are drawn only on every second segment, which keeps the sprite count low.
		for (int i = 0; i < body.n && add != null; i += 2) {
			float r = body.sr[i];
			if (r > 0.05F) {
				float a = 0.15F * (0.7F + 0.5F * segHeat[i]) * lifeFlick;
				billboard(add, pose, body.pos[i], r * 5.2F, new float[]{a, a * 0.51F, a * 0.16F, 1.0F});
			}
		}
		if (doHead && add != null) {
			float a = 0.20F * (0.7F + 0.4F * bodyGlow) * lifeFlick;
			billboard(add, pose, headLocal.add(dirHead.scale(1.0F * headScale)), 22.0F * headScale, new float[]{a, a * 0.51F, a * 0.16F, 1.0F});
		}

		// === 2–3. plasma layers: own glow type without a shader pack, translucent emissive with one;
		//        the second layer is skipped in low-perf mode
		boolean ths = !ShaderCompat.shaderPackOn();
		VertexConsumer plasmaA = buf.getBuffer(ths ? ModRenderTypes.plasmaGlow(PLASMA_A) : RenderType.entityTranslucentEmissive(PLASMA_A));
		float[] cMainA = ths ? new float[]{0.58F * lifeFlick, 0.50F * lifeFlick, 0.38F * lifeFlick, 1.0F}
				: new float[]{1.0F, 1.0F, 1.0F, 0.62F * lifeFlick};
		float[] cPlateA = ths ? new float[]{0.48F * lifeFlick, 0.40F * lifeFlick, 0.30F * lifeFlick, 1.0F}
				: new float[]{0.86F, 0.80F, 0.78F, 0.62F * lifeFlick};
		for (int i = 0; i < body.n; i++) {
			shell(plasmaA, last, body, i, cMainA, cPlateA, i * 0.37F + t * 0.011F);
		}
		if (doHead) {
			head(plasmaA, pose, headLocal, yaw, tilt, bankA, headScale, jawAngle, HEAD_ALL, 0.0F, cMainA, t * 0.011F);
		}

		VertexConsumer plasmaB = lite ? null : buf.getBuffer(ths ? ModRenderTypes.plasmaGlow(PLASMA_B) : RenderType.entityTranslucentEmissive(PLASMA_B));
		for (int i = 0; i < body.n && plasmaB != null; i++) {
			float pulse = 0.5F + 0.5F * Mth.sin(t * 0.07F + i * 0.6F);
			float[] c = plasmaB(ths, pulse * lifeFlick);
			shell(plasmaB, last, body, i, c, c, i * 0.53F - t * 0.019F);
		}
		if (doHead && plasmaB != null) {
			float pulse = 0.5F + 0.5F * Mth.sin(t * 0.07F);
			head(plasmaB, pose, headLocal, yaw, tilt, bankA, headScale, jawAngle, HEAD_ALL, 0.0F, plasmaB(ths, pulse * lifeFlick), -t * 0.019F);
		}

		// === 4–5. two flickering spark layers (skipped in low-perf mode)
		for (int p = 0; p < (lite ? 0 : 2); p++) {
			ResourceLocation sprite = p == 0 ? SPARKS_A : SPARKS_B;
			VertexConsumer spark = buf.getBuffer(ths ? ModRenderTypes.plasmaGlow(sprite) : ModRenderTypes.glowDecal(sprite));
			for (int i = 0; i < body.n; i++) {
				float flick = 0.5F + 0.5F * Mth.sin(t * 0.45F + i * 1.9F + p * Mth.PI);
				float v = Math.min(1.0F, flick * (0.55F + 0.60F * segHeat[i]) * lifeFlick);
				float[] c = new float[]{v, v, v, 1.0F};
				shell(spark, last, body, i, c, c, i * 0.29F + t * (p == 0 ? 0.008F : -0.006F));
			}
			if (doHead) {
				float flick = 0.5F + 0.5F * Mth.sin(t * 0.45F + p * Mth.PI);
				float v = Math.min(1.0F, flick * 0.80F * bodyGlow * lifeFlick);
				head(spark, pose, headLocal, yaw, tilt, bankA, headScale, jawAngle, HEAD_ALL, 0.0F, new float[]{v, v, v, 1.0F}, t * (p == 0 ? 0.008F : -0.006F));
			}
		}

		// === 6. bright edge outlines of the body segments and head plates ===
		VertexConsumer bone = buf.getBuffer(ModRenderTypes.BEAM);
		for (int i = 0; i < body.n; i++) {
			float r = body.sr[i];
			if (r > 0.05F) {
				// Outline thickness grows with segment radius, and alpha is capped at 0.6 before
				// lifeFlick is applied.
				edges(bone, mat, body.pos[i], body.right[i], body.up[i], body.fwd[i], r, r, body.len[i], 0.03F + 0.01F * r,
						1.0F, 0.745F, 0.431F, Math.min(0.6F, 0.25F + 0.12F * segHeat[i]) * lifeFlick);
			}
		}
		if (doHead) {
			headEdges(bone, pose, headLocal, yaw, tilt, bankA, headScale, jawAngle, 0.35F * lifeFlick * Math.min(1.5F, bodyGlow));
		}

		// === 7. glowing eyes and head core (additive) ===
		if (doHead) {
			VertexConsumer eye = buf.getBuffer(RenderType.eyes(GLOW));
			// one eye on each side of the upper jaw, moving with it as it opens
			for (int side = -1; side <= 1; side += 2) {
				// The offsets are in head-local units before scaling, and they are rotated with
				// the upper jaw about the same hinge as headPose.
				Vec3 mouth = basis.upper(headLocal, side * 2.2F, 1.7F, 5.15F, jawAngle, headScale);
				billboard(eye, pose, mouth, 1.3F * headScale, new float[]{1.0F, 0.75F, 0.35F, 1.0F});
			}
			// the core: visible at rest, flaring as the jaw opens, pulsing in stage 6
			Vec3 corePt = basis.local(headLocal, 0.0F, -0.2F, -0.25F, headScale);
			float deathPulse = stage == 6 ? 0.75F + 0.25F * Mth.sin(t * 0.35F) : 1.0F;
			float coreV = (0.25F + 0.75F * open) * deathPulse;
			billboard(eye, pose, corePt, (3.0F + 5.0F * open) * headScale, new float[]{coreV, coreV * 0.55F, coreV * 0.15F, 1.0F});
			VertexConsumer wireEye = buf.getBuffer(RenderType.eyes(CORE));
			// The core texture shrinks with deathPulse too, while the glow under it only dims.
			billboard(wireEye, pose, corePt, (0.9F + 1.2F * open) * headScale * deathPulse, new float[]{coreV, coreV, coreV, 1.0F});
		}

		// === 8. glowing sphere at the coil centre ===
		float sphere = sphere(e, phase, cS);
		if (sphere > 0.0F) {
			Vec3 center = refHead.subtract(origin);
			VertexConsumer shell = buf.getBuffer(RenderType.eyes(WHITE));
			float sizeMul = sphere;
			pose.pushPose();
			pose.translate(center.x, center.y, center.z);
			pose.mulPose(Axis.YP.rotationDegrees(t * 4.0F));
			// The sphere spins about Y inside its own push/pop, so the glow sprite drawn after it
			// uses the unrotated pose.
			FxDraw.sphere(shell, pose.last(), sizeMul * 6.0F, 16, 10, 1.0F, 1.0F, 0.0F, new float[]{Math.min(1.0F, 0.85F * sizeMul), Math.min(1.0F, 0.45F * sizeMul), Math.min(1.0F, 0.10F * sizeMul), 1.0F}, LIGHT);
			pose.popPose();
			// soft glow sprite around the sphere
			VertexConsumer glowBall = buf.getBuffer(RenderType.eyes(GLOW));
			billboard(glowBall, pose, center, sizeMul * 16.0F, new float[]{1.0F, 0.6F, 0.2F, 1.0F});
		}

		// === 9. tendrils from the origin to the forming body (stage 1), fading after tick 130 ===
		if (stage == 1 && formed > 0) {
			Vec3 tcc = e.origin().subtract(origin);
			float idle = Mth.clamp(1.0F - (phase - 130.0F) / 30.0F, 0.0F, 1.0F);
			if (idle > 0.0F) {
				add = buf.getBuffer(ModRenderTypes.BEAM);
				for (int k = 0; k < (lite ? 3 : 7); k++) {
					// The guide cycles over the newest min(formed, 18) segments. k and time offset
					// which segment each tendril aims at.
					int guide = Math.max(0, formed - 1 - (int) ((k * 5 + t * 0.7F) % Math.max(1, Math.min(formed, 18))));
					// The index is clamped to m because m may have been cut below formed when
					// server segments were missing.
					Vec3 tip = pos[Math.min(guide + 1, m)];
					if (tip != null) {
						RibbonDraw.tendril(add, mat, tcc, tip, 0.35F, t + k * 3.0F, 1.0F, 0.55F, 0.15F, 0.7F * idle);
					}
				}
			}
			add = buf.getBuffer(RenderType.eyes(GLOW));
			// After the tendrils fade, a glow of size 1 remains at the origin while stage 1 lasts.
			billboard(add, pose, tcc, 7.0F * idle + 1.0F, new float[]{idle, 0.6F * idle, 0.2F * idle, 1.0F});
		}

		super.render(e, entityYaw, pt, pose, buf, packed);
	}

	// Second plasma layer colour: dimmed RGB in the plain pipeline, dimmed alpha with a shader pack.
	private static float[] plasmaB(boolean ths, float c) {
		return ths ? new float[]{0.34F * c, 0.29F * c, 0.21F * c, 1.0F} : new float[]{1.0F, 1.0F, 1.0F, 0.36F * c};
	}

	// Sphere intensity/size per stage; 0 hides it.
	private static float sphere(SoulStoneEntity e, float phase, float cS) {
		int stage = e.stage();
		if (stage == 3) {
			// The sphere grows from phase 78 to 100 and then drops by 30 % between phase 102 and
			// 106.
			return Mth.clamp((phase - 78.0F) / 22.0F, 0.0F, 1.0F)
					* (1.0F - Mth.clamp((phase - 104.0F + 2.0F) / 4.0F, 0.0F, 1.0F) * 0.30F);
		}
		if (stage == 5) return cS;
		if (stage == 8) {
			float prog = Mth.clamp(phase / 30.0F, 0.0F, 1.0F);
			// Stage 8 starts at full size and grows quadratically to 2.8 by phase 30, with a small
			// fast wobble on top.
			return 1.0F + 1.8F * prog * prog + 0.08F * prog * Mth.sin(phase * 2.7F);
		}
		return 0.0F;
	}

	/** The loose stone: a glow sprite and the spinning Soul Stone item, shaken by {@code panic}. */
	private void stone(Vec3 c, float t, float pulse, float panic, PoseStack pose, MultiBufferSource buf) {
		Vec3 shake = c.add(
				panic * Mth.sin(t * 3.1F),
				panic * Mth.sin(t * 2.7F + 1.0F),
				panic * Mth.sin(t * 3.7F + 2.0F));
		VertexConsumer aura = buf.getBuffer(RenderType.eyes(GLOW));
		billboard(aura, pose, shake, 1.6F + pulse * 0.9F, new float[]{pulse, pulse * 0.55F, pulse * 0.15F, 1.0F});
		pose.pushPose();
		// The item model is lowered by 0.25 so that it sits centred on the glow.
		pose.translate(shake.x, shake.y - 0.25, shake.z);
		pose.mulPose(Axis.YP.rotationDegrees(t * 3.0F));
		pose.scale(1.4F, 1.4F, 1.4F);
		Minecraft mc = Minecraft.getInstance();
		mc.getItemRenderer().renderStatic(new ItemStack(ModItems.SOUL_STONE.get()), ItemDisplayContext.GROUND, LIGHT,
				OverlayTexture.NO_OVERLAY, pose, buf, mc.level, 0);
		pose.popPose();
	}

	/** Camera-facing emissive sprite quad. */
	private void billboard(VertexConsumer add, PoseStack pose, Vec3 center, float size, float[] rgba) {
		pose.pushPose();
		pose.translate(center.x, center.y, center.z);
		pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
		FxDraw.quad(add, pose.last(), size * 0.5F, rgba, LIGHT);
		pose.popPose();
	}

	/** Local head frame: forward = where it looks, right and up derived from it and rolled about
	 * the forward axis. {@link #upper(Vec3, float, float, float, float, float)} places points on
	 * the upper jaw, rotated about its hinge. */
	private record Basis(Vec3 fwd, Vec3 right, Vec3 up) {
		static Basis of(Vec3 fwd, float yaw, float roll) {
			return new Basis(fwd, rolledRight(fwd, yaw, roll), rolledUp(fwd, yaw, roll));
		}

		private static Vec3 rolledRight(Vec3 fwd, float yaw, float roll) {
			Vec3 r0 = right(fwd, yaw);
			Vec3 up0 = r0.cross(fwd).normalize();
			// Both vectors are rotated by the same roll about forward, so right and up stay
			// perpendicular.
			return r0.scale(Mth.cos(roll)).subtract(up0.scale(Mth.sin(roll)));
		}

		private static Vec3 rolledUp(Vec3 fwd, float yaw, float roll) {
			Vec3 r0 = right(fwd, yaw);
			Vec3 up0 = r0.cross(fwd).normalize();
			return up0.scale(Mth.cos(roll)).add(r0.scale(Mth.sin(roll))); // roll about the forward axis
		}

		private static Vec3 right(Vec3 fwd, float yaw) {
			Vec3 horizontalRight = fwd.cross(new Vec3(0, 1, 0));
			// looking straight up or down: take right from the yaw instead
			if (horizontalRight.lengthSqr() < 1.0E-4) {
				float yr = yaw * Mth.DEG_TO_RAD;
				horizontalRight = new Vec3(-Mth.cos(yr), 0, -Mth.sin(yr));
			}
			return horizontalRight.normalize();
		}

		/** Point at head-local offset (x,y,z) from the head centre, scaled. */
		Vec3 local(Vec3 c, float x, float y, float z, float scale) {
			return c.add(right.scale(x * scale)).add(up.scale(y * scale)).add(fwd.scale(z * scale));
		}

		/** Same, for the upper jaw: the offset is rotated about the jaw hinge by the open angle. */
		Vec3 upper(Vec3 c, float x, float y, float z, float jawAngle, float scale) {
			// This hinge must match the hinge in headPose, or the eyes drift off the upper jaw as
			// it opens.
			float hinge = -2.75F;
			float lz = z - hinge;
			// jaw open: rotate about the hinge
			float jc = Mth.cos(-jawAngle), js = Mth.sin(-jawAngle);
			float y2 = y * jc - lz * js;
			float z2 = y * js + lz * jc + hinge;
			return local(c, x, y2, z2, scale);
		}
	}

	/** The body chain: per segment its centre, frame axes, half-width and half-length. */
	private record Body(int n, Vec3[] pos, Vec3[] right, Vec3[] up, Vec3[] fwd,
						float[] sr, float[] len) {
	}

	/** Frames along the body chain. Each segment's forward axis is the chord from the segment
	 * behind to the one ahead (falling back to the server forward when degenerate); up is the
	 * server up, or the previous up, made perpendicular to forward. */
	private static Body body(Vec3[] pos, float[] sr, int n, Basis basis, Vec3[] refUp, Vec3[] refFwd) {
		n = Math.max(0, n);
		Vec3[] c = new Vec3[n];
		Vec3[] right = new Vec3[n], up = new Vec3[n], fwd = new Vec3[n];
		float[] r = new float[n], l = new float[n];
		Vec3 ref = basis.up(); // carried along from the head frame
		Vec3 refF = basis.fwd();
		for (int i = 0; i < n; i++) {
			Vec3 p = pos[i + 1]; // segment i center (pos[0] is the head)
			Vec3 prev = pos[i];
			// The last rendered segment has no next point, so the chord runs from the previous
			// point to itself. Points past n are ignored even when they exist, so crumbled
			// segments do not bend the frame.
			Vec3 next = i + 2 <= n && pos[i + 2] != null ? pos[i + 2] : p;
			// prev − next points towards the head, which is the frame's forward direction.
			Vec3 f = prev.subtract(next);
			if (f.lengthSqr() > 1.0E-6) {
				refF = f.normalize();
			} else if (refFwd[i] != null) {
				refF = refFwd[i]; // degenerate chord: the segment's own forward
			}
			// The server up is projected onto the plane perpendicular to forward. The previous up
			// is used next, and then a world axis, whenever a projection collapses.
			Vec3 refNext = refUp[i] != null ? refUp[i] : ref;
			Vec3 u = refNext.subtract(refF.scale(refNext.dot(refF)));
			if (u.lengthSqr() < 1.0E-6) {
				u = ref.subtract(refF.scale(ref.dot(refF)));
			}
			if (u.lengthSqr() < 1.0E-6) {
				u = Math.abs(refF.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
				u = u.subtract(refF.scale(u.dot(refF)));
			}
			u = u.normalize();
			ref = u;
			c[i] = p;
			fwd[i] = refF;
			up[i] = u;
			right[i] = refF.cross(u).normalize();
			// The box is 8 % thinner than the radius, which leaves room for the plates.
			r[i] = sr[i + 1] * 0.92F;
			double chord = prev.distanceTo(p);
			// The half-length is 0.43 of the spacing, capped at 1.45, so neighbouring boxes leave
			// a gap.
			l[i] = (float) Math.min(1.45, chord * 0.43)
					* Mth.clamp(sr[i + 1] / 0.4F, 0.0F, 1.0F); // thin segments get shorter too
		}
		return new Body(n, c, right, up, fwd, r, l);
	}

	/** One body segment: a main box plus, for thick segments outside low-perf mode, extra plates. */
	private static void shell(VertexConsumer add, PoseStack.Pose last, Body b, int i, float[] a, float[] b0, float vMain) {
		float r = b.sr[i];
		float l = b.len[i];
		// Segments shrunk to almost nothing by dust or squeeze are skipped.
		if (r <= 0.02F || l <= 0.01F) {
			return;
		}
		Vec3 c = b.pos[i];
		Vec3 right = b.right[i], up = b.up[i], fwd = b.fwd[i];
		obox(add, last, c, right, up, fwd, r, r, l, a, vMain, 1.0F);
		boolean low = r < 1.0F || LowPerf.on();
		if (low) {
			// thin segments or low-perf mode: just the main box
			return;
		}
		// Even and odd segments swap the top-plate and side-plate sizes.
		boolean fwdRow = (i & 1) == 0;
		float ridge = 0.14F + 0.04F * r;
		// top plate, wider on even segments
		obox(add, last, c.add(up.scale(r + ridge)), right, up, fwd, r * (fwdRow ? 0.74F : 0.56F), ridge,
				l * 1.08F, b0, vMain, 1.0F);
		// bottom plate
		obox(add, last, c.subtract(up.scale(r + ridge * 0.8F)), right, up, fwd, r * 0.5F, ridge * 0.8F,
				l * 0.9F, b0, vMain, 1.0F);
		for (int s = -1; s <= 1; s += 2) {
			// side plates, alternating height between segments
			obox(add, last, c.add(right.scale(s * (r + ridge * 0.8F))), right, up, fwd, ridge * 0.8F,
					r * (fwdRow ? 0.5F : 0.68F), l * (0.95F), b0, vMain, 1.0F);
			// corner studs
			for (int q = -1; q <= 1; q += 2) {
				obox(add, last, c.add(right.scale(s * r)).add(up.scale(q * r)), right, up, fwd, r * 0.17F, r * 0.17F,
						l * 1.02F, b0, vMain, 1.0F);
			}
		}
		// Only segments 1, 4, 7 and so on get a spike, and it uses the main colour rather than the
		// plate colour.
		if (i % 3 == 1) {
			// every third segment: a spike on top of the top plate
			float tub = 0.25F + r * 0.16F;
			obox(add, last, c.add(up.scale(r + ridge * 2.0F + tub)), right, up, fwd, r * 0.16F, tub,
					l * 0.55F, a, vMain, 1.0F);
		}
	}

	// { x0, y0, z0, x1, y1, z1, half (0=fixed, 1=upper jaw, 2=lower jaw), flags (1 = main, 2 = outlined) }
	private static final float[][] HEAD = headPieces();

	private static float[][] headPieces() {
		List<float[]> list = new ArrayList<>();
		// skull, upper jaw and lower jaw main blocks
		list.add(new float[]{-3.2f, -2.6f, -7.0f, 3.2f, 2.6f, -4.6f, 0, 3});
		list.add(new float[]{-3.5f, 0.0f, -4.8f, 3.5f, 2.8f, 5.0f, 1, 3});
		list.add(new float[]{-3.1f, -2.6f, -4.8f, 3.1f, 0.0f, 4.4f, 2, 3});
		list.add(new float[]{-3.8f, 2.4f, -1.0f, 3.8f, 3.3f, 4.6f, 1, 2});
		// stacked crest plates
		list.add(new float[]{-1.2f, 2.8f, -4.6f, 1.2f, 3.7f, -0.8f, 1, 0});
		list.add(new float[]{-0.9f, 3.7f, -4.2f, 0.9f, 4.6f, -2.0f, 1, 0});
		list.add(new float[]{-0.6f, 4.6f, -3.9f, 0.6f, 5.6f, -3.0f, 1, 0});
		list.add(new float[]{-2.4f, -3.2f, -3.4f, 2.4f, -2.6f, 3.0f, 2, 0});
		// mirrored side pieces
		for (int s = -1; s <= 1; s += 2) {
			mirror(list, s, 2.2f, 2.4f, -5.6f, 3.2f, 3.6f, -3.4f, 1, 0);
			mirror(list, s, 2.5f, 3.4f, -7.2f, 3.2f, 4.6f, -5.4f, 1, 0);
			mirror(list, s, 2.0f, 0.0f, 5.0f, 3.2f, 1.4f, 7.0f, 1, 2);
			mirror(list, s, 0.4f, 0.0f, 5.0f, 1.2f, 0.8f, 5.8f, 1, 0);
			mirror(list, s, 3.5f, 0.3f, -3.5f, 3.9f, 2.2f, 3.5f, 1, 0);
			mirror(list, s, 1.8f, -1.2f, 4.4f, 2.9f, 0.0f, 6.2f, 2, 2);
			mirror(list, s, 3.1f, -2.2f, -3.0f, 3.5f, -0.4f, 3.0f, 2, 0);
		}
		return list.toArray(new float[0][]);
	}

	private static void mirror(List<float[]> list, int s, float x0, float y0, float z0, float x1, float y1, float z1, int half, int flags) {
		// x0 and x1 are negated on the left side, so min and max restore the corner order that
		// head() relies on for positive half-extents.
		float a = s * x0, b = s * x1;
		list.add(new float[]{Math.min(a, b), y0, z0, Math.max(a, b), y1, z1, half, flags});
	}

	/**
	 * 4 is not a flag bit of any piece, so it is only matched through the explicit check in
	 * head().
	 */
	private static final int HEAD_ALL = 4;

	/** Apply the head pose and a part's jaw rotation (1 = upper jaw, 2 = lower jaw at 0.7×). */
	private static void headPose(PoseStack pose, Vec3 c, float yaw, float tilt, float bank, float scale, int half, float jawAngle) {
		pose.translate(c.x, c.y, c.z);
		// The order is yaw, then tilt, then bank, then scale, with the jaw hinge applied last in
		// head-local units.
		pose.mulPose(Axis.YP.rotationDegrees(-yaw));
		pose.mulPose(Axis.XP.rotationDegrees(tilt));
		pose.mulPose(Axis.ZP.rotation(bank));
		pose.scale(scale, scale, scale);
		if (half != 0) {
			float hinge = -2.75F;
			pose.translate(0.0F, 0.0F, hinge);
			// The upper jaw opens by the full angle and the lower jaw opens the opposite way by
			// 0.7 of it.
			pose.mulPose(Axis.XP.rotation(half == 1 ? -jawAngle : jawAngle * 0.7F));
			pose.translate(0.0F, 0.0F, -hinge);
		}
	}

	/** Head pieces matching {@code flag} (or all with {@link #HEAD_ALL}) as boxes, each jaw part
	 *  on its own V offset. */
	private static void head(VertexConsumer add, PoseStack pose, Vec3 c, float yaw, float tilt, float bank, float scale, float jawAngle, int flag, float inset, float[] rgba, float vOff) {
		for (int half = 0; half < 3; half++) {
			pose.pushPose();
			headPose(pose, c, yaw, tilt, bank, scale, half, jawAngle);
			PoseStack.Pose last = pose.last();
			for (float[] p : HEAD) {
				// Each of the three passes draws only the pieces of one half under that half's
				// pose.
				if ((int) p[6] != half || (flag != HEAD_ALL && ((int) p[7] & flag) == 0)) {
					continue;
				}
				// A negative inset can shrink a piece to zero, and such pieces are skipped below.
				float hw = (p[3] - p[0]) * 0.5F + inset;
				float hu = (p[4] - p[1]) * 0.5F + inset;
				float hf = (p[5] - p[2]) * 0.5F + inset;
				if (hw <= 0.0F || hu <= 0.0F || hf <= 0.0F) {
					continue;
				}
				Vec3 hc = new Vec3((p[0] + p[3]) * 0.5, (p[1] + p[4]) * 0.5, (p[2] + p[5]) * 0.5);
				// Each jaw half gets a different V offset, so their textures do not line up.
				obox(add, last, hc, X, Y, Z, hw, hu, hf, rgba, vOff + half * 0.31F, 1.0F);
			}
			pose.popPose();
		}
	}

	/** Edge outlines of the head pieces flagged as outlined. */
	private static void headEdges(VertexConsumer add, PoseStack pose, Vec3 c, float yaw, float tilt, float bank, float scale, float jawAngle, float alpha) {
		for (int half = 0; half < 3; half++) {
			pose.pushPose();
			headPose(pose, c, yaw, tilt, bank, scale, half, jawAngle);
			Matrix4f mat = pose.last().pose();
			for (float[] p : HEAD) {
				if ((int) p[6] != half || ((int) p[7] & 2) == 0) {
					continue;
				}
				Vec3 hc = new Vec3((p[0] + p[3]) * 0.5, (p[1] + p[4]) * 0.5, (p[2] + p[5]) * 0.5);
				edges(add, mat, hc, X, Y, Z, (p[3] - p[0]) * 0.5F, (p[4] - p[1]) * 0.5F, (p[5] - p[2]) * 0.5F, 0.06F,
						1.0F, 0.745F, 0.431F, alpha);
			}
			pose.popPose();
		}
	}

	private static final Vec3 X = new Vec3(1, 0, 0), Y = new Vec3(0, 1, 0), Z = new Vec3(0, 0, 1);

	/** Oriented box with half-extents (hw, hu, hf) along (right, up, fwd), drawn via {@link #face}. */
	private static void obox(VertexConsumer add, PoseStack.Pose last, Vec3 c, Vec3 right, Vec3 up, Vec3 fwd, float hw, float hu, float hf, float[] rgba, float vOff, float vRep) {
		Vec3 rr = right.scale(hw), uu = up.scale(hu), ff = fwd.scale(hf);
		float v0 = vOff, v1 = vOff + vRep;
		face(add, last, c.add(uu), rr, ff, up, rgba, v0, v1);            // +up
		face(add, last, c.subtract(uu), rr.reverse(), ff, up.reverse(), rgba, v0, v1); // -up
		face(add, last, c.add(rr), uu.reverse(), ff, right, rgba, v0, v1); // +right
		face(add, last, c.subtract(rr), uu, ff, right.reverse(), rgba, v0, v1); // -right
		face(add, last, c.add(ff), rr.reverse(), uu, fwd, rgba, v0, v1); // +fwd
		face(add, last, c.subtract(ff), rr, uu, fwd.reverse(), rgba, v0, v1); // -fwd
	}

	/** Full-bright quad of one box face around center with half-extents a,b; v0/v1 = texture V range. */
	private static void face(VertexConsumer add, PoseStack.Pose last, Vec3 c, Vec3 a, Vec3 b, Vec3 n, float[] rgba, float v0, float v1) {
		Matrix4f mat = last.pose();
		Vec3[] v = {
				c.subtract(a).subtract(b), c.add(a).subtract(b),
				c.add(a).add(b), c.subtract(a).add(b)
		};
		float[][] uv = {{0, v0}, {1, v0}, {1, v1}, {0, v1}};
		for (int i = 0; i < 4; i++) {
			add.addVertex(mat, (float) v[i].x, (float) v[i].y, (float) v[i].z)
					.setColor(rgba[0], rgba[1], rgba[2], rgba[3])
					.setUv(uv[i][0], uv[i][1])
					.setOverlay(OverlayTexture.NO_OVERLAY)
					.setLight(LIGHT)
					.setNormal(last, (float) n.x, (float) n.y, (float) n.z);
		}
	}

	/** Thin bright wireframe of an oriented box. */
	private static void edges(VertexConsumer add, Matrix4f mat, Vec3 c, Vec3 right, Vec3 up, Vec3 fwd,
							  float hw, float hu, float hf, float thick, float r, float g, float b, float a) {
		// Near-invisible outlines are skipped, so their ribbons are never emitted.
		if (a <= 0.01F) {
			return;
		}
		Vec3 rr = right.scale(hw), uu = up.scale(hu), ff = fwd.scale(hf);
		// The four sign/u combinations each emit one edge per axis, which gives all 12 box edges.
		for (int sign = -1; sign <= 1; sign += 2) {
			for (int u = -1; u <= 1; u += 2) {
				// four edges along each axis
				Vec3 e1 = c.add(rr.scale(sign)).add(uu.scale(u));
				RibbonDraw.ribbon(add, mat, e1.subtract(ff), e1.add(ff), thick, r, g, b, a);
				Vec3 e2 = c.add(uu.scale(sign)).add(ff.scale(u));
				RibbonDraw.ribbon(add, mat, e2.subtract(rr), e2.add(rr), thick, r, g, b, a);
				Vec3 e3 = c.add(rr.scale(sign)).add(ff.scale(u));
				RibbonDraw.ribbon(add, mat, e3.subtract(uu), e3.add(uu), thick, r, g, b, a);
			}
		}
	}
}
