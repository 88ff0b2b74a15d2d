package com.melmelix.flashback.sets.war.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.ironman.raid.vehicle.client.FighterJetModel;
import com.melmelix.ironman.raid.vehicle.client.RaidTankModel;
import com.melmelix.setpiece.SetVehicleEntity;
import com.melmelix.setpiece.SetVehicleKind;
import com.melmelix.setpiece.client.HubJetGearModel;
import com.melmelix.setpiece.client.HubVehicleArt;
import com.melmelix.setpiece.client.SetVehicleArt;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Renderers for the war set's vehicles: baked entity models for the tank and
 * fighter, and box-built art for the escort car, transport plane and army truck.
 */
public final class WarVehicleArt {
    /**
     * Truck state bit: headlights on.
     */
    public static final int HEADLIGHTS = 0b01;
    /** State bit: the plane's gear is retracted. */
    public static final int GEAR_UP = 0b01;
    /** State bit: the plane's props are spinning. */
    public static final int PROPS = 0b10;

    private WarVehicleArt() {}

    // +Z front, +Y up.
    private static final float[] TRUCK_REAR_AXLES = {-1.2F, -2.4F};
    /**
     * Z centres of the cover hoops, each 0.1 thick.
     */
    private static final float[] TRUCK_HOOPS = {-3.0F, -1.8F, -0.6F};

    /** Model scales for the tank and fighter. */
    static final float TANK_SCALE = 1.25F;
    static final float FIGHTER_SCALE = 1.6F;

    private static final ResourceLocation TANK_TEX =
            MelmeLixMod.id("textures/entity/war/allied_tank.png");
    private static final ResourceLocation FIGHTER_TEX =
            MelmeLixMod.id("textures/entity/war/allied_fighter.png");
    private static final ResourceLocation GEAR_TEX =
            MelmeLixMod.id("textures/entity/setpiece/hub_jet.png");
    private static final ResourceLocation SKIN_TEX =
            MelmeLixMod.id("textures/entity/war/plane_skin.png");

    private static final int TYRE = 0x121212;
    private static final int LEATHER = 0x4A3426;
    private static final int GLASS = 0x8FA6B0;
    private static final int DARK = 0x1E2226;
    private static final int OD = 0x5B5E3A;
    private static final int OD_DARK = 0x4A4D2F;
    private static final int BELLY = 0x9A9C94;
    private static final int WHITE_BAND = 0xE6E6DE;
    private static final int PROP = 0x1C1C1C;
    private static final int CANVAS = 0x6E6E4E;       // truck awning
    private static final int CANVAS_DARK = 0x5A5A3E;
    private static final int WOOD = 0x6A5034;         // cargo bed floor

