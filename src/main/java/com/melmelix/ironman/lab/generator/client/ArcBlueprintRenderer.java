package com.melmelix.ironman.lab.generator.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxDraw;
import com.melmelix.client.ShaderCompat;
import com.melmelix.ironman.lab.generator.ArcBlueprintBlock;
import com.melmelix.ironman.lab.generator.ArcBlueprintBlockEntity;
import com.melmelix.ironman.lab.generator.ArcGeneratorBlock;
import com.melmelix.ironman.lab.generator.ArcPattern;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the Generator Blueprint's world-space preview of the Arc Generator pattern: for the
 * lowest layer that is not yet complete, missing blocks appear as translucent, gently pulsing
 * ghost models, and cells occupied by a wrong block get a red fill plus an outline. The pattern
 * scan is cached per block entity and redone every few ticks; nothing is drawn during the
 * shadow pass, while a screen is open, or when the camera is far away.
 */
public class ArcBlueprintRenderer implements BlockEntityRenderer<ArcBlueprintBlockEntity> {

    /**
     * Even unchanged, the pattern is re-read this often. Between scans the cached ghosts and wrong
     * cells are drawn as they are.
     */
    private static final int RECHECK = 10; // ticks between cache-verification scans

    /** One missing part's ghost: position relative to the block entity, world position (for
     *  tint lookups), the state to draw, and a bit mask of faces to cull. */
    private record Ghost(BlockPos rel, BlockPos at, BlockState state, int skip) {}

    private static final Direction[] DIRS = Direction.values();

    private static final class Cache {
        /**
         * Halved so tickTime - checkedAt cannot overflow and the first render always refreshes.
         */
        long checkedAt = Long.MIN_VALUE / 2;
        /**
         * Compared whole against each new scan, so caches are rebuilt only when some cell changes
         * state.
         */
        byte[] state = new byte[0]; // per entry: 0 placed / 1 missing / 2 wrong
        final List<Ghost> ghosts = new ArrayList<>();
        final List<BlockPos> wrong = new ArrayList<>();
        final Mesh wrongFill = new Mesh();
    }
    /** Weak-keyed per-entity cache — entries vanish with their block entities. */
    private static final Map<ArcBlueprintBlockEntity, Cache> CACHE = new WeakHashMap<>();

    /** Solid-white texture used for the wrong-cell fill. */
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");

