/*
 * Draws the Wanda entity as a slim player model whose skin, pose, opacity and full-bright effects
 * follow the entity's state each frame. render draws the ground tethers and zombie effects first,
 * then reads presence and corruption and refreshes the blended skin. It draws the body, through an
 * alpha-scaling buffer when she is partly present, and unless she is kneeling adds hand orbs, the
 * floating book, held tendrils, the great orb and the shockwave. The presence field is written
 * before super.render so that getRenderType, called inside it, sees this frame's value. Corrupt
 * holds static images and one dynamic texture shared by every renderer instance.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.westview.WandaEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.AnimationUtils;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

public class WandaRenderer extends HumanoidMobRenderer<WandaEntity, PlayerModel<WandaEntity>> {

    /**
     * SKIN and DARK serve both as whole-skin textures and as the source images that Corrupt mixes
     * pixel by pixel.
     */
    private static final ResourceLocation SKIN = MelmeLixMod.id("textures/entity/npc/wanda.png");
    private static final ResourceLocation DARK = MelmeLixMod.id("textures/entity/npc/wanda_dark.png");
    private static final net.minecraft.client.renderer.RenderType EYES =
            RenderType.eyes(MelmeLixMod.id("textures/entity/npc/wanda_eyes.png"));
    private static final net.minecraft.client.renderer.RenderType DARK_EYES =
            RenderType.eyes(MelmeLixMod.id("textures/entity/npc/wanda_dark_eyes.png"));
    private static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/misc/soft_glow.png");
    private static final ResourceLocation COVER =
            MelmeLixMod.id("textures/entity/darkhold_cover.png");
    private static final ResourceLocation PAGES =
            MelmeLixMod.id("textures/entity/darkhold_pages.png");

    public WandaRenderer(EntityRendererProvider.Context pContext) {
        // Slim player layer with a 0.5 shadow radius.
        super(pContext, new Model(pContext.bakeLayer(ModelLayers.PLAYER_SLIM)), 0.5F);
        // The eyes layer is drawn after the body, inside super.render.
        addLayer(new Eyes(this));
    }

    /**
     * Poses per stage: arms spread wide for stage four, slumped while
     * stunned in stage five, zombie arms otherwise in stage five, and
     * both arms reaching up as the stage-three zombie. Every other
     * stage keeps the default pose.
     */
    static final class Model extends PlayerModel<WandaEntity> {
        Model(ModelPart pRoot) { super(pRoot, true); }

        @Override
        public void setupAnim(WandaEntity w, float limb, float swing, float age,
                              float yaw, float pitch) {
            // super sets the default humanoid pose. Each branch below overrides only some parts,
            // and the shared copy step afterwards keeps the overlay parts in step with them.
            super.setupAnim(w, limb, swing, age, yaw, pitch);
            int st = w.stage();
            if (st == WandaEntity.STAGE_RISE) {
                // The shake starts only after 75 phase ticks, as a sine of plus or minus 0.05
                // radians. It is added to the right arm and head and subtracted from the left arm,
                // so the arms tremble in opposite directions.
                float shake = w.phaseTicks() > 75
                        ? Mth.sin(age * 2.3F) * 0.05F : 0F;
                rightArm.xRot = -0.3F + shake;
                rightArm.yRot = 0F;
                // A zRot of 1.9 radians swings the arm out sideways. The left arm mirrors this
                // with -1.9.
                rightArm.zRot = 1.9F;
                leftArm.xRot = -0.3F - shake;
                leftArm.yRot = 0F;
                leftArm.zRot = -1.9F;
                head.xRot = -0.45F + shake;
                rightLeg.xRot = 0.10F; rightLeg.zRot = 0.12F;
                leftLeg.xRot = 0.10F;  leftLeg.zRot = -0.12F;
            } else if (st == WandaEntity.STAGE_ZOMBIE && w.ultStunned()) {
                // Stunned: head down, arms loose, body hunched.
                head.xRot = 0.7F;
                rightArm.xRot = 0.2F; rightArm.zRot = 0.2F;
                leftArm.xRot = 0.2F; leftArm.zRot = -0.2F;
                body.xRot = 0.25F;
            } else if (st == WandaEntity.STAGE_ZOMBIE) {
                // Uses the model's attackTime, with the arms held forward as the zombie flag asks.
                AnimationUtils.animateZombieArms(leftArm, rightArm, true, attackTime, age);
            } else if (st == WandaEntity.STAGE_FALLEN && w.zombie()) {
                // Both arms point almost straight up at -2.8 radians. The sine and cosine at the
                // same rate keep them swaying a quarter cycle apart, each by plus or minus 0.4.
                rightArm.xRot = -2.8F + Mth.sin(age * 0.6F) * 0.4F;
                rightArm.zRot = 0.3F;
                leftArm.xRot = -2.8F + Mth.cos(age * 0.6F) * 0.4F;
                leftArm.zRot = -0.3F;
                head.xRot = -0.5F;
            } else {
                // Other states return here, so the copy step below never runs and the overlay
                // parts stay as super left them.
                return;
            }
            // The hat, jacket, pants and sleeve overlays copy their base parts after the
            // overrides. Without this they would stay in super's pose and come apart from the
            // limbs they cover.
            hat.copyFrom(head);
            jacket.copyFrom(body);
            leftPants.copyFrom(leftLeg);
            rightPants.copyFrom(rightLeg);
            leftSleeve.copyFrom(leftArm);
            rightSleeve.copyFrom(rightArm);
        }
    }

    /** Skin texture that follows the corruption, mixing pixels of the
     *  clean and dark skins by a fixed noise mask. Built once, updated
     *  only when the corruption moves. */
    static final class Corrupt {
        /**
         * Name under which the dynamic texture is registered. location returns it once the texture
         * exists.
         */
        private static final ResourceLocation ID =
                MelmeLixMod.id("dynamic/wanda_corrupt");
        /**
         * Source images read once by load. update reads them at 64 by 64 pixels.
         */
        private static com.mojang.blaze3d.platform.NativeImage clean, dark;
        private static net.minecraft.client.renderer.texture.DynamicTexture texture;
        /**
         * One threshold per pixel, in the range 0 to 0.999. A pixel shows the dark skin once the
         * corruption passes its value.
         */
        private static float[] noise;
        /**
         * Starting at -1 makes the first update with any corruption from 0 to 1 pass the 0.01
         * change check.
         */
        private static float last = -1F;

        private Corrupt() {}

        static ResourceLocation location() {
            // Falls back to the clean skin until load has succeeded, or after a failed update has
            // cleared the texture.
            return texture == null ? SKIN : ID;
        }

        static void update(float c) {
            // Redraws only when the corruption has moved by at least 0.01. For example, with last
            // at 0.30 a value of 0.305 is skipped and 0.31 redraws. load runs first, so the images
            // and mask exist before the loop reads them.
            if (load() && Math.abs(c - last) >= 0.01F) {
                last = c;
                try {
                    com.mojang.blaze3d.platform.NativeImage out = texture.getPixels();
                    // Because the mask is fixed, raising c only adds dark pixels and never turns a
                    // dark pixel back while c keeps rising. At c = 0.5 every pixel with noise
                    // below 0.5 is dark.
                    for (int y = 0; y < 64; y++)
                        for (int x = 0; x < 64; x++)
                            out.setPixelRGBA(x, y, noise[y * 64 + x] < c
                                    ? dark.getPixelRGBA(x, y) : clean.getPixelRGBA(x, y));
                    // Sends the rewritten pixels to the GPU texture. Without this the edits stay
                    // in the CPU-side image.
                    texture.upload();
                } catch (RuntimeException e) {
                    // On failure the texture is dropped, so location returns SKIN, and the next
                    // update tries load again.
                    texture = null;
                }
            }
        }

        private static boolean load() {
            if (texture != null) return true;
            try {
                var rm = Minecraft.getInstance().getResourceManager();
                // Both streams are closed by try-with-resources once the images are read.
                try (var a = rm.open(SKIN); var b = rm.open(DARK)) {
                    clean = com.mojang.blaze3d.platform.NativeImage.read(a);
                    dark = com.mojang.blaze3d.platform.NativeImage.read(b);
                }
                // 64 by 64 matches the loops in update and the 16 by 16 cell grid below.
                texture = new net.minecraft.client.renderer.texture.DynamicTexture(64, 64, true);
                Minecraft.getInstance().getTextureManager()
                        .register(ID, texture);
                // Coarse noise: 4x4 cells with a little per-pixel jitter.
                noise = new float[64 * 64];
                // A fixed seed gives the same mask every time load runs.
                var r = new java.util.Random(1306);
                // 16 by 16 cells of 4 by 4 pixels cover the 64 by 64 skin, so corruption spreads
                // in blocks.
                float[] cells = new float[16 * 16];
                for (int i = 0; i < cells.length; i++) cells[i] = r.nextFloat();
                for (int y = 0; y < 64; y++)
                    for (int x = 0; x < 64; x++)
                        noise[y * 64 + x] = Mth.clamp(
                                cells[(y / 4) * 16 + x / 4] * 0.8F
                                        + r.nextFloat() * 0.2F, 0F, 0.999F);
                return true;
            } catch (Exception e) {
                // A failed load leaves the texture null, so location returns SKIN and update draws
                // nothing.
                texture = null; return false;
            }
        }
    }

    /** Glowing eyes, hidden while she is less than sixty percent
     *  present. */
    private static final class Eyes extends RenderLayer<WandaEntity, PlayerModel<WandaEntity>> {
        Eyes(RenderLayerParent<WandaEntity, PlayerModel<WandaEntity>> parent) { super(parent); }

        @Override
        public void render(PoseStack pose, MultiBufferSource buf, int light, WandaEntity w,
                           float limb, float swing, float pt, float age, float yaw, float pitch) {
            // Below 0.6 presence the eyes are skipped entirely, even while the body still draws
            // faded.
            if (w.presence(pt) < 0.6F) return;
            // The zombie eyes take precedence. Otherwise the dark eyes appear once corruption
            // passes one half.
            var type = w.zombie() ? ZOMBIE_EYES
                    : w.corruption(pt) > 0.5F ? DARK_EYES : EYES;
            // Redraws the whole parent model in the eyes render type at a fixed packed light
            // value, with no hurt overlay.
            getParentModel().renderToBuffer(pose, buf.getBuffer(type),
                    15728640, OverlayTexture.NO_OVERLAY);
        }
    }

    /** Zombie skin, clean skin, dark skin, or the blended corruption
     *  texture in between. */
    @Override
    public ResourceLocation getTextureLocation(WandaEntity w) {
        // The zombie skin wins over any corruption.
        if (w.zombie()) return ZOMBIE;
        // Reads the corruption at partial tick 0, while render blends the texture at the frame's
        // partial tick.
        float c = w.corruption(0F);
        if (c <= 0F) return SKIN;
        if (c >= 1F) return DARK;
        // Strictly between 0 and 1, the same range in which render calls Corrupt.update.
        return Corrupt.location();
    }

    /**
     * Set by render each frame before the body draws. At 1 the normal render type is used.
     */
    private float presence = 1F;

    /** While she is only partly present the model draws translucent. */
    @Override
    protected net.minecraft.client.renderer.RenderType getRenderType(
            WandaEntity w, boolean vis, boolean fx, boolean glow) {
        // Below full presence the body uses a translucent type with the same texture, so the alpha
        // scaled down by Faded can show.
        return presence < 1F
                ? net.minecraft.client.renderer.RenderType.entityTranslucent(getTextureLocation(w))
                : super.getRenderType(w, vis, fx, glow);
    }

    /**
     * Keeps rendering while the bounding box is off screen if the orb, a burst, a wide zombie
     * effect or any tether in the level is active.
     */
    @Override
    public boolean shouldRender(WandaEntity w, net.minecraft.client.renderer.culling.Frustum f,
                                double x, double y, double z) {
        // Her effects reach out past her bounding box.
        return super.shouldRender(w, f, x, y, z)
                || w.ultOrbSize() > 0 || w.burstTicks() >= 0
                || ZombieWandaFx.wide(w)
                || !com.melmelix.westview.WestviewClientState
                        .tethers(w.level()).isEmpty();
    }

    @Override
    public void render(WandaEntity w, float yaw, float pt, PoseStack pose,
                       MultiBufferSource buf, int light) {
        // Tethers and zombie effects are drawn before the presence check, so they still show while
        // she is fully absent.
        groundTendrils(w, pt, pose, buf);
        ZombieWandaFx.draw(w, pt, pose, buf);
        // Must be stored before super.render, because getRenderType reads it during that call.
        presence = w.presence(pt);
        if (presence <= 0F) return;
        float c = w.corruption(pt);
        // At exactly 0 or 1 getTextureLocation returns a fixed skin, so no blend is needed.
        if (c > 0F && c < 1F) Corrupt.update(c);

        // Kneeling lowers the body and skips every effect after it.
        boolean kneel = w.kneeling();
        // The push and pop keep the kneeling drop to the body alone.
        pose.pushPose();
        if (kneel) pose.translate(0, -0.4F, 0);
        // Faded scales each vertex alpha by presence. For example, at presence 0.5 an alpha of 255
        // becomes 127.
        super.render(w, yaw, pt, pose,
                presence < 1F ? new Faded(buf, presence) : buf, light);
        pose.popPose();
        if (kneel) return;

        // Hand orbs show only while she is active, standing, not a zombie and not in the rising
        // stage.
        if (w.isActive() && !w.seated() && !w.zombie() && w.stage() != WandaEntity.STAGE_RISE) {
            handOrbs(w, pt, pose, buf);
        }

        // The book openness fraction. At 0 the book is not drawn.
        float open = w.book(pt);
        if (open > 0F) darkhold(w, open, pt, pose, buf);
        heldTendrils(w, pt, pose, buf);
        float r = w.ultOrbSize();
        // Orb sizes of 0.01 or less are too small to draw.
        if (r > 0.01F) greatOrb(w, r, pt, pose, buf);
        // A negative burst count means no burst. shockwave itself stops after 30 ticks.
        if (w.burstTicks() >= 0) shockwave(w, pt, pose, buf);
    }

    // ===== The great orb =====================================

    private static final ResourceLocation CHAOS = MelmeLixMod.id("textures/environment/crimson_veil.png");

    /** A full-bright, camera-facing glow quad at the given offset. */
    private void glow(net.minecraft.world.phys.Vec3 at, float size, float[] c,
                      PoseStack pose, MultiBufferSource buf) {
        // The camera orientation turns the quad to face the viewer. The push and pop restore the
        // entity's pose for the callers.
        pose.pushPose();
        pose.translate(at.x, at.y, at.z);
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        VertexConsumer vc = buf.getBuffer(net.minecraft.client.renderer.RenderType.eyes(GLOW));
        FxDraw.quad(vc, pose.last(), size, c, LightTexture.FULL_BRIGHT);
        pose.popPose();
    }

    private void greatOrb(WandaEntity w, float size, float pt, PoseStack pose,
                          MultiBufferSource buf) {
        float t = w.tickCount + pt;
        // The pose origin is the entity, so the orb's world position is made relative to her.
        net.minecraft.world.phys.Vec3 at = w.ultOrbPos().subtract(w.position());
        boolean feeding = w.ultActive();
        boolean calm = LowPerf.on();
        // While feeding, the flicker is shallow (plus or minus 0.08) and speeds up with size, e.g.
        // size 2 gives a rate of 0.9. Otherwise it swings plus or minus 0.15 at a fixed rate of
        // 2.1.
        float flick = feeding ? 0.92F + 0.08F * Mth.sin(t * (0.6F + size * 0.15F)) : 0.85F + 0.15F * Mth.sin(t * 2.1F);
        float r = size * flick;

        // The shell: a turning sphere of the chaos texture.
        pose.pushPose();
        pose.translate(at.x, at.y, at.z);
        pose.mulPose(Axis.YP.rotationDegrees(t * 2F));
        VertexConsumer body = buf.getBuffer(net.minecraft.client.renderer.RenderType.eyes(CHAOS));
        // A 24 by 16 sphere at 0.92 of the radius, rotated by the Y spin set above.
        FxDraw.sphere(body, pose.last(), r * 0.92F, 24, 16,
                3F, 2F, t * 0.01F, new float[]{0.9F, 0.06F, 0.14F, 0.9F}, LightTexture.FULL_BRIGHT);
        if (!calm) {
            // A second turning shell, so it reads as storm rather than ball.
            pose.mulPose(Axis.XP.rotationDegrees(t * 1.3F));
            FxDraw.sphere(body, pose.last(), r * 1.02F, 24, 16,
                    2F, 3F, -t * 0.015F, new float[]{1F, 0.2F, 0.25F, 0.55F}, LightTexture.FULL_BRIGHT);
        }
        pose.popPose();

        if (!calm) {
            // The wide outer glow is skipped in low-performance mode.
            glow(at, r * 2.4F, new float[]{0.8F, 0.03F, 0.1F, 0.7F}, pose, buf);
        }
        // With the outer glow these form layers that shrink and brighten toward the core.
        glow(at, r * 1.4F, new float[]{1F, 0.12F, 0.18F, 0.85F}, pose, buf);
        glow(at, r * 0.6F, new float[]{1F, 0.6F, 0.6F, 1F}, pose, buf);

        // Above 65 percent charge a white pulse grows in the core.
        float k = w.ultCharge();
        if (k > 0.65F) {
            // q maps charge 0.65 to 1 onto 0 to 1. For example, k = 0.825 gives q = 0.5, a pulse
            // rate of 0.9, and a glow radius of r times (0.6 + 0.45 × pulse).
            float q = (k - 0.65F) / 0.35F;
            float pulse = 0.5F + 0.5F * Mth.sin(t * (0.35F + q * 1.1F));
            glow(at, r * (0.6F + 0.9F * pulse * q),
                    new float[]{1F, 1F, 1F, 0.8F * q * pulse}, pose, buf);
        }

        // Threads orbiting the surface.
        VertexConsumer vc = buf.getBuffer(net.minecraft.client.renderer.RenderType.lightning());
        // Taken after the pop, so thread points are offsets from the entity and not from the orb.
        var m = pose.last().pose();
        // No threads in low-performance mode, nine while feeding, four otherwise.
        int threads = calm ? 0 : feeding ? 9 : 4;
        for (int i = 0; i < threads; i++) {
            // Threads are 1.9 radians apart in phase. The height uses 1.3 times the angle, so each
            // one traces a looping path around the orb rather than a circle.
            float a = t * 0.3F + i * 1.9F;
            net.minecraft.world.phys.Vec3 out = at.add(
                    Mth.cos(a) * r * 1.35F,
                    Mth.sin(a * 1.3F) * r * 1.15F,
                    Mth.sin(a) * r * 1.35F);
            // Each thread runs from 80 percent of the way out to its outer point, so only its
            // outer fifth is drawn.
            RibbonDraw.tendril(vc, m, at.add(out.subtract(at).scale(0.8)), out,
                    0.05F + 0.02F * size, t + i * 5, 1F, 0.15F, 0.22F, 0.8F);
        }

        // While feeding, from tick twenty tendrils grow from both hands
        // into the underside of the orb, with a glow at each hand.
        if (feeding && w.ultTicks() >= 20) {
            // Growth ramps from 0 to 1 over 15 ticks starting at tick 20. For example, 27.5 ticks
            // gives 0.5.
            float in = Mth.clamp((w.ultTicks() + pt - 20F) / 15F, 0F, 1F);
            for (int side = -1; side <= 1; side += 2) {
                var hand = w.hand(side).subtract(w.position());
                // Low-performance mode draws only the middle strand (i = 1, no spread). Otherwise
                // three strands are spread 0.45 r apart.
                for (int i = calm ? 1 : 0; i < (calm ? 2 : 3); i++) {
                    double sp = (i - 1) * 0.45 * r;
                    // Targets sit 0.75 r below the orb centre, so the strands enter its underside.
                    var into = at.add(side * sp * 0.6, -r * 0.75, sp * 0.4);
                    // The tip travels from the hand toward its target as the growth value rises.
                    var tip = hand.lerp(into, in);
                    writhe(vc, m, hand, tip, t * 1.6F + i * 13F + side * 7F, 0.16F + 0.04F * size * (1F - i * 0.3F), 0.9F);
                }
            }
            for (int side = -1; side <= 1; side += 2)
                glow(w.hand(side).subtract(w.position()), 0.45F + 0.1F * Mth.sin(t * 0.9F + side),
                        new float[]{1F, 0.1F, 0.2F, 0.9F}, pose, buf);
            return;
        }
    }

    /** The release: an expanding shell and glow that fade out over
     *  thirty ticks. */
    private void shockwave(WandaEntity w, float pt, PoseStack pose,
                           MultiBufferSource buf) {
        // f is the fraction of the 30-tick release that has passed.
        float f = (w.burstTicks() + pt) / 30F;
        if (f >= 1F) return;
        float t = w.tickCount + pt;
        var at = w.ultOrbPos().subtract(w.position());
        // Ease-out growth from radius 2 to 50. For example, f = 0.5 gives 2 + 48 × 0.75 = 38.
        float r = 2F + (48F) * (1F - (1F - f) * (1F - f));
        // Opacity falls linearly from 0.8 to 0 across the release.
        float a = (1F - f) * 0.8F;
        pose.pushPose();
        pose.translate(at.x, at.y, at.z);
        pose.mulPose(Axis.YP.rotationDegrees(t * 3F));
        VertexConsumer body = buf.getBuffer(net.minecraft.client.renderer.RenderType.eyes(CHAOS));
        FxDraw.sphere(body, pose.last(), r, 32, 20, 4F, 3F, t * 0.02F,
                new float[]{0.95F, 0.08F, 0.16F, a}, LightTexture.FULL_BRIGHT);
        pose.popPose();
        // The glow widens from 6 to 36 as the shell spreads.
        glow(at, 6F + 30F * f, new float[]{1F, 0.25F, 0.3F, a}, pose, buf);
    }

    // ===== Hand orbs ==========================================

    /** Red orbs at her hands. The hand is found by walking the arm's
     *  own model matrix, so the orbs follow the animated pose. */
    private void handOrbs(WandaEntity w, float pt, PoseStack pose,
                          MultiBufferSource buf) {
        float t = w.tickCount + pt;
        // The current pose's translation, used below to turn the hand's transformed point back
        // into an offset from the entity.
        var origin = pose.last().pose().transformPosition(new Vector3f());
        for (int side = 0; side < 2; side++) {
            pose.pushPose();
            // These steps rebuild the living-entity body transform (yaw turn, flip, 1.501 drop),
            // so the arm's own transform lands where the drawn arm is.
            float yaw = Mth.rotLerp(pt, w.yBodyRotO, w.yBodyRot);
            pose.mulPose(Axis.YP.rotationDegrees(180F - yaw));
            pose.scale(-1F, -1F, 1F);
            pose.translate(0F, -1.501F, 0F);
            var arm = side == 0 ? model.rightArm : model.leftArm;
            arm.translateAndRotate(pose);
            // From the shoulder pivot down to the hand.
            pose.translate(side == 0 ? -0.06F : 0.06F, 0.66F, 0F);
            var hand = pose.last().pose().transformPosition(new Vector3f());
            pose.popPose();

            pose.pushPose();
            // The hand minus the origin gives the hand's offset from the entity, where the glow
            // quads are placed.
            pose.translate(hand.x - origin.x, hand.y - origin.y, hand.z - origin.z);
            pose.mulPose(entityRenderDispatcher.cameraOrientation());
            float flicker = 0.85F + 0.15F * Mth.sin(t * 0.9F + side * 2F);
            VertexConsumer vc = buf.getBuffer(
                    net.minecraft.client.renderer.RenderType.eyes(GLOW));
            FxDraw.quad(vc, pose.last(), 0.42F * flicker, new float[]{1F, 0.1F, 0.2F, 0.85F}, LightTexture.FULL_BRIGHT);
            FxDraw.quad(vc, pose.last(), 0.18F * flicker, new float[]{1F, 0.55F, 0.6F, 1F}, LightTexture.FULL_BRIGHT);
            pose.popPose();

            // Each hand has a one in six chance per frame to emit a red dust particle. The
            // particle is placed at the interpolated entity position plus that offset.
            if (!LowPerf.on() && w.level().random.nextInt(6) == 0) {
                var at = w.getPosition(pt).add(hand.x - origin.x, hand.y - origin.y, hand.z - origin.z);
                w.level().addParticle(new net.minecraft.core.particles.DustParticleOptions(
                        new Vector3f(1F, 0.1F, 0.2F), 0.6F), at.x, at.y, at.z, 0, 0.02, 0);
            }
        }
    }

    // ===== Ground tendrils ====================================

    /** Chaos tethers: tendrils rise out of the ground, grab the target
     *  and drag it from the anchor toward its landing point. */
    private void groundTendrils(WandaEntity w, float pt, PoseStack pose,
                                MultiBufferSource buf) {
        // Draws every chaos tether in the level, each placed relative to this entity's
        // interpolated position.
        var list = com.melmelix.westview.WestviewClientState
                .tethers(w.level());
        if (list.isEmpty()) return;
        var origin = w.getPosition(pt);
        float now = w.level().getGameTime() + pt;
        // The buffer is fetched only once a tether passes the checks below.
        VertexConsumer vc = null;
        for (var t : list) {
            if (!t.chaos()) continue;
            var p = w.level().getEntity(t.id());
            if (p == null) continue;
            // k is the tether's progress. Up to 0.15 past the end is allowed so it can fade out.
            float k = (w.level().getGameTime() - t.start() + pt) / t.dur();
            if (k < 0 || k > 1.15F) continue;
            // Tendrils grow during the first fifth, then drag; they fade
            // out after the tether ends.
            float grip = 0.2F;
            // For example, k = 0.1 gives grow 0.5 and drag 0; k = 0.6 gives grow 1 and drag 0.5; k
            // = 1.075 gives fade 0.5.
            float grow = Mth.clamp(k / grip, 0F, 1F);
            float fade = k > 1F ? 1F - (k - 1F) / 0.15F : 1F;
            float drag = Mth.clamp((k - grip) / (1F - grip), 0F, 1F);
            var a = t.anchor();
            var l = t.land();
            // A smoothstep plus a small linear lead, capped at 1. drag 0.5 gives 0.575, and drag 1
            // would reach 1.15 but is held at 1.
            var base = a.lerp(l, Math.min(1.0, drag * drag * (3F - 2F * drag) + 0.15 * drag));
            // A horizontal vector perpendicular to the anchor-to-landing line. It falls back to +x
            // when the two points coincide and no direction exists.
            var across = new net.minecraft.world.phys.Vec3(l.z - a.z, 0, a.x - l.x);
            across = across.lengthSqr() < 1e-4 ? new net.minecraft.world.phys.Vec3(1, 0, 0)
                    : across.normalize();
            var body = p.getPosition(pt);
            if (vc == null) vc = buf.getBuffer(net.minecraft.client.renderer.RenderType.lightning());
            // Five roots, or roots 0, 2 and 4 in low-performance mode.
            for (int i = 0; i < 5; i += LowPerf.on() ? 2 : 1) {
                // Roots spread sideways across the drag direction.
                double side = (i - 2) * 1.1 + Math.sin(i * 2.3) * 0.3;
                var root = base.add(across.scale(side)).add(0, -0.3, 0);
                // Grab points climb the body from 0.3 to 1.58 high and bunch closer across it than
                // the roots.
                var grab = body.add(across.scale((i - 2) * 0.18))
                        .add(0, 0.3 + i * 0.32, 0);
                var tip = root.lerp(grab, grow);
                // Both points are made relative to the entity, where the pose is anchored.
                writhe(vc, pose.last().pose(), root.subtract(origin),
                        tip.subtract(origin), now + i * 11, 0.13F, 0.85F * fade);
            }
        }
    }

    /** A writhing tendril: two phased waves across the root-to-tip
     *  frame, zero at both ends, so it reads as chaos rather than a
     *  fixed bone. Every caller is already interpolated, so there is no
     *  partial tick here. */
    static void writhe(VertexConsumer vc, org.joml.Matrix4f m,
                               net.minecraft.world.phys.Vec3 root,
                               net.minecraft.world.phys.Vec3 tip,
                               float time, float width, float a) {
        // Invisible tendrils are skipped.
        if (a <= 0) return;
        var d = tip.subtract(root);
        double len = d.length();
        // Very short spans are skipped, which also avoids scaling by a near-zero length.
        if (len < 0.05) return;
        var dir = d.scale(1 / len);
        // A reference axis far from the tendril direction, so the cross product below never
        // collapses.
        var up = Math.abs(dir.y) > 0.9 ? new net.minecraft.world.phys.Vec3(1, 0, 0)
                : new net.minecraft.world.phys.Vec3(0, 1, 0);
        // s1 and s2 are perpendicular to the direction and to each other, giving the two axes the
        // waves move along.
        var s1 = dir.cross(up).normalize();
        var s2 = dir.cross(s1).normalize();
        boolean calm = LowPerf.on();
        // Fewer segments in low-performance mode.
        int seg = calm ? 8 : 16;
        net.minecraft.world.phys.Vec3 prev = root;
        for (int i = 1; i <= seg; i++) {
            float f = (float) i / seg;
            // Envelope: zero at both ends, gain growing with length up
            // to a cap.
            double gain = Math.sin(f * Math.PI) * Math.min(1.2, 0.25 + len * 0.08);
            // Two waves with different speeds and spacing run along the tendril on the two
            // perpendicular axes.
            double wig = Math.sin(time * 0.45 - f * 9.0) * gain;
            double wag = Math.cos(time * 0.37 - f * 7.0 + 1.3) * gain * 0.8;
            var q = root.add(d.scale(f)).add(s1.scale(wig)).add(s2.scale(wag));
            // Wide at the root, thin at the tip.
            float w = width * (1.15F - 0.75F * f);
            // Each segment joins the previous point to this one, so the ribbon is continuous.
            RibbonDraw.ribbon(vc, m, prev, q, w, 0.95F, 0.06F, 0.16F, a);
            // A bright line down the core sells it as energy, not mass.
            if (!calm)
                RibbonDraw.ribbon(vc, m, prev, q, w * 0.4F, 1F, 0.45F, 0.5F, a * 0.6F);
            prev = q;
        }
    }

    /** Tendrils from both hands to whatever she holds, with bands
     *  circling it: tight and fast while crushing, wide and slow
     *  otherwise. */
    private void heldTendrils(WandaEntity w, float pt, PoseStack pose,
                              MultiBufferSource buf) {
        int id = w.grabbed();
        // A negative id means nothing is held. An unknown id also gives null and draws nothing.
        var held = id < 0 ? null : w.level().getEntity(id);
        if (held == null) return;
        var origin = w.getPosition(pt);
        // Aims at the middle of the held entity's box, relative to her.
        var to = held.getPosition(pt).add(0, held.getBbHeight() * 0.5, 0).subtract(origin);
        var vc = buf.getBuffer(net.minecraft.client.renderer.RenderType.lightning());
        float t = w.tickCount + pt;
        // One strand from each side at shoulder height.
        for (int hand = -1; hand <= 1; hand += 2) {
            float sc = w.getScale();
            // Points 0.4 to either side along her body yaw, at 1.3 high standing or 1.0 seated,
            // scaled with her size.
            var from = new net.minecraft.world.phys.Vec3(
                    java.lang.Math.cos(java.lang.Math.toRadians(w.yBodyRot)) * 0.4 * hand * sc,
                    (w.seated() ? 1.0 : 1.3) * sc,
                    java.lang.Math.sin(java.lang.Math.toRadians(w.yBodyRot)) * 0.4 * hand * sc);
            RibbonDraw.tendril(vc, pose.last().pose(), from, to,
                    0.12F, t + hand * 7, 1F, 0.1F, 0.2F, 0.7F);
        }
        boolean crush = w.crushing();
        // Fewer bands in low-performance mode.
        int bands = LowPerf.on() ? (crush ? 4 : 2) : (crush ? 7 : 4);
        // While crushing, the radius pulses between 0.37 and 0.53. Otherwise it holds at 0.7.
        float r = crush ? 0.45F + 0.08F * Mth.sin(t * 0.8F) : 0.7F;
        for (int i = 0; i < bands; i++) {
            // Alternate bands spin in opposite directions.
            float a = t * (crush ? 0.55F : 0.3F) * (i % 2 == 0 ? 1 : -1);
            // Bands are spaced evenly upward from -0.9. For example, four bands sit at -0.9,
            // -0.45, 0 and 0.45.
            float y = -0.9F + i * (1.8F / bands);
            var p1 = to.add(Math.cos(a + i) * r, y, Math.sin(a + i) * r);
            // The second point is 2 radians further round and 0.2 higher, so each band is a
            // slanted chord.
            var p2 = to.add(Math.cos(a + i + 2F) * r, y + 0.2, Math.sin(a + i + 2F) * r);
            RibbonDraw.ribbon(vc, pose.last().pose(), p1, p2,
                    crush ? 0.1F : 0.08F, 1F, 0.15F, 0.25F, crush ? 0.8F : 0.6F);
        }
    }

    // ===== The Darkhold =======================================

    // UV rects as u0, u1, v0, v1.
    private static final float[] COVER_FACE  = {0.0F, 1.0F, 1.0F, 0.0F};
    private static final float[] COVER_EDGE  = {0.12F, 0.15F, 0.52F, 0.5F};
    private static final float[] RIGHT_PAGE  = {0.5F, 1.0F, 1.0F, 0.0F};
    private static final float[] LEFT_PAGE   = {0.5F, 0.0F, 1.0F, 0.0F};
    private static final float[] PAGE_EDGE   = {0.25F, 0.28F, 0.85F, 0.833F};

    /** The Darkhold floating in front of her: two boards and a spine,
     *  a page block on each board, and once nearly open a page turning
     *  back and forth, plus a glow at the book and, in stage one,
     *  tendrils circling out of it.
     *
     *  Slabs are measured in the book's own frame: `dx,dz` along the
     *  board, `nx,nz` across it, y up. */
    private void darkhold(WandaEntity w, float open, float pt,
                          PoseStack pose, MultiBufferSource buf) {
        float t = w.tickCount + pt;
        float bodyYaw = net.minecraft.util.Mth.rotLerp(pt, w.yBodyRotO, w.yBodyRot);
        pose.pushPose();
        // Turning by her body yaw keeps the book in front of her as she turns.
        pose.mulPose(Axis.YP.rotationDegrees(-bodyYaw));
        // In front of her chest, bobbing slowly.
        pose.translate(0F, 1.05F + Mth.sin(t * 0.06F) * 0.05F, 0.85F);
        pose.mulPose(Axis.XP.rotationDegrees(55F));
        // Scales from 0.6 closed to 1.0 fully open.
        pose.scale(0.4F * open + 0.6F, 0.4F * open + 0.6F, 0.4F * open + 0.6F);

        PoseStack.Pose last = pose.last();
        // w0 is the board width and h is half the board height.
        float w0 = 0.30F, h = 0.22F;
        // Board angle: 88 degrees closed, 14 degrees fully open.
        float theta = Mth.lerp(open, 88F, 14F) * Mth.DEG_TO_RAD;
        float c = Mth.cos(theta), s = Mth.sin(theta);

        // Cover: two boards and a spine.
        VertexConsumer cover = buf.getBuffer(net.minecraft.client.renderer.RenderType.entityCutoutNoCull(COVER));
        for (int side = -1; side <= 1; side += 2) {
            // Each board points along (c × side, -s). Closed, both point almost straight along -z;
            // open, they spread left and right. n is perpendicular, pointing to the inner side.
            float dx = c * side, dz = -s, nx = -s * side, nz = -c;
            // The board runs from 0 to w0 along its direction, with 0.045 of thickness on the
            // outer side.
            slab(cover, last, dx, dz, nx, nz, 0,    w0, -0.045F, 0, h,
                    COVER_FACE, COVER_FACE, COVER_EDGE, 0.55F);
        }
        // Spine
        slab(cover, last, 1, 0, 0, -1, -0.045F, 0.045F, -0.045F, 0, h,
                COVER_EDGE, COVER_EDGE, COVER_EDGE, 0.5F);

        // A page block on each board.
        VertexConsumer pages = buf.getBuffer(net.minecraft.client.renderer.RenderType.entityCutoutNoCull(PAGES));
        for (int side = -1; side <= 1; side += 2) {
            float dx = c * side, dz = -s, nx = -s * side, nz = -c;
            float[] face = side > 0 ? RIGHT_PAGE : LEFT_PAGE;
            // Pages start 0.03 from the spine and stand 0.07 thick on the inner side of each
            // board.
            slab(pages, last, dx, dz, nx, nz, 0.03F, w0 * 0.96F, 0, 0.07F, h * 0.94F,
                    face, face, PAGE_EDGE, 0.80F);
        }
        if (open > 0.9F) {
            // One page turning back and forth, eased each way.
            float u = t / 16F, f = u - Mth.floor(u);
            f = f * f * (3 - 2 * f);
            if (Mth.floor(u) % 2 == 1) f = 1 - f;
            // Sweeps from the right board's angle theta to the left board's angle, pi minus theta.
            float a = Mth.lerp(f, theta, (float) Math.PI - theta);
            float dx = Mth.cos(a), dz = -Mth.sin(a);
            pose.pushPose();
            pose.translate(0, 0, -0.075F);
            // The thin page uses the right page texture on its back and the left page texture on
            // its front, so a page image shows from either side.
            slab(pages, pose.last(), dx, dz, -dz, dx, 0.03F, w0 * 0.94F, -0.004F, 0.004F, h * 0.92F,
                    RIGHT_PAGE, LEFT_PAGE, PAGE_EDGE, 0.85F);
            pose.popPose();
        }

        pose.popPose();

        // Glow at the book's position.
        net.minecraft.world.phys.Vec3 bp = w.bookPos();
        // bookPos is made relative to her unblended position.
        net.minecraft.world.phys.Vec3 rel =
                new net.minecraft.world.phys.Vec3(bp.x - w.getX(), bp.y - w.getY(), bp.z - w.getZ());
        VertexConsumer eyes = buf.getBuffer(net.minecraft.client.renderer.RenderType.eyes(GLOW));
        pose.pushPose();
        pose.translate(rel.x, rel.y + 0.10, rel.z);
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        float flick = 0.85F + 0.15F * Mth.sin(t * 0.7F);
        FxDraw.quad(eyes, pose.last(), 0.55F * open * flick, new float[]{1F, 0.08F, 0.15F, 0.75F}, LightTexture.FULL_BRIGHT);
        if (!LowPerf.on())
            FxDraw.quad(eyes, pose.last(), 0.22F * open, new float[]{1F, 0.5F, 0.4F, 0.6F}, LightTexture.FULL_BRIGHT);
        pose.popPose();

        // Stage one: tendrils from the book to points circling her,
        // fading out after tick 160.
        if (w.stage() == WandaEntity.STAGE_PAUSE && w.phaseTicks() >= 35) {
            VertexConsumer vc = buf.getBuffer(net.minecraft.client.renderer.RenderType.lightning());
            // Full strength until tick 160, then fading over 30 ticks. For example, tick 175 gives
            // 0.5, and tick 190 or later gives 0.
            float dim = w.phaseTicks() < 160 ? 1F
                    : Math.max(0F, 1F - (w.phaseTicks() - 160) / 30F);
            // All six tendrils, or every other one in low-performance mode.
            for (int i = 0; i < 6; i += LowPerf.on() ? 2 : 1) {
                float a = t * 0.18F + i * Mth.TWO_PI / 6;
                // Each target climbs from 0.2 to 2.0 high and wraps back, with the tendrils
                // staggered in phase.
                float y = 0.2F + ((t * 0.03F + i * 0.17F) % 1F) * 1.8F;
                var from = new net.minecraft.world.phys.Vec3(
                        Mth.cos(a) * 0.75, y, Mth.sin(a) * 0.75);
                RibbonDraw.tendril(vc, pose.last().pose(), rel, from,
                        0.09F, t + i * 9, 1F, 0.08F, 0.18F, 0.75F * dim);
            }
        }
    }

    /** An extruded slab along a 2-D direction, with back, front and
     *  edge texture rects. */
    private static void slab(VertexConsumer vc, PoseStack.Pose pose,
                             float dx, float dz, float nx, float nz,
                             float a0, float a1, float o0, float o1, float halfH,
                             float[] back, float[] front, float[] edge, float shade) {
        // 8 corners: along 0/1, vertical -/+, offset 0/1
        float[][] p = new float[8][];
        // The three bits of i pick the along, vertical and offset extremes of each corner.
        for (int i = 0; i < 8; i++) {
            float gx = (i & 1) == 0 ? a0 : a1;
            float y = ((i & 2) != 0 ? halfH : -halfH);
            float ox = (i & 4) == 0 ? o0 : o1;
            // Corner position equals along times the direction plus offset times the normal, with
            // y unchanged.
            p[i] = new float[]{dx * gx + nx * ox, y, dz * gx + nz * ox};
        }
        // back (offset 0): 0,1,3,2
        face(vc, pose, p[0], p[1], p[3], p[2], back, 0.75F);
        // front (offset 1): 4,5,7,6
        face(vc, pose, p[4], p[5], p[7], p[6], front, 1.0F);
        // sides: top, bottom, along=1, along=0
        face(vc, pose, p[2], p[3], p[7], p[6], edge, shade);
        // Each face receives a p0 to p3 order that face maps to (u0,v0), (u1,v0), (u1,v1),
        // (u0,v1).
        face(vc, pose, p[0], p[1], p[5], p[4], edge, shade);
        face(vc, pose, p[1], p[5], p[7], p[3], edge, shade);
        face(vc, pose, p[0], p[4], p[6], p[2], edge, shade);
    }

    private static void face(VertexConsumer vc, PoseStack.Pose pose,
                             float[] p0, float[] p1, float[] p2, float[] p3,
                             float[] uv, float shade) {
        // Every book face is full-bright and shaded only by its grey shade factor.
        int light = LightTexture.FULL_BRIGHT;
        FxDraw.vertex(vc, pose, p0[0], p0[1], p0[2], uv[0], uv[2], shade, shade, shade, 1F, light);
        FxDraw.vertex(vc, pose, p1[0], p1[1], p1[2], uv[1], uv[2], shade, shade, shade, 1F, light);
        FxDraw.vertex(vc, pose, p2[0], p2[1], p2[2], uv[1], uv[3], shade, shade, shade, 1F, light);
        FxDraw.vertex(vc, pose, p3[0], p3[1], p3[2], uv[0], uv[3], shade, shade, shade, 1F, light);
    }

    private static final ResourceLocation ZOMBIE = MelmeLixMod.id("textures/entity/npc/wanda_zombie.png");
    private static final net.minecraft.client.renderer.RenderType ZOMBIE_EYES =
            net.minecraft.client.renderer.RenderType.eyes(MelmeLixMod.id("textures/entity/npc/wanda_zombie_eyes.png"));

    /** The faded body draws through a wrapped buffer: same vertices,
     *  alpha scaled down. */
    private record Faded(MultiBufferSource inner, float alpha) implements MultiBufferSource {
        /**
         * Every buffer fetched for the body is wrapped, so each render type the model uses is
         * faded.
         */
        @Override public VertexConsumer getBuffer(net.minecraft.client.renderer.RenderType type) {
            return new Alpha(inner.getBuffer(type), alpha);
        }
    }
    private record Alpha(VertexConsumer inner, float alpha) implements VertexConsumer {
        @Override public VertexConsumer addVertex(float x, float y, float z) { inner.addVertex(x, y, z); return this; }
        /**
         * Only the alpha changes, truncated to an int. For example, 255 × 0.5 gives 127.
         */
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { inner.setColor(r, g, b, (int) (a * alpha)); return this; }
        @Override public VertexConsumer setUv(float u, float v) { inner.setUv(u, v); return this; }
        @Override public VertexConsumer setUv1(int u, int v) { inner.setUv1(u, v); return this; }
        @Override public VertexConsumer setUv2(int u, int v) { inner.setUv2(u, v); return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { inner.setNormal(x, y, z); return this; }
    }
}
