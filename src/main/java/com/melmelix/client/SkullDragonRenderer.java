package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.hydra.BulletEntity;
import com.melmelix.hydra.SkullDragon;
import com.melmelix.hydra.SkullDragonBeam;
import com.melmelix.hydra.SkullDragonTwinkle;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side rendering for the Skull Dragon.
 *
 * <p>The dragon keeps the vanilla model; this renderer swaps its textures for the bone ones and,
 * on top, draws the mounted gun, the saddle, the rider, the body flames, the beam and the
 * twinkle star.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class SkullDragonRenderer {
    /** The gun's texture sheet. */
    private static final ResourceLocation TEX = MelmeLixMod.id("textures/entity/skull_dragon_gun.png");
    /** The rider's skin. */
    private static final ResourceLocation SKIN = MelmeLixMod.id("textures/entity/npc/red_skull_boss.png");
    /** Bone texture replacing the vanilla dragon skin. */
    private static final ResourceLocation BONES = MelmeLixMod.id("textures/entity/skull_dragon.png");
    /** Emissive layer replacing the vanilla dragon eyes. */
    private static final ResourceLocation BONES_GLOW = MelmeLixMod.id("textures/entity/skull_dragon_glow.png");
    private static final ResourceLocation VANILLA = ResourceLocation.withDefaultNamespace("textures/entity/enderdragon/dragon.png");
    private static final ResourceLocation VANILLA_EYES = ResourceLocation.withDefaultNamespace("textures/entity/enderdragon/dragon_eyes.png");
    /** Animated flame sprite on the block atlas. */
    private static final ResourceLocation FLAME_SPRITE = MelmeLixMod.id("block/skull_dragon_flame");
    /** Static flame texture used in low-performance mode. */
    private static final ResourceLocation FLAME_STILL = MelmeLixMod.id("textures/entity/skull_dragon_flame_static.png");
    /** Soft glow sprite for flashes and halos. */
    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/misc/soft_glow.png");
    /** The saddle's texture sheet. */
    private static final ResourceLocation SADDLE = MelmeLixMod.id("textures/entity/skull_dragon_saddle.png");
    /** The twinkle star sprite. */
    private static final ResourceLocation STAR = MelmeLixMod.id("textures/misc/skull_twinkle.png");

    /** Swatches on the saddle sheet. */
    private static final int S_LEATHER = 0;
    private static final int S_SEAT = 1;
    private static final int S_STRAP = 2;
    private static final int S_IRON = 3;
    private static final int S_BUCKLE = 4;
    private static final int S_EDGE = 5;
    private static final int S_BLANKET = 6;
    private static final int S_TRIM = 7;

    // Swatches on the gun sheet.
    private static final int METAL = 0;
    private static final int BARREL = 1;
    private static final int CORE = 2;
    private static final int GEM = 3;
    private static final int MUZZLE = 4;
    private static final int CHAIN = 6;
    private static final int TRIM = 7;
    /** Height of the turret mount above the dragon's origin. */
    private static final float BACK = 3.251F;
    /** Height of the body's roll pivot. */
    private static final float ROLL_Y = 2.501F;
    private static final float BODY_DEPTH = 1.5F;
    /** The seat's height above the saddle base. */
    private static final float SEAT = 0.16F;
    /** The rider's hip height, dropped so the rider sits on the seat. */
    private static final float HIPS = 0.704F;
    private static final float STIRRUP_Y = -0.04F;
    /** Scale of the gun model. */
    private static final float S = 1.6F;
    /** Height of the turret's pitch axis above the mount. */
    private static final float SWIVEL = 0.62F;
    private static final float HUB_R = 0.15F;
    /** Where the barrel ends, along the bore axis. */
    private static final float TIP = -1.95F;
    /** The swivel's limits: 50 degrees of turn either way, 60 down, 30 up. */
    private static final float MAX_YAW = 0.87266463F;
    private static final float MIN_PITCH = -1.0471976F;
    private static final float MAX_PITCH = 0.5235988F;
    private static final float IDLE_PITCH = -0.15F;
    private static final int BEAM_STALE = 10;
    /** How long, in ticks, the turret keeps tracking its last aim after a shot. */
    private static final long RECENT = 40;

    private static final class Gun {
        float spin;
        float spinSpeed;
        float yaw;
        float pitch = IDLE_PITCH;
        long nanos;
        /**
         * Half of Long.MIN_VALUE, so now - lastFire stays a huge positive number without
         * overflowing, and a new gun counts as never having fired.
         */
        long lastFire = Long.MIN_VALUE / 2;
        /** Last aim direction; the turret follows it for a while after the last shot. */
        Vec3 aim;
    }

    /**
     * Weak keys let a dragon's turret state be dropped once the dragon itself is no longer
     * referenced.
     */
    private static final Map<EnderDragon, Gun> GUNS = new WeakHashMap<>();

    /** The rider model, baked lazily on first use. */
    private static PlayerModel<LivingEntity> rider;
    private static boolean riderFailed;

    private static PlayerModel<LivingEntity> rider() {
        if (rider == null && !riderFailed) {
            try {
                rider = new PlayerModel<>(Minecraft.getInstance()
                        .getEntityModels().bakeLayer(ModelLayers.PLAYER), false);
            } catch (RuntimeException e) {
                // Set once the bake fails, so the rider is simply skipped from then on.
                riderFailed = true;   // a missing layer must not re-try every frame
            }
        }
        return rider;
    }

    private SkullDragonRenderer() {
    }

    /**
     * A bullet appearing near a skull dragon's gun counts as a shot: the turret aims at it and
     * the fire time is marked.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        Level level = event.getLevel();
        if (!level.isClientSide() || level.dimension() != Level.END
                || !(event.getEntity() instanceof BulletEntity b)) {
            return;
        }
        // Only dragons within 14 blocks of the bullet are checked, and the bullet must be within
        // 6.12 of the gun's pivot to count as fired by that dragon. The first match wins.
        for (EnderDragon d : level.getEntitiesOfClass(EnderDragon.class, b.getBoundingBox().inflate(14.0))) {
            if (SkullDragon.is(d)
                    && b.position().distanceTo(SkullDragon.pivot(d)) < 6.12) {
                Gun g = GUNS.computeIfAbsent(d, k -> new Gun());
                Vec3 dir = b.position().subtract(SkullDragon.pivot(d));
                // A bullet almost on the pivot gives no usable direction; the fire time is still
                // marked and the previous aim is kept.
                if (dir.lengthSqr() > 0.01) {
                    g.aim = dir.normalize();
                }
                g.lastFire = level.getGameTime();
                return;
            }
        }
    }

    private static boolean drawing;
    private static boolean tumbling;
    private static final Map<EnderDragon, Long> SPIN_START = new WeakHashMap<>();
    /** Cartwheel speed in degrees per tick once ramped up. */
    private static final float CARTWHEEL = 27.0F;
    /** Ticks the cartwheel takes to reach full speed. */
    private static final float CARTWHEEL_RAMP = 5.0F;
    /** Steady yaw turn in degrees per tick while tumbling. */
    private static final float TUMBLE_YAW = 11.0F;
    /** Amplitude in degrees of the yaw wobble while tumbling. */
    private static final float TUMBLE_WOBBLE = 18.0F;
    /** Height of the tumble's pivot. */
    private static final float TUMBLE_Y = 2.6F;

    /** Cartwheels the dragon about its cross axis, ramping up over the first ticks, with a wobbling yaw. */
    private static void tumble(EnderDragon d, float partial, PoseStack pose) {
        long now = d.level().getGameTime();
        Long start = SPIN_START.get(d);
        // A start later than the current time (the game time went back, as on a level change)
        // restarts the spin from zero instead of giving a negative age.
        if (start == null || now < start) {
            start = now;
            SPIN_START.put(d, start);
        }
        // Clamped at zero so the ramp formula never sees a negative age.
        float age = Math.max(0.0F, (now - start) + partial);
        // The angle integrates a speed that ramps linearly from 0 to CARTWHEEL over CARTWHEEL_RAMP
        // ticks. At age 5 both branches give 27 * 25 / 10 = 67.5 = 27 * (5 - 2.5) degrees, so the
        // motion has no jump where the ramp ends.
        float wheel = age < CARTWHEEL_RAMP
                ? CARTWHEEL * age * age / (2.0F * CARTWHEEL_RAMP)
                : CARTWHEEL * (age - CARTWHEEL_RAMP / 2.0F);
        float yaw = TUMBLE_YAW * age + TUMBLE_WOBBLE * Mth.sin(age * 0.35F);
        float heading = d.getYRot() * Mth.DEG_TO_RAD;
        Vector3f across = new Vector3f(Mth.cos(heading), 0.0F, Mth.sin(heading));
        pose.translate(0.0F, TUMBLE_Y, 0.0F);
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        // The wheel axis lies horizontal and across the dragon's heading, so the dragon flips nose
        // over tail about its own cross axis, not a fixed world axis.
        pose.mulPose(new Quaternionf().rotationAxis(wheel * Mth.DEG_TO_RAD, across.x, across.y, across.z));
        pose.translate(0.0F, -TUMBLE_Y, 0.0F);
    }

    /**
     * Called before the dragon model is drawn: marks a skull dragon for the texture swap and, while
     * it spins, pushes the tumble transform onto the pose.
     */
    public static void begin(EnderDragon d, float partial, PoseStack pose) {
        // The swap flag is set for every dragon, skull or not, so swap() never reuses a stale
        // value from the previous dragon drawn.
        drawing = SkullDragon.is(d);
        // The tumbling flag keeps this from pushing a second pose when begin() runs again before
        // render() has popped the first one; render() pops exactly one pose for it.
        if (drawing && SkullDragon.spinning(d) && !tumbling) {
            pose.pushPose();
            tumbling = true;
            tumble(d, partial, pose);
        } else if (!drawing || !SkullDragon.spinning(d)) {
            // A dragon that is not spinning loses its start time, so the next spin ramps up anew.
            SPIN_START.remove(d);
        }
    }

    /**
     * Replaces the vanilla dragon textures with the bone ones while a skull dragon is drawn. A
     * vanilla dragon passes through untouched.
     */
    public static RenderType swap(RenderType type) {
        if (!drawing) {
            return type;
        }
        // The check is by identity; it matches because these RenderType factories hand back the
        // same cached instance for the same texture, so the swap only catches the exact vanilla
        // dragon layers.
        if (type == RenderType.entityCutoutNoCull(VANILLA)) {
            return RenderType.entityCutoutNoCull(BONES);
        }
        if (type == RenderType.eyes(VANILLA_EYES)) {
            return RenderType.eyes(BONES_GLOW);
        }
        if (type == RenderType.entityDecal(VANILLA)) {
            return RenderType.entityDecal(BONES);
        }
        return type;
    }

    /**
     * Draws the skull dragon's extras and undoes the tumble transform. The swap flag is cleared
     * first so a later vanilla dragon keeps its own textures.
     */
    public static void render(EnderDragon d, float partial, PoseStack pose, MultiBufferSource buffer, int light) {
        // Cleared before drawing the extras so the gun, saddle and rider layers, and any vanilla
        // dragon drawn next, are not remapped by swap().
        drawing = false;
        try {
            if (SkullDragon.is(d)) {
                draw(d, partial, pose, buffer, light);
            }
        } finally {
            // Popped in finally so the pose stack stays balanced even if drawing the extras
            // throws; otherwise the tumble transform would leak into everything drawn afterwards.
            if (tumbling) {
                tumbling = false;
                pose.popPose();
            }
        }
    }

    private static void draw(EnderDragon d, float partial, PoseStack pose, MultiBufferSource buffer, int light) {
        Gun g = GUNS.computeIfAbsent(d, k -> new Gun());
        long now = d.level().getGameTime();
        // A live beam steers the aim and counts as firing.
        Beam beam = beamOf(d, now);
        if (beam != null) {
            Vec3 dir = beam.end(partial).subtract(SkullDragon.pivot(d));
            if (dir.lengthSqr() > 0.01) {
                g.aim = dir.normalize();
            }
            g.lastFire = now;
        }

        float bodyYaw = (float) d.getLatencyPos(7, partial)[0];
        float bodyPitch = (float) (d.getLatencyPos(5, partial)[1] - d.getLatencyPos(10, partial)[1]) * 10.0F;

        // The vanilla model's own vertical bob, so the props follow the mesh.
        float flap = Mth.lerp(partial, d.oFlapTime, d.flapTime);
        // This copies the vanilla model's bob. Where the sine is 1, bob = 2 and becomes (4 + 4) *
        // 0.05 = 0.4; where it is -1, bob is 0.
        float bob = (float) (Math.sin(flap * Mth.TWO_PI - 1.0F) + 1.0);
        bob = (bob * bob + bob * 2.0F) * 0.05F;
        float roll = -Mth.wrapDegrees((float) (d.getLatencyPos(5, partial)[0] - d.getLatencyPos(10, partial)[0]))
                * 1.5F;

        update(g, bodyYaw, now);

        float back = BACK - bob;
        // This is the same height as ROLL_Y, lowered by the bob, so the props roll about the same
        // pivot as the mesh.
        float rollY = 2.501F - bob;
        boolean effects = !ShaderCompat.shadowPass();
        // The entity matrix before the body transforms, to map gun points back to entity space.
        Matrix4f base = new Matrix4f(pose.last().pose());
        if (effects) {
            flames(d, partial, flap, bob, bodyYaw, bodyPitch, now, pose, buffer);
        }

        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(-bodyYaw));
        pose.mulPose(Axis.XP.rotationDegrees(bodyPitch));
        pose.translate(0.0F, rollY, 0.0F);
        pose.mulPose(Axis.ZP.rotationDegrees(roll));
        pose.translate(0.0F, -rollY, 0.0F);
        VertexConsumer metal = buffer.getBuffer(RenderType.entityCutoutNoCull(TEX));
        // Base and mast; the cradle and barrels turn and pitch with the turret.
        gunFrame(pose, back, g, false);
        box(metal, pose.last(), 0.3F, 0F, -0.4F, 0.42F, 0.27F, 0.4F, METAL, light);
        box(metal, pose.last(), -0.42F, 0F, -0.4F, -0.3F, 0.27F, 0.4F, METAL, light);
        box(metal, pose.last(), -0.44F, 0.25F, -0.44F, 0.44F, 0.37F, 0.44F, METAL, light);
        // From here on the mast, cradle and barrels turn with the turret. The boxes above this
        // line do not.
        pose.mulPose(Axis.YP.rotation(g.yaw));
        box(metal, pose.last(), -0.1F, 0.37F, -0.1F, 0.1F, 0.62F, 0.1F, BARREL, light);
        pose.translate(0.0F, SWIVEL, 0.0F);
        // The pitch is applied at the swivel height, so the cradle tips about its hub and not
        // about the mount.
        pose.mulPose(Axis.XP.rotation(g.pitch));
        box(metal, pose.last(), -0.3F, -0.25F, -0.55F, 0.3F, 0.25F, 0.55F, METAL, light);
        box(metal, pose.last(), 0.30F, -0.19F, -0.32F, 0.32F, 0.19F, 0.32F, GEM, light);
        box(metal, pose.last(), -0.32F, -0.19F, -0.32F, -0.30F, 0.19F, 0.32F, GEM, light);
        box(metal, pose.last(), -0.18F, 0.25F, -0.42F, 0.18F, 0.50F, -0.36F, METAL, light);
        box(metal, pose.last(), -0.18F, 0.25F, 0.30F, 0.18F, 0.50F, 0.36F, METAL, light);
        box(metal, pose.last(), -0.18F, 0.47F, -0.42F, 0.18F, 0.53F, 0.36F, METAL, light);
        // Grips at the back of the cradle.
        box(metal, pose.last(), 0.24F, -0.12F, 0.55F, 0.34F, 0.0F, 0.90F, TRIM, light);
        box(metal, pose.last(), -0.34F, -0.12F, 0.55F, -0.24F, 0.0F, 0.90F, TRIM, light);
        // Forward flange and the barrel clamp.
        box(metal, pose.last(), -0.27F, -0.27F, -0.75F, 0.27F, 0.27F, -0.55F, METAL, light);
        box(metal, pose.last(), -0.24F, -0.24F, -1.82F, 0.24F, 0.24F, -1.7F, METAL, light);
        pose.pushPose();
        pose.mulPose(Axis.ZP.rotationDegrees(g.spin));
        box(metal, pose.last(), -0.05F, -0.05F, TIP, 0.05F, 0.05F, -0.55F, BARREL, light);
        for (int i = 0; i < 6; i++) {
            // Six barrels around the spinning hub.
            pose.pushPose();
            pose.mulPose(Axis.ZP.rotationDegrees(i * 60.0F));
            box(metal, pose.last(), -0.055F, 0.095000006F, TIP, 0.055F, 0.20500001F, -0.75F, BARREL, light);
            pose.popPose();
        }
        // This undoes only the barrel spin. The turret's yaw and pitch stay on the stack until the
        // next pop.
        pose.popPose(); // bore
        pose.popPose(); // gun

        VertexConsumer leather = buffer.getBuffer(RenderType.entityCutoutNoCull(SADDLE));
        pose.pushPose();
        pose.translate(0.0F, back, -0.35F);
        saddle(leather, pose.last(), light);
        pose.popPose();
        // The rider, seated on the saddle and holding the gun.
        PlayerModel<LivingEntity> steve = rider();
        if (steve != null) {
            pose.pushPose();
            pose.translate(0.0F, back + SEAT - HIPS, -0.35F);
            // The rider turns along with the turret at part strength.
            pose.mulPose(Axis.YP.rotation(g.yaw * 0.4F));
            // Negative X and Y turn world space into the upside-down model space the player model
            // uses; 0.9375 is the standard player render scale.
            pose.scale(-0.9375F, -0.9375F, 0.9375F);  // flip into model space, at player scale
            pose.translate(0.0F, -1.501F, 0.0F);
            poseRider(steve, g);
            VertexConsumer sleeve = buffer.getBuffer(RenderType.entityCutoutNoCull(SKIN));
            steve.renderToBuffer(pose, sleeve, light, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }

        // Emissive details: the cradle core, side strips and the barrel tips.
        Vector3f muzzle = null;
        if (effects) {
            VertexConsumer lit = buffer.getBuffer(RenderType.eyes(TEX));
            // This pushes the turret frame again with yaw and pitch, so the emissive parts line up
            // with the cutout ones. It is popped just before the closing brace of this block.
            gunFrame(pose, back, g, true);
            box(lit, pose.last(), -0.14F, 0.25F, -0.36F, 0.14F, 0.47F, 0.30F, CORE, 15728880);
            box(lit, pose.last(), 0.322F, -0.03F, -0.50F, 0.326F, 0.03F, 0.50F, CHAIN, 15728880);
            box(lit, pose.last(), -0.326F, -0.03F, -0.50F, -0.322F, 0.03F, 0.50F, CHAIN, 15728880);
            pose.pushPose();
            pose.mulPose(Axis.ZP.rotationDegrees(g.spin));
            for (int i = 0; i < 6; i++) {
                pose.pushPose();
                pose.mulPose(Axis.ZP.rotationDegrees(i * 60.0F));
                box(lit, pose.last(), -0.06F, 0.09F, -1.97F, 0.06F, 0.21000001F, -1.9100001F, MUZZLE, 15728880);
                pose.popPose();
            }
            pose.popPose();
            // Muzzle flash for a shot fired this tick or the last.
            if (now - g.lastFire <= 1) {
                muzzle = new Vector3f(0.0F, 0.0F, -2.2F);
                pose.last().pose().transformPosition(muzzle);
            }
            if (beam != null) {
                // Record the barrel tip in world space so the beam starts at the mouth.
                Vector3f tip = pose.last().pose().transformPosition(new Vector3f(0.0F, 0.0F, -2.05F));
                // The inverse of the pre-transform matrix turns the tip into an offset from the
                // dragon. Adding the dragon's interpolated position gives the world point
                // onBeamStage uses.
                Vector3f off = new Matrix4f(base).invert().transformPosition(tip);
                beam.muzzle = d.getPosition(partial).add(off.x, off.y, off.z);
                beam.muzzleAt = now;
            }
            pose.popPose();
        }

        // This pops the body transform pushed before the gun was drawn.
        pose.popPose();

        if (muzzle != null) {
            // The flash point is taken back into the unrotated entity frame, so the camera-facing
            // quad is not tilted by the body's roll.
            Vector3f at = new Matrix4f(base).invert().transformPosition(muzzle);
            pose.pushPose();
            pose.translate(at.x, at.y, at.z);
            pose.mulPose(Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation());
            VertexConsumer flash = buffer.getBuffer(RenderType.eyes(GLOW));
            // The flicker runs from 0.55 to 1.15 of full size.
            float flicker = 0.85F + 0.30F * (float) Math.sin((now + partial) * 3.7F);
            if (LowPerf.on()) {
                FxDraw.quad(flash, pose.last(), 0.45F, new float[] {0.45F, 0.80F, 1.0F, 0.9F}, 15728880);
            } else {
                FxDraw.quad(flash, pose.last(), 0.9F * flicker, new float[] {0.35F, 0.70F, 1.0F, 0.8F}, 15728880);
                FxDraw.quad(flash, pose.last(), 0.4F * flicker, new float[] {0.9F, 0.97F, 1.0F, 1.0F}, 15728880);
            }
            pose.popPose();
        }
    }

    // -- the saddle -------------------------------------------------------------------------------

    private static void saddle(VertexConsumer vc, PoseStack.Pose p, int light) {
        // Blanket and its trim.
        box(vc, p, -0.56F, 0F, -0.50F, 0.56F, 0.04F, 0.46F, S_BLANKET, light);
        box(vc, p, -0.58F, 0F, -0.52F, 0.58F, 0.03F, -0.46F, S_TRIM, light);
        box(vc, p, -0.58F, 0F, 0.46F, 0.58F, 0.03F, 0.52F, S_TRIM, light);
        // Seat pad.
        box(vc, p, -0.36F, 0.04F, -0.32F, 0.36F, 0.16F, 0.32F, S_SEAT, light);
        // Front rise.
        box(vc, p, -0.15F, 0.16F, -0.37F, 0.15F, 0.32F, -0.24F, S_LEATHER, light);
        box(vc, p, -0.11F, 0.32F, -0.36F, 0.11F, 0.38F, -0.27F, S_EDGE, light);
        // Back rise.
        box(vc, p, -0.32F, 0.16F, 0.25F, 0.32F, 0.36F, 0.38F, S_LEATHER, light);
        box(vc, p, -0.34F, 0.33F, 0.24F, 0.34F, 0.39F, 0.40F, S_EDGE, light);

        // The girth under the belly.
        float gz0 = 0.06F;
        float gz1 = 0.20F;
        box(vc, p, -0.79F, -1.54F, gz0, 0.79F, -1.50F, gz1, S_STRAP, light);
        for (int side = -1; side <= 1; side += 2) {
            float x0 = side * 0.76F;
            float x1 = side * 0.80F;

            // Girth strap up the side.
            box(vc, p, Math.min(x0, x1), -1.54F, gz0, Math.max(x0, x1), 0.04F, gz1, S_STRAP, light);

            // Buckle.
            float bx = side * 0.80F;
            float bx1 = side * 0.83F;

            box(vc, p, Math.min(bx, bx1), -0.75F, gz0 - 0.03F, Math.max(bx, bx1), -0.60F, gz1 + 0.03F, S_BUCKLE, light);

            // Side flap.
            float fx0 = side * 0.50F;
            float fx1 = side * 0.80F;

            box(vc, p, Math.min(fx0, fx1), 0F, -0.36F, Math.max(fx0, fx1), 0.05F, 0.02F, S_LEATHER, light);

            // Stirrup leather.
            float tx0 = side * 0.79F;
            float tx1 = side * 0.82F;

            box(vc, p, Math.min(tx0, tx1), -0.04F, -0.24F, Math.max(tx0, tx1), 0.06F, -0.18F, S_STRAP, light);

            // Stirrup: tread and its two sides.
            float ix0 = side * 0.70F;
            float ix1 = side * 0.92F;

            box(vc, p, Math.min(ix0, ix1), -0.08F, -0.32F, Math.max(ix0, ix1), -0.04F, -0.10F, S_IRON, light);

            float in0 = ix0 + side * 0.03F;
            float out0 = ix1 - side * 0.03F;

            box(vc, p, Math.min(ix0, in0), -0.04F, -0.32F, Math.max(ix0, in0), 0.08F, -0.10F, S_IRON, light);

            box(vc, p, Math.min(ix1, out0), -0.04F, -0.32F, Math.max(ix1, out0), 0.08F, -0.10F, S_IRON, light);
        }
    }

    // -- flames -----------------------------------------------------------------------------------
    // Camera-facing flame sprites placed along the dragon's neck, head, body, wings and tail,
    // following the vanilla dragon model's part layout.

    /** Flames on the body. Per flame: {x, y, z in model units, width, height}. */
    private static final float[][] BODY_FLAMES = {
            {0, 0, 30, 0.80F, 1.20F}, {0, 0, 40, 0.85F, 1.30F}, {0, 0, 47, 0.80F, 1.20F},
            {11, 1, 2, 0.70F, 1.00F}, {-11, 1, 2, 0.70F, 1.00F}, {11, 1, 36, 0.75F, 1.10F},
            {-11, 1, 36, 0.75F, 1.10F}, {9, 1, 46, 0.70F, 1.00F}, {-9, 1, 46, 0.70F, 1.00F},
    };

    private static void flames(EnderDragon d, float partial, float flap, float bob, float bodyYaw, float bodyPitch, long now,
                               PoseStack pose, MultiBufferSource buffer) {
        boolean low = LowPerf.on();
        List<float[]> out = new ArrayList<>(64);   // {x, y, z, w, h}
        // This rebuilds the vanilla dragon model's root transform, in 1/16-block model units, so
        // the flames sit on the mesh parts they follow.
        Matrix4f model = new Matrix4f()
                .rotateY(-bodyYaw * Mth.DEG_TO_RAD)
                .rotateX(bodyPitch * Mth.DEG_TO_RAD)
                .translate(0.0F, 0.0F, 1.0F)
                .scale(-1.0F, -1.0F, 1.0F)
                .translate(0.0F, -1.501F, 0.0F)
                .translate(0.0F, bob - 2.0F, -3.0F)
                .rotateX(bob * 2.0F * Mth.DEG_TO_RAD);

        // Neck segments, laid out the way the vanilla model chains them.
        double[] p6 = d.getLatencyPos(6, partial);
        double[] p5 = d.getLatencyPos(5, partial);
        float trunkRoll = Mth.wrapDegrees((float) (p5[0] - d.getLatencyPos(10, partial)[0]));
        float headingRef = Mth.wrapDegrees((float) (p5[0] + trunkRoll / 2.0F));
        float beat = flap * Mth.TWO_PI;
        float x = 0F;
        float y = 20F;
        float z = -12F;
        // Each neck segment is 10 units long. The next joint is reached by stepping along the
        // current segment's pitch and yaw.
        for (int i = 0; i < 5; i++) {
            double[] q = d.getLatencyPos(5 - i, partial);
            float yr = Mth.wrapDegrees((float) (q[0] - p6[0])) * Mth.DEG_TO_RAD * 1.5F;
            float xr = Mth.cos(i * 0.45F + beat) * 0.15F + d.getHeadPartYOffset(i, p6, q) * Mth.DEG_TO_RAD * 1.5F * 5.0F;
            float zr = -Mth.wrapDegrees((float) (q[0] - headingRef)) * Mth.DEG_TO_RAD * 1.5F;
            // In low-performance mode only every other segment carries a flame.
            if (!low || i % 2 == 0) {
                out.add(at(part(model, x, y, z, xr, yr, zr), 0F, -5F, 0F, 0.55F, 0.80F));
            }
            y += Mth.sin(xr) * 10.0F;
            z -= Mth.cos(yr) * Mth.cos(xr) * 10.0F;
            x -= Mth.sin(yr) * Mth.cos(xr) * 10.0F;
        }
        double[] p0 = d.getLatencyPos(0, partial);
        Matrix4f head = part(model, x, y, z,
                Mth.wrapDegrees(d.getHeadPartYOffset(6, p6, p0)) * Mth.DEG_TO_RAD * 1.5F * 5.0F,
                Mth.wrapDegrees((float) (p0[0] - p6[0])) * Mth.DEG_TO_RAD,
                -Mth.wrapDegrees((float) (p0[0] - headingRef)) * Mth.DEG_TO_RAD);
        out.add(at(head, 4F, -12F, 0F, 0.60F, 0.95F));
        out.add(at(head, -4F, -12F, 0F, 0.60F, 0.95F));
        if (!low) {
            out.add(at(head, 0F, -8F, 4F, 0.70F, 1.00F));
        }

        // Body and wings ride the rolled trunk.
        Matrix4f trunk = new Matrix4f(model).translate(0.0F, 1.0F, 0.0F)
                .rotateZ(-trunkRoll * 1.5F * Mth.DEG_TO_RAD)
                .translate(0.0F, -1.0F, 0.0F);
        Matrix4f body = part(trunk, 0.0F, 4.0F, 8.0F, 0.0F, 0.0F, 0.0F);
        for (int i = 0; i < BODY_FLAMES.length; i++) {
            float[] spec = BODY_FLAMES[i];
            if (!low || i < 3) {
                out.add(at(body, spec[0], spec[1], spec[2], spec[3], spec[4]));
            }
        }
        float wx = 0.125F - Mth.cos(beat) * 0.2F;
        float wz = -(Mth.sin(beat) + 0.125F) * 0.8F;
        float tz = (Mth.sin(beat + 2.0F) + 0.5F) * 0.75F;
        for (int side = -1; side <= 1; side += 2) {
            // The wing pose follows the vanilla flap formulas, and side mirrors the same values to
            // the other wing.
            Matrix4f wing = part(trunk, side * 12, 5.0F, 2.0F, wx, side * -0.25F, side * wz);
            Matrix4f tip = part(wing, side * 56, 0.0F, 0.0F, 0.0F, 0.0F, side * tz);
            for (int k = 0; k < 4; k++) {
                if (!low || k % 2 == 1) {
                    out.add(at(wing, side * (14 + k * 13), -4.0F, 0.0F, 0.60F, 0.90F));
                    out.add(at(tip, side * (10 + k * 14), -2.0F, 0.0F, 0.50F, 0.80F));
                }
            }
            out.add(at(tip, side * 56, 0.0F, 0.0F, 0.60F, 0.95F));
        }

        // Tail segments, growing toward the end.
        float wob = 0F;
        x = 0F;
        y = 10F;
        z = 60F;
        double[] p11 = d.getLatencyPos(11, partial);
        for (int j = 0; j < 12; j++) {
            double[] q = d.getLatencyPos(12 + j, partial);
            wob += Mth.sin(j * 0.45F + beat) * 0.05F;
            // The extra 180 degrees points the tail segments backward, away from the body.
            float yr = (Mth.wrapDegrees((float) (q[0] - p11[0])) * 1.5F + 180.0F) * Mth.DEG_TO_RAD;
            float xr = wob + (float) (q[1] - p11[1]) * Mth.DEG_TO_RAD * 1.5F * 5.0F;
            float zr = Mth.wrapDegrees((float) (q[0] - headingRef)) * Mth.DEG_TO_RAD * 1.5F;
            if (!low || j % 2 == 1) {
                // k runs from 0 to 1 along the tail. Flames grow from 0.5 × 0.75 at the base to
                // 0.85 × 1.35 at the end.
                float k = j / 11.0F;
                out.add(at(part(model, x, y, z, xr, yr, zr), 0F, -5F, 0F, 0.5F + 0.35F * k, 0.75F + 0.6F * k));
            }
            y += Mth.sin(xr) * 10.0F;
            z -= Mth.cos(yr) * Mth.cos(xr) * 10.0F;
            x -= Mth.sin(yr) * Mth.cos(xr) * 10.0F;
        }

        // The tail's end carries a larger plume.
        Vector3f end = model.transformPosition(new Vector3f(x / 16.0F, y / 16.0F, z / 16.0F));
        Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
        float camYaw = cam.getYRot();
        // Taken modulo 100,000 ticks so the float keeps enough precision for the sine to stay
        // smooth.
        float clock = now % 100_000L + partial;
        // In low-performance mode the static texture is used, so the whole 0..1 UV range applies.
        TextureAtlasSprite sprite = low ? null
                : Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(FLAME_SPRITE);
        float u0 = sprite == null ? 0.0F : sprite.getU0();
        float u1 = sprite == null ? 1.0F : sprite.getU1();
        float v0 = sprite == null ? 0.0F : sprite.getV0();
        float v1 = sprite == null ? 1.0F : sprite.getV1();
        VertexConsumer fire = buffer.getBuffer(RenderType.entityTranslucentEmissive(low
                ? FLAME_STILL : InventoryMenu.BLOCK_ATLAS));
        float[] white = {1.0F, 1.0F, 1.0F, 0.92F};

        for (int i = 0; i < out.size(); i++) {
            float[] sample = out.get(i);
            // Each flame flickers at its own phase; every other one is mirrored.
            float flick = low ? 1.0F : 0.85F + 0.15F * Mth.sin(clock * 0.37F + i * 1.7F);
            flame(fire, pose, sample[0], sample[1], sample[2], sample[3], sample[4] * flick, camYaw,
                    (i & 1) == 0 ? u0 : u1, (i & 1) == 0 ? u1 : u0, v0, v1, white);
        }
        float pf = low ? 1.0F : 0.90F + 0.12F * Mth.sin(clock * 0.5F);
        flame(fire, pose, end.x, end.y - 0.3F, end.z, 1.3F, 2.8F * pf, camYaw, u0, u1, v0, v1, white);
        flame(fire, pose, end.x, end.y - 0.4F, end.z, 1.0F, 1.9F * pf, camYaw + 50.0F, u1, u0, v0, v1, white);
        flame(fire, pose, end.x, end.y - 0.4F, end.z, 1.0F, 1.9F * pf, camYaw - 50.0F, u0, u1, v0, v1, white);

        // A glow above the tail plume.
        if (!low) {
            VertexConsumer glow = buffer.getBuffer(RenderType.eyes(GLOW));
            pose.pushPose();
            pose.translate(end.x, end.y + 0.8F, end.z);
            pose.mulPose(Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation());
            FxDraw.quad(glow, pose.last(), 2.2F * pf, new float[] {0.32F, 0.22F, 0.60F, 1.0F}, 15728880);
            pose.popPose();
        }
    }

    /** A part frame: the parent moved by {x, y, z} in model units, then rotated ZYX. */
    private static Matrix4f part(Matrix4f parent, float x, float y, float z, float xr, float yr, float zr) {
        return new Matrix4f(parent)
                .translate(x / 16.0F, y / 16.0F, z / 16.0F)
                .rotate(new Quaternionf().rotationZYX(zr, yr, xr));
    }

    /** A flame at a point of a part, with its width and height. */
    private static float[] at(Matrix4f part, float x, float y, float z, float w, float h) {
        Vector3f v = part.transformPosition(new Vector3f(x / 16.0F, y / 16.0F, z / 16.0F));
        return new float[] {v.x, v.y, v.z, w, h};
    }

    /** One flame sprite turned to the given yaw, its base sunk slightly below the anchor. */
    private static void flame(VertexConsumer vc, PoseStack pose, float x, float y, float z, float w, float h, float yaw,
                              float u0, float u1, float v0, float v1, float[] c) {
        pose.pushPose();
        // The base of the sprite is sunk by 15% of its height below the anchor point.
        pose.translate(x, y - h * 0.15F, z);
        pose.mulPose(Axis.YP.rotationDegrees(-yaw));
        FxDraw.quadUv(vc, pose.last(), -w * 0.5F, 0.0F, w * 0.5F, h, u0, v0, u1, v1, c, 15728880);
        pose.popPose();
    }

    // -- shared transforms -----------------------------------------------------------------------

    /** Pushes the gun's mount frame; with {@code turn}, also the turret's yaw and pitch. */
    private static void gunFrame(PoseStack pose, float back, Gun g, boolean turn) {
        pose.pushPose();
        pose.translate(0.0F, back, -2.1F);
        pose.scale(S, S, S);
        if (turn) {
            pose.mulPose(Axis.YP.rotation(g.yaw));
            pose.translate(0.0F, SWIVEL, 0.0F);
            pose.mulPose(Axis.XP.rotation(g.pitch));
        }
    }

    /** Advances the barrel spin and eases the turret toward its aim, using real frame time. */
    private static void update(Gun g, float bodyYaw, long now) {
        long nanos = System.nanoTime();
        // The first frame uses dt = 0, so the gun does not jump. Frame time is capped at 0.1 s, so
        // a long stall snaps it at most 80% of the way to the target.
        float dt = g.nanos == 0L ? 0.0F : Math.min(0.1F, Math.max(0.0F, (nanos - g.nanos) / 1e9F));
        g.nanos = nanos;

        // Fast spin while firing, slow idle spin otherwise.
        boolean firing = now - g.lastFire < 8;
        float want = firing ? 1100.0F : 45.0F;
        g.spinSpeed += (want - g.spinSpeed) * Math.min(1.0F, dt * 4.0F);
        // Kept within one turn so the float keeps its precision during long spins.
        g.spin = (g.spin + g.spinSpeed * dt) % 360.0F;

        // Track the last aim for a while after a shot, then drift back to rest.
        float ty = 0.0F;
        float tp = IDLE_PITCH;
        // For RECENT (40) ticks after the last shot the turret follows the stored aim; after that
        // the targets fall back to straight ahead at IDLE_PITCH.
        if (g.aim != null && now - g.lastFire < RECENT) {
            Vec3 local = SkullDragon.toLocal(g.aim, bodyYaw);
            // Forward is -Z in the dragon's local frame, so straight ahead gives 0. The result is
            // limited to ±0.8727 rad, which is 50 degrees.
            ty = Mth.clamp((float) Math.atan2(-local.x, -local.z), -MAX_YAW, MAX_YAW);
            // local.y is clamped first because rounding can push it just past ±1, and asin would
            // then return NaN.
            tp = Mth.clamp((float) Math.asin(Mth.clamp(local.y, -1.0, 1.0)), MIN_PITCH, MAX_PITCH);
        }
        // Exponential easing at 8 per second. At 60 fps, k ≈ 0.133 of the remaining angle is
        // covered each frame.
        float k = Math.min(1.0F, dt * 8.0F);
        g.yaw += (ty - g.yaw) * k;
        g.pitch += (tp - g.pitch) * k;
    }

    /** Seats the rider: arms forward on the gun, head following its pitch, legs spread over the saddle. */
    private static void poseRider(PlayerModel<LivingEntity> m, Gun g) {
        // The head and arms counter the turret's pitch in part, so the rider keeps looking along
        // the barrel.
        m.head.xRot = 0.05F - g.pitch * 0.5F;
        m.head.yRot = 0F;
        m.head.zRot = 0F;
        m.body.xRot = 0.12F;
        m.body.yRot = 0F;
        m.body.zRot = 0F;
        float arm = -1.45F - g.pitch * 0.6F;
        m.rightArm.xRot = arm;
        m.rightArm.yRot = -0.22F;
        m.rightArm.zRot = 0F;
        m.leftArm.xRot = arm;
        m.leftArm.yRot = 0.22F;
        m.leftArm.zRot = 0F;
        m.rightLeg.xRot = -0.25F;
        m.rightLeg.yRot = 0F;
        m.rightLeg.zRot = 1.3F;
        m.leftLeg.xRot = -0.25F;
        m.leftLeg.yRot = 0F;
        m.leftLeg.zRot = -1.3F;
        // The overlay layers copy their base parts, so the outer skin layer moves together with
        // the limbs.
        m.hat.copyFrom(m.head);
        m.jacket.copyFrom(m.body);
        m.rightSleeve.copyFrom(m.rightArm);
        m.leftSleeve.copyFrom(m.leftArm);
        m.rightPants.copyFrom(m.rightLeg);
        m.leftPants.copyFrom(m.leftLeg);
    }

    // -- beam -------------------------------------------------------------------------------------

    private static final class Beam {
        int stage;
        float progress;
        Vec3 end;
        /** The previous end point, for interpolating between updates within one stage. */
        Vec3 prevEnd;
        long at;
        /** The barrel tip in world space, recorded while the gun is drawn. */
        Vec3 muzzle;
        /**
         * Same sentinel as Gun.lastFire: now - muzzleAt stays large and positive, so a beam with
         * no recorded tip never counts as fresh.
         */
        long muzzleAt = Long.MIN_VALUE / 2;

        /** The end point interpolated for this frame. */
        Vec3 end(float partial) {
            // Interpolates between the last two updates so the impact point moves smoothly between
            // packets.
            return prevEnd == null ? end : prevEnd.lerp(end, partial);
        }
    }

    /**
     * Keyed by entity id, not held weakly; entries go away only on a stage 0 packet, when they go
     * stale in beamOf, when their dragon is dead or gone, or when the level is gone.
     */
    private static final Map<Integer, Beam> BEAMS = new HashMap<>();

    public static void beam(SkullDragonBeam packet) {
        // Stage 0 ends the beam immediately.
        if (packet.stage() == 0) {
            BEAMS.remove(packet.dragon());
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        Beam b = BEAMS.computeIfAbsent(packet.dragon(), k -> new Beam());
        Vec3 to = new Vec3(packet.x(), packet.y(), packet.z());
        // The previous end is kept only within the same stage. A new stage starts at its own end
        // point, so the beam never sweeps between stages.
        b.prevEnd = b.end != null && b.stage == packet.stage() ? b.end : to;
        b.end = to;
        b.stage = packet.stage();
        b.progress = packet.progress();
        b.at = mc.level.getGameTime();
    }

    /** The dragon's beam if it was updated recently; stale beams are dropped. */
    private static Beam beamOf(EnderDragon d, long now) {
        if (BEAMS.isEmpty()) {
            return null;
        }
        Beam b = BEAMS.get(d.getId());
        // A beam is dropped when it has not been updated for more than BEAM_STALE ticks, or when
        // its time is more than a tick ahead of now, as after the game time jumps back.
        if (b == null || now - b.at > BEAM_STALE || now < b.at - 1) {
            if (b != null) {
                BEAMS.remove(d.getId());
            }
            return null;
        }
        return b;
    }

    /**
     * Beam colours. Stage 1 is the charge: a thin flickering arc and a growing glow at the muzzle.
     * Later stages are the shot: layered ribbons from muzzle to impact with glows at both ends.
     */
    private static final float[] BEAM_OUTER = {0.12F, 0.38F, 1.0F};
    private static final float[] BEAM_MID = {0.30F, 0.72F, 1.0F};
    private static final float[] BEAM_CORE = {0.88F, 0.97F, 1.0F};

    @SubscribeEvent
    public static void onBeamStage(RenderLevelStageEvent event) {
        // Drawn after particles so the beam sits over the world, and skipped during a shader
        // shadow pass so it casts no shadow.
        if (BEAMS.isEmpty() || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || ShaderCompat.shadowPass()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // With no level, every beam is discarded, so nothing carries over into the next world.
            BEAMS.clear();
            return;
        }
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        long now = mc.level.getGameTime();
        Vec3 cam = event.getCamera().getPosition();
        boolean low = LowPerf.on();
        float time = now % 100_000L + partial;
        PoseStack pose = new PoseStack();
        // The vertices are given relative to the camera, so the event's model-view matrix is
        // carried by the pose instead.
        pose.mulPose(new Matrix4f(event.getModelViewMatrix()));
        // The view transform is carried by the pose, so the model-view stack is reset to identity.
        Matrix4fStack view = RenderSystem.getModelViewStack();
        // The global stack is set to identity so the view is not applied twice. It is restored in
        // finally, because a leftover identity would break all later rendering.
        view.pushMatrix();
        view.identity();
        RenderSystem.applyModelViewMatrix();
        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
        try {
        // Iterates over a copy because beamOf may remove entries from BEAMS during the loop.
        for (Map.Entry<Integer, Beam> entry : new ArrayList<>(BEAMS.entrySet())) {
            Object owner = mc.level.getEntity(entry.getKey());
            if (!(owner instanceof EnderDragon d) || !d.isAlive()) {
                BEAMS.remove(entry.getKey());
                continue;
            }
            Beam b = beamOf(d, now);
            if (b == null) {
                continue;
            }
            Vec3 end = b.end(partial);
            // Use the recorded barrel tip if fresh, otherwise a point along the beam from the gun's pivot.
            Vec3 muzzle = b.muzzle != null && now - b.muzzleAt <= 2 ? b.muzzle : null;
            if (muzzle == null) {
                Vec3 pivotWorld = d.getPosition(partial)
                        .add(SkullDragon.toWorld(0.0, 4.042, -2.1, d.getViewYRot(partial)));
                Vec3 dir = end.subtract(pivotWorld);
                // The fallback puts the muzzle 3.12 blocks from the pivot toward the impact point.
                // When the impact point sits on the pivot, the pivot itself is used.
                muzzle = dir.lengthSqr() < 0.0001 ? pivotWorld : pivotWorld.add(dir.normalize().scale(3.12));
            }
            Vector3f from = rel(muzzle, cam);
            Vector3f to = rel(end, cam);
            float pulse = low ? 1.0F
                    : 1.0F + 0.10F * Mth.sin(time * 1.7F) + 0.05F * Mth.sin(time * 4.3F);

            if (b.stage == 1) {
                // Charge: an arc once past 45%, and a glow at the muzzle growing with progress.
                float p = Mth.clamp(b.progress, 0.0F, 1.0F);
                // Before 45% of the charge only the glow shows. The arc then thickens from 0.0725
                // to 0.1 and its alpha grows with progress.
                if (p > 0.45F) {
                    float strobe = low ? 1.0F : 0.6F + 0.4F * Mth.sin(time * 2.9F);
                    VertexConsumer arc = buffer.getBuffer(RenderType.lightning());
                    ribbon(arc, pose, from, to, 0.05F + 0.05F * p, BEAM_MID, BEAM_MID,
                            (0.20F + 0.40F * p) * strobe);
                    // Each layer is flushed at once, so the arc, glows and ribbons blend in a
                    // fixed order.
                    buffer.endBatch(RenderType.lightning());
                }
                float strobe = low ? 1.0F : 0.85F + 0.25F * Mth.sin(time * 3.1F);
                VertexConsumer glow = buffer.getBuffer(RenderType.eyes(GLOW));
                // The glow grows with the square of progress. Half-size goes from 0.4 to 2.8
                // before strobing, slow at first and fast near full charge.
                glowAt(glow, pose, event.getCamera(), from, (0.4F + 2.4F * p * p) * strobe, BEAM_MID, 0.9F);
                glowAt(glow, pose, event.getCamera(), from, (0.2F + 1.0F * p * p) * strobe, BEAM_CORE, 1.0F);
                buffer.endBatch(RenderType.eyes(GLOW));
                continue;
            }

            // Shot: the width opens fast at the start and closes at the end.
            float p = Mth.clamp(b.progress, 0.0F, 1.0F);
            // The width is 0.15 at p = 0 and full size by p ≈ 0.034. It starts to narrow after p ≈
            // 0.925 and ends at 0.1 at p = 1.
            float open = Math.min(1.0F, p * 25.0F + 0.15F) * Math.min(1.0F, (1.0F - p) * 12.0F + 0.1F);
            float w = open * pulse;
            VertexConsumer arc = buffer.getBuffer(RenderType.lightning());
            if (!low) {
                ribbon(arc, pose, from, to, 1.5F * w, BEAM_OUTER, BEAM_OUTER, 0.28F);
            }
            ribbon(arc, pose, from, to, 0.85F * w, BEAM_MID, BEAM_MID, low ? 0.75F : 0.6F);
            ribbon(arc, pose, from, to, 0.36F * w, BEAM_CORE, BEAM_CORE, 0.95F);
            buffer.endBatch(RenderType.lightning());

            VertexConsumer glow = buffer.getBuffer(RenderType.eyes(GLOW));
            glowAt(glow, pose, event.getCamera(), from, 1.4F * w, BEAM_MID, 1.0F);
            glowAt(glow, pose, event.getCamera(), to, 3.2F * w, BEAM_MID, 1.0F);
            glowAt(glow, pose, event.getCamera(), to, 1.4F * w, BEAM_CORE, 1.0F);
            buffer.endBatch(RenderType.eyes(GLOW));
        }
        } finally {
            view.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    private static Vector3f rel(Vec3 p, Vec3 cam) {
        return new Vector3f((float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z));
    }

    /**
     * A segmented ribbon from {@code from} to {@code to}, widened across the view direction and
     * shaded from {@code c0} to {@code c1}; each quad is emitted in both windings.
     */
    private static void ribbon(VertexConsumer vc, PoseStack pose, Vector3f from, Vector3f to,
                               float w, float[] c0, float[] c1, float alpha) {
        Matrix4f m = pose.last().pose();
        int segs = LowPerf.on() ? 4 : 12;
        for (int i = 0; i < segs; i++) {
            Vector3f p0 = new Vector3f(from).lerp(to, (float) i / segs);
            Vector3f p1 = new Vector3f(from).lerp(to, (float) (i + 1) / segs);
            Vector3f dir = new Vector3f(p1).sub(p0);
            Vector3f mid = new Vector3f(p0).add(p1).mul(0.5F);
            // The camera is at the origin here, so crossing the segment with its midpoint gives a
            // side direction square to the view ray. The ribbon therefore always faces the viewer.
            Vector3f offset = dir.cross(mid, new Vector3f());
            // A segment lined up with the view ray gives no cross product; in that case a vertical
            // offset is used so normalize() does not produce NaN.
            if (offset.lengthSquared() < 1.0e-8F) {
                offset.set(0.0F, 1.0F, 0.0F);
            }
            offset.normalize().mul(w);
            float[][] v = {
                    {p0.x - offset.x, p0.y - offset.y, p0.z - offset.z},
                    {p1.x - offset.x, p1.y - offset.y, p1.z - offset.z},
                    {p1.x + offset.x, p1.y + offset.y, p1.z + offset.z},
                    {p0.x + offset.x, p0.y + offset.y, p0.z + offset.z}
            };
            float[][] col = {c0, c1, c1, c0};
            for (int j = 0; j < 4; j++) {
                vc.addVertex(m, v[j][0], v[j][1], v[j][2])
                        .setColor(col[j][0], col[j][1], col[j][2], alpha);
            }
            // The same quad is sent again with reversed winding so it shows from both sides under
            // face culling.
            for (int j = 3; j >= 0; j--) {
                vc.addVertex(m, v[j][0], v[j][1], v[j][2])
                        .setColor(col[j][0], col[j][1], col[j][2], alpha);
            }
        }
    }

    private static void glowAt(VertexConsumer vc, PoseStack pose, Camera cam, Vector3f at,
                               float half, float[] c, float alpha) {
        // Skips empty or negative sizes, as when the shot width falls to zero.
        if (half <= 0.0F) {
            return;
        }
        pose.pushPose();
        pose.translate(at.x, at.y, at.z);
        pose.mulPose(cam.rotation());
        FxDraw.quad(vc, pose.last(), half, new float[] {c[0], c[1], c[2], alpha}, 15728880);
        pose.popPose();
    }

    // -- twinkle star -----------------------------------------------------------------------------
    // A star drawn at a point in the world, kept at a constant apparent size and pulled in to at
    // most STAR_SKY blocks from the camera, optionally with a white screen flash.

    private static final int STAR_TICKS = 56;
    private static final int FLASH_TICKS = 12;
    private static final float STAR_SKY = 160.0F;

    private static Vec3 starAt;
    private static long starStart;
    private static boolean starFlash;
    private static Level starLevel;

    public static void twinkle(SkullDragonTwinkle packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        starAt = new Vec3(packet.x(), packet.y(), packet.z());
        starStart = mc.level.getGameTime();
        starFlash = packet.flash();
        starLevel = mc.level;
    }

    /**
     * The star's age in ticks, or negative when none is showing. Clears the star once it has run
     * out; a star from another level never shows.
     */
    private static float starAge(Minecraft mc) {
        // Comparing by identity means a star from a level that has since been replaced never
        // shows.
        if (starAt == null || mc.level == null || mc.level != starLevel) {
            return -1.0F;
        }
        // The partial tick makes the age continuous between ticks.
        float age = (mc.level.getGameTime() - starStart) + mc.getTimer().getGameTimeDeltaPartialTick(false);
        // An age outside the star's life, including a negative one after a time jump, clears the
        // star for good.
        if (age > STAR_TICKS || age < 0) {
            starAt = null;
            return -1.0F;
        }
        return age;
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || ShaderCompat.shadowPass()) {
            return;
        }
        float age = starAge(mc);
        if (age < 0.0F) {
            return;
        }
        Vec3 rel = starAt.subtract(event.getCamera().getPosition());
        double dist = rel.length();
        // A star right at the camera has no direction to place it along, so nothing is drawn.
        if (dist < 0.001) {
            return;
        }
        // Far stars are pulled in along the same ray to at most 160 blocks, which keeps them
        // inside the view distance.
        float far = (float) Math.min(dist, STAR_SKY);
        Vec3 place = rel.scale(far / dist);

        // Pops past full size, settles and shimmers, then shrinks away.
        float size;
        // The size rises from 0 to 1.4 over 3 ticks and settles to 1.0 by tick 8. It shimmers by
        // ±0.12 until tick 34, then shrinks to 0 at tick 56, which is STAR_TICKS.
        if (age < 3) {
            size = 1.4F * age / 3.0F;
        } else if (age < 8) {
            size = Mth.lerp((age - 3) / 5.0F, 1.4F, 1.0F);
        } else if (age < 34) {
            size = 1.0F + 0.12F * Mth.sin((age - 8) * 0.9F);
        } else {
            size = Math.max(0.0F, 1.0F - (age - 34) / 22.0F);
        }
        // Size grows with the placed distance, so the apparent size stays the same: half / far =
        // 0.1 * size.
        float half = far * 0.100F * size;
        float spin = age * 0.04F;

        boolean low = LowPerf.on();
        PoseStack pose = new PoseStack();
        pose.mulPose(new Matrix4f(event.getModelViewMatrix()));
        Matrix4fStack view = RenderSystem.getModelViewStack();
        view.pushMatrix();
        view.identity();
        RenderSystem.applyModelViewMatrix();

        // Push the fog out of the way so the star is not fogged; restored afterwards.
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        // The fog range is pushed far away so the star stays bright at up to 160 blocks. The old
        // values are saved first and restored in finally.
        RenderSystem.setShaderFogStart(1e6F);
        RenderSystem.setShaderFogEnd(2e6F);
        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
        try {
        pose.translate(place.x, place.y, place.z);
        pose.mulPose(event.getCamera().rotation());
        // Halo, a horizontal streak and a bright centre.
        VertexConsumer glow = buffer.getBuffer(RenderType.eyes(GLOW));
        FxDraw.quad(glow, pose.last(), half * 2.6F, new float[] {0.75F, 0.55F, 0.22F, 1.0F}, 15728880);
        if (!low) {
            FxDraw.quadUv(glow, pose.last(), -half * 5.0F, -half * 0.14F, half * 5.0F, half * 0.14F,
                    0, 0, 1, 1, new float[] {0.9F, 0.8F, 0.55F, 1.0F}, 15728880);
            FxDraw.quad(glow, pose.last(), half * 0.9F, new float[] {1.0F, 0.95F, 0.85F, 1.0F}, 15728880);
        }
        buffer.endBatch(RenderType.eyes(GLOW));
        // The spinning star sprite, with a second one turned 45 degrees.
        VertexConsumer core = buffer.getBuffer(RenderType.eyes(STAR));
        pose.pushPose();
        pose.mulPose(Axis.ZP.rotation(spin));
        FxDraw.quad(core, pose.last(), half, new float[] {1.0F, 1.0F, 1.0F, 1.0F}, 15728880);
        if (!low) {
            pose.mulPose(Axis.ZP.rotation(0.7853982F));
            FxDraw.quad(core, pose.last(), half * 0.55F, new float[] {1.0F, 0.9F, 0.65F, 1.0F}, 15728880);
        }
        pose.popPose();
        buffer.endBatch(RenderType.eyes(STAR));
        } finally {
            view.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
        }
    }

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // starAge is called only for a flashing star, and it also clears a star that has run out.
        float age = starFlash ? starAge(mc) : -1.0F;
        if (age < 0.0F || age > FLASH_TICKS) {
            return;
        }
        // The alpha falls off with the square of time: 200 at tick 0, 50 at tick 6 and 0 at tick
        // 12.
        float k = 1.0F - age / FLASH_TICKS;
        int a = (int) (k * k * 200.0F);
        if (a <= 0) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        // The alpha goes in the top byte of the ARGB colour, over a fixed warm-white RGB.
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), (a << 24) | 0xFFF2D6);
    }

    /** An axis-aligned box textured with one swatch of a 4x2 sheet. */
    private static void box(VertexConsumer vc, PoseStack.Pose p, float x0, float y0, float z0, float x1, float y1, float z1, int swatch, int light) {
        // Swatches 0–3 form the top row of the sheet and 4–7 the bottom row. Swatch 6, for
        // example, maps to u 0.5–0.75 and v 0.5–1.0.
        float u0 = (swatch % 4) * 0.25F;
        float v0 = (swatch / 4) * (1 / 2f);
        float u1 = u0 + 0.25F;
        float v1 = v0 + 0.50F;
        // {nx, ny, nz, then four corners}
        float[][] faces = {
                {0, 1, 0, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0},
                {0, -1, 0, x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1},
                {0, 0, -1, x1, y1, z0, x1, y0, z0, x0, y0, z0, x0, y1, z0},
                {0, 0, 1, x0, y1, z1, x0, y0, z1, x1, y0, z1, x1, y1, z1},
                {-1, 0, 0, x0, y1, z0, x0, y0, z0, x0, y0, z1, x0, y1, z1},
                {1, 0, 0, x1, y1, z1, x1, y0, z1, x1, y0, z0, x1, y1, z0},
        };
        float[][] uv = {{u0, v0}, {u0, v1}, {u1, v1}, {u1, v0}};
        for (float[] face : faces) {
            for (int vertex = 0; vertex < 4; vertex++) {
                vc.addVertex(p.pose(), face[3 + vertex * 3], face[4 + vertex * 3], face[5 + vertex * 3])
                        .setColor(1.0F, 1.0F, 1.0F, 1.0F)
                        .setUv(uv[vertex][0], uv[vertex][1])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(p, face[0], face[1], face[2]);
            }
        }
    }
}
