package com.melmelix.setpiece.client;

import com.melmelix.setpiece.SetVehicleEntity;
import com.melmelix.setpiece.SetVehicleKind;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Frames a set vehicle in the world and hands it to whatever art is bound to its
 * {@link SetVehicleKind}.
 *
 * <p>This class sets up the coordinate space a vehicle draws in (yaw and pitch from
 * the entity) and then calls the registered {@link SetVehicleArt.Art}.
 *
 * <p>With no art bound the renderer draws no vehicle art.
 */
public class SetVehicleRenderer extends EntityRenderer<SetVehicleEntity> {

    /** No skin: the art binds its own textures. */
    private static final ResourceLocation NONE = ResourceLocation.withDefaultNamespace("textures/misc/white.png");

    private final EntityRendererProvider.Context context;
    /**
     * Built arts are cached per renderer instance; a factory registered or replaced after first
     * use is not picked up for a kind already cached.
     */
    private final Map<SetVehicleKind, SetVehicleArt.Art> arts = new EnumMap<>(SetVehicleKind.class);

    public SetVehicleRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.context = context;
        // No shadow is drawn; the art is responsible for the vehicle's whole look.
        shadowRadius = 0.0f;
    }

    /** The art for this kind, built on first use and kept. */
    private SetVehicleArt.Art art(SetVehicleKind kind) {
        var art = this.arts.get(kind);
        if (art == null) {
            // Takes a fresh snapshot on every miss, so a kind with no factory repeats this lookup
            // each frame.
            var factory = SetVehicleArt.all().get(kind);
            if (factory != null) {
                art = factory.apply(this.context);
                // A null art is not cached, so the factory is asked again next frame.
                if (art != null) this.arts.put(kind, art);
            }
        }
        return art;
    }

    @Override
    public boolean shouldRender(final SetVehicleEntity entity, final Frustum frustum,
                                final double x, final double y, final double z) {
        // Inflating by the kind's reach keeps parts that stick out past the hitbox from being
        // culled when only they are on screen.
        return entity.shouldRender(x, y, z)
                && frustum.isVisible(entity.getBoundingBox().inflate(entity.kind().reach()));
    }

    @Override
    public void render(final SetVehicleEntity entity, final float yaw, final float partial,
                       final PoseStack pose, final MultiBufferSource buffers, final int light) {
        var art = art(entity.kind());
        if (art != null) {
            pose.pushPose();
            // rotLerp interpolates across the 180/-180 wrap instead of spinning the long way
            // round; the yaw is negated to turn the model the same way as the entity faces.
            pose.mulPose(Axis.YP.rotationDegrees(-Mth.rotLerp(partial, entity.yRotO, entity.getYRot())));
            pose.mulPose(Axis.XP.rotationDegrees(Mth.lerp(partial, entity.xRotO, entity.getXRot())));
            art.render(entity, partial, pose, buffers, light);
            pose.popPose();
        }
        // Runs even with no art so the base renderer still draws its name tag and similar extras.
        super.render(entity, yaw, partial, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(final SetVehicleEntity entity) {
        return NONE;
    }
}
