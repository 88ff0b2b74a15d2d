package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.asgardforge.OrcSmithEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the orc smith and, while it is forging, the props of the forging
 * sequence, keyed by the forge tick.
 */
public class OrcSmithRenderer extends HumanoidMobRenderer<OrcSmithEntity, PlayerModel<OrcSmithEntity>> {

    /**
     * Player skin layout, since the model is baked from the player layer.
     */
    private static final ResourceLocation SKIN =
            MelmeLixMod.id("textures/entity/npc/orc_smith.png");
    private static final ResourceLocation CAST_COLD =
            MelmeLixMod.id("textures/entity/forge/cast_cold.png");
    private static final ResourceLocation CAST_GLOW =
            MelmeLixMod.id("textures/entity/forge/cast_glow.png");
    private static final ResourceLocation CAST_COLD_HEAD =
            MelmeLixMod.id("textures/entity/forge/cast_cold_head.png");
    private static final ResourceLocation CAST_GLOW_HEAD =
            MelmeLixMod.id("textures/entity/forge/cast_glow_head.png");

    /** Standalone models for the two parts of the hammer. */
    public static final ModelResourceLocation MJOLNIR_HEAD =
            ModelResourceLocation.standalone(MelmeLixMod.id("item/mjolnir_head_body"));
    public static final ModelResourceLocation MJOLNIR_HAFT =
            ModelResourceLocation.standalone(MelmeLixMod.id("item/mjolnir_haft_body"));

    /**
     * Not read in this file; the flat head depth passed to hammer is written out as 0.1F.
     */
    private static final float FLAT = 0.10F;

    private final ItemRenderer items;

    public OrcSmithRenderer(EntityRendererProvider.Context context) {
        // The 0.7F shadow radius is wider than a player's, to suit the enlarged body that scale
        // applies.
        super(context, new Model(context.bakeLayer(ModelLayers.PLAYER)), 0.7F);
        this.items = context.getItemRenderer();
    }

    @Override
    public ResourceLocation getTextureLocation(OrcSmithEntity e) {
        return SKIN;
    }

    @Override
    protected void scale(OrcSmithEntity e, PoseStack pose, float partial) {
        // Widened more than heightened: 1.36 across, 1.28 tall.
        pose.scale(1.36F, 1.28F, 1.36F);
    }

    @Override
    public boolean shouldRender(OrcSmithEntity e, Frustum frustum, double camX, double camY, double camZ) {
        // Props are drawn away from the smith while forging; keep rendering then.
        return e.forging() || super.shouldRender(e, frustum, camX, camY, camZ);
    }

    @Override
    public void render(OrcSmithEntity e, float yaw, float partial, PoseStack pose,
            MultiBufferSource buffer, int light) {
        // The smith is drawn first; the props then reuse the same pose stack, whose origin is the
        // smith's interpolated position.
        super.render(e, yaw, partial, pose, buffer, light);
        // Adding the partial tick makes the props move smoothly between ticks; t is fractional
        // from here on.
        if (e.forging()) props(e, e.forgeT() + partial, partial, pose, buffer);
    }

