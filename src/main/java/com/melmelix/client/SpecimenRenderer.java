/*
 * Draws every museum specimen entity on the client, choosing a drawing path from the specimen's
 * Kind. Character pieces use LayerDefinition models baked once in the constructor and placed with
 * mobPose. Box-built pieces are drawn piece by piece in pixel units through
 * RelicDisplayRenderer.box. Real vanilla mobs are cached proxies drawn through their own
 * registered renderers, and items or the dragon egg block sit on a stone stand. Every animation
 * comes from a time value t that is offset per entity id, and it is written straight into baked
 * ModelParts that all specimens of a kind share, so each draw sets every angle it relies on. Glow
 * layers are skipped when ShaderCompat.shadowPass() is true. After the pose is restored, a label
 * is drawn if the camera is looking at the specimen.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.knowhere.KnowhereMuseum;
import com.melmelix.knowhere.SpecimenEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.lang.ref.WeakReference;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Variant;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * Draws each museum specimen: bespoke models and box-built pieces, real vanilla mobs drawn
 * through their own renderers against cached proxies, and vanilla items or blocks on a stand.
 */
public class SpecimenRenderer extends EntityRenderer<SpecimenEntity> {
    /**
     * Builds a location through MelmeLixMod.id for a PNG under textures/entity/specimen/. For
     * example, "cosmo" becomes textures/entity/specimen/cosmo.png. The constants below are built
     * this way when the class loads, apart from DARK_ELF.
     */
    private static ResourceLocation tex(String name) {
        return MelmeLixMod.id("textures/entity/specimen/" + name + ".png");
    }

    private static final ResourceLocation COSMO  = tex("cosmo");
    private static final ResourceLocation COSMO_HELMET  = tex("cosmo_helmet");
    private static final ResourceLocation HOWARD = tex("howard");
    private static final ResourceLocation GIANT  = tex("frost_giant");
    private static final ResourceLocation GIANT_EYES = tex("frost_giant_eyes");
    /**
     * Built directly rather than through tex(), so this texture comes from textures/entity/npc
     * instead of the specimen folder.
     */
    private static final ResourceLocation DARK_ELF = MelmeLixMod.id("textures/entity/npc/dark_elf_1.png");

    private static final ResourceLocation HELA_METAL  = tex("hela_metal");
    private static final ResourceLocation STAND       = tex("stand_stone");
    private static final ResourceLocation MANNEQUIN   = tex("mannequin");
    private static final ResourceLocation WOOD        = tex("wood");
    private static final ResourceLocation MORPHO_WING  = tex("morpho_wing");
    private static final ResourceLocation MORPHO_UNDER = tex("morpho_under");
    private static final ResourceLocation MORPHO_BODY  = tex("morpho_body");
    private static final ResourceLocation ALIEN_SKIN  = tex("alien_skin");
    private static final ResourceLocation ALIEN_PLATE = tex("alien_plate");
    private static final ResourceLocation ALIEN_HAIR  = tex("alien_hair");
    private static final ResourceLocation TUBE        = tex("tube");
    private static final ResourceLocation BRASS       = tex("brass");
    private static final ResourceLocation KREE        = tex("kree_metal");
    private static final ResourceLocation KREE_TRIM   = tex("kree_trim");
    private static final ResourceLocation KREE_VISOR  = tex("kree_visor");
    private static final ResourceLocation BONE        = tex("chitauri_bone");
    private static final ResourceLocation PLATE       = tex("chitauri_plate");
    private static final ResourceLocation SOCKET      = tex("socket");
    private static final ResourceLocation GLASS       = tex("jar_glass");
    private static final ResourceLocation CORK        = tex("cork");
    private static final ResourceLocation FUNGUS      = tex("fungus");
    private static final ResourceLocation SPORE       = tex("spore_glow");
    private static final ResourceLocation SOLDIER     = tex("soldier");
    private static final ResourceLocation PLUMBER     = tex("plumber");
    private static final ResourceLocation GOBLIN      = tex("goblin");
    private static final ResourceLocation DEMON_SWORD      = tex("demon_sword");
    private static final ResourceLocation DEMON_SWORD_GLOW = tex("demon_sword_glow");
    private static final ResourceLocation BOOK        = tex("unknown_book");
    private static final ResourceLocation BOOK_GLOW   = tex("unknown_book_glow");
    private static final ResourceLocation FINGER      = tex("demonic_finger");
    private static final ResourceLocation FINGER_GLOW = tex("demonic_finger_glow");
    private static final ResourceLocation ARROW       = tex("mysterious_arrow");
    private static final ResourceLocation ARROW_GLOW  = tex("mysterious_arrow_glow");
    private static final ResourceLocation SABER       = tex("laser_sword");
    private static final ResourceLocation SABER_GLOW  = tex("laser_sword_glow");
    private static final ResourceLocation ANIMATRONIC      = tex("animatronic");
    private static final ResourceLocation ANIMATRONIC_GLOW = tex("animatronic_glow");
    private static final ResourceLocation RABBIT      = tex("yellow_rabbit");
    private static final ResourceLocation FLOWER      = tex("demonic_flower");
    private static final ResourceLocation FLOWER_GLOW = tex("demonic_flower_glow");

    /**
     * An all-ones colour passed as the tint to RelicDisplayRenderer.box and FxDraw.quadUv, so
     * textures draw with their own colours. One array is shared by every draw call, so its entries
     * have to stay at one.
     */
    private static final float[] WHITE  = {1, 1, 1, 1};
    // Geometry is authored in 1/16-block units.
    private static final float PX = 0.0625f;

    /**
     * Baked root of soldierLayer(). soldier() writes the head, arm_l and cloak angles into it each
     * frame before drawing.
     */
    private final ModelPart soldier;

