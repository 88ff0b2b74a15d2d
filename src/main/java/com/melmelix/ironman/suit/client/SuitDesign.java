package com.melmelix.ironman.suit.client;

import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.ironman.design.MaskStyle;
import com.melmelix.ironman.fab.client.SuitBreakClient;
import com.melmelix.ironman.suit.CoreShape;
import com.melmelix.ironman.suitfx.mask.client.FaceplateClient;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/**
 * One suit's visual identity: its textures, model parameters, core shape and mask style, with the armor
 * models baked lazily from them.
 */
public final class SuitDesign {

    public final ResourceLocation outerTexture;
    public final ResourceLocation innerTexture;
    public final SuitParams params;
    public final CoreShape coreShape;
    /** the mask layout of the faceplate; never null, falls back to the default style. */
    public final MaskStyle maskStyle;
    /**
     * Lazy model caches -- {@link #outer()} / {@link #inner()} bake from {@code params}.
     */
    private HumanoidModel<LivingEntity> outer;
    private HumanoidModel<LivingEntity> inner;
    /** the face cells painted solid, read off the outer texture once */
    private boolean[][] faceMask;

    public SuitDesign(ResourceLocation outerTexture, ResourceLocation innerTexture, SuitParams params) {
        this(outerTexture, innerTexture, params, CoreShape.CIRCLE);
    }

    public SuitDesign(ResourceLocation outerTexture, ResourceLocation innerTexture, SuitParams params,
                      CoreShape coreShape) {
        this(outerTexture, innerTexture, params, coreShape, MaskStyle.DEFAULT);
    }

    public SuitDesign(ResourceLocation outerTexture, ResourceLocation innerTexture, SuitParams params,
                      CoreShape coreShape, MaskStyle maskStyle) {
        this.outerTexture = outerTexture;
        this.innerTexture = innerTexture;
        this.params = params;
        this.coreShape = coreShape;
        this.maskStyle = maskStyle == null ? MaskStyle.DEFAULT : maskStyle;
    }

    /** whether the face is baked as a segmented faceplate: the mask style asks for it and the suit has a face part. */
    public boolean segmented() {
        return maskStyle.segmented() && params.has(SuitBaseModel.Part.FACE);
    }

    /** clearance of the faceplate piece from the surface -- a suit's own face layer, else the default. */
    public float faceInflation() {
        return params.has(SuitBaseModel.Part.FACE) ? params.inflation(SuitBaseModel.Part.FACE) : 0.05F;
    }

    public HumanoidModel<LivingEntity> outer() {
        if (outer == null) outer = bakeOuter();
        return outer;
    }

    public HumanoidModel<LivingEntity> inner() {
        if (inner == null) inner = bakeInner();
        return inner;
    }

    public HumanoidModel<LivingEntity> bakeOuter() {
        return SuitBaseModel.bake(params, SuitBaseModel.Layer.OUTER, segmented(), faceMask());
    }

    /**
     * The face cells painted solid in the outer texture, read once. When the texture cannot be read, the
     * mask style's layout is used instead: every cell it does not clear is solid.
     */
    public boolean[][] faceMask() {
        if (faceMask == null) {
            faceMask = readFaceMask(outerTexture);
            if (faceMask == null) {
                // Fallback grid of 7 rows by 8 columns, indexed [row][column], built from the mask
                // style. A cell is solid unless the style clears it.
                faceMask = new boolean[7][8];
                for (int j = 0; j < faceMask.length; j++)
                    for (int i = 0; i < faceMask[j].length; i++) faceMask[j][i] = !maskStyle.clear(i, j);
            }
        }
        return faceMask;
    }

