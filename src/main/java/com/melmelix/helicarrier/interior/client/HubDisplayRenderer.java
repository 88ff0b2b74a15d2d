package com.melmelix.helicarrier.interior.client;

import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.helicarrier.interior.HubDisplayBlock;
import com.melmelix.helicarrier.interior.HubDisplayKind;
import com.melmelix.helicarrier.interior.HubFixtureBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Procedurally drawn flat displays for the hub: no textures, just primitives.
 *
 * <p>Each panel is a bezel and glass face on the solid layer, with animated content recorded into
 * HoloDraw's glow layer. All motion comes from {@code hash(seed, a, b)} keyed on the block
 * position and game time, so panels keep no state between frames.
 */
public class HubDisplayRenderer implements BlockEntityRenderer<HubFixtureBlockEntity> {

    private static final int BEZEL = 0x16191E, GLASS = 0x04101C, CYAN = 0x38D8FF, TEAL = 0x2FE0C0,
            WHITE = 0xE8F8FF, AMBER = 0xFFB347, RED = 0xFF4A4A, GREEN = 0x6DFF8A, GRID = 0x1E5A78;

    /** Panel face sits just in front of the block's -Z (facing-local) face. */
    private static final float Z = -0.42f;

    public HubDisplayRenderer(BlockEntityRendererProvider.Context context) {}

    public int getViewDistance() { return 64; }

    @Override
    public AABB getRenderBoundingBox(HubFixtureBlockEntity be) {
        // The block may briefly not be a HubDisplayBlock, for example during a replacement, so MAP
        // sizes the box in that case instead of reading a missing property.
        HubDisplayKind kind = be.getBlockState().getBlock() instanceof HubDisplayBlock
                ? be.getBlockState().getValue(HubDisplayBlock.KIND) : HubDisplayKind.MAP;
        // The box has a minimum half-size even for small kinds; the width is used for both X and Z
        // because the panel can face any horizontal direction.
        float hw = Math.max(3.6f, kind.width / 2f + 0.2f), hh = Math.max(2.6f, kind.height / 2f + 0.2f);
        return new AABB(be.getBlockPos()).inflate(hw, hh, hw);
    }

