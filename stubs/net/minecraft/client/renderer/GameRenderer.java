// Stand-in for the host's GameRenderer: only the members this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class GameRenderer {
    private static final ShaderInstance POSITION = new ShaderInstance("position");
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex");
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color");
    private static final ShaderInstance PARTICLE = new ShaderInstance("particle");
    private static final ShaderInstance RENDERTYPE_SOLID = new ShaderInstance("rendertype_solid");
    private static final ShaderInstance RENDERTYPE_TRANSLUCENT = new ShaderInstance("rendertype_translucent");

    public final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();
    private Entity postEffectEntity;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static ShaderInstance getPositionShader() {
        return POSITION;
    }

    public static ShaderInstance getPositionColorShader() {
        return POSITION_COLOR;
    }

    public static ShaderInstance getPositionTexShader() {
        return POSITION_TEX;
    }

    public static ShaderInstance getPositionTexColorShader() {
        return POSITION_TEX_COLOR;
    }

    public static ShaderInstance getRendertypeSolidShader() {
        return RENDERTYPE_SOLID;
    }

    public static ShaderInstance getRendertypeTranslucentShader() {
        return RENDERTYPE_TRANSLUCENT;
    }

    public static ShaderInstance getParticleShader() {
        return PARTICLE;
    }

    public static float getNightVisionScale(LivingEntity entity, float partialTick) {
        // Always 1 in this stub, unlike Minecraft, which lowers it and makes it flicker as Night
        // Vision runs out.
        return 1.0F;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }

    public float getDepthFar() {
        return minecraft.options.getEffectiveRenderDistance() * 16 * 4.0F;
    }

    public void checkEntityPostEffect(Entity entity) {
        // Only stores the entity here, while Minecraft also loads the matching post effect, such
        // as the creeper's or spider's.
        this.postEffectEntity = entity;
    }

    /**
     * What the camera's eyes meet: the nearest pickable entity of the client's level on the look ray within
     * the player's entity reach (and nearer than the block hit), else the block the level's clip meets within
     * its block reach, else a miss.
     */
    public void pick(float partialTick) {
        Entity camera = minecraft.getCameraEntity();
        if (camera == null) return;
        double blockReach = minecraft.player.blockInteractionRange(), entityReach = minecraft.player.entityInteractionRange();
        double reach = Math.max(blockReach, entityReach);
        BlockHitResult block = (BlockHitResult) camera.pick(reach, partialTick, false);
        Vec3 eye = camera.getEyePosition(partialTick), look = camera.getViewVector(1.0F).scale(reach);
        double blockDist = block.getLocation().distanceToSqr(eye);
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(camera, eye, eye.add(look), camera.getBoundingBox()
                .expandTowards(look).inflate(1.0), e -> !e.isSpectator() && e.isPickable(), blockDist);
        if (entity != null && entity.getLocation().distanceToSqr(eye) <= entityReach * entityReach) {
            minecraft.hitResult = entity;
            minecraft.crosshairPickEntity = entity.getEntity();
            return;
        }
        minecraft.crosshairPickEntity = null;
        minecraft.hitResult = block.getType() == HitResult.Type.BLOCK && blockDist > blockReach * blockReach
                ? BlockHitResult.miss(block.getLocation(), block.getDirection(), block.getBlockPos()) : block;
    }
}
