/*
 * Draws the Hydra bomber and spawns its fire and smoke particles, both driven by one bit mask
 * built from the flags declared here. render lazily builds the shared BomberModel and a separate
 * ramp and hole pair, scales model pixels by SCALE with y and z flipped so model y 24 lands on the
 * entity origin, then draws hull, wings, gear, props, ramp and a flickering fire glow. particles
 * reads the same flags and maps engine positions from model pixels to world offsets through local,
 * which mirrors that transform. The model parts are static and shared, so render sets each prop
 * and ramp rotation before drawing that part.
 */
package com.melmelix.flashback.sets.hydra.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Standalone render + particle recipe for the Hydra bomber. */
public final class BomberArt
{
    private BomberArt() {}

    /**
     * One sheet serves the model, the ramp parts, the cutout hull pass and the eyes glow pass.
     */
    public static final ResourceLocation TEX =
            MelmeLixMod.id("textures/entity/setpiece/bomber.png");

    /**
     * 16 model pixels span 8 world blocks, so the 96 px wingspan (x -48..48) is 48 blocks wide;
     * local uses the same factor so particles line up with the drawn engines.
     */
    public static final float SCALE = 8.0F;

    /**
     * Flags are OR-ed into the anim argument of render and particles; GEAR | PROPS = 3 draws the
     * gear and spins the props.
     */
    public static final int GEAR   = 1 << 0;
    public static final int PROPS  = 1 << 1;
    public static final int BURNING = 1 << 2;
    /**
     * Used only by particles: large smoke from the inboard engines.
     */
    public static final int SMOKE  = 1 << 3;
    /** Outer left wing and its prop are gone; the hull is tinted darker. */
    public static final int BROKEN = 1 << 4;
    /** Cargo ramp lowered at the tail. */
    public static final int RAMP   = 1 << 5;
    /** Flames and smoke from all four engines. */
    public static final int HEAVY  = 1 << 6;

    /**
     * Built on the first render and reused by every later call, so part rotations set in one call
     * persist into the next.
     */
    private static BomberModel model;
    /** Ramp parts, baked once as one small model. */
    private static ModelPart ramp;
    /**
     * Thin plate drawn only while the ramp is lowered; baked together with ramp.
     */
    private static ModelPart hole;

    /**
     * Bakes both parts on the first call only, since ramp is non-null afterwards. The ramp hinges
     * at model z 4 and its 13 px length reaches z 17; its top at y 18 meets the bottom of the
     * belly plate, and the 0.2 px hole (y 17.9..18.1) covers that seam when the ramp swings down.
     */
    private static void rampParts()
    {
        if (ramp != null)
        {
            return;
        }
        var def = new MeshDefinition();
        def.getRoot().addOrReplaceChild("ramp",
                CubeListBuilder.create()
                        .texOffs(0, 136)
                        .addBox(-6.0F, 0.0F, 0.0F, 12.0F, 1.0F, 13.0F),
                PartPose.offset(0.0F, 18.0F, 4.0F));
        def.getRoot().addOrReplaceChild("hole",
                CubeListBuilder.create()
                        .texOffs(0, 136)
                        .addBox(-6.0F, 0.0F, 0.0F, 12.0F, 0.2F, 13.0F),
                PartPose.offset(0.0F, 17.9F, 4.0F));
        // Same 512x256 sheet size as BomberModel, so texOffs (0, 136) addresses the same texels of
        // TEX.
        var baked = LayerDefinition
                .create(def, 512, 256).bakeRoot();
        ramp = baked.getChild("ramp");
        hole = baked.getChild("hole");
    }

    private static BomberModel model()
    {
        if (model == null)
        {
            model = new BomberModel(BomberModel.createLayer().bakeRoot());
        }
        return model;
    }

