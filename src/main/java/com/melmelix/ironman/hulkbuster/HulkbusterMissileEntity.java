/*
 * Simulates a homing missile on the server, while clients use only the synced ignition tick to
 * draw the trail. launch seeds the owner, optional target id, aim point, ignition tick, bow factor
 * and damage. Each server tick refreshes the aim point from a live target, then either coasts with
 * drag before ignition or accelerates and turns toward the aim point after it. It then sweeps the
 * step segment against blocks and entities. Each way a flight ends (entity hit, target box
 * crossed, block hit, lifetime out, or reaching the aim point) goes through burst, which applies
 * damage and effects and then discards the missile.
 */
package com.melmelix.ironman.hulkbuster;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.ironman.hulkbuster.moves.HbMoveSet;
import com.melmelix.ironman.hulkbuster.moves.HbMoveCues;
import com.melmelix.ironman.hulkbuster.moves.HulkbusterHits;
import com.melmelix.ironman.hulkbuster.moves.HulkbusterMovesConfig;
import com.melmelix.power.ModDamage;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Short-range homing missile.
 *
 * <p>Launch gives the missile the player's aimed entity and a lock point. Flight traces between ticks so it cannot
 * tunnel through blocks/targets; after a short ignition delay it steers toward the lock, falling back to the last-known
 * point if the victim dies or is lost. Impact damages the struck entity and splashes nearby ones.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public class HulkbusterMissileEntity extends Entity {

    /**
     * Damage type key used by source() for both direct and splash hits.
     */
    public static final ResourceKey<DamageType> DAMAGE=
            ResourceKey.create(Registries.DAMAGE_TYPE,MelmeLixMod.id("hulkbuster_missile"));
    /**
     * Speed cap in blocks per tick. Each lit tick sets speed to max(0.35, current) + ACCEL, so
     * from rest it goes 0.49, 0.63, 0.77 and so on, reaching the cap on the eighth lit tick.
     */
    public static final double TOP_SPEED=1.45;
    public static final double ACCEL=0.14;
    /**
     * Once tickCount passes this, the next step bursts at the end of its segment instead of
     * moving.
     */
    public static final int LIFE=90;
    /**
     * Ignition tick, synced so clients know when to start the trail; it defaults to 4 and launch
     * overwrites it.
     */
    private static final EntityDataAccessor<Integer> IGNITE=
            SynchedEntityData.defineId(HulkbusterMissileEntity.class,EntityDataSerializers.INT);
    /**
     * Assigned during registration; launch needs it set first.
     */
    public static EntityType<HulkbusterMissileEntity> TYPE;
    private UUID owner;
    /**
     * -1 means no tracked target; an id is only looked up in the missile's own level.
     */
    private int targetId=-1;
    private Vec3 aimAt;
    private float damage;
    private float splash;
    private double splashRadius=2.2;
    /**
     * Signed curve strength: the sign picks the sideways direction of the arc, while the lift uses
     * the absolute value.
     */
    private double bow;

    public HulkbusterMissileEntity(EntityType<? extends HulkbusterMissileEntity> type, Level level) {
        // Physics and gravity are off because tick moves the entity itself with setPos after its
        // own collision sweep.
        super(type,level);noPhysics=true;setNoGravity(true);
    }

    @SubscribeEvent public static void register(RegisterEvent e){
        e.register(Registries.ENTITY_TYPE,h->{
            // Small 0.3 box with an update interval of 1 so tracking clients get every tick;
            // noSummon keeps it out of summon commands.
            TYPE=EntityType.Builder.of(HulkbusterMissileEntity::new,MobCategory.MISC).sized(0.3f,0.3f)
                    .clientTrackingRange(8).updateInterval(1).fireImmune().noSummon()
                    .build("hulkbuster_missile");
            h.register(MelmeLixMod.id("hulkbuster_missile"),TYPE);
        });
    }

    /**
     * With a target, the aimAt argument is ignored and the target's box centre is used. Facing the
     * eject vector here gives the first frame the right heading.
     */
    public static HulkbusterMissileEntity launch(ServerLevel level,ServerPlayer owner,Vec3 at,Vec3 eject,
            LivingEntity target,Vec3 aimAt,int ignite,double bow,float damage,float splash){
        var m=new HulkbusterMissileEntity(TYPE,level);
        m.moveTo(at.x,at.y,at.z,0,0);m.setDeltaMovement(eject);m.face(eject);
        m.owner=owner.getUUID();m.targetId=target==null?-1:target.getId();
        m.aimAt=target==null?aimAt:target.getBoundingBox().getCenter();m.bow=bow;
        m.damage=damage;m.splash=splash;m.entityData.set(IGNITE,ignite);
        level.addFreshEntity(m);return m;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b){b.define(IGNITE,4);}
    /**
     * Lit only strictly after the ignition tick. For example, with ignite 4, at tickCount 6 lit()
     * is true and burnTicks() is 2.
     */
    public boolean lit(){return tickCount>entityData.get(IGNITE);}
    public int burnTicks(){return Math.max(0,tickCount-entityData.get(IGNITE));}

    /**
     * Converts a direction to yaw and pitch in degrees. Near-zero vectors leave the rotation as it
     * was, and copying into the old rotation avoids an interpolation swing.
     */
    private void face(Vec3 v){
        if(v.lengthSqr()<1.0E-8)return;
        double h=v.horizontalDistance();
        setYRot((float)(Mth.atan2(-v.x,v.z)*57.2957763671875));
        setXRot((float)(-Mth.atan2(v.y,h)*57.2957763671875));
        yRotO=getYRot();xRotO=getXRot();
    }

    @Override public void tick(){
        // The previous rotation is stored first so rendering interpolates from last tick's
        // heading.
        xRotO=getXRot();yRotO=getYRot();
        super.tick();
        // Clients only draw the trail; position reaches them through entity tracking.
        if(level().isClientSide){trail();return;}
        var level=(ServerLevel)level();
        ServerPlayer shooter=owner==null?null:level.getServer().getPlayerList().getPlayer(owner);
        Entity t=targetId<0?null:level.getEntity(targetId);
        // A target that is dead, not living, or in another level is dropped. targetId is cleared
        // so it isn't looked up again, and aimAt keeps its last centre.
        LivingEntity target=t instanceof LivingEntity l&&l.isAlive()&&l.level()==level?l:null;
        if(target!=null)aimAt=target.getBoundingBox().getCenter(); else targetId=-1;
        Vec3 velocity=getDeltaMovement();
        // Before ignition the missile loses 18% speed per tick and sinks slightly, so an eject of
        // 1.0 becomes 0.82.
        if(!lit()) velocity=velocity.scale(0.82).add(0,-0.02,0);
        else{
            int burn=burnTicks();
            double speed=Math.min(TOP_SPEED,Math.max(0.35,velocity.length())+ACCEL);
            Vec3 dir=velocity.lengthSqr()<1.0E-6?getLookAngle():velocity.normalize();
            if(aimAt!=null){Vec3 to=aimAt.subtract(position());double dist=to.length();
                // Sitting exactly on the aim point leaves no direction to steer, so it detonates.
                if(dist<0.001){burst(level,shooter,position(),target);return;}
                // side is horizontal and perpendicular to the wanted direction; it is zero when
                // flying straight up or down, and the bow is then skipped.
                Vec3 want=to.scale(1/dist);Vec3 side=want.cross(new Vec3(0,1,0));
                // The bow fades from full beyond 12 blocks to nothing within 2. At distance 7,
                // fade is 0.5, giving a sideways nudge of 0.06·bow and a lift of 0.025·|bow|.
                if(side.lengthSqr()>1.0E-6){double fade=Mth.clamp((dist-2)/10,0,1);
                    want=want.add(side.normalize().scale(bow*0.12*fade)).add(0,0.05*Math.abs(bow)*fade,0).normalize();}
                // Turn budget in radians grows with burn time and is larger within 6 blocks,
                // capped at 0.6. For example, burn 4 at distance 10 gives 0.16 + 0.14 = 0.30.
                double turn=Math.min(0.6,0.16+0.035*burn+(dist<6?0.2:0));dir=slerp(dir,want,turn);
                // Only without a live target does arriving within 1.2 blocks detonate; a tracked
                // target must be hit.
                if(target==null&&dist<1.2){burst(level,shooter,aimAt,null);return;}}
            velocity=dir.scale(speed);}
        setDeltaMovement(velocity);face(velocity);
        Vec3 from=position();Vec3 to=from.add(velocity);
        BlockHitResult block=level.clip(new ClipContext(from,to,ClipContext.Block.COLLIDER,ClipContext.Fluid.ANY,this));
        // The segment is cut at the block hit so entities behind a wall are not found.
        if(block.getType()!=HitResult.Type.MISS)to=block.getLocation();
        EntityHitResult hit=ProjectileUtil.getEntityHitResult(level,this,from,to,new AABB(from,to).inflate(0.6),
                e->e instanceof LivingEntity&&valid(e,shooter));
        if(hit!=null){burst(level,shooter,hit.getLocation(),(LivingEntity)hit.getEntity());return;}
        // Once lit, a segment crossing the locked target's box (inflated 0.6) also counts as a
        // hit.
        if(target!=null&&lit()&&target.getBoundingBox().inflate(0.6).clip(from,to).isPresent()){burst(level,shooter,target.getBoundingBox().getCenter(),target);return;}
        // Hitting a block or outliving LIFE bursts at the segment end instead of moving.
        if(block.getType()==HitResult.Type.MISS&&tickCount<=LIFE)setPos(to.x,to.y,to.z);else burst(level,shooter,to,null);
    }

    /**
     * Turns from toward to by at most max radians, snapping when already within reach. The blend
     * is linear then normalised, so an angle of 1.0 with max 0.3 blends 30% toward the goal.
     */
    private static Vec3 slerp(Vec3 from,Vec3 to,double max){double dot=Mth.clamp(from.dot(to),-1,1),ang=Math.acos(dot);
        if(ang<=max||ang<1.0E-4)return to;double s=max/ang;return from.scale(1-s).add(to.scale(s)).normalize();}

    /**
     * Without an online shooter, anything living except a HulkbusterEntity is valid; otherwise the
     * check defers to HulkbusterHits.
     */
    private boolean valid(Entity e,ServerPlayer shooter){return e.isAlive()&&!e.isSpectator()&&!(e instanceof HulkbusterMissileEntity)
            && (shooter==null?!(e instanceof HulkbusterEntity):HulkbusterHits.valid(shooter,e));}

    private void trail(){
        // Particles spawn 0.3 behind the nose. Low-performance mode halves the smoke and drops the
        // cosy smoke, and flame shows only for burn ticks 0 to 2.
        if(!lit())return;Vec3 p=position().subtract(getLookAngle().scale(0.3));
        boolean lp=LowPerf.on();
        if(!lp||tickCount%2==0)level().addParticle(ParticleTypes.SMOKE,p.x,p.y,p.z,(random.nextDouble()-.5)*.02,.01,(random.nextDouble()-.5)*.02);
        if(!lp && tickCount%2==0)level().addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE,p.x,p.y,p.z,0,.004,0);
        if(burnTicks()<3)level().addParticle(ParticleTypes.FLAME,p.x,p.y,p.z,0,0,0);
    }

    private void burst(ServerLevel level,ServerPlayer shooter,Vec3 at,LivingEntity struck){
        // invulnerableTime is zeroed so the hit lands even right after other damage. Knockback
        // follows the current velocity horizontally with a fixed 0.08 lift, and only if hurt
        // succeeded.
        if(struck!=null&&damage>0){struck.invulnerableTime=0;
            if(struck.hurt(source(shooter),damage)){var push=getDeltaMovement().normalize()
                .scale(0.25*HulkbusterHits.knockScale(struck)*HulkbusterMovesConfig.knockback());
            struck.push(push.x,0.08,push.z);struck.hurtMarked=true;}}
        // Splash skips the struck entity. Damage falls from 100% at the centre to 40% at the edge;
        // with radius 2.2, an entity 1.1 away has k 0.5 and takes 70% of splash.
        if(splash>0){List<LivingEntity> near=level.getEntitiesOfClass(LivingEntity.class,new AABB(at,at).inflate(splashRadius),
                e->e!=struck&&valid(e,shooter)&&e.distanceToSqr(at)<splashRadius*splashRadius);
            for(var e:near){
            float k=(float)(1-Math.sqrt(e.distanceToSqr(at))/splashRadius);e.hurt(source(shooter),splash*(.4f+.6f*k));}}
        HbMoveSet.fx(level,40,at,getDeltaMovement(),1f);HbMoveSet.sound(level,at,HbMoveCues.Cue.MISSILE_BURST,.5f);
        // Terrain effects need an online shooter; the missile is discarded in every case.
        if(shooter!=null)HulkbusterHits.terrain(shooter,at,1.3,.4f);discard();
    }

    private DamageSource source(ServerPlayer shooter){return ModDamage.source(level(),DAMAGE,this,shooter);}
    /**
     * Missiles cannot be damaged or picked and are never saved, so they vanish on reload.
     */
    @Override public boolean hurt(DamageSource s,float a){return false;}
    @Override public boolean isPickable(){return false;}@Override protected void readAdditionalSaveData(CompoundTag t){}
    @Override protected void addAdditionalSaveData(CompoundTag t){}@Override public boolean shouldBeSaved(){return false;}
    @Override public boolean shouldRenderAtSqrDistance(double d){return d<128*128;}
}
