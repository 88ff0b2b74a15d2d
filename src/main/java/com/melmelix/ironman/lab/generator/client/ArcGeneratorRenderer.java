/*
 * Draws a large arc-generator multiblock from its master block entity: a frame and coil machinery
 * baked once per dye colour into per-material meshes, a glass dome with grid lines, cables to
 * hooked car batteries, status lamps, and an animated glow and orbiting orb while the core burns.
 * The baking helpers (box, beam, hoop, disc, arc) pass each part through target and rgba, which
 * use the static building array to send it to the mesh for its colour's material while buildSolid
 * has that array set. Each render call stores the shader-pack state in the static emissive flag,
 * and glowType, glowColour, coreGlow and lampGlow read it to choose render types and how glow
 * brightness is encoded. Solid parts are written at once, while glow, orb and glass are queued
 * through LateGlow to run after the solid geometry; in the shadow pass only the glow geometry is
 * written, directly. renderPreview reuses the same meshes for a red generator with the flag forced
 * off and restored afterwards.
 */
package com.melmelix.ironman.lab.generator.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxDraw;
import com.melmelix.client.LateGlow;
import com.melmelix.client.MachineSkin;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.client.ShaderCompat;
import com.melmelix.ironman.lab.generator.ArcGeneratorBlock;
import com.melmelix.ironman.lab.generator.ArcGeneratorBlockEntity;
import com.melmelix.ironman.lab.generator.ArcPattern;
import com.melmelix.ironman.workshop.CarBatteryBlock;
import com.melmelix.ironman.workshop.Workshop;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * All caches and the emissive flag are static, so every instance and the preview share the baked
 * meshes, and each render call overwrites the flag.
 */
public class ArcGeneratorRenderer implements BlockEntityRenderer<ArcGeneratorBlockEntity> {
    /**
     * Plain texture for geometry whose look comes only from vertex colour: cables, lamps, lamp
     * halos and every glow shape drawn through glowType.
     */
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");
    /** Dome glass texture. */
    private static final ResourceLocation GLASS = MelmeLixMod.id("textures/misc/arc_glass.png");

    /**
     * mat() switches on these exact packed RGB values to pick a material slot; any other value,
     * including the dye frame colour and its darkened variants, lands in PAINT.
     */
    private static final int DARK = 0x2A2C31;
    private static final int STEEL = 0x5C616A;
    private static final int STEEL_LIGHT = 0x8A9099;
    private static final int FLOOR = 0x3A3D44;
    private static final int DEEP = 0x35373D;
    private static final int DEEP_LIGHT = 0x4A4C54;
    private static final int PALLADIUM = 0xC9CED8;
    private static final int COPPER = 0xC0703F;
    private static final int COPPER_DARK = 0x8E4E2C;
    private static final int BOLT = 0x3A3C40;
    private static final int CABLE_RED = 0xB82020;
    private static final int CABLE_BLACK = 0x1C1C1E;
    private static final int LAMP_OFF = 0x5A1A1A;

    /** Glass dome: base height, horizontal radius and vertical radius. */
    private static final float DOME_Y = 3.05F, DOME_R = 3.30F, DOME_H = 3.35F;
    /** Coil ring radius and height. */
    private static final float RING_R = 2.05F, RING_Y = 4.0F;
    /** Dome tessellation. */
    private static final int DOME_SLICES = 40, DOME_STACKS = 10;
    /** Block light cap on the frame while the core burns. */
    private static final int FRAME_BLOCK_LIGHT = 7;
    /**
     * Radius of the orb's circular path around the vertical axis, in blocks from the machine
     * centre.
     */
    private static final float ORB_R = 2.00F;
    /** Ticks per orbit lap. */
    private static final float ORB_LAP = 40.0F;
    /** Orb size. */
    private static final float ORB_SIZE = 0.30F;
    /**
     * TRAIL copies follow the orb, each TRAIL_STEP ticks behind the previous one, so the last copy
     * lags 7 × 1.2 = 8.4 ticks, about a fifth of a 40-tick lap.
     */
    private static final int TRAIL = 7;
    private static final float TRAIL_STEP = 1.2F;

    // Material slots.
    private static final int PAINT = 0, METAL = 1, TREAD = 2, CASING = 3;
    /**
     * MATS is the slot count and the length of each baked row; slot numbers also index SKIN, so
     * both must keep the same order.
     */
    private static final int PALL = 4, WIRE = 5, MATS = 6;
    /** Diffuse skins, one per part material. */
    private static final ResourceLocation[] SKIN = {
            MelmeLixMod.id("textures/block/arc_generator/paint.png"),
            MelmeLixMod.id("textures/block/arc_generator/steel.png"),
            MelmeLixMod.id("textures/block/arc_generator/tread.png"),
            MelmeLixMod.id("textures/block/arc_generator/casing.png"),
            MelmeLixMod.id("textures/block/arc_generator/palladium.png"),
            MelmeLixMod.id("textures/block/arc_generator/windings.png"),
    };
    /** Glow textures for the casing and palladium parts. */
    private static final ResourceLocation CASING_GLOW =
            MelmeLixMod.id("textures/block/arc_generator/casing_glow.png");
    private static final ResourceLocation PALL_GLOW =
            MelmeLixMod.id("textures/block/arc_generator/palladium_glow.png");

    /**
     * Self-illumination for the casing and palladium parts, scaled by
     * {@code strength}; each texture gets its own buffer because it maps
     * onto its own part's UVs.
     */
    private static void coreGlow(MultiBufferSource buffers, Mesh[] still,
                                 PoseStack.Pose pose, float strength) {
        // Near-zero strength writes nothing, which also avoids fetching the two glow buffers for
        // an invisible effect.
        if (strength <= 0.01F) return;
        // Parallel arrays: index 0 pairs the casing glow texture with the casing mesh, index 1 the
        // palladium glow texture with the palladium mesh.
        ResourceLocation[] tex = {CASING_GLOW, PALL_GLOW};
        Mesh[] meshes = {still[CASING], still[PALL]};
        for (int i = 0; i < 2; i++) {
            if (meshes[i].isEmpty()) continue;
            // With a shader pack the emissive translucent type is used, otherwise the eyes type,
            // the same split glowType makes for the white texture.
            VertexConsumer vc = buffers.getBuffer(emissive
                    ? RenderType.entityTranslucentEmissive(tex[i])
                    : RenderType.eyes(tex[i]));
            // With a pack the strength goes in the first colour factor with white after it;
            // without one the first factor stays 1 and the strength scales the last three,
            // matching the two branches used for domeGlow.
            if (emissive) meshes[i].emit(vc, pose, 0xF000F0, strength, 1F, 1F, 1F);
            else meshes[i].emit(vc, pose, 0xF000F0, 1F,
                    strength, strength, strength);
        }
    }

    /** Baked solid parts, one mesh per material. */
    private static final Mesh[][] SOLID = new Mesh[16][]; // [dye colour][material]
    /** Non-null only while baking — routes writers to the current part. */
    private static Mesh[] building;
    /**
     * The three dome meshes are built together on first use by render or renderPreview, so
     * domeLines and domeGlow are set whenever dome is.
     */
    private static Mesh dome;
    private static Mesh domeLines;
    private static Mesh domeGlow;
    /**
     * Set at the start of each render call; the LateGlow lambdas read the static field when they
     * run, not the value it had when they were queued.
     */
    private static boolean emissive;
    /** The rib arc sits this much outside the dome surface. */
    private static final float RIB_K = 1.035F;

    /**
     * The context is not kept; all state this renderer needs is static.
     */
    public ArcGeneratorRenderer(BlockEntityRendererProvider.Context context) {}

    /** Drawn off screen: the dome and legs reach far beyond the master block. */
    @Override
    public boolean shouldRenderOffScreen(ArcGeneratorBlockEntity be) {
        // Returning true keeps the parts that reach far from the master block from being culled
        // with it.
        return true;
    }

    /**
     * Draw distance in blocks for this block entity.
     */
    public int getViewDistance() {
        return 96;
    }

    /** Box around the origin covering the legs, the dome and the battery cables. */
    @Override
    public AABB getRenderBoundingBox(ArcGeneratorBlockEntity be) {
        // The box is taken around the structure origin, not the master block, and spans 11 blocks
        // below to 12 above on X and Z (23 blocks across) and from 5 below to 10 above in Y.
        BlockPos o = be.origin();
        return new AABB(o.getX() - 11, o.getY() - 5, o.getZ() - 11,
                o.getX() + 12, o.getY() + 10, o.getZ() + 12);
    }

