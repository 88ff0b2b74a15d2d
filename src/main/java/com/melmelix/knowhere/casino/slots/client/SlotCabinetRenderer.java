package com.melmelix.knowhere.casino.slots.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.knowhere.SlotMachine;
import com.melmelix.knowhere.casino.slots.SlotCabinetBlock;
import com.melmelix.knowhere.casino.slots.SlotCabinetBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The slot machine cabinet, built procedurally. A few faces sample the theme
 * atlas (front, sides, jackpot fascia, marquee, reel strip, glass glare); every
 * other surface is a flat color multiplied onto the atlas's solid white swatch.
 * Drums, symbols and the lever are animated from the {@link SlotClient} clock.
 */
public class SlotCabinetRenderer implements BlockEntityRenderer<SlotCabinetBlockEntity> {

    private static final ResourceLocation TEX = MelmeLixMod.id("textures/block/slot_machine.png");
    private static final float PX = 1f / 128f;

    /* Atlas regions, {u, v, w, h} in pixels on the 128x128 atlas. */
    private static final int[] MARQUEE = {0, 0, 88, 80};       // marquee art
    private static final int[] JACKPOT_IDLE = {0, 80, 80, 20}; // jackpot fascia, idle
    private static final int[] JACKPOT_LIT = {0, 100, 80, 20}; // jackpot fascia, flashing
    private static final int[] FRONT   = {88, 0, 40, 40};    // base front
    private static final int[] SIDE    = {88, 40, 40, 40};   // side panels
    private static final int[] REEL    = {88, 80, 16, 16};   // drum striping
    private static final int[] GLARE   = {104, 80, 16, 16};  // window glass
    /**
     * The white swatch is inset one pixel from the atlas edge so sampling near its border does not
     * pick up neighbouring art.
     */
    private static final int[] WHITE   = {121, 121, 6, 6};   // solid white, pure multiplier

    /** fullbright */
    private static final int FULL = 15728880;

    /* Theme colors, multiplied onto the solid swatches. */
    private static final int GOLD       = 0xE0A838;
    private static final int GOLD_DARK  = 0x8A5E14;
    private static final int GOLD_LIGHT = 0xFFE08A;
    private static final int MAROON     = 0x5A0E22;
    private static final int BLACK      = 0x18141A;
    private static final int CHROME     = 0xC8CCD4;
    private static final int RED        = 0xE02828;
    private static final int BULB_ON    = 0xFFF0B0; // bulb, lit
    private static final int BULB_OFF   = 0x6A4A20; // bulb, dark
    private static final int RECESS     = 0x2A0A12; // dark walls of the reel window recess

    private static final float[] REEL_X = {0.26f, 0.50f, 0.74f};
    private static final float REEL_HW = 0.103f;     // drum half-width
    private static final float AXIS_Y = 1.32f;
    private static final float RADIUS = 0.30f;
    /**
     * Drum axis sits just behind the window plane so the front of a drum of radius 0.30 reaches
     * about z = 0.40.
     */
    private static final float AXIS_Z = 0.099999994f;
    private static final float STEP = (float) (Math.PI / 6d);
    private static final float WIN_X0 = 0.14f, WIN_X1 = 0.86f, WIN_Y0 = 1.04f, WIN_Y1 = 1.60f;
    private static final float HOUSING_Z = 0.50f;
    private static final float MQ_Y = 1.68f, MQ_BASE = 0.44f, MQ_RISE = 0.36f, MQ_X0 = 0.06f, MQ_X1 = 0.94f, MQ_Z1 = 0.40f, MQ_Z0 = 0.28f;

    public SlotCabinetRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public AABB getRenderBoundingBox(SlotCabinetBlockEntity be) {
        // The cabinet reaches about 1.7 blocks above its own block space (the finial tops out at
        // 2.53), so the box is stretched upward and padded by 0.25 to keep the tall parts from
        // being culled when the base is off screen.
        return new AABB(be.getBlockPos()).expandTowards(0, 1.7, 0).inflate(0.25);
    }

    @Override
    public int getViewDistance() {
        return 80;
    }

