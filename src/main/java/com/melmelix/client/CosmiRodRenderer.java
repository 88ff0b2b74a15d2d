package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.gauntlet.GemType;
import com.melmelix.ronan.CosmiRodItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * The Cosmi Rod: the baked body with its glowing stone core, and while held
 * the spinning rings, the beam from the muzzle and the loaded deflect orb.
 */
public class CosmiRodRenderer extends BlockEntityWithoutLevelRenderer {
    public static final ModelResourceLocation BODY =
            ModelResourceLocation.standalone(MelmeLixMod.id("item/cosmi_rod_body"));
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");

    // Held-base transforms.
    public static final Vector3f HAND_T = new Vector3f(0f, 2.31f / 16f, 5.77f / 16f);
    public static final float HAND_RX = 50f;
    public static final float HAND_RY = -90f;
    public static final float HAND_S = 0.65f;

    // First-person hand rotation.
    private static final float FP_RY = -80f;
    private static final float FP_RZ = 10f;

    public static final Vector3f GRIP = new Vector3f(8f, -4f, 8f);
    // The barrel tip, in model pixels.
    public static final Vector3f MUZZLE = new Vector3f(13f, 31.4f, 8f);

    private static final float CORE_X0 = 12f, CORE_X1 = 14f, CORE_Y0 = 24f, CORE_Y1 = 26f;

    public CosmiRodRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    /**
     * Muzzle axis in the adjusted third-person item space, from the arm's
     * held pose with the hand's orientation conjugated.
     */
    private static org.joml.Vector3f armAxis(boolean left) {
        // -1.5707964 and PI are -90 and 180 degrees; 0.87266463 is 50 degrees (HAND_RX), and
        // 0.017453292 turns degrees into radians, so ±90 matches HAND_RY mirrored per arm.
        org.joml.Quaternionf q = new org.joml.Quaternionf()
                .rotationX(-Mth.HALF_PI)
                .rotateY((float) Math.PI)
                .mul(new org.joml.Quaternionf().rotationXYZ(0.87266463f, (left ? 90f : -90f) * Mth.DEG_TO_RAD, 0f));
        // Conjugating the hand's rotation carries the world-up muzzle direction back into item
        // space, which gives the axis the model's +Y has to be rolled onto.
        org.joml.Vector3f v = q.conjugate().transform(new org.joml.Vector3f(0, 1, 0));
        // For a turned arm the pose has already had the half turn about Y, so the axis is mirrored
        // in X and Z to match that space.
        return turned(left) ? new org.joml.Vector3f(-v.x, v.y, -v.z) : v;
    }

    /**
     * The same muzzle axis in first person, from the first-person hand
     * rotation.
     */
    private static org.joml.Vector3f viewAxis(boolean left) {
        // ±80 and ∓10 degrees are FP_RY and FP_RZ, mirrored for the left hand.
        org.joml.Quaternionf q = new org.joml.Quaternionf().rotationXYZ(0f,
                (left ? 80f : -80f) * Mth.DEG_TO_RAD, (left ? -10f : 10f) * Mth.DEG_TO_RAD);
        // The first-person muzzle points along -Z, the view direction, not +Y as it does in third
        // person.
        org.joml.Vector3f v = q.conjugate().transform(new org.joml.Vector3f(0, 0, -1));
        return turned(left) ? new org.joml.Vector3f(-v.x, v.y, -v.z) : v;
    }

    /** Only the right arm's transform rotates the muzzle back into the model. */
    public static boolean turned(boolean left) {
        return !left;
    }

    /**
     * Rotates an adjusted-space pose back to model space: a half turn about
     * the block's vertical centre line.
     */
    public static void turn(com.mojang.blaze3d.vertex.PoseStack pose) {
        pose.translate(0.5f, 0, 0.5f);
        pose.mulPose(Axis.YP.rotationDegrees(180f));
        pose.translate(-0.5f, 0, -0.5f);
    }

