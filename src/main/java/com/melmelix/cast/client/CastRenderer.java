package com.melmelix.cast.client;

import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.knowhere.restaurant.client.TrayLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Renders a cast member as a player-shaped humanoid, posed by the key the entity carries.
 */
public class CastRenderer extends HumanoidMobRenderer<CastEntity, PlayerModel<CastEntity>> {

    /** Wide and slim arm models; the one in use is picked per entity from its role. */
    private final CastModel wide;
    private final CastModel slim;

    public static final String UNCURL_KEY = "uncurl";

    public CastRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new CastModel(ctx.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
        this.slim = new CastModel(ctx.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        // super stores the wide model as this.model. This captures it before render starts
        // replacing this.model with either model.
        this.wide = (CastModel) this.model;
        addLayer(new Goggles(this));
        addLayer(new TrayLayer(this));
    }

    @Override
    public void render(CastEntity entity, float entityYaw, float partialTicks, PoseStack pose,
                       MultiBufferSource buffer, int packedLight) {
        // The two models are swapped in on every call because both arm shapes share this one
        // renderer, and the layers read the current model through getParentModel.
        this.model = entity.role().slim() ? slim : wide;
        if (seated(entity.poseKey())) {
            // Lower seated poses so they rest on the seat.
            pose.pushPose();
            // The push/pop pair scopes this drop to the one entity, so the shared stack is
            // unchanged for whatever renders next.
            pose.translate(0.0F, -0.55F, 0.0F);
            super.render(entity, entityYaw, partialTicks, pose, buffer, packedLight);
            pose.popPose();
        } else {
            super.render(entity, entityYaw, partialTicks, pose, buffer, packedLight);
        }
    }

    /** {@code true} for the bare {@code sit} pose and any {@code sit_} pose. */
    static boolean seated(String k) {
        // A null key would throw here. Callers pass entity.poseKey() directly.
        return "sit".equals(k) || k.startsWith("sit_");
    }

    /**
     * Tips the whole body over for the lying pose, and for the uncurl pose follows its
     * keyframes.
     */
    @Override
    protected void setupRotations(CastEntity entity, PoseStack pose, float ageInTicks,
                                  float rotationYaw, float partialTicks, float scale) {
        super.setupRotations(entity, pose, ageInTicks, rotationYaw, partialTicks, scale);
        if (!UNCURL_KEY.equals(entity.poseKey())) {
            UNCURL_FROM.remove(entity);
        }
        if ("lie".equals(entity.poseKey())) {
            // The lift is applied before the tip, so it moves along the upright Y axis.
            pose.translate(0.0F, 0.2F, 0.0F);
            pose.mulPose(Axis.XP.rotationDegrees(-90.0F));
        } else if (UNCURL_KEY.equals(entity.poseKey())) {
            // Body and limbs call uncurlK with the same entity and age, so they stay on one shared
            // keyframe position. Index 1 is body pitch, index 2 is body Y and index 3 is body Z.
            float[] u = uncurl(uncurlK(entity, entity.tickCount + partialTicks));
            pose.translate(0.0F, u[2], u[3]);
            // Pitch is negated because the keyframes store it positive, while the lying pose tips
            // by -90. The last keyframe is 90, so a finished uncurl lands in the same orientation
            // as "lie".
            pose.mulPose(Axis.XP.rotationDegrees(-u[1]));
        }
    }

    /** Ticks to hold the curled shape before uncurling starts. */
    static final float UNCURL_HOLD = 10.0F;
    /** Ticks the uncurl takes once it starts. */
    static final float UNCURL_TICKS = 56.0F;

    /** Age at which each entity's uncurl began; reset when the age runs backwards, cleared while another pose is drawn. */
    private static final Map<CastEntity, Float> UNCURL_FROM = new WeakHashMap<>();

    /** Uncurl progress in 0..1, counted from when it began, held at 0 before. */
    static float uncurlK(CastEntity entity, float age) {
        Float from = UNCURL_FROM.get(entity);
        // A null entry means this entity has not uncurled since it last showed another pose; an age earlier than the stored
        // start means the count went backwards. Either way the current age becomes the new start.
        if (from == null || age < from) {
            from = age;
            UNCURL_FROM.put(entity, from);
        }
        // Worked example: if the uncurl began at age 100, progress stays 0 until age 110, is 0.5
        // at age 138 and reaches 1 at age 166. Ages below the stored start, as when tickCount
        // begins again, reset the start and restart the hold.
        return Mth.clamp((age - from - UNCURL_HOLD) / UNCURL_TICKS,
                0.0F, 1.0F);
    }

    /** Uncurl keyframes; angles in degrees. */
    private static final float[][] UNCURL = {
            // k, bodyPitch, bodyY, bodyZ, legX, legY, armX, armY, armZ, headX
            {0.00F, 100.0F, 0.66F, 0.023F, -55.0F,  8.0F, -170.0F, -20.0F, -10.0F, 30.0F},
            {0.28F,  98.0F, 0.64F, 0.015F, -40.0F,  6.0F, -100.0F,  85.0F,  0.0F, 18.0F},
            {0.60F,  92.0F, 0.30F, 0.005F,  -8.0F,  2.0F,  -40.0F,  75.0F,  0.0F,  6.0F},
            {1.00F,  90.0F, 0.20F, 0.000F,   0.0F,  0.0F,    0.0F,   0.0F,  6.90F, 0.0F}
    };

    /** Interpolates the keyframes at k, smoothstep-eased per segment. */
    static float[] uncurl(float k) {
        // A k below 0 still falls into the first segment, and the clamp holds it at the first
        // keyframe.
        for (int i = 0; i < UNCURL.length - 1; i++) {
            float[] a = UNCURL[i];
            float[] b = UNCURL[i + 1];
            // The loop picks the first segment whose end is at or past k, so the first column must
            // rise strictly. If two keyframes shared a k, this division would be by zero.
            if (k <= b[0]) {
                float t = Mth.clamp((k - a[0]) / (b[0] - a[0]), 0.0F, 1.0F);
                // Smoothstep, 3t² - 2t³, eases each segment in and out. For example, t = 0.5 stays
                // 0.5, while t = 0.25 becomes about 0.156.
                t = t * t * (3.0F - 2.0F * t);
                // Each call returns a fresh array, so callers can keep it without touching the
                // shared table. All columns are lerped, including column 0, which just comes out
                // as k.
                float[] o = new float[a.length];
                for (int j = 0; j < a.length; j++) {
                    o[j] = Mth.lerp(t, a[j], b[j]);
                }
                return o;
            }
        }
        // For k above the last keyframe this returns a copy of it. Since uncurlK clamps k to 1,
        // this is reached only for a k passed in from elsewhere.
        return UNCURL[UNCURL.length - 1].clone();
    }

    /** 15/16 of player size. */
    private static final float MACHINE_SCALE = 0.9375F;

    @Override
    protected void scale(CastEntity entity, PoseStack pose, float partialTick) {
        pose.scale(MACHINE_SCALE, MACHINE_SCALE, MACHINE_SCALE);
    }

    /** Skin per (role, variant): role ordinal in the high word, variant in the low. */
    private static final Map<Long, ResourceLocation> SKINS = new HashMap<>();

    @Override
    public ResourceLocation getTextureLocation(CastEntity entity) {
        CastRole role = entity.role();
        int variant = entity.variant();
        // Role ordinal goes in the high 32 bits and variant in the low 32. Masking the variant
        // keeps a negative value from sign-extending over the role bits. For example, role 2 with
        // variant 5 gives the key 0x0000000200000005.
        return SKINS.computeIfAbsent((long) role.ordinal() << 32 | (variant & 0xFFFFFFFFL),
                key -> role.texture(variant));
    }

    /** Name tag only under the crosshair, and never in the frozen, lying or uncurl poses. */
    @Override
    protected boolean shouldShowName(CastEntity entity) {
        String key = entity.poseKey();
        return entity == this.entityRenderDispatcher.crosshairPickEntity
                && !"frozen".equals(key) && !"lie".equals(key)
                && !UNCURL_KEY.equals(key);
    }

    /**
     * Reads the pose key off the entity and shapes the parts by hand on top of the
     * vanilla animation. Keys with no branch keep the vanilla result.
     */
    static final class CastModel extends PlayerModel<CastEntity> {

        CastModel(ModelPart root, boolean slim) {
            super(root, slim);
        }

        @Override
        public void setupAnim(CastEntity e, float swing, float amount, float age,
                              float yaw, float pitch) {
            // Only unposed, holding, tray and stagger keys keep the walking swing.
            String key = e.poseKey();
            // The vanilla swing is zeroed before super runs, so the limbs it sets for other keys
            // stay still. The cases below then overwrite only some of the parts.
            if (!key.isEmpty() && !key.startsWith("hold") && !key.equals("tray")
                    && !key.equals("stagger")) {
                amount = 0.0F;
            }
            super.setupAnim(e, swing, amount, age, yaw, pitch);
            // An empty key returns before the leg-straightening and the copy to the outer layer
            // below. The outer parts keep the values super already copied.
            if (key.isEmpty()) {
                return;
            }
            if (key.startsWith("sit_")) {
                // Keys starting with "sit_" never reach the switch. The bare "sit" key takes its
                // own case there.
                patron(key, age);
            } else switch (key) {
                // Left empty so that the goggles pose keeps the vanilla arms. The Goggles layer
                // draws the goggles.
                case "goggles" -> {
                }
                case "sit" -> {
                    rightLeg.xRot = -1.4137F;
                    rightLeg.yRot = 0.3142F;
                    rightLeg.zRot = 0.0785F;
                    leftLeg.xRot = -1.4137F;
                    leftLeg.yRot = -0.3142F;
                    leftLeg.zRot = -0.0785F;
                    rightArm.xRot = -0.55F;
                    leftArm.xRot = -0.55F;
                    rightArm.zRot = 0.0F;
                    leftArm.zRot = 0.0F;
                }
                case "typing", "goggles_typing" -> {
                    float strike = age * 0.9F;
                    rightArm.xRot = -1.0F + Mth.sin(strike) * 0.06F;
                    leftArm.xRot = -1.0F + Mth.sin(strike + 1.9F) * 0.06F;
                    rightArm.yRot = -0.18F;
                    leftArm.yRot = 0.18F;
                    rightArm.zRot = 0.0F;
                    leftArm.zRot = 0.0F;
                }
                case "salute" -> {
                    rightArm.xRot = -2.66F;
                    rightArm.yRot = 0.0F;
                    rightArm.zRot = 0.4F;
                    leftArm.xRot = 0.0F;
                    leftArm.zRot = -0.03F;
                }
                case "crossed" -> folded(-1.05F, 0.65F);
                case "hands_up" -> {
                    // Clear overhead
                    rightArm.xRot = -2.95F;
                    leftArm.xRot = -2.95F;
                    rightArm.yRot = 0.0F;
                    leftArm.yRot = 0.0F;
                    rightArm.zRot = -0.22F;
                    leftArm.zRot = 0.22F;
                }
                case "behind" -> {
                    // Hands behind the back
                    rightArm.xRot = 0.42F;
                    rightArm.yRot = 0.45F;
                    rightArm.zRot = 0.06F;
                    leftArm.xRot = 0.42F;
                    leftArm.yRot = -0.45F;
                    leftArm.zRot = -0.06F;
                }
                case UNCURL_KEY -> {
                    // Limbs follow the same keyframes as the body.
                    float k = uncurlK(e, age);
                    float[] aim = uncurl(k);
                    float d = Mth.DEG_TO_RAD;
                    rightLeg.xRot = leftLeg.xRot = aim[4] * d;
                    rightLeg.yRot = aim[5] * d;
                    leftLeg.yRot = -aim[5] * d;
                    rightLeg.zRot = leftLeg.zRot = 0.0F;
                    rightArm.xRot = leftArm.xRot = aim[6] * d;
                    rightArm.yRot = aim[7] * d;
                    leftArm.yRot = -aim[7] * d;
                    rightArm.zRot = aim[8] * d;
                    leftArm.zRot = -aim[8] * d;
                    head.xRot = aim[9] * d;
                    head.yRot = 0.0F;
                }
                case "point" -> {
                    // Adding the head angles makes the arm follow where the head is looking. This
                    // works because super has already set head.xRot and head.yRot from pitch and
                    // yaw.
                    rightArm.xRot = -1.5F + head.xRot;
                    rightArm.yRot = -0.1F + head.yRot;
                    rightArm.zRot = 0.0F;
                }
                case "wave" -> {
                    rightArm.xRot = -2.8F;
                    rightArm.yRot = 0.0F;
                    rightArm.zRot = -0.25F + Mth.sin(age * 0.45F) * 0.3F;
                }
                case "tray" -> {
                    // Left arm held forward for TrayLayer.
                    leftArm.xRot = -1.45F;
                    leftArm.yRot = 0.1F;
                    leftArm.zRot = -0.1F;
                }
                case "serve" -> {
                    float sway = Mth.sin(age * 0.25F) * 0.08F;
                    rightArm.xRot = -1.15F + sway;
                    leftArm.xRot = -1.35F - sway;
                    rightArm.yRot = -0.2F;
                    leftArm.yRot = 0.1F;
                    rightArm.zRot = 0.0F;
                    leftArm.zRot = 0.0F;
                    head.xRot = 0.4F;
                }
                case "notepad" -> {
                    // Left hand holds the pad, right hand writes on it.
                    leftArm.xRot = -1.1F;
                    leftArm.yRot = 0.45F;
                    float work = age * 1.1F;
                    rightArm.xRot = -1.0F + Mth.sin(work) * 0.05F;
                    rightArm.yRot = -0.35F + Mth.cos(age * 0.9F) * 0.06F;
                    rightArm.zRot = 0.0F;
                    leftArm.zRot = 0.0F;
                    head.xRot = 0.3F;
                }
                case "cook_stir", "cook_flip", "chop" -> {
                    if (key.equals("cook_stir")) {
                        float stir = age * 0.35F;
                        rightArm.xRot = -1.05F + Mth.sin(stir) * 0.12F;
                        rightArm.yRot = -0.25F + Mth.cos(stir) * 0.22F;
                        rightArm.zRot = 0.0F;
                        leftArm.xRot = -0.85F;
                        leftArm.yRot = 0.35F;
                        leftArm.zRot = 0.0F;
                        // Math.max keeps the look-down at least 0.35 while still letting the
                        // player-driven pitch tilt the head further down.
                        head.xRot = Math.max(head.xRot, 0.35F);
                    } else if (key.equals("cook_flip")) {
                        // tossing the pan: periodic upward jerk
                        float jerk = (age % 24.0F) / 24.0F;
                        float flip = jerk < 0.2F ? Mth.sin(jerk / 0.2F * Mth.PI) * 0.45F : 0.0F;
                        rightArm.xRot = -1.0F - flip;
                        leftArm.xRot = -0.8F - flip * 0.3F;
                        rightArm.yRot = -0.15F;
                        leftArm.yRot = 0.3F;
                        rightArm.zRot = 0.0F;
                        leftArm.zRot = 0.0F;
                        head.xRot = Math.max(head.xRot, 0.3F);
                    } else { // chop
                        float chop = Math.abs(Mth.sin(age * 0.9F));
                        rightArm.xRot = -0.75F - chop * 0.35F;
                        rightArm.yRot = -0.1F;
                        leftArm.xRot = -0.85F;
                        leftArm.yRot = 0.45F; // guide hand over the ingredient
                        rightArm.zRot = 0.0F;
                        leftArm.zRot = 0.0F;
                        head.xRot = 0.45F;
                    }
                }
                case "bj_ready" -> {
                    float hands = Mth.sin(age * 0.06F) * 0.03F; // barely breathing
                    rightArm.xRot = -0.72F + hands;
                    leftArm.xRot = -0.72F + hands;
                    rightArm.yRot = -0.28F;
                    leftArm.yRot = 0.28F;
                    rightArm.zRot = 0.0F;
                    leftArm.zRot = 0.0F;
                }
                case "bj_deal" -> {
                    // right arm sweeps out to the table and back
                    float s = Mth.sin(age * 0.55F);
                    rightArm.xRot = -1.25F + s * 0.22F;
                    rightArm.yRot = -0.25F + s * 0.5F;
                    rightArm.zRot = 0.0F;
                    leftArm.xRot = -1.05F;
                    leftArm.yRot = 0.45F;
                    leftArm.zRot = 0.0F;
                }
                case "bj_flip" -> {
                    // one-handed card flip
                    float s = Mth.sin(age * 0.5F);
                    rightArm.xRot = -1.4F + Math.abs(s) * 0.3F;
                    rightArm.yRot = -0.1F;
                    rightArm.zRot = s * 0.35F;
                    leftArm.xRot = -0.8F;
                    leftArm.yRot = 0.3F;
                    leftArm.zRot = 0.0F;
                }
                case "bj_pay" -> {
                    // both arms sweep sideways together
                    float s = Mth.sin(age * 0.3F);
                    rightArm.xRot = -1.1F;
                    leftArm.xRot = -1.1F;
                    rightArm.yRot = -0.2F + s * 0.45F;
                    leftArm.yRot = 0.2F + s * 0.45F;
                    rightArm.zRot = 0.0F;
                    leftArm.zRot = 0.0F;
                }
                case "clamped" -> {
                    rightArm.xRot = -0.12F;
                    leftArm.xRot = -0.12F;
                    rightArm.yRot = 0.0F;
                    leftArm.yRot = 0.0F;
                    rightArm.zRot = 0.55F;
                    leftArm.zRot = -0.55F;
                    head.xRot = -0.12F;
                    head.yRot = 0.0F;
                }
                case "frozen" -> {
                    rightArm.xRot = 0.0F;
                    leftArm.xRot = 0.0F;
                    rightArm.yRot = 0.0F;
                    leftArm.yRot = 0.0F;
                    rightArm.zRot = 0.05F;
                    leftArm.zRot = -0.05F;
                    head.xRot = 0.08F;
                    head.yRot = 0.0F;
                }
                case "lie" -> {
                    // Lying flat; the tilt is applied on the pose stack in setupRotations
                    rightArm.xRot = 0.0F;
                    leftArm.xRot = 0.0F;
                    rightArm.zRot = 0.12F;
                    leftArm.zRot = -0.12F;
                    head.xRot = 0.0F;
                    head.yRot = 0.0F;
                    rightLeg.zRot = 0.0F;
                    leftLeg.zRot = 0.0F;
                }
                case "stagger" -> {
                    // Flailing arms, phase-shifted by entity id so neighbours don't move in step.
                    float walk = age * 0.55F + e.getId();
                    rightArm.xRot = -0.9F + Mth.sin(walk) * 0.5F;
                    leftArm.xRot = -0.7F + Mth.sin(walk + 2.1F) * 0.5F;
                    rightArm.yRot = 0.0F;
                    leftArm.yRot = 0.0F;
                    rightArm.zRot = 1.05F + Mth.sin(walk * 1.3F) * 0.25F;
                    leftArm.zRot = -1.05F - Mth.sin(walk * 1.3F + 1.0F) * 0.25F;
                }
                case "hold", "hold_cube" -> {
                    rightArm.xRot = -0.95F;
                    leftArm.xRot = -0.95F;
                    rightArm.yRot = -0.38F;
                    leftArm.yRot = 0.38F;
                    rightArm.zRot = 0.0F;
                    leftArm.zRot = 0.0F;
                }
                default -> {
                }
            }
            // Standing poses keep the legs straight.
            if (!seated(key) && !key.equals("tray") && !key.equals(UNCURL_KEY)
                    && !key.startsWith("hold") && !key.equals("stagger")) {
                rightLeg.xRot = 0.0F;
                leftLeg.xRot = 0.0F;
                rightLeg.yRot = 0.0F;
                leftLeg.yRot = 0.0F;
            }
            // The pose just written shaped the inner layer only; copy its final transform
            // out to the outer, as super does last with its own parts.
            hat.copyFrom(head);
            jacket.copyFrom(body);
            rightSleeve.copyFrom(rightArm);
            leftSleeve.copyFrom(leftArm);
            rightPants.copyFrom(rightLeg);
            leftPants.copyFrom(leftLeg);
        }

        /**
         * Seated patron poses: seated legs and resting arms, then the arms for the
         * particular activity.
         */
        private void patron(String key, float age) {
            // seated legs
            rightLeg.xRot = -1.4137F;
            rightLeg.yRot = 0.3142F;
            rightLeg.zRot = 0.0785F;
            leftLeg.xRot = -1.4137F;
            leftLeg.yRot = -0.3142F;
            leftLeg.zRot = -0.0785F;
            // resting hands, breathing slightly
            float breathe = Mth.sin(age * 0.07F) * 0.03F;
            rightArm.zRot = 0.0F;
            leftArm.zRot = 0.0F;
            rightArm.yRot = 0.0F;
            leftArm.yRot = 0.0F;
            rightArm.xRot = -0.55F + breathe;
            leftArm.xRot = -0.55F + breathe;
            // Keys with no case here keep the resting arms set above.
            switch (key) {
                case "sit_slots" -> {
                    float tap = Math.max(0.0F, Mth.sin(age * 0.9F)) * 0.12F;
                    rightArm.xRot = -1.15F + tap; // on the buttons
                    rightArm.yRot = -0.15F;
                    leftArm.xRot = -0.7F;
                    leftArm.yRot = 0.2F;
                }
                case "sit_type" -> {
                    // both hands on the keys, alternating
                    float strike = age * 0.9F;
                    rightArm.xRot = -1.05F + Math.max(0.0F, Mth.sin(strike)) * 0.08F;
                    leftArm.xRot = -1.05F + Math.max(0.0F, Mth.sin(strike + 1.9F)) * 0.08F;
                    rightArm.yRot = -0.2F;
                    leftArm.yRot = 0.2F;
                    head.xRot = Math.max(head.xRot, 0.12F);
                }
                case "sit_lever" -> {
                    // the lever hand alone, raised
                    rightArm.xRot = -2.3F + Mth.sin(age * 0.5F) * 0.15F;
                    rightArm.yRot = 0.25F;
                    rightArm.zRot = 0.2F;
                }
                case "sit_cards" -> {
                    // hands over the cards, head tracking them
                    rightArm.xRot = -1.0F + breathe;
                    leftArm.xRot = -1.0F + breathe;
                    rightArm.yRot = -0.42F;
                    leftArm.yRot = 0.42F;
                    head.xRot = Math.max(head.xRot, 0.25F);
                }
                case "sit_chips" -> {
                    rightArm.xRot = -1.4F + Mth.sin(age * 0.4F) * 0.12F;
                    rightArm.yRot = -0.05F;
                    leftArm.xRot = -0.95F;
                    leftArm.yRot = 0.4F;
                }
                case "sit_drink" -> {
                    // raising a glass
                    rightArm.xRot = -2.05F;
                    rightArm.yRot = -0.55F;
                    head.xRot = -0.25F;
                }
                case "sit_eat" -> {
                    // a forkful now and then
                    float bite = (age % 50.0F) / 50.0F;
                    float raise = bite < 0.3F ? Mth.sin(bite / 0.3F * Mth.PI) : 0.0F;
                    rightArm.xRot = -0.9F - raise * 0.85F;
                    rightArm.yRot = -0.1F - raise * 0.35F;
                    leftArm.xRot = -0.85F; // holding the plate
                    leftArm.yRot = 0.25F;
                    head.xRot = Math.max(head.xRot, 0.3F - raise * 0.3F);
                }
                case "sit_chat" -> {
                    // both hands gesturing
                    float talk = Mth.sin(age * 0.18F);
                    float gest = Mth.sin(age * 0.11F + 1.3F);
                    rightArm.xRot = -0.8F + talk * 0.25F;
                    rightArm.yRot = -0.2F + gest * 0.15F;
                    leftArm.xRot = -0.65F + gest * 0.15F;
                    leftArm.yRot = 0.2F;
                }
                case "sit_cheer" -> {
                    float cheer = Mth.sin(age * 0.6F) * 0.25F;
                    rightArm.xRot = -2.85F;
                    leftArm.xRot = -2.85F;
                    rightArm.zRot = -0.15F + cheer;
                    leftArm.zRot = 0.15F - cheer;
                }
            }
        }

        private void folded(float xRot, float spread) {
            rightArm.xRot = xRot;
            leftArm.xRot = xRot;
            rightArm.yRot = -spread;
            leftArm.yRot = spread;
            rightArm.zRot = 0.0F;
            leftArm.zRot = 0.0F;
        }

    }

    /**
     * Goggles for the goggles poses, drawn as scaled block models attached to the head:
     * a strap around it and a rim and lens over each eye.
     */
    static final class Goggles extends RenderLayer<CastEntity, PlayerModel<CastEntity>> {

        private static BlockState strap;
        private static BlockState rim;
        private static BlockState lens;

        Goggles(RenderLayerParent<CastEntity, PlayerModel<CastEntity>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffer, int packed, CastEntity e,
                           float ls, float la, float pt, float age, float yRot, float xRot) {
            if (!e.poseKey().startsWith("goggles")) return;
            // The block states are filled lazily on first draw, then shared by every instance.
            if (strap == null) {
                strap = Blocks.BLACK_CONCRETE.defaultBlockState();
                rim = Blocks.CUT_COPPER.defaultBlockState();
                lens = Blocks.GREEN_CONCRETE.defaultBlockState();
            }
            // Drawn as a head child so they turn with the head.
            pose.pushPose();
            // Applying the head's transform puts the boxes below in head-local units, where one
            // block equals 1.0.
            getParentModel().head.translateAndRotate(pose);
            box(pose, buffer, packed, strap, -0.265F, -0.335F, -0.265F, 0.265F, -0.255F, 0.265F);
            // The side value only picks which half of the face to use. The left box spans -0.21 to
            // -0.035 and the right box mirrors it at 0.035 to 0.21.
            for (float side : new float[]{-1.0F, 1.0F}) {
                float x0 = side < 0.0F ? -0.21F : 0.035F;
                float x1 = side < 0.0F ? -0.035F : 0.21F;
                box(pose, buffer, packed, rim, x0, -0.36F, -0.3F, x1, -0.23F, -0.262F);
                // Each lens is inset 0.025 from its rim on X and sits a little further forward on
                // Z, so it shows over the rim's face.
                box(pose, buffer, packed, lens, x0 + 0.025F, -0.335F, -0.305F, x1 - 0.025F, -0.255F, -0.298F);
            }
            pose.popPose();
        }

        /** Draws a block model stretched to fill the given box. */
        private static void box(PoseStack pose, MultiBufferSource buffers, int light, BlockState state,
                                float x0, float y0, float z0, float x1, float y1, float z1) {
            pose.pushPose();
            pose.translate(x0, y0, z0);
            // Unequal scale stretches the unit block model to fill the box. For example, a span of
            // -0.265 to 0.265 gives a width of 0.53.
            pose.scale(x1 - x0, y1 - y0, z1 - z0);
            Minecraft.getInstance().getBlockRenderer()
                    .renderSingleBlock(state, pose, buffers, light, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }

    }
}