    @Override
    public void render(SlotCabinetBlockEntity be, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        BlockState st = be.getBlockState();
        Level level = be.getLevel();
        if (level == null || !(st.getBlock() instanceof SlotCabinetBlock)) return;
        BlockPos pos = be.getBlockPos();
        long key = pos.asLong();
        double now = SlotClient.now();
        int mode = SlotClient.mode(key, now);

        // Brighter of the block's own light and the light above it, per channel.
        int upLight = LevelRenderer.getLightColor(level, pos.above());
        // Light is packed as block light in the low 16 bits and sky light in the high 16; each
        // half is maxed separately so a dark block under a lit space still picks up the brighter
        // value for either channel.
        int bodyLight = Math.max(light & 0xFFFF, upLight & 0xFFFF) | (Math.max(light >>> 16, upLight >>> 16) << 16);
        Direction facing = st.getValue(SlotCabinetBlock.FACING);

        pose.pushPose();
        pose.translate(0.5f, 0f, 0.5f);
        // The cabinet is modelled facing +Z; rotating about the block centre turns it to the
        // block's facing.
        pose.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        pose.translate(-0.5f, 0f, -0.5f);

        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(TEX));
        PoseStack.Pose p = pose.last();
        cabinet(vc, p, bodyLight, mode, now, key);
        drums(vc, pose, now, key);
        lever(vc, pose, bodyLight, SlotClient.lever(key, now));

        // Symbols are only drawn within 24 blocks.
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // Compared as squared distance to avoid a square root; 24 * 24 = 576.
        if (cam.distanceToSqr(Vec3.atCenterOf(pos)) < 24 * 24) {
            symbols(pose, buffers, level, now, key);
        }