    /**
     * Rolls the model's muzzle axis (+Y about the grip) onto the held axis,
     * scaled by blend: 0 leaves it untouched, 1 lays it fully on its target.
     */
    public static void aim(com.mojang.blaze3d.vertex.PoseStack pose, boolean left, boolean firstPerson, float blend) {
        if (blend <= 0f) return;
        var to = firstPerson ? viewAxis(left) : armAxis(left);
        // normalize() changes the returned vector in place; armAxis and viewAxis build a new
        // vector on every call, so nothing shared is altered.
        var full = new org.joml.Quaternionf().rotationTo(new org.joml.Vector3f(0, 1, 0), to.normalize());
        // Slerp from identity means blend 0.5 gives half the angle of the full roll, not half the
        // distance between the axes; the clamp keeps blends above 1 from rolling past the target.
        var q = new org.joml.Quaternionf().slerp(full, Mth.clamp(blend, 0f, 1f));
        // GRIP is in model pixels (16 per block), so the pivot is (0.5, -0.25, 0.5) blocks;
        // rotating about it keeps the grip fixed in the hand while the barrel swings.
        float gx = GRIP.x / 16f, gy = GRIP.y / 16f, gz = GRIP.z / 16f;
        pose.translate(gx, gy, gz);
        pose.mulPose(q);
        pose.translate(-gx, -gy, -gz);
    }

