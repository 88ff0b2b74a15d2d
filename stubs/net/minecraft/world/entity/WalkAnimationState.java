// Stand-in for the host's WalkAnimationState: only the members this mod calls.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void update(float target, float factor) {
        speedOld = speed;
        speed += (target - speed) * factor;
        position += speed;
    }

    public float speed() {
        return speed;
    }

    public float speed(float partial) {
        return speedOld + (speed - speedOld) * partial;
    }

    public float position() {
        return position;
    }

    public float position(float partial) {
        return position - speed * (1.0F - partial);
    }

    public boolean isMoving() {
        return speed > 1.0E-5F;
    }
}
