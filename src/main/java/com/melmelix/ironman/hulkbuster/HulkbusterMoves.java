/*
 * Keeps per-player Hulkbuster move state on the server as static maps, plus shared tuning
 * constants. tick runs each subsystem in a fixed order, periodically releases held passengers, and
 * advances thrown-entity tracking every other tick; clear resets the subsystems and releases
 * holds. action records each move's start tick and ordinal in STATE and sends it to the client,
 * and idle reads that record to decide whether a new move may begin. aimed picks the nearest
 * living entity along the player's view, using slightly enlarged hit boxes.
 */
package com.melmelix.ironman.hulkbuster;

import com.melmelix.ironman.hulkbuster.moves.HbGrapple;
import com.melmelix.ironman.hulkbuster.moves.HbGuard;
import com.melmelix.ironman.hulkbuster.moves.HulkbusterCombat;
import com.melmelix.power.ModDamage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side Hulkbuster move state: action tracking mirrored to clients, held and thrown entity handling, and the
 * shared aim helper.
 */
public final class HulkbusterMoves {
    private HulkbusterMoves() {}

    public static final double PUNCH_REACH = 3.2;
    // Fist, palm and reactor offsets relative to the wearer.
    static final double PUNCH_FIST_FWD = 1.75, PUNCH_FIST_UP = 3.5, PUNCH_FIST_SIDE = 1.4;
    static final double HAMMER_FIST_FWD = 1.65, HAMMER_FIST_UP = 3.45, HAMMER_FIST_SIDE = 1.45;
    static final double PALM_FWD = 1.55, PALM_UP = 3.45, PALM_SIDE = 1.5;
    static final double REACTOR_UP = 3.49, REACTOR_FWD = 0.5;

    /**
     * Damage values are in health points, ranges and radii in blocks, and tick counts at 20 per
     * second.
     */
    public static final float PUNCH_DAMAGE = 100f;
    public static final int HAMMER_EVERY = 3, HAMMER_MAX = 60;
    public static final float HAMMER_DAMAGE = 20f;
    public static final double SLAM_RADIUS = 8;
    public static final float SLAM_BASE = 30f, SLAM_DAMAGE = 150f;
    public static final double REPULSOR_RANGE = 32;
    public static final float REPULSOR_DAMAGE = 45f;
    public static final int BEAM_FULL = 40, BEAM_MIN = 8;
    public static final double BEAM_RANGE = 48;
    public static final float BEAM_DAMAGE_MIN = 60f, BEAM_DAMAGE_MAX = 250f;
    public static final double DASH_SPEED = 2.3, DASH_LIFT = 0.55;
    public static final double LAND_RADIUS = 3.5;
    public static final float LAND_DAMAGE = 60f;
    public static final int CONTAIN_TICKS = 100;
    public static final float CONTAIN_DAMAGE = 15f;
    public static final float GRAB_CRUSH_DAMAGE = 60f, GRAB_SLAM_DAMAGE = 90f;
    public static final float GRAB_SHOCK_BASE = 20f, GRAB_SHOCK_DAMAGE = 60f;
    public static final double THROW_SPEED = 2.6;

    /**
     * Maps a player UUID to {start tick of last action, action ordinal}. action creates entries
     * and only clear removes them.
     */
    private static final Map<UUID,int[]> STATE=new HashMap<>();
    /** Resets all Hulkbuster move state for the player. */
    static void clear(ServerPlayer p){HulkbusterCombat.cancel(p);HbGrapple.clear(p);HbGuard.clear(p);HbControls.clear(p);HbOverdrive.clear(p);HbRepulsors.clear(p);HbAim.clear(p);STATE.remove(p.getUUID());dropOldHolds(p);}
    /** Dismounts any held entity and sets it down in front of the player. */
    public static void dropOldHolds(ServerPlayer p){var rider=held(p);if(rider!=null){rider.stopRiding();var drop=p.position().add(forward(p).scale(p.getBbWidth()*0.5+rider.getBbWidth()*0.5+0.5));rider.teleportTo(drop.x,drop.y,drop.z);rider.setDeltaMovement(Vec3.ZERO);rider.hurtMarked=true;}}
    /**
     * Idle when combat is not busy and either nothing is recorded, the last action began more than
     * 12 ticks ago, or it was CLAMP_HOLD, which never blocks. An action at tick 100 frees the
     * player at tick 113.
     */
    static boolean idle(ServerPlayer p){var s=STATE.get(p.getUUID());return !HulkbusterCombat.busy(p)&&(s==null||p.tickCount-s[0]>12||s[1]==HulkbusterAction.CLAMP_HOLD.ordinal());}
    static boolean carrying(ServerPlayer p){return held(p)!=null;}

    public static void action(ServerPlayer p, HulkbusterAction a, float strength){
        // Both calls resolve to the same array; the tick is the player's own tickCount, so it is
        // only compared against that player.
        STATE.computeIfAbsent(p.getUUID(),k->new int[2])[0]=p.tickCount;STATE.computeIfAbsent(p.getUUID(),k->new int[2])[1]=a.ordinal();
        HulkbusterNet.sendAction(p,a,strength);
    }
    /** Last action as {@code [startTick,ordinal]}. */
    public static int[] lastAction(ServerPlayer p){return STATE.get(p.getUUID());}

