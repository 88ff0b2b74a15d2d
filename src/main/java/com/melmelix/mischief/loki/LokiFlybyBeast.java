package com.melmelix.mischief.loki;

import com.melmelix.mischief.chitauri.LeviathanEntity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * <u>Leviathan in flight.</u><br>
 * A Leviathan that flies a fixed curve, on the client only.
 *
 * <p>
 * <u>Placement.</u>
 * Position and orientation follow from its age and the curve alone,
 * not from entity physics. On the server, or once the pass is over,
 * it discards itself.
 */
public class LokiFlybyBeast extends LeviathanEntity {

    private Vec3 startPoint = Vec3.ZERO, controlPoint = Vec3.ZERO, endPoint = Vec3.ZERO;
    /**
     * length is never below 1, which guards the division in place; age counts the ticks flown so
     * far.
     */
    private int length = 1, age;
    /** Whether it has ticked since the last {@link #catchUp()}. */
    private boolean ticked;

    public LokiFlybyBeast(EntityType<? extends LeviathanEntity> type, Level level) {
        super(type, level);
    }

    /** Hand it the curve and start flying.
     */
    public LokiFlybyBeast fly(Vec3 startPoint, Vec3 controlPoint, Vec3 endPoint, int length) {
        this.startPoint = startPoint;
        this.controlPoint = controlPoint;
        this.endPoint = endPoint;
        this.length = Math.max(1, length);
        // Setting the old position as well keeps the first frame from interpolating in from the
        // origin.
        place(0);
        setOldPosAndRot();
        return this;
    }

    /** Set position and orientation for the given tick along the curve. */
    private void place(int clock) {
        var there = LokiNetwork.Flyby.at(startPoint, controlPoint, endPoint,
                Mth.clamp(clock / (double) length, 0.0, 1.0));
        var beyond = LokiNetwork.Flyby.at(startPoint, controlPoint, endPoint,
                Mth.clamp((clock + 1) / (double) length, 0.0, 1.0));
        var motion = beyond.subtract(there);
        // Past the clamped end there is no tangent; fall back to the
        // overall direction of the pass.
        if (motion.lengthSqr() < 1.0E-6) motion = endPoint.subtract(startPoint);
        motion = motion.normalize();
        // Drawn two blocks below the curve point.
        setPos(there.x, there.y - 2.0, there.z);
        // Yaw is taken from the horizontal motion, pitch from its vertical part; the clamp keeps
        // asin in its domain.
        setYRot((float) (Mth.atan2(-motion.x, motion.z) * Mth.RAD_TO_DEG));
        setXRot((float) (-Math.asin(Mth.clamp(motion.y, -1, 1)) * Mth.RAD_TO_DEG));
        yHeadRot = getYRot();
        yBodyRot = getYRot();
    }

    @Override
    public void tick() {
        ticked = true;
        // Runs ticks 1 through length, ending on the curve's end; the next tick, or any server
        // tick, discards it.
        if (level().isClientSide && ++age <= length) {
            place(age);
            super.tick();
            return;
        }
        // On the server, or once the pass is over, it goes away.
        discard();
    }

    /**
     * <u>Catch up.</u> Runs a tick if none has run since the last call,
     * so the pass keeps pace.
     */
    public void catchUp() {
        // The flag is reset whenever a normal tick has run, so only a skipped tick gets made up,
        // and never twice.
        if (isRemoved() || ticked) { ticked = false; return; }
        setOldPosAndRot();
        tickCount++;
        tick();
        ticked = false;
    }


    @Override
    public boolean isPickable() {
        return false;
    }
    // Not solid.
    @Override
    public boolean solid() {
        return false;
    }
    // Never saved with the world.
    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
