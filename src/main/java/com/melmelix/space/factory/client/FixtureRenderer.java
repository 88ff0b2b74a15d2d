package com.melmelix.space.factory.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.space.factory.BuildPlan;
import com.melmelix.space.factory.BuildRig;
import com.melmelix.space.factory.ConveyorPath;
import com.melmelix.space.factory.Factories;
import com.melmelix.space.factory.Factory;
import com.melmelix.space.factory.FactoryNetwork;
import com.melmelix.space.factory.FixtureBlockEntity;
import com.melmelix.space.factory.Hangar;
import com.melmelix.space.factory.HangarBays;
import com.melmelix.space.factory.RigModel;
import com.melmelix.space.factory.RigState;
import com.melmelix.space.factory.ShipBlueprint;
import com.melmelix.space.factory.ShipParts;
import com.melmelix.space.ship.ShipTier;
import com.melmelix.space.ship.SpaceshipEntity;
import com.melmelix.space.station.Station;
import com.melmelix.space.station.Stations;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws the factory fixtures: the building station pad (T1 assembly,
 * gantry rig and conveyor) and the hangar bay clamps, shipyard cradle
 * and tractor beam.
 */
public class FixtureRenderer implements BlockEntityRenderer<FixtureBlockEntity> {

    private static final ResourceLocation SHIP_TEX =
            MelmeLixMod.id("textures/entity/starfighter/starfighter.png");
    private static final ResourceLocation HOLO_TEX =
            MelmeLixMod.id("textures/entity/factory/holo.png");

    // ---- block states the rig and fixtures are drawn from ----
    private static final BlockState ARM_STRIPE = Blocks.YELLOW_CONCRETE.defaultBlockState();
    private static final BlockState JOINT = Blocks.IRON_BLOCK.defaultBlockState();
    private static final BlockState DARK = Blocks.POLISHED_BLACKSTONE.defaultBlockState();
    private static final BlockState LAMP = Blocks.SEA_LANTERN.defaultBlockState();
    private static final BlockState AMBER = Blocks.SHROOMLIGHT.defaultBlockState();
    private static final BlockState COPPER = Blocks.WAXED_CUT_COPPER.defaultBlockState();
    private static final BlockState STEEL = Blocks.SMOOTH_STONE.defaultBlockState();

    private final ShipStages ship;

    public FixtureRenderer(BlockEntityRendererProvider.Context context) {
        this.ship = new ShipStages();
    }

    /** The fixtures draw well outside their own block, so always render. */
    @Override
    public boolean shouldRenderOffScreen(FixtureBlockEntity be) {
        return true;
    }

    /** Render distance for the fixtures, in blocks. */
    public int getViewDistance() {
        return 128;
    }

    /** Covers the pad with its workshop and conveyor path, or the bay
     *  with its dock mouth, interior and (on a shipyard) the cradle. */
    @Override
    public AABB getRenderBoundingBox(FixtureBlockEntity be) {
        BlockPos p = be.getBlockPos();
        Station s = station(p);
        if (be.getBlockState().is(Factory.BUILDING_STATION.get())) {
            // the pad area plus the workshop interior and every conveyor tile
            AABB box = new AABB(p).inflate(12, 0, 12).expandTowards(0, 14, 0);
            if (s != null) {
                BlockPos o = s.plotOrigin();
                box = box.minmax(s.layout().workshopInterior()
                        .move(o.getX(), o.getY(), o.getZ()));
                for (BlockPos c : s.layout().conveyorPath()) {
                    box = box.minmax(new AABB(s.abs(c))
                            .inflate(3.5, 0, 3.5).expandTowards(0, 4, 0));
                }
            }
            return box;
        }
        AABB box = new AABB(p).inflate(4, 0, 4).expandTowards(0, 24, 0);
        if (s != null) {
            BlockPos o = s.plotOrigin();
            int bay = bayOf(s, p);
            // A bay index below 0 means the fixture is not on a bay, and the main hangar dock is
            // used instead.
            HangarBays.Dock d = bay >= 0 ? HangarBays.dock(s, bay) : HangarBays.hangar(s);
            // the dock mouth, widened by 16 blocks
            box = box.minmax(d.mouth().move(o.getX(), o.getY(), o.getZ()).inflate(16));
            box = box.minmax(new AABB(p).inflate(d.halfW() + 2, 1, d.halfL() + 2));
            if (d.shipyard()) {
                box = box.minmax(new AABB(p).inflate(d.halfW() + 2, 0, d.halfL() + 2)
                        .expandTowards(0, 22, 0));
            }
        }
        return box;
    }

    /** The station whose plot contains this position. */
    static Station station(BlockPos pos) {
        // Lookup uses the block centre, hence the +0.5 on each axis.
        return Stations.atPos(Stations.client(), pos.getX() + 0.5, pos.getZ() + 0.5);
    }

    @Override
    public void render(FixtureBlockEntity be, float partial, PoseStack pose,
                       MultiBufferSource buffer, int light, int overlay) {
        Station s = station(be.getBlockPos());
        // Without a station at this position nothing is drawn at all.
        if (s == null) return;
        FactoryNetwork.Sync sync = FactoryClientState.get(s.id());
        Minecraft mc = Minecraft.getInstance();
        // animation clock: game time within the day plus the partial tick
        float t = ((mc.level == null ? 0L : mc.level.getGameTime() % 24000L) + partial);
        // The block state alone picks the branch: every fixture that is not a building station is
        // drawn as a bay, so a new fixture block type would fall into renderClamps.
        if (be.getBlockState().is(Factory.BUILDING_STATION.get())) renderPad(be, s, sync, partial, t, pose, buffer, light);
        else renderClamps(be, s, sync, partial, t, pose, buffer, light);
    }

