/*
 * Each server tick, customServerAiStep re-picks a player target and picks a wanted heading and
 * speed from a four-mode state machine (CHASE, RUN, OVERSHOOT, LOOP). avoid then corrects that
 * heading for terrain, the build ceiling and nearby jets. fly turns yaw and pitch gradually toward
 * it and sets the velocity along the heading, and travel applies that velocity and turns any
 * collision into a crash. Guns and missiles fire only from shoot, which is called only in RUN. On
 * both sides, tick derives a cosmetic roll from the yaw change and repositions the eight part
 * hitboxes. On the client, tick also turns the synced GUN counter into a short muzzle flash and
 * adds damage smoke, while a dying jet spirals down in tickDeath until crash removes it.
 */
package com.melmelix.ironman.raid.vehicle;

import com.melmelix.ironman.raid.RaidQuest;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * A flying enemy jet. It chases the target, makes gun-strafe runs, overshoots with a climb and loops around to line
 * up again. State machine, no pathfinding: steering is computed directly.
 *
 * <p>Carries guns and two missiles.</p>
 */
public class FighterJet extends Mob implements Enemy {

    /** Optional client-side per-tick hook. */
    public static volatile Consumer<FighterJet> clientTick;

    public static final float HEALTH = 70f;
    public static final float SCALE = 1.3f;

    /**
     * Speeds are in blocks per tick, since fly sets the velocity to heading times speed and travel
     * moves by it once per tick. CRUISE is used with no target and in LOOP (plus 0.2), RUN in
     * CHASE and RUN, TOP in OVERSHOOT.
     */
    public static final double CRUISE   = 3.0;
    public static final double RUN      = 3.4;
    public static final double TOP      = 3.55;
    /**
     * Caps the wanted yaw rate; turnRate may change by only 0.8 per tick, so going from level
     * flight to full rate takes 5 ticks.
     */
    public static final float  TURN     = 4.0f;     // deg/tick at full
    /**
     * Caps how far climb moves toward the wanted climb in one tick.
     */
    public static final float  PITCH    = 3.0f;
    /**
     * Wanted climb is clamped to plus or minus this many degrees before pitch easing.
     */
    public static final float  MAX_CLIMB = 55f;

    public static final int MISSILES = 2;

    /**
     * Bursts start only within GUN_RANGE; missiles need a distance strictly between MISSILE_MIN
     * and MISSILE_MAX; ROUND_SPEED is added to the jet's own speed for both round velocity and
     * lead.
     */
    static final double GUN_RANGE = 52, MISSILE_MIN = 28, MISSILE_MAX = 120, ROUND_SPEED = 5.0;
    /**
     * A burst starts only inside GUN_CONE degrees, but its rounds keep firing up to 1.5 times that
     * (13.5 degrees); SPREAD is the per-axis gaussian jitter on each round.
     */
    static final float  GUN_CONE = 9f, SPREAD = 0.025f;
    /**
     * A burst is 6 to 9 rounds, with BURST_GAP ticks between rounds and BURST_REST ticks after the
     * last; BURST_REST is also the minimum OVERSHOOT length.
     */
    static final int    BURST_MIN = 6, BURST_MORE = 3, BURST_GAP = 2, BURST_REST = 22;

    /**
     * avoid demands 4 more blocks than this at the jet's current spot, 11 in all, and this much at
     * the three points ahead.
     */
    static final double CLEARANCE = 7.0;     // stay this far above the terrain
    static final double SEPARATION = 12.0;   // and this far from other fighters

    enum Mode { CHASE, RUN, OVERSHOOT, LOOP }

