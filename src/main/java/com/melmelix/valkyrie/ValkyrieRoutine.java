package com.melmelix.valkyrie;

import com.melmelix.npc.Summoned;
import com.melmelix.world.asgard.gen.AeriePieces;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.phys.Vec3;

/**
 * The Valkyrie's daily routine in the aerie.
 *
 * During the day she picks a task - dummy drill, target practice, sparring, armory, grooming,
 * watch or (captain only) the chamber - walks to its spot and performs it for a while. At night
 * she goes to her bed and sleeps. The goal yields while she is a ferry, a passenger, has a
 * target or is summoned.
 */
final class ValkyrieRoutine extends Goal {
    private final ValkyrieEntity v;
    private Task task;
    private Vec3 spot;
    private float facing;
    private Vec3 aim;
    private int left;
    private int beat;
    private boolean bedless;

    enum Task { DUMMY, TARGETS, SPAR, ARMORY, GROOM, WATCH, CHAMBER, SLEEP }

    ValkyrieRoutine(ValkyrieEntity v) {
        this.v = v;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public boolean canUse() {
        // Any one of these conditions makes the goal yield, and canContinueToUse repeats the same
        // test so it drops out mid-task as soon as one holds.
        return !v.isFerry() && !v.isPassenger() && v.getTarget() == null && !Summoned.is(v);
    }

    @Override
    public boolean canContinueToUse() { return canUse(); }

    @Override
    public void start() { pick(); }

    @Override
    public void stop() {
        // Stopping must wake her, otherwise an interrupted night routine would leave her lying in
        // bed.
        if (v.isSleeping()) v.stopSleeping();
        v.setAction(0);
        task = null;
    }

    private static boolean night(ValkyrieEntity v) {
        // Day time can exceed 24000, so it is reduced to a day phase; night runs from 13000 up to
        // but not including 23200.
        long t = v.level().getDayTime() % 24000L;
        return t >= 13000L && t < 23200L;
    }

    private void pick() {
        v.setAction(0);
        aim = null;
        beat = 0;
        bedless = false;
        // Each task lasts 500 to 1399 ticks before a new one is picked.
        left = 500 + v.getRandom().nextInt(900);
        int slot = v.slot();
        if (night(v)) {
            // Sleep overrides every daytime task: at nightfall the aerie rests
            task = Task.SLEEP;
            BlockPos bed = v.bed();
            // The sleep spot is 2.5 blocks toward negative z from the bed block so she paths
            // beside it before start sleeping.
            spot = new Vec3(bed.getX() + 0.5, bed.getY(), bed.getZ() - 2.5);
            facing = 0;
            return;
        }
        Task[] choices = v.isCaptain()
                ? new Task[]{Task.WATCH, Task.CHAMBER, Task.SPAR, Task.GROOM, Task.ARMORY, Task.TARGETS}
                : new Task[]{Task.DUMMY, Task.TARGETS, Task.SPAR, Task.ARMORY, Task.GROOM, Task.WATCH,
                        Task.DUMMY}; // dummy drill weighted double
        task = choices[v.getRandom().nextInt(choices.length)];
        switch (task) {
            case DUMMY -> {
                // one of four dummies, chosen by slot
                int u = -10 + 4 * Math.floorMod(slot, 4);
                spot = ValkyrieEntity.at(u, 11);
                facing = 0;
            }
            case TARGETS -> {
                // one of four lanes, chosen by slot
                int u = -12 + 4 * Math.floorMod(slot + 1, 4);
                spot = ValkyrieEntity.at(u, -6);
                facing = 180;
                aim = new Vec3(AeriePieces.x(u), 116.5,
                        AeriePieces.z(-13) + 0.45);
            }
            case SPAR -> {
                boolean east = slot % 2 == 0; // even slots face east, odd slots west
                // Slots 0 and 1 stand at z = -3, slots 2 and 3 at -1, and so on, so each pair
                // faces each other across x.
                spot = ValkyrieEntity.at(east ? -2 : -6, -3 + 2 * ((slot / 2) % 4));
                facing = east ? 90 : -90;
            }
            case ARMORY -> {
                int[][] spots = {{-20, -12}, {-22, -12}, {-24, -12}, {-25, 12}, {-28, 12}, {-31, 12}};
                int[] s = spots[v.getRandom().nextInt(spots.length)];
                spot = ValkyrieEntity.at(s[0], s[1]);
                // Spots on the negative-z side face 180, the others face 0.
                facing = s[1] < 0 ? 180 : 0;
            }
            case GROOM -> {
                int[] st = AeriePieces.STALLS[Math.floorMod(slot, AeriePieces.STALLS.length)];
                spot = ValkyrieEntity.at(st[0] + 1, st[1] + 2);
                facing = 180;
            }
            case CHAMBER -> {
                spot = ValkyrieEntity.at(28, 27);
                facing = 0;
            }
            default -> {
                // the captain always takes the post at (31, 0)
                int[][] spots = {{33, -5}, {33, 5}, {14, -12}, {14, 12}, {-12, -9}};
                int[] s = v.isCaptain() ? new int[]{31, 0} : spots[v.getRandom().nextInt(spots.length)];
                spot = ValkyrieEntity.at(s[0], s[1]);
                // Posts beyond x = 30 face west; the others get a random quarter turn.
                facing = (s[0] > 30) ? -90 : v.getRandom().nextInt(4) * 90;
            }
        }
    }

    @Override
    public void tick() {
        if (task == null) pick();
        boolean sleeping = v.isSleeping();
        // The day and night checks run before the sleeping early-return, so a sleeper still wakes
        // at dawn.
        if (task == Task.SLEEP && !night(v)) { // dawn: get up
            if (sleeping) v.stopSleeping();
            pick();
            return;
        }
        if (task != Task.SLEEP && !bedless && night(v)) { // night fell during a day task: go to bed
            pick();
            return;
        }
        if (sleeping) return;
        // The task timer only counts down while awake.
        if (--left <= 0) { pick(); return; }
        double d = v.position().distanceToSqr(spot);
        // 1.2 is a squared distance, about 1.1 blocks.
        if (d > 1.2) {
            v.setAction(0);
            // Re-issuing the path every 40 ticks recovers from a navigation that stalls without
            // finishing.
            if (v.getNavigation().isDone() || v.tickCount % 40 == 0) {
                // faster over long distances
                v.getNavigation().moveTo(spot.x, spot.y, spot.z, d > 400 ? 1.0 : 0.8);
            }
            return;
        }
        v.getNavigation().stop();
        v.setYRot(facing);
        v.yBodyRot = facing;
        beat++;
        switch (task) {
            case DUMMY, SPAR -> {
                lookAhead(2.0);
                v.setAction(0);
                if (beat % (task == Task.SPAR ? 14 : 18) == 0) {
                    v.swing(v.isCaptain() ? InteractionHand.MAIN_HAND : InteractionHand.MAIN_HAND);
                }
            }
            case TARGETS -> {
                if (aim != null) {
                    v.getLookControl().setLookAt(aim.x, aim.y, aim.z);
                    // In each 90-beat cycle she raises the spear at beat 60 and throws at beat 72;
                    // with no spear she only keeps aiming.
                    if (beat % 90 == 60 && v.hasSpear()) v.setAction(1);
                    if (beat % 90 == 72 && v.hasSpear()) {
                        v.throwSpear(aim, true);
                        v.setAction(0);
                    }
                }
            }
            case ARMORY, GROOM -> {
                lookAhead(1.0);
                v.getLookControl().setLookAt(v.getX() - Math.sin(Math.toRadians(facing)),
                        v.getEyeY() - 0.8, v.getZ() + Math.cos(Math.toRadians(facing)));
                if (beat % 30 == 0 && v.getRandom().nextBoolean()) v.swing(InteractionHand.MAIN_HAND);
            }
            case SLEEP -> {
                // sleep only if the bed is still there
                if (v.level().getBlockState(v.bed()).getBlock() instanceof BedBlock) {
                    v.startSleeping(v.bed());
                } else { task = Task.WATCH; bedless = true; } // no bed: stand watch instead
            }
            default -> {
                v.setAction(2);
                if (beat % 80 == 0) lookAhead(8.0);
            }
        }
    }

    private void lookAhead(double dist) {
        double r = Math.toRadians(facing);
        // Facing 0 looks toward positive z and 90 toward negative x, matching the entity yaw
        // convention.
        v.getLookControl().setLookAt(v.getX() - Math.sin(r) * dist, v.getEyeY(),
                v.getZ() + Math.cos(r) * dist);
    }
}