    /** Workshop interior bounds as offsets from the factory pad. */
    static double[] room(Station s) {
        AABB w = s.layout().workshopInterior();
        BlockPos pad = s.layout().factoryPad();
        return new double[]{w.minX - pad.getX(), w.minY - pad.getY(),
                w.minZ - pad.getZ(), w.maxX - pad.getX(),
                w.maxY - pad.getY(), w.maxZ - pad.getZ()};
    }

    /** Weld-head position in pad coordinates: just above the weld point,
     *  or, without one, below the bridge at the park slot. */
    static double[] welderHead(double[] weld, boolean alongX, int park, int half, double top) {
        double wb = BuildRig.bridgeY(top);
        if (weld != null) return new double[]{weld[0], weld[1] + 0.45, weld[2]};
        // With no weld point the head parks along the gantry axis at park × (half + 1.5) from the
        // pad centre, and 2.4 below the bridge. For example, with park 1 and half 3 it sits at 5.0
        // on that axis.
        return new double[]{alongX ? 0.5 + park * (half + 1.5) : 0.5,
                wb - 2.4, alongX ? 0.5 : 0.5 + park * (half + 1.5)};
    }

    /** Is this order a T1 build on the pad (no cradle site)? */
    static boolean padBuild(ShipBlueprint bp, FactoryNetwork.Sync sync) {
        // A negative site means no cradle site, so only T1 orders built on the pad count.
        return bp != null && sync != null && bp.tier() == ShipTier.T1 && sync.site() < 0;
    }

    /** The pad rig of this fixture, recreated if missing or a cradle rig. */
    private static RigState padRig(FixtureBlockEntity be) {
        // A cradle rig has hanging set and a pad rig does not; the same field serves both, so a
        // fixture switching role gets a fresh rig rather than animating the wrong kind.
        if (be.rig == null || be.rig.hanging) be.rig = RigState.pad();
        return be.rig;
    }

    /** T1 pad: the ship assembled on its stands, the gantry rig, the
     *  freight lifts and the finished ship riding the conveyor. */
    private void renderPad(FixtureBlockEntity be, Station s, FactoryNetwork.Sync sync, float partial,
                           float t, PoseStack pose, MultiBufferSource buffer, int light) {
        ShipBlueprint bp = sync == null ? null : ShipBlueprint.byOrdinal(sync.blueprint());
        boolean pad = padBuild(bp, sync);
        float progress = pad ? FactoryClientState.stageProgress(s.id(), partial) : 0;
        // running is only evaluated when pad is true, so sync is non-null whenever sync.running()
        // is called.
        boolean running = pad && sync.running() >= 0;
        int done = sync == null ? 0 : sync.done();
        int half = s.layout().factoryPadHalf();
        double[] room = room(s);

        // ---- assembly stands and the ship being built ----
        boolean low = LowPerf.on();
        if (pad) {
            for (float[] j : new float[][]{{2f, 0}, {-1.4f, 0.9f}, {-1.4f, -0.9f}}) {
                box(pose, buffer, STEEL, 0.5f + j[0] - 0.2f, 0, 0.5f + j[1] - 0.2f,
                        0.4f, 0.5f, 0.4f, light);
                box(pose, buffer, ARM_STRIPE, 0.5f + j[0] - 0.25f, 0.5f, 0.5f + j[1] - 0.25f,
                        0.5f, 0.06f, 0.5f, light);
            }
            drawShip(pose, buffer, 0.5, 0.06, 0.5, -90f, done,
                    running ? progress : -1f, t, light, false);
        }

        // ---- rig arms and the gantry ----
        RigState rig = padRig(be);
        RigDraw.arms(rig, pose, buffer, light, partial, t);
        double[] axis = gantryAxis(s, room);
        renderGantry(pose, buffer, room, axis[0] > 0.5, half, rig,
                partial, running, t, light, low);
        if (!low || running) RigDraw.glows(rig, be.getBlockPos(), pose, buffer, partial);

        // ---- conveyor state ----
        List<int[]> path = Factories.path(s);
        BlockPos pad0 = s.layout().factoryPad();
        // ct is -1 when no conveyor run is active. It controls both whether the ship bed is drawn
        // and the lift and strip timing.
        double ct = sync != null && sync.convey() >= 0
                ? FactoryClientState.conveyT(s.id(), path, partial) : -1;
        float endYaw = Hangar.dockYaw(s);
        double liftHalf = liftHalf(s);

        // ---- freight lifts along the path ----
        for (double[] lift : ConveyorPath.lifts(path)) {
            // The lifts still take the ride parameter even before a ship rides. A negative value
            // means idle, and belt results below 0 are clamped to 0.
            renderLift(pose, buffer, lift, ct < 0 ? -1 : Math.max(0, ConveyorPath.belt(ct)),
                    pad0, t, light, (float) liftHalf);
        }

        // ---- the finished ship riding the conveyor on its bed ----
        if (ct >= 0 && !path.isEmpty()) {
            double[] at = ConveyorPath.ride(path, ct, endYaw);
            double cx = at[0] - pad0.getX(), cy = at[1] - pad0.getY(),
                    cz = at[2] - pad0.getZ();
            float yaw = (float) at[3];
            pose.pushPose();
            pose.translate(cx, cy, cz); pose.mulPose(Axis.YP.rotationDegrees(-yaw));
            // the bed with striped rails fore and aft
            box(pose, buffer, DARK, -1.1f, 0, -2.2f, 2.2f, 0.22f, 4.4f, light);
            box(pose, buffer, ARM_STRIPE, -1.15f, 0.05f, -2.25f, 2.3f, 0.08f, 0.12f, light);
            box(pose, buffer, ARM_STRIPE, -1.15f, 0.05f, 2.13f, 2.3f, 0.08f, 0.12f, light);
            pose.popPose();
            // the ship on the bed, fully built
            drawShip(pose, buffer, cx, cy + 0.22, cz, yaw, ShipStages.STAGES, -1f, t, light, true);
            // moving amber strips along the belt, skipped over the lifts
            if (!low) {
                double len = ConveyorPath.length(path);
                // Strips are 1.5 blocks apart and drift 0.1 blocks per tick, so the pattern
                // repeats every 15 ticks. Strips within 0.5 of a lift's travel span are skipped.
                for (double d = (t * 0.1f) % 1.5; d < len; d += 1.5) {
                    if (onLift(path, d)) continue;
                    double[] p = ConveyorPath.at(path, d, endYaw);
                    pose.pushPose();
                    pose.translate(p[0] - pad0.getX(), p[1] - pad0.getY() + 0.01,
                            p[2] - pad0.getZ());
                    pose.mulPose(Axis.YP.rotationDegrees((float) -p[3]));
                    box(pose, buffer, AMBER, -0.35f, 0, -0.06f, 0.7f, 0.02f, 0.12f, 0xF000F0);
                    pose.popPose();
                }
            }
        }
    }

