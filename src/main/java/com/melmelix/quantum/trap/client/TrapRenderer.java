/*
 * Draws the trap block entity every frame. render finds the far end of the charging hose: the
 * carrier's hand, or the accelerator's port, which gets a reel-in factor while detaching. It packs
 * the block entity's state into a Look and builds a light lookup that maps trap-frame offsets back
 * to world blocks. It then calls draw inside a pose centred on the block and turned by the trap's
 * facing. draw batches the fixed shape by material texture, then draws the tanks, readouts and
 * hose; outside the shadow pass it defers the chamber layers to LateGlow. TrapShape rows carry a
 * material index into the parallel MAT_TEX and MAT_RGB tables.
 */
package com.melmelix.quantum.trap.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.client.ShaderCompat;
import com.melmelix.ironman.accelerator.AcceleratorBlockEntity;
import com.melmelix.quantum.trap.TrapBlock;
import com.melmelix.quantum.trap.TrapBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders the Penning trap: the shape one texture batch at a time, the
 * tank fluids and glass, the cabinet readouts and the charging hose.
 * Outside the shadow pass the chamber fluid, frost, glow, crackle and
 * chamber glass are deferred through {@code LateGlow}.
 */
public class TrapRenderer implements BlockEntityRenderer<TrapBlockEntity> {

    static final ResourceLocation STEEL = MelmeLixMod.id("textures/block/accelerator/steel.png");
    static final ResourceLocation TUBE = MelmeLixMod.id("textures/block/accelerator/tube.png");
    static final ResourceLocation GLASS = MelmeLixMod.id("textures/block/accelerator/glass.png");
    static final ResourceLocation SOFT = MelmeLixMod.id("textures/block/accelerator/glow.png");
    static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");
    static final ResourceLocation COIL = MelmeLixMod.id("textures/block/penning_trap/coil.png");
    static final ResourceLocation PANEL = MelmeLixMod.id("textures/block/penning_trap/panel.png");
    static final ResourceLocation FROST = MelmeLixMod.id("textures/block/penning_trap/frost.png");
    static final ResourceLocation HAZARD = MelmeLixMod.id("textures/block/station_hazard.png");
    /**
     * Vanilla packed ice; MAT_TEX uses it for materials 5 and 6, two of the three materials frost
     * later covers with shells.
     */
    static final ResourceLocation PACKED_ICE =
            ResourceLocation.withDefaultNamespace("textures/block/packed_ice.png");

    /** Texture per shape material id. */
    static final ResourceLocation[] MAT_TEX = {
            STEEL,
            STEEL,
            WHITE,
            COIL,
            WHITE,
            PACKED_ICE,
            PACKED_ICE,
            WHITE,
            WHITE,
            PANEL,
            HAZARD,
            TUBE,
            STEEL,
    };

    /** Per-material multiply colour. */
    static final int[] MAT_RGB = {
            0xD2D7DE,
            0x7A8089,
            0x2C3036,
            0xFFFFFF,
            0xC9A35A,
            0xFFFFFF,
            0xFFFFFF,
            0xB3291F,
            0x2257D0,
            0xFFFFFF,
            0xFFFFFF,
            0x9A9FA6,
            0x5E6670,
    };

    /** Chamber cylinder and its fluid column. */
    static final float CH_Y0 = 1.10F;
    /**
     * The chamber glass spans CH_Y0 to CH_Y1 at radius CH_R, so the fluid column at FLUID_R sits
     * inside it.
     */
    static final float CH_Y1 = 2.90F;
    static final float CH_R = 0.42F;
    static final float FLUID_R = 0.36F;
    static final float FLUID_Y0 = 1.12F;
    /**
     * The fluid top is FLUID_Y0 + FLUID_H * level, so a full chamber reaches 2.74, just under the
     * glass top at 2.90.
     */
    static final float FLUID_H = 1.62F;

    /** Hose coupling collar at the inlet. */
    static final float COLLAR_Z0 = -1.69F;
    /**
     * The collar runs along z from COLLAR_Z0 to COLLAR_Z1 at the inlet's x and y.
     */
    static final float COLLAR_Z1 = -1.88F;
    static final float COLLAR_R = 0.125F;