    /**
     * The Ronan within 96 blocks of the camera whose main hand carries this
     * exact stack, or null.
     */
    private static com.melmelix.ronan.RonanEntity ronanHolding(net.minecraft.world.item.ItemStack stack) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        net.minecraft.world.phys.Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        for (var r : mc.level.getEntitiesOfClass(com.melmelix.ronan.RonanEntity.class,
                new net.minecraft.world.phys.AABB(cam, cam).inflate(96))) {
            // Identity comparison: only the very stack instance being drawn counts, not an equal
            // copy.
            if (r.getMainHandItem() == stack) return r;
        }
        return null;
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                             MultiBufferSource buffer, int light, int overlay) {
        if (context == ItemDisplayContext.GUI) {
            ItemIcons.cosmiRod(stack, pose, buffer, light);
            return;
        }
        // Low-performance mode uses the flat model.
        BakedModel flatBody =
                com.melmelix.client.LowPerf.on()
                        ? com.melmelix.client.FlatModels.get("cosmi_rod") : null;
        // When placed handles the flat item, it has drawn everything itself; otherwise the flat
        // body is still drawn below inside the aimed pose.
        if (flatBody != null && com.melmelix.client.FlatItems.placed(stack, context, pose,
                p -> renderFlatFx(flatBody, stack, p, buffer, light, overlay))) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        // Tick count plus partial tick gives a smooth animation clock; with no level it runs from
        // 0 and only the partial tick moves it.
        float time = (mc.level == null ? 0 : mc.level.getGameTime()) + partial;
        boolean left = context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
        boolean inHand = context.firstPerson()
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        GemType type = CosmiRodItem.stone(stack);
        Player holder = inHand ? ClientFx.holderOf(stack) : null;
        com.melmelix.ronan.RonanEntity ronan =
                inHand && holder == null ? ronanHolding(stack) : null;
        int fx = holder == null ? 0 : ClientFx.flags(holder);
        boolean active = holder != null && type != null
                && (ClientFx.activeStones(holder) & (1 << type.ordinal())) != 0;
        pose.pushPose();
        // Undo the adjusted space's turn; everything below is the correction.
        if (inHand && turned(left)) turn(pose);
        // Blend the muzzle onto the aim axis.
        float blend = holder != null && type != null ? ClientFx.rodBlend(holder, partial)
                : ronan != null && ronan.action() == 3
                ? 1f : 0f;
        if (inHand) aim(pose, left, context.firstPerson(), blend);
        if (flatBody != null) {
            pose.pushPose();
            com.melmelix.client.FlatItems.axis(pose, 0.5f,
                15.5f, 12.5f, 3.5f, 8f, -16f, 8f, 31f);
            renderFlatFx(flatBody, stack, pose, buffer, light, overlay);
            pose.popPose();
        } else {
            BakedModel body = mc.getModelManager().getModel(BODY);
            for (RenderType rt : body.getRenderTypes(stack, true)) {
                VertexConsumer vc = ItemRenderer.getFoilBufferDirect(buffer, rt, true, stack.hasFoil());
                mc.getItemRenderer().renderModelLists(body, stack, light, overlay, pose, vc);
            }
            if (type != null) stone(pose, buffer, type, time, active, ronan != null);
        }
        if (inHand && holder != null) {
            // Flag bits from ClientFx.flags: 2 shows the rings, 0x400000 the beam, 0x100000 a
            // loaded orb and 0x200000 its powered size.
            if ((fx & 2) != 0)
                rings(pose, buffer, time);
            // Taken after the turn and aim, so the beam and orb start at the barrel tip as
            // actually drawn.
            Vector3f muzzle = pose.last().pose().transformPosition(new Vector3f(MUZZLE).div(16f));
            // The beam from the muzzle, tinted by the stone unless it is the power stone.
            if ((fx & 0x400000) != 0) {
                BeamDraw.beam(muzzle, buffer, holder, context, partial, 64.0, time,
                        type != null && type != GemType.POWER ? stoneBeam(type.shownColor()) : BeamDraw.POWER,
                        new float[] { 0.07f, 0.18f, 0.38f, 0.7f }, new float[] { 0.95f, 0.6f, 0.28f, 0.10f });
            }
            // Loaded-orb cue: a flare at the barrel so the player knows the
            // next shot is an upgraded orb.
            if ((fx & 0x100000) != 0)
                deflectOrb(muzzle, buffer, time, (fx & 0x200000) != 0);
        }
        // Matches the push above and also undoes the turn and aim.
        pose.popPose();
    }

    /** Flat-mode body plus the rod's light drawn on both sides. */
    private static void renderFlatFx(BakedModel flatBody, ItemStack stack,
                                     PoseStack pose, MultiBufferSource buffer, int light, int overlay) {
        com.melmelix.client.FlatItems.model(
                flatBody, stack, pose, buffer, light, overlay, 1F, 1F, 1F);
        com.melmelix.client.FlatItems.twoSided(pose,
                q -> com.melmelix.client.ItemIcons.rodLight(
                        stack, q, buffer, 0.53325f));
    }

    /** Beam colours per stone: a fixed tint, just brightened so it reads as light. */
    private static BeamDraw.Palette stoneBeam(int c) {
        float r = ((c >> 16) & 0xFF) / 255f, g = ((c >> 8) & 0xFF) / 255f, b = (c & 0xFF) / 255f;
        // Maps each channel from 0..1 to 0.25..1, so even a black stone gives a grey beam; for
        // example red 0xFF3300 becomes (1.0, 0.4, 0.25).
        float[] col = { 0.25f + r * 0.75f, 0.25f + g * 0.75f, 0.25f + b * 0.75f };
        // The palette ignores both arguments, so the tint is fixed along the beam and over time.
        return (t, x) -> col;
    }

    /**
     * The emissive stone in the rod's core with its coloured outline. Ronan's
     * rod uses the atlas texture and the stone's base colour; otherwise the
     * recoloured texture and shown colour are used when available.
     */
    private static void stone(PoseStack pose, MultiBufferSource buffer, GemType type,
                              float time, boolean active, boolean boss) {
        pose.pushPose();
        pose.scale(1 / 16f, 1 / 16f, 1 / 16f);
        PoseStack.Pose p = pose.last();
        // 0xF000F0 is full block and sky light, so the stone and outline are drawn at full
        // brightness whatever the world light.
        int full = 0xF000F0;
        var recoloured = boss ? null : StoneTextures.stone(type);
        VertexConsumer vc;
        float u0, u1, v0, v1;
        if (recoloured != null) {
            vc = buffer.getBuffer(RenderType.entityCutoutNoCull(recoloured));
            u0 = 0.2f; u1 = 0.8f; v0 = 0.2f; v1 = 0.8f;
        } else {
            TextureAtlasSprite sprite = Minecraft.getInstance()
                    .getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
                    .apply(MelmeLixMod.id("item/" + type.id() + "_stone"));
            // Only a patch of the stone's own texture, well inside the plate.
            vc = buffer.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
            u0 = sprite.getU(0.2f); u1 = sprite.getU(0.8f); v0 = sprite.getV(0.2f); v1 = sprite.getV(0.8f);
        }
        // Both faces of the core, just outside the body at z 3.775 and 12.225, so the stone shows
        // from either side.
        for (float z : new float[] { 3.775f, 12.225f }) {
            quadZ(vc, p, CORE_X0, CORE_Y0, CORE_X1, CORE_Y1, z, u0, v0, u1, v1,
                    new float[] { 1, 1, 1, 1 }, full);
        }
        int c = boss ? type.color() : type.shownColor();
        // Brighter and faster-pulsing while the stone is active; steady in low-perf mode.
        float pulse = com.melmelix.client.LowPerf.on() ? (active ? 0.90f : 0.72f)
                : active ? 0.85f + 0.15f * Mth.sin(time * 0.6f)
                : 0.72f + 0.06f * Mth.sin(time * 0.15f);
        float[] col = { ((c >> 16) & 0xFF) / 255f * pulse, ((c >> 8) & 0xFF) / 255f * pulse,
                (c & 0xFF) / 255f * pulse, 1 };
        // Tinted outline strips, nudged toward white so a dark stone still reads as light.
        VertexConsumer glow = buffer.getBuffer(RenderType.entityCutoutNoCull(WHITE));
        // For example a channel at 0.5 becomes 0.705; the min keeps bright channels from going
        // past 1.
        col = new float[] { Math.min(1, col[0] * 1.25f + 0.08f), Math.min(1, col[1] * 1.25f + 0.08f),
                Math.min(1, col[2] * 1.25f + 0.08f), 1f };
        float w = 0.28f; // half-width (model px)
        // A horizontal and a vertical strip crossing at (13, 25) on each face; the cross's centre
        // matches the core's middle.
        for (float z : new float[] { 4.565f, 11.435f }) {
            quadZ(glow, p, -2.6f, 25f - w, 20.6f, 25f + w, z, 0, 0, 1, 1, col, full);
            quadZ(glow, p, 13f - w, 19.7f, 13f + w, 30.8f, z, 0, 0, 1, 1, col, full);
        }
        // A frame around the 12..14 by 24..26 core, 0.35 px wide, set just outside the stone faces
        // so it is not hidden by them.
        for (float z : new float[] { 3.755f, 12.245f }) {
            quadZ(glow, p, 11.65f, 23.65f, 14.35f, 24f, z, 0, 0, 1, 1, col, full);
            quadZ(glow, p, 11.65f, 26f, 14.35f, 26.35f, z, 0, 0, 1, 1, col, full);
            quadZ(glow, p, 11.65f, 24f, 12f, 26f, z, 0, 0, 1, 1, col, full);
            quadZ(glow, p, 14f, 24f, 14.35f, 26f, z, 0, 0, 1, 1, col, full);
        }
        // The same cross laid on the top face at y 31.06, centred on x 13, z 8.
        quadY(glow, p, -2.6f, 8f - w, 20.6f, 8f + w, 31.06f, col, full);
        quadY(glow, p, 13f - w, 4.7f, 13f + w, 11.3f, 31.06f, col, full);
        pose.popPose();
    }

    private static void quadZ(VertexConsumer vc, PoseStack.Pose p, float x0, float y0, float x1, float y1, float z,
                              float u0, float v0, float u1, float v1, float[] c, int light) {
        // v1 goes on the bottom edge and v0 on the top, so the texture is not drawn upside down.
        float[][] q = {{x0, y0, u0, v1}, {x1, y0, u1, v1}, {x1, y1, u1, v0}, {x0, y1, u0, v0}};
        // Every quad is sent in both windings, so it shows from either side.
        for (int k : new int[] { 0, 1, 2, 3, 3, 2, 1, 0 })
            FxDraw.vertex(vc, p, q[k][0], q[k][1], z, q[k][2], q[k][3], c[0], c[1], c[2], c[3], light);
    }

    private static void quadY(VertexConsumer vc, PoseStack.Pose p, float x0, float z0, float x1, float z1, float y,
                              float[] c, int light) {
        float[][] q = {{x0, z0}, {x1, z0}, {x1, z1}, {x0, z1}};
        for (int k : new int[] { 0, 1, 2, 3, 3, 2, 1, 0 })
            FxDraw.vertex(vc, p, q[k][0], y, q[k][1], 0, 0, c[0], c[1], c[2], c[3], light);
    }

    /**
     * Rings of plates spinning around the barrel. Low perf keeps only the
     * middle ring, without spin.
     */
    private static void rings(PoseStack pose, MultiBufferSource buffer, float time) {
        // The ring texture and colour come from GauntletRenderer, so the rod's rings match the
        // gauntlet's.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityTranslucentEmissive(GauntletRenderer.RING));
        boolean low = com.melmelix.client.LowPerf.on();
        float[] colour = GauntletRenderer.ringColour();
        // Columns: x along the barrel, radius, plate count, spin in degrees per tick, tilt. The
        // low-perf ring has spin 0.
        float[][] rings = low ? new float[][] {
                { 9f, 8.2f, 15, 0, -6 }
        } : new float[][] {
                { -1f, 6.6f, 12, 7, 8 }, { 9f, 8.2f, 15, -5, -6 }, { 19f, 6.8f, 12, 3.6f, 4 }
        };
        pose.pushPose();
        pose.scale(1 / 16f, 1 / 16f, 1 / 16f);
        for (float[] ring : rings) {
            pose.pushPose();
            // Each ring sits at height 26.5 and depth 8, centred on the barrel line; the Y quarter
            // turn makes its plane face along X.
            pose.translate(ring[0], 26.5f, 8f);
            pose.mulPose(Axis.YP.rotationDegrees(90f));
            pose.mulPose(Axis.XP.rotationDegrees(ring[4]));
            pose.mulPose(Axis.ZP.rotationDegrees(time * ring[3]));
            // The plate count is stored as a float in the table and cut to int here; 360/plates
            // spaces them evenly.
            int plates = (int) ring[2];
            for (int i = 0; i < plates; i++) {
                pose.pushPose();
                pose.mulPose(Axis.ZP.rotationDegrees(i * 360f / plates));
                pose.translate(0, ring[1], 0);
                GauntletRenderer.plate(pose.last().pose(), vc, 1.25f, 1f, colour, 0.7f);
                pose.popPose();
            }
            pose.popPose();
        }
        pose.popPose();
    }

    /**
     * The loaded-orb cue at the barrel: layered translucent flares with a hue
     * offset per shell for a shimmer, and a white core. {@code powered} makes
     * it larger.
     */
    private static void deflectOrb(org.joml.Vector3f at, MultiBufferSource buffer, float time, boolean powered) {
        VertexConsumer vc = buffer.getBuffer(RenderType.lightning());
        if (com.melmelix.client.LowPerf.on()) {
            float size = powered ? 0.55f : 0.40f;
            BeamDraw.flare(vc, at, size, new float[] { 0.8f, 0.85f, 1f }, 0.30f);
            BeamDraw.flare(vc, at, size * 0.28f, new float[] { 1f, 1f, 1f }, 0.35f);
            return;
        }
        float pulse = 1f + 0.08f * Mth.sin(time * 0.35f);
        // The pulse adds at most ±8 %, so a powered orb ranges from about 0.51 to 0.59.
        float size = (powered ? 0.55f : 0.40f) * pulse;
        // Hue drifts slowly, offset per shell.
        for (int i = 0; i < 3; i++) {
            // A full hue cycle takes 125 ticks, and the shells sit a third of the wheel apart, so
            // they never share a colour.
            int rgb = Mth.hsvToRgb((time * 0.008f + i * 0.33f) % 1f, 0.55f, 1f);
            float[] c = { ((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f };
            // Shell sizes are 100 %, 78 % and 56 % of size; the white core comes after them at 28
            // %.
            BeamDraw.flare(vc, at, size * (1f - i * 0.22f), c, 0.22f);
        }
        BeamDraw.flare(vc, at, size * 0.28f, new float[] { 1f, 1f, 1f }, 0.35f);
    }
}