    public static float charge(ServerPlayer p){return 0;}
    /**
     * The beam flag selects the BEAM damage type, otherwise PUNCH; the player is both direct and
     * causing entity.
     */
    private static DamageSource source(ServerPlayer p, boolean beam){return ModDamage.source(p.level(),beam?HulkbusterRegistry.BEAM:HulkbusterRegistry.PUNCH,p,p);}
    /**
     * Flattened look direction; looking straight up or down falls back to +Z.
     */
    private static Vec3 forward(ServerPlayer p){Vec3 l=p.getLookAngle();Vec3 flat=new Vec3(l.x,0,l.z);return flat.lengthSqr()<1.0E-6?new Vec3(0,0,1):flat.normalize();}
    /**
     * Returns the first living passenger, ignoring non-living ones.
     */
    static Entity held(ServerPlayer p){for(var e:p.getPassengers())if(e instanceof LivingEntity)return e;return null;}
    /**
     * Returns the nearest living entity along the player's line of sight within range, stopped by blocks. Entity boxes
     * are slightly inflated; an entity whose box contains the eye is returned at once.
     */
    public static LivingEntity aimed(ServerPlayer p,double range){Vec3 eye=p.getEyePosition(),look=p.getLookAngle(),end=eye.add(look.scale(range));var blocked=p.level().clip(new ClipContext(eye,end,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p));if(blocked.getType()!=HitResult.Type.MISS)end=blocked.getLocation();double best=Double.MAX_VALUE;LivingEntity pick=null;
        // Candidates come from the player's box swept along the look and grown by 1.5, excluding
        // the player's own passengers. Hit boxes grow by 0.35 × max(1, width), so width 0.6 adds
        // 0.35 and width 3 adds 1.05. The ray stops at blocks, and the nearest entry point wins.
        for(var e:p.level().getEntities(p,p.getBoundingBox().expandTowards(look.scale(range)).inflate(1.5),c->c instanceof LivingEntity&&c.isAlive()&&!c.isSpectator()&&c!=p&&c.getVehicle()!=p)){var b=e.getBoundingBox().inflate(0.35*Math.max(1,e.getBbWidth()));var hit=b.clip(eye,end);if(hit.isPresent()){double d=eye.distanceToSqr(hit.get());if(d<best){best=d;pick=(LivingEntity)e;}}else if(b.contains(eye))return (LivingEntity)e;}
        return pick;}

    /**
     * Subsystems tick in this order every tick.
     */
    static void tick(ServerPlayer p){
        HbControls.tick(p); HulkbusterCombat.tick(p); HbGrapple.tick(p); HbGuard.tick(p); HbOverdrive.tick(p); HbRepulsors.tick(p); HbAim.tick(p);
        // Periodically release any entity still held.
        if(held(p)!=null&&p.tickCount%20==0)dropOldHolds(p);
        // Thrown tracking runs every other tick, which is why ages step by 2.
        if(p.tickCount%2==0)tickThrown();
    }

    /**
     * Keyed by entity object, with a one-element array holding age in ticks that is updated in
     * place.
     */
    private static final Map<Entity,int[]> THROWN=new HashMap<>();
    /**
     * Follows thrown entities; once one lands or hits a wall it and the living entities around it take impact damage,
     * with a sound and particle cue. Entries expire after a fixed time.
     */
    private static void tickThrown(){
        // Entries expire after 120 ticks or once the entity is dead, removed or outside a server
        // level.
        var it=THROWN.entrySet().iterator();while(it.hasNext()){var entry=it.next();var e=entry.getKey();var state=entry.getValue();state[0]+=2;
            if(e==null||!e.isAlive()||e.isRemoved()||!(e.level() instanceof ServerLevel sl)||state[0]>120){it.remove();continue;}
            // The first 4 ticks are skipped so leaving the ground isn't taken as landing; landing
            // means ground, a horizontal collision or water.
            if(state[0]<4||!(e.onGround()||e.horizontalCollision||e.isInWater()))continue;
            // The thrown entity takes 40 wall damage; living entities within 2 blocks take 30,
            // except players piloting a Hulkbuster. The thrown entity itself is excluded from the
            // search.
            it.remove();if(e instanceof LivingEntity l)l.hurt(l.damageSources().flyIntoWall(),40f);
            var at=e.position();for(var other:sl.getEntities(e,e.getBoundingBox().inflate(2),o->o instanceof LivingEntity l&&l.isAlive()&&!(o instanceof ServerPlayer sp&&HulkbusterPilot.piloting(sp))))other.hurt(other.damageSources().flyIntoWall(),30f);
            sl.playSound(null,at.x,at.y,at.z,SoundEvents.GENERIC_EXPLODE.value(),SoundSource.PLAYERS,0.6f,1.1f);
            sl.sendParticles(ParticleTypes.CLOUD,at.x,at.y+0.3,at.z,12,0.8,0.2,0.8,0.05);}
    }
}