    static final float WINDOW_PANE = 0.46F;

    /** Tank cylinders and their fluid. */
    static final float TANK_Y0 = 0.92F;
    /**
     * The tanks stand at x = -2 and x = 2. Their fluid starts at 0.94, just above TANK_Y0, and
     * rises at most 0.7 to 1.64, below TANK_Y1.
     */
    static final float TANK_Y1 = 1.68F;
    static final float TANK_R = 0.40F;
    /**
     * Smaller than TANK_R so the fluid stays inside the tank glass.
     */
    static final float TANK_FLUID_R = 0.34F;

    // ===== palette =====
    static final int VIOLET = 0xC8C0E8;
    /**
     * Each dark shade is passed to TrapDraw.fluid together with its light partner as the second
     * colour of a column.
     */
    static final int VIOLET_DARK = 0x9A90C8;
    static final int RED = 0xE03A3A;
    static final int RED_DARK = 0xA01E26;
    static final int BLUE = 0x3A70F0;
    static final int BLUE_DARK = 0x1E3FB0;
    /**
     * In nano mode these blend toward the ICE pair as coldness rises from 0 to 1.
     */
    static final int NANO = 0xB9C6D6;
    static final int NANO_DARK = 0x4E5A6E;
    static final int NANO_ICE = 0xD6E4F2;
    static final int NANO_ICE_DARK = 0x7E8EA6;

    public TrapRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public boolean shouldRenderOffScreen(TrapBlockEntity be) {
        // Returning true keeps the renderer running when the block itself is off screen, since the
        // rig and hose reach well past it.
        return true;
    }

    /**
     * Draw distance in blocks.
     */
    public int getViewDistance() {
        return 96;
    }

    @Override
    public AABB getRenderBoundingBox(TrapBlockEntity be) {
        // A linked or carried trap draws its hose far out, so widen the box.
        BlockPos p = be.getBlockPos();
        // For a block at x = 10, a linked trap spans x -16 to 37, an idle one 7 to 14. Both span y
        // from one below to six above.
        int ext = (be.linked() || be.carrierId() >= 0) ? 26 : 3;
        return new AABB(p.getX() - ext, p.getY() - 1, p.getZ() - ext, p.getX() + ext + 1, p.getY() + 6, p.getZ() + ext + 1);
    }

    /** Everything one frame of the trap looks like, captured for both passes. */
    record Look(int phase, float age, float time, int bursts, float sinceBurst,
                int red, int blue, Vector3f hose, Vector3f hoseN, float hoseK,
                boolean formed, boolean nano) {
        float cold() {
            // Coldness from 0 to 1, taken from phase and age. It drives the frost, the coil
            // whitening and the nano freeze.
            return TrapBlockEntity.coldness(phase, age);
        }

        float shake() {
            return TrapBlockEntity.shake(phase, age, nano);
        }

        float split() {
            // Nano fluid never separates, so split stays 0 and fluids takes the nano branch.
            return nano ? 0f : TrapBlockEntity.split(phase, age);
        }
    }