    /**
     * Synced so clients can read missilesLeft; GUN is a counter bumped per round that the client
     * compares to detect shots.
     */
    private static final EntityDataAccessor<Integer> MISSILES_LEFT = SynchedEntityData.defineId(FighterJet.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> GUN = SynchedEntityData.defineId(FighterJet.class, EntityDataSerializers.INT);

    /**
     * Null means not quest-spawned, which makes breaksBlocks true; it is also the fallback target
     * preference and is passed to the quest on death.
     */
    private UUID questOwner;
    /**
     * Set by engage and saved as "Engage"; preferred over questOwner when choosing targets.
     */
    private UUID preferred;

    /**
     * Guards die so the explosion effects and the quest report run once.
     */
    private boolean reported;
    private final RaidCombat.Track track = new RaidCombat.Track();
    /**
     * Not saved; after a load it is re-chosen on the next pick.
     */
    private Player target;
    private Mode mode = Mode.CHASE;
    private double speed = CRUISE;
    private float climb;                // pitch, in degrees
    /**
     * Ticks spent in the current mode, reset by setMode; drives the RUN timeout and the OVERSHOOT
     * length.
     */
    private int modeTicks;
    /**
     * burstLeft is rounds still to fire in the current burst, and burstWait is the ticks until the
     * next round or the next burst may start.
     */
    private int burstLeft, burstWait;
    /**
     * Starts at 80, so a fresh jet holds missiles for 80 ticks of having a target; it only counts
     * down while a target exists.
     */
    private int missileWait = 80;
    /**
     * Plus or minus 1: which side LOOP turns to and which way the no-target circle bends.
     */
    private int loopDir = 1;
    /**
     * Re-rolled every 20 ticks and added to the lead point so gunfire misses by a varying amount.
     */
    private Vec3 aimError = Vec3.ZERO;
    /**
     * Ticks since the target last changed, handed to chooseTarget.
     */
    private int heldTicks;
    /**
     * Current yaw change in degrees per tick, eased toward the wanted rate by fly.
     */
    private float turnRate;
    /**
     * Point to circle when no target exists; cleared as soon as one is found.
     */
    private Vec3 loiter;

    /** Cosmetic roll, in degrees. Leans into the turn, rolls over as it dies. */
    private float roll, rollO;
    /**
     * Hitboxes with fixed offsets ahead, right and up of the jet's centre, re-placed every tick.
     */
    private final FighterJetPart[] parts;
    /**
     * gunSeen is the last GUN value the client saw, and gunFlash is the ticks of muzzle flash
     * left.
     */
    private int gunSeen, gunFlash;
    /**
     * Lets the first client tick record GUN without triggering a flash.
     */
    private boolean clientInit;

    public FighterJet(EntityType<? extends FighterJet> type, Level level) {
        super(type, level);
        // Gravity is off because fly fully replaces the velocity each tick.
        setNoGravity(true);
        setPersistenceRequired();
        this.xpReward = 30;
        // No-op controls so vanilla move and look logic never overrides the rotations fly sets.
        this.moveControl = new MoveControl(this) { @Override public void tick() {} };
        this.lookControl = new LookControl(this) { @Override public void tick() {} };
        // Each part is ahead, right, up offsets then width and height: four along the fuselage and
        // two on each wing.
        this.parts = new FighterJetPart[] {
                new FighterJetPart(this,  2.45, 0,    .05, 1.30f, 1.10f),
                new FighterJetPart(this,  1.15, 0,    .15, 1.50f, 1.40f),
                new FighterJetPart(this, -1.10, 0,    .05, 1.50f, 1.30f),
                new FighterJetPart(this, -2.45, 0,    .55, 1.40f, 2.10f),
                new FighterJetPart(this, -0.40, 1.00, 0, 1.30f, 1.10f),
                new FighterJetPart(this, -0.35, 2.00, 0, 1.10f, 1.10f),
                new FighterJetPart(this, -0.40,-1.00, 0, 1.30f, 1.10f),
                new FighterJetPart(this, -0.35,-2.00, 0, 1.10f, 1.10f)
        };
        // Takes a fresh block of ids now that parts exists, reserving one per part after the jet's
        // own: the super constructor calls setId before the array is assigned.
        setId(ENTITY_COUNTER.getAndAdd(parts.length + 1) + 1);
    }

    @Override public boolean isMultipartEntity() { return true; }
    @Override public PartEntity<?>[] getParts() { return parts; }

    @Override
    public void setId(int id) {
        super.setId(id);
        // Parts get consecutive ids after the jet's own. The null check covers the super
        // constructor's call, which runs before parts exists. For example, a counter at N yields
        // jet N+1 and parts N+2 to N+9.
        if (parts != null) for (int i = 0; i < parts.length; i++) parts[i].setId(id + i + 1);
    }

    /** Nose and wing tips stay on the model as it rolls and pitches. */
    private void placeParts() {
        float yaw = getYRot() * Mth.DEG_TO_RAD, b = roll * Mth.DEG_TO_RAD;
        Vec3 fwd = RaidCombat.dir(getYRot(), -getXRot());
        Vec3 side = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
        Vec3 top = side.cross(fwd);
        // fwd, side and top form the unrotated frame, and r and u are side and top rotated about
        // fwd by the roll angle b, so wing offsets follow the bank.
        Vec3 r = side.scale(Mth.cos(b)).subtract(top.scale(Mth.sin(b)));
        Vec3 u = top.scale(Mth.cos(b)).add(side.scale(Mth.sin(b)));
        Vec3 mid = position().add(0, getBbHeight() * .5, 0);
        for (FighterJetPart p : parts) p.place(mid.add(fwd.scale(p.ahead)).add(r.scale(p.right)).add(u.scale(p.up)));
    }

    /**
     * Step counts are forced to 1 so clients snap to each server update instead of gliding over
     * several ticks.
     */
    @Override public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) { super.lerpTo(x, y, z, yRot, xRot, 1); }
    @Override public void lerpHeadTo(float yaw, int steps) { super.lerpHeadTo(yaw, 1); }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, HEALTH).add(Attributes.ARMOR, 4)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1).add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, 1)
                .add(Attributes.FLYING_SPEED, TOP).add(Attributes.FOLLOW_RANGE, 200);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(MISSILES_LEFT, MISSILES);
        b.define(GUN, 0);
    }

    public void setQuestOwner(UUID owner) { this.questOwner = owner; }
    public UUID questOwner() { return questOwner; }
    /**
     * Also resets mode to CHASE and heldTicks to 0, and sets the starting speed that fly then
     * eases from.
     */
    void engage(Player p, double initialSpeed) { this.preferred = p.getUUID(); this.target = p; this.heldTicks = 0; this.speed = initialSpeed; this.mode = Mode.CHASE; }
    public int missilesLeft() { return entityData.get(MISSILES_LEFT); }

    /** Quest-spawned jets never break blocks. */
    private boolean breaksBlocks() { return questOwner == null; }

    /**
     * Built from climb, where positive means nose up; the entity's x rotation is kept at minus
     * climb by fly.
     */
    private Vec3 heading() { return RaidCombat.dir(getYRot(), climb); }

    /** Maximum stand-off distance, kept inside the server's simulation distance. */
    private double leash() {
        // Server-only cast. Example: simulation distance 10 gives 160 - 40 = 120 blocks; 12 gives
        // 152, clamped to 150; 5 gives 40, raised to 56.
        int sim = ((ServerLevel) level()).getServer().getPlayerList().getSimulationDistance();
        return Mth.clamp(sim * 16 - 40, 56, 150);
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        ServerLevel level = (ServerLevel) level();
        heldTicks++;

        // Re-pick the target every 10 ticks, or at once when the current one can no longer be hunted.
        if ((tickCount + getId()) % 10 == 0 || (target != null && !RaidCombat.huntable(target, this))) {
            Player next = RaidCombat.chooseTarget(this, target, heldTicks,
                    preferred != null ? preferred : questOwner, 220, 300);
            if (next != target) {
                // A partial burst is dropped so it is not finished on the new target.
                target = next; heldTicks = 0; burstLeft = 0;
                // A new target mid-run restarts the approach from CHASE.
                if (target != null && mode == Mode.RUN) setMode(Mode.CHASE);
                setTarget(target);
            }
        }
        track.update(target);
        setTarget(target);

        // Gaussian noise with standard deviation 0.7 horizontally and 0.42 vertically.
        if (tickCount % 20 == 0) aimError = new Vec3(random.nextGaussian(), random.nextGaussian() * 0.6, random.nextGaussian()).scale(0.7);

        modeTicks++;
        Vec3 want;
        Vec3 pos = position();
        double wantSpeed = CRUISE;

        if (target == null) {
            // No target: circle around the spot where it was lost, heading back when more than 60 blocks away.
            if (loiter == null) loiter = pos;
            Vec3 to = loiter.subtract(pos);
            // Aiming 0.35 rad (about 20 degrees) off the current heading asks for 7 degrees per
            // tick, clamped to 4, so the jet circles once every 90 ticks.
            want = to.horizontalDistance() > 60 ? to.normalize() : heading().yRot(loopDir * 0.35f);
            mode = Mode.CHASE;
        } else {
            loiter = null;
            Vec3 mark = RaidCombat.centre(target);
            Vec3 to = mark.subtract(pos);
            double dist = to.length();
            Vec3 h = heading();
            // Angle in degrees between the nose and the line to the target; 0 is nose-on and 180
            // is tail-on.
            double off = Math.toDegrees(Math.acos(Mth.clamp(h.dot(to.normalize()), -1, 1)));

            // Lead the target, and make the lead wrong on purpose.
            Vec3 lead = RaidCombat.intercept(pos, mark, track.velocity(), speed + ROUND_SPEED).add(aimError);

            switch (mode) {
                case CHASE -> {
                    // Fly towards where the target will be in 15 ticks, a little above it.
                    want = mark.add(track.velocity().scale(15)).add(0, 6, 0).subtract(pos).normalize();
                    wantSpeed = RUN;
                    // Starts a strafe run once within 95 blocks and 30 degrees of nose-on.
                    if (dist < 95 && off < 30) setMode(Mode.RUN);
                }
                case RUN -> {
                    want = lead.subtract(pos).normalize();    // fly AT the aim point: gun strafe
                    wantSpeed = RUN;
                    shoot(level, lead, dist, off);
                    // A run ends when it passes within 13 blocks, the target falls more than 100
                    // degrees off the nose, or after 160 ticks; a random side is then picked for
                    // the loop.
                    if (dist < 13 || off > 100 || modeTicks > 160) { loopDir = random.nextBoolean() ? 1 : -1; setMode(Mode.OVERSHOOT); }
                }
                case OVERSHOOT -> {
                    // Pull the nose up and extend at top speed before looping back.
                    want = RaidCombat.dir(getYRot(), Math.max(climb, 8));
                    wantSpeed = TOP;
                    // The threshold is re-rolled each tick between 22 and 35, so the overshoot
                    // ends at modeTicks 23 at the earliest and 36 at the latest, or sooner if
                    // beyond 80% of the leash.
                    if (modeTicks > BURST_REST + random.nextInt(14) || dist > leash() * 0.8) setMode(Mode.LOOP);
                }
                default -> {
                    // Turn sideways and settle about 10 blocks above the target until facing it again.
                    Vec3 side = h.multiply(1, 0, 1).normalize().yRot(loopDir * (float) (Math.PI / 2));
                    double dy = (mark.y + 10) - pos.y;
                    // Vertical part is the height error over 30, clamped to 0.5 either way; for
                    // example, 6 blocks below the wanted height gives 0.2.
                    want = side.add(0, Mth.clamp(dy / 30.0, -0.5, 0.5), 0).normalize();
                    wantSpeed = CRUISE + 0.2;
                    // Once back within 40 degrees, a near target (under 95) goes straight to RUN,
                    // and a far one to CHASE.
                    if (off < 40) setMode(dist < 95 ? Mode.RUN : Mode.CHASE);
                }
            }

            // Too far out and not facing the target: loop back around.
            if (dist > leash() && mode != Mode.LOOP && off > 60) setMode(Mode.LOOP);
            // Missile cooldown only runs down while a target exists.
            if (missileWait > 0) missileWait--;
        }

        // Terrain, ceiling and separation checks override the wanted heading.
        want = avoid(want);

        fly(want, wantSpeed);
    }

    /**
     * Resetting modeTicks here is what times the RUN timeout and the OVERSHOOT length.
     */
    private void setMode(Mode m) { this.mode = m; this.modeTicks = 0; }

    private void shoot(ServerLevel level, Vec3 lead, double dist, double off) {
        // Guns fire in bursts when the aim point is inside the gun cone; missiles at medium range.
        Vec3 h = heading();
        // Rounds leave from 3.2 blocks ahead of the mid-height centre along the heading.
        Vec3 nose = position().add(0, getBbHeight() * 0.5, 0).add(h.scale(3.2));
        Vec3 aim = lead.subtract(nose).normalize();
        double cone = Math.toDegrees(Math.acos(Mth.clamp(h.dot(aim), -1, 1)));
        // Order matters: a pending wait blocks everything, then a queued round fires, and only an
        // idle gun can start a new burst. Rounds therefore come every 3 ticks (1 firing tick plus
        // a 2-tick gap).
        if (burstWait > 0) { burstWait--; }
        else if (burstLeft > 0) {
            burstLeft--;
            burstWait = burstLeft == 0 ? BURST_REST : BURST_GAP;
            // The round is spent even when the aim drifts outside 13.5 degrees; only the shot
            // itself is skipped.
            if (cone < GUN_CONE * 1.5) {
                Vec3 d = aim
                        .add(random.nextGaussian() * SPREAD, random.nextGaussian() * SPREAD, random.nextGaussian() * SPREAD)
                        .normalize();
                RaidRoundEntity.fire(level, this, nose, d.scale(speed + ROUND_SPEED), 0, false);
                // Bumping the synced counter is how clients learn a round was fired.
                entityData.set(GUN, entityData.get(GUN) + 1);
                level.playSound(null, nose.x, nose.y, nose.z, SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.HOSTILE, 2.2f, 1.9f);
                // The second sound plays on every other round, when burstLeft is even.
                if ((burstLeft % 2) == 0) level.playSound(null, nose.x, nose.y, nose.z, SoundEvents.CROSSBOW_SHOOT, SoundSource.HOSTILE, 1.6f, 0.5f);
            }
        } else if (dist < GUN_RANGE && cone < GUN_CONE) {
            // A burst of 6 to 9 rounds is queued; its first round fires on the next tick.
            burstLeft = BURST_MIN + random.nextInt(BURST_MORE + 1);
        }

        int left = entityData.get(MISSILES_LEFT);
        // Besides range and cooldown, the nose must be within 25 degrees of the target's centre
        // (not the lead point) and have line of sight.
        if (left > 0 && missileWait <= 0 && dist > MISSILE_MIN && dist < MISSILE_MAX && off < 25 && hasLineOfSight(target)) {
            // Next missile waits 180 to 299 ticks.
            missileWait = 180 + random.nextInt(120);
            entityData.set(MISSILES_LEFT, left - 1);
            Vec3 port = new Vec3(h.z, 0, -h.x).normalize();
            Vec3 at = position().add(0, getBbHeight() * 0.5 - 0.3, 0)
                    .add(port.scale((left == 2 ? 13 : -13) / 16.0 * SCALE));
            // Launched at the jet's own speed along its heading; quest jets pass false for block
            // breaking.
            RaidMissileEntity.fire(level, this, at, h.scale(speed), target, 1, breaksBlocks());
        }
    }

    /** Four-point lookahead vs terrain + roof + neighbouring fighters. Returns a corrected heading. */
    private Vec3 avoid(Vec3 want) {
        Vec3 pos = position();
        Vec3 h = heading();
        Level level = level();
        double worst = 0;
        // Samples the path now and 7, 14 and 21 ticks ahead at current speed and heading.
        for (int k = 0; k <= 3; k++) {
            Vec3 p = pos.add(h.scale(speed * 7 * k));
            int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(p.x), Mth.floor(p.z));
            double gap = p.y - ground;
            // worst is the largest shortfall below the required clearance (11 at k = 0, 7 ahead);
            // it stays 0 when every sample is clear.
            worst = Math.max(worst, (CLEARANCE + 4 * (k == 0 ? 1 : 0)) - gap);
        }
        Vec3 out = want;
        if (worst > 0) {
            // For example, a 4-block shortfall adds 0.5 up; 1 block still adds the 0.3 floor; 10
            // blocks adds the full 1.0.
            double up = Mth.clamp(worst / 8.0, 0.3, 1.0);   // deeper in: steeper climb
            // Any descent in the wanted heading is removed before the climb is added.
            out = new Vec3(out.x, Math.max(out.y, 0) + up, out.z).normalize();
        }
        // Within 12 blocks of the build limit, the heading is forced at least slightly downward.
        if (pos.y > level.getMaxBuildHeight() - 12) out = new Vec3(out.x, Math.min(out.y, -0.2), out.z).normalize();
        // Keep your distance from other fighters
        for (FighterJet other : level.getEntitiesOfClass(FighterJet.class, getBoundingBox().inflate(SEPARATION),
                j -> j != this && j.isAlive())) {
            Vec3 away = pos.subtract(other.position());
            double d = away.length();
            // The push has magnitude 0.8 × (12 − d) / 12, so a jet 6 blocks away adds 0.4. It
            // comes after the terrain step, so it can weaken a climb.
            if (d > 0.001 && d < SEPARATION) out = out.add(away.scale((SEPARATION - d) / (SEPARATION * d) * 0.8)).normalize();
        }
        return out;
    }

    private void fly(Vec3 want, double wantSpeed) {
        // Climb is clamped to plus or minus 55 before easing.
        float wantYaw = RaidCombat.yawOf(want), wantClimb = Mth.clamp(RaidCombat.climbOf(want), -MAX_CLIMB, MAX_CLIMB);

        // A jet banks to turn: the turn rate ramps up towards the wanted rate instead of snapping to it,
        // which gives the jet a real turning radius.
        float yawErr = Mth.wrapDegrees(wantYaw - getYRot());
        // Proportional turn: a 10-degree error asks for 3.5 degrees per tick, and any error above
        // about 11.4 degrees asks for the full 4.
        float wantTurn = Mth.clamp(yawErr * 0.35f, -TURN, TURN);
        turnRate += Mth.clamp(wantTurn - turnRate, -0.8f, 0.8f);
        float turn = turnRate;
        setYRot(Mth.wrapDegrees(getYRot() + turn));
        // Pitch covers half its error per tick, never more than 3 degrees.
        climb += Mth.clamp((wantClimb - climb) * 0.5f, -PITCH, PITCH);
        // A hard turn bleeds airspeed.
        double goal = wantSpeed - Math.abs(turn) / TURN * 0.2;
        // Speed rises at most 0.06 and falls at most 0.08 per tick.
        speed += Mth.clamp(goal - speed, -0.08, 0.06);
        // Minecraft pitch is positive when looking down, hence the sign flip.
        setXRot(-climb);
        yBodyRot = yBodyRotO = getYRot();
        yHeadRot = getYRot();
        // Velocity is set straight along the heading; travel() applies it.
        setDeltaMovement(heading().scale(speed));
    }

    @Override
    public void travel(Vec3 input) {
        // Player input is ignored. A live jet moves by its own velocity with collision, and on the
        // server any block collision crashes it; dying movement happens in tickDeath.
        if (this.isControlledByLocalInstance() && isAlive()) {
            move(MoverType.SELF, getDeltaMovement());
            if (!level().isClientSide && (horizontalCollision || verticalCollision)) crash();
        }
    }

    @Override
    public void tick() {
        super.tick();

        rollO = roll;
        float yawRate = Mth.wrapDegrees(getYRot() - yRotO);
        // Live, the roll target is 15 times the yaw rate, clamped to 75, so a 4-degree-per-tick
        // turn leans 60 degrees, eased 25% per tick. Dying, it spins 18 degrees per tick.
        float want = isDeadOrDying() ? roll + 18 : Mth.clamp(yawRate * 15, -75, 75);
        roll = isDeadOrDying() ? want : roll + (want - roll) * 0.25f;
        placeParts();

        // Everything below is client-only visuals.
        if (!level().isClientSide) return;
        if (!clientInit) { clientInit = true; gunSeen = entityData.get(GUN); }

        int g = entityData.get(GUN);
        // Any change in the counter, however many rounds, restarts a 2-tick flash.
        if (g != gunSeen) { gunSeen = g; gunFlash = 2; }
        else if (gunFlash > 0) gunFlash--;

        // Smoke trails 2.4 blocks behind centre below 35% health; flame and extra smoke are added
        // once dying.
        if (isDeadOrDying() || getHealth() < getMaxHealth() * 0.35f) {
            Vec3 back = position().add(0, getBbHeight() * .5, 0).subtract(getLookAngle().scale(2.4));
            level().addParticle(ParticleTypes.LARGE_SMOKE, back.x, back.y, back.z, 0, 0.02, 0);
            if (isDeadOrDying()) {
                level().addParticle(ParticleTypes.FLAME, back.x, back.y, back.z, 0, 0, 0);
                level().addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, back.x, back.y, back.z, 0, 0.03, 0);
            }
        }
        // Reads the volatile field once so the null check and the call see the same hook.
        Consumer<FighterJet> hook = clientTick;
        if (hook != null) hook.accept(this);
    }

    /**
     * Interpolates roll between ticks for rendering.
     */
    public float roll(float partial) { return Mth.lerp(partial, rollO, roll); }
    public boolean gunFlash() { return gunFlash > 0; }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage tagged as bypassing invulnerability skips every filter and scaling below.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurt(source, amount);
        // Ignore environmental damage and spared attackers. Suit weapons hit harder, other projectiles softer.
        if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.CRAMMING)
                || source.is(DamageTypes.DROWN) || source.is(DamageTypes.FALL)
                || source.is(DamageTypes.FLY_INTO_WALL) || RaidCombat.spared(source.getEntity())) return false;
        // Suit weapons are checked first, so a suit projectile gets the 1.15 boost and not the 0.6
        // cut; for example, 10 becomes 11.5 or 6.
        if (RaidTank.suitWeapon(source)) amount *= 1.15f;
        else if (source.is(DamageTypeTags.IS_PROJECTILE)) amount *= 0.6f;
        return super.hurt(source, amount);
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // Server-only, and reported stops a second die call from exploding or reporting again.
        if (level() instanceof ServerLevel level && !reported) {
            reported = true;
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3, 1.2f);
            level.sendParticles(ParticleTypes.EXPLOSION, getX(), getY() + 0.8, getZ(), 2, 0.6, 0.4, 0.6, 0);
            // questOwner may be null here for jets not tied to a quest.
            RaidQuest.onVehicleDown(level, questOwner, this);
        }
    }

    /** Dying: spiral down with the nose dropping; any collision, landing or water ends it in a crash. */
    @Override protected void tickDeath() {
        deathTime++;
        // Only the server moves the wreck; clients just advance deathTime.
        if (level().isClientSide) return;
        setYRot(getYRot() + 7);
        // Nose drops 2.5 degrees per tick down to 40 degrees below level; yaw spins 7 per tick.
        climb = Math.max(climb - 2.5f, -40);
        // Speed bleeds 0.03 per tick but never below 2.
        speed = Math.max(2.0, speed - 0.03);   // drag while spinning in
        setXRot(-climb);
        setDeltaMovement(heading().scale(speed));
        move(MoverType.SELF, getDeltaMovement());
        // After 240 ticks the wreck crashes even in open air.
        if (horizontalCollision || verticalCollision || onGround() || isInWater() || isInLava() || deathTime > 240) crash();
    }

    private void crash() {
        // The isRemoved check keeps a second crash from blasting again.
        if (!(level() instanceof ServerLevel level) || isRemoved()) return;
        Vec3 at = position().add(0, 0.8, 0);
        // Blast is centred 0.8 blocks above the feet.
        RaidCombat.blast(level, this, this, at, null, 0, 6f, 4, false, 2);
        if (isAlive()) kill();   // run the normal death handling before removal
        remove(RemovalReason.KILLED);
    }

    // Flyers: no push, no fall damage, despawn never
    @Override public boolean isPushable() { return false; }
    @Override public void push(Entity entity) {}
    @Override protected void pushEntities() {}
    @Override public boolean causeFallDamage(float dist, float mult, DamageSource src) { return false; }
    @Override protected void checkFallDamage(double y, boolean ground, BlockState state, BlockPos pos) { this.resetFallDistance(); }
    @Override public boolean removeWhenFarAway(double d) { return false; }
    // Render out to 320 blocks.
    @Override public boolean shouldRenderAtSqrDistance(double d) { return d < 320.0 * 320.0; }

    @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.IRON_GOLEM_DAMAGE; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.GENERIC_EXPLODE.value(); }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Current target, mode and timers are not saved; only the owner, preference, missiles and
        // climb persist.
        if (questOwner != null) tag.putUUID("QuestOwner", questOwner);
        if (preferred != null) tag.putUUID("Engage", preferred);
        tag.putInt("Missiles", entityData.get(MISSILES_LEFT));
        tag.putFloat("Climb", climb);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        questOwner = tag.hasUUID("QuestOwner") ? tag.getUUID("QuestOwner") : null;
        preferred = tag.hasUUID("Engage") ? tag.getUUID("Engage") : null;
        // A missing tag keeps the defined default of 2; saved counts are clamped to 0 through 2.
        if (tag.contains("Missiles")) entityData.set(MISSILES_LEFT, Mth.clamp(tag.getInt("Missiles"), 0, MISSILES));
        // Defaults to 0 (level) when absent.
        climb = tag.getFloat("Climb");
    }
}
