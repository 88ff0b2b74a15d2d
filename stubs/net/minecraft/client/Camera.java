// Stand-in for the host's Camera: only the members this mod calls.
package net.minecraft.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Position and yaw/pitch; look, up and left follow from the rotation. */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);
    private Entity entity;
    private boolean initialized;
    private boolean detached;
    private float partialTickTime;
    private float eyeHeight;
    private float eyeHeightOld;

    /** Places the camera at the entity's eyes with the entity's view, as the client does each frame. */
    public void setup(BlockGetter area, Entity entity, boolean detached, boolean thirdPersonFlipped, float partialTick) {
        this.entity = entity;
        this.detached = detached;
        this.partialTickTime = partialTick;
        eyeHeightOld = initialized ? eyeHeight : entity.getEyeHeight();
        eyeHeight = entity.getEyeHeight();
        this.initialized = true;
        setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        // Always at the eyes: detached and thirdPersonFlipped are ignored here, while the game
        // moves a detached camera back and turns a flipped one round.
        setPosition(entity.getPosition(partialTick).add(0.0, Mth.lerp(partialTick, eyeHeightOld, eyeHeight), 0.0));
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
    }

    protected void setRotation(float yRot, float xRot) {
        setRotation(yRot, xRot, 0.0F);
    }

    protected void setRotation(float yRot, float xRot, float roll) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F),
                -roll * ((float) Math.PI / 180F));
        forwards.set(0.0F, 0.0F, 1.0F).rotate(rotation);
        up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
        left.set(1.0F, 0.0F, 0.0F).rotate(rotation);
    }

    public Vec3 getPosition() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Vector3f getLookVector() {
        return forwards;
    }

    public Vector3f getUpVector() {
        return up;
    }

    public Vector3f getLeftVector() {
        return left;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isDetached() {
        return detached;
    }

    public float getPartialTickTime() {
        return partialTickTime;
    }

    public FogType getFluidInCamera() {
        // Always NONE in this stub; the game reports the fluid at the camera's position.
        return FogType.NONE;
    }
}