    @Override
    public void render(ArcGeneratorBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        Level level = be.getLevel();
        // Nothing is drawn without a level or once the block at this position is no longer an arc
        // generator.
        if (level == null || !(be.getBlockState().getBlock() instanceof ArcGeneratorBlock)) return;

        // In the shadow pass the lamps' halos, glass and deferred glow are skipped and only the
        // energy and orb shapes are written directly.
        boolean shadow = ShaderCompat.shadowPass();
        emissive = ShaderCompat.shaderPackOn();
        BlockPos master = be.getBlockPos();
        // Takes the brighter block and sky light separately from the supplied light and the light
        // five blocks above the master; for example block 15/sky 0 against block 3/sky 12 gives
        // block 15/sky 12.
        int lit = max(light, LevelRenderer.getLightColor(level, master.above(5)));
        // Continuous time in ticks; every animation phase below is a function of this value.
        float t = level.getGameTime() + partialTick;

        boolean litState = be.getBlockState().getValue(ArcGeneratorBlock.LIT);
        // Either the stage or the LIT block state counts as running; a running machine uses full
        // ignition instead of the block entity's ramp.
        boolean running = be.stage() == ArcGeneratorBlockEntity.LIT || litState;
        float ignition = running ? 1F : be.ignition(partialTick);
        int colourId = be.colour().getId();

        // Baking happens once per dye colour; the id indexes the 16 slots of SOLID and the mask
        // drops the alpha byte from the diffuse colour.
        if (SOLID[colourId] == null) {
            SOLID[colourId] = buildSolid(be.colour().getTextureDiffuseColor() & 0xFFFFFF);
        }
        // Glass colour has alpha 0.34 and faces out; the glow shell is 94% of the dome's size,
        // bluish and faces inward.
        if (dome == null) {
            // Glass shell, its grid lines, and a slightly smaller
            // inward-facing glow shell.
            dome = new Mesh();
            shell(dome, 1F, new float[]{0.8F, 0.92F, 1F, 0.34F}, true);
            domeLines = buildLines();
            domeGlow = new Mesh();
            shell(domeGlow, 0.94F, new float[]{0.06F, 0.16F, 0.3F, 1F}, false);
        }

        // While burning, the frame's block light is capped at 7 and sky light kept: block 15/sky
        // 10 becomes block 7/sky 10; when not burning the frame uses lit unchanged.
        boolean burning = ignition > 0F;
        // While burning, block light on the frame is capped at FRAME_BLOCK_LIGHT.
        int frameLight = burning ? LightTexture.pack(
                Math.min(FRAME_BLOCK_LIGHT, LightTexture.block(lit)),
                LightTexture.sky(lit)) : lit;
        // One solid buffer on the white texture is shared by the cables and the lamps; their
        // colour comes only from vertex colour.
        VertexConsumer solid = buffers.getBuffer(RenderType.entitySolid(WHITE));

        // --- battery cables, one pair per hooked car battery ---
        for (int i = 0; i < 4; i++) {
            // Each of the four terminals may have a hook position; index i selects the matching
            // terminal's posts in cables().
            BlockPos hook = be.hook(i);
            BlockState bs = hook != null ? level.getBlockState(hook) : null;
            // A missing hook or a block that is no longer a car battery draws no cable for that
            // terminal.
            if (bs == null || !bs.is(Workshop.CAR_BATTERY.get())) continue;
            // Cables are drawn before the machinery pose is pushed, in master-block space, so
            // cables() applies the centring, the structure rotation and the pattern height itself
            // through model().
            cables(solid, pose, be, i, hook.subtract(master),
                    bs.getValue(CarBatteryBlock.FACING), lit);
        }

        // --- machinery (master-local), spun as one ---
        pose.pushPose();
        // Centres on the master block in X and Z and drops by the master's Y offset in the
        // pattern, so model y = 0 is the pattern's base.
        pose.translate(0.5, -ArcPattern.MASTER.getY(), 0.5);
        // rot counts quarter turns; rot 1 spins the machinery by -90 degrees about Y.
        pose.mulPose(Axis.YP.rotationDegrees(-90F * be.rot()));

        // --- status lamps ---
        lamps(solid, pose, be, frameLight);

        // Each slot has its own skin, so each non-empty material mesh needs its own entitySolid
        // buffer.
        Mesh[] still = SOLID[colourId];
        for (int i = 0; i < still.length; i++) {
            if (still[i].isEmpty()) continue;
            VertexConsumer vc = buffers.getBuffer(RenderType.entitySolid(SKIN[i]));
            // The baked frame uses frameLight, so it darkens slightly while the core burns, but
            // the lamps drawn above pick full brightness themselves.
            still[i].emit(vc, pose.last(), frameLight, 1F);
        }
        // Lamp halos are skipped in the shadow pass.
        if (!shadow) lampGlow(buffers, pose, be);

        // flicker is computed once and captured by the deferred lambdas below, so all glow parts
        // pulse together.
        float flicker = flicker(running, ignition, t);
        // In the shadow pass nothing is deferred and the core glow and dome glow shell are left
        // out.
        if (shadow) {
            // Shadow pass: only the energy geometry, drawn right away.
            if (burning) energy(buffers.getBuffer(glowType()), pose, flicker, t);
        } else if (burning) {
            // Glow is deferred so it draws after the solid geometry.
            LateGlow.defer(pose.last(), (late, lateBuffers) -> {
                // late is the pose stack LateGlow supplies when it runs the lambda, starting from
                // the pose captured by defer.
                coreGlow(lateBuffers, still, late.last(), flicker);
                VertexConsumer glow = lateBuffers.getBuffer(glowType());
                energy(glow, late, flicker, t);
                // Same split as coreGlow: with a pack the strength 0.30 × flicker goes in the
                // first factor and the colour is boosted by 3.3; without one the three colour
                // factors carry flicker.
                if (emissive) domeGlow.emit(glow, late.last(), 0xF000F0,
                        0.30F * flicker, 3.3F, 3.3F, 3.3F);
                else domeGlow.emit(glow, late.last(), 0xF000F0, 1F,
                        flicker, flicker, flicker);
            });
        }
        // The orb and dome are drawn in a second push that repeats the centring and height shift
        // but not the structure rotation.
        pose.popPose();

        // --- the orbital energy core ---
        pose.pushPose();
        pose.translate(0.5, -ArcPattern.MASTER.getY(), 0.5);
        if (shadow) {
            if (burning) orb(buffers.getBuffer(glowType()), pose, flicker, t);
        } else {
            // Camera position relative to the dome centre, for the Fresnel rim.
            Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            // Camera position in the same space as the pushed pose: the block centre in X and Z
            // and the pattern base in Y, matching the translate just above.
            float cx = (float) (cam.x - master.getX() - 0.5);
            float cy = (float) (cam.y - master.getY() + ArcPattern.MASTER.getY());
            float cz = (float) (cam.z - master.getZ() - 0.5);
            // The rim strength grows from 1 to 1.25 as flicker rises to full.
            float fresnel = 1F + 0.25F * flicker;
            LateGlow.defer(pose.last(), (late, lateBuffers) -> {
                if (burning) {
                    orb(lateBuffers.getBuffer(glowType()), late, flicker, t);
                    // Flushing the orb batch here makes it draw before the glass that is fetched
                    // next.
                    lateBuffers.endBatch();
                }
                VertexConsumer glass = lateBuffers.getBuffer(
                        ModRenderTypes.decal(GLASS));
                // The second colour factor is 1 − 0.2 × flicker, so at full glow the glass gets
                // 0.8 there; the lines use the same rim but 0.5 in place of the glass's 0.9.
                dome.emitFresnel(glass, late.last(), lit, cx, cy, cz, fresnel,
                        0.9F, 1F - 0.20F * flicker, 1F, 1F);
                domeLines.emitFresnel(glass, late.last(), lit, cx, cy, cz, fresnel,
                        0.5F, 1F - 0.20F * flicker, 1F, 1F);
            });
        }
        pose.popPose();
    }