    /**
     * Draws the forging props for forge tick {@code t}. Positions are in world
     * space and drawn relative to the smith's interpolated position.
     */
    private void props(OrcSmithEntity e, float t, float partial, PoseStack pose,
            MultiBufferSource buffer) {
        // Every prop is translated by (world point - me), so this must be the same interpolated
        // position the pose stack is at.
        Vec3 me = e.getPosition(partial);
        Vec3 heart = OrcSmithEntity.furnaceHeart();
        Vec3 cast = OrcSmithEntity.castTop();
        Vec3 anvil = OrcSmithEntity.anvilTop();
        OrcSmithEntity.Recipe r = e.recipe();
        boolean mjolnir = r == OrcSmithEntity.Recipe.MJOLNIR;

        // --- two items tossed into the furnace ---
        ItemStack tossA = e.workTossA().copyWithCount(1);
        // Count 1 keeps the item renderer from drawing a stack of several copies.
        ItemStack tossB = e.workTossB().copyWithCount(1);
        // Only tossA is tested; tossB is drawn whenever A is present, and may be empty.
        if (!tossA.isEmpty()) {
            // Both are thrown from the smith's hand, at ticks 46 and 60.
            double yaw = Math.toRadians(e.getViewYRot(partial));
            // The hand is 0.6 in front of the smith on its view yaw, 2.2 up; yaw 0 gives an offset
            // of +0.6 in z.
            Vec3 hand = me.add(-Math.sin(yaw) * 0.6, 2.2, Math.cos(yaw) * 0.6);
            // Each flight lasts 14 ticks, so A lands at 60 and B at 74, matching the furnace
            // checks below.
            throwing(tossA, 46, t, hand, heart, me, pose, buffer);
            throwing(tossB, 60, t, hand, heart, me, pose, buffer);
            // ...then lie in the furnace, shrinking as they melt.
            float melt = Mth.clamp((t - 76) / 254.0F, 0.0F, 1.0F);
            // Melting runs from tick 76 to 330: at t=203 melt is 0.5 and the size is
            // 0.7*(1-0.4)=0.42, with a floor of 0.14 at full melt.
            if (t >= 60 && t < 330) {
                float s = 0.7F * (1.0F - 0.8F * melt);
                item(tossA, heart.add(0.1, -0.45, -0.25), me, s, 90.0F, 20.0F, pose, buffer, 0xF000F0);
                // B only appears once its own flight ends at 74, so it is never shown twice.
                if (t >= 74)
                    item(tossB, heart.add(-0.1, -0.45, 0.3), me, s, 90.0F, 70.0F, pose, buffer, 0xF000F0);
            }
        }

        // --- the mould: glows hot, then cools ---
        if (t >= 379 && t < 574) {
            // Full heat until tick 392, cold by 560; the mould stays visible until 574.
            float heat = 1.0F - Mth.clamp((t - 392) / 168.0F, 0.0F, 1.0F);
            mould(e, cast, me, heat, mjolnir, pose, buffer);
        }
        // The finished casting lying on the cast.
        if (t >= 574 && t < 590) {
            // The casting takes over from the mould at exactly 574, so the two never overlap.
            if (mjolnir) {
                // Depth 0.1 draws the head flat; slide -1 leaves the haft out.
                hammer(cast, me, 0.1F, -1.0F, light(e, cast), pose, buffer);
            } else {
                item(e.workCasing(), cast.add(0, 0.03, 0), me, 0.75F, 90.0F, 0.0F, pose, buffer, light(e, cast));
            }
        }

        if (mjolnir) {
            if (t >= 635 && t < 1007) {
                // The hammer head on the anvil grows from flat as it is shaped.
                boolean done = t >= 985;
                // Smoothstep from 645 to 905: at t=775, shaped=0.5 and ease=0.5, so the depth is
                // 0.55.
                float shaped = Mth.clamp((t - 645) / 260.0F, 0.0F, 1.0F);
                float ease = shaped * shaped * (3.0F - 2.0F * shaped);
                // The haft slides in from tick 917 to 961.
                int in0 = 917;
                // The divisor is the int 44, but t is a float, so the division is still
                // fractional.
                float slide = t < in0 ? -1.0F : Mth.clamp((t - in0) / (961 - in0), 0.0F, 1.0F);
                // Glows while hot, fullbright once done.
                int world = light(e, anvil);
                // Before shaping starts the head holds a steady 0.3 glow, then cools from 0.8 to 0
                // as it is shaped.
                float heat = t < 645 ? 0.3F : 0.8F * (1.0F - shaped);
                // Block light is raised to at least the heat level and never lowered; sky light is
                // kept as it is.
                int lit = done ? 0xF000F0 : LightTexture.pack(
                        Math.max(LightTexture.block(world), Math.round(15.0F * heat)),
                        LightTexture.sky(world));
                hammer(anvil, me, 0.1F + 0.9F * ease, slide, lit, pose, buffer);
            }
            // The Mjolnir recipe has no altar, anvil-casing or bath stages.
            return;
        }

        // --- other recipes: the casing on the altar, the extras orbiting in,
        //     the infusion item descending ---
        Vec3 altar = OrcSmithEntity.altarTop();
        if (t >= 639 && t < 860) {
            // The casing floats and spins while lit.
            boolean lit = t >= 645;
            // It bobs and spins only from 645 to 845; either side it lies flat at 0.03 above the
            // altar.
            float bob = lit && t < 845 ? 0.25F + Mth.sin(t * 0.08F) * 0.05F : 0.03F;
            item(e.workCasing(), altar.add(0, bob, 0), me, 0.75F, lit && t < 845 ? 0.0F : 90.0F,
                    lit && t < 845 ? t * 3.0F : 0.0F, pose, buffer, lit ? 0xF000F0 : light(e, altar));
        }
        // The extra ingredients circle the altar, the orbit shrinking as they merge.
        List<ItemStack> extras = e.workExtras();
        if (!extras.isEmpty() && t >= 639 && t < 845) {
            // p stays 0 until 645, so before that the orbit is full and world-lit.
            float p = Mth.clamp((t - 645) / 200.0F, 0.0F, 1.0F);
            float shrink = 1.0F - p;
            for (int i = 0; i < extras.size(); i++) {
                ItemStack x = extras.get(i).copyWithCount(1);
                boolean block = x.getItem() instanceof BlockItem;
                // Items are evenly spaced around the circle: with 3 extras they sit 120 degrees
                // apart, and all rotate 0.05 rad per tick.
                double ang = i * Math.PI * 2.0 / extras.size() + t * 0.05;
                // The radius floor of 0.05 stops them all collapsing onto the centre.
                double rad = 0.9 * shrink + 0.05;
                float s = (block ? 0.3F : 0.4F) * shrink;
                // Near p=1 the size is near zero, so those items are skipped rather than drawn as
                // specks.
                if (s <= 0.01F) continue;
                item(x, altar.add(Math.cos(ang) * rad, 0.15 + 0.3 * p + (p > 0.0F ? Mth.sin(t * 0.10F + i) * 0.05 : 0), Math.sin(ang) * rad),
                        me, s, block ? 0.0F : 90.0F * shrink, (float) Math.toDegrees(-ang),
                        pose, buffer, p > 0.0F ? 0xF000F0 : light(e, altar));
            }
        }
        // The infusion item descends onto the altar, shrinking at the end.
        ItemStack infuse = e.workInfuse();
        if (!infuse.isEmpty() && t >= 645 && t < 845) {
            // Not clamped, but the range check keeps p within [0, 1).
            float p = (t - 645) / 200.0F;
            // Quadratic fall from 1.8 to 0.3 above the altar, fastest at the start.
            float h = 0.3F + 1.5F * (1 - p) * (1 - p);
            // It shrinks only over the last 15%: at p=0.925 the size is 0.75*(1-0.45)=0.4125.
            float s = 0.75F * (p < 0.85F ? 1.0F : 1.0F - ((p - 0.85F) / 0.15F) * 0.9F);
            item(infuse, altar.add(0, h + Mth.sin(t * 0.15F) * 0.06F, 0), me, s,
                    0.0F, t * 6.0F, pose, buffer, 0xF000F0);
        }
        // The casing on the anvil.
        if (t >= 890 && t < 985) {
            item(e.workCasing(), anvil.add(0, 0.03, 0), me, 0.75F, 90.0F, 0.0F, pose, buffer,
                    t >= 896 ? 0xF000F0 : light(e, anvil));
        }
        // The result on the finishing spot.
        if (t >= 985 && t < 1007) {
            item(e.workResult(), e.finishTop().add(0, 0.03, 0), me, 0.75F, 90.0F, 0.0F, pose, buffer, 0xF000F0);
        }

        // --- the result sinking into the bath ---
        if (t >= 2030 && t < 2134) {
            // The bath uses the same spot as the cast.
            Vec3 bath = OrcSmithEntity.castTop();
            // It sinks 0.22 over 6 ticks, then rests at 0.03 until 2134.
            float sink = Mth.clamp((t - 2030) / 6.0F, 0.0F, 1.0F);
            item(e.workResult(),
                    bath.add(0, 0.25 - 0.22 * sink, 0),
                    me, 0.75F,
                    90.0F, 0.0F, pose, buffer, light(e, bath));
        }
    }

