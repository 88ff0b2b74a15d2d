package com.melmelix.ironman.lab.supe.vita.client;

import com.melmelix.client.MachineSkin;
import com.melmelix.client.ShaderCompat;
import com.melmelix.flashback.sets.war.VitaRayChamber;
import com.melmelix.flashback.sets.war.client.VitaRayChamberRenderer;
import com.melmelix.flashback.sets.war.client.WarDraw;
import com.melmelix.ironman.lab.supe.vita.VitaPodBlock;
import com.melmelix.ironman.lab.supe.vita.VitaPodBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

/**
 * Vita-Pod renderer: a steel frame around a scaled-down ray chamber, with
 * dose vials, a status lamp and lightning rods on the roof. The translucent
 * glass parts are skipped during a shader shadow pass.
 */
public class VitaPodRenderer implements BlockEntityRenderer<VitaPodBlockEntity> {

    /** Scale of the ray chamber rig inside the pod. */
    public static final float SCALE = 0.75F;
    private static final float SWING = 0.62F;

    private static final float DECK = 2.48F;        // top of the pillars, blocks
    private static final float HOLE_X = 0.76F;      // half width of the roof opening
    private static final float HOLE_Z0 = -0.67F;
    private static final float HOLE_Z1 = 0.85F;

    private static final int IRON = 0xD4D6D8;
    private static final int IRON_DARK = 0x8E9196;
    private static final int IRON_LIGHT = 0xEEF0F2;
    private static final int TITANIUM = 0x9AA4AE;
    private static final int TITANIUM_DARK = 0x67717B;
    private static final int TITANIUM_LIGHT = 0xC4CCD4;
    private static final int VIBRANIUM = 0x4A3F62;
    private static final int VIBRANIUM_LIGHT = 0x7A68A0;
    private static final int SLOT = 0x2A3036;
    private static final int GLASS = 0xCFE3EA;
    private static final int SPEED = 0x7CAFC6;
    private static final int STRENGTH = 0xC23A2E;
    private static final int LAMP_OFF = 0x3A3A3A;
    private static final int AMBER = 0xFFB040;
    private static final int GREEN = 0x58E070;
    private static final int RED = 0xFF4030;
    private static final int ORANGE = 0xFF9A3C;
    private static final int BLUE = 0x7CC8FF;

    public VitaPodRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public AABB getRenderBoundingBox(VitaPodBlockEntity be) {
        // The pod overhangs the block by two blocks each way and reaches four up, so the box must
        // cover it to avoid being culled when the origin block leaves view.
        BlockPos p = be.getBlockPos();
        // The pod reaches two blocks out to each side and four blocks up.
        return new AABB(p.getX() - 2, p.getY(), p.getZ() - 2,
                p.getX() + 3, p.getY() + 4, p.getZ() + 3);
    }

    @Override
    public boolean shouldRenderOffScreen(VitaPodBlockEntity be) {
        // Rendered even when off screen, so the large pod does not vanish at the screen's edge.
        return true;
    }

    public int getViewDistance() {
        return 96;
    }