    @Override
    public void render(TrapBlockEntity be, float pt, PoseStack pose, MultiBufferSource buffers, int light,
                       int overlay) {
        Level level = be.getLevel();
        // Skips drawing when there is no level or the block at this position is no longer a trap.
        if (level == null || !(be.getBlockState().getBlock() instanceof TrapBlock)) return;
        BlockPos pos = be.getBlockPos();
        int rot = be.rot();
        // Ticks plus the partial tick, so the animations move smoothly between ticks.
        float time = level.getGameTime() + pt;

        // Far end of the charging hose, in the trap's frame.
        Vector3f hoseEnd = null;
        Vector3f hoseNormal = null;
        float hoseK = 1f;
        int phase = be.phase();
        // A carrier takes priority; the port is checked only when no carrier is set.
        if (be.carrierId() >= 0) {
            Entity e = level.getEntity(be.carrierId());
            if (e != null) {
                // Aims at the carrier's hand: 0.45 below the eyes and 0.35 forward along the view.
                // If the entity is not loaded, the hose end stays null.
                Vec3 hand = e.getEyePosition(pt).add(0, -0.45, 0).add(e.getViewVector(pt).scale(0.35));
                hoseEnd = toFrame(hand, pos, rot);
            }
        } else if (be.port() != null && (be.linked() || phase == TrapBlockEntity.DETACH)) {
            AcceleratorBlockEntity acc = AcceleratorBlockEntity.of(level, be.port());
            if (acc != null && acc.isFormedLook()) {
                // Aim at the accelerator's port face and carry the outward
                // direction so the hose end points along it.
                float face = -5.96F;
                // The port face sits at z = -5.96 in the accelerator's frame. A second point one
                // unit further gives the direction the hose end should point along.
                Vec3 t = acc.formed().point(0.5, 1.5, face);
                Vec3 n = acc.formed().point(0.5, 1.5, face - 1f);
                hoseEnd = toFrame(t, pos, rot);
                hoseNormal = toFrame(n, pos, rot).sub(hoseEnd).normalize();
            } else {
                // Without a formed accelerator the hose goes to the port block's centre with no
                // direction, so hose uses the plain sagging shape.
                hoseEnd = toFrame(Vec3.atCenterOf(be.port()), pos, rot);
            }
            // Phase 6 reels the hose in over 30 ticks.
            if (phase == TrapBlockEntity.DETACH) {
                // At age 15, t = 0.5 and hoseK = 0.75. At age 30 and beyond hoseK = 0, and draw
                // skips the hose once it falls to 0.01 or below.
                float t = Mth.clamp(be.age(pt) / 30f, 0f, 1f);
                hoseK = 1f - t * t;
            }
        }

        Look look = new Look(phase, be.age(pt), time, be.bursts(), be.sinceBurst(pt),
                be.red(), be.blue(), hoseEnd, hoseNormal, hoseK, be.isFormedLook(), be.nano());
        // Takes an offset in the trap's frame, turns it by rot back into world axes and samples
        // the light of the block containing that point.
        TrapDraw.Light lights = (dx, py, dz) -> {
            float[] w = turn(dx, dz, rot);
            return LevelRenderer.getLightColor(level,
                    BlockPos.containing(pos.getX() + 0.5 + w[0], pos.getY() + py, pos.getZ() + 0.5 + w[1]));
        };
        // Camera position in the trap's frame.
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // The camera in trap coordinates, used by glow and crackle.
        Vector3f camF = toFrame(cam, pos, rot);

        pose.pushPose();
        // Moves to the block's horizontal centre and turns by 90 degrees per rot step, so the
        // frame matches what toFrame and the light lookup assume.
        pose.translate(0.5f, 0f, 0.5f);
        pose.mulPose(Axis.YP.rotationDegrees(-90f * rot));
        // The deferred layers and tank glass run only when the shader shadow pass is not active.
        draw(pose, buffers, lights, look, camF, !ShaderCompat.shadowPass());
        pose.popPose();
    }

    static Vector3f toFrame(Vec3 w, BlockPos pos, int rot) {
        // Works relative to the block centre in x and z but to the block bottom in y. It turns by
        // (4 - rot) & 3, the reverse of the light lookup's turn. For rot 1, world offset (1, 0)
        // becomes (0, -1), and turn(0, -1, 1) gives back (1, 0).
        float[] f = turn((float) (w.x - pos.getX() - 0.5), (float) (w.z - pos.getZ() - 0.5), (4 - rot) & 3);
        return new Vector3f(f[0], (float) (w.y - pos.getY()), f[1]);
    }

    static float[] turn(float x, float z, int rot) {
        // Rotates by quarter turns. The & 3 wraps any int, so -1 acts as 3. For example, turn(1,
        // 0, 1) returns (0, 1).
        return switch (rot & 3) {
            case 1 -> new float[]{-z, x};
            case 2 -> new float[]{-x, -z};
            case 3 -> new float[]{z, -x};
            default -> new float[]{x, z};
        };
    }