    /**
     * Draws the hammer from its head and haft models, the head squashed along
     * its depth by {@code depth}; the haft is drawn only when {@code slide} is
     * not negative.
     */
    private void hammer(Vec3 at, Vec3 me, float depth, float slide, int light, PoseStack pose,
            MultiBufferSource buffer) {
        float s = 0.5F;
        pose.pushPose();
        // Lifted by half the scaled head height, so a squashed head still rests on the surface.
        pose.translate(at.x - me.x,
                at.y - me.y + 0.03 + 0.21875F * s * depth,
                at.z - me.z);
        // Turning -90 degrees about X lays the model on its side, so the scaled z axis is vertical
        // in the world.
        pose.mulPose(Axis.XP.rotationDegrees(-90.0F));
        pose.scale(s, s, s * depth);
        // Centres the model's 0..1 block space on the pivot; 1.03125 is 16.5/16.
        pose.translate(-0.5F, -1.03125F, -0.5F);
        model(MJOLNIR_HEAD, light, pose, buffer);
        // The haft slides out of the head as slide goes from 0 to 1.
        if (slide >= 0.0F) {
            // At slide 0 the haft is pushed 20/16 units back into the head; at 1 it sits at rest.
            pose.translate(0.0F, -(1.0F - slide) * 20.0F / 16.0F, 0.0F);
            model(MJOLNIR_HAFT, light, pose, buffer);
        }
        pose.popPose();
    }