    /**
     * Draws the generator in red at the current pose, for previews. Shader
     * glow is turned off for the call and restored afterwards;
     * {@code running} adds the core glow.
     */
    public static void renderPreview(PoseStack pose, MultiBufferSource.BufferSource buffers,
                                     int light, float t, boolean running) {
        // The preview forces the non-pack glow path and puts the live flag back in the finally
        // block, even if drawing throws.
        boolean wasEmissive = emissive;
        emissive = false;
        try {
            // Red's dye id selects which SOLID row the preview bakes or reuses; it shares the
            // cache with placed red generators.
            int colourId = DyeColor.RED.getId();
            if (SOLID[colourId] == null) {
                SOLID[colourId] = buildSolid(DyeColor.RED.getTextureDiffuseColor() & 0xFFFFFF);
            }
            if (dome == null) {
                dome = new Mesh();
                shell(dome, 1F, new float[]{0.8F, 0.92F, 1F, 0.34F}, true);
                domeLines = buildLines();
                domeGlow = new Mesh();
                shell(domeGlow, 0.94F, new float[]{0.06F, 0.16F, 0.3F, 1F}, false);
            }
            Mesh[] still = SOLID[colourId];
            for (int i = 0; i < still.length; i++) {
                if (still[i].isEmpty()) continue;
                still[i].emit(buffers.getBuffer(RenderType.entitySolid(SKIN[i])), pose.last(), light, 1F);
            }
            // Each stage ends its own batch so the solid parts, glow and glass are drawn in that
            // order.
            buffers.endBatch();
            if (running) {
                coreGlow(buffers, still, pose.last(), 1F);
                VertexConsumer glow = buffers.getBuffer(glowType());
                energy(glow, pose, 1F, t);
                domeGlow.emit(glow, pose.last(), 0xF000F0, 1F, 1F, 1F, 1F);
                buffers.endBatch();
            }
            // Eye point far along the view axis, in model space, for the Fresnel rim.
            Matrix4f inv = new Matrix4f(pose.last().pose()).invert();
            // A point 4000 units along the view's Z axis, carried back into model space, stands in
            // for a distant camera so the Fresnel rim works without a world camera.
            Vector3f eye = inv.transformPosition(new Vector3f(0, 0, 4000F));
            float fresnel = running ? 1.25F : 1F;
            VertexConsumer glass = buffers.getBuffer(ModRenderTypes.decal(GLASS));
            dome.emitFresnel(glass, pose.last(), light, eye.x, eye.y, eye.z,
                    fresnel, 0.9F, running ? 0.8F : 1F, 1F, 1F);
            domeLines.emitFresnel(glass, pose.last(), light, eye.x, eye.y, eye.z,
                    fresnel, 0.5F, running ? 0.8F : 1F, 1F, 1F);
            buffers.endBatch();
        } finally {
            emissive = wasEmissive;
        }
    }

    // --- baking -------------------------------------------------------------

    private static Mesh[] buildSolid(int frame) {
        // One mesh per material slot, each created with the true flag of the Mesh constructor.
        Mesh[] meshes = new Mesh[MATS];
        for (int i = 0; i < meshes.length; i++) meshes[i] = new Mesh(true);
        // While building is set, target and rgba send every part to the mesh for its colour's
        // material and apply that material's tone tint.
        building = meshes;
        // The floor value returned here is handed back to MachineSkin.floor in the finally block,
        // so baking leaves that setting as it found it.
        float previousFloor = MachineSkin.floor(0F);
        try {
            // Every write goes through target while building is set, so body is only the fallback
            // argument and never receives geometry itself.
            Mesh body = meshes[0];
            PoseStack pose = new PoseStack();
        // Parts are baked in a fixed pose stack starting at identity, so the meshes hold
        // model-space coordinates that render later places with its own pose.
        legs(body, pose, frame);
        saddle(body, pose, frame);
        core(body, pose);
        coils(body, pose);
        endpoints(body, pose);
        rib(body, pose, frame);
        } finally {
            // Clearing building afterwards returns target and rgba to their direct behaviour for
            // any later call.
            MachineSkin.floor(previousFloor);
            building = null;
        }
        return meshes;
    }

    /** Material a part color belongs to. */
    private static int mat(int colour) {
        // Both DEEP_LIGHT and DEEP go to the casing skin, and the two cable colours to the steel
        // skin together with the other grey metals.
        return switch (colour) {
            case FLOOR -> TREAD;
            case STEEL, DARK, STEEL_LIGHT, CABLE_RED, CABLE_BLACK -> METAL;
            case DEEP_LIGHT -> CASING;
            case DEEP -> CASING;
            case BOLT -> METAL;
            // Coil bodies and windings take the copper skin.
            case COPPER, COPPER_DARK -> WIRE;
            case PALLADIUM -> PALL;
            default -> PAINT;
        };
    }

    /** Vertex tint for a part colour when it is baked onto its material skin. */
    private static int tone(int colour) {
        // Casing and palladium keep the skin as is, except that DEEP shades casing to 0xC6C6C6 and
        // COPPER_DARK shades the copper skin to 0xB8B8B8; other colours are brightened by 1.18, so
        // STEEL 0x5C616A becomes 0x6C727D.
        return switch (mat(colour)) {
            case CASING -> colour == DEEP ? 0xC6C6C6 : 0xFFFFFF;
            case PALL -> 0xFFFFFF;
            case WIRE -> colour == COPPER ? 0xFFFFFF : 0xB8B8B8;
            default -> mul(colour, 1.18F);
        };
    }

    /**
     * Outside baking this returns m unchanged, so the helpers also work on a single mesh passed in
     * directly.
     */
    private static Mesh target(Mesh m, int colour) {
        return building == null ? m : building[mat(colour)];
    }

    /**
     * During baking the material tone replaces the raw colour; otherwise the colour itself is
     * used, both with alpha 1.
     */
    private static float[] rgba(int colour) {
        return FxDraw.rgba(building == null ? colour : tone(colour), 1F);
    }