    /** the face box's solid cells in {@code texture}, sampled at the texture's scale over 128 px; null if it cannot be read. */
    private static boolean[][] readFaceMask(ResourceLocation texture) {
        SuitBaseModel.Part face = SuitBaseModel.Part.FACE;
        // The face box's front face starts one depth past the box's UV origin on both axes, as in
        // the usual box UV layout.
        int x0 = face.u + face.d, y0 = face.v + face.d;
        try {
            Minecraft mc = Minecraft.getInstance();
            NativeImage img = null;
            // Marks whether the image was read from the resource here and so must be closed. A
            // live DynamicTexture's pixels belong to that texture.
            boolean own = false;
            if (mc.getTextureManager().getTexture(texture, null) instanceof DynamicTexture dyn)
                img = dyn.getPixels();
            if (img == null) {
                Optional<Resource> res = mc.getResourceManager().getResource(texture);
                if (res.isEmpty()) return null;
                try (InputStream in = res.get().open()) { img = NativeImage.read(in); own = true; }
            }
            try {
                // Texture coordinates are laid out for a 128 px wide sheet. A 256 px sheet gives
                // scale 2, and anything under 256 px wide gives 1.
                int scale = Math.max(1, img.getWidth() / 128);
                boolean[][] mask = new boolean[face.h][face.w];
                for (int j = 0; j < face.h; j++)
                    for (int i = 0; i < face.w; i++) {
                        // Samples the centre of each scaled cell. At scale 2, cell (i, j) is read
                        // at ((x0+i)*2+1, (y0+j)*2+1).
                        int px = (x0 + i) * scale + scale / 2, py = (y0 + j) * scale + scale / 2;
                        // Cells that fall outside the image count as clear. A cell is solid when
                        // its alpha is at least 128 out of 255.
                        mask[j][i] = px < img.getWidth() && py < img.getHeight()
                                && (img.getPixelRGBA(px, py) >>> 24) >= 128;
                    }
                return mask;
            } finally {
                // only close an image read here, never the live texture's pixels
                if (own) img.close();
            }
        } catch (IOException | RuntimeException e) {
            // Any read or decode failure returns null, so faceMask() falls back to the mask
            // style's layout.
            return null;
        }
    }

    private ResourceLocation coreGlow;
    private boolean coreGlowLooked;

    /**
     * The optional core glow texture beside the outer layer: {@code <name>_core_glow.png} next to
     * {@code <name>_layer_1.png}. Looked up once; null when the outer texture is not a {@code _layer_1}
     * texture or no glow texture exists.
     */
    public ResourceLocation coreGlowTexture() {
        if (!coreGlowLooked) {
            // Set before the lookup, so a failed or missing lookup is not repeated and null is
            // cached.
            coreGlowLooked = true;
            var path = outerTexture.getPath();
            if (path.endsWith("_layer_1.png")) {
                // Keeps the namespace and swaps the suffix, e.g. "textures/x_layer_1.png" becomes
                // "textures/x_core_glow.png".
                var rl = outerTexture.withPath(
                        path.substring(0, path.length() - "_layer_1.png".length()) + "_core_glow.png");
                try {
                    if (Minecraft.getInstance().getResourceManager().getResource(rl).isPresent()) coreGlow = rl;
                } catch (RuntimeException e) {
                    coreGlow = null;
                }
            }
        }
        return coreGlow;
    }

    public HumanoidModel<LivingEntity> bakeInner() {
        return SuitBaseModel.bake(params, SuitBaseModel.Layer.INNER);
    }

    /** reset one model to a plain adult biped: default poses, every part visible and drawn, no arm poses. */
    public static void adult(HumanoidModel<?> model) {
        model.young = false;
        model.riding = false;
        model.crouching = false;
        model.attackTime = 0.0F;
        model.swimAmount = 0.0F;
        model.leftArmPose = HumanoidModel.ArmPose.EMPTY;
        model.rightArmPose = HumanoidModel.ArmPose.EMPTY;
        for (var part : new ModelPart[]{model.head, model.hat, model.body,
                model.rightArm, model.leftArm, model.rightLeg, model.leftLeg}) {
            part.resetPose();
            // Every descendant is made visible and drawn again, undoing hides left by earlier
            // renders of this shared model.
            part.getAllParts().forEach(c -> { c.visible = true; c.skipDraw = false; });
        }
        // The hat layer follows the head's reset pose.
        model.hat.copyFrom(model.head);
    }

    /**
     * @param slot the slot being drawn
     * @return the model for that slot: leggings draw the inner model, every other piece the outer
     */
    public HumanoidModel<LivingEntity> armorModel(EquipmentSlot slot) {
        // Leggings use the inner model, as vanilla armor uses its inner layer for the legs slot.
        return slot == EquipmentSlot.LEGS ? inner() : outer();
    }