    public static void render(
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            float partialTick,
            int anim)
    {
        BomberModel mdl = model();
        pose.pushPose();
        // A model point at y px ends up at world y = -8 × (y/16 - 1.5); GROUND (24 px) gives 0 and
        // an engine at y 12 gives 6, the same values local computes.
        pose.scale(SCALE, -SCALE, -SCALE);
        pose.translate(0.0F, -1.5F, 0.0F);
        final int overlay = OverlayTexture.NO_OVERLAY;
        final boolean broken = (anim & BROKEN) != 0;
        // Darker tint over the hull when broken.
        final int tint = broken ? 0xFF6E6862 : 0xFFFFFFFF;
        VertexConsumer solid =
                buffers.getBuffer(RenderType.entityCutoutNoCull(TEX));
        // The same tint goes to every hull part, so a broken bomber darkens evenly.
        mdl.body.render(pose, solid, light, overlay, tint);
        mdl.outerR.render(pose, solid, light, overlay, tint);
        // Skipping outerL here pairs with skipping prop2l in the loop below; both belong to the +x
        // outer wing.
        if (!broken)
        {
            mdl.outerL.render(pose, solid, light, overlay, tint);
        }
        if ((anim & GEAR) != 0)
        {
            mdl.gear.render(pose, solid, light, overlay, tint);
        }

        // Ticks since the last multiple of 24000 plus the partial tick, from the clock shared with
        // HydraJetArt.
        float time = HydraJetArt.time(partialTick);
        // With LowPerf on, props stay at their parked angles even when PROPS is set.
        boolean spinning = (anim & PROPS) != 0 && !LowPerf.on();
        ModelPart[] propParts =
                {mdl.prop0l, mdl.prop0r, mdl.prop1l, mdl.prop1r, mdl.prop2l, mdl.prop2r};
        // Parked angles run 0.35, 0.85, … 2.85 rad by index. Spinning at time 100 gives prop1l (i
        // 2) 132 rad and prop1r (i 3) -127 rad.
        for (int i = 0; i < propParts.length; i++)
        {
            /* The prop on the missing wing isn't drawn. */
            if (broken && propParts[i] == mdl.prop2l)
            {
                continue;
            }
            /* Alternating spin directions, each prop phase-offset by its index. */
            propParts[i].zRot = spinning
                    ? time * 1.3F * (i % 2 == 0 ? 1 : -1) + i
                    : 0.35F + i * 0.5F;
            propParts[i].render(pose, solid, light, overlay, tint);
        }

        // Built before the branch because both branches draw the ramp.
        rampParts();
        if ((anim & RAMP) != 0)
        {
            hole.render(pose, solid, light, overlay, 0xFF141210);
            // Swings the ramp 0.72 rad, about 41°, about its hinge at model z 4. The lowered ramp
            // uses its own tint, darker when broken.
            ramp.xRot = -0.72F;
            ramp.render(pose, solid, light, overlay, broken ? 0xFF4A4642 : 0xFF8A8078);
        }
        else
        {
            // The ramp part is static, so a lowered angle left by an earlier call would otherwise
            // carry over to a bomber drawn without RAMP.
            ramp.xRot = 0.0F;
            ramp.render(pose, solid, light, overlay, tint);
        }

        if ((anim & BURNING) != 0 && !ShaderCompat.shadowPass())
        {
            /* One uneven flicker for all engine fires. */
            float flick = LowPerf.on()
                    ? 1.0F
                    : 0.8F + 0.3F * Mth.sin(time * 1.9F)
                            * Mth.sin(time * 0.6F + 2.0F);
            pose.pushPose();
            // Stretches the fire vertically about model y 11 (0.6875 × 16): with flick 0.5, a fire
            // point at y 8.5 moves to 11 + 0.5 × (8.5 - 11) = 9.75. The non-LowPerf flick ranges
            // over 0.5..1.1.
            pose.translate(0.0F, 0.6875F, 0.0F);
            pose.scale(1.0F, flick, 1.0F);
            pose.translate(0.0F, -0.6875F, 0.0F);
            VertexConsumer glow = buffers.getBuffer(RenderType.eyes(TEX));
            // Full-bright light on the eyes layer makes the fire glow in any world light, and no
            // tint is passed, so the broken tint never dims it.
            mdl.fire.render(pose, glow, 0x00F000F0, overlay);
            pose.popPose();
        }
        pose.popPose();
    }