    // ==================================================================
    //  DRAW — shape, tanks, readouts, hose and the deferred pass
    // ==================================================================

    public static void draw(PoseStack pose, MultiBufferSource buffers, TrapDraw.Light lights, Look look,
                            Vector3f camLocal, boolean depthCheck) {
        // An unformed trap draws nothing at all, not even its hose or readouts.
        if (!look.formed()) {
            return;
        }
        pose.pushPose();

        // Rig shake: a fast jitter plus a slower sway.
        float shake = look.shake();
        if (shake > 0f) {
            float t = look.time();
            // The offset amplitude is 0.07 blocks per unit of shake, half that vertically, plus a
            // roll of up to 2 degrees per unit.
            float j = 0.07f * shake;
            pose.translate(j * Mth.sin(t * 7.3f) * Mth.sin(t * 1.7f + 0.5f),
                    0.5f * j * Mth.sin(t * 9.1f),
                    j * Mth.cos(t * 6.7f) * Mth.sin(t * 2.3f));
            pose.mulPose(Axis.ZP.rotationDegrees(2f * shake * Mth.sin(t * 5.9f)));
        }

        float cold = look.cold();
        // Shape — one entityCutoutNoCull batch per material texture.
        for (int mat = 0; mat < MAT_TEX.length; mat++) {
            // One buffer per material. Each pass scans the whole box and cylinder tables and keeps
            // rows whose material column (index 6 for boxes, 7 for cylinders) matches.
            VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(MAT_TEX[mat]));
            int rgb = MAT_RGB[mat];
            // Materials 3 and 4 whiten by up to 45% at full cold.
            if (cold > 0f && (mat == 3 || mat == 4)) {
                rgb = TrapDraw.whiten(rgb, 0.45f * cold);
            }
            // Taken after the shake transform, so the whole shape jitters together.
            var m = pose.last();
            for (float[] bx : TrapShape.BOXES) {
                if ((int) bx[6] == mat) {
                    TrapDraw.box(vc, m, bx[0], bx[1], bx[2], bx[3], bx[4], bx[5], rgb, 1f, lights);
                }
            }
            for (float[] cy : TrapShape.CYLS) {
                if ((int) cy[7] == mat) {
                    cyl(vc, m, cy, rgb, lights);
                }
            }
        }

        // Tank fluids, then the tank glass outside the shadow pass.
        VertexConsumer tankVc = buffers.getBuffer(RenderType.entityTranslucent(GLASS));
        // Tank fluid and tank glass share the translucent GLASS buffer.
        tanks(tankVc, pose.last(), look);
        if (depthCheck) {
            tankGlass(tankVc, pose.last(), lights);
        }

        // Readouts on the cabinet display.
        readouts(pose, buffers, look);

        // Charging hose while it is out.
        if (look.hose() != null && look.hoseK() > 0.01f) {
            // Drawn only when a far end was found and the hose is not almost fully reeled in.
            hose(pose, buffers, lights, look);
        }