    @Override
    public void render(HubFixtureBlockEntity be, float partial, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        BlockState state = be.getBlockState();
        // Without a level there is no game time, and a state from another block has no KIND or
        // FACING, so nothing is drawn.
        if (be.getLevel() == null || !(state.getBlock() instanceof HubDisplayBlock)) return;
        HubDisplayKind kind = state.getValue(HubDisplayBlock.KIND);
        Direction facing = state.getValue(HubDisplayBlock.FACING);
        BlockPos pos = be.getBlockPos();

        // Time freezes in low-performance mode; otherwise game time (wrapped per day) plus the
        // partial tick so sweeps stay smooth.
        boolean still = LowPerf.on();
        // Game time is wrapped to one day so the float keeps enough precision for smooth
        // fractional motion; without the wrap, large tick counts would make the animation judder.
        // Every animation jumps once at the wrap.
        float t = still ? 0f : (be.getLevel().getGameTime() % 24000L) + partial;
        // Folding the packed position's high and low halves together gives each panel its own
        // stable seed, so neighbouring panels animate out of step with one another.
        int seed = Long.hashCode(pos.asLong());
        float hw = kind.width / 2f, hh = kind.height / 2f;

        pose.pushPose();
        // Rotate into the block's facing so everything below is drawn in a facing-local frame
        // (+X right, +Y up, the face toward -Z).
        pose.translate(0.5, 0.5, 0.5);
        // Negating the yaw turns the facing direction onto local -Z; the earlier translate makes
        // the rotation pivot on the block centre.
        pose.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        PoseStack.Pose p = pose.last();

        if (kind == HubDisplayKind.WHITEBOARD) {
            // The whiteboard draws its own surface; no glow layer, no animation.
            BannerLabScreens.whiteboard(buffers, p, hw, hh, Z, light, seed);
            // Each early return pops the pose it pushed; a missing pop would leave the stack
            // unbalanced for later renderers.
            pose.popPose();
            return;
        }

        // Bezel and glass face on the solid layer; content goes on the glow layer.
        VertexConsumer solid = buffers.getBuffer(HoloDraw.solid());
        if (kind == HubDisplayKind.RADAR) {
            HoloDraw.box(solid, p, -0.35f, -0.35f, -0.50f, 0.35f, 0.35f, -0.42999998f, BEZEL, 1f, light);
            HoloDraw.arc(solid, p, 0, 0, hw - 0.22f, hw, 0, Mth.TWO_PI, 48, Z, BEZEL, 1f, light);
            // The glass is drawn at full brightness so the screen does not darken with world
            // light, while the bezel keeps the block's light.
            HoloDraw.arc(solid, p, 0, 0, 0, hw - 0.22f, 0, Mth.TWO_PI, 48, Z, GLASS, 1f, 0x00F000F0);
        } else {
            HoloDraw.box(solid, p, -hw - 0.08f, -hh - 0.08f, -0.48f, hw + 0.08f, hh + 0.08f, -0.42499998f, BEZEL, 1f, light);
            HoloDraw.rect(solid, p, -hw, -hh, hw, hh, Z, GLASS, 1f, 0x00F000F0);
        }
        // During a shader shadow pass only the solid bezel and glass are drawn, so the glow
        // content casts no shadow. The pose is popped before returning.
        if (ShaderCompat.shadowPass()) { pose.popPose(); return; }
        VertexConsumer vc = buffers.getBuffer(HoloDraw.glow());
        // The small forward offset, and the further ones inside each layout, separate coplanar
        // layers so they don't z-fight.
        float z = Z + 0.004f; // content plane in front of the face
        switch (kind) {
            case TACTICAL -> tactical(vc, p, hw, hh, z, t, seed);
            case RADAR -> radar(vc, p, hw - 0.22f, z, t, seed);
            case GAMMA -> gamma(vc, p, hw, hh, z, t);
            case VITALS -> vitals(vc, p, hw, hh, z, t, seed);
            case MAP -> map(vc, p, hw, hh, z, t, seed);
            case FEED -> feed(vc, p, hw, hh, z, t, seed);
            case BRIEF_WALL -> briefWall(vc, p, hw, hh, z, t, seed);
            case OPS_WALL -> opsWall(vc, p, hw, hh, z, t, seed);
            case TESSERACT_SCAN -> BannerLabScreens.scan(vc, p, hw, hh, z, t);
            default -> {}
        }
        pose.popPose();
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------------

    /** Shared header strip: cyan band with white "word" ticks (hash-picked lengths). */
    private static void header(VertexConsumer vc, PoseStack.Pose p, float hw, float hh, float z, int seed) {
        HoloDraw.rect(vc, p, -hw + 0.1f, hh - 0.2f, hw - 0.1f, hh - 0.08f, z, CYAN, 0.22f, 0x00F000F0);
        for (int i = 0; i < 5; i++) {
            float x = -hw + 0.16f + i * 0.34f;
            float w = 0.12f + 0.12f * HoloDraw.hash(seed, i, 3);
            HoloDraw.rect(vc, p, x, hh - 0.17f, x + w, hh - 0.11f, z + 0.002f, WHITE, 0.7f, 0x00F000F0);
        }
    }

    /** TACTICAL: land map with a sweep line and pulsing targets, beside a readout column. */
    private static void tactical(VertexConsumer vc, PoseStack.Pose p, float hw, float hh, float z, float t, int seed) {
        header(vc, p, hw, hh, z, seed);
        float mx0 = -hw + 0.12f, mx1 = hw * 0.25f, my0 = -hh + 0.12f, my1 = hh - 0.30f;
        HoloDraw.rect(vc, p, mx0, my0, mx1, my1, z, GRID, 0.25f, 0x00F000F0); // map recess
        HoloDraw.landMap(vc, p, mx0, my0, mx1, my1, z + 0.002f, TEAL, 0.55f);
        // The sweep crosses the map once every 140 ticks, about 7 s.
        float scan = mx0 + (mx1 - mx0) * ((t / 140f) % 1f); // vertical sweep line
        HoloDraw.rect(vc, p, scan - 0.015f, my0, scan + 0.015f, my1, z + 0.004f, CYAN, 0.6f, 0x00F000F0);
        for (int i = 0; i < 6; i++) { // blipping targets, staggered
            float bx = mx0 + (mx1 - mx0) * (0.1f + 0.8f * HoloDraw.hash(seed, i, 1));
            float by = my0 + (my1 - my0) * (0.15f + 0.7f * HoloDraw.hash(seed, i, 2));
            // The per-target hash offset staggers the pulse phase, so the six rings don't pulse
            // together.
            float ph = ((t / 30f) + HoloDraw.hash(seed, i, 7)) % 1f;
            int col = (i % 3 == 0) ? RED : AMBER;
            HoloDraw.rect(vc, p, bx - 0.04f, by - 0.04f, bx + 0.04f, by + 0.04f, z + 0.006f, col, 0.95f, 0x00F000F0);
            float r = 0.05f + 0.18f * ph;
            HoloDraw.arc(vc, p, bx, by, r - 0.012f, r, 0, Mth.TWO_PI, 12, z + 0.006f, col, 0.7f * (1f - ph), 0x00F000F0);
        }
        // Readout column: hash-width text bars that reshuffle every 12 ticks.
        float rx0 = hw * 0.25f + 0.15f, rx1 = hw - 0.12f;
        int step = (int) (t / 12f);
        for (int row = 0; row < 9; row++) {
            float y = hh - 0.42f - row * 0.24f;
            // Rows stop before the footer ring area, so on short panels fewer than nine rows are
            // drawn.
            if (y < -hh + 0.75f) break; // footer band reserved below
            float w = (rx1 - rx0) * (0.3f + 0.7f * HoloDraw.hash(seed, row + step, 5));
            HoloDraw.rect(vc, p, rx0, y - 0.06f, rx0 + w, y + 0.03f, z, row == 0 ? WHITE : CYAN, row == 0 ? 0.8f : 0.5f, 0x00F000F0);
        }
        // Footer: rotating target-lock rings.
        float cx = rx1 - 0.36f, cy = -hh + 0.42f, a = t * 0.05f;
        HoloDraw.arc(vc, p, cx, cy, 0.26f, 0.30f, a, a + 4.4f, 20, z, CYAN, 0.8f, 0x00F000F0);
        HoloDraw.arc(vc, p, cx, cy, 0.15f, 0.18f, -a * 1.7f, -a * 1.7f + 2.2f, 10, z, AMBER, 0.8f, 0x00F000F0);
    }

    /** RADAR: rotating sweep with afterglow, range rings, and targets that flash at the beam. */
    private static void radar(VertexConsumer vc, PoseStack.Pose p, float r, float z, float t, int seed) {
        for (int i = 1; i <= 3; i++) HoloDraw.arc(vc, p, 0, 0, r * i / 3.6f - 0.025f, r * i / 3.6f, 0, Mth.TWO_PI, 40, z, CYAN, 0.35f, 0x00F000F0);
        HoloDraw.line(vc, p, -r, 0, r, 0, 0.025f, z, CYAN, 0.30f, 0x00F000F0);
        HoloDraw.line(vc, p, 0, -r, 0, r, 0.025f, z, CYAN, 0.30f, 0x00F000F0);
        // Outer ring + slowly rotating bearing ticks.
        HoloDraw.arc(vc, p, 0, 0, r - 0.06f, r - 0.02f, 0, Mth.TWO_PI, 48, z, CYAN, 0.7f, 0x00F000F0);
        float spin = -t * 0.004f;
        for (int i = 0; i < 24; i++) {
            float a = spin + i * Mth.TWO_PI / 24f;
            float l = (i % 6 == 0) ? 0.22f : 0.10f;
            HoloDraw.line(vc, p, Mth.cos(a) * (r - 0.08f), Mth.sin(a) * (r - 0.08f),
                    Mth.cos(a) * (r - 0.08f - l), Mth.sin(a) * (r - 0.08f - l), 0.03f, z, WHITE, 0.55f, 0x00F000F0);
        }
        // Sweep: a fading fan behind the beam + the beam itself.
        float sweep = (t * 0.045f) % Mth.TWO_PI;
        for (int i = 0; i < 12; i++) {
            float a0 = sweep - (i + 1) * 0.07f, a1 = sweep - i * 0.07f;
            // Each fan slice is 0.07 rad wide, and opacity falls linearly to near zero by the
            // twelfth slice behind the beam.
            HoloDraw.arc(vc, p, 0, 0, 0, r - 0.08f, a0, a1, 1, z + 0.002f, TEAL, 0.38f * (1f - i / 12f), 0x00F000F0);
        }
        HoloDraw.line(vc, p, 0, 0, Mth.cos(sweep) * (r - 0.08f), Mth.sin(sweep) * (r - 0.08f), 0.04f, z + 0.004f, WHITE, 0.9f, 0x00F000F0);
        // Targets: bright right after the beam passes, then fade toward a floor until the next pass.
        for (int i = 0; i < 7; i++) {
            float ba = HoloDraw.hash(seed, i, 11) * Mth.TWO_PI;
            float br = (0.2f + 0.7f * HoloDraw.hash(seed, i, 12)) * r;
            // Java's % keeps the sign of the dividend, so a beam that has not yet reached the
            // target gives a negative remainder; adding TWO_PI maps it into [0, 2π), the angle
            // swept since the last pass.
            float since = (sweep - ba) % Mth.TWO_PI;
            if (since < 0) since += Mth.TWO_PI;
            // Glow falls linearly from 1 to the 0.15 floor over 3 radians after the beam passes,
            // then holds at the floor until the next pass.
            float glow = Math.max(0.15f, 1f - since / 3f);
            float bx = Mth.cos(ba) * br, by = Mth.sin(ba) * br;
            HoloDraw.rect(vc, p, bx - 0.06f, by - 0.06f, bx + 0.06f, by + 0.06f, z + 0.006f, i == 0 ? RED : AMBER, glow, 0x00F000F0);
        }
    }

    /** GAMMA: two scrolling wave traces over a grid, plus a level meter. */
    private static void gamma(VertexConsumer vc, PoseStack.Pose p, float hw, float hh, float z, float t) {
        header(vc, p, hw, hh, z, 0x33);
        float x0 = -hw + 0.12f, x1 = hw - 0.75f, y0 = -hh + 0.12f, y1 = hh - 0.30f;
        for (float gx = x0; gx <= x1 + 0.01f; gx += 0.4f) HoloDraw.rect(vc, p, gx - 0.008f, y0, gx + 0.008f, y1, z, GRID, 0.6f, 0x00F000F0);
        for (float gy = y0; gy <= y1 + 0.01f; gy += 0.4f) HoloDraw.rect(vc, p, x0, gy - 0.008f, x1, gy + 0.008f, z, GRID, 0.6f, 0x00F000F0);
        float mid = (y0 + y1) / 2f, amp = (y1 - y0) * 0.42f;
        int n = 64;
        float px = x0, py = mid, qy = mid - amp * 0.5f;
        for (int i = 1; i <= n; i++) {
            float x = x0 + (x1 - x0) * i / n;
            float u = x * 2.3f - t * 0.06f;
            // Layered sines plus occasional spikes.
            float y = mid + amp * (0.55f * Mth.sin(u) * Mth.sin(u * 0.37f + 1.1f)
                    + 0.25f * Mth.sin(u * 3.1f) + (Mth.sin(u * 0.21f) > 0.93f ? 0.4f : 0f));
            float q = mid - amp * 0.5f + amp * 0.18f * Mth.sin(u * 1.7f + 2f); // second, slower band
            HoloDraw.line(vc, p, px, py, x, y, 0.035f, z + 0.003f, GREEN, 0.95f, 0x00F000F0);
            HoloDraw.line(vc, p, px, qy, x, q, 0.025f, z + 0.003f, AMBER, 0.7f, 0x00F000F0);
            px = x; py = y; qy = q;
        }
        // Level meter: segments lit up to a slowly oscillating level.
        float level = 0.55f + 0.35f * Mth.sin(t * 0.03f) * Mth.sin(t * 0.011f + 0.7f);
        float mx0 = hw - 0.6f, mx1 = hw - 0.2f;
        HoloDraw.rect(vc, p, mx0, y0, mx1, y1, z, GRID, 0.35f, 0x00F000F0);
        for (int i = 0; i < 12; i++) {
            float a = y0 + (y1 - y0) * i / 12f, b = y0 + (y1 - y0) * (i + 0.75f) / 12f;
            // A segment lights when its centre lies below the level; level stays within 0.2 to
            // 0.9, so the bottom segments are always lit and the top ones never are.
            boolean lit = (i + 0.5f) / 12f < level;
            HoloDraw.rect(vc, p, mx0 + 0.04f, a, mx1 - 0.04f, b, z + 0.002f,
                    i >= 9 ? RED : (i >= 6 ? AMBER : GREEN), lit ? 0.9f : 0.12f, 0x00F000F0);
        }
    }

    /** ECG waveform over one cycle (u in [0,1)), peaking at 1 on the R spike. */
    private static float ecg(float u) {
        if (u < 0.10f) return 0.08f * Mth.sin(u / 0.10f * Mth.PI); // P wave
        if (u < 0.16f) return 0f;                                  // PR isoelectric segment
        if (u < 0.19f) return -0.15f * (u - 0.16f) / 0.03f;        // Q dip
        if (u < 0.23f) return -0.15f + 1.15f * (u - 0.19f) / 0.04f; // R spike
        if (u < 0.28f) return 1f - 1.3f * (u - 0.23f) / 0.05f;     // S plunge
        if (u < 0.31f) return -0.3f + 0.3f * (u - 0.28f) / 0.03f;  // return to baseline
        if (u < 0.45f) return 0f;                                  // ST segment, flat
        if (u < 0.62f) return 0.20f * Mth.sin((u - 0.45f) / 0.17f * Mth.PI); // T arch
        return 0f;
    }

    /** VITALS monitor: scrolling ECG trace, two blocks of "digit" bars, and a blinking REC light. */
    private static void vitals(VertexConsumer vc, PoseStack.Pose p, float hw, float hh, float z, float t, int seed) {
        float x0 = -hw + 0.06f, x1 = hw * 0.4f, mid = -0.05f, amp = hh * 0.55f;
        int n = 40;
        float rate = 0.8f + 0.4f * HoloDraw.hash(seed, 1, 1); // per-panel heart rate
        float px = x0, py = mid;
        for (int i = 1; i <= n; i++) {
            float x = x0 + (x1 - x0) * i / n;
            // The 1.6 factor puts about 1.6 ECG cycles across the trace width, and subtracting
            // time scrolls it; % keeps a negative sign in Java, so the next line wraps u back into
            // [0, 1).
            float u = (((x - x0) / (x1 - x0)) * 1.6f - t * 0.012f * rate) % 1f;
            if (u < 0f) u += 1f;
            float y = mid + amp * ecg(u);
            HoloDraw.line(vc, p, px, py, x, y, 0.025f, z + 0.002f, GREEN, 0.95f, 0x00F000F0);
            px = x; py = y;
        }
        // Numeric blocks on the right: "digits" that change every 40 ticks.
        for (int i = 0; i < 2; i++) {
            float y = hh - 0.18f - i * 0.42f;
            for (int d = 0; d < 3; d++) { // 3 "digit" segments per block
                float x = hw * 0.48f + d * 0.17f;
                float h = 0.16f + 0.10f * HoloDraw.hash(seed, i * 7 + d, (int) (t / 40f));
                HoloDraw.rect(vc, p, x, y - h, x + 0.12f, y, z, i == 0 ? GREEN : CYAN, 0.85f, 0x00F000F0);
            }
        }
        // The light toggles every 10 ticks, giving a 1 s period at 20 ticks per second.
        if (((int) (t / 10f)) % 2 == 0) // blinking recording light
            HoloDraw.rect(vc, p, hw - 0.12f, -hh + 0.06f, hw - 0.05f, -hh + 0.13f, z, RED, 0.9f, 0x00F000F0);
    }

    /**
     * MAP: grid and land outline with hash-placed anchors and pulsing rings; consecutive anchors are
     * joined by dashed tracks with a dot moving along each.
     */
    private static void map(VertexConsumer vc, PoseStack.Pose p, float hw, float hh, float z, float t, int seed) {
        header(vc, p, hw, hh, z, seed);
        float x0 = -hw + 0.10f, x1 = hw - 0.10f, y0 = -hh + 0.10f, y1 = hh - 0.28f;
        for (int i = 1; i < 8; i++) {
            float gx = x0 + (x1 - x0) * i / 8f;
            HoloDraw.rect(vc, p, gx - 0.006f, y0, gx + 0.006f, y1, z, GRID, 0.5f, 0x00F000F0);
        }
        for (int i = 1; i < 4; i++) {
            float gy = y0 + (y1 - y0) * i / 4f;
            HoloDraw.rect(vc, p, x0, gy - 0.006f, x1, gy + 0.006f, z, GRID, 0.5f, 0x00F000F0);
        }
        HoloDraw.landMap(vc, p, x0, y0, x1, y1, z + 0.002f, TEAL, 0.5f);
        for (int i = 0; i < 6; i++) { // anchors with staggered pulse rings
            float ax = x0 + (x1 - x0) * (0.08f + 0.84f * HoloDraw.hash(seed, i, 21));
            float ay = y0 + (y1 - y0) * (0.15f + 0.7f * HoloDraw.hash(seed, i, 22));
            float ph = ((t / 40f) + HoloDraw.hash(seed, i, 23)) % 1f;
            HoloDraw.rect(vc, p, ax - 0.05f, ay - 0.05f, ax + 0.05f, ay + 0.05f, z + 0.006f, i < 2 ? RED : AMBER, 0.95f, 0x00F000F0);
            float r = 0.06f + 0.22f * ph;
            HoloDraw.arc(vc, p, ax, ay, r - 0.015f, r, 0, Mth.TWO_PI, 14, z + 0.006f, i < 2 ? RED : AMBER, 0.75f * (1f - ph), 0x00F000F0);
            // Dashed track from the previous anchor, with a dot travelling along it.
            if (i > 0) {
                float bx = x0 + (x1 - x0) * (0.08f + 0.84f * HoloDraw.hash(seed, i - 1, 21));
                float by = y0 + (y1 - y0) * (0.15f + 0.7f * HoloDraw.hash(seed, i - 1, 22));
                for (int s = 0; s < 8; s += 2) { // dashed track
                    float f0 = s / 8f, f1 = (s + 1) / 8f;
                    HoloDraw.line(vc, p, bx + (ax - bx) * f0, by + (ay - by) * f0,
                            bx + (ax - bx) * f1, by + (ay - by) * f1, 0.02f, z + 0.004f, CYAN, 0.6f, 0x00F000F0);
                }
                // The per-track offset keeps the courier dots on different tracks out of step.
                float f = (t / 90f + i * 0.17f) % 1f; // courier transit ~4.5s
                float dx = bx + (ax - bx) * f, dy = by + (ay - by) * f;
                HoloDraw.rect(vc, p, dx - 0.035f, dy - 0.035f, dx + 0.035f, dy + 0.035f, z + 0.008f, WHITE, 0.95f, 0x00F000F0);
            }
        }
    }

    /** FEED: 4 quadrant camera tiles with flickering noise, a rolling scanline and a REC blink. */
    private static void feed(VertexConsumer vc, PoseStack.Pose p, float hw, float hh, float z, float t, int seed) {
        // 10×6 noise cells redrawn at ~6.7Hz: "live" without strobing.
        int frame = (int) (t / 3f);
        for (int tile = 0; tile < 4; tile++) {
            float tx0 = (tile % 2 == 0 ? -hw : 0f) + 0.06f, tx1 = (tile % 2 == 0 ? 0f : hw) - 0.06f;
            float ty0 = (tile < 2 ? 0f : -hh) + 0.06f, ty1 = (tile < 2 ? hh : 0f) - 0.06f;
            int cols = 10, rows = 6;
            float cw = (tx1 - tx0) / cols, ch = (ty1 - ty0) / rows;
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    // The outer columns and the top row are brightened to suggest vignetting and a
                    // status bar; alpha is capped at 0.9 below.
                    float base = 0.18f + (Math.abs(c - cols / 2) > 2 ? 0.16f : 0f) + (r == 0 ? 0.1f : 0f);
                    // Offsetting the seed by tile gives each quadrant its own noise pattern.
                    float n = 0.08f * HoloDraw.hash(seed + tile, r * 31 + c, frame);
                    float a = Math.min(0.9f, base + n);
                    HoloDraw.rect(vc, p, tx0 + c * cw, ty0 + r * ch, tx0 + (c + 1) * cw, ty0 + (r + 1) * ch,
                            z, 0xB8D8E8, a, 0x00F000F0);
                }
            }
            // Scanline: a bright bar rolling down each tile, phase-offset per tile.
            float scan = ty0 + (ty1 - ty0) * (1f - ((t / 50f) + tile * 0.25f) % 1f);
            HoloDraw.rect(vc, p, tx0, scan - 0.02f, tx1, scan + 0.02f, z + 0.002f, WHITE, 0.35f, 0x00F000F0);
            // The blink toggles every 6 frames (18 ticks), and the tile index alternates which
            // tiles are lit.
            if ((frame / 6 + tile) % 2 == 0) // slow REC blink
                HoloDraw.rect(vc, p, tx0 + 0.05f, ty1 - 0.12f, tx0 + 0.12f, ty1 - 0.05f, z + 0.004f, RED, 0.95f, 0x00F000F0);
            HoloDraw.rect(vc, p, tx0, ty0, tx1, ty0 + 0.015f, z + 0.004f, CYAN, 0.7f, 0x00F000F0); // tile edges
            HoloDraw.rect(vc, p, tx0, ty1 - 0.015f, tx1, ty1, z + 0.004f, CYAN, 0.7f, 0x00F000F0);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // BRIEF_WALL / OPS_WALL — composite walls built from framed sub-panels.
    // ---------------------------------------------------------------------------------------------

    /** BRIEF_WALL: a wide map panel flanked on each side by a radar stacked over a data panel. */
    private static void briefWall(VertexConsumer vc, PoseStack.Pose p, float hw, float hh, float z, float t, int seed) {
        // Board bounds; the header strip takes the top band.
        float x0 = -hw + 0.10f, x1 = hw - 0.10f, y0 = -hh + 0.10f, y1 = hh - 0.10f, gap = 0.10f;
        headerStrip(vc, p, x0, x1, y1, z, t);
        // The space below the header strip is left for the sub-panels.
        y1 -= 0.26f;
        float side = 2.3f; // fixed flank width; the map takes the rest
        float mx0 = x0 + side + gap, mx1 = x1 - side - gap;
        mapPanel(vc, p, mx0, y0, mx1, y1, z, t, seed, 5);
        for (int s = 0; s < 2; s++) { // left / right columns: radar above, data panel below
            float cx0 = (s == 0) ? x0 : mx1 + gap, cx1 = cx0 + side;
            // The split puts the radar above the data panel, with the radar's height set by the
            // column width, so it stays near square.
            float split = y1 - (cx1 - cx0) * 0.68f;
            // The two radars sweep in opposite directions at different speeds.
            radarPanel(vc, p, cx0, split + gap / 2f, cx1, y1, z, t, seed + 31 * s, s == 0 ? 0.045f : -0.038f);
            dataPanel(vc, p, cx0, y0, cx1, split - gap / 2f, z, t, seed + 17 * s, 5);
        }
    }

    /** OPS_WALL: data, radar, map, radar, data panels side by side. */
    private static void opsWall(VertexConsumer vc, PoseStack.Pose p, float hw, float hh, float z, float t, int seed) {
        float x0 = -hw + 0.10f, x1 = hw - 0.10f, y0 = -hh + 0.10f, y1 = hh - 0.10f, gap = 0.12f;
        headerStrip(vc, p, x0, x1, y1, z, t);
        y1 -= 0.26f;
        float data = 3.4f; // fixed data panel width; the map absorbs the remaining width
        // The radar is as tall as the board, and since the width is the same value, the radar
        // panel is square.
        float radar = y1 - y0; // square: full board height
        float x = x0;
        dataPanel(vc, p, x, y0, x + data, y1, z, t, seed, 6);
        x += data + gap;
        radarPanel(vc, p, x, y0, x + radar, y1, z, t, seed + 7, 0.04f);
        x += radar + gap;
        // Leave room on the right for the mirrored radar and data panel.
        float mapEnd = (x1 - data - gap) - radar - gap;
        mapPanel(vc, p, x, y0, mapEnd, y1, z, t, seed, 6);
        x = mapEnd + gap;
        radarPanel(vc, p, x, y0, x + radar, y1, z, t, seed + 13, -0.033f);
        x += radar + gap;
        dataPanel(vc, p, x, y0, x1, y1, z, t, seed + 29, 6);
    }

    /** Composite wall header strip: title tag, three ident blocks and a stepping tick clock. */
    private static void headerStrip(VertexConsumer vc, PoseStack.Pose p, float x0, float x1, float top,
                                    float z, float t) {
        HoloDraw.rect(vc, p, x0, top - 0.18f, x1, top, z, CYAN, 0.16f, 0x00F000F0); // cyan band
        HoloDraw.rect(vc, p, x0, top - 0.20f, x1, top - 0.18f, z + 0.002f, CYAN, 0.6f, 0x00F000F0);
        HoloDraw.rect(vc, p, x0 + 0.10f, top - 0.13f, x0 + 1.1f, top - 0.05f, z + 0.002f, WHITE, 0.8f, 0x00F000F0);
        for (int i = 0; i < 3; i++) { // ident blocks: one green, two cyan
            float a = x0 + 1.3f + i * 0.55f;
            HoloDraw.rect(vc, p, a, top - 0.12f, a + 0.4f, top - 0.06f, z + 0.002f, i == 0 ? GREEN : CYAN, 0.6f, 0x00F000F0);
        }
        // At 20 ticks per second the highlight advances once a second and cycles through all ten
        // cells.
        int tick = (int) (t / 20f) % 10; // highlight steps once a second
        for (int i = 0; i < 10; i++) {
            float a = x1 - 0.10f - (10 - i) * 0.10f;
            HoloDraw.rect(vc, p, a, top - 0.12f, a + 0.07f, top - 0.06f, z + 0.002f,
                    i == tick ? AMBER : CYAN, i == tick ? 0.95f : 0.30f, 0x00F000F0);
        }
    }

    /** Sub-panel frame: thin border, bright corner brackets, and a heading strip with title bar and LED. */
    private static void frame(VertexConsumer vc, PoseStack.Pose p, float x0, float y0, float x1, float y1,
                              float z, int seed) {
        float w = 0.018f, c = 0.22f;
        // Thin border along the panel's edges.
        HoloDraw.rect(vc, p, x0, y0, x1, y0 + w, z, CYAN, 0.35f, 0x00F000F0);
        HoloDraw.rect(vc, p, x0, y1 - w, x1, y1, z, CYAN, 0.35f, 0x00F000F0);
        HoloDraw.rect(vc, p, x0, y0, x0 + w, y1, z, CYAN, 0.35f, 0x00F000F0);
        HoloDraw.rect(vc, p, x1 - w, y0, x1, y1, z, CYAN, 0.35f, 0x00F000F0);
        float zc = z + 0.002f, b = 0.035f; // bright corner brackets
        HoloDraw.rect(vc, p, x0, y1 - b, x0 + c, y1, zc, CYAN, 0.9f, 0x00F000F0); // top-left
        HoloDraw.rect(vc, p, x0, y1 - c, x0 + b, y1, zc, CYAN, 0.9f, 0x00F000F0);
        HoloDraw.rect(vc, p, x1 - c, y1 - b, x1, y1, zc, CYAN, 0.9f, 0x00F000F0); // top-right
        HoloDraw.rect(vc, p, x1 - b, y1 - c, x1, y1, zc, CYAN, 0.9f, 0x00F000F0);
        HoloDraw.rect(vc, p, x0, y0, x0 + c, y0 + b, zc, CYAN, 0.9f, 0x00F000F0); // bottom corners
        HoloDraw.rect(vc, p, x0, y0, x0 + b, y0 + c, zc, CYAN, 0.9f, 0x00F000F0);
        HoloDraw.rect(vc, p, x1 - c, y0, x1, y0 + b, zc, CYAN, 0.9f, 0x00F000F0);
        HoloDraw.rect(vc, p, x1 - b, y0, x1, y0 + c, zc, CYAN, 0.9f, 0x00F000F0);
        // Heading strip: faint cyan band + a hash-width white title bar.
        HoloDraw.rect(vc, p, x0 + 0.06f, y1 - 0.20f, x1 - 0.06f, y1 - 0.07f, z, CYAN, 0.12f, 0x00F000F0);
        // The title bar width is capped so it never runs past the right edge of narrow frames.
        HoloDraw.rect(vc, p, x0 + 0.12f, y1 - 0.16f, x0 + 0.12f + Math.min(x1 - x0 - 0.4f, 0.5f + 0.4f * HoloDraw.hash(seed, 1, 99)), y1 - 0.11f, zc, WHITE, 0.75f, 0x00F000F0);
        HoloDraw.rect(vc, p, x1 - 0.22f, y1 - 0.16f, x1 - 0.12f, y1 - 0.11f, zc, GREEN, 0.8f, 0x00F000F0); // LED
    }

    private static void mapPanel(VertexConsumer vc, PoseStack.Pose p, float x0, float y0, float x1, float y1,
                                 float z, float t, int seed, int markers) {
        frame(vc, p, x0, y0, x1, y1, z, seed);
        float ix0 = x0 + 0.12f, ix1 = x1 - 0.12f, iy0 = y0 + 0.12f, iy1 = y1 - 0.28f;
        // Fit the map inset to a fixed aspect ratio, centred in the available area.
        float w = ix1 - ix0, h = iy1 - iy0, want = w / h, ratio = 3.314286f;
        // If the area is wider than the ratio, the width is trimmed and the inset centred
        // horizontally; otherwise the height is trimmed. Either way the inset ends up exactly at
        // the ratio, so MARKERS cells land at the same spots on the land shape at any panel size.
        if (want > ratio) { float nw = h * ratio; ix0 += (w - nw) / 2f; ix1 = ix0 + nw; }
        else { float nh = w / ratio; iy0 += (h - nh) / 2f; iy1 = iy0 + nh; }
        for (int i = 1; i < 6; i++) {
            float gx = ix0 + (ix1 - ix0) * i / 6f;
            HoloDraw.rect(vc, p, gx - 0.006f, iy0, gx + 0.006f, iy1, z, GRID, 0.35f, 0x00F000F0);
        }
        for (int i = 1; i < 3; i++) {
            float gy = iy0 + (iy1 - iy0) * i / 3f;
            HoloDraw.rect(vc, p, ix0, gy - 0.006f, ix1, gy + 0.006f, z, GRID, 0.35f, 0x00F000F0);
        }
        // Filled land, with a scan band rolling across every ~15s.
        HoloDraw.landSolid(vc, p, ix0, iy0, ix1, iy1, z + 0.002f, TEAL, 0.34f);
        float scan = ix0 + (ix1 - ix0) * ((t / 300f) % 1f);
        HoloDraw.rect(vc, p, scan - 0.01f, iy0, scan + 0.01f, iy1, z + 0.003f, CYAN, 0.35f, 0x00F000F0);
        float mcw = (ix1 - ix0) / 32f, ch = (iy1 - iy0) / 14f;
        float pax = 0, pay = 0, pbx = 0, pby = 0; // primary + secondary anchors for the route
        // The marker count is capped by the table length, so asking for more markers than MARKERS
        // holds draws no extra markers.
        for (int i = 0; i < Math.min(markers, MARKERS.length); i++) {
            // Rows count down from the top edge (iy1), matching the row-0-at-top layout of
            // MARKERS; the +0.5 centres each marker in its cell of the 32×14 grid.
            float mx = ix0 + (MARKERS[i][0] + 0.5f) * mcw, my = iy1 - (MARKERS[i][1] + 0.5f) * ch;
            boolean primary = i == 0; // primary marker red, the rest amber
            int col = primary ? RED : AMBER;
            float s = primary ? 0.06f : 0.045f;
            HoloDraw.rect(vc, p, mx - s, my - s, mx + s, my + s, z + 0.006f, col, 0.95f, 0x00F000F0);
            if (primary) { // expanding ring every 2s
                float ph = (t / 40f) % 1f, r = 0.08f + 0.22f * ph;
                HoloDraw.arc(vc, p, mx, my, r - 0.014f, r, 0, Mth.TWO_PI, 18, z + 0.006f, col, 0.8f * (1f - ph), 0x00F000F0);
            }
            // Leader line up-right to a label card with placeholder text bars.
            HoloDraw.line(vc, p, mx + s, my + s, mx + 0.16f, my + 0.16f, 0.012f, z + 0.004f, col, 0.6f, 0x00F000F0);
            HoloDraw.rect(vc, p, mx + 0.16f, my + 0.12f, mx + 0.50f + 0.20f * HoloDraw.hash(seed, i, 41), my + 0.20f, z + 0.004f, col, 0.22f, 0x00F000F0);
            HoloDraw.rect(vc, p, mx + 0.19f, my + 0.145f, mx + 0.40f, my + 0.175f, z + 0.006f, WHITE, 0.75f, 0x00F000F0);
            if (i == 0) { pax = mx; pay = my; } else if (i == 1) { pbx = mx; pby = my; }
        }
        // Route between the first two markers: a dashed arc lifted off the straight line, with a
        // single dot travelling along it.
        if (markers > 1) {
            for (int s = 0; s < 12; s += 2) {
                float f0 = s / 12f, f1 = (s + 1) / 12f, lift0 = 0.25f * Mth.sin(f0 * Mth.PI),
                        lift1 = 0.25f * Mth.sin(f1 * Mth.PI);
                HoloDraw.line(vc, p, pbx + (pax - pbx) * f0, pby + (pay - pby) * f0 + lift0,
                        pbx + (pax - pbx) * f1, pby + (pay - pby) * f1 + lift1, 0.018f, z + 0.004f, CYAN, 0.65f, 0x00F000F0);
            }
            float f = (t / 120f) % 1f, dx = pbx + (pax - pbx) * f,
                    dy = pby + (pay - pby) * f + 0.25f * Mth.sin(f * Mth.PI);
            HoloDraw.rect(vc, p, dx - 0.03f, dy - 0.03f, dx + 0.03f, dy + 0.03f, z + 0.008f, WHITE, 0.95f, 0x00F000F0);
        }
    }

    // Marker positions as (column, row) cells of the 32×14 map grid, row 0 at the top.
    private static final int[][] MARKERS = {
            {21, 4},
            {6, 3},
            {28, 9},
            {10, 9},
            {18, 7},
            {17, 2},
    };

    /**
     * Framed radar: range rings, bearing ticks, a fading sweep fan with a bright beam, and targets
     * that light up as the beam passes. {@code speed} = rad/tick; its sign picks the sweep direction.
     */
    private static void radarPanel(VertexConsumer vc, PoseStack.Pose p, float x0, float y0, float x1, float y1,
                                   float z, float t, int seed, float speed) {
        frame(vc, p, x0, y0, x1, y1, z, seed);
        float cx = (x0 + x1) / 2f, cy = (y0 + y1 - 0.14f) / 2f; // heading strip reserves the top
        // The radius fits whichever is smaller, the width or the height left under the heading,
        // with a margin.
        float r = Math.min(x1 - x0, y1 - y0 - 0.20f) / 2f - 0.12f;
        HoloDraw.arc(vc, p, cx, cy, r - 0.03f, r, 0, Mth.TWO_PI, 40, z, CYAN, 0.7f, 0x00F000F0);
        HoloDraw.arc(vc, p, cx, cy, r * 0.5f - 0.015f, r * 0.5f, 0, Mth.TWO_PI, 32, z, CYAN, 0.3f, 0x00F000F0);
        HoloDraw.line(vc, p, cx - r, cy, cx + r, cy, 0.012f, z, CYAN, 0.25f, 0x00F000F0);
        HoloDraw.line(vc, p, cx, cy - r, cx, cy + r, 0.012f, z, CYAN, 0.25f, 0x00F000F0);
        for (int i = 0; i < 12; i++) { // fixed bearing ticks
            float a = i * Mth.TWO_PI / 12f, l = (i % 3 == 0) ? 0.12f : 0.06f;
            HoloDraw.line(vc, p, cx + Mth.cos(a) * (r - 0.04f), cy + Mth.sin(a) * (r - 0.04f),
                    cx + Mth.cos(a) * (r - 0.04f - l), cy + Mth.sin(a) * (r - 0.04f - l), 0.02f, z, WHITE, 0.45f, 0x00F000F0);
        }
        // A negative speed gives a negative remainder here, which the next line folds back into
        // [0, 2π) so cos/sin and the fan offsets work from one range.
        float sweep = (t * speed) % Mth.TWO_PI;
        if (sweep < 0) sweep += Mth.TWO_PI;
        float dir = speed < 0 ? -1f : 1f;
        for (int i = 0; i < 10; i++) {
            // The fan trails behind the beam on the side it came from; with dir = -1 the slices
            // land ahead in angle terms, so the arc call below orders the bounds with min/max.
            float a0 = sweep - dir * (i + 1) * 0.07f, a1 = sweep - dir * i * 0.07f;
            HoloDraw.arc(vc, p, cx, cy, 0, r - 0.04f, Math.min(a0, a1), Math.max(a0, a1), 1, z + 0.002f, TEAL, 0.32f * (1f - i / 10f), 0x00F000F0);
        }
        HoloDraw.line(vc, p, cx, cy, cx + Mth.cos(sweep) * (r - 0.04f), cy + Mth.sin(sweep) * (r - 0.04f), 0.03f, z + 0.004f, WHITE, 0.85f, 0x00F000F0);
        for (int i = 0; i < 4; i++) { // targets light up as the beam passes, then fade
            float ba = HoloDraw.hash(seed, i, 11) * Mth.TWO_PI;
            float br = (0.25f + 0.6f * HoloDraw.hash(seed, i, 12)) * r;
            // Multiplying by dir measures the angle along the sweep direction, so a negative speed
            // still gives "time since the beam passed" rather than "time until it arrives".
            float since = (dir * (sweep - ba)) % Mth.TWO_PI;
            if (since < 0) since += Mth.TWO_PI;
            float glow = Math.max(0.12f, 1f - since / 3f);
            float bx = cx + Mth.cos(ba) * br, by = cy + Mth.sin(ba) * br;
            HoloDraw.rect(vc, p, bx - 0.04f, by - 0.04f, bx + 0.04f, by + 0.04f, z + 0.006f, i == 0 ? RED : AMBER, glow, 0x00F000F0);
        }
    }

    /**
     * Framed data panel: label + bar rows in one or two columns, with values re-dealt on a ~2.5s
     * rhythm, and an animated bar chart below when there is room. {@code rows} = rows per column.
     */
    private static void dataPanel(VertexConsumer vc, PoseStack.Pose p, float x0, float y0, float x1, float y1,
                                  float z, float t, int seed, int rows) {
        frame(vc, p, x0, y0, x1, y1, z, seed);
        float ix0 = x0 + 0.14f, ix1 = x1 - 0.14f, top = y1 - 0.32f;
        // Wide panels split into two columns; the 0.20 value is the gutter between them.
        int cols = (ix1 - ix0) > 2.4f ? 2 : 1;
        float colW = (ix1 - ix0 - (cols - 1) * 0.20f) / cols, rowH = 0.19f;
        int step = (int) (t / 50f); // ~2.5s between re-deals
        for (int c = 0; c < cols; c++) {
            float cx0 = ix0 + c * (colW + 0.20f);
            for (int r = 0; r < rows; r++) {
                float y = top - r * rowH;
                // Rows that would hit the bottom margin are dropped, so short panels show fewer
                // than the requested rows.
                if (y - 0.08f < y0 + 0.10f) break;
                int k = r * 7 + c * 3;
                // Integer division makes each row's value hold for rows*cols steps, and the
                // per-row offset k staggers when the rows change. For example, with 6 rows and 2
                // columns a reading lasts 12 steps, about 30 s.
                int turn = (step + k) / (rows * cols); // each reading changes on its own offset
                float v = 0.25f + 0.7f * HoloDraw.hash(seed + k, turn, 5);
                boolean last = r == rows - 1; // last row is highlighted in amber
                HoloDraw.rect(vc, p, cx0, y - 0.07f, cx0 + colW * 0.30f, y - 0.02f, z, WHITE, 0.55f, 0x00F000F0);
                float bx0 = cx0 + colW * 0.36f, bx1 = cx0 + colW;
                HoloDraw.rect(vc, p, bx0, y - 0.08f, bx1, y - 0.01f, z, GRID, 0.4f, 0x00F000F0);
                HoloDraw.rect(vc, p, bx0, y - 0.08f, bx0 + (bx1 - bx0) * v,
                        y - 0.01f, z + 0.002f, last ? AMBER : CYAN, 0.75f, 0x00F000F0);
            }
        }
        float chartTop = top - rows * rowH - 0.06f, chartBot = y0 + 0.12f;
        // The chart is drawn only when at least 0.35 of height remains under the rows.
        if (chartTop - chartBot > 0.35f) { // bar chart with sine-driven heights
            int bars = cols * 8;
            float bw = (ix1 - ix0) / bars;
            HoloDraw.rect(vc, p, ix0, chartBot, ix1, chartBot + 0.012f, z, CYAN, 0.6f, 0x00F000F0); // baseline
            for (int i = 0; i < bars; i++) {
                float h = (chartTop - chartBot - 0.04f) * (0.2f + 0.75f * (0.5f + 0.5f * Mth.sin(
                        t * 0.01f + i * 0.7f + seed)));
                HoloDraw.rect(vc, p, ix0 + i * bw + bw * 0.2f, chartBot + 0.02f,
                        ix0 + (i + 1) * bw - bw * 0.2f, chartBot + 0.02f + h, z + 0.002f, i % 5 == 3 ? AMBER : TEAL, 0.6f, 0x00F000F0);
            }
        }
    }
}