    /** Half the footprint of the freight lift platform, measured from the
     *  layout's freight lift; falls back to 3.5 for implausible sizes. */
    static double liftHalf(Station s) {
        AABB f = s.layout().freightLift();
        double w = Math.min(f.maxX - f.minX, f.maxZ - f.minZ);
        // Widths of 1 or less and 32 or more are treated as implausible. For example, a 7-wide
        // lift gives 3.5, which also matches the fallback.
        return w > 1 && w < 32 ? w / 2 : 3.5;
    }

    /** Gantry axis: {alongX ? 1 : 0, side}. Defaults to the room's long
     *  axis; if the shaft intersects the workshop, the axis and side
     *  follow the pad's offset from the shaft centre. */
    static double[] gantryAxis(Station s, double[] room) {
        // Ties go to X. The shaft check below can override this axis and set the side; otherwise
        // side stays -1.
        boolean alongX = room[3] - room[0] >= room[5] - room[2];
        int side = -1;
        AABB sh = s.layout().shaft();
        AABB w = s.layout().workshopInterior();
        if (sh.intersects(w)) {
            BlockPos pad = s.layout().factoryPad();
            double dx = pad.getX() + 0.5 - (sh.minX + sh.maxX) / 2;
            double dz = pad.getZ() + 0.5 - (sh.minZ + sh.maxZ) / 2;
            alongX = Math.abs(dx) >= Math.abs(dz);
            // The side follows the sign of the pad's offset from the shaft centre on the chosen
            // axis. Zero counts as +1.
            side = (alongX ? dx : dz) >= 0 ? 1 : -1;
        }
        return new double[]{alongX ? 1 : 0, side};
    }

    /** Is path distance {@code d} on or near a freight lift? */
    private static boolean onLift(List<int[]> path, double d) {
        for (double[] l : ConveyorPath.lifts(path)) {
            // l[4] and l[5] are the path distances where a lift's span begins and ends, widened by
            // 0.5 on each side.
            if (d > l[4] - 0.5 && d < l[5] + 0.5) return true;
        }
        return false;
    }