    /**
     * Each model is baked once per renderer and reused for every specimen of its kind. The drawing
     * methods write rotations, offsets and visibility straight into these parts, so whatever one
     * specimen's draw leaves behind is still there for the next draw unless it is set again.
     */
    public SpecimenRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0f;  // exhibits cast no blob shadow
        this.cosmo = cosmoLayer().bakeRoot();
        this.cosmoHelmet = cosmoHelmetLayer().bakeRoot();
        this.howard = howardLayer().bakeRoot();
        this.giant = giantLayer().bakeRoot();
        this.soldier = soldierLayer().bakeRoot();
        // A wide-arm (non-slim) vanilla player model baked from the standard player layer.
        // darkElf() poses and draws its parts one by one.
        this.elf = new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false);
        this.goblinModel = SpecimenModels.goblin().bakeRoot();
        this.plumberModel = SpecimenModels.plumber().bakeRoot();
        this.demonSwordModel = SpecimenModels.demonSword().bakeRoot();
        this.bookModel = SpecimenModels.unknownBook().bakeRoot();
        this.fingerModel = SpecimenModels.demonicFinger().bakeRoot();
        this.arrowModel = SpecimenModels.mysteriousArrow().bakeRoot();
        this.saberModel = SpecimenModels.laserSword().bakeRoot();
        this.automatonModel = SpecimenModels.animatronic().bakeRoot();
        this.rabbitModel = SpecimenModels.yellowRabbit().bakeRoot();
        this.flowerModel = SpecimenModels.demonicFlower().bakeRoot();
        // The Rest snapshots have to be taken here, before any frame has animated the parts. Taken
        // later, they would record a previous frame's offsets as the rest pose. part() walks child
        // names from the root, so each path must match the part names defined in SpecimenModels.
        this.goblinHead = new Rest(part(goblinModel, "head"));
        this.goblinArm = new Rest(part(goblinModel, "arm_r"));
        this.plumberHead = new Rest(part(plumberModel, "head"));
        this.plumberArm = new Rest(part(plumberModel, "arm_r"));
        this.fingerMiddle = new Rest(part(fingerModel, "finger", "middle"));
        this.fingerTip = new Rest(part(fingerModel, "finger", "middle", "tip"));
        this.autoHead = new Rest(part(automatonModel, "body", "head"));
        this.autoJaw = new Rest(part(automatonModel, "body", "head", "jaw"));
        this.autoArmL = new Rest(part(automatonModel, "body", "arm_l"));
        this.autoArmR = new Rest(part(automatonModel, "body", "arm_r"));
        this.rabbitHead = new Rest(part(rabbitModel, "body", "head"));
        this.flowerStem = new Rest(part(flowerModel, "stem"));
        this.flowerBloom = new Rest(part(flowerModel, "stem", "bloom"));
        // flowerFaces is filled in FLOWER_FACES order, so index i is the face that FLOWER_ODDS[i]
        // weights in flower(). The array's length comes from its field initialiser, which runs
        // before this constructor body.
        for (int i = 0; i < FLOWER_FACES.length; i++) {
            flowerFaces[i] = part(flowerModel, "stem", "bloom", FLOWER_FACES[i]);
        }
        // The fangs part is a separate child of the bloom. flower() shows it only together with
        // the fourth face.
        this.flowerFangs = part(flowerModel, "stem", "bloom", "fangs");
    }

    /**
     * render never turns by the dispatcher's yaw argument. Every path turns by facing, the
     * entity's own getYRot(), and passes t, clock or shadow down only where that piece needs them.
     */
    @Override
    public void render(SpecimenEntity e, float yaw, float pt, PoseStack pose, MultiBufferSource buf, int light) {
        SpecimenEntity.Kind kind = e.kind();
        // When LowPerf.on() is true, the running clock drops out of t below, and several pieces
        // also skip their glow layers or twitches on their own.
        boolean still = LowPerf.on();
        // With still set, t is only the per-entity phase, so poses freeze, each specimen at a
        // different point. For entity id 200: 200 % 97 = 6, and the phase is 6 × 13 = 78 ticks.
        // Otherwise t is tickCount plus partial tick plus that phase, so two identical exhibits
        // side by side don't move in step.
        float t = (still ? 0f : e.tickCount + pt) + e.getId() % 97 * 13f;  // de-phase the set pieces
        // clock keeps running even when still is set. The finger, animatronic and flower pass it
        // to SpecimenEntity helpers seeded with the entity id, and the finger and animatronic zero
        // their own twitch under LowPerf.on().
        float clock = e.tickCount + pt;                      // the un-phased clock
        boolean shadow = ShaderCompat.shadowPass();          // no glow layers in the shadow pass
        float facing = e.getYRot();

        // Every branch below transforms the pose freely. This push and the pop after the switch
        // put the stack back, so the label afterwards starts again from the entity's origin.
        pose.pushPose();
        // The model exhibits get a glow tint from grey(k), with k driven by t. For the demon
        // sword, k = 0.8 ± 0.14 ± 0.06, which moves between 0.6 and 1.0. The numbers after light
        // and facing in each exhibit() call are scale, x offset and z offset, with the offsets in
        // pixels.
        switch (kind) {
            // Superheroes
            case COSMO       -> cosmo(pose, buf, light, facing, t);
            case HOWARD      -> howard(pose, buf, light, facing, t);
            // The giant takes the shadow flag so its eye layer can be left out of the shadow pass.
            case FROST_GIANT -> giant(pose, buf, light, facing, t, shadow);
            // The dark elf receives no time value, because its pose is fixed.
            case DARK_ELF    -> darkElf(pose, buf, light, facing);
            // Real vanilla mobs
            case DROWNED, ELDER_GUARDIAN, WARDEN, VILLAGER, VEX, ALLAY, HORSE, PANDA,
                 MOOSHROOM, BREEZE, FROG -> vanillaMob(e, kind, pose, buf, light, facing);
            // A real block on the museum's own plinth.
            case DRAGON_EGG  -> dragonEgg(pose, buf, light, facing);
            // Alternate universes
            case PLUMBER        -> plumber(pose, buf, light, facing, t, shadow);
            // goblin and plumber animate with t but pass no glow layer to exhibit().
            case GOBLIN         -> goblin(pose, buf, light, facing, t, shadow);
            case PATRIOTIC_SOLDIER -> soldier(pose, buf, light, facing, t);
            // Model exhibits with a pulsing glow layer.
            case DEMON_SWORD -> exhibit(demonSwordModel, DEMON_SWORD, DEMON_SWORD_GLOW,
                grey(0.8f + 0.14f * Mth.sin(t * 0.05f) + 0.06f * Mth.sin(t * 0.23f)),
                pose, buf, light, facing, 0.92f, 0f, 0f, shadow);
            // 0.35 + 0.325 × (1 + sin) runs from 0.35 up to exactly 1.0. With a rate of 0.035, one
            // swing takes about 2π / 0.035 ≈ 180 ticks.
            case UNKNOWN_BOOK -> exhibit(bookModel, BOOK, BOOK_GLOW,
                grey(0.35f + 0.325f * (1f + Mth.sin(t * 0.035f))),     // slow pulse
                pose, buf, light, facing, 1.0f, 0f, 0f, shadow);
            // The finger takes the un-phased clock because its twitch timing is seeded from the
            // entity id inside finger().
            case DEMONIC_FINGER -> finger(e, pose, buf, light, facing, clock, shadow);
            // k runs from 0.55 to 1.0 with a period of about 2π / 0.07 ≈ 90 ticks. The arrow is
            // drawn at 0.55 scale and shifted 2 pixels along its own x.
            case MYSTERIOUS_ARROW -> exhibit(arrowModel, ARROW, ARROW_GLOW,
                grey(0.55f + 0.225f * (1f + Mth.sin(t * 0.07f))),
                pose, buf, light, facing, 0.55f, -2.0f, 0f, shadow);
            // The product of the two sines stays within ±1, so k stays between 0.84 and 1.0. The
            // fast 1.7 term is shaped by the slow 0.31 one, which gives bursts of flicker between
            // quieter stretches.
            case LASER_SWORD -> exhibit(saberModel, SABER, SABER_GLOW,
                grey(0.92f + 0.08f * Mth.sin(t * 1.7f) * Mth.sin(t * 0.31f)),  // flicker
                pose, buf, light, facing, 0.78f, -3.6f, 0f, shadow);
            // Like the finger, the animatronic takes clock because its twitch is seeded per entity
            // inside animatronic().
            case ANIMATRONIC -> animatronic(e, pose, buf, light, facing, clock, shadow);
            case YELLOW_RABBIT -> rabbit(pose, buf, light, facing, t, shadow);
            // The flower takes both values: t drives its sway and clock decides when its face
            // changes.
            case DEMONIC_FLOWER -> flower(e, pose, buf, light, facing, t, clock, shadow);
            // Vanilla items on a stand (see artifact()).
            case ENCHANTED_GOLDEN_APPLE, TOTEM_OF_UNDYING, HEART_OF_THE_SEA -> artifact(e, kind, pose, buf, light, facing);
            // Kinds not matched above land here. After this scale, every coordinate that the
            // box-built pieces pass to RelicDisplayRenderer.box is in pixels, so 16 units make one
            // block.
            default -> {
                // Box-built pieces are authored in 1/16-block units: turn with the specimen,
                // then scale down.
                pose.mulPose(Axis.YP.rotationDegrees(-facing));
                pose.scale(PX, PX, PX);

                switch (kind) {
                    // Superheroes
                    case HELAS_CROWN  -> helasCrown(pose, buf, light);
                    case MORPHO       -> morpho(pose, buf, light, t);
                    // Cosmic horrors
                    case SPOTTED_ORGANISM -> organism(pose, buf, light, t);
                    // Alien armour
                    case KREE_HELMET -> kreeHelmet(pose, buf, light, shadow);
                    case CHITAURI_SKULL -> chitauriSkull(pose, buf, light);
                    // Wonders
                    case SPORE_JAR -> sporeJar(pose, buf, light, t, shadow);
                    // Any other kind draws nothing, and the surrounding push and pop still
                    // balance.
                    default -> {}
                }
            }
        }
        pose.popPose();

        // The label reads the pose after popPose, so its offsets are measured from the entity
        // origin. It is also kept out of the shadow pass.
        if (!shadow && looking(e, pt)) label(e, kind, pose, buf);
    }

    // ---------------------------------------------------------------------------------
    // Light is read at the given position and just above the specimen's base, taking the
    // brighter of the two, so a specimen seated low in its cell isn't drawn dark.
    // ---------------------------------------------------------------------------------

    @Override
    protected int getBlockLightLevel(SpecimenEntity e, BlockPos pos) {
        // For a specimen standing at y = 64.1, the second sample is taken at y = 64.35, which is
        // still block 64. For one at y = 64.8, it moves up to block 65. The larger of the two
        // block-light values is used.
        BlockPos at = BlockPos.containing(e.getX(), e.getY() + 0.25, e.getZ());
        return Math.max(e.level().getBrightness(LightLayer.BLOCK, pos),
            e.level().getBrightness(LightLayer.BLOCK, at));
    }

    /**
     * Sky light follows the same two-sample rule as block light. Together, the two overrides make
     * up the packed light value that render receives.
     */
    @Override
    protected int getSkyLightLevel(SpecimenEntity e, BlockPos pos) {
        BlockPos at = BlockPos.containing(e.getX(), e.getY() + 0.25, e.getZ());
        return Math.max(e.level().getBrightness(LightLayer.SKY, pos),
            e.level().getBrightness(LightLayer.SKY, at));
    }

    // ---------------------------------------------------------------------------------
    // Superheroes
    // ---------------------------------------------------------------------------------

    /** Turns a model-space part to the specimen's yaw and flips it upright onto the base. */
    private static void mobPose(PoseStack pose, float yaw, float scale, float zUnits) {
        // Turn first, then flip. This is the same order vanilla living-entity rendering uses.
        // Scaling X and Y by -scale stands model space upright, since its Y axis grows downward,
        // and the 180 - yaw turn makes up for the X flip.
        pose.mulPose(Axis.YP.rotationDegrees(180 - yaw));
        // After the flip, a model point at y = 24 px (1.5 blocks) lands at (1.5 - 1.501) × -scale,
        // which is 0.001 × scale above the base. zUnits pixels move the model along its own z,
        // scaled with it: cosmo's 2.9 gives 2.9 × 0.0625 × 0.9 ≈ 0.163 blocks.
        pose.scale(-scale, -scale, scale);
        // Model-space feet sit 1.5 blocks below the origin: shift them back to the base.
        pose.translate(0, -1.501f, zUnits * PX);
    }

    /**
     * cosmo and cosmoHelmet are separate roots that share the head pivot. cosmo() writes the same
     * head angles into both so the bubble stays on the head.
     */
    private final ModelPart cosmo;
    private final ModelPart cosmoHelmet;

    private void cosmo(PoseStack pose, MultiBufferSource buf, int light, float yaw, float t) {
        mobPose(pose, yaw, 0.9f, 2.9f);
        // Idle head motion: a slow look to either side, a nod and a tilt; the tail wags now and then.
        float look = Mth.sin(t * 0.021f), spread = Mth.clamp(Mth.sin(t * 0.0077f) * 1.6f, -1f, 1f);
        // spread clamps 1.6 × sin to ±1, so it sits at a limit for much of its long cycle.
        // Multiplying by |spread| lets the head turn only while spread is away from zero, by up to
        // 0.5 rad. The lean uses the same gate, up to 0.12 rad. The tilt swings between -0.02 and
        // 0.18 rad without a gate.
        float turn = 0.5f * look * Math.abs(spread);
        float tilt = 0.08f + 0.1f * Mth.sin(t * 0.031f), lean = 0.12f * Mth.sin(t * 0.017f) * Math.abs(spread);
        // tailUp is zero during the negative half of its sine, and squaring it softens the start.
        // At its peak, the tail swings 0.45 rad either side of 1.3 rad, which is the yRot that
        // cosmoLayer gives it at rest.
        float tailUp = Math.max(0, Mth.sin(t * 0.013f));
        ModelPart h = cosmo.getChild("head"), hh = cosmoHelmet.getChild("head");
        // All six angles are assigned, not added, every frame. That keeps the shared parts from
        // building up rotation.
        hh.yRot = turn; h.yRot = turn; hh.xRot = tilt; h.xRot = tilt; h.zRot = lean; hh.zRot = lean;
        cosmo.getChild("tail").yRot = 1.3f + tailUp * tailUp * 0.45f * Mth.sin(t * 0.9f);
        // The body goes through a cutout render type. The helmet is then drawn with the same pose
        // through its own translucent type.
        VertexConsumer vc = buf.getBuffer(RenderType.entityCutout(COSMO));
        cosmo.render(pose, vc, light, OverlayTexture.NO_OVERLAY);
        // The bubble is translucent so the face shows through it.
        vc = buf.getBuffer(RenderType.entityTranslucent(COSMO_HELMET));
        cosmoHelmet.render(pose, vc, light, OverlayTexture.NO_OVERLAY);
    }

    // A sitting dog with a collar and a tail parked to one side (64×64 atlas).
    static LayerDefinition cosmoLayer() {
        // cosmo() reads the parts named head and tail back with getChild. The helmet layer repeats
        // the head's pivot (0, 10.5, -2.8), so renaming or moving the head means changing both
        // layers. Texture offsets must fit the 64×64 size passed at the end.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        r.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-3.5f, -11f, -3f, 7f, 11f, 6f),
            PartPose.offsetAndRotation(0f, 21f, 2f, 0.25f, 0f, 0f));
        r.addOrReplaceChild("thigh_r", CubeListBuilder.create()
                .texOffs(28, 0).addBox(-1.5f, 0f, -3.5f, 3f, 4f, 7f),
            PartPose.offset(-3.2f, 19.5f, 2.5f));
        r.addOrReplaceChild("thigh_l", CubeListBuilder.create()
                .texOffs(28, 0).mirror().addBox(-1.5f, 0f, -3.5f, 3f, 4f, 7f),
            PartPose.offset(3.2f, 19.5f, 2.5f));
        r.addOrReplaceChild("paw_r", CubeListBuilder.create()
                .texOffs(48, 0).addBox(-1.5f, 0f, -2f, 3f, 2f, 4f),
            PartPose.offset(-3.2f, 22f, -1.5f));
        r.addOrReplaceChild("paw_l", CubeListBuilder.create()
                .texOffs(48, 0).mirror().addBox(-1.5f, 0f, -2f, 3f, 2f, 4f),
            PartPose.offset(3.2f, 22f, -1.5f));
        r.addOrReplaceChild("leg_r", CubeListBuilder.create()
                .texOffs(0, 18).addBox(-1.5f, 0f, -1.5f, 3f, 11f, 3f),
            PartPose.offset(-2f, 13f, -2.8f));
        r.addOrReplaceChild("leg_l", CubeListBuilder.create()
                .texOffs(0, 18).mirror().addBox(-1.5f, 0f, -1.5f, 3f, 11f, 3f),
            PartPose.offset(2f, 13f, -2.8f));
        // The snout, ears and collar are children of the head, so they follow its turn, tilt and
        // lean together.
        PartDefinition head = r.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 34).addBox(-3f, -6f, -4.5f, 6f, 6f, 6f),
            PartPose.offset(0f, 10.5f, -2.8f));
        head.addOrReplaceChild("snout", CubeListBuilder.create()
                .texOffs(24, 34).addBox(-1.5f, -3f, -7.5f, 3f, 3f, 3f), PartPose.ZERO);
        head.addOrReplaceChild("ear_r", CubeListBuilder.create()
                .texOffs(36, 34).addBox(-0.5f, 0f, -1.5f, 1f, 4f, 3f),
            PartPose.offsetAndRotation(-3.4f, -5.5f, -2.5f, 0f, 0f, 0.15f));
        head.addOrReplaceChild("ear_l", CubeListBuilder.create()
                .texOffs(36, 34).mirror().addBox(-0.5f, 0f, -1.5f, 1f, 4f, 3f),
            PartPose.offsetAndRotation(3.4f, -5.5f, -2.5f, 0f, 0f, -0.15f));
        head.addOrReplaceChild("collar", CubeListBuilder.create()
                .texOffs(0, 48).addBox(-5.5f, 0f, -9f, 11f, 2f, 11f), PartPose.ZERO);
        // Tail parks out to the side.
        r.addOrReplaceChild("tail", CubeListBuilder.create()
                .texOffs(44, 18).addBox(-1f, -1f, 0f, 2f, 2f, 8f),
            PartPose.offsetAndRotation(2.5f, 22.5f, 4.5f, 0f, 1.3f, 0f));
        return LayerDefinition.create(mesh, 64, 64);
    }

    static LayerDefinition cosmoHelmetLayer() {
        // The helmet's head part has no cubes of its own and only carries the pivot. The 10×7×10
        // bubble spans x -5..5, y -7..0 and z -8.5..1.5, which encloses the dog head box (x -3..3,
        // z -4.5..1.5) and the snout reaching z -7.5. The texture is 64×32.
        MeshDefinition mesh = new MeshDefinition();
        // Same pivot as the head, so the helmet follows it.
        PartDefinition head = mesh.getRoot().addOrReplaceChild("head",
            CubeListBuilder.create(), PartPose.offset(0f, 10.5f, -2.8f));
        head.addOrReplaceChild("bubble", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-5f, -7f, -8.5f, 10f, 7f, 10f), PartPose.ZERO);
        head.addOrReplaceChild("cap", CubeListBuilder.create()
                .texOffs(0, 18).addBox(-4f, -8f, -7.5f, 8f, 1f, 8f), PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 32);
    }

    private final ModelPart howard;

    private void howard(PoseStack pose, MultiBufferSource buf, int light, float yaw, float t) {
        // Upright duck holding a fan of cards; the head looks down at them and glances aside now and then.
        mobPose(pose, yaw, 1f, 2.5f);
        ModelPart head = howard.getChild("head");
        // look is 3 × sin clamped to ±1, so it stays at a limit for most of its cycle, and then
        // xRot holds near 0 apart from a small nod. Only near a zero crossing does xRot rise
        // toward 0.25 to look down.
        float look = Mth.clamp(Mth.sin(t * 0.009f) * 3f, -1f, 1f);
        head.xRot = 0.25f * (1f - Math.abs(look)) + 0.03f * Mth.sin(t * 0.05f);
        // 0.35 × look × max(0, look) is zero for any negative look, so the head only ever turns
        // one way. look = 1 gives 0.35 rad, and look = -1 gives 0.
        head.yRot = 0.35f * look * Math.max(0f, look);
        VertexConsumer vc = buf.getBuffer(RenderType.entityCutout(HOWARD));
        howard.render(pose, vc, light, OverlayTexture.NO_OVERLAY);
    }

    static LayerDefinition howardLayer() {
        // howard() animates only the part named head. Every other part keeps the pose written
        // here.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        r.addOrReplaceChild("leg_r", CubeListBuilder.create().texOffs(0, 0).addBox(-1.5f, 0, -1.5f, 3, 6, 3), PartPose.offset(-2, 17, 0));
        r.addOrReplaceChild("leg_l", CubeListBuilder.create().texOffs(0, 0).mirror().addBox(-1.5f, 0, -1.5f, 3, 6, 3), PartPose.offset(2, 17, 0));
        r.addOrReplaceChild("foot_r", CubeListBuilder.create().texOffs(12, 0).addBox(-1.5f, 0, -3.5f, 3, 1, 5), PartPose.offsetAndRotation(-2, 23, 0, 0, 0.2f, 0));
        r.addOrReplaceChild("foot_l", CubeListBuilder.create().texOffs(12, 0).mirror().addBox(-1.5f, 0, -3.5f, 3, 1, 5), PartPose.offsetAndRotation(2, 23, 0, 0, -0.2f, 0));
        r.addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 10).addBox(-3.5f, 0, -2.5f, 7, 7, 5), PartPose.offset(0, 10, 0));
        // Both arms raised forward; three flat cards fan out from the left hand.
        r.addOrReplaceChild("arm_r", CubeListBuilder.create().texOffs(24, 10).addBox(-1, 0, -1, 2, 7, 2),
            PartPose.offsetAndRotation(-4.5f, 10.5f, 0, -0.95f, -0.35f, 0));
        PartDefinition armL = r.addOrReplaceChild("arm_l", CubeListBuilder.create().texOffs(24, 10).mirror().addBox(-1, 0, -1, 2, 7, 2),
            PartPose.offsetAndRotation(4.5f, 10.5f, 0, -1.05f, 0.35f, 0));
        // For i = 0, 1, 2, the cards sit at x -0.6, 0.1 and 0.8 and are turned by zRot -0.35, 0
        // and 0.35 into a fan. Each one sits 0.05 further back in z (-0.8, -0.85, -0.9), so the
        // zero-depth cards don't lie in one plane. They are children of arm_l and move with it.
        for (int i = 0; i < 3; i++) {
            armL.addOrReplaceChild("card_" + i, CubeListBuilder.create().texOffs(32, 10).addBox(-1.5f, -4, 0, 3, 4, 0),
                PartPose.offsetAndRotation(-0.6f + i * 0.7f, 7, -0.8f - i * 0.05f, 1.05f, 0, -0.35f + i * 0.35f));
        }
        PartDefinition head = r.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 22).addBox(-3, -6, -3, 6, 6, 6), PartPose.offset(0, 10, 0));
        head.addOrReplaceChild("bill", CubeListBuilder.create().texOffs(24, 22).addBox(-2, -2.5f, -6.5f, 4, 2, 4), PartPose.ZERO);
        head.addOrReplaceChild("crest", CubeListBuilder.create().texOffs(40, 22).addBox(-1, -2, -1, 2, 2, 3),
            PartPose.offsetAndRotation(0, -6, -0.5f, -0.3f, 0, 0));
        return LayerDefinition.create(mesh, 64, 64);
    }

    private final ModelPart giant;

    private void giant(PoseStack pose, MultiBufferSource buf, int light, float yaw, float t, boolean shadow) {
        // The model stands 36 px tall, from the head top at -12 to the feet at 24. That is 2.25
        // blocks, and at a scale of 2.49 the giant is about 5.6 blocks tall.
        mobPose(pose, yaw, 2.49f, 0f);
        // Slow breathing sway.
        float t2 = Mth.sin(t * 0.025f);
        // The sway amplitudes are tiny, only 0.01 to 0.02 rad. The head and arm angles swing
        // around 0.12 and ±0.12, the same values giantLayer authors, and the arms move in mirror
        // image.
        giant.getChild("body").xRot = 0.012f * t2;
        giant.getChild("head").xRot = 0.12f + 0.02f * t2;
        giant.getChild("arm_r").zRot = 0.12f + 0.01f * t2;
        giant.getChild("arm_l").zRot = -0.12f - 0.01f * t2;
        VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(GIANT));
        giant.render(pose, vc, light, OverlayTexture.NO_OVERLAY);
        // Glowing eyes as a separate full-bright layer.
        if (!shadow && !LowPerf.on()) {
            // The eye pass redraws the same posed model with GIANT_EYES at FULL_BRIGHT. It has to
            // come after the rotations so that both passes line up.
            vc = buf.getBuffer(RenderType.eyes(GIANT_EYES));
            giant.render(pose, vc, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        }
    }

    /**
     * giant() looks up body, head, arm_r and arm_l by name. The kilt is a child of body, so it
     * sways with it. The texture is 128×64.
     */
    static LayerDefinition giantLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        r.addOrReplaceChild("leg_r", CubeListBuilder.create().texOffs(0, 0).addBox(-3, 0, -3, 6, 14, 6), PartPose.offset(-3.5f, 10, 0));
        r.addOrReplaceChild("leg_l", CubeListBuilder.create().texOffs(0, 0).mirror().addBox(-3, 0, -3, 6, 14, 6), PartPose.offset(3.5f, 10, 0));
        // Torso with a kilt below it.
        PartDefinition body = r.addOrReplaceChild("body", CubeListBuilder.create().texOffs(24, 0).addBox(-6, 0, -3.5f, 12, 13, 7), PartPose.offset(0, -3, 0));
        body.addOrReplaceChild("kilt", CubeListBuilder.create().texOffs(62, 0).addBox(-6.5f, 0, -4, 13, 5, 8), PartPose.offset(0, 11, 0));
        // Arms hang slightly out from the body.
        r.addOrReplaceChild("arm_r", CubeListBuilder.create().texOffs(0, 20).addBox(-2.5f, -1, -2.5f, 5, 16, 5),
            PartPose.offsetAndRotation(-8.5f, -2, 0, 0, 0, 0.12f));
        r.addOrReplaceChild("arm_l", CubeListBuilder.create().texOffs(0, 20).mirror().addBox(-2.5f, -1, -2.5f, 5, 16, 5),
            PartPose.offsetAndRotation(8.5f, -2, 0, 0, 0, -0.12f));
        PartDefinition head = r.addOrReplaceChild("head", CubeListBuilder.create().texOffs(20, 20).addBox(-4, -9, -4, 8, 9, 8), PartPose.offset(0, -3, 0));
        head.addOrReplaceChild("brow", CubeListBuilder.create().texOffs(52, 20).addBox(-4.5f, -7, -4.6f, 9, 2, 1), PartPose.ZERO);
        return LayerDefinition.create(mesh, 128, 64);
    }

    private final PlayerModel<LivingEntity> elf;

    private void darkElf(PoseStack pose, MultiBufferSource buf, int light, float yaw) {
        // The player model in a dark elf skin, in one fixed standing pose.
        mobPose(pose, yaw, 0.97f, 0f);
        // Every part of the shared player model is first zeroed and then given a fixed standing
        // pose. No time value is involved.
        var m = elf;
        // The model is shared, so clear any rotation left on it before posing.
        for (ModelPart p : new ModelPart[] {m.head, m.hat, m.body, m.jacket, m.rightArm, m.leftArm,
                m.rightSleeve, m.leftSleeve, m.rightLeg, m.leftLeg, m.rightPants, m.leftPants}) {
            p.xRot = 0; p.yRot = 0; p.zRot = 0;
        }
        // The chained assignments keep each overlay part (hat, sleeve) at the same angle as the
        // part beneath it. Without them, the overlay would separate from the limb.
        m.head.xRot = m.hat.xRot = 0.08f;            // chin slightly down
        m.rightArm.zRot = m.rightSleeve.zRot = 0.06f;    // arms a little off the sides
        m.leftArm.zRot = m.leftSleeve.zRot = -0.06f;
        m.rightArm.xRot = m.rightSleeve.xRot = -0.05f;
        m.leftArm.xRot = m.leftSleeve.xRot = -0.05f;
        // The twelve parts are drawn one by one into a single cutout, no-cull buffer. Their
        // positions come from the baked player layer.
        VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(DARK_ELF));
        for (ModelPart p : new ModelPart[] {m.head, m.hat, m.body, m.jacket, m.rightArm, m.leftArm,
                m.rightSleeve, m.leftSleeve, m.rightLeg, m.leftLeg, m.rightPants, m.leftPants}) {
            p.render(pose, vc, light, OverlayTexture.NO_OVERLAY);
        }
    }

    // ---------------------------------------------------------------------------------
    // Real vanilla mobs: the actual mob rendered into the exhibit, not a lookalike.
    // ---------------------------------------------------------------------------------

    /** One cached proxy per species, for the level it renders in and dropped when the level
     * changes. AI is off so they hold still like everything else on the plinths. */
    private static final Map<SpecimenEntity.Kind, LivingEntity> FAKES = new EnumMap<>(SpecimenEntity.Kind.class);
    /**
     * vanillaMob() writes to this logger when a proxy fails to draw.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * A weak reference, so the cache doesn't keep a previous level reachable. Once that level is
     * collected, get() returns null, which never equals a live level, so the next fake() call
     * clears the cache then too.
     */
    private static WeakReference<Level> fakesLevel = new WeakReference<>(null);

    /**
     * Maps each of the eleven mob kinds to its vanilla EntityType. The list matches the mob case
     * in render. Any other kind returns null, which fake() stores as a cached null.
     */
    private static EntityType<?> vanillaType(SpecimenEntity.Kind k) {
        return switch (k) {
            case DROWNED         -> EntityType.DROWNED;
            case ELDER_GUARDIAN  -> EntityType.ELDER_GUARDIAN;
            case WARDEN          -> EntityType.WARDEN;
            case VILLAGER        -> EntityType.VILLAGER;
            case VEX             -> EntityType.VEX;
            case ALLAY           -> EntityType.ALLAY;
            case HORSE           -> EntityType.HORSE;
            case PANDA           -> EntityType.PANDA;
            case MOOSHROOM       -> EntityType.MOOSHROOM;
            case BREEZE          -> EntityType.BREEZE;
            case FROG            -> EntityType.FROG;
            default -> null;
        };
    }

    /** Per-species scale on the plinth. */
    private static float mobScale(SpecimenEntity.Kind k) {
        // This scale is applied to the copied pose before the mob's own renderer runs, so it
        // multiplies whatever scaling that renderer applies. A frog at 1.6, for example, is drawn
        // 1.6 times its usual size.
        return switch (k) {
            case DROWNED        -> 0.92f;
            case ELDER_GUARDIAN -> 0.8f;
            case VEX,
                 ALLAY          -> 1.4f;
            case FROG           -> 1.6f;
            default             -> 1f;
        };
    }

    /**
     * Returns the cached proxy for this kind in this level, creating it the first time. A failed
     * or non-living creation is cached as null.
     */
    private static LivingEntity fake(SpecimenEntity.Kind kind, Level level) {
        // Any change of level empties the whole map before the lookup. Proxies are never carried
        // from one level to another.
        if (fakesLevel.get() != level) { FAKES.clear(); fakesLevel = new WeakReference<>(level); }
        // containsKey is used instead of get() != null, so a cached null returns at once instead
        // of trying to create the entity again.
        if (FAKES.containsKey(kind)) return FAKES.get(kind);
        LivingEntity made = null;
        try {
            EntityType<?> type = vanillaType(kind);
            Entity raw = type == null ? null : type.create(level);
            if (raw instanceof LivingEntity le) {
                // Each kind gets a fixed negative id: for example, ordinal 3 gives -7103. The
                // proxy is created here but never added to the level.
                le.setId(-7100 - kind.ordinal());
                le.setSilent(true);
                le.setNoGravity(true);
                le.setInvulnerable(true);
                // Only Mob subclasses get setNoAi. Every proxy is made silent, gravity-free and
                // invulnerable.
                if (le instanceof Mob mob) mob.setNoAi(true);
                // A fixed coat instead of a random one.
                if (le instanceof Horse hh) {
                    // Horses get a fixed chestnut coat, so the exhibit looks the same each time
                    // the proxy is rebuilt.
                    hh.setVariant(Variant.CHESTNUT);
                }
                made = le;
            }
        } catch (RuntimeException ignored) {}
        FAKES.put(kind, made);   // null results cache too: retry once per level, not per frame
        return made;
    }

    private void vanillaMob(SpecimenEntity e, SpecimenEntity.Kind kind, PoseStack pose, MultiBufferSource buf, int light, float yaw) {
        // Does nothing while the cache holds null for this kind.
        LivingEntity mob = fake(kind, e.level());
        if (mob == null) return;
        // Place the proxy on the specimen and zero its interpolation history, so it draws
        // without any motion.
        mob.setPos(e.getX(), e.getY(), e.getZ());
        // Body and head yaw are set as well, so the mob's renderer, which reads them, turns the
        // model to the specimen's facing.
        mob.setYRot(yaw); mob.setXRot(0f);
        mob.yBodyRot = mob.yHeadRot = yaw;
        // Each old-and-current pair gets the same value, so interpolating at any partial tick
        // gives the specimen's position and yaw.
        mob.xo = mob.xOld = e.getX(); mob.yo = mob.yOld = e.getY(); mob.zo = mob.zOld = e.getZ();
        mob.yRotO = yaw; mob.xRotO = 0f;
        mob.yBodyRotO = mob.yHeadRotO = yaw;
        // A copy of the caller's pose keeps the mob's own transforms from leaking out.
        PoseStack local = new PoseStack();
        // Only the current pose and normal matrices are copied into a fresh stack. The mob's
        // renderer then works on that stack, and the scale applied below never reaches the
        // caller's pose.
        local.last().pose().set(pose.last().pose());
        local.last().normal().set(pose.last().normal());
        float s = mobScale(kind);
        local.scale(s, s, s);
        try {
            // getRenderer finds the renderer registered for the proxy's type. The partial tick
            // passed is 0, since old and current values already match.
            EntityRenderer<? super LivingEntity> r = entityRenderDispatcher.getRenderer(mob);
            if (r != null) r.render(mob, yaw, 0f, local, buf, light);
        } catch (RuntimeException ex) {
            // Drop the proxy and log once, so one failing species doesn't fail every frame.
            FAKES.put(kind, null);
            // Because the null written above stops later attempts for this kind until the level
            // changes, this warning is logged once per failing kind per level.
            LOGGER.warn("Couldn't draw the museum's {} specimen", kind.key(), ex);
        }
    }

    // ---------------------------------------------------------------------------------
    // Artifacts: vanilla items and the dragon egg block, each on a stand.
    // ---------------------------------------------------------------------------------

    private static final Map<SpecimenEntity.Kind, ItemStack> STACKS = new EnumMap<>(SpecimenEntity.Kind.class);

    /**
     * One ItemStack per kind, created on first use and kept in a static map that is never cleared,
     * including across level changes. Kinds other than the three artifacts map to a dragon egg
     * item.
     */
    private static ItemStack stack(SpecimenEntity.Kind k) {
        return STACKS.computeIfAbsent(k, kind -> new ItemStack(switch (kind) {
            case ENCHANTED_GOLDEN_APPLE -> Items.ENCHANTED_GOLDEN_APPLE;
            case TOTEM_OF_UNDYING       -> Items.TOTEM_OF_UNDYING;
            case HEART_OF_THE_SEA       -> Items.HEART_OF_THE_SEA;
            default                     -> Items.DRAGON_EGG;
        }));
    }

    /** The shared stand: a stone plinth with a short column, 3px tall. */
    private static void stand(PoseStack pose, MultiBufferSource buf, int light) {
        // All sizes are in pixels. The stand has a 7×7 slab 1.5 px high and a 2×2 post from 1.5 to
        // 3 px, so its top sits at 3 px, which artifact() uses.
        pose.pushPose();
        pose.scale(PX, PX, PX);
        VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(STAND));
        RelicDisplayRenderer.box(vc, pose, -3.5f, 0, -3.5f, 3.5f, 1.5f, 3.5f, WHITE, light);
        RelicDisplayRenderer.box(vc, pose, -1f, 1.5f, -1f, 1f, 3f, 1f, WHITE, light);
        pose.popPose();
    }

    /**
     * Applied only on the full-detail path, after the item has been scaled to size.
     */
    private static final float THICK = 2.5f;   // depth stretch for the item model

    private static void artifact(SpecimenEntity e, SpecimenEntity.Kind kind, PoseStack pose, MultiBufferSource buf, int light, float yaw) {
        // Turns by -yaw, the same way the box-built pieces are turned.
        pose.mulPose(Axis.YP.rotationDegrees(-yaw));
        stand(pose, buf, light);
        ItemStack stack = stack(kind);
        float size = 0.55f;
        // Lifts the origin by the stand height plus half the item size: 3 × 0.0625 + 0.55 × 0.5 =
        // 0.1875 + 0.275 = 0.4625 blocks.
        pose.translate(0, 3 * PX + size * 0.5f, 0);
        pose.scale(size, size, size);
        Minecraft mc = Minecraft.getInstance();
        if (LowPerf.on()) {
            // Low-performance mode: the model's particle sprite as one flat quad, with glint
            // if the stack has foil.
            BakedModel model = mc.getItemRenderer().getModel(stack, e.level(), null, e.getId());
            // The model is looked up with the entity id as the seed. Its particle sprite's UV
            // bounds select that image in the block atlas. The quad spans -0.5..0.5, which after
            // the 0.55 scale is a 0.55-block square. getFoilBufferDirect adds the glint layer when
            // stack.hasFoil() is true.
            TextureAtlasSprite sprite = model.getParticleIcon();
            VertexConsumer vc = ItemRenderer.getFoilBufferDirect(buf,
                RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS), false, stack.hasFoil());
            FxDraw.quadUv(vc, pose.last(), -0.5f, -0.5f, 0.5f, 0.5f,
                sprite.getU0(), sprite.getV0(), sprite.getU1(), sprite.getV1(), WHITE, light);
            return;
        }
        // The depth stretch comes after the early return, so the flat quad is never stretched. The
        // full model ends up 0.55 × 2.5 times its usual depth.
        pose.scale(1f, 1f, THICK);
        mc.getItemRenderer().renderStatic(stack, ItemDisplayContext.NONE, light,
            OverlayTexture.NO_OVERLAY, pose, buf, e.level(), e.getId());
    }

    /** The dragon egg block, scaled down on a wide, low plinth. */
    private static void dragonEgg(PoseStack pose, MultiBufferSource buf, int light, float yaw) {
        // The plinth is 10×10×1 px.
        pose.mulPose(Axis.YP.rotationDegrees(-yaw));
        pose.pushPose();
        pose.scale(PX, PX, PX);
        VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(STAND));
        RelicDisplayRenderer.box(vc, pose, -5f, 0.0f, -5f, 5f, 1f, 5f, WHITE, light);
        pose.popPose();
        // These three steps place the block. Lift onto the 1-px plinth, scale by 0.72, then shift
        // by -0.5 in scaled units. The block's 0..1 corner-based cube then spans -0.36..0.36
        // blocks, centred on the plinth.
        pose.translate(0, PX, 0);             // onto the plinth top
        pose.scale(0.72f, 0.72f, 0.72f);
        pose.translate(-0.5f, 0, -0.5f);      // blocks render from a corner
        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(Blocks.DRAGON_EGG.defaultBlockState(),
            pose, buf, light, OverlayTexture.NO_OVERLAY);
    }

    // ---------------------------------------------------------------------------------
    // Superheroes, continued
    // ---------------------------------------------------------------------------------

    /**
     * Hela's crown on a mannequin head: a stepped stand, the head and neck, the crown's band
     * and plates, and mirrored antlers built from tapered spikes.
     */
    private static void helasCrown(PoseStack pose, MultiBufferSource buf, int light) {
        // Coordinates are in pixels, because render scaled the pose by PX first. The stand is a
        // slab from 0 to 1.5, a step from 1.5 to 2.5 and a post from 2.5 to 6. The neck runs from
        // 6 to 8.5 and the head from 8.5 to 16.
        VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(STAND));
        RelicDisplayRenderer.box(vc, pose, -5f, 0, -5f, 5f, 1.5f, 5f, WHITE, light);
        RelicDisplayRenderer.box(vc, pose, -3.5f, 1.5f, -3.5f, 3.5f, 2.5f, 3.5f, WHITE, light);
        RelicDisplayRenderer.box(vc, pose, -1f, 2.5f, -1f, 1f, 6f, 1f, WHITE, light);
        // Mannequin neck and head.
        vc = buf.getBuffer(RenderType.entityCutoutNoCull(MANNEQUIN));
        RelicDisplayRenderer.box(vc, pose, -1.5f, 6f, -1.5f, 1.5f, 8.5f, 1.5f, WHITE, light);
        RelicDisplayRenderer.box(vc, pose, -3.5f, 8.5f, -3.5f, 3.5f, 16f, 3.5f, WHITE, light);
        RelicDisplayRenderer.box(vc, pose, -1f, 10f, 3.5f, 1f, 12.5f, 4.3f, WHITE, light);

        vc = buf.getBuffer(RenderType.entityCutoutNoCull(HELA_METAL));
        // The band spans x ±4.1 around the mannequin head's ±3.5, so it sits 0.6 px proud of the
        // head on each side.
        RelicDisplayRenderer.box(vc, pose, -4.1f, 13f, -4.2f, 4.1f, 16.8f, 3.7f, WHITE, light);   // band
        RelicDisplayRenderer.box(vc, pose, -3.6f, 16.8f, -3.6f, 3.6f, 17.6f, 3.0f, WHITE, light); // top
        RelicDisplayRenderer.box(vc, pose, -1.1f, 11.6f, 3.4f, 1.1f, 13.2f, 4.0f, WHITE, light);  // nose piece
        RelicDisplayRenderer.box(vc, pose, -0.5f, 10.8f, 3.5f, 0.5f, 11.6f, 4.0f, WHITE, light);  // nose tip
        RelicDisplayRenderer.box(vc, pose, -3.8f, 8.8f, -4.3f, 3.8f, 13f, -3.4f, WHITE, light);   // back plate
        // s takes the values -1 and 1, mirroring each part. x positions and bend directions are
        // multiplied by s, and Z tilts by -s.
        for (int s = -1; s <= 1; s += 2) {
            // Side plate, then the antlers on this side.
            float sg = s * 4.3f, sbase = s * 3.5f;
            // Math.min and Math.max keep the box corners ordered on both sides. For s = -1, the
            // plate spans x -4.3..-3.5, and for s = 1 it spans 3.5..4.3.
            RelicDisplayRenderer.box(vc, pose, Math.min(sbase, sg), 9.5f, -2.5f, Math.max(sbase, sg),
                13f, 2.0f, WHITE, light);
            // The long main antler is 21 px long, so it has 14 segments of 1.5 px. It branches at
            // segment 6 with a 7 px tine tilted 62° × s, and it bends 4.6° per segment, about 64°
            // in all.
            spike(vc, pose, s * 3.6f, 14.5f, -0.5f, -s * 74f, -12f, 21f, 2.4f, s * 4.6f, 6, s * 62f, 7f, light);
            spike(vc, pose, s * 2.4f, 17f, 0f, -s * 20f, -18f, 13.5f, 2.0f, -s * 2.8f, -1, 0, 0, light);
            spike(vc, pose, s * 3.9f, 16f, -0.5f, -s * 48f, -10f, 11f, 1.8f, s * 3.0f, -1, 0, 0, light);
            spike(vc, pose, s * 1.1f, 17.4f, 0.5f, -s * 8f, -30f, 8.5f, 1.5f, -s * 3.5f, -1, 0, 0, light);
        }
    }

    /** A tapered spike from a base point along +Y, built from short boxes that bend a little
     * at each step. rz and rx tilt the base; one branch may sprout at segment branchAt. */
    private static void spike(VertexConsumer vc, PoseStack pose, float x, float y, float z,
                              float rz, float rx, float len, float w0, float bend,
                              int branchAt, float branchRz, float branchLen, int light) {
        // The pose is pushed here and popped at the end, so the caller gets its transform back.
        // Everything in between moves the base point and then walks up the spike.
        pose.pushPose();
        pose.translate(x, y, z);
        pose.mulPose(Axis.ZP.rotationDegrees(rz));
        pose.mulPose(Axis.XP.rotationDegrees(rx));
        // The segment count is len / 1.5 rounded, but at least 3. For example, len 21 gives 14,
        // len 8.5 gives round(5.67) = 6 with seg ≈ 1.42, and len 3 still gives 3.
        int n = Math.max(3, Math.round(len / 1.5f));
        float seg = len / n;
        for (int i = 0; i < n; i++) {
            float k = (float) i / n;
            // The width steps linearly from w0 toward 0.35 as k = i / n goes from 0 to (n - 1) /
            // n, so the last segment stays a little wider than 0.35. Depth is always three
            // quarters of the width.
            float w = Mth.lerp(k, w0, 0.35f), d = w * 0.75f;
            // Each box reaches from -0.1 below its joint to 0.15 past the next one, so
            // neighbouring segments overlap and no gap opens where they bend.
            RelicDisplayRenderer.box(vc, pose, -w / 2, -0.1f, -d / 2, w / 2, seg + 0.15f, d / 2,
                WHITE, light);   // overlap kills joint gaps
            // Because i starts at 0, a branchAt of -1 never matches and gives no branch.
            if (i == branchAt) {
                // The branch starts halfway up the current segment at 0.8 of its width, with a
                // bend of -branchRz × 0.04 per segment: 62° gives -2.48°. It passes -1 as its own
                // branchAt, so branches never fork again.
                spike(vc, pose, 0f, seg * 0.5f, 0f, branchRz, 0f, branchLen, w * 0.8f,
                    -branchRz * 0.04f, -1, 0, 0, light);
            }
            // Moving up first and then turning makes each bend pivot at the joint, so bends add up
            // along the spike.
            pose.translate(0, seg, 0);
            pose.mulPose(Axis.ZP.rotationDegrees(bend));
        }
        pose.popPose();
    }

    /**
     * A morpho butterfly perched on a branch, its wings slowly opening and closing.
     */
    private static void morpho(PoseStack pose, MultiBufferSource buf, int light, float t) {
        // The branch is 42 px long, so it has 28 segments. It bends -0.4° per step, about -11° in
        // all, and sprouts a 9 px side twig at segment 14.
        VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(WOOD));
        spike(vc, pose, 1.5f, 0f, -1f, 6f, 0f, 42f, 2.6f, -0.4f, 14, -40f, 9f, light);   // the branch
        // The butterfly's anchor sits at y 41 px, just under the branch's 42 px length, and close
        // to its axis.
        float by = 41f, bz = 1.6f, bx = -2f;
        vc = buf.getBuffer(RenderType.entityCutoutNoCull(MORPHO_BODY));
        RelicDisplayRenderer.box(vc, pose, bx - 0.8f, by - 6f, bz - 0.8f, bx + 0.8f, by, bz + 0.8f, WHITE, light);   // abdomen
        RelicDisplayRenderer.box(vc, pose, bx - 1.1f, by, bz - 1.1f, bx + 1.1f, by + 4.5f, bz + 1.1f, WHITE, light); // thorax
        RelicDisplayRenderer.box(vc, pose, bx - 0.9f, by + 4.5f, bz - 0.7f, bx + 0.9f, by + 6f, bz + 1.2f, WHITE, light); // head
        for (int s = -1; s <= 1; s += 2) {
            // Antennae
            spike(vc, pose, bx + s * 0.5f, by + 5.8f, bz + 0.6f, -s * 22f, 12f, 6f, 0.45f,
                s * 2f, -1, 0f, 0f, light);
        }
        // Wings held mostly near closed, opening on each slow beat.
        float beat = 0.5f - 0.5f * Mth.cos(t * 0.06f);
        // beat runs from 0 to 1, and the slow factor from 0.6 to 1.0. The wing angle therefore
        // ranges from 8° when closed to 8 + 16 = 24° at a full beat, and to 17.6° at a full beat
        // during the slow factor's low phase.
        float fold = 8f + 16f * beat * (0.6f + 0.4f * Mth.sin(t * 0.011f));
        for (int s = -1; s <= 1; s += 2) {
            pose.pushPose();
            pose.translate(bx + s * 0.9f, by + 2.5f, bz);
            pose.mulPose(Axis.YP.rotationDegrees(s * fold));
            // The -1 X scale mirrors the left wing, so both wings share one set of quad
            // coordinates, and s × fold opens them symmetrically.
            pose.scale(s, 1, 1);
            vc = buf.getBuffer(RenderType.entityCutoutNoCull(MORPHO_WING));
            FxDraw.quadUv(vc, pose.last(), 0f, -13f, 20f, 11f, 0f, 0f, 1f, 1f, WHITE, light);
            // The underside quad sits 0.05 px behind the upper one, so the two textures don't
            // fight in one plane.
            pose.translate(0, 0, -0.05f);
            vc = buf.getBuffer(RenderType.entityCutoutNoCull(MORPHO_UNDER));
            FxDraw.quadUv(vc, pose.last(), 0f, -13f, 20f, 11f, 0f, 0f, 1f, 1f, WHITE, light);
            pose.popPose();
        }
    }

    // ---------------------------------------------------------------------------------
    // The Spotted Organism: a box-built creature hung from tubes, breathing slowly.
    // ---------------------------------------------------------------------------------

    private static void organism(PoseStack pose, MultiBufferSource buf, int light, float t) {
        // Breathing widens the body by up to 2.5% in x and z. bob raises and lowers everything by
        // up to 0.6 px.
        float b = 1f + 0.025f * Mth.sin(t * 0.045f);     // breathing
        float bob = 0.6f * Mth.sin(t * 0.03f);
        // Each row holds the tube's x, z and bottom y. Every tube runs up to a fixed 96 px (6
        // blocks), so only its lower end bobs with the body.
        float[][] tubes = {{-9, -3.5f, 56}, {-3, -4, 69}, {8.5f, -3, 60}, {18.5f, 1.5f, 40}};
        VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(TUBE));
        for (float[] tb : tubes) {
            RelicDisplayRenderer.box(vc, pose, tb[0] - 1.2f, tb[2] + bob, tb[1] - 1.2f,
                tb[0] + 1.2f, 96, tb[1] + 1.2f, WHITE, light);
        }
        // A short side pipe into the body.
        RelicDisplayRenderer.box(vc, pose, 13f, 39f + bob, 0.3f, 18.5f, 41.4f + bob, 2.7f, WHITE, light);
        // Brass collars along each tube.
        vc = buf.getBuffer(RenderType.entityCutoutNoCull(BRASS));
        for (float[] tb : tubes) {
            // Collars run every 11 px from 90 down, while they stay more than 4 px above the
            // tube's bottom. A tube ending at 56 gets collars at 90, 79 and 68. The collars don't
            // bob.
            for (float cy = 90; cy > tb[2] + 4; cy -= 11) {
                RelicDisplayRenderer.box(vc, pose, tb[0] - 1.6f, cy, tb[1] - 1.6f,
                    tb[0] + 1.6f, cy + 1.4f, tb[1] + 1.6f, WHITE, light);
            }
        }
        // Body: stacked slices of varying width.
        pose.pushPose();
        // Only the body is scaled for breathing. The tubes and collars drawn above keep their
        // size.
        pose.translate(0, bob, 0); pose.scale(b, 1, b);
        vc = buf.getBuffer(RenderType.entityCutoutNoCull(ALIEN_SKIN));
        // Twenty-four 3-px slices from 0 to 72. At y = 0 the half-width is 15.5, because the sine
        // terms are zero. At y = 69 (k ≈ 0.958), 15.5 - 2.40 + 0.39 - 7.58 gives about 5.9 before
        // the small ripple term, so the top narrows sharply.
        for (int y = 0; y < 72; y += 3) {
            float k = y / 72f;
            float wd = 15.5f - 2.5f * k + 3f * Mth.sin(k * Mth.PI) - 9f * k * k * k * k +
                1.2f * Mth.sin(y * 0.9f) * Mth.sin(y * 0.37f);
            // The half-depth follows the width but is capped at 6.2. For a 15.5 half-width, 15.5 ×
            // 0.48 = 7.44 is capped to 6.2.
            float thick = Math.min(6.2f, wd * 0.48f);
            // bulse moves each slice's centre up to 0.8 px sideways, so the stack isn't perfectly
            // straight.
            float bulse = 0.8f * Mth.sin(y * 0.21f);
            RelicDisplayRenderer.box(vc, pose, -wd + bulse, y, -thick, wd + bulse, y + 3f, thick, WHITE, light);
        }
        // A lump on each flank.
        RelicDisplayRenderer.box(vc, pose, -18f, 12f, -4f, -14f, 22f, 4f, WHITE, light);
        RelicDisplayRenderer.box(vc, pose, 14.5f, 26f, -4.5f, 18.5f, 33f, 3.5f, WHITE, light);
        // A round plate on one face.
        vc = buf.getBuffer(RenderType.entityCutoutNoCull(ALIEN_PLATE));
        float cy = 36f, rad = 10.5f;
        for (float dy = -rad; dy < rad; dy += 1.5f) {     // strips tracing a disc
            // Fourteen 1.5-px strips cover dy from -10.5 to 9. Each half-width is the disc's width
            // at the strip's centre: for the first strip, centre -9.75 gives sqrt(110.25 - 95.06)
            // ≈ 3.9.
            float hw = Mth.sqrt(Math.max(0, rad * rad - (dy + 0.75f) * (dy + 0.75f)));
            RelicDisplayRenderer.box(vc, pose, -hw, cy + dy, 5.6f, hw, cy + dy + 1.5f, 6.9f, WHITE, light);
        }
        // Hair tufts scattered over the top.
        vc = buf.getBuffer(RenderType.entityCutoutNoCull(ALIEN_HAIR));
        for (int i = 0; i < 14; i++) {
            // Stepping by about 137.5° per tuft spreads the 14 tufts around without lining them
            // up.
            float a = i * 2.39996f;                      // golden-angle scatter
            // (i × 5) % 9 gives radii from 2 to 10: i = 0 gives 2, i = 1 gives 7, i = 2 gives 3.
            // The z spread is capped at 5, so the scatter is narrower front to back than side to
            // side.
            float rr = 2f + ((i * 5) % 9);
            float hx = Mth.cos(a) * rr, hz = Mth.sin(a) * Math.min(rr, 5f);
            float hy = 66f + (i * 7) % 5;
            RelicDisplayRenderer.box(vc, pose, hx - 1.5f, hy, hz - 1.5f,
                hx + 1.5f, hy + 3f + (i % 3) * 2f, hz + 1.5f, WHITE, light);   // varied heights
        }
        // A row of hanging strands that sway.
        for (int i = 0; i < 9; i++) {
            // Nine strands start at x = -14 and are spaced 3.4 apart. Lengths are 8 + (i × 11) %
            // 13, so 8, 19, 17 and so on. Each hangs from 64 down to 60 - len at z -6.6..-5.6 and
            // sways with its own phase.
            float hx = -14f + i * 3.4f, len = 8f + (i * 11) % 13, sway = 0.8f * Mth.sin(t * 0.04f + i);
            RelicDisplayRenderer.box(vc, pose, hx - 0.5f + sway, 60f - len, -6.6f,
                hx + 0.5f + sway, 64, -5.6f, WHITE, light);
        }
        pose.popPose();
    }

    // ---------------------------------------------------------------------------------
    // Alien armour
    // ---------------------------------------------------------------------------------

    /** A Kree helmet on a stand, with a glowing visor. */
    private static void kreeHelmet(PoseStack pose, MultiBufferSource buf, int light, boolean shadow) {
        // Coordinates are in pixels. The stand is a 8×8 slab 1.5 high with a thin post to 3.5, and
        // the shell starts at 3.5.
        VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(STAND));
        RelicDisplayRenderer.box(vc, pose, -4f, 0, -4f, 4f, 1.5f, 4f, WHITE, light);
        RelicDisplayRenderer.box(vc, pose, -0.8f, 1.5f, -0.8f, 0.8f, 3.5f, 0.8f, WHITE, light);

        // Shell
        vc = buf.getBuffer(RenderType.entityCutoutNoCull(KREE));
        RelicDisplayRenderer.box(vc, pose, -4.5f, 4.5f, -4.5f, 4.5f, 10.5f, 4f, WHITE, light);
        RelicDisplayRenderer.box(vc, pose, -3.8f, 10.5f, -3.8f, 3.8f, 12, 3.4f, WHITE, light);
        RelicDisplayRenderer.box(vc, pose, -4.5f, 3.5f, -4.5f, 4.5f, 4.5f, 1f, WHITE, light);
        // The conditional bounds keep each cheek panel's min below its max. For s = 1 the panel
        // spans 2..4.7, and for s = -1 it spans -4.7..-2.
        for (int s = -1; s <= 1; s += 2) {   // cheek panels
            RelicDisplayRenderer.box(vc, pose, s > 0 ? 2f : -4.7f, 3f, 3.4f, s > 0 ? 4.7f : -2f, 7f, 4.6f, WHITE, light);
        }

        // Trim: crest, band and a bar over the visor.
        vc = buf.getBuffer(RenderType.entityCutoutNoCull(KREE_TRIM));
        RelicDisplayRenderer.box(vc, pose, -0.6f, 9f, -5f, 0.6f, 13.2f, 4.4f, WHITE, light);
        RelicDisplayRenderer.box(vc, pose, -4.7f, 4.3f, -4.7f, 4.7f, 5f, 4.2f, WHITE, light);
        RelicDisplayRenderer.box(vc, pose, -3.6f, 8.6f, 4f, 3.6f, 9.3f, 4.5f, WHITE, light);

        // Dark socket, then the visor: full-bright except in the shadow pass.
        vc = buf.getBuffer(RenderType.entityCutoutNoCull(SOCKET));
        RelicDisplayRenderer.box(vc, pose, -2f, 3.5f, 3.9f, 2f, 6.8f, 4.3f, WHITE, light);
        // In the shadow pass the visor goes through the ordinary cutout type with world light.
        // Otherwise it uses the eyes type at FULL_BRIGHT, as the giant's eyes do.
        vc = buf.getBuffer(shadow ? RenderType.entityCutoutNoCull(KREE_VISOR) : RenderType.eyes(KREE_VISOR));
        RelicDisplayRenderer.box(vc, pose, -3.4f, 7.2f, 4f, 3.4f, 8.6f, 4.4f, WHITE, shadow ? light : LightTexture.FULL_BRIGHT);
    }

    /** A Chitauri skull on a stand: bone vault and muzzle, teeth, dark sockets, metal plates
     * and a tube. */
    private static void chitauriSkull(PoseStack pose, MultiBufferSource buf, int light) {
        // The stand is an 8×8 slab with a 3×3 post to 4.5 px, where the skull's vault begins.
        VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(STAND));
        RelicDisplayRenderer.box(vc, pose, -4f, 0, -4f, 4f, 1.5f, 4f, WHITE, light);
        RelicDisplayRenderer.box(vc, pose, -1.5f, 1.5f, -1.5f, 1.5f, 4.5f, 1.5f, WHITE, light);

        vc = buf.getBuffer(RenderType.entityCutoutNoCull(BONE));
        RelicDisplayRenderer.box(vc, pose, -3.5f, 4.5f, -4.5f, 3.5f, 10, 3f, WHITE, light);    // vault
        RelicDisplayRenderer.box(vc, pose, -3f, 6.5f, -7f, 3f, 11, -4.5f, WHITE, light);       // back of the skull
        RelicDisplayRenderer.box(vc, pose, -2.6f, 3.8f, 3f, 2.6f, 7.5f, 6f, WHITE, light);     // muzzle
        RelicDisplayRenderer.box(vc, pose, -2.2f, 2.5f, 1f, 2.2f, 3.8f, 5.6f, WHITE, light);   // jaw
        RelicDisplayRenderer.box(vc, pose, -0.8f, 10, -6f, 0.8f, 11.6f, 2f, WHITE, light);     // crest
        // The conditional bounds give ridges at x 3.5..4.3 and -4.3..-3.5, keeping min below max
        // on both sides.
        for (int s = -1; s <= 1; s += 2) {   // side ridges
            RelicDisplayRenderer.box(vc, pose, s > 0 ? 3.5f : -4.3f, 5, -1f, s > 0 ? 4.3f : -3.5f, 6, 2.5f, WHITE, light);
        }
        // Four teeth, 0.6 px wide, starting at x -1.8, -0.6, 0.6 and 1.8, along the front of the
        // jaw.
        for (int i = 0; i < 4; i++) {   // teeth
            float x = -1.8f + i * 1.2f;
            RelicDisplayRenderer.box(vc, pose, x, 3.6f, 5.6f, x + 0.6f, 4.6f, 6.1f, WHITE, light);
        }

        // Eye sockets and the mouth slot.
        vc = buf.getBuffer(RenderType.entityCutoutNoCull(SOCKET));
        // The two eye sockets sit at x 0.8..3 and -3..-0.8, and are drawn with the dark socket
        // texture over the bone.
        for (int s = -1; s <= 1; s += 2) {
            RelicDisplayRenderer.box(vc, pose, s > 0 ? 0.8f : -3f, 6.8f, 2.6f, s > 0 ? 3f : -0.8f, 8.6f, 3.1f, WHITE, light);
        }
        RelicDisplayRenderer.box(vc, pose, -2.2f, 3.8f, 5.5f, 2.2f, 4.4f, 5.9f, WHITE, light);

        // Metal plates on the sides and top, and a tube down the back.
        vc = buf.getBuffer(RenderType.entityCutoutNoCull(PLATE));
        // The side plates follow the same mirrored min/max pattern. A top plate follows.
        for (int s = -1; s <= 1; s += 2) {
            RelicDisplayRenderer.box(vc, pose, s > 0 ? 3.4f : -3.9f, 6.2f, -3f, s > 0 ? 3.9f : -3.4f, 9.6f, 1.5f, WHITE, light);
        }
        RelicDisplayRenderer.box(vc, pose, -2.4f, 10, -3.5f, 2.4f, 10.6f, 1f, WHITE, light);
        // Two tube boxes run down the back of the skull behind the vault, at z around -7.8 to
        // -6.5.
        vc = buf.getBuffer(RenderType.entityCutoutNoCull(TUBE));
        RelicDisplayRenderer.box(vc, pose, 1.2f, 6.5f, -7.8f, 2.4f, 7.7f, -6.5f, WHITE, light);
        RelicDisplayRenderer.box(vc, pose, 1.2f, 3, -7.8f, 2.4f, 6.5f, -6.6f, WHITE, light);
    }

    // ---------------------------------------------------------------------------------
    // Wonders
    // ---------------------------------------------------------------------------------

    /**
     * A fungus in a corked glass jar, with glowing spores drifting up inside.
     */
    private static void sporeJar(PoseStack pose, MultiBufferSource buf, int light, float t, boolean shadow) {
        // Coordinates are in pixels. The stand is a thin 1 px slab, the jar body starts at 1 px,
        // and the cork overlaps the top of the neck between 11.5 and 12.
        VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(STAND));
        RelicDisplayRenderer.box(vc, pose, -4f, 0, -4f, 4f, 1f, 4f, WHITE, light);

        vc = buf.getBuffer(RenderType.entityCutoutNoCull(CORK));
        RelicDisplayRenderer.box(vc, pose, -2f, 11.5f, -2f, 2f, 13.5f, 2f, WHITE, light);

        // The fungus: a flat base with two small stalks and caps.
        vc = buf.getBuffer(RenderType.entityCutoutNoCull(FUNGUS));
        RelicDisplayRenderer.box(vc, pose, -2.8f, 1.2f, -2.8f, 2.8f, 2f, 2.8f, WHITE, light);   // base
        RelicDisplayRenderer.box(vc, pose, -1.6f, 2f, -0.8f, -0.8f, 4.2f, 0f, WHITE, light);    // stalk
        RelicDisplayRenderer.box(vc, pose, -2.4f, 4.2f, -1.6f, 0f, 5f, 0.8f, WHITE, light);     // cap
        RelicDisplayRenderer.box(vc, pose, 0.9f, 2f, 0.6f, 1.5f, 3.4f, 1.2f, WHITE, light);     // stalk
        RelicDisplayRenderer.box(vc, pose, 0.2f, 3.4f, -0.1f, 2.2f, 4f, 1.9f, WHITE, light);    // cap

        // Spores rise and fade, full-bright; skipped in the shadow pass.
        if (!shadow) {
            vc = buf.getBuffer(RenderType.eyes(SPORE));
            for (int i = 0; i < 9; i++) {
                // The double modulo keeps k in [0, 1) even when the sum is negative. For example,
                // -0.3 % 1 = -0.3, then adding 1 gives 0.7, and 0.7 % 1 = 0.7. Adding i × 0.618
                // spreads the nine spores across the cycle.
                float k = (((t * 0.006f + i * 0.618f) % 1f) + 1f) % 1f;
                float sx = 2.2f * Mth.sin(i * 2.1f + t * 0.02f), sz = 2.2f * Mth.cos(i * 1.7f + t * 0.017f);
                // Spores rise from 2.5 to 10.5 px, just under the jar's shoulder, then jump back
                // to the bottom as k wraps.
                float sy = 2.5f + k * 8f;
                // Each spore's half-size pulses between 0.1 and 0.6 px.
                float sz2 = 0.35f + 0.25f * Mth.sin(t * 0.1f + i);
                // The tint fades from 1 to 0.4 as k goes from 0 to 1, so spores dim as they rise.
                RelicDisplayRenderer.box(vc, pose, sx - sz2, sy - sz2, sz - sz2, sx + sz2, sy + sz2, sz + sz2,
                    new float[] {1f - k * 0.6f, 1f - k * 0.6f, 1f - k * 0.6f, 1f}, LightTexture.FULL_BRIGHT);
            }
        }

        // The glass body and neck are drawn through a translucent type, so the fungus and spores
        // inside show through.
        vc = buf.getBuffer(RenderType.entityTranslucent(GLASS));
        RelicDisplayRenderer.box(vc, pose, -3.5f, 1f, -3.5f, 3.5f, 10.5f, 3.5f, WHITE, light);  // body
        RelicDisplayRenderer.box(vc, pose, -2.5f, 10.5f, -2.5f, 2.5f, 12f, 2.5f, WHITE, light); // neck
    }

    // ---------------------------------------------------------------------------------
    // Model exhibits
    // ---------------------------------------------------------------------------------

    /** Rest pose of one part, captured at construction: animation is applied as offsets
     * from it. */
    private static final class Rest {
        /**
         * The part, plus the three angles and y offset it had when the Rest was built.
         */
        final ModelPart p;
        final float xRot, yRot, zRot, y;
        Rest(ModelPart p) {
            this.p = p; xRot = p.xRot; yRot = p.yRot; zRot = p.zRot; y = p.y;
        }
        /** Sets the rotation to the rest pose plus the given offsets. */
        void turn(float x, float yr, float z) {
            // Assigns the rest value plus the offset instead of adding to the current angle.
            // Calling it every frame therefore never builds up, and passing zeros puts the part
            // back at rest.
            p.xRot = xRot + x; p.yRot = yRot + yr; p.zRot = zRot + z;
        }
        /**
         * Sets the vertical offset the same way, as rest plus dy.
         */
        void lift(float dy) { p.y = y + dy; }
    }

    /**
     * Walks child names from root in order. For example, ("stem", "bloom", "fangs") reaches the
     * fangs under the bloom under the stem. A wrong name fails in getChild while the constructor
     * runs.
     */
    private static ModelPart part(ModelPart root, String... path) {
        ModelPart p = root;
        for (String s : path) p = p.getChild(s);
        return p;
    }

    /** Opaque grey ARGB of brightness k, used as a glow tint. */
    private static int grey(float k) {
        // Clamps to 0..255, then puts the value in all three colour bytes with full alpha. For
        // example, k = 0.8 gives 204, which is 0xFFCCCCCC. k above 1 stays pure white.
        int c = Mth.clamp((int) (k * 255f), 0, 255);
        return 0xff000000 | (c << 16) | (c << 8) | c;
    }

    /**
     * Draws a baked model placed with mobPose, plus an optional full-bright glow layer tinted
     * with glowColor (skipped in the shadow pass and in low-performance mode).
     */
    private static void exhibit(ModelPart model, ResourceLocation skin, ResourceLocation glow, int glowColor,
                                PoseStack pose, MultiBufferSource buf, int light,
                                float yaw, float scale, float xUnits, float zUnits, boolean shadow) {
        // Places the model with mobPose, then shifts it xUnits pixels along its own x, within the
        // scaled model space.
        mobPose(pose, yaw, scale, zUnits);
        pose.translate(xUnits * PX, 0, 0);
        VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(skin));
        model.render(pose, vc, light, OverlayTexture.NO_OVERLAY);
        // A null glow texture skips this layer, as do the shadow pass and LowPerf.on().
        if (glow != null && !shadow && !LowPerf.on()) {
            vc = buf.getBuffer(RenderType.eyes(glow));
            // The glow pass redraws the same posed model at FULL_BRIGHT, multiplied by glowColor.
            // A glowColor of -1 is 0xFFFFFFFF, which leaves the glow texture unchanged.
            model.render(pose, vc, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, glowColor);
        }
    }

    /**
     * Baked roots of the SpecimenModels layers, each shared by every specimen of its kind.
     */
    private final ModelPart goblinModel;
    private final ModelPart plumberModel;
    private final ModelPart demonSwordModel;
    private final ModelPart bookModel;
    private final ModelPart fingerModel;
    private final ModelPart arrowModel;
    private final ModelPart saberModel;
    private final ModelPart automatonModel;
    private final ModelPart rabbitModel;
    private final ModelPart flowerModel;
    private final ModelPart flowerFangs;
    /**
     * One part per entry in FLOWER_FACES, at the same index, filled by the constructor.
     */
    private final ModelPart[] flowerFaces = new ModelPart[FLOWER_FACES.length];

    /**
     * Rest snapshots of the animated parts. Each drawing method calls turn or lift on these every
     * frame.
     */
    private final Rest goblinHead, goblinArm, plumberHead, plumberArm,
        fingerMiddle, fingerTip, autoHead, autoJaw, autoArmL, autoArmR,
        rabbitHead, flowerStem, flowerBloom;

    // Receives the twitch slot from SpecimenEntity.twitch.
    private final int[] slotOut = new int[1];

    /**
     * The goblin is drawn through exhibit() at full scale, 2 px forward, with no glow layer.
     */
    private void goblin(PoseStack pose, MultiBufferSource buf, int light, float yaw, float t, boolean shadow) {
        // A slow look around and a small arm motion.
        float look = Mth.clamp(Mth.sin(t * 0.011f) * 2f, -1f, 1f);
        // look is 2 × sin clamped to ±1, so the head turns up to 0.35 rad, holds at each side for
        // a while, and then swings across. A small independent nod is added.
        goblinHead.turn(0.06f * Mth.sin(t * 0.037f), 0.35f * look, 0f);
        goblinArm.turn(0.06f * Mth.sin(t * 0.09f), 0, 0);
        exhibit(goblinModel, GOBLIN, null, -1, pose, buf, light, yaw, 1f, 0, 2f, shadow);
    }

    private void plumber(PoseStack pose, MultiBufferSource buf, int light, float yaw, float t, boolean shadow) {
        // The same breathing value drives the head's nod and the arm, so they rise and fall
        // together. The head's slow turn is limited to 0.12 rad.
        float breathe = Mth.sin(t * 0.03f);
        plumberHead.turn(0.03f * breathe, 0.12f * Mth.sin(t * 0.008f), 0f);
        plumberArm.turn(0.03f * breathe, 0, 0);
        exhibit(plumberModel, PLUMBER, null, -1, pose, buf, light, yaw, 0.88f, 0f, 1f, shadow);
    }

    private void finger(SpecimenEntity e, PoseStack pose, MultiBufferSource buf, int light,
                        float yaw, float clock, boolean shadow) {
        // The twitch seed is id × 31 + 5, which is different from the animatronic's plain id, so
        // the two don't twitch in step. Scaling clock by 0.35 slows the twitch timing. Under
        // LowPerf.on(), j is 0 and the finger rests.
        float j = LowPerf.on() ? 0f : SpecimenEntity.twitch(e.getId() * 31 + 5, clock * 0.35f, slotOut);
        // The finger twitches now and then.
        fingerMiddle.turn(0, 0.12f * j, 0);
        // The tip turns 0.3 j about y and curls -0.08 j about z, on top of the middle joint's 0.12
        // j. The two add up, because the tip is a child of the middle joint.
        fingerTip.turn(0, 0.3f * j, -0.08f * j);
        exhibit(fingerModel, FINGER, FINGER_GLOW, grey(0.8f), pose, buf, light, yaw, 1.55f, 0f, 0f, shadow);
    }

    private void animatronic(SpecimenEntity e, PoseStack pose, MultiBufferSource buf, int light,
                             float yaw, float clock, boolean shadow) {
        // calm turns off both the twitch and the blinking eyes.
        boolean calm = LowPerf.on();
        // One twitch clock decides how hard the machine jerks and which parts move.
        float j = calm ? 0f : SpecimenEntity.twitch(e.getId(), clock, slotOut);
        // With no twitch, k = -1 and every condition below fails, so all parts return to rest. k =
        // 0 moves the head, 1 both arms, 2 the head and left arm, and 3 the head and jaw.
        int k = j > 0 ? SpecimenEntity.twitchKind(e.getId(), slotOut[0]) : -1;
        // The jitter factor runs between 0.3 and 1.0, so a twitch judders as it plays.
        j *= 0.65f + 0.35f * Mth.sin(clock * 3.1f);   // jitter
        // The low bit of the slot picks the head's turn direction: even slots turn one way and odd
        // slots the other. When calm is set, slotOut isn't refreshed, but j is then 0, so the
        // head's turn is zero anyway.
        float flip = (slotOut[0] & 1) == 0 ? 1f : -1f;
        boolean nod = k == 0 || k == 2 || k == 3;
        autoHead.turn(nod ? -0.4f * j : 0, nod ? 0.5f * j * flip : 0, nod ? -0.35f * j : 0);
        autoArmL.turn(k == 1 || k == 2 ? -1.2f * j : 0, 0, k == 1 || k == 2 ? -0.4f * j : 0);
        autoArmR.turn(k == 1 ? -0.3f * j : 0, 0, 0);
        autoJaw.turn(k == 3 ? 0.45f * j : 0, 0, 0);
        // The glow texture is passed only while eyesLit reports lit eyes for the whole-tick clock,
        // and a null texture skips the glow pass in exhibit().
        boolean blink = !calm && SpecimenEntity.eyesLit(e.getId(), (int) clock);
        exhibit(automatonModel, ANIMATRONIC, blink ? ANIMATRONIC_GLOW : null, -1, pose, buf, light,
            yaw, 1f, 0f, 3f, shadow);
    }

    private void rabbit(PoseStack pose, MultiBufferSource buf, int light, float yaw, float t, boolean shadow) {
        // Only the head moves, rocking about z by up to 0.04 rad.
        rabbitHead.turn(0, 0, 0.04f * Mth.sin(t * 0.02f));  // slow head wobble
        exhibit(rabbitModel, RABBIT, null, -1, pose, buf, light, yaw, 1.2f, 0f, 1.2f, shadow);
    }

    /**
     * These names must match the face children under the bloom in the flower model. Their order
     * matches FLOWER_ODDS.
     */
    private static final String[] FLOWER_FACES = {"face_calm", "face_sly", "face_wide", "face_fanged"};
    /**
     * The percentage weights add up to 100, which matches roll's 0..99 range. If the total were
     * smaller, rolls at or above it would leave face at 0.
     */
    private static final int[] FLOWER_ODDS = {40, 25, 20, 15};

    private void flower(SpecimenEntity e, PoseStack pose, MultiBufferSource buf, int light,
                        float yaw, float t, float clock, boolean shadow) {
        // The stem sways and bobs; the bloom counter-sways.
        float bob = Mth.sin(t * 0.16f);
        flowerStem.turn(0, 0, 0.17f * bob);
        // The lift is largest, -0.9 in model y, when the stem is upright (bob = 0), and drops to
        // zero at each sway extreme. It peaks twice per sway cycle.
        flowerStem.lift(-0.9f * Mth.abs(Mth.cos(t * 0.16f)));
        flowerBloom.turn(0, 0, -0.08f * bob);
        // A new face every 45 ticks, picked per specimen with the weights in FLOWER_ODDS.
        int slot = Mth.floor(clock / 45f);
        // The mixed hash is shifted right by 8 and reduced with floorMod, so roll always lands in
        // 0..99, even for a negative hash.
        int roll = Math.floorMod(SpecimenEntity.mix(e.getId() + 4243, slot) >>> 8, 100);
        int face = 0, acc = 0;
        // The weights are added up until roll falls below the running total. For roll 70: 40 and
        // then 65 are not above it, but 85 is, so face 2 is chosen.
        for (int i = 0; i < FLOWER_ODDS.length; i++) { acc += FLOWER_ODDS[i]; if (roll < acc) { face = i; break; } }
        if (LowPerf.on()) face = 0;   // calm face only in low-performance mode
        // Visibility is set for all faces each frame, because the parts are shared, and a face
        // left visible by another specimen would otherwise show too.
        for (int i = 0; i < flowerFaces.length; i++) flowerFaces[i].visible = i == face;
        flowerFangs.visible = face == 3;
        exhibit(flowerModel, FLOWER, FLOWER_GLOW, -1, pose, buf, light, yaw, 0.85f, 0f, 0f, shadow);
    }

    /** A plated soldier with a cloak and a sword at the belt; only breathing moves him. */
    private void soldier(PoseStack pose, MultiBufferSource buf, int light, float yaw, float t) {
        // The soldier is drawn at 0.86 scale. The angles below are assigned absolutely each frame.
        mobPose(pose, yaw, 0.86f, 0f);   // a little under human scale
        float breathe = Mth.sin(t * 0.03f);
        // Each angle swings around its authored value in soldierLayer: head 0.05, arm_l -0.1,
        // cloak 0.1. That keeps the breathing centred on the rest pose.
        soldier.getChild("head").xRot = 0.05f + 0.01f * breathe;
        soldier.getChild("arm_l").zRot = -0.1f - 0.01f * breathe;
        soldier.getChild("body").getChild("cloak").xRot = 0.1f + 0.015f * breathe;
        VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(SOLDIER));
        soldier.render(pose, vc, light, OverlayTexture.NO_OVERLAY);
    }

    static LayerDefinition soldierLayer() {
        // soldier() reads head, arm_l and the cloak under body by name. Texture offsets must fit
        // the 128×64 size passed at the end.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        // Head with a helmet, crest, cheek guards and neck guard.
        PartDefinition head = r.addOrReplaceChild("head", CubeListBuilder.create()
            .texOffs(0, 0).addBox(-4f, -8f, -4f, 8f, 8f, 8f), PartPose.offsetAndRotation(0, 0, 0, 0.05f, 0, 0));
        head.addOrReplaceChild("helm", CubeListBuilder.create()
            .texOffs(32, 0).addBox(-4.5f, -8.7f, -4.5f, 9f, 4f, 9f), PartPose.ZERO);
        head.addOrReplaceChild("crest", CubeListBuilder.create()
            .texOffs(68, 0).addBox(-0.5f, -12.4f, -5.2f, 1f, 4f, 10f), PartPose.ZERO);
        // The loop builds a cheek at x 4..5 named cheek_l, mirrored, and one at -5..-4 named
        // cheek_r.
        for (int s = -1; s <= 1; s += 2) {   // cheek guards, mirrored
            head.addOrReplaceChild(s > 0 ? "cheek_l" : "cheek_r",
                CubeListBuilder.create().texOffs(92, 0).mirror(s > 0).addBox(s > 0 ? 4f : -5f, -4.7f, -4.3f, 1f, 3f, 4f), PartPose.ZERO);
        }
        head.addOrReplaceChild("neck_guard", CubeListBuilder.create()
            .texOffs(102, 0).addBox(-4.5f, -4.7f, 3.6f, 9f, 3f, 1f), PartPose.ZERO);
        // Torso with breastplate, tassets, collar, cloak and a sword at the belt.
        PartDefinition body = r.addOrReplaceChild("body", CubeListBuilder.create()
            .texOffs(0, 16).addBox(-4f, 0, -2f, 8f, 12f, 4f), PartPose.ZERO);
        // The CubeDeformation inflates the plate box by 0.4 on every side, so it covers the body
        // box it duplicates.
        body.addOrReplaceChild("plate", CubeListBuilder.create()
            .texOffs(24, 16).addBox(-4f, 0, -2f, 8f, 8f, 4f, new CubeDeformation(0.4f)), PartPose.ZERO);
        body.addOrReplaceChild("tassets", CubeListBuilder.create()
            .texOffs(48, 16).addBox(-4.5f, 9f, -2.5f, 9f, 4f, 5f), PartPose.ZERO);
        body.addOrReplaceChild("collar", CubeListBuilder.create()
            .texOffs(76, 16).addBox(-3.5f, -1f, -2.5f, 7f, 2f, 5f), PartPose.ZERO);
        body.addOrReplaceChild("cloak", CubeListBuilder.create()
            .texOffs(76, 32).addBox(-6f, 0, 0f, 12f, 18f, 1f),
            PartPose.offsetAndRotation(0, 0.5f, 2.6f, 0.1f, 0, 0));
        // The sword hangs from the right side of the belt, tilted 0.42 rad. The grip and guard are
        // its children and tilt with it.
        PartDefinition sword = body.addOrReplaceChild("sword", CubeListBuilder.create()
            .texOffs(104, 32).addBox(-1f, 0, -1f, 2f, 11f, 2f),
            PartPose.offsetAndRotation(5.6f, 11, -1.2f, 0.42f, 0, -0.08f));
        sword.addOrReplaceChild("grip", CubeListBuilder.create()
            .texOffs(112, 32).addBox(-0.5f, -3f, -0.5f, 1f, 3f, 1f), PartPose.ZERO);
        sword.addOrReplaceChild("guard", CubeListBuilder.create()
            .texOffs(116, 32).addBox(-2f, -0.5f, -0.5f, 4f, 1f, 1f), PartPose.ZERO);
        // Each leg has a plain box plus a slightly inflated 2-px band, a knee guard drawn over the
        // leg at 7..9.
        r.addOrReplaceChild("leg_r", CubeListBuilder.create()
            .texOffs(0, 32).addBox(-2f, 0, -2f, 4f, 12f, 4f)
            .texOffs(60, 32).addBox(-2f, 7f, -2f, 4f, 2f, 4f, new CubeDeformation(0.3f)), PartPose.offset(-1.9f, 12, 0));
        r.addOrReplaceChild("leg_l", CubeListBuilder.create()
            .texOffs(0, 32).mirror().addBox(-2f, 0, -2f, 4f, 12f, 4f)
            .texOffs(60, 32).addBox(-2f, 7f, -2f, 4f, 2f, 4f, new CubeDeformation(0.3f)), PartPose.offset(1.9f, 12, 0));
        // Left arm hangs at rest.
        PartDefinition armL = r.addOrReplaceChild("arm_l", CubeListBuilder.create()
            .texOffs(16, 32).mirror().addBox(-1f, -2f, -2f, 4f, 12f, 4f)
            .texOffs(0, 48).addBox(-1f, 6f, -2f, 4f, 4f, 4f, new CubeDeformation(0.3f)),
            PartPose.offsetAndRotation(5, 2, 0, -0.12f, 0, -0.1f));
        // The left pauldron is a child of arm_l, so the breathing zRot set in soldier() also
        // carries it.
        armL.addOrReplaceChild("pauldron", CubeListBuilder.create()
            .texOffs(100, 16).mirror().addBox(-1.5f, -2.6f, -2.5f, 5f, 3f, 5f)
            .texOffs(100, 24).addBox(-1.5f, -0.2f, -2.5f, 5f, 2f, 5f, new CubeDeformation(0.15f)),
            PartPose.offsetAndRotation(0, 0, 0, 0, 0, -0.12f));
        // Right arm raised, with a bent forearm.
        PartDefinition armR = r.addOrReplaceChild("arm_r", CubeListBuilder.create()
            .texOffs(32, 32).addBox(-3f, -2f, -2f, 4f, 6f, 4f),
            PartPose.offsetAndRotation(-5, 2, 0, -0.722f, -0.932f, 2.726f));
        // The right pauldron and forearm are children of the raised right arm. The forearm's own
        // rotation bends it at the elbow.
        armR.addOrReplaceChild("pauldron", CubeListBuilder.create()
            .texOffs(100, 16).addBox(-3.5f, -2.6f, -2.5f, 5f, 3f, 5f)
            .texOffs(100, 24).addBox(-3.5f, -0.2f, -2.5f, 5f, 2f, 5f, new CubeDeformation(0.15f)), PartPose.ZERO);
        armR.addOrReplaceChild("forearm", CubeListBuilder.create()
            .texOffs(48, 32).addBox(-1.5f, -0.5f, -1.5f, 3f, 7f, 3f)
            .texOffs(16, 48).addBox(-1.5f, 0.5f, -1.5f, 3f, 3f, 3f, new CubeDeformation(0.25f)),
            PartPose.offsetAndRotation(-1, 4, 0, 0.91f, 0.046f, 1.392f));
        // The soldier's layer uses a 128×64 texture.
        return LayerDefinition.create(mesh, 128, 64);
    }

    // ---------------------------------------------------------------------------------
    // The label: when someone is actually looking at the exhibit.
    // ---------------------------------------------------------------------------------

    /** Crosshair on the specimen, or close enough to touch it. */
    private static boolean looking(SpecimenEntity e, float pt) {
        // The label shows only when a camera entity exists and renderNames() allows names.
        Minecraft mc = Minecraft.getInstance();
        Entity cam = mc.getCameraEntity();
        if (cam == null || !Minecraft.renderNames()) return false;
        Vec3 eye = cam.getEyePosition(pt);
        // The aim point is the middle of the bounding box, but never more than 2 blocks above the
        // specimen's feet, so tall exhibits are aimed at low down.
        Vec3 mid = e.getPosition(pt).add(0, Math.min(e.getBbHeight() * 0.5, 2), 0);
        Vec3 to = mid.subtract(eye);
        double d = to.length();
        // Specimens well above eye level may be looked at from farther away.
        double reach = 6 + Mth.clamp(mid.y - eye.y - 2, 0, 8);
        // The reach is 6 blocks, plus how far the aim point is more than 2 blocks above the eye,
        // capped at 8 extra. An aim point 5 blocks above the eye gives 6 + 3 = 9 blocks, and the
        // most is 14.
        if (d > reach) return false;
        if (d < 1.5D) return true;
        // A dot product above 0.93 means the aim point lies within about 21.6° of the view
        // direction. Closer than 1.5 blocks, the label shows regardless of direction.
        return cam.getViewVector(pt).dot(to.scale(1 / d)) > 0.93D;
    }

    private void label(SpecimenEntity e, SpecimenEntity.Kind kind, PoseStack pose, MultiBufferSource buf) {
        // The pose here is the entity origin, because render popped its own transforms before
        // calling this.
        Font font = getFont();
        pose.pushPose();
        // Hang the label at the museum's plate position if there is one; otherwise above the specimen.
        double[] spot = KnowhereMuseum.plateSpot(e.getX(), e.getY(), e.getZ());
        // Without a plate spot, the label floats 0.55 blocks above the kind's height.
        if (spot == null) {
            pose.translate(0, kind.height + 0.55F, 0);
        } else {
            // plateSpot's first three values are the label position. Its fourth and fifth are
            // treated as a direction, and both being zero means there is none.
            double tx = spot[0], tz = spot[2];
            if (spot[3] == 0 && spot[4] == 0) {   // no plate direction: push out toward the camera
                Vec3 cam = entityRenderDispatcher.camera.getPosition();
                double vx = cam.x - tx, vz = cam.z - tz;
                double len = Math.sqrt(vx * vx + vz * vz);
                // The guard skips the push when the camera is almost straight above the spot,
                // where the horizontal direction can't be normalised.
                if (len > 1e-3) {
                    vx /= len; vz /= len;
                    // Far enough along the view direction to clear the 1.5-block half-width.
                    double out = 1.5 / Math.max(Math.abs(vx), Math.abs(vz)) + 0.15;
                    // The point moves out until the larger axis clears 1.5 blocks, plus 0.15.
                    // Looking along x gives 1.5 / 1 + 0.15 = 1.65. A diagonal view gives 1.5 /
                    // 0.707 + 0.15 ≈ 2.27, so the label lands just outside a 3-block square around
                    // the spot, on the camera's side.
                    tx += vx * out; tz += vz * out;
                }
            }
            // The spot is in world coordinates, while the pose starts at the entity, so the
            // translation is the difference between them.
            pose.translate(tx - e.getX(), spot[1] - e.getY(), tz - e.getZ());
        }
        // Turning by the camera orientation makes the text always face the viewer.
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        // At a scale of 0.025, one font pixel is 0.025 blocks. The negative Y flips the font's
        // downward Y so text reads upright.
        pose.scale(0.025F, -0.025F, 0.025F);
        line(font, kind.displayName(), 0, pose, buf, LightTexture.FULL_BRIGHT);
        // The lore line is 0.6 times the size of the name. Its y of 17 is in that smaller scale,
        // so it sits 10.2 name-scale units lower, just below the 9-unit name line.
        pose.scale(0.6F, 0.6F, 0.6F);
        // copy() means the grey italic styling applies to a new component instead of to the one
        // kind.lore() returns.
        line(font, kind.lore().copy().withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), 17, pose, buf, LightTexture.FULL_BRIGHT);
        pose.popPose();
    }

    /** Nameplate-style text: a see-through pass with a backdrop, then the normal pass. */
    private static void line(Font font, Component text, float y, PoseStack pose, MultiBufferSource buf, int light) {
        // The text is centred by starting at minus half its width.
        Matrix4f m = pose.last().pose();
        float x = -font.width(text) / 2f;
        // The backdrop alpha comes from the background opacity setting, defaulting to 0.25. The
        // default gives 63, shifted into the top byte.
        int bg = (int) (Minecraft.getInstance().options.getBackgroundOpacity(0.25f) * 255) << 24;
        // Two passes, as vanilla nameplates do. A faint see-through pass with the backdrop stays
        // visible behind blocks, then a fully opaque normal pass draws on top where nothing hides
        // it.
        font.drawInBatch(text, x, y, 0x20FFFFFF, false, m, buf, Font.DisplayMode.SEE_THROUGH, bg, light);
        font.drawInBatch(text, x, y, 0xFFFFFFFF, false, m, buf, Font.DisplayMode.NORMAL, 0, light);
    }

    /**
     * Each drawing path binds its own textures. This value is only what the base renderer asks
     * for.
     */
    @Override
    public ResourceLocation getTextureLocation(SpecimenEntity entity) {
        return STAND;   // every piece selects its own texture
    }
}