        // Translucent glass over the reel window.
        VertexConsumer glass = buffers.getBuffer(RenderType.entityTranslucent(TEX));
        // Glass is drawn last and in a translucent buffer so the drums and symbols behind it are
        // already in place when it blends.
        faceZ(glass, pose.last(), WIN_X0, WIN_Y0, WIN_X1, WIN_Y1, 0.488f, true, GLARE, 0xFFFFFF, 1f, FULL);
        pose.popPose();
    }

    /**
     * Every static surface of the cabinet: base, button deck, jackpot fascia,
     * reel housing with its bulbs, and the arched marquee.
     */
    private static void cabinet(VertexConsumer vc, PoseStack.Pose p, int light, int mode, double now, long key) {
        // Plinth and base body.
        box(vc, p, 0.04f, 0f, 0.04f, 0.96f, 0.06f, 0.90f, GOLD, light);
        box(vc, p, 0.07f, 0.06f, 0.07f, 0.93f, 0.62f, 0.86f, MAROON, light);
        faceZ(vc, p, 0.09f, 0.08f, 0.91f, 0.60f, 0.861f, true, FRONT, 0xFFFFFF, 0.95f, light);
        faceX(vc, p, 0.931f, 0.08f, 0.10f, 0.60f, 0.84f, true, SIDE, light);
        faceX(vc, p, 0.069f, 0.08f, 0.10f, 0.60f, 0.84f, false, SIDE, light);

        // Button deck and its front lip.
        box(vc, p, 0.06f, 0.62f, 0.50f, 0.94f, 0.68f, 0.92f, BLACK, light);
        box(vc, p, 0.06f, 0.60f, 0.90f, 0.94f, 0.64f, 0.93f, GOLD, light);

        // Buttons light up unless the reels are spinning.
        boolean free = mode != 1;
        // Lit parts use full brightness so they glow regardless of surrounding light; dim parts
        // fall back to the body light.
        int lit = free ? FULL : light;
        box(vc, p, 0.16f, 0.68f, 0.70f, 0.26f, 0.70f, 0.80f, free ? 0xFF4040 : 0x802020, lit);
        box(vc, p, 0.30f, 0.68f, 0.70f, 0.40f, 0.70f, 0.80f, free ? 0xFFD040 : 0x806020, lit);
        box(vc, p, 0.44f, 0.68f, 0.70f, 0.54f, 0.70f, 0.80f, free ? 0x50E060 : 0x207030, lit);
        box(vc, p, 0.62f, 0.68f, 0.66f, 0.86f, 0.715f, 0.84f, CHROME, light);
        box(vc, p, 0.65f, 0.715f, 0.69f, 0.83f, 0.725f, 0.81f, free ? 0xFF3030 : 0x701818, lit);

        // Jackpot fascia block; the art flashes at 3 Hz while a jackpot plays.
        box(vc, p, 0.08f, 0.68f, 0.12f, 0.92f, 0.97f, 0.52f, GOLD_DARK, light);
        // now * 6 gives six half-periods per second, so the art is lit for 1/6 s and idle for 1/6
        // s, a 3 Hz flash; the bulbs in on() use the same test so they blink in step.
        boolean flash = mode == 2 && ((int) (now * 6) % 2) == 0;
        faceZ(vc, p, 0.12f, 0.715f, 0.88f, 0.935f, 0.522f, true, flash ? JACKPOT_LIT : JACKPOT_IDLE, 0xFFFFFF, 1f, FULL);
        frameZ(vc, p, 0.08f, 0.68f, 0.92f, 0.97f, 0.12f, 0.715f, 0.88f, 0.935f, 0.523f, GOLD, light);

        // Reel housing shell.
        faceX(vc, p, 0.94f, 0.97f, 0.05f, 1.68f, 0.50f, true, SIDE, light);
        faceX(vc, p, 0.06f, 0.97f, 0.05f, 1.68f, 0.50f, false, SIDE, light);
        faceZ(vc, p, 0.06f, 0.97f, 0.94f, 1.68f, 0.05f, false, WHITE, MAROON, 0.6f, light);
        faceY(vc, p, 0.06f, 0.05f, 0.94f, 0.50f, 1.68f, true, GOLD_DARK, light);

        // Window frame and its inner trim.
        frameZ(vc, p, 0.06f, 0.97f, 0.94f, 1.68f, WIN_X0, WIN_Y0, WIN_X1, WIN_Y1, HOUSING_Z, GOLD, light);
        frameZ(vc, p, WIN_X0, WIN_Y0, WIN_X1, WIN_Y1, 0.155f, 1.055f, 0.845f, 1.585f, 0.502f, GOLD_LIGHT, light);

        // Recess behind the window: floor, ceiling, side walls and back.
        float rz = MQ_Z1 - 0.04f;
        faceY(vc, p, WIN_X0, rz, WIN_X1, HOUSING_Z, WIN_Y0, true, RECESS, light);
        faceY(vc, p, WIN_X0, rz, WIN_X1, HOUSING_Z, WIN_Y1, false, RECESS, light);
        faceX(vc, p, WIN_X0, WIN_Y0, rz, WIN_Y1, HOUSING_Z, true, WHITE, RECESS, light);
        faceX(vc, p, WIN_X1, WIN_Y0, rz, WIN_Y1, HOUSING_Z, false, WHITE, RECESS, light);
        faceZ(vc, p, WIN_X0, WIN_Y0, WIN_X1, WIN_Y1, 0.06f, true, WHITE, 0x100408, 1f, light);

        // Dividers between the reels.
        for (float dx : new float[]{0.38f, 0.62f}) {
            box(vc, p, dx - 0.012f, WIN_Y0, 0.30f, dx + 0.012f, WIN_Y1, 0.47f, GOLD, light);
        }

        // Pay-line arrows on both sides of the window.
        arrow(vc, p, 0.144f, 0.06f, 0.504f, mode == 2);
        arrow(vc, p, 0.856f, -0.06f, 0.504f, mode == 2);

        // Bulb columns beside the window.
        for (int k = 0; k < 6; k++) {
            float y = 1.0749999f + k * 0.098f;
            bulb(vc, p, 0.1f, y, HOUSING_Z, on(mode, now, k, key), light);
            // The right column uses indices 11 down to 6 so the chase runs up one side and down
            // the other as a single loop of 12.
            bulb(vc, p, 0.9f, y, HOUSING_Z, on(mode, now, 11 - k, key), light);
        }

        // Marquee art, front and back.
        faceZ(vc, p, MQ_X0, MQ_Y, MQ_X1, 2.48f, MQ_Z1, true, MARQUEE, 0xFFFFFF, 1f, FULL);
        faceZ(vc, p, MQ_X0, MQ_Y, MQ_X1, 2.48f, MQ_Z0, false, MARQUEE, 0x503018, 1f, light);
        archEdge(vc, p, light);

        // Bulbs along the arch.
        for (int i = 0; i < 13; i++) {
            // The half offset centres each of the 13 bulbs in its slice, so none sit on the arch
            // ends.
            float u = (i + 0.5f) / 13f;
            float x = MQ_X0 + (MQ_X1 - MQ_X0) * u;
            // Bulbs sit 0.022 below the arch line so they stay inside the edge band.
            float y = archTop(u) - 0.022f;
            // Arch bulbs start at index 20 so their chase phase differs from the two window
            // columns.
            bulb(vc, p, x, y, MQ_Z1, on(mode, now, i + 20, key), light);
        }

        // Finial on the arch apex.
        box(vc, p, 0.47f, 2.47f, 0.31f, 0.53f, 2.53f, 0.37f, GOLD_LIGHT, light);
        // Lever mount on the right side.
        box(vc, p, 0.94f, 1.06f, 0.20f, 0.975f, 1.28f, 0.36f, CHROME, light);
    }

    /**
     * The arch height at u in [0,1] across the marquee: a half ellipse rising
     * MQ_RISE above the shoulder at MQ_Y + MQ_BASE.
     */
    private static float archTop(float u) {
        // c maps u in [0,1] to [-1,1], so u = 0.5 gives the apex, archTop = MQ_Y + MQ_BASE +
        // MQ_RISE = 2.48, matching the marquee top.
        float c = 2f * u - 1f;
        // The max with 0 guards against float rounding at u = 0 or 1 making 1 - c*c slightly
        // negative and sqrt returning NaN.
        float h = (float) Math.sqrt(Math.max(0f, 1f - c * c));
        return MQ_Y + MQ_BASE + MQ_RISE * h;
    }

    /**
     * The marquee's edge band: flat sides up to the shoulder, then 18 quads
     * following the arch in alternating gold tones.
     */
    private static void archEdge(VertexConsumer vc, PoseStack.Pose p, int light) {
        faceX(vc, p, MQ_X0, MQ_Y, MQ_Z0, MQ_Y + MQ_BASE, MQ_Z1, false, WHITE, GOLD, light);
        faceX(vc, p, MQ_X1, MQ_Y, MQ_Z0, MQ_Y + MQ_BASE, MQ_Z1, true, WHITE, GOLD, light);
        int n = 18;
        for (int i = 0; i < n; i++) {
            float u0 = i / (float) n, u1 = (i + 1) / (float) n;
            float x0 = MQ_X0 + (MQ_X1 - MQ_X0) * u0, x1 = MQ_X0 + (MQ_X1 - MQ_X0) * u1;
            float y0 = archTop(u0), y1 = archTop(u1);
            // Outward normal of the segment: (-(y1-y0), (x1-x0), 0) normalized.
            float nx = -(y1 - y0), ny = (x1 - x0);
            float len = Mth.sqrt(nx * nx + ny * ny);
            // len is never zero here because x1 - x0 is always positive.
            nx /= len; ny /= len;
            int c = (i % 2 == 0) ? GOLD : GOLD_LIGHT;
            // front pair at MQ_Z1, rear pair at MQ_Z0
            quad(vc, p, x0, y0, MQ_Z1, x1, y1, MQ_Z1, x1, y1, MQ_Z0, x0, y0, MQ_Z0, WHITE, c, 1f, light, nx, ny, 0f);
        }
    }

    /** Whether bulb i is lit for the current mode. */
    private static boolean on(int mode, double now, int i, long key) {
        if (mode == 2) return ((int) (now * 6) % 2) == 0;   // jackpot: all bulbs blink together
        // Bulbs chase in groups of three with one of every three dark, stepping 14 times a second;
        // the index i shifts the pattern along the row.
        if (mode == 1) return (((int) (now * 14) + i) % 3) != 0; // spinning: fast chase
        // floorMod keeps the phase in 0..6 even when the packed position is negative, so each
        // cabinet's idle chase starts at a fixed offset that depends on where it stands.
        int phase = (int) Math.floorMod(key * 31L, 7L);
        return (((int) (now * 3) + i + phase) % 4) != 0;    // idle: slow chase, offset per cabinet
    }

    private static void bulb(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z, boolean on, int light) {
        float r = 0.017f;
        box(vc, p, x - r, y - r, z, x + r, y + r, z + 0.022f, on ? BULB_ON : BULB_OFF, on ? FULL : light);
    }

    /** A pay-line arrow at the reel axis height, pointing along len. */
    private static void arrow(VertexConsumer vc, PoseStack.Pose p, float x, float len, float z, boolean blink) {
        float h = 0.035f;
        int c = blink ? 0xFFFF60 : RED;
        // The two middle vertices coincide to form a triangle pointing along len; negative len
        // flips it for the right side.
        quad(vc, p, x, AXIS_Y - h, z, x + len, AXIS_Y, z, x + len, AXIS_Y, z, x, AXIS_Y + h, z, WHITE, c, 1f, FULL,
                0f, 0f, 1f);
    }

    /** The three drums, each drawn as the visible segments of a 12-sided cylinder. */
    private static void drums(VertexConsumer vc, PoseStack pose, double now, long key) {
        for (int r = 0; r < 3; r++) {
            double pos = SlotClient.reelPos(key, r, now);
            float x0 = REEL_X[r] - REEL_HW, x1 = REEL_X[r] + REEL_HW;
            int base = Mth.floor(pos);
            for (int k = base - 3; k <= base + 3; k++) {
                // Each drum segment sits at angle (k - pos) * STEP, so with pos = 4.25 segment 4
                // is at -PI/24 and segment 5 at +PI/8; STEP = PI/6 makes 12 segments per full
                // turn.
                float a = (float) ((k - pos) * STEP);
                float a0 = a - STEP / 2f, a1 = a + STEP / 2f;
                // Segments past about 83 degrees from forward are skipped since they curve away
                // behind the window; base plus or minus 3 segments covers every angle that can
                // pass this test.
                if (Math.abs(a) > 1.45f) continue;
                float y0 = AXIS_Y + RADIUS * Mth.sin(a0), z0 = AXIS_Z + RADIUS * Mth.cos(a0);
                float y1 = AXIS_Y + RADIUS * Mth.sin(a1), z1 = AXIS_Z + RADIUS * Mth.cos(a1);
                float s0 = drumShade(a0), s1 = drumShade(a1);
                PoseStack.Pose p = pose.last();
                vertex(vc, p, x0, y0, z0, atlasU(REEL, 0), atlasV(REEL, 1), 0xFFFFFF, s0, FULL, 0f, 1f, 0f);
                vertex(vc, p, x1, y0, z0, atlasU(REEL, 1), atlasV(REEL, 1), 0xFFFFFF, s0, FULL, 0f, 1f, 0f);
                vertex(vc, p, x1, y1, z1, atlasU(REEL, 1), atlasV(REEL, 0), 0xFFFFFF, s1, FULL, 0f, 1f, 0f);
                vertex(vc, p, x0, y1, z1, atlasU(REEL, 0), atlasV(REEL, 0), 0xFFFFFF, s1, FULL, 0f, 1f, 0f);
            }
        }
    }

    /** Cylinder shade: brightest facing forward, darkening toward the top and bottom. */
    private static float drumShade(float a) {
        // Negative cosines are clamped so segments turned away never go below 0.4 brightness; a
        // forward face gets 1.0.
        float c = Math.max(0f, Mth.cos(a));
        return 0.4f + 0.6f * c * c;
    }

    /** Per-symbol cache of the item model and the sprites taken from its quads;
        rebuilt only when the item model for a symbol changes. */
    private static final BakedModel[] ICON_MODELS = new BakedModel[16];
    private static final TextureAtlasSprite[][] ICON_SPRITES = new TextureAtlasSprite[16][];

    private static TextureAtlasSprite[] sprites(int symbol, Level level) {
        // The symbol is clamped only for the cache slot; the raw value still goes to
        // SlotClient.icon, so out-of-range symbols share the end slots and just rebuild whenever
        // the model there changes.
        int i = Mth.clamp(symbol, 0, ICON_MODELS.length - 1);
        ItemStack st = SlotClient.icon(symbol);
        BakedModel m = Minecraft.getInstance().getItemRenderer().getModel(st, level, null, 0);
        // The cache is keyed on model identity, so a resource reload that swaps the model rebuilds
        // the sprite list on next use.
        if (ICON_MODELS[i] == m && ICON_SPRITES[i] != null) return ICON_SPRITES[i];
        List<TextureAtlasSprite> out = new ArrayList<>();
        if (!m.isCustomRenderer()) {
            // A fixed seed keeps the quad list, and so the sprite order, the same on every
            // rebuild.
            for (BakedQuad q : m.getQuads(null, null, RandomSource.create(42L))) {
                // Each sprite is kept once even when many quads share it, so a symbol is drawn
                // once per distinct texture.
                if (!out.contains(q.getSprite())) out.add(q.getSprite());
            }
        }
        // Custom-rendered or quadless models fall back to the particle sprite, so the returned
        // array is never empty.
        if (out.isEmpty()) out.add(m.getParticleIcon());
        ICON_SPRITES[i] = out.toArray(new TextureAtlasSprite[0]);
        ICON_MODELS[i] = m;
        return ICON_SPRITES[i];
    }

    /**
     * The symbols on the drums, taken from each item's sprites and bent onto
     * the cylinder in strips. The gauntlet symbol is drawn as a 3D item instead
     * unless low-performance mode is on.
     */
    private static void symbols(PoseStack pose, MultiBufferSource buffers, Level level, double now, long key) {
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
        PoseStack.Pose p = pose.last();
        float half = 0.24609143f;
        // Icon width is the smaller of 0.09476 and 0.3 * half (about 0.0738), which keeps icons
        // narrower than the drum half-width REEL_HW.
        float hw = Math.min(0.09476f, 0.3f * half);
        float rr = 0.30600002f; // just outside the drum surface
        int strips = 6;
        // Gauntlets are rendered after all the flat symbols.
        List<float[]> gauntlets = new ArrayList<>(3);
        for (int r = 0; r < 3; r++) {
            double pos = SlotClient.reelPos(key, r, now);
            int center = Mth.floor(pos);
            float x0 = REEL_X[r] - hw, x1 = REEL_X[r] + hw;
            for (int ofs = center - 2; ofs <= center + 3; ofs++) {
                float pa = (float) ((ofs - pos) * STEP);
                // Symbols use a narrower cutoff than the drum segments (1.25 vs 1.45 rad) so an
                // icon never hangs past the edge of the drawn drum surface.
                if (Math.abs(pa) > 1.25f) continue;
                // floorMod wraps negative and large reel positions onto the 12 strip entries.
                int symbol = SlotClient.STRIPS[r][Math.floorMod(ofs, 12)];
                // Symbol 11 is collected for a 3D pass after this loop so that every flat symbol
                // goes into the block-atlas buffer first, before the item renderer draws into the
                // buffers.
                if (symbol == 11 && !LowPerf.on()) {
                    gauntlets.add(new float[]{REEL_X[r], pa});
                    continue;
                }
                for (TextureAtlasSprite sp : sprites(symbol, level)) {
                    for (int s = 0; s < strips; s++) {
                        float f0 = (float) s / strips, f1 = (float) (s + 1) / strips;
                        // Each sprite spans 2 * half radians of drum, split into 6 strips; with
                        // half about 0.246 each strip covers about 0.082 rad, so the flat icon
                        // follows the curve.
                        float a0 = pa - half + 2f * half * f0, a1 = pa - half + 2f * half * f1;
                        float y0 = AXIS_Y + rr * Mth.sin(a0), z0 = AXIS_Z + rr * Mth.cos(a0);
                        float y1 = AXIS_Y + rr * Mth.sin(a1), z1 = AXIS_Z + rr * Mth.cos(a1);
                        // V runs from getV1 at the lower angle to getV0 at the upper one, so the
                        // sprite is upright on the drum's front face.
                        float v0a = sp.getV1() + (sp.getV0() - sp.getV1()) * f0;
                        float v1a = sp.getV1() + (sp.getV0() - sp.getV1()) * f1;
                        float s0 = drumShade(a0), s1 = drumShade(a1);
                        vertex(vc, p, x0, y0, z0, sp.getU0(), v0a, 0xFFFFFF, s0, FULL, 0f, 1f, 0f);
                        vertex(vc, p, x1, y0, z0, sp.getU1(), v0a, 0xFFFFFF, s0, FULL, 0f, 1f, 0f);
                        vertex(vc, p, x1, y1, z1, sp.getU1(), v1a, 0xFFFFFF, s1, FULL, 0f, 1f, 0f);
                        vertex(vc, p, x0, y1, z1, sp.getU0(), v1a, 0xFFFFFF, s1, FULL, 0f, 1f, 0f);
                    }
                }
            }
        }
        for (float[] g : gauntlets) gauntlet(pose, buffers, level, g[0], g[1]);
    }

    private static ItemStack gauntletStack;
    /** Model-space center of the gauntlet (in pixels), its scale and its distance from the drum axis. */
    private static final float G_CX = 6.95f, G_CY = 4.5f, G_CZ = 8.65f, G_SCALE = 0.13f, G_OUT = 0.328f;

    /** The gauntlet item, riding the drum at angle pa. */
    private static void gauntlet(PoseStack pose, MultiBufferSource buffers, Level level, float x, float pa) {
        // The stack is created once on first use and reused for every later draw.
        if (gauntletStack == null) gauntletStack = new ItemStack(SlotMachine.item(11));
        pose.pushPose();
        pose.translate(x, AXIS_Y, AXIS_Z);
        // The item is rotated by -pa about X to match the drum angle; the drum puts positive
        // angles upward in Y, which in this rotation needs the opposite sign.
        pose.mulPose(Axis.XP.rotation(-pa));
        pose.translate(0, 0, G_OUT);
        pose.scale(G_SCALE, G_SCALE, G_SCALE);
        // After moving out to the drum surface, the item is turned 90 degrees so its face points
        // outward from the axis rather than along it.
        pose.mulPose(Axis.XP.rotationDegrees(90f));
        // Move the model's center onto the origin.
        pose.translate(0.5f - G_CX / 16f, 0.5f - G_CY / 16f, 0.5f - G_CZ / 16f);
        Minecraft.getInstance().getItemRenderer().renderStatic(
                gauntletStack, ItemDisplayContext.NONE, FULL, OverlayTexture.NO_OVERLAY, pose, buffers, level, 0);
        pose.popPose();
    }

    /** The pull lever: a chrome shaft in a grey cup, a red ball and a highlight.
     *  Rotates about the cup by the angle from {@link SlotClient#lever}. */
    private static void lever(VertexConsumer vc, PoseStack pose, int light, float angle) {
        pose.pushPose();
        pose.translate(0.985f, 1.17f, 0.28f);
        pose.mulPose(Axis.XP.rotation(angle));
        PoseStack.Pose p = pose.last();
        box(vc, p, -0.012f, 0.00f, -0.012f, 0.012f, 0.48f, 0.012f, CHROME, light);
        box(vc, p, -0.022f, -0.03f, -0.022f, 0.022f, 0.03f, 0.022f, 0x8A8E96, light);
        box(vc, p, -0.045f, 0.46f, -0.045f, 0.045f, 0.55f, 0.045f, RED, light);
        box(vc, p, -0.03f, 0.47f, 0.045f, 0f, 0.53f, 0.047f, 0xFF9090, light);
        pose.popPose();
    }

    /* Texture coordinates at fraction f across an atlas region. */
    private static float atlasU(int[] r, float f) {
        // PX is 1/128, converting atlas pixels to 0..1 texture coordinates; e.g. REEL u at f = 1
        // is (88 + 16) / 128 = 0.8125.
        return (r[0] + r[2] * f) * PX;
    }

    private static float atlasV(int[] r, float f) {
        return (r[1] + r[3] * f) * PX;
    }

    // ── geometry ───────────────────────────────────────────────────────────

    private static void box(VertexConsumer vc, PoseStack.Pose p, float x0, float y0, float z0, float x1, float y1, float z1, int rgb, int light) {
        // Each box face gets its own brightness factor (front 0.92, back 0.70, sides 0.80, top
        // 1.0, bottom 0.50) to fake directional shading on flat colors.
        faceZ(vc, p, x0, y0, x1, y1, z1, true, WHITE, rgb, 0.92f, light);
        faceZ(vc, p, x0, y0, x1, y1, z0, false, WHITE, rgb, 0.70f, light);
        faceX(vc, p, x1, y0, z0, y1, z1, true, WHITE, rgb, light);
        faceX(vc, p, x0, y0, z0, y1, z1, false, WHITE, rgb, light);
        faceY(vc, p, x0, z0, x1, z1, y1, true, rgb, light);
        faceY(vc, p, x0, z0, x1, z1, y0, false, rgb, light);
    }

    /**
     * Single plane facing +Z (front) or -Z.
     */
    private static void faceZ(VertexConsumer vc, PoseStack.Pose p, float x0, float y0, float x1, float y1, float z, boolean front, int[] uv, int rgb, float k, int light) {
        // The back face lists its vertices mirrored in X so the winding and texture both read
        // correctly from behind.
        float nz = front ? 1f : -1f;
        if (front) {
            vertex(vc, p, x0, y0, z, atlasU(uv, 0), atlasV(uv, 1), rgb, k, light, 0f, 0f, nz);
            vertex(vc, p, x1, y0, z, atlasU(uv, 1), atlasV(uv, 1), rgb, k, light, 0f, 0f, nz);
            vertex(vc, p, x1, y1, z, atlasU(uv, 1), atlasV(uv, 0), rgb, k, light, 0f, 0f, nz);
            vertex(vc, p, x0, y1, z, atlasU(uv, 0), atlasV(uv, 0), rgb, k, light, 0f, 0f, nz);
        } else {
            vertex(vc, p, x1, y0, z, atlasU(uv, 0), atlasV(uv, 1), rgb, k, light, 0f, 0f, nz);
            vertex(vc, p, x0, y0, z, atlasU(uv, 1), atlasV(uv, 1), rgb, k, light, 0f, 0f, nz);
            vertex(vc, p, x0, y1, z, atlasU(uv, 1), atlasV(uv, 0), rgb, k, light, 0f, 0f, nz);
            vertex(vc, p, x1, y1, z, atlasU(uv, 0), atlasV(uv, 0), rgb, k, light, 0f, 0f, nz);
        }
    }

    /**
     * Single plane facing +X (right) or -X (left), untinted.
     */
    private static void faceX(VertexConsumer vc, PoseStack.Pose p, float x, float y0, float z0, float y1, float z1, boolean plus, int[] uv, int light) {
        faceX(vc, p, x, y0, z0, y1, z1, plus, uv, 0xFFFFFF, light);
    }

    /** {@link #faceX} tinted with a color. */
    private static void faceX(VertexConsumer vc, PoseStack.Pose p, float x, float y0, float z0, float y1, float z1, boolean plus, int[] uv, int rgb, int light) {
        float nx = plus ? 1f : -1f;
        float k = 0.80f; // side walls
        if (plus) {
            vertex(vc, p, x, y0, z1, atlasU(uv, 0), atlasV(uv, 1), rgb, k, light, nx, 0f, 0f);
            vertex(vc, p, x, y0, z0, atlasU(uv, 1), atlasV(uv, 1), rgb, k, light, nx, 0f, 0f);
            vertex(vc, p, x, y1, z0, atlasU(uv, 1), atlasV(uv, 0), rgb, k, light, nx, 0f, 0f);
            vertex(vc, p, x, y1, z1, atlasU(uv, 0), atlasV(uv, 0), rgb, k, light, nx, 0f, 0f);
        } else {
            vertex(vc, p, x, y0, z0, atlasU(uv, 0), atlasV(uv, 1), rgb, k, light, nx, 0f, 0f);
            vertex(vc, p, x, y0, z1, atlasU(uv, 1), atlasV(uv, 1), rgb, k, light, nx, 0f, 0f);
            vertex(vc, p, x, y1, z1, atlasU(uv, 1), atlasV(uv, 0), rgb, k, light, nx, 0f, 0f);
            vertex(vc, p, x, y1, z0, atlasU(uv, 0), atlasV(uv, 0), rgb, k, light, nx, 0f, 0f);
        }
    }

    /**
     * Single plane facing +Y (top) or -Y (bottom), flat-colored.
     */
    private static void faceY(VertexConsumer vc, PoseStack.Pose p, float x0, float z0, float x1, float z1, float y, boolean up, int rgb, int light) {
        float ny = up ? 1f : -1f;
        float k = up ? 1f : 0.50f;  // bottoms are drawn darker
        if (up) {
            vertex(vc, p, x0, y, z1, atlasU(WHITE, 0), atlasV(WHITE, 1), rgb, k, light, 0f, ny, 0f);
            vertex(vc, p, x1, y, z1, atlasU(WHITE, 1), atlasV(WHITE, 1), rgb, k, light, 0f, ny, 0f);
            vertex(vc, p, x1, y, z0, atlasU(WHITE, 1), atlasV(WHITE, 0), rgb, k, light, 0f, ny, 0f);
            vertex(vc, p, x0, y, z0, atlasU(WHITE, 0), atlasV(WHITE, 0), rgb, k, light, 0f, ny, 0f);
        } else {
            vertex(vc, p, x0, y, z0, atlasU(WHITE, 0), atlasV(WHITE, 1), rgb, k, light, 0f, ny, 0f);
            vertex(vc, p, x1, y, z0, atlasU(WHITE, 1), atlasV(WHITE, 1), rgb, k, light, 0f, ny, 0f);
            vertex(vc, p, x1, y, z1, atlasU(WHITE, 1), atlasV(WHITE, 0), rgb, k, light, 0f, ny, 0f);
            vertex(vc, p, x0, y, z1, atlasU(WHITE, 0), atlasV(WHITE, 0), rgb, k, light, 0f, ny, 0f);
        }
    }

    /**
     * A +Z frame cut from an {@code o}uter rect around an {@code i}nner
     * hole, at {@code z}.
     */
    private static void frameZ(VertexConsumer vc, PoseStack.Pose p, float ox0, float oy0, float ox1, float oy1, float ix0, float iy0, float ix1, float iy1, float z, int rgb, int light) {
        faceZ(vc, p, ox0, oy0, ox1, iy0, z, true, WHITE, rgb, 1f, light);
        faceZ(vc, p, ox0, iy1, ox1, oy1, z, true, WHITE, rgb, 1f, light);
        faceZ(vc, p, ox0, iy0, ix0, iy1, z, true, WHITE, rgb, 0.95f, light);
        faceZ(vc, p, ix1, iy0, ox1, iy1, z, true, WHITE, rgb, 0.95f, light);
    }

    /**
     * An arbitrary quad with an explicit normal.
     */
    private static void quad(VertexConsumer vc, PoseStack.Pose p, float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, int[] uv, int rgb, float k, int light, float nx, float ny, float nz) {
        vertex(vc, p, x0, y0, z0, atlasU(uv, 0), atlasV(uv, 1), rgb, k, light, nx, ny, nz);
        vertex(vc, p, x1, y1, z1, atlasU(uv, 1), atlasV(uv, 1), rgb, k, light, nx, ny, nz);
        vertex(vc, p, x2, y2, z2, atlasU(uv, 1), atlasV(uv, 0), rgb, k, light, nx, ny, nz);
        vertex(vc, p, x3, y3, z3, atlasU(uv, 0), atlasV(uv, 0), rgb, k, light, nx, ny, nz);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z, float u, float v, int rgb, float k, int light, float nx, float ny, float nz) {
        // k above 1 could push a channel past 255, so each is capped; alpha is always opaque.
        int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) * k));
        int g = Math.min(255, (int) (((rgb >> 8) & 0xFF) * k));
        int b = Math.min(255, (int) ((rgb & 0xFF) * k));
        vc.addVertex(p, x, y, z).setColor(r, g, b, 0xFF).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, nx, ny, nz);
    }
}