    @Override
    public void render(VitaPodBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        Level level = be.getLevel();
        // Skips rendering with no level or when the block here is no longer a pod, so stale block
        // entities draw nothing.
        if (level == null || !(be.getBlockState().getBlock() instanceof VitaPodBlock)) return;

        // Wrapping game time at 24000 keeps the float small enough for the sine animations to stay
        // smooth; the wrap itself causes one jump in phase per cycle.
        float time = (level.getGameTime() % 24000L) + partialTick;
        Direction facing = be.facing();

        pose.pushPose();
        pose.translate(0.5F, 0.0F, 0.5F);
        // Turns the model so its front, built at negative z, faces the block's facing; with the
        // translate above, the rotation pivots on the block centre.
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - facing.toYRot()));

        draw(pose, buffers, light, be.stage(), be.age(partialTick), time,
                be.state(), be.speed(), be.strength(), !ShaderCompat.shadowPass());

        pose.popPose();
    }

    /** Glow strength for the chamber's current stage. */
    private static float glow(VitaRayChamber.Stage s, float age, float time) {
        return switch (s) {
            case INJECT -> 0.1F;
            // Charging glow ramps from 0.35 and reaches full strength at age 130, then pulses
            // between 0.7 and 1.0 of that.
            case CHARGING -> Math.min(1, 0.35F + age / 200F)
                    * (0.85F + 0.15F * Mth.sin(time * 1.7F));
            // Power-down fades linearly from 0.8 to zero over 30 ticks of age; age 15 gives 0.4.
            case POWER_DOWN -> 0.8F * (1 - Mth.clamp(age / 30F, 0, 1));
            // Every other stage draws no glow, which also turns off the wall slot and vial
            // emissive lighting.
            default -> 0;
        };
    }

    /** Pod in blocks; the caller supplies its own transform. Draws the frame,
     *  vials, ray chamber and roof rods, plus the translucent parts when
     *  {@code glass} is set.
     */
    public static void draw(PoseStack pose, MultiBufferSource buffers, int light,
                            VitaRayChamber.Stage stage, float age, float time,
                            int state, int speed, int strength, boolean glass) {
        VertexConsumer vc = buffers.getBuffer(
                RenderType.entityCutoutNoCull(MachineSkin.TEXTURE));
        // Both calls return the previous setting, which is put back once the skinned parts are
        // drawn, so later drawing is unaffected.
        boolean skin = WarDraw.skin(true);
        // Draw skinned with no floor offset; both settings are restored below.
        float floor = MachineSkin.floor(0);

        float g = glow(stage, age, time);
        // While charging, the glow colour swings between orange and blue at the slower 0.45 rate;
        // other stages use a fixed warm tint.
        int glowRgb = stage == VitaRayChamber.Stage.CHARGING
                ? WarDraw.mix(ORANGE, BLUE,
                0.5F + 0.5F * Mth.sin(time * 0.45F))
                : 0xFFB868;
        // The lamp turns green only when both vial pairs are fully loaded, two doses of each.
        frame(pose, vc, light, g, glowRgb, state, time, speed >= 2 && strength >= 2);
        vials(pose, vc, light, speed, strength, g);

        pose.pushPose();
        // The chamber rig is drawn at three-quarter size inside the frame; the glass pass uses the
        // same scale so the two parts line up.
        pose.scale(SCALE, SCALE, SCALE);
        VitaRayChamberRenderer.drawSolid(pose, vc, light, stage, age, time, false, SWING);
        pose.popPose();

        WarDraw.skin(skin);
        MachineSkin.floor(floor);

        // Lightning rods on the roof; they flash while the chamber charges.
        BlockState rod = Blocks.LIGHTNING_ROD.defaultBlockState()
                .setValue(LightningRodBlock.FACING, Direction.UP);
        // Rods flash at full bright light only while charging and while the sine is above 0.3,
        // about 40% of each cycle.
        int rodLight = (stage == VitaRayChamber.Stage.CHARGING
                && Mth.sin(time * 2.3F) > 0.3F) ? 0x00F000F0 : light;
        BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                pose.pushPose();
                // The centre rod sits higher and smaller; the others are
                // squashed a little.
                if (x == 0 && z == 0) {
                    // Offset by half a block because renderSingleBlock draws from the block's
                    // corner, not its centre.
                    pose.translate(-0.4F, 2.74F, -0.4F);
                    pose.scale(0.8F, 0.8F, 0.8F);
                } else {
                    // Outer rods stand on the roof rim at 2.62, the same height as the iron rim
                    // boxes.
                    pose.translate(x - 0.5F, 2.6200001F, z - 0.5F);
                    pose.scale(1, 0.9F, 1);
                }
                blocks.renderSingleBlock(rod, pose, buffers, rodLight, OverlayTexture.NO_OVERLAY);
                pose.popPose();
            }
        }

        // Translucent glass is skipped during a shader shadow pass, as noted in the class comment.
        if (glass) {
            VertexConsumer see = buffers.getBuffer(
                    RenderType.entityTranslucent(WarDraw.WHITE));
            pose.pushPose();
            pose.scale(SCALE, SCALE, SCALE);
            VitaRayChamberRenderer.drawGlass(pose, see, light, stage, age, time, SWING);
            pose.popPose();

            // Glass covers over the four vials.
            for (int i = 0; i < 4; i++) {
                // Covers use the same x and y layout as the vial holders so each sits over its
                // vial.
                float x = i < 2 ? -1.25F : 1.25F;
                float y = (i & 1) == 0 ? 0.85F : 1.25F;
                // The covers sit at z = -1.53..-1.47.
                WarDraw.box(see, pose.last(), x - 0.08F, y, -1.53F,
                        x + 0.08F, y + 0.3F, -1.47F, GLASS, 0.35F, light);
            }
            // Glow haze inside the pod while the chamber is active.
            if (g > 0.05F) {
                WarDraw.box(see, pose.last(), -0.95F, 0.4F, -0.95F,
                        0.95F, DECK - 0.02F, 0.95F, glowRgb, 0.12F * g, 0x00F000F0);
            }
        }
    }

    private static void frame(PoseStack pose, VertexConsumer vc, int light, float g,
                              int glowRgb, int state, float time, boolean loaded) {
        PoseStack.Pose p = pose.last();
        float hx = 1.49F; // half width of the base plate

        // ── base plate and floor ──
        WarDraw.box(vc, p, -hx, 0, -hx, hx, 0.08F, hx, TITANIUM_DARK, light);
        WarDraw.box(vc, p, -0.98F, 0.08F, -0.98F, 0.98F, 0.12F, 0.98F, VIBRANIUM, light);
        WarDraw.box(vc, p, -1.02F, 0.08F, -1.02F, 1.02F, 0.1F, -0.98F, VIBRANIUM_LIGHT, light);

        // ── PILLARS ──
        // Corner pillars with a light outer edge strip, seam bands and bolts.
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sz = -1; sz <= 1; sz += 2) {
                // Pillars are half a block square at each corner: -1.5 to -1.0 or 1.0 to 1.5 on
                // each axis.
                float x0 = sx < 0 ? -1.5F : 1.0F;
                float z0 = sz < 0 ? -1.5F : 1.0F;
                WarDraw.box(vc, p, x0, 0, z0, x0 + 0.5F, DECK, z0 + 0.5F, IRON, light);
                // Picks the outermost corner of the pillar so the light edge strip runs along its
                // outside edge.
                float cx = sx < 0 ? x0 : x0 + 0.5F, cz = sz < 0 ? z0 : z0 + 0.5F;
                WarDraw.box(vc, p, cx - 0.03F, 0, cz - 0.03F, cx + 0.03F, DECK, cz + 0.03F, IRON_LIGHT, light);
                // Seam bands, each with bolts above and below on the outer faces.
                for (float y : new float[]{0.60F, 1.24F, 1.88F}) {
                    WarDraw.box(vc, p, x0 - 0.012F, y - 0.02F, z0 - 0.012F,
                            x0 + 0.512F, y + 0.02F, z0 + 0.512F, IRON_DARK, light);
                    // Bolt plates go on the outward faces only, just outside the pillar on each
                    // axis.
                    float ox = sx < 0 ? x0 - 0.03F : x0 + 0.5F, oz = sz < 0 ? z0 - 0.03F : z0 + 0.5F;
                    for (float b : new float[]{-0.07F, 0.07F}) {
                        for (float t : new float[]{0.12F, 0.38F}) {
                            WarDraw.box(vc, p, ox, y + b - 0.025F, z0 + t - 0.025F,
                                    ox + 0.03F, y + b + 0.025F, z0 + t + 0.025F, IRON_DARK, light);
                            WarDraw.box(vc, p, x0 + t - 0.025F, y + b - 0.025F, oz,
                                    x0 + t + 0.025F, y + b + 0.025F, oz + 0.03F, IRON_DARK, light);
                        }
                    }
                }
            }
        }

        // ── SIDE WALLS ──
        // Each side wall has a slot on both faces that takes on the glow colour.
        int slot = g > 0 ? WarDraw.mix(SLOT, glowRgb, 0.3F + 0.7F * g) : SLOT;
        // Slots glow at full brightness whenever any glow is present, even a small one.
        int slotLight = g > 0 ? 0x00F000F0 : light;
        for (int side = -1; side <= 1; side += 2) {
            float x0 = side < 0 ? -1.5F : 1.3F;
            WarDraw.box(vc, p, x0, 0.08F, -1.0F, x0 + 0.2F, DECK, 1, TITANIUM, light);
            // Seam bands.
            WarDraw.box(vc, p, x0 - 0.01F, 0.7F, -1.0F, x0 + 0.21F, 0.76F, 1, TITANIUM_DARK, light);
            WarDraw.box(vc, p, x0 - 0.01F, 1.66F, -1.0F, x0 + 0.21F, 1.72F, 1, TITANIUM_DARK, light);
            // The inner and outer slot faces sit just off the wall's two faces so they are not
            // hidden inside it.
            float in = side < 0 ? x0 + 0.2F : x0 - 0.012F, out = side < 0 ? x0 - 0.012F : x0 + 0.2F;
            WarDraw.box(vc, p, in, 0.3F, -0.08F, in + 0.012F, 2.2F, 0.08F, slot, slotLight);
            WarDraw.box(vc, p, out, 0.3F, -0.08F, out + 0.012F, 2.2F, 0.08F, slot, slotLight);
        }

        // ── back wall with seam bands and slot ──
        WarDraw.box(vc, p, -1, 0.08F, 1.3F, 1, DECK, 1.5F, TITANIUM, light);
        WarDraw.box(vc, p, -1, 0.7F, 1.29F, 1, 0.76F, 1.51F, TITANIUM_DARK, light);
        WarDraw.box(vc, p, -1, 1.66F, 1.29F, 1, 1.72F, 1.51F, TITANIUM_DARK, light);
        WarDraw.box(vc, p, -0.08F, 0.3F, 1.5F, 0.08F, 2.2F, 1.512F, slot, slotLight);
        // Front opening: two posts and a lintel.
        WarDraw.box(vc, p, -1, 0.08F, -1.5F, -0.82F, 2.22F, -1.32F, TITANIUM, light);
        WarDraw.box(vc, p, 0.82F, 0.08F, -1.5F, 1, 2.22F, -1.32F, TITANIUM, light);
        WarDraw.box(vc, p, -1, 2.22F, -1.5F, 1, DECK, -1.3F, TITANIUM_LIGHT, light);

        // ── status lamp: blinking red in state 2, amber in state 1 (green
        //    once both doses are loaded), dark otherwise ──
        int lamp = state == 2 ? (Mth.sin(time * 0.9F) > 0 ? RED : LAMP_OFF)
                : state == 1 ? AMBER : LAMP_OFF;
        if (state == 1 && loaded) lamp = GREEN;
        // A dark lamp takes world light; a lit lamp is drawn at full brightness.
        WarDraw.box(vc, p, -0.1F, 2.28F, -1.54F, 0.1F, 2.4F, -1.5F,
                lamp, lamp == LAMP_OFF ? light : 0x00F000F0);

        // ── ROOF ──
        // Roof deck around the central opening, then an iron rim along its edge.
        float rt = 2.66F;
        // Four roof slabs leave an opening between -0.76 and 0.76 in x and -0.67 and 0.85 in z,
        // off centre toward the back.
        WarDraw.box(vc, p, -1.5F, DECK, -1.5F, 1.5F, rt, HOLE_Z0, TITANIUM, light);
        WarDraw.box(vc, p, -1.5F, DECK, HOLE_Z1, 1.5F, rt, 1.5F, TITANIUM, light);
        WarDraw.box(vc, p, -1.5F, DECK, HOLE_Z0, -HOLE_X, rt, HOLE_Z1, TITANIUM, light);
        WarDraw.box(vc, p, HOLE_X, DECK, HOLE_Z0, 1.5F, rt, HOLE_Z1, TITANIUM, light);
        WarDraw.box(vc, p, -1.52F, 2.6200001F, -1.52F, 1.52F, 2.68F, -1.42F, IRON, light);
        WarDraw.box(vc, p, -1.52F, 2.6200001F, 1.42F, 1.52F, 2.68F, 1.52F, IRON, light);
        WarDraw.box(vc, p, -1.52F, 2.6200001F, -1.42F, -1.42F, 2.68F, 1.42F, IRON, light);
        WarDraw.box(vc, p, 1.42F, 2.6200001F, -1.42F, 1.52F, 2.68F, 1.42F, IRON, light);
    }

    /** Vial holders on the front: speed doses on the left, strength on the
     *  right, with a filled vial drawn for each dose loaded.
     */
    private static void vials(PoseStack pose, VertexConsumer vc, int light,
                              int speed, int strength, float g) {
        PoseStack.Pose p = pose.last();
        for (int i = 0; i < 4; i++) {
            boolean left = i < 2;
            float x = left ? -1.25F : 1.25F;
            float y = (i & 1) == 0 ? 0.85F : 1.25F;
            // Each side has two slots; the lower slot fills with one dose and the upper with two,
            // so a count of 1 lights only the lower vial.
            boolean full = left ? speed > (i & 1) : strength > (i & 1);
            // Holder caps sit just below and just above the vial's 0.22-high glass.
            WarDraw.box(vc, p, x - 0.1F, y - 0.04F, -1.54F, x + 0.1F, y, -1.5F, IRON_DARK, light);
            WarDraw.box(vc, p, x - 0.1F, y + 0.3F, -1.54F, x + 0.1F, y + 0.34F, -1.5F, IRON_DARK, light);
            if (full) {
                WarDraw.box(vc, p, x - 0.06F, y + 0.02F, -1.52F, x + 0.06F, y + 0.24F, -1.48F,
                        left ? SPEED : STRENGTH, g > 0 ? 0x00F000F0 : light);
            }
        }
    }
}
