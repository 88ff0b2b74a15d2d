/*
 * A FrostHoundEntity variant for the trial that spawns with 1500 base max health and is not
 * removed in Peaceful. On the server, every 10 ticks it picks the nearest living non-creative,
 * non-spectator player and passes that player to hunt. When it dies on the server it reports its
 * death to TrialOfTheRelic.foeDown.
 */
package com.melmelix.asgard.trial;

import com.melmelix.pointbreak.jotun.FrostHoundEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class TrialFrostHoundEntity extends FrostHoundEntity {
    public TrialFrostHoundEntity(EntityType<? extends TrialFrostHoundEntity> type, Level level) {super(type, level);}

    public static final double HEALTH = 1500.0;

    /**
     * Only builds and places the entity, so the caller must still add it to the level.
     */
    public static TrialFrostHoundEntity create(Level level, Vec3 at, float yaw) {
        TrialFrostHoundEntity e = new TrialFrostHoundEntity(TrialRegistry.FROST_HOUND.get(), level);
        e.moveTo(at.x, at.y, at.z, yaw, 0.0F);
        e.setYHeadRot(yaw);
        e.setYBodyRot(yaw);
        AttributeInstance hp = e.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) hp.setBaseValue(HEALTH);
        // Health is refilled after the base is raised so the hound starts at the full 1500 rather
        // than at the type's default.
        e.setHealth(e.getMaxHealth());
        return e;
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {return false;}

    @Override
    protected float healthFloor() {return 0.0F;}

    @Override
    public void tick() {
        super.tick();
        // Targeting runs only on the server and only on every 10th tick.
        if (level().isClientSide || tickCount % 10 != 0) return;
        Player best = null;
        // The squared radius of 96 blocks (9216) is compared with distanceToSqr, so no square root
        // is taken and players at exactly 96 blocks are excluded.
        double bd = 96.0 * 96.0;
        for (Player p : level().players()) {
            if (p.isCreative() || p.isSpectator() || !p.isAlive()) continue;
            double d = p.distanceToSqr(this);
            if (d < bd) { bd = d; best = p; }
        }
        // best stays null when no qualifying player is in range, and it is passed to hunt as it
        // is.
        hunt(best);
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (level() instanceof ServerLevel) {
            TrialOfTheRelic.foeDown(this);
        }
    }
}