    /* Model-space x, y (down), z (nose -). */
    private static final float[][] ENGINES =
            {{20, 12, 12}, {-20, 12, 12}, {31, 12, 10}, {-31, 12, 10}};

    /**
     * Returns early when none of BURNING, SMOKE, BROKEN or HEAVY is set, or when there is no
     * level. LowPerf skips even game ticks, which halves emission. On each remaining call every
     * active engine may emit one flame (a 1 in 2 chance) and one smoke puff.
     */
    public static void particles(Level level, Vec3 entityPos, float yRotDeg, int anim)
    {
        if ((anim & (BURNING | SMOKE | BROKEN | HEAVY)) == 0 || level == null)
        {
            return;
        }
        if (LowPerf.on() && (level.getGameTime() & 1) == 0)
        {
            return;
        }
        RandomSource rng = level.random;
        // Model offsets are rotated about y by minus the entity yaw and then added to the entity
        // position.
        float rad = -yRotDeg * Mth.DEG_TO_RAD;
        for (int i = 0; i < ENGINES.length; i++)
        {
            float[] e = ENGINES[i];
            /* Outboard engines only trail when broken or heavily damaged. */
            if (i >= 2 && (anim & (BROKEN | HEAVY)) == 0)
            {
                continue;
            }
            // The inboard engine at (20, 12, 12) maps to (10, 6, -6) before rotation.
            Vec3 nozzle = local(e[0], e[1], e[2]).yRot(rad).add(entityPos);
            if ((anim & (BURNING | HEAVY)) != 0 && rng.nextInt(2) == 0)
            {
                level.addAlwaysVisibleParticle(
                        ParticleTypes.FLAME, true,
                        nozzle.x + rng.nextGaussian() * 0.6,
                        nozzle.y + 0.8,
                        nozzle.z + rng.nextGaussian() * 0.6,
                        0.0, 0.05, 0.0);
            }
            if ((anim & (SMOKE | BROKEN | HEAVY)) != 0)
            {
                level.addAlwaysVisibleParticle(
                        ParticleTypes.LARGE_SMOKE, true,
                        nozzle.x + rng.nextGaussian() * 0.8,
                        nozzle.y + 0.5,
                        nozzle.z + rng.nextGaussian() * 0.8,
                        0.0, 0.04, 0.0);
            }
        }
        // Model x 38 is where the +x outer wing begins, so local(38, 12, 2), which is (19, 6, -1)
        // before rotation, marks the point where that wing is missing. It smokes on every call and
        // flames on about one call in three.
        if ((anim & BROKEN) != 0)
        {
            /* Smoke and the odd flame from the torn wing root. */
            Vec3 torn = local(38, 12, 2).yRot(rad).add(entityPos);
            level.addAlwaysVisibleParticle(
                    ParticleTypes.LARGE_SMOKE, true, torn.x, torn.y, torn.z, 0.0, 0.05, 0.0);
            if (rng.nextInt(3) == 0)
            {
                level.addAlwaysVisibleParticle(
                        ParticleTypes.FLAME, true, torn.x, torn.y, torn.z, 0.0, 0.03, 0.0);
            }
        }
    }

    /**
     * Converts model pixels to a world offset from the entity. The flipped y and z match the pose
     * scale in render, and y is measured up from GROUND.
     */
    private static Vec3 local(float modelX, float modelY, float modelZ)
    {
        return new Vec3(modelX / 16.0 * SCALE,
                (BomberModel.GROUND - modelY) / 16.0 * SCALE,
                -modelZ / 16.0 * SCALE);
    }
}
