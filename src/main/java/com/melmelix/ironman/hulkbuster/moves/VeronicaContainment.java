package com.melmelix.ironman.hulkbuster.moves;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.hulkbuster.HulkbusterAction;
import com.melmelix.ironman.hulkbuster.HulkbusterSounds;
import com.melmelix.ironman.hulkbuster.containment.VeronicaContainmentEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Veronica ({@link HulkbusterAction#VERONICA_CALL}): one ability, two uses.
 * <p>
 * <b>Call:</b> with no unit out, the containment unit is deployed onto the
 * aimed target, or onto the ground where the player looks.
 * <p>
 * <b>Recall:</b> with a unit out, it is sent the recall signal.
 */
public final class VeronicaContainment extends HulkbusterMove {

    /**
     * Seconds to server ticks at 20 per second, rounded: 0.3 seconds gives 6 ticks.
     */
    private static int ticks(float s) {
        return Math.round(s * 20);
    }

    /** When the unit is deployed during the call. */
    private static final int MARK = ticks(0.6f);
    /** When the uplink flare goes up during the call. */
    private static final int UPLINK = ticks(0.3f);
    private static final int CALL_LEN = ticks(HulkbusterAction.VERONICA_CALL.seconds);
    /** When the recall signal is sent. */
    private static final int SIGNAL = ticks(0.3f);
    private static final int RECALL_LEN = ticks(HulkbusterAction.VERONICA_RECALL.seconds);

    public VeronicaContainment() {
        super(GemAbility.HB_CONTAIN);
    }

    @Override
    public int cooldown() {
        return 0;
    }

    @Override
    public int idleState(ServerPlayer player) {
        // 1 while the player has a unit out, so the idle state reflects recall mode.
        return VeronicaContainmentEntity.active(player) != null ? 1 : 0;
    }

    @Override
    public Run start(ServerPlayer player) {
        VeronicaContainmentEntity mine = VeronicaContainmentEntity.active(player);
        if (mine != null) {
            // A unit already recalling cannot be recalled again, so the use is refused and no run
            // starts.
            if (mine.recalling()) {
                refuse(player, "veronica_busy");
                return null;
            }
            return new Recall(this, player, mine);
        }

        double range = HulkbusterMovesConfig.range(HulkbusterMovesConfig.VERONICA_RANGE);
        // Only when no entity is aimed at does the call fall back to ground, and with neither it
        // is refused before any animation plays.
        LivingEntity target = HulkbusterHits.acquire(player, range, 25);
        Vec3 spot = null;
        if (target == null) {
            spot = aimedGround(player, range);
            if (spot == null) {
                refuse(player, "veronica_no_mark");
                return null;
            }
        }

        Call run = new Call(this, player);
        run.target = target;
        run.spot = spot;
        return run;
    }

    /**
     * Ground below the block the player looks at within {@code range}, or null
     * if nothing is hit or no ground is found.
     */
    static Vec3 aimedGround(ServerPlayer player, double range) {
        Vec3 eye = player.getEyePosition();
        BlockHitResult clip = player.level().clip(new ClipContext(eye,
            eye.add(player.getLookAngle().scale(range)), ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, player));
        if (clip.getType() == HitResult.Type.MISS) return null;
        // Starts 0.3 blocks back toward the player and 0.6 up from the hit, so the downward search
        // begins in open air.
        Vec3 start = clip.getLocation().add(player.getLookAngle().scale(-0.3)).add(0, 0.6, 0);
        Vec3 floor = HulkbusterHits.ground(player.serverLevel(), start, 6);
        // The ground search seems to return its own start unchanged when it finds nothing; this
        // reference comparison treats that as no ground.
        return floor == start ? null : floor;
    }

    /** Calls the unit down onto the target or the chosen spot. */
    private static final class Call extends Run {

        Vec3 spot;

        Call(HulkbusterMove move, ServerPlayer player) {
            super(move, player);
        }

        @Override
        protected boolean tick() {
            if (age == 0) {
                play(HulkbusterAction.VERONICA_CALL, 1);
                HulkbusterMoveFx.sound(level(), p.position(),
                    HulkbusterSounds.Cue.MECH_SHIFT, 0.6f);
            }
            root();
            track(8);

            if (age == UPLINK) {
                Vec3 palm = at(0.3, 6.2, 1.1);
                HulkbusterMoveFx.fx(level(), 30, palm, HulkbusterMoveFx.BLUE, 0.8f);
                HulkbusterMoveFx.fx(level(), 31, palm, palm.add(0, 40, 0), 0.35f);
                HulkbusterMoveFx.sound(level(), palm, HulkbusterSounds.Cue.LOCK, 0.8f);
            }
            if (age == MARK) deploy();
            return age < CALL_LEN;
        }

        private void deploy() {
            // A unit may have appeared between start and this tick; only one is deployed per
            // player.
            if (VeronicaContainmentEntity.active(p) != null) return;
            // Four extra blocks of slack so a target that moved a little during the call is still
            // accepted.
            double range = HulkbusterMovesConfig.range(HulkbusterMovesConfig.VERONICA_RANGE) + 4;
            Vec3 at;
            double width = 0.6, height = 1.8;
            if (target != null && targetValid(range)) {
                // Drop onto the ground below the target; fall back to its own
                // position when no ground is found.
                Vec3 ground = target.position().add(0, 0.5, 0);
                at = HulkbusterHits.ground(level(), ground, 24);
                // Reference comparison: an unchanged start means no ground was found, so the unit
                // goes to the target's feet.
                if (at == ground) at = target.position();
                width = target.getBbWidth();
                height = target.getBbHeight();
            } else if (spot != null) {
                at = spot;
            } else {
                say("veronica_lost");
                cooldown = 0;     // nothing was deployed
                return;
            }
            VeronicaContainmentEntity.deploy(p, at,
                target != null && target.isAlive() ? target : null, width, height);
            HulkbusterMoveFx.sound(level(), p.position(),
                HulkbusterSounds.Cue.MECH_RELEASE, 0.5f);
        }
    }

    private static final class Recall extends Run {

        final VeronicaContainmentEntity unit;

        Recall(HulkbusterMove move, ServerPlayer player, VeronicaContainmentEntity unit) {
            super(move, player);
            this.unit = unit;
        }

        @Override
        protected boolean tick() {
            if (age == 0) play(HulkbusterAction.VERONICA_RECALL, 1);
            if (age == SIGNAL) {
                HulkbusterMoveFx.sound(level(), p.position(),
                    HulkbusterSounds.Cue.LOCK, 0.6f);
                // The unit may have been removed during the animation; the signal is sent only to
                // a live one.
                if (!unit.isRemoved()) unit.recall();
            }
            return age < RECALL_LEN;
        }

        @Override
        protected boolean recovering() {
            // Recovery starts once the signal has gone out.
            return age > SIGNAL;
        }
    }
}
