package com.melmelix.bureau.loom;

import com.melmelix.bureau.Bureau;
import com.melmelix.bureau.BureauLayout;
import com.melmelix.bureau.interior.HqInterior;
import com.melmelix.bureau.interior.HqObservatory;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * The outer door of the Loom bay: a round leaf that opens when a player comes within
 * {@link #NEAR} blocks and shuts once everyone is {@link #FAR} away, sweeping one step per
 * tick over {@link #TICKS} steps. The leaf's shape comes from {@link HqObservatory#doorRadius};
 * closed blocks are restored from the bay's interior layout.
 */
@EventBusSubscriber(modid = "melmelix")
public final class LoomDoor {

    private LoomDoor() {}

    static final double NEAR = 16.0, FAR = 24.0; // open within NEAR, shut from FAR

    // Steps of a full sweep, one per tick.
    static final int TICKS = 36;
    /**
     * Reset on server stop so that a new run reads the door from the world again rather than
     * trusting stale state.
     */
    private static int open = -1, lastTarget = -1; // -1 = not yet read from the world this run

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) { open = -1; lastTarget = -1; }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !Bureau.isLevel(level)) return;
        long now = level.getGameTime();
        if (now % 20 == 0) carrier(level);
        door(level, now);
    }

    /** Speed V for players standing on the gangway, refreshed every second. */
    private static void carrier(ServerLevel level) {
        for (var p : level.players()) {
            if (LoomPlan.onGangway(p) && p.onGround()) {
                // Level 4 (Speed V) for 50 ticks, longer than the 20-tick refresh, so the effect
                // never lapses between refreshes.
                p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 50, 4, true, false, false));
            }
        }
    }

    /** Decide the target, sweep {@link #open} one tick toward it, and paint the leaf. */
    private static void door(ServerLevel level, long now) {
        double cx = 0.5, cy = 47.5, cz = BureauLayout.DOOR_Z + 0.5;
        BlockPos door = new BlockPos(0, 47, BureauLayout.DOOR_Z);
        if (!level.isLoaded(door)) return;

        // Target: open if anyone is near, or anyone is IN the mouth; hysteresis keeps it from flapping.
        double nearest = Double.MAX_VALUE;
        boolean inWay = false;
        for (var p : level.players()) {
            double d = Math.sqrt(p.distanceToSqr(cx, cy, cz));
            nearest = Math.min(nearest, d);
            // A box about 4 blocks deep and 14 wide around the mouth, from 7 below centre to 6
            // above.
            if (Math.abs(p.getZ() - cz) < 2.0 && Math.abs(p.getX() - cx) <= 7.0
                    && p.getY() > cy - 6.0 - 1.0 && p.getY() < cy + 6.0)
                inWay = true;
        }
        if (open < 0) { // first tick this run: take the state the world already has
            // Only a fully open mouth counts: both centre blocks must be air, otherwise the door
            // is treated as closed and repainted.
            boolean mouthOpen = level.getBlockState(door).isAir()
                    && level.getBlockState(door.east()).isAir();
            open = mouthOpen ? TICKS : 0;
            lastTarget = open;
            if (open == 0) plate(level, 0);
        }

        // Between 16 and 24 blocks the previous target holds, so a player at about 20 does not
        // make it flap.
        int target = nearest <= NEAR ? TICKS : nearest >= FAR ? 0 : lastTarget; // hysteresis
        if (target == 0 && inWay) target = TICKS; // never slam on someone in the mouth
        if (target != lastTarget) {
            lastTarget = target;
            if (target == TICKS && open < TICKS) // only when actually moving
                level.playSound(null, door, LoomPlan.DOOR_OPEN.get(), SoundSource.BLOCKS, 1.2f, 1.0f);
        }
        if (open == target) return;
        // Moves one step per tick, so a full open or shut takes 36 ticks and reverses midway if
        // the target changes.
        open += target > open ? 1 : -1;
        if (open == 0) level.playSound(null, door, LoomPlan.DOOR_SHUT.get(), SoundSource.BLOCKS, 1.2f, 1.0f);
        plate(level, open);
    }

    /** Cuts the leaf open to this step and restores the closed part of it from the bay's layout. */
    private static void plate(ServerLevel level, int step) {
        // The open radius grows linearly to 6.8 at full step; step 18 opens a radius of 3.4.
        double rOpen = 6.8 * (step / (double) TICKS);
        BureauLayout.Zone bay = HqObservatory.bayZone();
        int r = 6;
        var m = new BlockPos.MutableBlockPos();
        for (int y = 47 - r; y <= 47 + r; y++)
        for (int x = 0 - r; x <= 0 + r; x++) {
            if (!HqObservatory.isDoorBlock(x, y, BureauLayout.DOOR_Z)) continue;
            // Step 0 keeps every block, even at doorRadius 0, so a closed door has no hole.
            boolean air = step > 0 && HqObservatory.doorRadius(x, y) <= rOpen;
            m.set(x, y, BureauLayout.DOOR_Z);
            BlockState have = level.getBlockState(m);
            if (air) {
                if (!have.isAir()) level.setBlock(m, Blocks.AIR.defaultBlockState(), 3);
            } else {
                BlockState want = bay == null ? null
                        : HqInterior.at(bay, x, y, BureauLayout.DOOR_Z);
                // Blocks are only set where they differ, to avoid updates every tick; with no bay
                // layout the closed part is left as it is.
                if (want != null && have != want)
                    level.setBlock(m, want, 3); // restore the closed leaf
            }
        }
    }
}