    /** The gantry: twin rails with legs, the crane bridge and trolley with
     *  its clamp (and carried part), the two part racks, and the welder
     *  bridge with its head. */
    private void renderGantry(PoseStack pose, MultiBufferSource buffer, double[] room,
                              boolean alongX, int half, RigState rig, float partial, boolean running,
                              float t, int light, boolean low) {
        double top = room[4];
        float rail = (float) BuildRig.railY(top);
        float wb = (float) BuildRig.bridgeY(top);
        // rail extent along the axis and rail positions across it
        float a0 = (float) (alongX ? room[0] : room[2]) + 0.2f;
        float a1 = (float) (alongX ? room[3] : room[5]) - 0.2f;
        float s0 = (float) (alongX ? room[2] : room[0]) + 0.6f;
        float s1 = (float) (alongX ? room[5] : room[3]) - 0.6f;

        // ---- rails and their hangers up to the ceiling ----
        for (float side : new float[]{s0, s1}) {
            along(pose, buffer, DARK, alongX, a0, a1, side - 0.3f, rail - 0.1f, 0.6f, 0.5f, light);
            along(pose, buffer, ARM_STRIPE, alongX, a0, a1,
                    side - 0.32f, rail + 0.4f, 0.64f, 0.08f, light);
            for (float a = a0 + 1; a < a1; a += 6) {
                across(pose, buffer, STEEL, alongX, a - 0.12f, a + 0.12f,
                        side - 0.12f, rail + 0.4f, 0.24f, (float) top - rail - 0.4f, light);
            }
        }

        // ---- the crane bridge ----
        double[] c = rig.crane.at(partial);
        double jaw = rig.jaw.at(partial)[0];
        float cb = (float) (alongX ? c[0] : c[1]), ct = (float) (alongX ? c[1] : c[0]);
        bridge(pose, buffer, alongX, cb, s0, s1, rail - 0.75f, 0.9f, 0.75f, light);

        // ---- trolley with two cables down to the clamp ----
        float trolleyY = rail - 1.25f;
        float tx = alongX ? cb : ct, tz = alongX ? ct : cb;
        box(pose, buffer, DARK, tx - 0.6f, trolleyY, tz - 0.6f, 1.2f, 0.5f, 1.2f, light);
        box(pose, buffer, AMBER, tx - 0.15f, trolleyY - 0.08f, tz - 0.15f, 0.3f, 0.08f, 0.3f, 0xF000F0);
        float hookY = (float) c[2];
        segment(pose, buffer, STEEL, new Vec3(tx - 0.12, trolleyY, tz),
                new Vec3(tx - 0.12, hookY + 0.35, tz), 0.06f, light);
        segment(pose, buffer, STEEL, new Vec3(tx + 0.12, trolleyY, tz),
                new Vec3(tx + 0.12, hookY + 0.35, tz), 0.06f, light);
        // the clamp, opened by the jaw value
        RigModel.clamp(RigDraw.sink(pose, buffer, light), new double[]{tx, hookY, tz}, jaw);

        // ---- the part hanging from the clamp while carried ----
        boolean carrying = jaw > 0.5;
        if (carrying) {
            float cs = 1.3f, ch = 1.0f;
            box(pose, buffer, STEEL, tx - cs / 2, hookY - ch, tz - cs / 2, cs, ch, cs, light);
            box(pose, buffer, ARM_STRIPE, tx - cs / 2 - 0.02f, hookY - ch + 0.15f,
                    tz - cs / 2 - 0.02f, cs + 0.04f, 0.12f, cs + 0.04f, light);
            box(pose, buffer, DARK, tx - cs / 2 - 0.03f, hookY - 0.05f, tz - cs / 2 - 0.03f,
                    cs + 0.06f, 0.1f, cs + 0.06f, light);
        }
        // ---- two part racks; a rack's part is hidden while the crane
        //      carries it from above that rack ----
        for (int k = 0; k < 2; k++) {
            double[] r = BuildRig.rack(k, half);
            float rx = (float) r[0], rz = (float) r[1], rh = (float) r[2];
            box(pose, buffer, DARK, rx - 1.1f, 0f, rz - 1.1f, 2.2f, 0.2f, 2.2f, light);
            for (int q = 0; q < 4; q++) {
                float qx = rx + ((q & 1) == 0 ? -1f : 0.85f);
                float qz = rz + ((q & 2) == 0 ? -1f : 0.85f);
                box(pose, buffer, STEEL, qx, 0, qz, 0.15f, rh - 0.12f, 0.15f, light);
            }
            box(pose, buffer, ARM_STRIPE, rx - 1.1f, rh - 0.12f, rz - 1.1f, 2.2f, 0.12f, 2.2f, light);
            // A rack's part counts as taken only while the jaw is closed past 0.5 and the crane is
            // within 0.6 blocks of the rack on both horizontal axes. This stops the part showing
            // on the rack and on the hook at once.
            boolean taken = carrying && Math.abs(c[0] - r[0]) < 0.6
                    && Math.abs(c[1] - r[1]) < 0.6;
            if (!taken) {
                box(pose, buffer, STEEL, rx - 0.65f, rh, rz - 0.65f, 1.3f, 1.0f, 1.3f, light);
                box(pose, buffer, ARM_STRIPE, rx - 0.67f, rh + 0.15f, rz - 0.67f,
                        1.34f, 0.12f, 1.34f, light);
            }
        }

        // ---- welder bridge and head; the tip lights while running and lowered ----
        double[] wh = rig.welder.at(partial);
        float wbAt = (float) (alongX ? wh[0] : wh[2]), wtAt = (float) (alongX ? wh[2] : wh[0]);
        bridge(pose, buffer, alongX, wbAt, s0, s1, wb - 0.5f, 0.6f, 0.5f, light);
        float hx = alongX ? wbAt : wtAt, hz = alongX ? wtAt : wbAt;
        box(pose, buffer, DARK, hx - 0.45f, wb - 0.9f, hz - 0.45f, 0.9f, 0.4f, 0.9f, light);
        Vec3 headTop = new Vec3(hx, wb - 0.9, hz);
        // The rod stops at least 1 block below the bridge, so a head raised past that point still
        // draws a short rod instead of one that points upward.
        Vec3 end = new Vec3(hx, Math.min(wb - 1.0, wh[1]), hz);
        segment(pose, buffer, STEEL, headTop, end, 0.22f, light);
        // The tip lights only when the head has dropped more than 2.5 blocks below the welder
        // bridge, so a parked or raised head stays dark even during a build.
        boolean lit = running && wh[1] < wb - 2.5;
        cube(pose, buffer, lit ? LAMP : DARK, end, 0.3f, lit ? 0xF000F0 : light);
        if (lit && !ShaderCompat.shadowPass() && !low) glowAt(pose, buffer, end.add(0, -0.25, 0), 0.35f, 170, 220, 255);
    }

    /** Box running along the gantry axis from {@code a0} to {@code a1}. */
    private static void along(PoseStack pose, MultiBufferSource buffer, BlockState st, boolean alongX,
                              float a0, float a1, float side, float y, float w, float h, int light) {
        if (alongX) box(pose, buffer, st, a0, y, side, a1 - a0, h, w, light);
        else box(pose, buffer, st, side, y, a0, w, h, a1 - a0, light);
    }

    /** Same mapping as {@link #along}, used for short cross pieces. */
    private static void across(PoseStack pose, MultiBufferSource buffer, BlockState st, boolean alongX,
                               float a0, float a1, float side, float y, float w, float h, int light) {
        // Currently identical to along; kept separate so cross pieces could change mapping.
        along(pose, buffer, st, alongX, a0, a1, side, y, w, h, light);
    }

    /** A striped girder at axis coordinate {@code at} spanning the rails,
     *  with a dark end block over each rail. */
    private static void bridge(PoseStack pose, MultiBufferSource buffer, boolean alongX, float at,
                               float s0, float s1, float y, float w, float h, int light) {
        if (alongX) {
            box(pose, buffer, ARM_STRIPE, at - w / 2, y, s0, w, h, s1 - s0, light);
            box(pose, buffer, DARK, at - w / 2 - 0.1f, y + h, s0 - 0.2f, w + 0.2f, 0.35f, 1.0f, light);
            box(pose, buffer, DARK, at - w / 2 - 0.1f, y + h, s1 - 0.8f, w + 0.2f, 0.35f, 1.0f, light);
        } else {
            box(pose, buffer, ARM_STRIPE, s0, y, at - w / 2, s1 - s0, h, w, light);
            box(pose, buffer, DARK, s0 - 0.2f, y + h, at - w / 2 - 0.1f, 1.0f, 0.35f, w + 0.2f, light);
            box(pose, buffer, DARK, s1 - 0.8f, y + h, at - w / 2 - 0.1f, 1.0f, 0.35f, w + 0.2f, light);
        }
    }

