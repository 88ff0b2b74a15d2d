// Stand-in for the host's GameRenderer: only the members this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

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
        this.postEffectEntity = entity;
    }

    public void pick(float partialTick) {
    }
}
