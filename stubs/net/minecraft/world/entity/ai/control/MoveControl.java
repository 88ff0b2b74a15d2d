// Stand-in for the host's MoveControl: only the members this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class MoveControl {
    public enum Operation {
        WAIT,
        MOVE_TO,
        STRAFE,
        JUMPING
    }

    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected float strafeForwards;
    protected float strafeRight;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public boolean hasWanted() {
        return operation == Operation.MOVE_TO;
    }

    public double getSpeedModifier() {
        return speedModifier;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        if (operation != Operation.JUMPING) operation = Operation.MOVE_TO;
    }

    public void strafe(float forwards, float right) {
        operation = Operation.STRAFE;
        strafeForwards = forwards;
        strafeRight = right;
        speedModifier = 0.25;
    }

    public double getWantedX() {
        return wantedX;
    }

    public double getWantedY() {
        return wantedY;
    }

    public double getWantedZ() {
        return wantedZ;
    }

    protected float speed() {
        return (float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
    }

    /** Turns the mob toward the wanted position and walks it there in a straight line, jumping up a one-block step. */
    public void tick() {
        if (operation == Operation.MOVE_TO) {
            operation = Operation.WAIT;
            double dx = wantedX - mob.getX(), dy = wantedY - mob.getY(), dz = wantedZ - mob.getZ();
            double d2 = dx * dx + dy * dy + dz * dz;
            if (d2 < 2.5E-7) {
                mob.setZza(0.0F);
                return;
            }
            float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
            mob.setYRot(rotlerp(mob.getYRot(), yaw, 90.0F));
            mob.setSpeed(speed());
            mob.setZza(1.0F);
            // Stopped on the ground by a one-block step with two free blocks above it: jump up onto it.
            float a = mob.getYRot() * (float) Math.PI / 180.0F;
            BlockPos ahead = BlockPos.containing(mob.getX() - Math.sin(a) * mob.getBbWidth(), mob.getY(), mob.getZ() + Math.cos(a) * mob.getBbWidth());
            Level level = mob.level();
            // The game's jump test differs: it jumps when the target is above step height and
            // close horizontally, or when the mob is below the top of a collision shape it stands
            // in, doors and fences excepted.
            if (mob.onGround() && mob.horizontalCollision && level.getBlockState(ahead).blocksMotion()
                    && !level.getBlockState(ahead.above()).blocksMotion() && !level.getBlockState(ahead.above(2)).blocksMotion()) {
                mob.setJumping(true);
                operation = Operation.JUMPING;
            }
        } else if (operation == Operation.JUMPING) {
            // Up over the step: on forward until down on the ground again.
            mob.setJumping(false);
            if (mob.onGround()) operation = Operation.WAIT;
        } else if (operation == Operation.STRAFE) {
            // There is no walkability check here; the game strafes straight forward when the block
            // at the strafe offset is not walkable.
            mob.setSpeed(speed());
            mob.setZza(strafeForwards);
            mob.setXxa(strafeRight);
            operation = Operation.WAIT;
        } else {
            mob.setZza(0.0F);
        }
    }

    protected float rotlerp(float from, float to, float max) {
        float d = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
        d = Math.max(-max, Math.min(max, d));
        float r = from + d;
        if (r < 0.0F) r += 360.0F;
        else if (r > 360.0F) r -= 360.0F;
        return r;
    }
}