    /** One freight lift platform in pad coordinates, with striped edges
     *  and corner beacons that blink while the lift is moving. */
    private void renderLift(PoseStack pose, MultiBufferSource buffer, double[] lift, double ct,
                     BlockPos pad, float t, int light, float half) {
        float cx = (float) (lift[0] + 0.5 - pad.getX());
        float cz = (float) (lift[1] + 0.5 - pad.getZ());
        float ph = half - 0.35f;
        float py = (float) (ConveyorPath.liftPlatform(lift, ct) - pad.getY()) + 0.02f;
        box(pose, buffer, DARK, cx - ph, py - 0.3f, cz - ph, 2 * ph, 0.3f, 2 * ph, light);
        box(pose, buffer, ARM_STRIPE, cx - ph - 0.02f, py - 0.22f, cz - ph - 0.04f,
                2 * ph + 0.04f, 0.1f, 0.12f, light);
        box(pose, buffer, ARM_STRIPE, cx - ph - 0.02f, py - 0.22f, cz + ph - 0.08f,
                2 * ph + 0.04f, 0.1f, 0.12f, light);
        // corner beacons: blink amber while the lift moves, otherwise lamp
        boolean moving = ct >= lift[4] && ct < lift[5];
        float blink = moving && (((int) (t / 6)) & 1) == 0 ? 1f : 0f;
        BlockState beacon = moving && blink > 0.5f ? AMBER : LAMP;
        for (int q = 0; q < 4; q++) {
            float qx = cx + ((q & 1) == 0 ? -ph + 0.05f : ph - 0.3f);
            float qz = cz + ((q & 2) == 0 ? -ph + 0.05f : ph - 0.3f);
            box(pose, buffer, beacon, qx, py, qz, 0.25f, 0.12f, 0.25f, 0xF000F0);
        }
    }

    private void drawShip(PoseStack pose, MultiBufferSource buffer, double x, double y, double z,
                          float yaw, int done, float p, float t, int light, boolean complete) {
        pose.pushPose();
        pose.translate(x, y, z);
        // same orientation as the spaceship entity
        pose.translate(0, 0.75f, 0);
        pose.mulPose(SpaceshipEntity.rotation(yaw, 0, 0));
        // This flips x and y after the yaw rotation.
        pose.scale(-1, -1, 1);
        pose.translate(0, -0.75f, 0);
        // built parts use the ship texture, unbuilt ones a flickering holo
        boolean shadow = ShaderCompat.shadowPass();
        float flicker = 0.85f + 0.15f * Mth.sin(t * 0.7f);
        for (int s = 0; s < ShipStages.STAGES; s++) {
            int n = ship.parts[s].length;
            // cur is -1 outside the current stage, so b < cur never holds there and no part of a
            // later stage counts as built.
            int cur = s == done ? ShipParts.current(s, p) : -1;
            for (int b = 0; b < n; b++) {
                // complete forces every part solid, as for the ship on the conveyor. Otherwise
                // stages below done are solid and, within the current stage, parts before cur are
                // solid.
                boolean built = complete || s < done || (s == done && b < cur);
                if (built) {
                    if (ShipStages.glass(s, b)) {
                        ship.parts[s][b].render(pose, buffer.getBuffer(
                                RenderType.entityTranslucent(SHIP_TEX)),
                                light, OverlayTexture.NO_OVERLAY);
                    } else {
                        ship.parts[s][b].render(pose, buffer.getBuffer(
                                RenderType.entityCutoutNoCull(SHIP_TEX)),
                                light, OverlayTexture.NO_OVERLAY);
                    }
                } else if (!shadow) {
                    boolean now = s == done && b == cur;
                    // The part being built shows at alpha 170 and parts not yet reached at 60,
                    // both scaled by the flicker in 0.7–1.0. For example, with flicker 1.0 the
                    // colour is 0xAA9FE8FF.
                    int a = now ? (int) (170 * flicker) : (int) (60 * flicker);
                    int colour = (a << 24) | (now ? 0x9FE8FF : 0x4FA8FF);
                    ship.parts[s][b].render(pose, buffer.getBuffer(
                            RenderType.entityTranslucentEmissive(HOLO_TEX)),
                            0xF000F0, OverlayTexture.NO_OVERLAY, colour);
                }
            }
        }
        pose.popPose();
    }

    /** The index of the bay {@code pos} sits on, or -1. */
    static int bayOf(Station s, BlockPos pos) {
        return HangarBays.index(s, pos.subtract(s.plotOrigin()));
    }