    private void model(ModelResourceLocation where, int light, PoseStack pose, MultiBufferSource buffer) {
        BakedModel model = Minecraft.getInstance().getModelManager().getModel(where);
        // A fixed stick stack is passed as the tint source.
        items.renderModelLists(model, TINT_STACK, light, OverlayTexture.NO_OVERLAY,
                pose, buffer.getBuffer(Sheets.cutoutBlockSheet()));
    }

    private static final ItemStack TINT_STACK = new ItemStack(Items.STICK);

    /** One item in flight on an arc from {@code from} to {@code to}, over 14 ticks from {@code t0}. */
    private void throwing(ItemStack stack, int t0, float t, Vec3 from, Vec3 to, Vec3 me,
            PoseStack pose, MultiBufferSource buffer) {
        // The window is half-open, so the landing tick itself is no longer drawn in flight.
        if (t < t0 || t >= t0 + 14) return;
        float p = (t - t0) / 14.0F;
        // A straight lerp plus a sine lift peaking 1.4 high halfway: at p=0.5 the item is midway
        // and 1.4 up.
        Vec3 at = from.lerp(to, p).add(0, Math.sin(p * Math.PI) * 1.4, 0);
        item(stack, at, me, 0.6F,
                p * 540.0F,
                p * 200.0F, pose, buffer, 0xF000F0);
    }

    /**
     * One item at a world point, drawn relative to the smith: turned by
     * {@code spin} about Y, then by {@code pitch} about X.
     */
    private void item(ItemStack stack, Vec3 at, Vec3 me, float scale, float pitch, float spin,
            PoseStack pose, MultiBufferSource buffer, int light) {
        pose.pushPose();
        pose.translate(at.x - me.x, at.y - me.y, at.z - me.z);
        // Spin is applied before pitch, so pitch tilts the item inside its already turned frame.
        pose.mulPose(Axis.YP.rotationDegrees(spin));
        pose.mulPose(Axis.XP.rotationDegrees(pitch));
        pose.scale(scale, scale, scale);
        items.renderStatic(stack, ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY,
                pose, buffer, null, 0);
        pose.popPose();
    }

    /**
     * The mould as a flat quad on the cast. Heat raises its block light and adds
     * a fullbright emissive layer that fades as it cools.
     */
    private void mould(OrcSmithEntity e, Vec3 at, Vec3 me, float heat, boolean head,
            PoseStack pose, MultiBufferSource buffer) {
        int world = light(e, at);
        int block = Math.max(LightTexture.block(world), Math.round(15.0F * heat));
        int lit = LightTexture.pack(block, LightTexture.sky(world));
        pose.pushPose();
        // The 0.01 lift keeps the quad from z-fighting with the cast's top face.
        pose.translate(at.x - me.x, at.y - me.y + 0.01, at.z - me.z);
        pose.mulPose(Axis.XP.rotationDegrees(-90.0F));

        FxDraw.quadUv(buffer.getBuffer(RenderType.entityCutoutNoCull(
                        head ? CAST_COLD_HEAD : CAST_COLD)),
                pose.last(), -0.45F, -0.45F, 0.45F, 0.45F, 0.0F, 0.0F, 1.0F, 1.0F,
                new float[]{1.0F, 1.0F, 1.0F, 1.0F}, lit);
        // Heat at or below 0.01 skips the glow layer, as it would be nearly invisible.
        if (heat > 0.01F && !LowPerf.on()) {
            // Pushed 0.004 further along local z so it sits just above the cold quad.
            pose.translate(0, 0, 0.004F);
            FxDraw.quadUv(buffer.getBuffer(RenderType.entityTranslucentEmissive(
                            head ? CAST_GLOW_HEAD : CAST_GLOW)),
                    pose.last(), -0.45F, -0.45F, 0.45F, 0.45F, 0.0F, 0.0F, 1.0F, 1.0F,
                    new float[]{1.0F, 0.55F + 0.4F * heat, 0.2F + 0.3F * heat, Math.min(1.0F, heat * 1.3F)},
                    0xF000F0);
        }
        pose.popPose();
    }