    public static void registerAll() {

        // These renderers ignore ctx and return the same static method for every entity.
        SetVehicleArt.register(SetVehicleKind.ESCORT_CAR, ctx -> WarVehicleArt::car);
        SetVehicleArt.register(SetVehicleKind.TRANSPORT_PLANE, ctx -> WarVehicleArt::plane);
        SetVehicleArt.register(SetVehicleKind.ARMY_TRUCK, ctx -> WarVehicleArt::truck);
        CityCarArt.registerAll();
        // The tank and fighter draw baked entity models.
        SetVehicleArt.register(SetVehicleKind.ALLIED_TANK, ctx -> {
            var m = new RaidTankModel(RaidTankModel.createLayer().bakeRoot());
            // This buffer is reused for every link and is overwritten by each trackPoint call.
            float[] link = new float[3];
            return (v, partial, pose, buffers, light) -> {
                pose.pushPose();
                HubVehicleArt.modelFrame(pose, TANK_SCALE, 24.0F, 0.0F);
                var vc = buffers.getBuffer(RenderType.entityCutoutNoCull(TANK_TEX));
                int o = OverlayTexture.NO_OVERLAY;
                m.hull.render(pose, vc, light, o);
                m.turret.render(pose, vc, light, o);
                // Track links spaced evenly around the loop on both sides.
                float gap = RaidTankModel.loopLength() / 37.0F;
                boolean low = LowPerf.on();
                for (int side = 0; side < 2; side++) {
                    // The cleats sit 16.5 units either side of the centre, one loop per side.
                    float x = side == 0 ? 16.5F : -16.5F;
                    for (int i = 0; i < 37; i++) {
                        if (!RaidTankModel.trackPoint(i * gap, link)) continue;
                        // Low-performance mode skips the links below y 23.
                        if (low && link[0] < 23.0F) continue;
                        m.cleat.x = x;
                        // trackPoint fills link as y, z, then x rotation, and one cleat part is
                        // moved to each link before it renders.
                        m.cleat.y = link[0];
                        m.cleat.z = link[1];
                        m.cleat.xRot = link[2];
                        m.cleat.render(pose, vc, light, o);
                    }
                }
                pose.popPose();
            };
        });
        SetVehicleArt.register(SetVehicleKind.ALLIED_FIGHTER, ctx -> {
            var jet = new FighterJetModel(FighterJetModel.createLayer().bakeRoot());
            var gear = new HubJetGearModel(HubJetGearModel.createLayer().bakeRoot());
            return (v, partial, pose, buffers, light) -> {
                pose.pushPose();
                HubVehicleArt.modelFrame(pose, FIGHTER_SCALE, 30.0F, -7.0F);
                int o = OverlayTexture.NO_OVERLAY;
                jet.body.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(FIGHTER_TEX)),
                        light, o);
                gear.gear.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(GEAR_TEX)),
                        light, o);
                pose.popPose();
            };
        });
    }

    // Escort car: drawn by the city car art.
    private static void car(SetVehicleEntity v, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        CityCarArt.escort(v, partial, pose, buffers, light);
    }

    // Transport plane. State: bit 0 retracts the gear, bit 1 spins the props.
    private static void plane(SetVehicleEntity v, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        int[] pal = WarVehicleParts.FIXED;
        int state = v.state();
        // Bit 0 set means retracted, so the gear parts are drawn only while the bit is clear.
        boolean gear = (state & GEAR_UP) == 0;
        var vc = buffers.getBuffer(RenderType.entityCutoutNoCull(WarDraw.WHITE));
        PartDraw.boxes(vc, pose.last(), WarVehicleParts.PLANE, pal, 1.0F, light, false);
        PartDraw.rods(vc, pose, WarVehicleParts.PLANE_RODS, pal, light);
        if (gear) {
            PartDraw.boxes(vc, pose.last(), WarVehicleParts.PLANE_GEAR, pal, 1.0F, light, false);
            PartDraw.rods(vc, pose, WarVehicleParts.PLANE_GEAR_RODS, pal, light);
        }
        // Props rest at a fixed angle until spun up; each side turns the
        // opposite way.
        boolean props = (state & PROPS) != 0;
        boolean low = LowPerf.on();
        // The spin grows 47 degrees per tick, with partial smoothing between ticks; for example,
        // at tick 10 with partial 0.5 it is 493.5 degrees.
        float spin = props ? (v.tickCount + partial) * 47.0F : 18.0F;
        float[] hubs = WarVehicleParts.PROPS;
        final float blade = WarVehicleParts.BLADE;
        // PROPS holds x, y, z triples, and a trailing partial triple is ignored.
        for (int h = 0; h + 2 < hubs.length; h += 3) {
            // The hub's x sign picks the spin direction, so the left and right props turn opposite
            // ways.
            float side = hubs[h] >= 0 ? 1.0F : -1.0F;
            pose.pushPose();
            pose.translate(hubs[h], hubs[h + 1], hubs[h + 2]);
            pose.mulPose(Axis.ZP.rotationDegrees(spin * side));
            // Each hub gets three blades set 120 degrees apart.
            for (int b = 0; b < 3; b++) {
                pose.pushPose();
                pose.mulPose(Axis.ZP.rotationDegrees(120.0F * b));
                var p = pose.last();
                // Blade = tapered stack: a root box, a mid box and a
                // tip-coloured end.
                WarDraw.box(vc, p, -0.10F, 0.12F, -0.035F, 0.10F, blade * 0.55F, 0.035F, PROP, light);
                WarDraw.box(vc, p, -0.075F, blade * 0.55F, -0.03F, 0.075F, blade * 0.86F, 0.03F, PROP, light);
                WarDraw.box(vc, p, -0.065F, blade * 0.86F, -0.03F, 0.065F, blade, 0.03F, pal[WarVehicleParts.TIP], light);
                pose.popPose();
            }
            pose.popPose();
        }
        // Textured skin over the hull, then the translucent glass.
        var skin = buffers.getBuffer(RenderType.entityCutoutNoCull(SKIN_TEX));
        // The plane's part table is drawn a second time here with the skin flag set, on the
        // textured buffer and over the plain boxes.
        PartDraw.boxes(skin, pose.last(), WarVehicleParts.PLANE, pal, 1.0F, light, true);
        var glass = buffers.getBuffer(RenderType.entityTranslucent(WarDraw.WHITE));
        // The palette is copied before the trim slot is changed to glass, so the shared FIXED
        // array is left as it is.
        int[] glassPal = pal.clone();
        glassPal[WarVehicleParts.TRIM] = WarVehicleParts.GLASS;
        PartDraw.boxes(glass, pose.last(), WarVehicleParts.PLANE_GLASS, glassPal, 0.4F, light, false);

        // Disc sheen: four faint translucent blades per spinning hub,
        // skipped in low-performance mode.
        if (props && !low) {
            for (int h = 0; h + 2 < hubs.length; h += 3) {
                pose.pushPose();
                // The sheen sits 0.06 in front of the hub along z, ahead of the blades.
                pose.translate(hubs[h], hubs[h + 1], hubs[h + 2] + 0.06F);
                for (int k = 0; k < 4; k++) {
                    pose.pushPose();
                    // Four discs 45 degrees apart cover 180 degrees; each disc spans both sides
                    // of the hub, so together they fill the whole circle.
                    pose.mulPose(Axis.ZP.rotationDegrees(45.0F * k));
                    WarDraw.box(glass, pose.last(), -blade * 0.41F, -blade, -0.005F,
                            blade * 0.41F, blade, 0.005F, 0x8A8A80, 0.07F, light);
                    pose.popPose();
                }
                pose.popPose();
            }
        }
    }

    // Army truck: cab with bonnet and headlamps, canvas-covered cargo bed,
    // twin wheels on the rear axles.
    private static void truck(SetVehicleEntity v, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        var vc = buffers.getBuffer(RenderType.entityCutoutNoCull(WarDraw.WHITE));
        var p = pose.last();
        // Wheels: one pair in front, twin pairs on each rear axle.
        WarDraw.pair(vc, p, 0.8F, 0, 1.55F, 1.1F, 1.0F, 2.45F, TYRE, light);
        for (float z : TRUCK_REAR_AXLES) {
            // Each rear wheel spans 0.9 in z around its axle; the inner twin sits just inside the
            // outer one.
            WarDraw.pair(vc, p, 0.8F, 0, z - 0.45F, 1.1F, 1.0F, z + 0.45F, TYRE, light);
            WarDraw.pair(vc, p, 0.48F, 0, z - 0.45F, 0.78F, 1.0F, z + 0.45F, TYRE, light);
        }
        // chassis rails
        WarDraw.box(vc, p, -0.6F, 0.55F, -3.3F, 0.6F, 0.85F, 2.8F, DARK, light);
        // bonnet, grille, wings and headlamps
        WarDraw.box(vc, p, -0.72F, 0.85F, 1.6F, 0.72F, 1.6F, 3.0F, OD, light);
        WarDraw.box(vc, p, -0.6F, 0.8F, 3.0F, 0.6F, 1.5F, 3.08F, DARK, light);
        WarDraw.pair(vc, p, 0.72F, 1.0F, 1.4F, 1.12F, 1.15F, 2.9F, OD, light);
        WarDraw.pair(vc, p, 0.48F, 1.35F, 3.0F, 0.68F, 1.55F, 3.12F, 0xB8B8A8, light);
        // open cab: body, seat, seat back, windscreen posts and frame, canvas roof
        WarDraw.box(vc, p, -1.0F, 0.85F, 0.4F, 1.0F, 1.4F, 1.6F, OD, light);
        WarDraw.box(vc, p, -0.9F, 1.0F, 0.5F, 0.9F, 1.15F, 1.1F, LEATHER, light);
        WarDraw.box(vc, p, -0.9F, 1.15F, 0.42F, 0.9F, 1.6F, 0.52F, LEATHER, light);
        WarDraw.pair(vc, p, 0.92F, 1.4F, 1.5F, 1.0F, 2.25F, 1.6F, OD_DARK, light);
        WarDraw.pair(vc, p, 0.92F, 1.4F, 0.4F, 1.0F, 2.25F, 0.5F, OD_DARK, light);
        WarDraw.box(vc, p, -1.0F, 2.0F, 1.5F, 1.0F, 2.06F, 1.6F, OD_DARK, light);
        WarDraw.box(vc, p, -1.04F, 2.25F, 0.38F, 1.04F, 2.36F, 1.62F, CANVAS, light);
        WarDraw.box(vc, p, 0.3F, 1.3F, 1.3F, 0.7F, 1.6F, 1.35F, DARK, light);
        // Cargo bed: wooden floor, side boards and the canvas cover.
        WarDraw.box(vc, p, -1.1F, 1.0F, -3.4F, 1.1F, 1.15F, 0.3F, WOOD, light);
        WarDraw.pair(vc, p, 1.0F, 1.15F, -3.4F, 1.1F, 1.7F, 0.3F, OD, light);
        WarDraw.box(vc, p, -1.12F, 1.7F, -3.4F, 1.12F, 2.75F, 0.3F, CANVAS, light);
        for (float z : TRUCK_HOOPS) {
            // hoops bracing the cover
            WarDraw.box(vc, p, -1.15F, 1.68F, z - 0.05F, 1.15F, 2.78F, z + 0.05F, CANVAS_DARK, light);
        }
        WarDraw.box(vc, p, 1.1F, 1.15F, -0.2F, 1.22F, 1.55F, 0.15F, OD_DARK, light);

        // Windscreen glass.
        var glass = buffers.getBuffer(RenderType.entityTranslucent(WarDraw.WHITE));
        // The glass is drawn last, on the translucent buffer, at 0.35 alpha.
        WarDraw.box(glass, pose.last(), -0.92F, 1.40F, 1.53F, 0.92F, 2.0F, 1.57F, GLASS, 0.35F, light);
    }
}
