package com.melmelix.westview;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Undead Vision: a flying undead that fights with melee strikes, fires a yellow beam at its target,
 * and periodically FAINTS — turning intangible and invulnerable for a while — before solidifying again.
 */
public class UndeadVisionEntity extends UndeadEntity {

    /** Mind-yellow beam colour. */
    public static final int MIND_YELLOW = 0xFFD62E;

    /**
     * Faint schedule in ticks: the first fade comes at tick 120, then each fade lasts 50 ticks and
     * the next one starts 280 to 379 ticks after the last began.
     */
    private int nextPhase = 120;  // tick of the next fade
    private int phaseUntil;       // tick the current fade ends
    /**
     * Beam schedule: the first beam is possible at tick 80, each lasts 35 ticks, and the next
     * comes 150 to 209 ticks later; both wait for line of sight.
     */
    private int nextBeam = 80;
    private int beamUntil;
    /**
     * Strike cooldown, counted down once per fight tick; a strike resets it to 16.
     */
    private int swing;

    public UndeadVisionEntity(EntityType<? extends UndeadVisionEntity> type, Level level) {
        super(type, level, BossEvent.BossBarColor.YELLOW);
    }

    public static AttributeSupplier.Builder attributes() {
        return undead(8.0D, 0.43D, 8.0D);
    }

    @Override protected boolean flies() { return true; }
    /**
     * While the beam is live it hangs back at 7 blocks and 3 blocks up, so it can fire from range
     * instead of closing in.
     */
    @Override protected double keepAway() { return beamUntil > tickCount ? 7.0D : 1.8D; }
    @Override protected double hoverHeight() { return beamUntil > tickCount ? 3.0D : 0.6D; }

    @Override
    protected void move(Player target) {
        super.move(target);
        // The floor clamp below applies only while faint, when noPhysics lets it drift through
        // terrain.
        if (!faint()) return;
        double floor = target.getY() + 0.6D;
        MoveControl mc = getMoveControl();
        // Lifts a downward move target to 0.6 above the player so a no-clip husk never aims into
        // the ground.
        if (mc.hasWanted() && mc.getWantedY() < floor)
            mc.setWantedPosition(mc.getWantedX(), floor, mc.getWantedZ(), mc.getSpeedModifier());
        // A fading husk has no collision, so keep it from sinking: nudge it up while it is embedded below the floor line.
        if (!openSpace() && getY() < floor - 0.1D) {
            setPos(getX(), getY() + 0.3D, getZ());
            // Zeroes vertical speed before adding the lift, so gravity or a dive cannot cancel the
            // nudge.
            setDeltaMovement(getDeltaMovement().multiply(1, 0, 1).add(0, 0.1D, 0));
        }
    }

    private boolean openSpace() {
        return level().noCollision(this, getBoundingBox());
    }

    /** Move the husk up to the nearest free space within 24 blocks above, so it never stays stuck inside a block. */
    private void popUp() {
        // Checks each whole block up to 24; if none is free it stays put and is tried again on a
        // later tick.
        for (int i = 1; i <= 24; i++) {
            if (level().noCollision(this, getBoundingBox().move(0, i, 0))) {
                // Moves by the same offset so the box lands exactly on the free space that was
                // tested.
                setPos(getX(), getY() + i, getZ());
                setDeltaMovement(Vec3.ZERO);
                return;
            }
        }
    }

    @Override
    protected void fight(Player target) {
        if (swing > 0) swing--;

        // --- FAINT: fade spectral at a long interval -------------------------------------------
        if (tickCount >= nextPhase && !faint()) {
            setFaint(true);
            // noPhysics has to be cleared together with faint, or the entity would stay solid-less
            // after materialising.
            noPhysics = true;   // no-clip while spectral
            phaseUntil = tickCount + 50;
            // The next fade is counted from its start, so the cooldown includes the 50-tick fade.
            nextPhase = tickCount + 280 + random.nextInt(100);
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_CHIME,
                              SoundSource.HOSTILE, 2.0F, 0.5F);
        }
        // Don't materialise while embedded in blocks.
        if (faint() && tickCount >= phaseUntil && !openSpace()) {
            // Still stuck well after the fade should have ended: jump up to the nearest open space.
            if (tickCount - phaseUntil > 40) popUp();
        } else if (faint() && tickCount >= phaseUntil) {
            // Only reached once the box is clear, so the re-enabled physics never leave it stuck
            // inside a block.
            setFaint(false);
            noPhysics = false;
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                              SoundSource.HOSTILE, 1.5F, 0.9F);
        }

        // --- BEAM ------------------------------------------------------------------------------
        if (tickCount >= nextBeam && hasLineOfSight(target)) {
            beamUntil = tickCount + 35;
            nextBeam = tickCount + 150 + random.nextInt(60);
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_ACTIVATE,
                              SoundSource.HOSTILE, 2.0F, 1.3F);
        }
        // Losing sight ends the beam at once, though beamUntil keeps the long range and height
        // active until it expires.
        if (beamUntil > tickCount && hasLineOfSight(target)) {
            beamOn(target, MIND_YELLOW, 0);
            beamBurn(target, 5, 2.5F);
            // Particles every 4 ticks, server side only, since sendParticles is on ServerLevel.
            if ((tickCount % 4) == 0 && level() instanceof ServerLevel sl)
                sl.sendParticles(ParticleTypes.END_ROD, target.getX(), target.getY() + 1.0, target.getZ(),
                                 2, 0.2D, 0.3D, 0.2D, 0.02D);
        } else {
            beamOff();
        }

        // --- STRIKE ----------------------------------------------------------------------------
        if (!faint() && swing <= 0 && distanceToSqr(target) < 3.5D * 3.5D) {
            swing(InteractionHand.MAIN_HAND);
            doHurtTarget(target);
            swing = 16;
        }
    }

    /** While faded it can't be hurt, except by damage that bypasses invulnerability. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Blocks all normal damage during the fade; only BYPASSES_INVULNERABILITY damage gets
        // through.
        if (faint() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        return super.hurt(source, amount);
    }
}