        if (depthCheck) {
            // The captured pose is replayed later. The lambda keeps look, cold, lights and
            // camLocal from this frame.
            LateGlow.defer(pose.last(), (p, bs) -> {
                var m = p.last();
                // Chamber fluid, frost, glow and crackle, each batch flushed in turn.
                fluids(bs.getBuffer(ModRenderTypes.decal(WHITE)), m, look, lights);
                // Each endBatch flushes one layer before the next starts, so later layers draw
                // over earlier ones.
                bs.endBatch();
                // Frost is skipped while the rig is warm.
                if (cold > 0f) {
                    frost(bs.getBuffer(ModRenderTypes.decal(FROST)), m, cold, lights);
                    bs.endBatch();
                }
                TrapGlow.glow(p, bs, look, camLocal);
                bs.endBatch();
                TrapCrackle.draw(p, bs, look, camLocal);
                // The chamber glass last.
                VertexConsumer gv = bs.getBuffer(ModRenderTypes.decal(GLASS));
                // The glass goes last, over the fluid, frost, glow and crackle.
                glass(gv, m, lights);
                bs.endBatch();
            });
        }
        pose.popPose();
    }

    /** Cylinder from the table row {axis, x, y, z, r, from, to, mat, segments}. */
    private static void cyl(VertexConsumer vc, PoseStack.Pose p, float[] c, int rgb, TrapDraw.Light lights) {
        // Row layout: axis 0 runs along x, 1 along y, anything else along z. The from and to
        // values replace that coordinate, and the other two stay fixed.
        int axis = (int) c[0];
        float x = c[1], y = c[2], z = c[3], r = c[4], a0 = c[5], a1 = c[6];
        int seg = (int) c[8];
        Vector3f a, b;
        switch (axis) {
            case 0 -> {
                a = new Vector3f(a0, y, z);
                b = new Vector3f(a1, y, z);
            }
            case 1 -> {
                a = new Vector3f(x, a0, z);
                b = new Vector3f(x, a1, z);
            }
            default -> {
                a = new Vector3f(x, y, a0);
                b = new Vector3f(x, y, a1);
            }
        }
        Vector3f mid = new Vector3f(a).add(b).mul(0.5f);
        // Light is sampled once at the midpoint. For example, row {1, 0, 0, 0, 0.4, 1, 3, mat, 16}
        // gives a vertical cylinder from y = 1 to 3, lit from (0, 2, 0).
        TrapDraw.cylinder(vc, p, a, b, r, seg, rgb, 1f, lights.at(mid.x, mid.y, mid.z), true);
    }

    // ==================================================================
    //  READOUTS — cabinet display: T / B / P + phase status.
    // ==================================================================

    private static void readouts(PoseStack pose, MultiBufferSource buffers, Look look) {
        Font font = Minecraft.getInstance().font;
        int phase = look.phase();
        float t = look.age(), time = look.time();
        float temp = TrapBlockEntity.temperatureK(phase, t, time);
        float field = TrapBlockEntity.fieldT(phase, t, time);
        float pres = TrapBlockEntity.pressurePa(phase, t);

        // 100 K and above shows one decimal, 1 to 100 K two decimals, and below 1 K switches to
        // millikelvin; 0.0042 K shows as "T  4.2 mK".
        String tT = temp >= 100 ? String.format(Locale.ROOT, "T %5.1f K", temp)
                : temp >= 1 ? String.format(Locale.ROOT, "T %5.2f K", temp)
                : String.format(Locale.ROOT, "T %4.1f mK", temp * 1000);
        String tB = String.format(Locale.ROOT, "B %5.2f T", field);
        // Scientific notation, so 2.5e-7 Pa prints as "P 2.5e-07 Pa".
        String tP = pres >= 1 ? String.format(Locale.ROOT, "P %.1e Pa", pres)
                : String.format(Locale.ROOT, "P %.1e Pa", pres);
        String status = switch (phase) {
            case TrapBlockEntity.IDLE -> "STANDBY";
            case TrapBlockEntity.LOADED -> "CARRIER LOADED";
            case TrapBlockEntity.EVACUATE -> "PUMP-DOWN";
            // During cooling the status switches once the field passes 0.1 T.
            case TrapBlockEntity.COOL -> field > 0.1f ? "COILS SC" : "CRYO PLANT";
            // The count is capped at 6, so extra bursts still show "FEED 6/6".
            case TrapBlockEntity.FEED -> "FEED " + Math.min(look.bursts(), 6) + "/6";
            case TrapBlockEntity.DETACH -> "LINE RELEASED";
            // Blinks every 4 ticks: time 0 to 3.99 shows the warning, 4 to 7.99 shows nothing.
            case TrapBlockEntity.INJECT -> ((int) (time / 4f) & 1) == 0 ? "!! INJECTION !!" : "";
            case TrapBlockEntity.SETTLE -> look.nano() ? "FREEZING" : "STABILISING";
            // A nano trap shows the red and blue counts summed under one label.
            case TrapBlockEntity.READY -> look.nano()
                    ? "NANO " + (look.red() + look.blue())
                    : "R " + look.red() + "  B " + look.blue();
            default -> "";
        };
        // Only the status row takes this colour; the three measurement rows stay cyan.
        int scol = phase == TrapBlockEntity.INJECT ? 0xFF6A5A
                : phase == TrapBlockEntity.READY ? 0x9CFFB0 : 0x7FE8FF;

        // Text on the cabinet display, turned to face out and scaled down.
        pose.pushPose();
        // Places the text on the cabinet display and turns it 180 degrees to face outward.
        pose.translate(0f, 0.74f, -1.565f);
        pose.mulPose(Axis.YP.rotationDegrees(180f));
        float s = 0.0105f;
        // The negative y scale flips the text upright, because font y grows downward.
        pose.scale(s, -s, s);
        Matrix4f m = pose.last().pose();
        String[] rows = {tT, tB, tP, status};
        for (int i = 0; i < rows.length; i++) {
            String s2 = rows[i];
            // Each row is centred on its own width, 11 font units apart, and drawn at full
            // brightness.
            int w = font.width(s2);
            font.drawInBatch(s2, -w / 2f, i * 11f, i == 3 ? scol : 0x7FE8FF, false, m,
                    buffers, Font.DisplayMode.NORMAL, 0, 15728880);
        }
        pose.popPose();
    }

    // ==================================================================
    //  HOSE — charging line and its end fittings.
    // ==================================================================

    private static void hose(PoseStack pose, MultiBufferSource buffers, TrapDraw.Light lights, Look look) {
        PoseStack.Pose p = pose.last();
        // Copied, so later vector operations cannot change the shared INLET constant.
        Vector3f inlet = new Vector3f(TrapBlockEntity.INLET);
        Vector3f end = look.hose();
        Vector3f normal = look.hoseN();
        float k = look.hoseK();
        // While reeling in, the end moves to inlet + (end - inlet) * k, plus a droop. At k = 0.5
        // the droop is 0.15 down and 0.2 toward -z; at k = 0 the end rests 0.4 toward -z from the
        // inlet.
        if (k < 1f) {
            // Retracting: pull the far end back toward the inlet, drooping
            // as it goes, with a heavier sag.
            end = new Vector3f(inlet).add(new Vector3f(end).sub(inlet).mul(k))
                    .add(0, -0.6f * (1 - k) * k, -0.4f * (1 - k));
            // The direction shrinks with k, so its pull on the curve fades as the hose retracts.
            normal = normal == null ? null : new Vector3f(normal).mul(k);
        }
        // Sag is scaled from 0.6 at full extension up to 1.4 when fully reeled in.
        float sag = TrapDraw.sag(inlet, end) * (0.6f + 0.8f * (1f - k));
        // More segments when the far end carries a direction.
        int segs = normal != null ? 28 : 18;
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(TUBE));

        // Walks the curve from 0 to 1. Each step draws a radius 0.085 cylinder between two points,
        // lit from their midpoint.
        Vector3f prev = TrapDraw.hoseAt(inlet, end, normal, sag, 0f);
        for (int i = 1; i <= segs; i++) {
            Vector3f next = TrapDraw.hoseAt(inlet, end, normal, sag, (float) i / segs);
            Vector3f mid = new Vector3f(prev).add(next).mul(0.5f);
            TrapDraw.cylinder(vc, p, prev, next, 0.085f, 8, 0x9A9FA6, 1f,
                    lights.at(mid.x, mid.y, mid.z), false);
            prev = next;
        }
        // Coupling collar at the inlet and a muzzle rim at the far end.
        VertexConsumer hw = buffers.getBuffer(RenderType.entityCutoutNoCull(STEEL));
        // A fixed collar around the inlet, from COLLAR_Z0 to COLLAR_Z1.
        TrapDraw.cylinder(hw, p,
                new Vector3f(inlet.x, inlet.y, COLLAR_Z0),
                new Vector3f(inlet.x, inlet.y, COLLAR_Z1),
                COLLAR_R, 10, 0xD2D7DE, 1f, lights.at(inlet.x, inlet.y, inlet.z), true);

        // Muzzle rim at the far end.
        Vector3f norm = normal != null && normal.lengthSquared() > 1e-4f
                ? new Vector3f(normal).normalize()
                : new Vector3f(TrapDraw.hoseAt(inlet, end, normal, sag, 0.94f)).sub(end).normalize();
        // The rim's axis follows the end direction while it is long enough, that is k above about
        // 0.01. Otherwise it follows the curve from the 0.94 point back toward the inlet. The rim
        // runs from 0.02 behind the end to 0.22 past it.
        Vector3f rimA = new Vector3f(end).sub(new Vector3f(norm).mul(0.02f));
        Vector3f rimB = new Vector3f(end).add(norm.mul(0.22f));
        TrapDraw.cylinder(hw, p, rimA, rimB, 0.13f, 10, 0xD2D7DE, 1f, lights.at(end.x, end.y, end.z), true);
    }

    // ==================================================================
    //  FLUIDS — chamber fluid column.
    // ==================================================================

    private static void fluids(VertexConsumer vc, PoseStack.Pose p, Look look, TrapDraw.Light lights) {
        int phase = look.phase();
        float t = look.age(), time = look.time();
        float level = TrapBlockEntity.chamberLevel(phase, t);
        // Full bright from phase 4 on, world light before.
        int fl = phase >= TrapBlockEntity.COOL ? 0xF000F0 : lights.at(0, 2f, 0);
        // The light is chosen before this check; an empty chamber draws nothing.
        if (level <= 0f) {
            return;
        }
        float split = look.split();
        float shake = look.shake();
        // Level 0.5 puts the top at 1.12 + 0.81 = 1.93.
        float topY = FLUID_Y0 + FLUID_H * level;
        // Slosh, roil and the split wobble all grow with shake; swirl turns steadily with time.
        float slosh = 0.22f * shake;
        float swirl = time * 0.55f;
        float roil = 0.02f + 0.05f * shake;

        if (look.nano()) {
            // Nano: the liquid calms and whitens as it freezes.
            float cold = look.cold();
            // At full cold the spin slows to 20% and the roil radius drops from 0.042 to 0.012.
            float spin = swirl * (1f - 0.8f * cold);
            float roilR = 0.012f + 0.03f * (1f - cold);
            TrapDraw.fluid(vc, p, 0, 0, FLUID_R, FLUID_Y0, topY,
                    0.1f * (1f - cold), spin, roilR, time,
                    TrapDraw.mix(NANO, NANO_ICE, cold),
                    TrapDraw.mix(NANO_DARK, NANO_ICE_DARK, cold),
                    0.88f, fl, 14);
        } else if (split <= 0f) {
            // Before any split, one violet column fills the chamber.
            TrapDraw.fluid(vc, p, 0, 0, FLUID_R, FLUID_Y0, topY, slosh, swirl, roil, time,
                    VIOLET, VIOLET_DARK, 0.82f, fl, 14);
        } else {
            // Split: the lower layer turns red, the upper layer blue.
            float floorTop = FLUID_Y0 + (topY - FLUID_Y0) * (0.5f + 0.06f * Mth.sin(time * 0.7f) * shake);
            // The boundary sits halfway up, moving by up to 6% with shake. With topY 2.74 and no
            // shake, floorTop is 1.93. Split from 0 to 1 blends violet into red below and blue
            // above.
            int matTop = TrapDraw.mix(VIOLET, RED, split), matBot = TrapDraw.mix(VIOLET_DARK, RED_DARK, split);
            int ajTop = TrapDraw.mix(VIOLET, BLUE, split), ajBot = TrapDraw.mix(VIOLET_DARK, BLUE_DARK, split);
            // The lower layer's swirl is offset by 2, so the two layers do not turn in step.
            TrapDraw.fluid(vc, p, 0, 0, FLUID_R, FLUID_Y0, floorTop, slosh, swirl + 2f, roil, time,
                    matTop, matBot, 0.86f, fl, 14);
            // Upper layer, a touch wider and overlapping the lower one slightly.
            TrapDraw.fluid(vc, p, 0, 0, 0.36200002f, floorTop - 0.01f, topY, slosh, swirl, roil, time,
                    ajTop, ajBot, 0.80f, fl, 14);
        }
    }

    // ==================================================================
    //  FROST — ice over the cold parts (deferred pass).
    // ==================================================================

    private static void frost(VertexConsumer vc, PoseStack.Pose p, float cold, TrapDraw.Light lights) {
        // Slightly enlarged shells over materials 5, 6 and 12, fading in with the cold.
        float a = 0.75f * cold;
        // Shell alpha reaches 0.75 at full cold.
        for (float[] bx : TrapShape.BOXES) {
            int mat = (int) bx[6];
            if (mat == 5 || mat == 12 || mat == 6) {
                // Material 12 shells stand 0.02 proud of the box, the others 0.012.
                float g = mat == 12 ? 0.02f : 0.012f;
                TrapDraw.box(vc, p, bx[0] - g, bx[1] - g, bx[2] - g, bx[3] + g, bx[4] + g, bx[5] + g,
                        0xFFFFFF, a, lights);
            }
        }
        // A faint ice ring creeping up the glass column.
        float top = 1.1f + 0.9f * cold;
        // The ring climbs from 1.1 to 2.0 at full cold, at a radius just outside the chamber
        // glass.
        TrapDraw.cylinder(vc, p, new Vector3f(0, 1.1f, 0), new Vector3f(0, top, 0),
                0.43199998f, 16, 0xFFFFFF, 0.55f * cold, lights.at(0, 1.5f, 0), false);
    }

    // ==================================================================
    //  GLASS — chamber column (deferred pass).
    // ==================================================================

    private static void glass(VertexConsumer vc, PoseStack.Pose p, TrapDraw.Light lights) {
        // A pale, partly see-through cylinder over the full chamber, lit from its middle.
        TrapDraw.cylinder(vc, p, new Vector3f(0, CH_Y0, 0), new Vector3f(0, CH_Y1, 0),
                CH_R, 16, 0xD8F0FF, 0.42f, lights.at(0, 2f, 0), false);
    }

    /** The two tank shells. */
    private static void tankGlass(VertexConsumer vc, PoseStack.Pose p, TrapDraw.Light lights) {
        // One shell at each tank position, matching the fluid columns in tanks.
        for (int sx : new int[]{-2, 2}) {
            TrapDraw.cylinder(vc, p, new Vector3f(sx, TANK_Y0, 0), new Vector3f(sx, TANK_Y1, 0),
                    TANK_R, 16, 0xD8F0FF, 0.42f, lights.at(sx, 1.3f, 0), false);
        }
    }

    // ==================================================================
    //  TANKS — fluid levels of the two tanks.
    // ==================================================================

    private static void tanks(VertexConsumer vc, PoseStack.Pose p, Look look) {
        int phase = look.phase();
        float t = look.age(), time = look.time();
        // Each tank's level comes from the phase, the age and that side's count.
        float red = TrapBlockEntity.tankLevel(phase, t, look.red());
        float blue = TrapBlockEntity.tankLevel(phase, t, look.blue());
        // Level 1 fills the tank to 0.94 + 0.70 = 1.64.
        float span = 0.6999999f;
        boolean nano = look.nano();
        // An empty tank draws no fluid; both tanks are full-bright and turn ice-coloured in nano
        // mode.
        if (red > 0f) {
            TrapDraw.fluid(vc, p, -2, 0, TANK_FLUID_R, 0.94f,
                    0.94f + span * red, 0f, 0f, 0.01f, time,
                    nano ? NANO_ICE : RED, nano ? NANO_ICE_DARK : RED_DARK,
                    0.9f, 0xF000F0, 12);
        }
        if (blue > 0f) {
            TrapDraw.fluid(vc, p, 2, 0, TANK_FLUID_R, 0.94f,
                    0.94f + span * blue, 0f, 0f, 0.01f, time,
                    nano ? NANO_ICE : BLUE, nano ? NANO_ICE_DARK : BLUE_DARK,
                    0.9f, 0xF000F0, 12);
        }
    }
}