    /** Bay fixture: the shipyard cradle, the hangar doors, the four clamps
     *  while the hatch is closed, the spinning ceiling emitter and the
     *  beam to the ship being pulled in or launched. */
    private void renderClamps(FixtureBlockEntity be, Station s, FactoryNetwork.Sync sync, float partial, float t,
                              PoseStack pose, MultiBufferSource buffer, int light) {
        float close = Mth.lerp(partial, be.clampO, be.clamp);
        int bay = bayOf(s, be.getBlockPos());
        HangarBays.Dock dock = bay >= 0 ? HangarBays.dock(s, bay) : HangarBays.hangar(s);
        // shipyard clamps stand three times further apart
        float spread = dock.shipyard() ? 3 : 1;
        // every shipyard bay draws the cradle; only the build site's bay gets the blueprint
        if (dock.shipyard()) {
            // Only the bay that holds the active build site gets the blueprint; other shipyard
            // bays get null and draw an empty cradle with posts, rails and bridges only.
            boolean here = sync != null && sync.site() >= 0 && HangarBays.cradleBay(s, sync.site()) == bay;
            renderCradle(be, s, sync, here ? ShipBlueprint.byOrdinal(sync.blueprint()) : null,
                    dock, partial, t, pose, buffer, light);
        }
        // clamps are drawn only while the hatch is (nearly) closed
        float hatch = bay >= 0 ? HangarDoors.render(s.id(), bay, partial, pose, buffer, light) : -1;
        // The hatch value is tested in the loop condition, so all four clamps are skipped once the
        // hatch is 0.05 or more open. Without a bay the value is -1, so a hangar fixture always
        // draws them.
        for (int i = 0; i < 4 && hatch < 0.05f; i++) {
            float sx = (i & 1) == 0 ? -1 : 1;
            float sz = (i & 2) == 0 ? -1 : 1;
            // clamp base, arm swung by the close ramp, and jaw
            float cx = 0.5f + sx * 1.15f * spread, cz = 0.5f + sz * 1.9f * spread;
            box(pose, buffer, DARK, cx - 0.35f, 0, cz - 0.35f, 0.7f, 0.25f, 0.7f, light);
            pose.pushPose();
            pose.translate(cx, 0.25f, cz);
            // The arm swings from -25° when open to +30° when closed, mirrored on each side by sx.
            pose.mulPose(Axis.ZP.rotationDegrees(sx * (-25f + 55f * close)));
            box(pose, buffer, ARM_STRIPE, -0.12f, 0, -0.2f, 0.24f, 0.62f, 0.4f, light);
            box(pose, buffer, JOINT, -0.17f - sx * 0.12f, 0.55f, -0.24f, 0.34f, 0.14f, 0.48f, light);
            pose.popPose();
            // status lamp: amber when closed
            box(pose, buffer, close > 0.5f ? AMBER : LAMP, cx - 0.08f, 0.25f, cz - 0.08f,
                    0.16f, 0.05f, 0.16f, 0xF000F0);
        }

        // ---- ceiling emitter and the beam to the bay's beamed or launching ship ----
        s.layout();
        BlockPos bayRel = be.getBlockPos().subtract(s.plotOrigin());
        // The roof sits 0.35 under the dock interior top, measured relative to this block.
        float roof = (float) (dock.interior().maxY - bayRel.getY()) - 0.35f;
        Entity target = null;
        if (sync != null && Minecraft.getInstance().level != null) {
            int id = sync.beam(bay) >= 0 ? sync.beam(bay) : sync.launching(bay);
            target = id >= 0 ? Minecraft.getInstance().level.getEntity(id) : null;
        }
        // the emitter ring spins faster while it holds a ship
        float spin = t * (target != null ? 6f : 1f);
        pose.pushPose();
        pose.translate(0.5f, roof, 0.5f);
        box(pose, buffer, DARK, -0.9f, 0, -0.9f, 1.8f, 0.35f, 1.8f, light);
        pose.mulPose(Axis.YP.rotationDegrees(spin));
        for (int k = 0; k < 8; k++) {
            float a = k * Mth.TWO_PI / 8;
            box(pose, buffer, COPPER, Mth.cos(a) * 1.15f - 0.15f, -0.2f,
                    Mth.sin(a) * 1.15f - 0.15f, 0.3f, 0.25f, 0.3f, light);
        }
        pose.popPose();
        // the fixed lamp under the spinning ring
        box(pose, buffer, LAMP, 0.15f, roof - 0.25f, 0.15f, 0.7f, 0.25f, 0.7f, 0xF000F0);
        if (target != null && !ShaderCompat.shadowPass()) {
            BlockPos o = be.getBlockPos();
            double ex = Mth.lerp(partial, target.xOld, target.getX()) - o.getX();
            // The beam aims 0.9 above the entity's position, and positions are interpolated with
            // the partial tick.
            double ey = Mth.lerp(partial, target.yOld, target.getY()) - o.getY() + 0.9;
            double ez = Mth.lerp(partial, target.zOld, target.getZ()) - o.getZ();
            Vec3 from = new Vec3(0.5, roof - 0.25, 0.5), to = new Vec3(ex, ey, ez);
            float ft = t;
            pose.pushPose();
            LateGlow.energy(pose, buffer, RenderType.lightning(),
                    (m, vc) -> beam(m, vc, from, to, ft));
            pose.popPose();
        }
    }

