package com.melmelix.ironman.workshop.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxDraw;
import com.melmelix.ironman.story.IronManClientState;
import com.melmelix.ironman.workshop.SuitGantryBlock;
import com.melmelix.ironman.workshop.SuitGantryBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The suit gantry: yellow-black hazard posts with pistons and jointed arms,
 * a yellow lintel with bolts and rust streaks, two swaying chains with hooks,
 * sagging cables, and the delivered suit pieces standing between the posts.
 * All geometry is drawn in solid vertex-colour boxes via {@link FxDraw}.
 */
public class SuitGantryRenderer implements BlockEntityRenderer<SuitGantryBlockEntity> {

private static final ResourceLocation WHITE =
        MelmeLixMod.id("textures/misc/white.png");

private static final int YELLOW = 0xE3B21C;
private static final int YELLOW_DARK = 0xB0860F;
private static final int STEEL = 0x8C9196;
private static final int CHROME = 0xD8DDE2;
private static final int DARK = 0x2A2C30;
private static final int BLACK = 0x18181A;
private static final int RED = 0xA82222;
private static final int CHIP = 0x8A7A5A;
private static final int RUST = 0x7A4A22;
private static final int RUST_DARK = 0x5A3418;
private static final int SHINE = 0xF6F8FA;
private static final int BOLT = 0x4A4C50;

/** Scale of the suit pieces on the gantry. */
public static final float SUIT_SCALE = 15.0f / 16.0f;
/** Feet height above the gantry block's local origin. */
public static final float SUIT_FEET = 0.13f;
/** Depth placement of the suit pieces. */
public static final float SUIT_Z = -0.08f;

/** Post geometry (the gantry's -Z face is its front). */
private static final float POST_X = 1.35f;
private static final float Z0 = -0.48f;
private static final float Z1 = -0.16f;
private static final float TOP = 3.7f;

public SuitGantryRenderer(BlockEntityRendererProvider.Context context) {
}

@Override
public boolean shouldRenderOffScreen(SuitGantryBlockEntity be) {
    // Without this the renderer would be culled once the block itself leaves view, even while
    // posts, lintel or suit remain visible.
    return true; // the gantry reaches well past its own block
}

@Override
public AABB getRenderBoundingBox(SuitGantryBlockEntity be) {
    // Covers two blocks either side and four upward, enough for posts at x=±1.35 and the lintel
    // top near 3.95.
    return new AABB(be.getBlockPos()).inflate(2.0, 0.0, 2.0).expandTowards(0, 4.0, 0);
}

@Override
public void render(SuitGantryBlockEntity be, float partialTick, PoseStack pose,
                   MultiBufferSource buffers, int light, int overlay) {
    if (!(be.getBlockState().getBlock() instanceof SuitGantryBlock) || be.getLevel() == null) return;
    Direction facing = be.getBlockState().getValue(SuitGantryBlock.FACING);
    // Partial tick is added so chain sway stays smooth between game ticks.
    float t = be.getLevel().getGameTime() + partialTick;

    pose.pushPose();
    pose.translate(0.5, 0.0, 0.5);
    // Unlike the missile there is no translate back, so geometry below is centred on the block
    // middle and x/z may be negative.
    pose.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
    VertexConsumer vc = buffers.getBuffer(RenderType.entitySolid(WHITE));

    for (int side = -1; side <= 1; side += 2) {
        float x = side * POST_X;
        // — Floor foot plate.
        box(vc, pose, x - 0.30f, 0.0f, -0.63f, x + 0.30f, 0.12f, 0.04f, DARK, light);
        // — The post: a two-tone hazard column with a recessed shadow rail.
        box(vc, pose, x - 0.14f, 0.12f, Z0, x + 0.14f, TOP, Z1, YELLOW, light);
        // Slightly wider than the post so the dark rail shows on both sides.
        box(vc, pose, x - 0.15f, 0.12f, Z0 + 0.06f, x + 0.15f, TOP, Z0 + 0.10f, YELLOW_DARK, light);
        for (int i = 0; i < 4; i++) { // black hazard bands up the column
            float y = 0.15f + i * 0.12f;
            // Bands overhang the post by 0.005 on each face so they are not hidden inside it.
            box(vc, pose, x - 0.145f, y, Z0 - 0.005f, x + 0.145f, y + 0.06f, Z1 + 0.005f,
                    (i % 2 == 0) ? BLACK : YELLOW, light);
        }
        // — A piston beside the post: steel cylinder, chrome rod, dark cap.
        float rx = x - side * 0.22f;
        box(vc, pose, rx - 0.06f, 0.30f, Z0 + 0.06f, rx + 0.06f, 1.7f, Z0 + 0.26f, STEEL, light);
        box(vc, pose, rx - 0.03f, 1.7f, Z0 + 0.09f, rx + 0.03f, 2.5f, Z0 + 0.23f, CHROME, light);
        box(vc, pose, rx - 0.07f, 2.50f, Z0 + 0.05f, rx + 0.07f, 2.60f, Z0 + 0.27f, DARK, light);
        // The boolean selects the clamp head; the lower arm gets a plain end block.
        arm(vc, pose, side, 2.20f, 0.55f, true, light);  // upper arm with clamp
        arm(vc, pose, side, 1.05f, 0.42f, false, light); // lower arm

        // — Bracket near the top, then bolts up the post front with rust streaks.
        box(vc, pose, x - 0.10f, 3.20f, Z1, x + 0.10f, 3.36f, Z1 + 0.10f, DARK, light);
        for (int i = 0; i < 4; i++) {
            float by = 0.90f + i * 0.72f;
            box(vc, pose, x - 0.05f, by, Z1, x + 0.05f, by + 0.07f, Z1 + 0.02f, BOLT, light);
            // The masked index gives four run lengths, 0.12 to 0.30 blocks, e.g. i=1 on side 1
            // gives 10&3=2, run=0.24.
            float run = 0.12f + ((i * 7 + side * 3) & 3) * 0.06f; // drip streaks down
            box(vc, pose, x - 0.02f, by - run, Z1, x + 0.015f, by, Z1 + 0.012f,
                    (i % 2 == 0) ? RUST : RUST_DARK, light);
        }
        // — Paint chips scattered up the post front.
        for (int i = 0; i < 5; i++) {
            // The modulo term jitters each chip by up to 0.20 blocks so they do not sit evenly
            // spaced.
            float cy = 0.70f + i * 0.61f + (i * 13) % 5 * 0.05f;
            float cx = (i % 2 == 0 ? -1 : 1) * 0.12f;
            box(vc, pose, x + cx - 0.03f, cy, Z1 - 0.002f,
                    x + cx + 0.03f, cy + 0.05f + (i % 3) * 0.02f, Z1 + 0.008f,
                    CHIP, light);
        }
        // highlight along the piston rod
        box(vc, pose, rx - 0.012f, 1.72f, -0.254f, rx + 0.004f, 2.48f, -0.248f, SHINE, light);
    }

    // — Bolts along the lintel, with a rust streak under every other one.
    for (int i = -3; i <= 3; i++) {
        float bx = i * 0.42f;
        box(vc, pose, bx - 0.05f, 3.78f, Z1 + 0.02f, bx + 0.05f, 3.85f, Z1 + 0.04f, BOLT, light);
        // Bitwise & works for negative i, so bolts at -2, 0 and 2 get streaks while odd ones do
        // not.
        if ((i & 1) == 0) // vertical drip streak under every other bolt
            box(vc, pose, bx - 0.015f, 3.65f, Z1 + 0.02f, bx + 0.015f, 3.78f, Z1 + 0.032f, RUST, light);
    }
    // — The yellow lintel beam with a darker underside.
    float tapeTop = 3.65f, tapeBot = 3.95f;
    box(vc, pose, -1.55f, tapeTop, Z0 - 0.02f, 1.55f, tapeBot, Z1 + 0.02f, YELLOW, light);
    box(vc, pose, -1.55f, tapeTop - 0.03f, Z0, 1.55f, tapeTop + 0.01f, Z1, YELLOW_DARK, light);
    // — Central hub block under the lintel.
    box(vc, pose, -0.22f, 3.38f, Z0 - 0.04f, 0.22f, 3.64f, Z1 + 0.06f, DARK, light);

    // — Two chains hanging from the lintel, swaying slightly, each ending in a hook.
    float lowY = 2.64f;
    for (int side = -1; side <= 1; side += 2) {
        float cx = side * 0.55f;
        // Adding side as a phase offset keeps the two chains from swaying in step.
        float sway = Mth.sin(t * 0.05f + side) * 0.02f;
        for (int i = 0; i < 8; i++) {
            float y = TOP - 0.1f - i * 0.12f;
            // Each lower link shifts further by sway, so the chain leans from its top.
            float c = cx + sway * i;
            if (i % 2 == 0) {
                box(vc, pose, c - 0.035f, y - 0.11f, -0.33f, c + 0.035f, y, -0.31f, STEEL, light);
            } else { // edge-on link
                box(vc, pose, c - 0.010f, y - 0.11f, -0.355f, c + 0.010f, y, -0.285f, STEEL, light);
            }
        }
        // Eight sway steps matches the position just past the last link, so the hook stays
        // attached.
        float bx = cx + sway * 8.0f;
        box(vc, pose, bx - 0.03f, lowY - 0.16f, -0.34f, bx + 0.03f, lowY, -0.30f, DARK, light);
        box(vc, pose, bx + 0.00f, lowY - 0.20f, -0.34f, bx + 0.10f, lowY - 0.14f, -0.30f, DARK, light);
    }

    // — Sagging cables from each post to the hub: black, red and black.
    for (int side = -1; side <= 1; side += 2) {
        Vec3 a = new Vec3(side * 1.25f, 3.55f, -0.12f);
        Vec3 b = new Vec3(side * 0.24f, 3.45f, -0.12f);
        cable(vc, pose, a, b, 0.55f, BLACK, light);
        cable(vc, pose, a.add(0, -0.05, 0.05), b.add(0, -0.04, 0.05), 0.4f, RED, light);
        cable(vc, pose, a.add(0, 0.03, -0.05), b.add(0, 0.02, -0.05), 0.7f, BLACK, light);
    }

    // The delivered suit pieces, standing between the posts.
    suit(pose, buffers, be.getLevel().getGameTime(), partialTick, light);

    pose.popPose();
}

/**
 * The delivered suit pieces, helmet down to boots. Once all four are in,
 * they start wide open and close to the fitted pose over 30 ticks after
 * closing has started.
 */
private static void suit(PoseStack pose, MultiBufferSource buffers, long gameTime,
                         float partialTick, int light) {
    // Once flag 4 is set the gantry no longer shows any pieces.
    if (IronManClientState.has(4)) return;
    int pieces = Math.min(4, IronManClientState.suitPieces);
    // Counts above four are capped so only the four known piece indices are drawn.
    if (pieces <= 0) return; // nothing delivered yet
    float forming = 0.0f;
    if (pieces == 4) {
        long started = IronManClientState.closingStart;
        // A closingStart of zero or less means closing has not begun, so the suit stays fully
        // open; otherwise it eases 1 to 0 over 30 ticks, e.g. 15 ticks in gives 0.5.
        forming = started > 0
                ? 1.0f - Mth.clamp((gameTime - started + partialTick) / 30f, 0f, 1f)
                : 1.0f;
    }
    float align = IronManClientState.coreFlicker(gameTime + partialTick);
    for (int i = 0; i < pieces; i++) {
        pose.pushPose();
        // lift the piece to its height above the feet, turned to face the front
        pose.translate(0.0f, SUIT_FEET + SuitShapes.heightAboveFeet(i) * SUIT_SCALE, SUIT_Z);
        // Turned 180 degrees so the pieces face the gantry front, which is -Z.
        pose.mulPose(Axis.YP.rotationDegrees(180.0f));
        pose.scale(SUIT_SCALE, SUIT_SCALE, SUIT_SCALE);
        SuitShapes.piece(pose, buffers, i, 1.0f, forming, align, light);
        pose.popPose();
    }
}

/** One jointed arm reaching in from the post at height y, to {@code x1} from the centre. */
private static void arm(VertexConsumer vc, PoseStack pose, int side,
                        float y, float x1, boolean clamp, int light) {
    float x0 = side * 1.21f;
    // The elbow sits 55 percent of the way from the post edge to the tip, e.g. x1=0.55 gives
    // xr=±0.765.
    float xr = side * (1.21f - ((POST_X - x1) * 0.55f)); // elbow joint
    float xe = side * x1;
    float z = (Z0 + Z1) / 2f;
    // Min and max keep the box corners ordered for either side sign.
    box(vc, pose, Math.min(x0, xr), y - 0.07f, z - 0.07f, Math.max(x0, xr), y + 0.07f, z + 0.07f, STEEL, light);
    box(vc, pose, Math.min(xr, xe), y - 0.035f, z - 0.035f, Math.max(xr, xe), y + 0.035f, z + 0.035f, CHROME, light);
    if (clamp) {
        box(vc, pose, xe - 0.05f, y - 0.14f, z - 0.05f, xe + 0.05f, y + 0.14f, z + 0.12f, DARK, light);
        // — gripper: two jaws above and below.
        box(vc, pose, xe - side * 0.10f - 0.03f, y + 0.08f, z + 0.06f, xe - side * 0.10f + 0.03f, y + 0.14f, z + 0.14f, DARK, light);
        box(vc, pose, xe - side * 0.10f - 0.03f, y - 0.14f, z + 0.06f, xe - side * 0.10f + 0.03f, y - 0.08f, z + 0.14f, DARK, light);
    } else { // plain end block
        box(vc, pose, xe - 0.04f, y - 0.10f, z - 0.10f, xe + 0.04f, y + 0.10f, z + 0.10f, YELLOW_DARK, light);
    }
}

/** A box in block units into the vertex consumer. */
private static void box(VertexConsumer vc, PoseStack pose,
                        float x0, float y0, float z0, float x1, float y1, float z1,
                        int rgb, int light) {
    FxDraw.box(vc, pose.last(), x0, y0, z0, x1, y1, z1,
            FxDraw.rgba(rgb, 1f), light, OverlayTexture.NO_OVERLAY);
}

/** A cable between two points: ten thin boxes along a parabola that sags
 *  {@code sag} blocks at its midpoint. */
private static void cable(VertexConsumer vc, PoseStack pose, Vec3 a, Vec3 b,
                          float sag, int rgb, int light) {
    float[] col = FxDraw.rgba(rgb, 1f);
    Vec3 prev = a;
    int seg = 10;
    for (int i = 1; i <= seg; i++) {
        double f = (double) i / seg;
        // Offset is sag·4f(1-f), zero at both ends and exactly sag at f=0.5.
        Vec3 next = a.lerp(b, f).add(0, -sag * 4.0 * f * (1.0 - f), 0); // parabolic slack
        Vec3 d = next.subtract(prev);
        double len = d.length();
        // Segments shorter than 1e-4 are skipped, since their angle from atan2 would be
        // meaningless.
        if (len > 1e-4) {
            pose.pushPose();
            pose.translate(prev.x, prev.y, prev.z);
            // Yaw then pitch align local +Z with the segment, so the box runs from prev towards
            // next.
            pose.mulPose(Axis.YP.rotation((float) Math.atan2(d.x, d.z)));
            pose.mulPose(Axis.XP.rotation((float) -Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
            // The extra 0.025 overlaps the next segment so joints show no gaps.
            FxDraw.box(vc, pose.last(), -0.025f, -0.025f, 0f, 0.025f, 0.025f, (float) len + 0.025f,
                    col, light, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
        prev = next;
    }
}
}