    /**
     * Four legs, one per diagonal corner at x and z of ±4, each bent in towards the saddle.
     */
    private static void legs(Mesh m, PoseStack pose, int frame) {
        // Braces and knee clamps use the frame colour at 72%, which falls outside mat()'s list and
        // so bakes on the paint skin.
        int dark = mul(frame, 0.72F);
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sz = -1; sz <= 1; sz += 2) {
                float fx = sx * 4F, fz = sz * 4F;
                // Foot plate, collar and bolts, then the leg up to the knee at 2.85.
                box(m, pose, fx - 0.45F, 0F, fz - 0.45F, fx + 0.45F, 0.16F, fz + 0.45F, DARK);
                // The collar sits on the foot plate from y 0.16 to 0.24, and the bolts share its
                // base height.
                box(m, pose, fx - 0.30F, 0.16F, fz - 0.30F, fx + 0.30F, 0.24F, fz + 0.30F, STEEL); // collar ring
                // Four bolts per foot, at ±0.37 from the foot centre on both axes.
                for (int bx = -1; bx <= 1; bx += 2) {
                    for (int bz = -1; bz <= 1; bz += 2) {
                        box(m, pose, fx + bx * 0.37F - 0.04F, 0.16F, fz + bz * 0.37F - 0.04F,
                                fx + bx * 0.37F + 0.04F, 0.20F, fz + bz * 0.37F + 0.04F, STEEL_LIGHT); // baseplate bolts
                    }
                }
                // The leg starts at the bolts' top height, 0.20, inside the collar, so the joint
                // is hidden.
                Vec3 foot = new Vec3(fx, 0.20, fz);
                // The knee lies 2.85 out on each axis and at height 2.15, inside the saddle's
                // radius.
                Vec3 knee = new Vec3(sx * 2.85, 2.15, sz * 2.85);
                // The leg keeps the dye frame colour and bakes on the paint skin.
                beam(m, pose, foot, knee, 0.42F, 0.42F, frame); // leg
                // foot.lerp(knee, f) picks points along the leg: the hinge housing covers 40% to
                // 55% of its length and the pin caps 56% to 60%.
                beam(m, pose, foot.lerp(knee, 0.4), foot.lerp(knee, 0.55), 0.52F, 0.52F, DARK); // hinge housing
                beam(m, pose, foot.lerp(knee, 0.56), foot.lerp(knee, 0.6), 0.47F, 0.47F, STEEL_LIGHT); // pin caps
                // Diagonal brace from near the foot up towards the saddle.
                beam(m, pose, new Vec3(sx * 3.70, 0.24, sz * 3.70),
                        new Vec3(sx * 2.00, 2.05, sz * 2.00), 0.18F, 0.18F, dark); // brace
                // The knee clamp spans y 1.85 to 2.10, just under the knee point at 2.15.
                box(m, pose, sx * 2.85F - 0.30F, 1.85F, sz * 2.85F - 0.30F,
                        sx * 2.85F + 0.30F, 2.10F, sz * 2.85F + 0.30F, dark); // knee clamp
            }
        }
    }

    /**
     * Saddle band on which the dome sits, made of discs, three hoops, bolted lugs and four step
     * panels.
     */
    private static void saddle(Mesh m, PoseStack pose, int frame) {
        int dark = mul(frame, 0.72F);
        int darker = mul(frame, 0.52F);
        // Underside and aperture floor discs.
        disc(m, 2.02F, 3.36F, 32, DARK, -1F);   // underside
        // The last argument sets the normal: -1 points the underside at y 2.02 down, +1 points the
        // aperture floor at y 3.00 up.
        disc(m, 3.00F, 3.20F, 32, FLOOR, 1F);   // aperture floor

        // Saddle band: main hoop with darker trims above and below.
        hoop(m, pose, 3.38F, 2.06F, 3.00F, 0.24F, 32, frame);
        // Trim hoops are 0.05 further out than the main hoop so they stand proud of it.
        hoop(m, pose, 3.43F, 2.95F, 3.14F, 0.32F, 32, dark);
        hoop(m, pose, 3.43F, 2.00F, 2.14F, 0.32F, 32, darker);
        // Sixteen lugs, offset by π/16, half a step, so they fall between the hoop's box seams.
        for (int i = 0; i < 16; i++) {
            pose.pushPose();
            pose.mulPose(Axis.YP.rotation(i * Mth.TWO_PI / 16F + (float) Math.PI / 16F));
            // Lug from y 2.14 to 2.95, between the lower and upper trim hoops.
            box(m, pose, -0.04F, 2.14F, 3.62F, 0.04F, 2.95F, 3.655F, darker); // radial lug
            box(m, pose, 0.17F, 2.50F, 3.62F, 0.27F, 2.60F, 3.67F, BOLT); // bolt heads
            box(m, pose, 0.17F, 2.78F, 3.62F, 0.27F, 2.88F, 3.67F, BOLT);
            box(m, pose, 0.17F, 2.22F, 3.62F, 0.27F, 2.32F, 3.67F, BOLT);
            pose.popPose();
        }
        // Four step panels at 45-degree offsets, each with upper and lower lips and five treads.
        for (int i = 0; i < 4; i++) {
            pose.pushPose();
            pose.mulPose(Axis.YP.rotation(i * (Mth.HALF_PI) + Mth.PI / 4F));
            box(m, pose, -0.31F, 2.26F, 3.62F, 0.31F, 2.86F, 3.65F, DARK);
            box(m, pose, -0.33F, 2.22F, 3.62F, 0.33F, 2.26F, 3.70F, darker);
            box(m, pose, -0.33F, 2.86F, 3.62F, 0.33F, 2.90F, 3.70F, darker);
            for (int j = 0; j < 5; j++) {
                // Treads start at y 2.30 and step by 0.11, so the last is at 2.74 and ends at
                // 2.785.
                float y = 2.30F + j * 0.11F; // anti-slip steps
                box(m, pose, -0.29F, y, 3.65F, 0.29F, y + 0.045F, 3.70F, STEEL);
            }
            pose.popPose();
        }
    }

    /**
     * The rib arches over the dome in the x-y plane from angle 0 to π, crossing the top of the
     * dome.
     */
    private static void rib(Mesh m, PoseStack pose, int frame) {
        int dark = mul(frame, 0.72F);

        // 18 segments for the full half-turn, each π/18 of arc.
        arc(m, pose, 0F, 0F, Mth.PI, 18, 0.40F, 0.14F, frame);

        // Equals ribAt(π/2) height: 3.05 + 3.35 × 1.035 = 6.51725, so the cap box is centred on
        // the rib's crown.
        float top = 6.51725F; // apex of the rib
        box(m, pose, -0.35F, top - 0.08F, -0.35F, 0.35F, top + 0.13F, 0.35F, dark);
        // Teeth at angles i·π/9 for i = 1 to 8, one on each side of the band.
        for (int i = 1; i < 9; i++) {
            float angle = i * Mth.PI / 9F;
            if (Math.abs(angle - Mth.HALF_PI) < 0.12F) continue;
            for (int side = -1; side <= 1; side += 2) {
                // side -1 and +1 put a tooth on each face of the 0.40-wide band.
                tooth(m, pose, 0F, angle, 0.20F, side, dark);
            }
        }
        // Four short arcs from the dome's base up to 0.60 rad, at yaws of 45, 135, 225 and 315
        // degrees.
        for (int i = 0; i < 4; i++) {
            arc(m, pose, Mth.HALF_PI * i + Mth.PI / 4F, 0F, 0.60F, 5, 0.32F, 0.12F, dark);
        }
    }

    /** The rib's section centre and outward normal at an angle, widened slightly outward. */
    private static float[] ribAt(float angle) {
        // Point on the dome's ellipse scaled by RIB_K; at angle 0 this is x = 3.30 × 1.035 =
        // 3.4155, y = 3.05.
        float cx = Mth.cos(angle) * DOME_R * RIB_K;
        float cy = DOME_Y + Mth.sin(angle) * DOME_H * RIB_K;
        // The ellipse's gradient (cos/R, sin/H), normalised, gives the outward normal; at angle 0
        // it is (1, 0) and at π/2 it is (0, 1).
        float nx = Mth.cos(angle) / DOME_R;
        float ny = Mth.sin(angle) / DOME_H;
        float len = Mth.sqrt(nx * nx + ny * ny);
        return new float[] {cx, cy, nx / len, ny / len};
    }

    /**
     * A rectangular-section band following the rib curve from angle a0 to
     * a1, with end caps.
     */
    private static void arc(Mesh m, PoseStack pose, float yaw, float a0, float a1,
                            int n, float width, float thick, int colour) {
        // The yaw is applied through the pose, so one rib profile in the x-y plane can be reused
        // around the dome.
        pose.pushPose();
        pose.mulPose(Axis.YP.rotation(yaw));
        Matrix4f matrix = pose.last().pose();
        Matrix3f normalMatrix = pose.last().normal();
        Mesh t = target(m, colour);
        float[] c = rgba(colour);
        // w and h are half the band's width and thickness.
        float w = width / 2F, h = thick / 2F;
        // n + 1 cross sections bound n segments; the end caps read ring[1] and ring[n - 1], so n
        // must be at least 1.
        Vector3f[][] ring = new Vector3f[n + 1][];
        Vector3f[] out = new Vector3f[n + 1];
        for (int i = 0; i <= n; i++) {
            // Each section is offset along the rib normal by ±h (outer and inner edge) and along Z
            // by ±w, giving four transformed corners.
            float[] p = ribAt(a0 + (a1 - a0) * i / n);
            // Four section corners: outer and inner edge, at -w and +w across.
            float ox = p[0] + p[2] * h, oy = p[1] + p[3] * h;
            float ix = p[0] - p[2] * h, iy = p[1] - p[3] * h;
            ring[i] = new Vector3f[] {
                    matrix.transformPosition(new Vector3f(ox, oy, -w)),
                    matrix.transformPosition(new Vector3f(ox, oy, w)),
                    matrix.transformPosition(new Vector3f(ix, iy, w)),
                    matrix.transformPosition(new Vector3f(ix, iy, -w))};
            // Normals go through the normal matrix, so they follow the yaw applied above.
            out[i] = normalMatrix.transform(new Vector3f(p[2], p[3], 0F)).normalize();
        }

        // Before the yaw the band lies in the x-y plane, so its side faces point along ±Z for
        // every section.
        Vector3f side = normalMatrix.transform(new Vector3f(0F, 0F, 1F)).normalize();
        Vector3f sideN = new Vector3f(side).negate();
        // Each segment gets four faces: outer, inner, and the two flat sides.
        for (int i = 0; i < n; i++) {
            Vector3f[] a = ring[i], b = ring[i + 1];
            // The outer and inner faces use the average of the two section normals at their ends.
            Vector3f normalMid = new Vector3f(out[i]).add(out[i + 1]).normalize();
            t.quad(a[0], b[0], b[1], a[1], normalMid, c, false);
            t.quad(a[3], a[2], b[2], b[3], new Vector3f(normalMid).negate(), c, false);
            t.quad(a[1], b[1], b[2], a[2], side, c, false);
            t.quad(a[0], a[3], b[3], b[0], sideN, c, false);
        }

        // Cap normals point along the band, away from it: e0 backwards from ring[1] to ring[0], e1
        // onward from ring[n - 1] to ring[n].
        Vector3f e0 = new Vector3f(ring[0][0]).sub(ring[1][0]).normalize();
        Vector3f e1 = new Vector3f(ring[n][0]).sub(ring[n - 1][0]).normalize();
        t.quad(ring[0][0], ring[0][1], ring[0][2], ring[0][3], e0, c, false);
        t.quad(ring[n][0], ring[n][1], ring[n][2], ring[n][3], e1, c, false);
        pose.popPose();
    }

    /** Small tooth on one side of the rib at the given angle. */
    private static void tooth(Mesh m, PoseStack pose, float yaw, float angle,
                              float width, int side, int colour) {
        // The tooth is placed at the rib's section centre, not on the band's outer face.
        float[] p = ribAt(angle);
        pose.pushPose();
        pose.mulPose(Axis.YP.rotation(yaw));
        pose.translate(p[0], p[1], 0F);
        // atan2(ny, nx) − π/2 turns local +Y onto the rib's outward normal, so the tooth box sits
        // square to the curve.
        pose.mulPose(Axis.ZP.rotation((float) Math.atan2(p[3], p[2]) - Mth.HALF_PI));
        // For side +1 the tooth spans z 0.19 to 0.25, for side -1 from -0.25 to -0.19, overlapping
        // the band face by 0.01 and standing 0.05 out.
        float z0 = side > 0 ? width - 0.01F : -width - 0.05F;
        float z1 = side > 0 ? width + 0.05F : -width + 0.01F;
        box(m, pose, -0.05F, -0.045F, z0, 0.05F, 0.045F, z1, colour);
        pose.popPose();
    }

    /**
     * Core column: casing plate, palladium column, four casing pillars, two bands, top plate and
     * cap.
     */
    private static void core(Mesh m, PoseStack pose) {
        // Base plate, palladium core and four corner pillars.
        box(m, pose, -0.95F, 3.00F, -0.95F, 0.95F, 3.28F, 0.95F, DEEP);
        // The palladium column runs from 3.28 to 4.75 inside the pillars and is the part lit by
        // the palladium glow texture.
        box(m, pose, -0.50F, 3.28F, -0.50F, 0.50F, 4.75F, 0.50F, PALLADIUM);
        // Pillars fill the corners from 0.55 to 0.90 on each axis, leaving a gap to the column at
        // ±0.50.
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sz = -1; sz <= 1; sz += 2) {
                box(m, pose, sx > 0 ? 0.55F : -0.90F, 3.28F, sz > 0 ? 0.55F : -0.90F,
                        sx > 0 ? 0.90F : -0.55F, 4.75F, sz > 0 ? 0.90F : -0.55F, DEEP);
            }
        }
        // Two bands around the pillars.
        hoop(m, pose, 0.62F, 3.55F, 3.68F, 0.14F, 8, DEEP_LIGHT);
        // Both bands use radius 0.62 and width 0.14, reaching 0.76 from the axis, past the
        // pillars' 0.90 corners only at the band's flat faces.
        hoop(m, pose, 0.62F, 4.32F, 4.45F, 0.14F, 8, DEEP_LIGHT);
        // Top plate.
        box(m, pose, -0.95F, 4.75F, -0.95F, 0.95F, 5.05F, 0.95F, DEEP);
        box(m, pose, -0.40F, 5.05F, -0.40F, 0.40F, 5.22F, 0.40F, STEEL); // cap
    }

    private static void coils(Mesh m, PoseStack pose) {
        // Steel track under the coil ring.
        hoop(m, pose, RING_R, RING_Y - 0.08F, RING_Y + 0.08F, 0.14F, 32, STEEL);
        // Sixteen coils, one every π/8, set 1.86 to 2.24 from the axis around RING_R.
        for (int i = 0; i < 16; i++) {
            pose.pushPose();
            pose.mulPose(Axis.YP.rotation(i * Mth.TWO_PI / 16F));
            // Copper coil body.
            box(m, pose, -0.150F, RING_Y - 0.28F, 1.8599999F, 0.150F, RING_Y + 0.28F, 2.24F, COPPER);
            // Three winding bands at -0.17, 0 and +0.17 about RING_Y, each 0.015 larger than the
            // coil body on every side so they stand proud.
            for (int wind = -1; wind <= 1; wind++) { // winding bands
                float y = RING_Y + wind * 0.17F;
                box(m, pose, -0.165F, y - 0.035F, 1.8449999F, 0.165F, y + 0.035F, 2.2549999F, COPPER_DARK);
            }
            // thin support from the saddle up to the coil
            box(m, pose, -0.040F, 3.00F, 2.010F, 0.040F, RING_Y - 0.28F, 2.090F, COPPER_DARK);
            // The support post runs from the saddle floor at 3.00 up to the coil's bottom at
            // RING_Y − 0.28.
            pose.popPose();
        }
        // Four spokes from the core out to the coil ring.
        for (int i = 0; i < 4; i++) {
            // Spokes run from 0.90 to 1.90, from the core edge to just inside the coils.
            pose.pushPose();
            // Coils sit at multiples of π/8, so the extra π/16 puts each spoke midway between two
            // coils.
            pose.mulPose(Axis.YP.rotation(i * Mth.HALF_PI + Mth.PI / 16F));
            box(m, pose, -0.05F, 3.95F, 0.90F, 0.05F, 4.05F, 1.90F, STEEL_LIGHT);
            pose.popPose();
        }
    }

    /**
     * One terminal per SIDES entry, turned to face outward along that side.
     */
    private static void endpoints(Mesh m, PoseStack pose) {
        for (int i = 0; i < 4; i++) {
            // atan2(s[0], s[1]) is the Y rotation that turns local +Z towards (s[0], s[1]);
            // model() uses the same rotation formula so cable ends meet these posts.
            int[] s = ArcPattern.SIDES[i];
            pose.pushPose();
            pose.mulPose(Axis.YP.rotation((float) Math.atan2(s[0], s[1])));
            // Terminal housing.
            box(m, pose, -0.36F, 2.18F, 3.50F, 0.36F, 2.78F, 3.80F, DARK);
            // The mouth plate is thinner and 0.04 further out than the housing at 3.50 to 3.80.
            box(m, pose, -0.30F, 2.24F, 3.80F, 0.30F, 2.72F, 3.84F, STEEL); // mouth
            box(m, pose, -0.42F, 2.20F, 3.62F, -0.36F, 2.76F, 3.74F, STEEL_LIGHT);
            box(m, pose, 0.36F, 2.20F, 3.62F, 0.42F, 2.76F, 3.74F, STEEL_LIGHT);
            // Four bolts on the housing's side lips at x ±0.39, two heights each.
            for (float x : new float[] {-0.39F, 0.39F}) {
                for (float y : new float[] {2.30F, 2.66F}) {
                    box(m, pose, x - 0.02F, y - 0.02F, 3.74F, x + 0.02F, y + 0.02F, 3.76F, BOLT);
                }
            }
            for (float x : new float[] {-0.24F, 0.24F}) { // bolts on the mouth face
                for (float y : new float[] {2.30F, 2.66F}) {
                    box(m, pose, x - 0.025F, y - 0.025F, 3.84F, x + 0.025F, y + 0.025F, 3.86F, BOLT);
                }
            }
            // The cables' two posts: red and black.
            box(m, pose, -0.22F, 2.78F, 3.60F, -0.10F, 2.88F, 3.72F, CABLE_RED);
            // Post centres are x ±0.16, top at 2.88 and z 3.66, the exact stud points cables()
            // targets.
            box(m, pose, 0.10F, 2.78F, 3.60F, 0.22F, 2.88F, 3.72F, CABLE_BLACK);
            // Each terminal's rotation is popped so the next starts from the unturned pose.
            pose.popPose();
        }
    }

    // --- the dome -----------------------------------------------------------

    /** Meridian and parallel lines drawn just outside the glass. */
    private static Mesh buildLines() {
        // The lines mesh is built without a material table, so all strips share one colour.
        Mesh m = new Mesh();
        // Pale blue with alpha 0.42, slightly more opaque than the glass's 0.34.
        float[] c = {0.9F, 0.97F, 1F, 0.42F};
        // Both radii are the dome's times 1.006: 3.30 × 1.006 = 3.3198 and 3.35 × 1.006 = 3.3701,
        // placing the lines just outside the glass.
        float rx = 3.3198001F, ry = 3.3701F; // barely proud
        // Eight meridians.
        for (int j = 0; j < 8; j++) {
            // Meridians at odd multiples of π/8, offset half a step from the multiples of π/4.
            float phi = j * (Mth.TWO_PI / 8F) + Mth.TWO_PI / 16F;
            // halfW is in radians of azimuth here, so a line's width grows with the dome's radius
            // at that height.
            float halfW = 0.012F;
            // Nine segments of π/20 cover elevation 0 to 9π/20, stopping one step short of the
            // apex where meridians meet.
            for (int i = 0; i < 9; i++) {
                float t0 = Mth.HALF_PI * i / 10F, t1 = Mth.HALF_PI * (i + 1) / 10F;
                strip(m, dome(rx, ry, t0, phi - halfW), dome(rx, ry, t0, phi + halfW),
                        dome(rx, ry, t1, phi + halfW), dome(rx, ry, t1, phi - halfW), rx, ry, c);
            }
        }
        // Two parallels.
        for (float theta : new float[] {Mth.PI / 7F, 5F * Mth.HALF_PI / 8F}) {
            // Here halfW is in radians of elevation, for parallels at π/7 and 5π/16.
            float halfW = 0.012F;
            // Forty segments close the full circle, matching DOME_SLICES.
            for (int j = 0; j < 40; j++) {
                float p0 = Mth.TWO_PI * j / 40F, p1 = Mth.TWO_PI * (j + 1) / 40F;
                strip(m, dome(rx, ry, theta - halfW, p0), dome(rx, ry, theta - halfW, p1),
                        dome(rx, ry, theta + halfW, p1), dome(rx, ry, theta + halfW, p0), rx, ry, c);
            }
        }
        return m;
    }

    private static void strip(Mesh m, Vector3f p00, Vector3f p01, Vector3f p11, Vector3f p10,
                              float rx, float ry, float[] c) {
        // The face normal is taken at the centre of the four corners, each with its own smooth
        // ellipsoid normal.
        Vector3f mid = new Vector3f(p00).add(p01).add(p11).add(p10).mul(0.25F);
        m.quad(p00, p01, p11, p10,
                normal(p00, rx, ry, true), normal(p01, rx, ry, true),
                normal(p11, rx, ry, true), normal(p10, rx, ry, true),
                normal(mid, rx, ry, true), c, false);
    }

    /** Half-ellipsoid dome shell; the top stack closes in triangles at the apex. */
    private static void shell(Mesh m, float scale, float[] colour, boolean outward) {
        // scale shrinks both radii together, so the glow shell keeps the dome's shape.
        float rx = DOME_R * scale, ry = DOME_H * scale;
        // Ten stacks of π/20 each run from the rim at elevation 0 to the apex at π/2.
        for (int i = 0; i < DOME_STACKS; i++) {
            float t0 = Mth.HALF_PI * i / DOME_STACKS, t1 = Mth.HALF_PI * (i + 1) / DOME_STACKS;
            for (int j = 0; j < DOME_SLICES; j++) {
                // Forty slices of 2π/40 each go around the full circle.
                float p0 = Mth.TWO_PI * j / DOME_SLICES, p1 = Mth.TWO_PI * (j + 1) / DOME_SLICES;
                Vector3f a = dome(rx, ry, t0, p0);
                Vector3f b = dome(rx, ry, t0, p1);
                Vector3f c = dome(rx, ry, t1, p1);
                Vector3f d = dome(rx, ry, t1, p0);
                // Per-corner normals from the ellipsoid gradient give smooth shading; outward
                // chooses the direction.
                Vector3f na = normal(a, rx, ry, outward);
                Vector3f nb = normal(b, rx, ry, outward);
                Vector3f nc = normal(c, rx, ry, outward);
                Vector3f nd = normal(d, rx, ry, outward);
                Vector3f mid = new Vector3f(a).add(b).add(c).add(d).mul(0.25F);
                // Face direction comes from the ellipsoid normal at the quad's centre point.
                Vector3f facing = normal(mid, rx, ry, outward);
                // On the top stack t1 is π/2, so c and d both land on the apex; repeating c makes
                // the quad a triangle.
                if (i == DOME_STACKS - 1) {
                    m.quad(a, b, c, c, na, nb, nc, nc, facing, colour, false);
                } else {
                    m.quad(a, b, c, d, na, nb, nc, nd, facing, colour, false);
                }
            }
        }
    }

    /** Point on the dome at elevation t and azimuth p. */
    private static Vector3f dome(float rx, float ry, float t, float p) {
        // x and z scale with cos t and y starts at DOME_Y, so t = 0 traces the rim and t = π/2 the
        // apex.
        return new Vector3f(Mth.cos(t) * Mth.cos(p) * rx, DOME_Y + Mth.sin(t) * ry, Mth.cos(t) * Mth.sin(p) * rx);
    }

    /** Ellipsoid surface normal at a dome point, outward or inward. */
    private static Vector3f normal(Vector3f p, float rx, float ry, boolean outward) {
        // Gradient of the ellipsoid through the dome base centre: dividing by the squared radii
        // tilts the normal correctly for the taller-than-wide shape.
        Vector3f n = new Vector3f(p.x / (rx * rx), (p.y - DOME_Y) / (ry * ry), p.z / (rx * rx)).normalize();
        // Inward normals are used for the glow shell seen from inside the glass.
        return outward ? n : n.negate();
    }

    // --- lamps and cables ---------------------------------------------------

    /** One status lamp per terminal: blue while running, green when switched on, dark otherwise. */
    private static void lamps(VertexConsumer vc, PoseStack pose, ArcGeneratorBlockEntity be, int light) {
        // Here only the stage counts as running; the LIT block state used in render is not
        // consulted.
        boolean running = be.stage() == ArcGeneratorBlockEntity.LIT;
        for (int i = 0; i < 4; i++) {
            int[] s = ArcPattern.SIDES[i];
            pose.pushPose();
            pose.mulPose(Axis.YP.rotation((float) Math.atan2(s[0], s[1])));
            // Running colour overrides per-terminal state; otherwise each lamp shows its own
            // switch state.
            int lamp = running ? 0x6FE4FF : be.switchedOn(i) ? 0x5CFF6A : LAMP_OFF;
            // Lit lamps use full-bright light 0xF000F0; dark lamps take the passed frame light.
            boolean glow = running || be.switchedOn(i);
            fxBox(vc, pose, -0.07F, 2.40F, 3.84F, 0.07F, 2.54F, 3.90F, FxDraw.rgba(lamp, 1F),
                    glow ? 0xF000F0 : light);
            pose.popPose();
        }
    }

    /** Glow halo around each lit lamp. */
    private static void lampGlow(MultiBufferSource buffers, PoseStack pose, ArcGeneratorBlockEntity be) {
        // Halos use the same running test as lamps().
        boolean running = be.stage() == ArcGeneratorBlockEntity.LIT;
        // The glow buffer is fetched only once a lamp actually needs a halo.
        VertexConsumer vc = null;
        for (int i = 0; i < 4; i++) {
            if (!running && !be.switchedOn(i)) continue;
            if (vc == null) vc = buffers.getBuffer(glowType());
            int[] s = ArcPattern.SIDES[i];
            int rgb = running ? 0x6FE4FF : 0x5CFF6A;
            // Without a pack the colour is premultiplied by 0.55 with alpha 1; for 0x6FE4FF that
            // gives about (0.24, 0.49, 0.55, 1).
            float a = 0.55F;
            float[] c = emissive ? FxDraw.rgba(rgb, a)
                    : new float[] {((rgb >> 16) & 0xFF) / 255F * a, ((rgb >> 8) & 0xFF) / 255F * a,
                    (rgb & 0xFF) / 255F * a, 1F};
            pose.pushPose();
            pose.mulPose(Axis.YP.rotation((float) Math.atan2(s[0], s[1])));
            // The halo box is 0.22 wide against the lamp's 0.14 and reaches 0.05 further out.
            fxBox(vc, pose, -0.11F, 2.36F, 3.85F, 0.11F, 2.58F, 3.95F, c, 0xF000F0);
            pose.popPose();
        }
    }

    /** Red and black cables from a car battery's terminals to the posts of terminal {@code i}. */
    private static void cables(VertexConsumer vc, PoseStack pose, ArcGeneratorBlockEntity be, int i,
                               BlockPos rel, Direction facing, int light) {
        // The yaw matches the terminal rotation used in endpoints() for the same index.
        int[] s = ArcPattern.SIDES[i];
        float yaw = (float) Math.atan2(s[0], s[1]);
        // ±0.16, 2.88 and 3.66 are the centres of the red and black post tops from endpoints().
        Vec3 redStud = model(be.rot(), yaw, -0.16F, 2.88F, 3.66F);
        Vec3 blackStud = model(be.rot(), yaw, 0.16F, 2.88F, 3.66F);
        // rel is the battery's offset from the master, so base is its block corner in master-block
        // space.
        Vec3 base = Vec3.atLowerCornerOf(rel);
        // Both terminals share height 0.71875 and depth 0.4375, with red at x 0.28125 and black at
        // 0.71875 before turning by facing.
        Vec3 redTerm = base.add(terminal(facing, 0.28125F, 0.71875F, 0.4375F));
        Vec3 blackTerm = base.add(terminal(facing, 0.71875F, 0.71875F, 0.4375F));
        cable(vc, pose, redTerm, redStud, CABLE_RED, light);
        cable(vc, pose, blackTerm, blackStud, CABLE_BLACK, light);
    }

    /** A machine-local point turned by {@code yaw} and the structure rotation, relative to the master block. */
    private static Vec3 model(int rot, float yaw, float x, float y, float z) {
        // Same rotation as Axis.YP.rotation(yaw), so the point lands where the pose-rotated post
        // would be.
        float c = Mth.cos(yaw), s = Mth.sin(yaw);
        double mx = x * c + z * s;
        double mz = -x * s + z * c;
        // Rotated on the integer pattern grid in thousandths of a block.
        BlockPos r = ArcPattern.rotate((int) Math.round(mx * 1000.0), 0, (int) Math.round(mz * 1000.0), rot);
        // Dividing by 1000 restores block units; the +0.5 and the master's Y offset repeat the
        // translate render applies to the machinery.
        return new Vec3(r.getX() / 1000.0 + 0.5, y - ArcPattern.MASTER.getY(), r.getZ() / 1000.0 + 0.5);
    }

    /** A point of the battery model turned to the battery's facing. */
    private static Vec3 terminal(Direction facing, float x, float y, float z) {
        // Rotates about the block centre in quarter turns; NORTH and any other direction leave the
        // point unturned, and EAST sends (0.28125, 0.4375) to (0.5625, 0.28125).
        double cx = x - 0.5, cz = z - 0.5;
        double rx, rz;
        switch (facing) {
            case EAST -> { rx = -cz; rz = cx; }
            case SOUTH -> { rx = -cx; rz = -cz; }
            case WEST -> { rx = cz; rz = -cx; }
            default -> { rx = cx; rz = cz; }
        }
        return new Vec3(rx + 0.5, y, rz + 0.5);
    }

    /** One sagging cable from a to b, with a clamp at a. */
    private static void cable(VertexConsumer vc, PoseStack pose, Vec3 a, Vec3 b, int colour, int light) {
        // Longer cables sag more, up to 0.5: a 3-block cable sags 0.4, one of 4 blocks or more the
        // full 0.5.
        double len = a.distanceTo(b);
        double sag = Math.min(0.5, 0.1 + len * 0.1);
        Vec3 prev = a;
        // Ten segments; 4s(1 − s) peaks at 1 when s = 0.5, so the middle hangs exactly sag below
        // the straight line and both ends stay on it.
        int n = 10;
        for (int i = 1; i <= n; i++) {
            double s = (double) i / n;
            Vec3 next = a.lerp(b, s).add(0.0, -sag * 4.0 * s * (1.0 - s), 0.0);
            fxBeam(vc, pose, prev, next, 0.045F, 0.045F, FxDraw.rgba(colour, 1F), light);
            prev = next;
        }
        // The clamp box sits on a, the battery terminal.
        pose.pushPose();
        pose.translate(a.x, a.y, a.z);
        fxBox(vc, pose, -0.035F, -0.03F, -0.03F, 0.035F, 0.04F, 0.03F, FxDraw.rgba(colour, 1F), light);
        pose.popPose();
    }

    // --- energy -------------------------------------------------------------

    private static RenderType glowType() {
        // With a pack the emissive translucent type is used, otherwise eyes; both on the white
        // texture so vertex colour alone sets the look.
        return emissive ? RenderType.entityTranslucentEmissive(WHITE) : RenderType.eyes(WHITE);
    }

    /**
     * Glow colour: plain additive colour without a shader pack; with one,
     * the hue is normalised and the brightness moves into alpha.
     */
    private static float[] glowColour(float r, float g, float b) {
        // With a pack, (0.2, 0.5, 0.9) scales by its maximum 0.9 to (0.22, 0.56, 1) and alpha
        // min(1, 1.08) = 1; halving the input keeps the hue and gives alpha 0.54.
        if (!emissive) return new float[] {r, g, b, 1F};
        float m = Math.max(r, Math.max(g, b));
        // A near-black input becomes fully transparent, avoiding a divide by almost zero.
        if (m < 0.001F) return new float[] {0F, 0F, 0F, 0F};
        return new float[] {Math.min(1F, r / m), Math.min(1F, g / m), Math.min(1F, b / m),
                Math.min(1F, m * 1.2F)};
    }

    private static float[] glowColour(float[] c) {
        return glowColour(c[0], c[1], c[2]);
    }

    /** Glow strength: full while running, otherwise a flickering ramp with the ignition. */
    private static float flicker(boolean running, float ignition, float t) {
        // A running machine glows steadily.
        if (running) return 1F;
        // The product of two sines lies in [-1, 1], so the factor ranges 0.10 to 1.00 of the
        // ignition; while ignition is between 0.60 and 0.72 the result drops to 20%.
        float quiet = ignition * (0.55F + 0.45F * Mth.sin(t * 2.3F) * Mth.sin(t * 0.7F));
        // Brief dropout partway through ignition.
        return ignition > 0.60F && ignition < 0.72F ? quiet * 0.20F : quiet;
    }

    /**
     * The glowing energy ring around the coils, the lit coil shells and the
     * core column.
     */
    private static void energy(VertexConsumer vc, PoseStack pose, float f, float t) {
        // Shared rotation phase for the ring streaks and the coil chase.
        float spin = t * 0.32F;
        // 48 sectors around the full ring; each is drawn as several flat and wall pieces.
        int n = 48;
        for (int i = 0; i < n; i++) {
            float a0 = i * Mth.TWO_PI / n, a1 = (i + 1) * Mth.TWO_PI / n;
            float am = (a0 + a1) * 0.5F;
            // three bright streaks rotating around the ring
            float streak = (float) Math.pow(Math.max(0F, Mth.cos(am * 3F - spin)), 8.0);
            // Ring brightness ranges 0.75 f to f, haze 0.28 f to 0.58 f, as streaks pass.
            float bright = f * (0.75F + 0.25F * streak);
            float haze = f * (0.28F + 0.30F * streak);
            // top and bottom faces and the inner and outer walls of the ring
            for (float y : new float[] {3.80F, 4.20F}) {
                // Top and bottom faces span radii 1.79 to 2.31, RING_R ± 0.26, at y 3.80 and 4.20.
                flat(vc, pose, a0, a1, 1.79F, 2.31F, y, 0.50F * bright, 0.88F * bright, bright);
            }
            // Outer and inner walls close the ring between the two flat faces.
            wall(vc, pose, a0, a1, 2.31F, 3.80F, 4.20F, 0.45F * bright, 0.85F * bright, bright);
            wall(vc, pose, a0, a1, 1.79F, 3.80F, 4.20F, 0.45F * bright, 0.85F * bright, bright);
            // a bright centre line and fainter haze planes
            flat(vc, pose, a0, a1, 1.9699999F, 2.1299999F, 4.00F,
                    0.80F * bright, 0.95F * bright, bright);
            // The widest haze plane spans radii 1.15 to 2.95 at the ring's centre height.
            flat(vc, pose, a0, a1, 1.15F, 2.9499998F, 4.00F,
                    0.12F * haze, 0.40F * haze, 0.80F * haze);
            // Two narrower haze planes sit 0.35 above and below the ring's centre, dimmer than the
            // middle one.
            flat(vc, pose, a0, a1, 1.4499999F, 2.65F, 4.35F,
                    0.06F * haze, 0.20F * haze, 0.45F * haze);
            flat(vc, pose, a0, a1, 1.4499999F, 2.65F, 3.65F,
                    0.06F * haze, 0.20F * haze, 0.45F * haze);
        }
        // Each coil's brightness follows cos(angle − 1.5·spin)^4, so a bright patch chases around
        // the coils faster than the streaks.
        for (int i = 0; i < 16; i++) {   // coil shells pulse in sequence
            float chase = (float) Math.pow(Math.max(0F,
                    Mth.cos(i * Mth.TWO_PI / 16F - spin * 1.5F)), 4.0);
            // Coil shells range from 0.15 f to 0.75 f with the chase.
            float tint = f * (0.15F + 0.60F * chase);
            pose.pushPose();
            pose.mulPose(Axis.YP.rotation(i * Mth.TWO_PI / 16F));
            // Each shell is 0.01 larger than the copper coil body on every side, so it encloses
            // it.
            fxBox(vc, pose, -0.160F, RING_Y - 0.29F, 1.8499999F, 0.160F, RING_Y + 0.29F, 2.250F,
                    glowColour(0.20F * tint, 0.55F * tint, 0.90F * tint), 0xF000F0);
            pose.popPose();
        }
        // the core column and its halo
        float pulse = f * (0.85F + 0.15F * Mth.sin(t * 0.25F));
        // pulse varies between 0.70 f and f; the column runs 3.00 to 5.25, past the palladium's
        // 3.28 to 4.75.
        fxBox(vc, pose, -0.30F, 3.00F, -0.30F, 0.30F, 5.25F, 0.30F,
                glowColour(0.75F * pulse, 0.92F * pulse, pulse), 0xF000F0);
        // The halo is ±0.56 wide, just outside the palladium column's ±0.50.
        fxBox(vc, pose, -0.56F, 3.10F, -0.56F, 0.56F, 5.00F, 0.56F,
                glowColour(0.15F * pulse, 0.40F * pulse, 0.75F * pulse), 0xF000F0);
    }

    /** A camera-facing orb circling the coil ring, followed by a fading trail of copies. */
    private static void orb(VertexConsumer vc, PoseStack pose, float f, float t) {
        // Rotating each copy by the camera's rotation makes its flat rings face the viewer.
        Quaternionf facing = Minecraft.getInstance().gameRenderer
                .getMainCamera().rotation();
        // Copies are drawn oldest first, from i = TRAIL down to the head at i = 0.
        for (int i = TRAIL; i >= 0; i--) {
            float at = t - i * TRAIL_STEP;
            // One full lap every ORB_LAP ticks, 40, with copies at their lagged time at.
            float phase = at * Mth.TWO_PI / ORB_LAP;
            float x = Mth.cos(phase) * ORB_R;
            float z = Mth.sin(phase) * ORB_R;
            // gentle vertical bob
            float y = 4.25F + 0.20F * Mth.sin(at * 0.15F);
            // The head fades with f alone; trail copies use 0.55(1 − i/8), giving 0.48 for i = 1
            // down to about 0.07 for i = 7.
            float fade = f * (i == 0 ? 1F : 0.55F * (1F - i / 8F));
            // Trail copies shrink from 0.79 × 0.30 = 0.237 at i = 1 to 0.43 × 0.30 = 0.129 at i =
            // 7.
            float size = ORB_SIZE * (i == 0 ? 1F : 0.85F - 0.06F * i);

            // Each copy pushes its own pose, so the translate and facing rotation do not carry to
            // the next.
            pose.pushPose();
            pose.translate(x, y, z);
            pose.mulPose(facing);
            // Zero input gives a transparent end colour with a pack and black without one, so the
            // halo fades at its edge.
            float[] none = glowColour(0F, 0F, 0F);
            // soft outer halo
            FxDraw.ring(vc, pose.last(), 0F, size * 2.60F, 24, 1F, 0F,
                    glowColour(0.20F * fade, 0.50F * fade, 0.90F * fade), none,
                    0xF000F0);
            // bright core
            FxDraw.ring(vc, pose.last(), 0F, size, 20, 1F, 0F,
                    glowColour(0.95F * fade, 1F * fade, 1F * fade),
                    glowColour(0.30F * fade, 0.70F * fade, 1F * fade), 0xF000F0);
            // Each copy's pose is popped, returning to the orb's base pose.
            pose.popPose();
        }
    }

    /** One flat annular sector, drawn double-sided. */
    private static void flat(VertexConsumer vc, PoseStack pose, float a0, float a1,
                             float rIn, float rOut, float y,
                             float r, float g, float b) {
        // Fixed full-bright light, a centre UV and an upward normal are written for every vertex,
        // since only the colour matters.
        PoseStack.Pose e = pose.last();
        float[] c = glowColour(r, g, b);
        float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
        float[][] q = {{c0 * rIn, s0 * rIn}, {c1 * rIn, s1 * rIn},
                {c1 * rOut, s1 * rOut}, {c0 * rOut, s0 * rOut}};
        // Indices 0 to 3 then 3 to 0 write the same quad with reversed winding, so it shows from
        // both sides.
        for (int k : new int[] {0, 1, 2, 3, 3, 2, 1, 0}) {
            vc.addVertex(e.pose(), q[k][0], y, q[k][1]).setColor(c[0], c[1], c[2], c[3])
                    .setUv(0.5F, 0.5F).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(0xF000F0).setNormal(e, 0F, 1F, 0F);
        }
    }

    /** One annular wall sector, drawn double-sided. */
    private static void wall(VertexConsumer vc, PoseStack pose, float a0, float a1, float radius,
                             float yMin, float yMax, float r, float g, float b) {
        // The normal stays (0, 1, 0) for the walls too, as in flat.
        PoseStack.Pose e = pose.last();
        float[] c = glowColour(r, g, b);
        float x0 = Mth.cos(a0) * radius, z0 = Mth.sin(a0) * radius;
        float x1 = Mth.cos(a1) * radius, z1 = Mth.sin(a1) * radius;
        float[][] q = {{x0, yMin, z0}, {x1, yMin, z1}, {x1, yMax, z1}, {x0, yMax, z0}};
        // Same double-sided order as flat: the quad once forward and once reversed.
        for (int k : new int[] {0, 1, 2, 3, 3, 2, 1, 0}) {
            vc.addVertex(e.pose(), q[k][0], q[k][1], q[k][2]).setColor(c[0], c[1], c[2], c[3])
                    .setUv(0.5F, 0.5F).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(0xF000F0).setNormal(e, 0F, 1F, 0F);
        }
    }

    // --- primitives ---------------------------------------------------------

    /** A ring of n boxes around the Y axis at radius r, with flat bevelling turned off. */
    private static void hoop(Mesh m, PoseStack pose, float r, float y0, float y1, float w,
                             int n, int colour) {
        // Box half-width at the outer radius r + w, so neighbours meet there, plus 0.01 overlap;
        // the saddle's main hoop gives 3.62 × tan(π/32) + 0.01 ≈ 0.367.
        float half = (r + w) * (float) Math.tan(Math.PI / n) + 0.01F;
        Mesh t = target(m, colour);
        // The bevelFlat flag of the target mesh is turned off for the hoop boxes and put back
        // afterwards; box() picks the same mesh because the colour is the same.
        boolean wasFlat = t.bevelFlat;
        t.bevelFlat = false;
        for (int i = 0; i < n; i++) {
            pose.pushPose();
            pose.mulPose(Axis.YP.rotation(i * Mth.TWO_PI / n));
            box(m, pose, -half, y0, r, half, y1, r + w, colour);
            pose.popPose();
        }
        t.bevelFlat = wasFlat;
    }

    /**
     * A triangle fan of n wedges; each quad repeats p1 to make a triangle from the centre.
     */
    private static void disc(Mesh m, float y, float r, int n, int colour, float facing) {
        float[] c = rgba(colour);
        Mesh t = target(m, colour);
        // facing sets only the normal's sign, up for +1 and down for -1.
        Vector3f up = new Vector3f(0F, facing, 0F);
        Vector3f cn = new Vector3f(0F, y, 0F);
        for (int i = 0; i < n; i++) {
            float a0 = i * Mth.TWO_PI / n, a1 = (i + 1) * Mth.TWO_PI / n;
            Vector3f p0 = new Vector3f(Mth.cos(a0) * r, y, Mth.sin(a0) * r);
            Vector3f p1 = new Vector3f(Mth.cos(a1) * r, y, Mth.sin(a1) * r);
            t.quad(cn, p0, p1, p1, up, c, false);
        }
    }

    /** A box-section member from a to b, oriented along the segment. */
    private static void beam(Mesh m, PoseStack pose, Vec3 a, Vec3 b, float width, float thick, int c) {
        // Yaw from atan2(dx, dz) points local +Z horizontally towards b; pitch −atan2(dy,
        // horizontal length) then tilts it up or down onto b.
        Vec3 d = b.subtract(a);
        double len = d.length();
        // Points closer than 1e-4 draw nothing, avoiding a degenerate direction.
        if (len < 1e-4) return;
        double flat = Math.sqrt(d.x * d.x + d.z * d.z);
        pose.pushPose();
        pose.translate(a.x, a.y, a.z);
        pose.mulPose(Axis.YP.rotation((float) Math.atan2(d.x, d.z)));
        pose.mulPose(Axis.XP.rotation(-(float) Math.atan2(d.y, flat)));
        float w = width / 2F, h = thick / 2F;
        // The box runs 0.01 past both ends along local Z so adjoining members overlap.
        target(m, c).box(pose.last(), -w, -h, -0.01F, w, h, (float) len + 0.01F, rgba(c), false);
        pose.popPose();
    }

    /** A box between the given corners in the current pose, routed to its material mesh. */
    private static void box(Mesh m, PoseStack pose, float x1, float y1, float z1,
                            float x2, float y2, float z2, int colour) {
        // Material routing and tint follow the same rules as every other baking helper.
        target(m, colour).box(pose.last(), x1, y1, z1, x2, y2, z2, rgba(colour), false);
    }

    /** A box from a to b written straight to a vertex consumer, oriented along the segment. */
    private static void fxBeam(VertexConsumer vc, PoseStack pose, Vec3 a, Vec3 b,
                               float thickness, float h, float[] c, int light) {
        // Same orientation steps as beam, but writes straight to a vertex consumer with explicit
        // light, not into a baked mesh.
        Vec3 d = b.subtract(a);
        double len = d.length();
        if (len < 1e-4) return;
        double flat = Math.sqrt(d.x * d.x + d.z * d.z);
        pose.pushPose();
        pose.translate(a.x, a.y, a.z);
        pose.mulPose(Axis.YP.rotation((float) Math.atan2(d.x, d.z)));
        pose.mulPose(Axis.XP.rotation(-(float) Math.atan2(d.y, flat)));
        float h1 = thickness / 2F, h2 = h / 2F;
        FxDraw.box(vc, pose.last(), -h1, -h2, -0.01F, h1, h2, (float) len + 0.01F,
                c, light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    /** A box in the current pose written straight to a vertex consumer. */
    private static void fxBox(VertexConsumer vc, PoseStack pose, float x1, float y1, float z1,
                              float x2, float y2, float z2, float[] c, int light) {
        // No overlay is applied to these directly written boxes.
        FxDraw.box(vc, pose.last(), x1, y1, z1, x2, y2, z2, c, light, OverlayTexture.NO_OVERLAY);
    }

    /**
     * Scales each channel and caps it at 255; frame 0xB02E26 at 0.72 becomes 0x7E211B.
     */
    private static int mul(int rgb, float f) {
        int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) * f));
        int g = Math.min(255, (int) (((rgb >> 8) & 0xFF) * f));
        int b = Math.min(255, (int) ((rgb & 0xFF) * f));
        return (r << 16) | (g << 8) | b;
    }

    /** Per-channel maximum of two packed light values. */
    private static int max(int a, int b) {
        // Low 16 bits hold block light and high 16 bits sky light; the larger of each is kept
        // separately.
        return Math.max(a & 0xFFFF, b & 0xFFFF) | (Math.max(a >>> 16, b >>> 16) << 16);
    }
}