    /** T2–T4 shipyard cradle: stands, the ship (or a stand-in) and a scan
     *  band while building, corner posts, side rails, the moving bridges
     *  and the rig arms. */
    private void renderCradle(FixtureBlockEntity be, Station s, FactoryNetwork.Sync sync,
                              ShipBlueprint bp, HangarBays.Dock dock, float partial, float t,
                              PoseStack pose, MultiBufferSource buffer, int light) {
        boolean shadow = ShaderCompat.shadowPass();
        boolean low = LowPerf.on();
        // recreate the rig if missing or a pad rig
        if (be.rig == null || !be.rig.hanging) {
            be.rig = RigState.cradle(dock.halfW(), dock.halfL(), 16.1);
        }
        RigState rig = be.rig;
        float top = (float) rig.top;
        boolean running = false;
        if (bp != null) {
            ShipTier tier = bp.tier();
            int stages = Math.max(1, bp.stageCount());
            running = sync.running() >= 0;
            float p = running ? FactoryClientState.stageProgress(s.id(), partial) : 0;
            float len = tier.size().length(), span = tier.size().span(), ht = tier.size().height();
            // three stands under the hull
            for (float[] j : new float[][]{{0f, len * 0.3f}, {-span * 0.15f, -len * 0.25f},
                    {span * 0.15f, -len * 0.25f}}) {
                box(pose, buffer, STEEL, 0.5f + j[0] - 0.35f, 0, 0.5f + j[1] - 0.35f,
                        0.7f, 0.45f, 0.7f, light);
                box(pose, buffer, ARM_STRIPE, 0.5f + j[0] - 0.4f, 0.45f, 0.5f + j[1] - 0.4f,
                        0.8f, 0.08f, 0.8f, light);
            }
            BuildPlan plan = CradleShips.plan(bp);
            if (plan != null) {
                int done = sync.done();
                // done at or past the plan's stage count means no current part. plan.current is
                // only called while running.
                int cur = running && done < plan.stages() ? plan.current(done, p) : -1;
                CradleShips.draw(bp, pose, buffer, light, done, cur, t,
                        done >= bp.stageCount());
            } else {
                drawStandIn(bp, sync, running, p, stages, t, pose, buffer, light, shadow);
            }
            // scan band sweeping up and down the hull
            if (running && !shadow && !low) {
                float sy = 0.5f + (ht + 0.5f) * (0.5f + 0.5f * Mth.sin(t * 0.04f));
                float x0 = 0.5f - span * 0.55f, x1 = 0.5f + span * 0.55f;
                float z0 = 0.5f - len * 0.55f, z1 = 0.5f + len * 0.55f;
                pose.pushPose();
                LateGlow.energy(pose, buffer, RenderType.lightning(), (m, vc) -> quad(vc, m,
                        new Vec3(x0, sy, z0), new Vec3(x1, sy, z0),
                        new Vec3(x1, sy, z1), new Vec3(x0, sy, z1), 120, 210, 255, 40, 40));
                pose.popPose();
            }
        }
        // corner posts with status lamps near the top
        float hw = dock.halfW() - 0.6f, hl = dock.halfL() - 0.6f;
        for (int q = 0; q < 4; q++) {
            float qx = 0.5f + ((q & 1) == 0 ? -hw : hw - 0.6f);
            float qz = 0.5f + ((q & 2) == 0 ? -hl : hl - 0.6f);
            box(pose, buffer, DARK, qx, 0, qz, 0.6f, top + 0.45f, 0.6f, light);
            box(pose, buffer, ARM_STRIPE, qx - 0.05f, 0, qz - 0.05f, 0.7f, 0.5f, 0.7f, light);
            box(pose, buffer, running ? AMBER : DARK, qx + 0.15f, top - 0.4f, qz + 0.15f,
                    0.3f, 0.3f, 0.3f, running ? 0xF000F0 : light);
        }
        // side rails along the length
        for (float side : new float[]{-hw, hw - 0.6f}) {
            box(pose, buffer, ARM_STRIPE, 0.5f + side + 0.05f, top, 0.5f - hl + 0.05f,
                    0.5f, 0.4f, 2 * hl - 0.1f, light);
        }
        // the moving bridges with their end blocks
        for (int b = 0; b < rig.bridge.length; b++) {
            float bz = (float) rig.bridge[b].at(partial)[0];
            box(pose, buffer, ARM_STRIPE, 0.5f - hw + 0.6f, top - 0.05f, bz - 0.35f,
                    2 * hw - 1.2f, 0.5f, 0.7f, light);
            box(pose, buffer, DARK, 0.5f - hw - 0.05f, top + 0.4f, bz - 0.5f,
                    0.7f, 0.3f, 1.0f, light);
            box(pose, buffer, DARK, 0.5f + hw - 0.65f, top + 0.4f, bz - 0.5f,
                    0.7f, 0.3f, 1.0f, light);
        }
        RigDraw.arms(rig, pose, buffer, light, partial, t);
        if (!low || running) RigDraw.glows(rig, be.getBlockPos(), pose, buffer, partial);
    }

    /** Ship drawing for blueprints without a build plan: the registered
     *  tier drawer as a holo (solid once complete), or the staged T1 ship
     *  scaled to the tier's length when no drawer draws it. */
    private void drawStandIn(ShipBlueprint bp, FactoryNetwork.Sync sync, boolean running, float p, int stages,
            float t, PoseStack pose, MultiBufferSource buffer, int light, boolean shadow) {
        ShipTier tier = bp.tier();
        // overall build fraction, capped at 1
        float frac = Math.min(1,
                (sync.done() + p) / stages);
        ShipDrawers.Drawer d = ShipDrawers.drawer;
        boolean drawn = false;
        if (d != null) {
                pose.pushPose();
                pose.translate(0.5, 0.5, 0.5);
                try {
                    if (!shadow) {
                        // Alpha rises from 60 to 230 as the build fraction goes from 0 to 1.
                        int a = (int) (60 + 170 * frac);
                        drawn = d.draw(tier, pose, buffer, 0xF000F0,
                                (a << 24) | 0x8FD8FF, true);
                    } else {
                        // The holo casts no shadow; a finished ship casts one from its solid pass.
                        drawn = frac < 1 || d.draw(tier, pose, buffer, light, -1, false);
                    }
                    // The solid pass is drawn only after the holo pass succeeded. During a shadow
                    // pass it is drawn above instead.
                    if (!shadow && drawn && frac >= 1) d.draw(tier, pose, buffer, light, -1, false);
                } catch (RuntimeException ignored) {
                    // a failing drawer falls back to the staged ship below
                    drawn = false;
                }
                pose.popPose();
        }
        if (!drawn) {
            // The T1 ship is scaled by the length ratio. For example, a tier 3 times T1's length
            // gets k = 3.
            float k = tier.size().length() / ShipTier.T1.size().length();
            float sf = frac * ShipStages.STAGES;
            // Capped so a full fraction yields STAGES, meaning every stage is done.
            int sd = Math.min(ShipStages.STAGES, (int) sf);
            pose.pushPose();
            pose.translate(0.5, 0.5, 0.5);
            pose.scale(k, k, k);
            drawShip(pose, buffer, 0, 0, 0, 0f, sd,
                    running && sd < ShipStages.STAGES ? sf - sd : -1, t, light, frac >= 1);
            pose.popPose();
        }
    }