    /**
     * @param entity the wearer, whose faceplate opening poses the head of every non-leggings model
     */
    public HumanoidModel<LivingEntity> armorModel(EquipmentSlot slot, LivingEntity entity) {
        HumanoidModel<LivingEntity> model = armorModel(slot);
        // Posing changes the cached shared head, so each draw must pose it again for its own
        // wearer.
        if (slot != EquipmentSlot.LEGS) FaceplatePose.pose(model.head, FaceplateClient.amount(entity),
                params.head(), faceInflation());
        return model;
    }

    /**
     * Client item extensions that draw worn pieces with {@link #armorModel(EquipmentSlot, LivingEntity)}
     * and tint the armor layers by the stack's damage state.
     */
    public IClientItemExtensions clientExtensions() {
        return new IClientItemExtensions() {
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
                return armorModel(slot, entity);
            }
            public int getArmorLayerTintColor(ItemStack stack, LivingEntity entity, ArmorMaterial.Layer layer, int layerIdx, int fallbackColor) {
                return SuitBreakClient.armourTint(stack);
            }
        };
    }

    /** Y the chest core sits at. */
    public float socketY() {
        return 4.0F;
    }

    /**
     * The breastplate's front face, read off {@code params} so the core sits on the plate whatever its
     * inflation.
     */
    public float plateFront() {
        return params.plateFront();
    }

    /**
     * The core cube on the chest, drawn through {@link Mark1CoreLayer} at this suit's socket, plate depth and
     * core shape.
     */
    public void drawCore(PoseStack pose, MultiBufferSource buffer, int light, float age, boolean powered) {
        Mark1CoreLayer.drawCore(pose, buffer, light, age, powered, socketY(), plateFront(), coreShape);
    }

    /**
     * The core as the worn chest shows it. Without a {@link #coreGlowTexture glow texture} the core cube is
     * drawn in {@code playerBody}'s pose. With one, the outer model's body is drawn with the glow texture,
     * posed like {@code playerBody}, while powered and outside the shadow pass; otherwise nothing is drawn.
     *
     * @param playerBody the body already posed for this player
     */
    public void drawWornCore(PoseStack pose, MultiBufferSource buffer, int light, float age, boolean powered,
                             ModelPart playerBody) {
        ResourceLocation glow = coreGlowTexture();
        if (glow == null) {
            pose.pushPose();
            playerBody.translateAndRotate(pose);
            drawCore(pose, buffer, light, age, powered);
            pose.popPose();
            return;
        }
        if (powered && !ShaderCompat.shadowPass()) {
            // steady light in low-performance mode, a slow pulse otherwise
            float pulse = LowPerf.on() ? 1.0F : 0.85F + 0.15F * Mth.sin(age * 0.2F);
            boolean shader = ShaderCompat.shaderPackOn();
            float[] tint = ReactorColours.tint();
            // with a shader pack the pulse drives alpha; without one it dims the colour
            float lift = shader ? 1.0F : 0.55F * pulse;
            int argb = FastColor.ARGB32.color(shader ? (int) (255 * pulse) : 255,
                    (int) (255 * tint[0] * lift), (int) (255 * tint[1] * lift), (int) (255 * tint[2] * lift));
            HumanoidModel<LivingEntity> model = outer();
            ModelPart body = model.body;
            // borrow the cached body part, then restore its pose, scale and visibility
            PartPose was = body.storePose();
            boolean vis = body.visible, skip = body.skipDraw;
            float xs = body.xScale, ys = body.yScale, zs = body.zScale;
            // Takes the player's current body pose so the glow lines up with the worn chest.
            body.copyFrom(playerBody);
            body.visible = true;
            body.skipDraw = false;
            body.render(pose,
                    buffer.getBuffer(shader ? RenderType.entityTranslucentEmissive(glow)
                            : RenderType.eyes(glow)),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, argb);
            // Restore runs in the reverse order of the save, and scale and visibility are restored
            // separately from the stored pose.
            body.loadPose(was);
            body.xScale = xs;
            body.yScale = ys;
            body.zScale = zs;
            body.visible = vis;
            body.skipDraw = skip;
        }
    }
}