    private static int light(OrcSmithEntity e, Vec3 at) {
        // containing() floors each coordinate to the block holding the point.
        return LevelRenderer.getLightColor(e.level(), BlockPos.containing(at));
    }

    /** The player model, posed by the smith's current action. */
    static final class Model extends PlayerModel<OrcSmithEntity> {

        Model(ModelPart root) {
            super(root, false);
        }

        @Override
        public void setupAnim(OrcSmithEntity e, float limbSwing, float limbSwingAmount,
                float age, float headYaw, float headPitch) {
            super.setupAnim(e, limbSwing, limbSwingAmount, age, headYaw, headPitch);

            // Game time plus the fractional part of age gives a partial-tick phase shared across
            // smiths.
            float now = e.level().getGameTime() + (age - (int) age);
            switch (e.action()) {
                case 1 -> {
                    // Hammering: raise, strike, recover over 20 ticks.
                    float p = Mth.positiveModulo(now, 20.0F) / 20.0F;
                    float x;
                    // Raise to -2.7 over the first 45%, strike down to -0.4 by 60%, then drift to
                    // -0.5; each segment's end value is the next one's start.
                    if (p < 0.45F) x = -0.5F - 2.2F * (p / 0.45F);
                    else if (p < 0.60F) x = -2.7F + 2.3F * ((p - 0.45F) / 0.15F);
                    else x = -0.4F - 0.1F * ((p - 0.60F) / 0.4F);
                    rightArm.xRot = x;
                    rightArm.yRot = 0.0F;
                    leftArm.xRot = -0.7F;
                    leftArm.yRot = 0.3F;
                    head.xRot = 0.45F;
                }
                case 2 -> {
                    // Both arms working forward in a 30-tick rhythm.
                    float q = Mth.positiveModulo(now, 30.0F) / 30.0F;
                    float jab = Mth.cos(q * Mth.TWO_PI);
                    rightArm.xRot = -1.25F - 0.30F * jab;
                    leftArm.xRot = -1.15F - 0.30F * jab;
                    rightArm.yRot = -0.2F;
                    leftArm.yRot = 0.35F;
                    body.xRot = 0.10F + 0.08F * jab;
                }
                case 3 -> {
                    // Both arms held forward.
                    rightArm.xRot = -0.95F;
                    leftArm.xRot = -0.95F;
                    rightArm.yRot = 0.15F;
                    leftArm.yRot = -0.15F;
                }
                case 4 -> {
                    // Throwing, timed to the tosses at ticks 46 and 60.
                    int t = e.forgeT();
                    // Tick 54 lies between the two tosses; before it the arm is timed to the first
                    // toss, after it to the second.
                    int toss = t < 54 ? 46 : 60;
                    float d = (t - toss) + (age - (int) age);
                    // The arm winds up over 6 ticks before the release, then swings through over 4
                    // ticks after it.
                    rightArm.xRot = d < 0
                            ? -0.8F - 2.0F * Mth.clamp((d + 6.0F) / 6.0F, 0.0F, 1.0F)
                            : -2.8F + 2.0F * Mth.clamp(d / 4.0F, 0.0F, 1.0F);
                    leftArm.xRot = -0.5F;
                }
                case 5 -> {
                    // Both arms raised high, swaying.
                    float sway = Mth.sin(now * 0.12F) * 0.12F;
                    rightArm.xRot = -1.90F + sway;
                    leftArm.xRot = -1.90F - sway;
                    rightArm.zRot = 0.25F;
                    leftArm.zRot = -0.25F;
                    head.xRot = 0.5F;
                }
                default -> { }
            }
            // The overlay parts copy the posed base parts, so the outer layer follows the custom
            // pose.
            rightSleeve.copyFrom(rightArm);
            leftSleeve.copyFrom(leftArm);
            hat.copyFrom(head);
            jacket.copyFrom(body);
        }
    }
}