    /** Widening cone from {@code from} to {@code to} plus rings travelling along it. */
    private static void beam(Matrix4f m, VertexConsumer vc, Vec3 from, Vec3 to, float t) {
        Vec3 d = to.subtract(from);
        double len = d.length();
        // Beams shorter than 0.1 blocks are skipped to avoid a degenerate direction.
        if (len < 0.1) return;
        Vec3 dir = d.scale(1 / len);
        // The helper vector switches to X when the beam is near vertical, so the cross product
        // stays well-defined.
        Vec3 side = Math.abs(dir.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 u = dir.cross(side).normalize();
        Vec3 v = dir.cross(u).normalize();
        int seg = 12;
        for (int k = 0; k < seg; k++) {
            double a0 = k * Math.PI * 2 / seg, a1 = (k + 1) * Math.PI * 2 / seg;
            Vec3 o0 = u.scale(Math.cos(a0)).add(v.scale(Math.sin(a0)));
            Vec3 o1 = u.scale(Math.cos(a1)).add(v.scale(Math.sin(a1)));
            quad(vc, m, from.add(o0.scale(0.35)), from.add(o1.scale(0.35)),
                    to.add(o1.scale(1.9)), to.add(o0.scale(1.9)), 90, 180, 255, 70, 40);
        }
        for (int r = 0; r < 4; r++) {
            // Four rings a quarter apart travel the full beam every 25 ticks, growing from 0.35 to
            // 1.9, which matches the cone's radius at each end.
            double f = (t * 0.04 + r * 0.25) % 1;
            Vec3 c = from.add(d.scale(f));
            double rad = 0.35 + 1.55 * f;
            for (int k = 0; k < seg; k++) {
                double a0 = k * Math.PI * 2 / seg, a1 = (k + 1) * Math.PI * 2 / seg;
                Vec3 o0 = u.scale(Math.cos(a0)).add(v.scale(Math.sin(a0)));
                Vec3 o1 = u.scale(Math.cos(a1)).add(v.scale(Math.sin(a1)));
                quad(vc, m, c.add(o0.scale(rad)), c.add(o1.scale(rad)),
                        c.add(o1.scale(rad)).add(dir.scale(.12)),
                        c.add(o0.scale(rad)).add(dir.scale(.12)), 160, 220, 255, 150, 150);
            }
        }
    }

    /** Double-sided quad; alpha {@code a0} on the a-b edge, {@code a1} on the c-d edge. */
    private static void quad(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             int r, int g, int bl, int a0, int a1) {
        // Each corner is emitted twice, first a-b-c-d then d-c-b-a, so both windings exist and the
        // quad shows from either side under back-face culling.
        vc.addVertex(m, (float) a.x, (float) a.y, (float) a.z).setColor(r, g, bl, a0);
        vc.addVertex(m, (float) b.x, (float) b.y, (float) b.z).setColor(r, g, bl, a0);
        vc.addVertex(m, (float) c.x, (float) c.y, (float) c.z).setColor(r, g, bl, a1);
        vc.addVertex(m, (float) d.x, (float) d.y, (float) d.z).setColor(r, g, bl, a1);
        vc.addVertex(m, (float) d.x, (float) d.y, (float) d.z).setColor(r, g, bl, a1);
        vc.addVertex(m, (float) c.x, (float) c.y, (float) c.z).setColor(r, g, bl, a1);
        vc.addVertex(m, (float) b.x, (float) b.y, (float) b.z).setColor(r, g, bl, a0);
        vc.addVertex(m, (float) a.x, (float) a.y, (float) a.z).setColor(r, g, bl, a0);
    }

    /** Three crossed glowing quads centred on {@code p}. */
    private static void glowAt(PoseStack pose, MultiBufferSource buffer, Vec3 p,
                               float r, int cr, int cg, int cb) {
        pose.pushPose();
        LateGlow.energy(pose, buffer, RenderType.lightning(), (m, vc) -> {
            for (int k = 0; k < 3; k++) {
                Vec3 a = k == 0 ? new Vec3(r, 0, 0) : k == 1 ? new Vec3(0, r, 0) : new Vec3(0, 0, r);
                Vec3 b = k == 0 ? new Vec3(0, r, 0) : k == 1 ? new Vec3(0, 0, r) : new Vec3(r, 0, 0);
                quad(vc, m, p.subtract(a).subtract(b), p.add(a).subtract(b),
                        p.add(a).add(b), p.subtract(a).add(b), cr, cg, cb, 160, 160);
            }
        });
        pose.popPose();
    }

    /**
     * Draws a block model stretched to w × h × d with its corner at (x, y, z). This only works
     * because block models fill the unit cube.
     */
    static void box(PoseStack pose, MultiBufferSource buffer, BlockState state,
                    float x, float y, float z, float w, float h, float d, int light) {
        pose.pushPose();
        pose.translate(x, y, z);
        pose.scale(w, h, d);
        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(state, pose, buffer, light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    private static void cube(PoseStack pose, MultiBufferSource buffer, BlockState state, Vec3 p, float size, int light) {
        float h = size / 2;
        box(pose, buffer, state, (float) p.x - h, (float) p.y - h, (float) p.z - h, size, size, size, light);
    }

    /** A block-model rod of thickness {@code thick} from {@code a} to {@code b}. */
    private static void segment(PoseStack pose, MultiBufferSource buffer, BlockState state,
                                Vec3 a, Vec3 b, float thick, int light) {
        Vec3 d = b.subtract(a);
        double len = d.length();
        // Rods shorter than 0.001 are skipped because a zero length gives no direction.
        if (len < 0.001) return;
        double horiz = Math.sqrt(d.x * d.x + d.z * d.z);
        pose.pushPose();
        pose.translate(a.x, a.y, a.z);
        // Yaw first, then pitch, so the box's +Z axis points from a to b.
        pose.mulPose(Axis.YP.rotation((float) Math.atan2(d.x, d.z)));
        pose.mulPose(Axis.XP.rotation((float) -Math.atan2(d.y, horiz)));
        box(pose, buffer, state, -thick / 2, -thick / 2, 0, thick, thick, (float) len, light);
        pose.popPose();
    }
}