    public ArcBlueprintRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public boolean shouldRenderOffScreen(ArcBlueprintBlockEntity be) {
        // The preview reaches blocks away from the blueprint, so it must keep drawing when the
        // blueprint block itself is off screen.
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(ArcBlueprintBlockEntity be) {
        BlockPos o = be.getBlockPos();
        // ±4 blocks horizontal (covers every rotation), seven blocks up from the blueprint
        return new AABB(o.getX() - 4, o.getY(), o.getZ() - 4, o.getX() + 5, o.getY() + 7, o.getZ() + 5);
    }

    @Override
    public void render(ArcBlueprintBlockEntity be, float tick, PoseStack pose,
                       MultiBufferSource buf, int light, int overlay) {
        Level level = be.getLevel();
        Minecraft mc = Minecraft.getInstance();
        if (level == null || be.isRemoved() || mc.screen != null || ShaderCompat.shadowPass()
                || !(be.getBlockState().getBlock() instanceof ArcBlueprintBlock)) return;
        // Distance early-out: skip when the camera is more than 24 blocks from origin+3.
        Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();
        if (eye.distanceToSqr(Vec3.atCenterOf(be.getBlockPos().above(3))) > 24D * 24D) return;
        Cache c = CACHE.computeIfAbsent(be, k -> new Cache());
        long tickTime = level.getGameTime();
        // The second test forces a rescan when game time goes backwards, such as after a world
        // switch.
        if (tickTime - c.checkedAt >= RECHECK || tickTime < c.checkedAt) {
            c.checkedAt = tickTime;
            refresh(level, be, c);
        }
        // one shared pulse for the ghosts and the wrong-cell fill
        float wave = Mth.sin((tickTime + tick) * 0.15F);
        if (!c.ghosts.isEmpty()) {
            float alpha = 0.45F + 0.07F * wave;
            float rr = 0.80F + 0.05F * wave, gg = 0.90F + 0.03F * wave, bb = 1.0F;
            VertexConsumer vc = buf.getBuffer(Sheets.translucentCullBlockSheet());
            BlockRenderDispatcher dispatcher = mc.getBlockRenderer();
            // A fixed seed keeps random model variants the same every frame, so ghosts don't
            // flicker.
            RandomSource random = RandomSource.create(42);
            for (Ghost g : c.ghosts) {
                pose.pushPose();
                pose.translate(g.rel().getX() + 0.5F, g.rel().getY() + 0.5F, g.rel().getZ() + 0.5F);
                // Shrunk about the cell centre so ghost faces don't z-fight with real neighbouring
                // blocks.
                pose.scale(0.996F, 0.996F, 0.996F);
                pose.translate(-0.5F, -0.5F, -0.5F);
                ghost(vc, pose, dispatcher.getBlockModel(g.state()), g, level, mc, random, rr, gg, bb, alpha);
                pose.popPose();
            }
        }
        if (!c.wrong.isEmpty()) {
            // the cached fill mesh is replayed with a pulsing brightness, then each wrong cell
            // gets a red outline
            c.wrongFill.emit(buf.getBuffer(RenderType.entityTranslucent(WHITE)), pose.last(),
                    LightTexture.FULL_BRIGHT, 1.0F + 0.3F * wave);
            VertexConsumer lines = buf.getBuffer(RenderType.lines());
            for (BlockPos w : c.wrong) {
                LevelRenderer.renderLineBox(pose, lines, new AABB(w).inflate(0.01D),
                        1.0F, 0.15F, 0.15F, 1.0F);
            }
        }
    }

    /** Emits the model's quads tinted and translucent, skipping the faces marked in the ghost's
     *  cull mask. */
    private static void ghost(VertexConsumer vc, PoseStack pose, BakedModel model, Ghost g, Level level,
                              Minecraft mc, RandomSource random, float rr, float gg, float bb, float alpha) {
        // Runs one step past the six directions to also emit quads with no cull face.
        for (int i = 0; i <= DIRS.length; i++) {
            Direction side = i < DIRS.length ? DIRS[i] : null; // null = cullface-null quads
            // Bit i of skip matches Direction ordinal i, as set in refresh.
            if (side != null && (g.skip() & (1 << side.ordinal())) != 0) continue;
            random.setSeed(42L);
            for (BakedQuad quad : model.getQuads(g.state(), side, random)) {
                float r = rr, gg2 = gg, b2 = bb;
                if (quad.isTinted()) { // apply the block's own color handler
                    int color = mc.getBlockColors().getColor(g.state(), level, g.at(), quad.getTintIndex());
                    // A color of -1 means no tint, so the base pulse color is kept.
                    if (color != -1) {
                        // Multiplies the channels by the ARGB tint. For example, 0xFF8040 scales
                        // red by 1.0, green by about 0.5 and blue by about 0.25.
                        r *= (color >> 16 & 255) / 255.0F;
                        gg2 *= (color >> 8 & 255) / 255.0F;
                        b2 *= (color & 255) / 255.0F;
                    }
                }
                vc.putBulkData(pose.last(), quad, r, gg2, b2, alpha, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            }
        }
    }

    private static void refresh(Level level, ArcBlueprintBlockEntity be, Cache c) {
        ArcPattern.Fit fit = be.fit();
        int n = ArcPattern.ENTRIES.size();
        byte[] now = new byte[n];
        for (int i = 0; i < n; i++) {
            ArcPattern.Entry e = ArcPattern.ENTRIES.get(i);
            BlockState found = level.getBlockState(ArcPattern.at(fit.origin(), fit.rot(), e));
            // A generator anywhere in the fit means the pattern is already built. The state is
            // reset to empty so the next scan rebuilds when the generator goes away.
            if (found.getBlock() instanceof ArcGeneratorBlock) {
                // A generator already stands in the pattern: clear everything and draw nothing.
                c.state = new byte[0];
                c.ghosts.clear();
                c.wrong.clear();
                c.wrongFill.clear();
                return;
            }
            // 0 is placed, 1 is missing (the cell can be replaced), 2 is wrong (another block is
            // in the way).
            now[i] = ArcPattern.fits(found, e.kind()) ? 0 : found.canBeReplaced() ? (byte) 1 : (byte) 2;
        }
        if (Arrays.equals(now, c.state)) return;
        c.state = now;
        c.ghosts.clear();
        c.wrong.clear();
        c.wrongFill.clear();
        // Only the layer of the first entry that doesn't fit is shown; 7 when everything fits.
        int layer = 7;
        for (int i = 0; i < n; i++) {
            // Assumes ENTRIES is ordered from the bottom layer up, so the first mismatch is the
            // lowest unfinished layer.
            if (now[i] != 0) { layer = ArcPattern.ENTRIES.get(i).y(); break; }
        }
        BlockPos origin = be.getBlockPos();
        // The fill mesh is baked in coordinates relative to the block entity, and render replays
        // it under the live pose.
        PoseStack pose = new PoseStack();
        for (int i = 0; i < n; i++) {
            ArcPattern.Entry e = ArcPattern.ENTRIES.get(i);
            if (now[i] == 0 || e.y() != layer) continue;
            BlockPos at = ArcPattern.at(fit.origin(), fit.rot(), e);
            BlockPos rel = at.subtract(origin);
            if (now[i] == 2) {
                c.wrong.add(rel);
                // a slightly inflated red box over the wrong cell
                pose.pushPose();
                pose.translate(rel.getX(), rel.getY(), rel.getZ());
                c.wrongFill.box(pose.last(), -0.005F, -0.005F, -0.005F, 1.005F, 1.005F, 1.005F,
                        FxDraw.rgba(0xFF2020, 0.18F), true);
                pose.popPose();
            } else {
                int skip = 0; // cull faces that touch another missing block of the same kind on this layer
                for (Direction d : DIRS) {
                    ArcPattern.Entry o = ArcPattern.entryAt(fit.origin(), fit.rot(), at.relative(d));
                    // Only adjacent ghosts of the same kind hide shared faces. Those of other
                    // kinds or layers stay fully drawn.
                    if (o != null && o.kind() == e.kind() && o.y() == layer && now[ArcPattern.ENTRIES.indexOf(o)] == 1) {
                        skip |= 1 << d.ordinal();
                    }
                }
                c.ghosts.add(new Ghost(rel, at.immutable(), ArcPattern.ghostState(e.kind()), skip));
            }
        }
    }

}
