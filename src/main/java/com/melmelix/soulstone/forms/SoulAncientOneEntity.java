package com.melmelix.soulstone.forms;

import com.melmelix.boss.MagicOrbEntity;
import com.melmelix.sanctum.SorcererClone;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Soul form: the Ancient One.
 *
 * He orbits the nearest fighter, palms anyone who comes close, steps around the target, throws gold orbs and
 * picks one of his big moves from time to time: a quake wave, a clone ring that calls down a gold beam, or a
 * ring of mirror clones.
 *
 * At half health he stops and charges his ultimate. Enough damage during the charge breaks it; otherwise a hole
 * opens over the arena and nukes drop for the length of the fury. After the ultimate is spent, his health can
 * run out and the death morph starts.
 */
public class SoulAncientOneEntity extends com.melmelix.sanctum.SorcererEntity implements SoulForm {
    private static final net.minecraft.network.syncher.EntityDataAccessor<Integer> MORPH =
            net.minecraft.network.syncher.SynchedEntityData.defineId(SoulAncientOneEntity.class, net.minecraft.network.syncher.EntityDataSerializers.INT);

    /** Length of the ultimate's charge, in ticks. */
    public static final int CHARGE = 400;

    /** Stun length, in ticks. */
    public static final int STUN = 100;

    /** Share of his max health that must be dealt during the charge to break the ultimate. */
    public static final float STOP_SHARE = 0.15F;

    /** Length of the fury, in ticks. */
    public static final int FURY = 280;

    /** Ticks between nuke drops during the fury. */
    public static final int NUKE_GAP = 22;

    private final SoulFormState soul = new SoulFormState(this, SoulForms.Form.ANCIENT_ONE);

    private int actT;
    private int nextPalm, nextBolt, nextBig, nextClones, nextQuake, nextStep, nextBeam;

    /** Fight-long orbit angle around the player. */
    private float orbit;

    /** The player the pending gold beam is aimed at, or null. */
    private java.util.UUID beamOn;

    /** -1 when the beam is idle, else the tick it fires at. */
    private int beamAt = -1;

    private int ultT = -1, furyT = -1, stunT;
    private float ultMeter;
    private boolean ultDone, pendingUlt, pendingEnd;

    /** The hole opened for the fury, else null. */
    private java.util.UUID hole;

    /** Where the charge began; he rises from here to the ultimate spot. */
    private net.minecraft.world.phys.Vec3 ultFrom;

    public SoulAncientOneEntity(EntityType<? extends SoulAncientOneEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 1000.0)
                .add(Attributes.ATTACK_DAMAGE, 26.0)
                .add(Attributes.MOVEMENT_SPEED, 0.36)
                .add(Attributes.FLYING_SPEED, 0.34)
                .add(Attributes.ARMOR, 22.0)
                .add(Attributes.ARMOR_TOUGHNESS, 12.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 96.0);
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(MORPH, 0);
    }

    // --- the soul form ------------------------------------------------------

    @Override public SoulForms.Form soulForm() { return SoulForms.Form.ANCIENT_ONE; }

    @Override public SoulFormState soul() { return soul; }

    @Override
    public void arrive(net.minecraft.world.phys.Vec3 at) {
        this.entityData.set(STAGE, 3);
        setActive(true);
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setHealth(this.getMaxHealth());
        this.nextPalm = this.tickCount + 40;
        this.nextBolt = this.tickCount + 30;
        this.nextBig = this.tickCount + 60;
        this.nextClones = this.tickCount + 80;
        this.nextQuake = this.tickCount + 140;
        this.nextStep = this.tickCount + 90;
        this.nextBeam = this.tickCount + 220;
    }

    // --- death morph --------------------------------------------------------

    @Override public int morph() { return this.entityData.get(MORPH); }
    @Override public void setMorph(int m) { this.entityData.set(MORPH, m); }
    @Override public float sphereRadius() { return 1.4F; }
    @Override public float sphereHeight() { return 1.0F; }
    @Override public void releaseAll() { beamAt = -1; beamOn = null; hole = null; }
    @Override public boolean wearsEye() { return false; }
    @Override public float eyeOpen(float partial) { return 0.0F; }

    @Override
    protected boolean feedsClientState() { return false; }

    private ServerLevel server() { return (ServerLevel) level(); }

    private void act(int what, int ticks) {
        this.entityData.set(ACT, what);
        this.actT = ticks;
    }

    // --- the server brain ---------------------------------------------------

    @Override
    protected void customServerAiStep() {
        // Nothing in the brain runs on a tick where the soul state says no.
        if (!soul.tick()) return;

        // The action animation set by act() is cleared exactly when its countdown reaches zero; a
        // zero countdown is left alone.
        if (actT > 0 && --actT == 0) this.entityData.set(ACT, 0);

        // Death-morph owns the frame while it runs.
        int m = morph();
        // While morphing he is held still and soul.defeated() fires only once the morph reports
        // gone.
        if (SoulMorph.morphing(m)) {
            still();
            int next = SoulMorph.step(this, m, sphereRadius(), sphereHeight());
            setMorph(next);
            soul.bar(false, null, this.getHealth() / this.getMaxHealth());
            if (SoulMorph.gone(next)) soul.defeated();
            return;
        }

        // Health ran out after the ultimate: start the death morph.
        if (pendingEnd) {
            // Clearing the flag first makes this branch run once; morph value 1000 is what starts
            // the morph on the next tick.
            pendingEnd = false;
            endFury();
            this.entityData.set(ULT, -1);
            this.entityData.set(STUNNED, false);
            setMorph(1000);
            soul.bar(false, null, 0.0F);
            return;
        }

        // The beam is ticked before the fury and charge checks so a beam already due still fires;
        // startCharge clears any beam that has not.
        beamTick();

        // During the fury the bar shows time left, from 1 down to 0 over FURY ticks.
        if (furyT >= 0) { furyTick(); soul.bar(true, soulForm().barKey() + "_ult", 1.0F - furyT / (float) FURY); return; }

        // During the charge the bar shows how much break damage remains, 1 when nothing is dealt
        // and 0 at ultStop().
        if (ultT >= 0) { charging(); soul.bar(true, soulForm().barKey() + "_ult", 1.0F - ultMeter / ultStop()); return; }
        soul.bar(true, soulForm().barKey(), this.getHealth() / this.getMaxHealth());

        // A stun is only checked after the charge and fury branches, so it cannot interrupt
        // either.
        if (stunT > 0) { stunnedTick(); return; }
        // ultDone guards against a second charge once the ultimate is spent.
        if (pendingUlt && !ultDone) { pendingUlt = false; startCharge(); return; }

        ServerPlayer target = soul.nearest();
        if (target == null) { still(); return; }
        this.setTarget(target);
        this.getLookControl().setLookAt(target, 30.0F, 30.0F);
        hover(target);
        fight(target);
    }

    private void still() {
        setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        this.getNavigation().stop();
        this.getMoveControl().setWantedPosition(this.getX(), this.getY(), this.getZ(), 0.0);
    }

    /** Orbit the target, staying in the arena. */
    private void hover(Player target) {
        // The orbit angle advances by 0.6 to 1.0 radians every 10 ticks.
        if (this.tickCount % 10 == 0) orbit += 0.6F + random.nextFloat() * 0.4F;
        net.minecraft.world.phys.Vec3 want = target.position()
                .add(Mth.cos(orbit) * 9.0, 3.0 + Mth.sin(orbit * 0.7F) * 1.2, Mth.sin(orbit) * 9.0);
        // Clamp into the arena disc so he cannot drift over the wall.
        net.minecraft.world.phys.Vec3 home = soul.home();
        double d = Math.hypot(want.x - home.x, want.z - home.z);
        // Wanted points more than 40 blocks from home are pulled back radially onto the 40-block
        // circle, keeping height.
        if (d > 40.0) want = new net.minecraft.world.phys.Vec3(home.x + (want.x - home.x) * 40.0 / d, want.y,
                home.z + (want.z - home.z) * 40.0 / d);
        net.minecraft.world.phys.Vec3 to = want.subtract(position());
        double len = to.length();
        // Speed is 0.06 plus 8% of the distance, capped at 0.42; at 3 blocks away that is 0.30 a
        // tick. The tiny-distance check avoids dividing by zero.
        setDeltaMovement(len < 1.0E-3 ? net.minecraft.world.phys.Vec3.ZERO
                : to.scale(Math.min(0.42, 0.06 + len * 0.08) / len));
    }

    @Override
    protected void fight(Player target) {
        double d = this.distanceTo(target);

        // Close range: the palm strike.
        if (d < 3.5 && tickCount >= nextPalm) { nextPalm = tickCount + 28; palm(target, 18.0F); return; }
        if (tickCount >= nextStep) { nextStep = tickCount + 60 + random.nextInt(40); step(target); }

        // Occasionally one of the BIG moves, picked at random from those ready.
        if (tickCount >= nextBig && beamAt < 0) {
            java.util.List<Runnable> can = new java.util.ArrayList<>();
            if (tickCount >= nextQuake) can.add(this::quake);
            if (tickCount >= nextBeam) can.add(() -> cloneBeam(target));
            // The clone cooldown is set inside the lambda so it is only spent when this move is
            // the one picked.
            if (tickCount >= nextClones) can.add(() -> { nextClones = tickCount + 300 + random.nextInt(80); clones(target, 6); });
            // nextBig is only pushed back when a move actually ran; with none ready he checks
            // again next tick.
            if (!can.isEmpty()) { can.get(random.nextInt(can.size())).run(); nextBig = tickCount + 55 + random.nextInt(35); return; }
        }

        // BOLT: two gold orbs, the second aimed further ahead and faster.
        if (tickCount >= nextBolt && hasLineOfSight(target)) {
            nextBolt = tickCount + 18 + random.nextInt(10);
            act(1, 10);
            for (int i = 0; i < 2; i++) {
                // The first orb leads the target by 3 ticks of its motion, the second by 6, each
                // with up to 0.6 blocks of sideways spread.
                net.minecraft.world.phys.Vec3 aim = target.getEyePosition().subtract(0, 0.4, 0)
                        .add(target.getDeltaMovement().scale(3 + i * 3))
                        .add((random.nextDouble() - 0.5) * 1.2, 0,
                                (random.nextDouble() - 0.5) * 1.2);
                MagicOrbEntity.shoot(this, aim, 16747039, 0.38F, 22.0F,
                        1.05 + i * 0.15);
            }
        }
    }

    // --- his moves ----------------------------------------------------------

    /** Close-range palm strike that hurts the target and knocks it away. */
    private void palm(LivingEntity target, float damage) {
        act(2, 10);
        swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        net.minecraft.world.phys.Vec3 away = target.position().subtract(position()).multiply(1, 0, 1);
        // When the target is almost straight above or below him, knockback falls back to +X
        // instead of normalizing a zero vector.
        away = away.lengthSqr() < 1.0E-4 ? new net.minecraft.world.phys.Vec3(1, 0, 0) : away.normalize();
        // Clearing invulnerableTime lets the palm land even right after another hit.
        target.invulnerableTime = 0;
        target.hurt(damageSources().mobAttack(this), damage);
        target.setDeltaMovement(away.x * 2.2, 0.7, away.z * 2.2);
        // hurtMarked makes the server send the new knockback velocity to the client.
        target.hurtMarked = true;
        server().sendParticles(SoulTint.dust(1.4F), target.getX(), target.getY() + 1.0, target.getZ(),
                24, 0.4, 0.5, 0.4, 0.05);
        level().playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                net.minecraft.sounds.SoundSource.HOSTILE, 1.5F, 0.8F);
    }

    /** STEP: teleport to a random spot 9 blocks around the target that stays inside the arena. */
    private void step(LivingEntity at) {
        net.minecraft.world.phys.Vec3 home = soul.home();
        // Up to six random spots are tried; if all fall 44 or more blocks from home he does not
        // move.
        for (int tries = 0; tries < 6; tries++) {
            double a = random.nextDouble() * Math.PI * 2;
            net.minecraft.world.phys.Vec3 to = at.position().add(Math.cos(a) * 9.0,
                    2.5 + random.nextDouble() * 2.0, Math.sin(a) * 9.0);
            // This bound is 44, looser than the 40-block clamp in hover.
            if (Math.hypot(to.x - home.x, to.z - home.z) < 44.0) {
                server().sendParticles(SoulTint.dust(1.4F), getX(), getY() + 1.0, getZ(), 30, 0.3, 0.8, 0.3, 0.05);
                teleportTo(to.x, to.y, to.z);
                level().playSound(null, to.x, to.y, to.z, net.minecraft.sounds.SoundEvents.ILLUSIONER_MIRROR_MOVE,
                        net.minecraft.sounds.SoundSource.HOSTILE, 1.5F, 1.0F);
                return;
            }
        }
    }

    /** CLONES: a ring of n mirror clones around the target. */
    private void clones(LivingEntity around, int n) {
        act(1, 14);
        for (int i = 0; i < n; i++) {
            SorcererClone clone = new SorcererClone(com.melmelix.registry.ModEntities.SORCERER_CLONE.get(), level());
            clone.look((byte) 2);
            clone.circle(around, i * Mth.TWO_PI / n, true);
            soul.minion(clone);
            level().addFreshEntity(clone);
        }
        level().playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.ILLUSIONER_MIRROR_MOVE,
                net.minecraft.sounds.SoundSource.HOSTILE, 2.0F, 0.8F);
    }

    /** QUAKE: a quake wave spreading from the floor below him. */
    private void quake() {
        nextQuake = tickCount + 220 + random.nextInt(80);
        act(3, 24);
        net.minecraft.world.phys.Vec3 floor = floorBelow(position());
        com.melmelix.sanctum.QuakeWaveEntity q = com.melmelix.sanctum.QuakeWaveEntity.create(level(), floor, this);
        level().addFreshEntity(q);
        level().playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.WARDEN_EMERGE,
                net.minecraft.sounds.SoundSource.HOSTILE, 2.0F, 0.7F);
    }

    /** CLONE-BEAM: six clones ring the target, and after the charge a gold beam strikes where the target stands. */
    private void cloneBeam(Player target) {
        nextBeam = tickCount + 380 + random.nextInt(100);
        act(1, 16);
        beamOn = target.getUUID();
        // The clones are given the same 40-tick delay, so their charge ends as the beam fires.
        beamAt = tickCount + 40; // the charge the clone ring visibly builds
        for (int i = 0; i < 6; i++) {
            SorcererClone clone = new SorcererClone(com.melmelix.registry.ModEntities.SORCERER_CLONE.get(), level());
            clone.look((byte) 2);
            clone.ring(target, i * Mth.TWO_PI / 6.0F, beamAt - tickCount);
            soul.minion(clone);
            level().addFreshEntity(clone);
        }
        level().playSound(null, target.getX(), target.getY(), target.getZ(),
                net.minecraft.sounds.SoundEvents.ILLUSIONER_PREPARE_MIRROR, net.minecraft.sounds.SoundSource.HOSTILE, 2.0F, 1.2F);
    }

    private void beamTick() {
        if (beamAt < 0 || tickCount < beamAt) return;
        beamAt = -1;
        // The beam lands where the target is when it fires, not where it stood when cast, and is
        // skipped if the target is gone or dead.
        if (beamOn != null && server().getEntity(beamOn) instanceof LivingEntity t && t.isAlive()) {
            level().addFreshEntity(com.melmelix.sanctum.GoldBeamEntity.create(level(), t.position(), this));
        }
        beamOn = null;
    }

    // =======================================================================
    //  The ultimate. At half health he rises and charges; enough damage
    //  during the charge breaks it. If the charge completes, a hole opens
    //  over the arena and nukes drop for the length of the fury.
    // =======================================================================

    /** Top of the first solid or fluid block below {@code p} within 64 blocks, else 3 blocks below {@code p}. */
    private net.minecraft.world.phys.Vec3 floorBelow(net.minecraft.world.phys.Vec3 p) {
        net.minecraft.core.BlockPos.MutableBlockPos q = net.minecraft.core.BlockPos.containing(p).mutable();
        // The scan stops at 64 blocks or at the bottom of the world, whichever comes first.
        for (int i = 0; i < 64 && q.getY() > level().getMinBuildHeight(); i++) {
            if (!level().getBlockState(q).getCollisionShape(level(), q).isEmpty() || !level().getFluidState(q).isEmpty()) {
                return new net.minecraft.world.phys.Vec3(p.x, q.getY() + 1, p.z);
            }
            q.move(0, -1, 0);
        }
        return new net.minecraft.world.phys.Vec3(p.x, p.y - 3, p.z);
    }
    /**
     * The break threshold is 15% of max health, but never below 1.
     */
    private float ultStop() { return Math.max(1.0F, this.getMaxHealth() * STOP_SHARE); }

    private net.minecraft.world.phys.Vec3 ultSpot() {
        // The casting spot is 4 blocks above the floor found under a point 6 above home.
        return floorBelow(soul.home().add(0, 6, 0)).add(0, 4, 0);
    }
    /** Action-bar message to every fighter. */
    private void tell(String key) {
        for (net.minecraft.server.level.ServerPlayer p : soul.fighters()) {
            p.displayClientMessage(net.minecraft.network.chat.Component.translatable(key)
                    .withStyle(net.minecraft.ChatFormatting.GOLD), true);
        }
    }

    /** Starts the ultimate's charge. */
    private void startCharge() {
        ultT = 0;
        ultMeter = 0.0F;
        ultFrom = position();
        beamAt = -1; beamOn = null; // cancel any pending beam
        this.entityData.set(ULT, 0);
        this.entityData.set(com.melmelix.sanctum.SorcererEntity.ACT, 0);
        actT = 0;
        still();
        level().playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT,
                net.minecraft.sounds.SoundSource.HOSTILE, 4.0F, 0.6F);
        level().playSound(null, getX(), getY(), getZ(), net.minecraft.sounds.SoundEvents.ILLUSIONER_PREPARE_BLINDNESS,
                net.minecraft.sounds.SoundSource.HOSTILE, 3.0F, 0.7F);
        tell("message.melmelix.soul_form.ancient_one_ult");
    }

    /** Rise to the ultimate spot, then hang there gathering until the charge completes. */
    private void charging() {
        ServerLevel level = server();
        ultT++;
        // ULT is capped at CHARGE + 40, the same value startFury sets, so clients see the charge
        // as full.
        this.entityData.set(ULT, Math.min(ultT, CHARGE + 40));

        // Smoothstep up to the casting spot over the first two seconds.
        net.minecraft.world.phys.Vec3 spot = ultSpot();
        float k = Mth.clamp(ultT / 40.0F, 0.0F, 1.0F);
        // Smoothstep k*k*(3-2k) starts and stops the rise gently; after 40 ticks k stays 1 and he
        // stays on the spot.
        setPos(ultFrom.lerp(spot, k * k * (3.0F - 2.0F * k)));
        still();

        // Charge progress, 0..1: the sounds speed up and rise as it fills.
        float c = Mth.clamp(ultT / (float) CHARGE, 0.0F, 1.0F);

        // Two spiralling arms of dust around him.
        net.minecraft.world.phys.Vec3 at = position().add(0.0, 1.0, 0.0);
        for (int arm = 0; arm < 2; arm++) {
            double a = ultT * 0.35 + arm * Math.PI;
            double r = 1.6 + 0.6 * Math.sin(ultT * 0.07);
            double y = ((ultT * 0.06 + arm * 0.5) % 1.0) * 2.6 - 0.6;
            level.sendParticles(SoulTint.dust(1.2F), at.x + Math.cos(a) * r, at.y + y, at.z + Math.sin(a) * r, 1, 0, 0, 0, 0);
        }
        if (ultT % 20 == 0) level.playSound(null, at.x, at.y, at.z, net.minecraft.sounds.SoundEvents.BEACON_AMBIENT,
                net.minecraft.sounds.SoundSource.HOSTILE, 4.0F, 0.6F + c);
        // The heartbeat speeds up as the charge fills: every 32 ticks, every 16 above 60%, every 8
        // above 85%.
        int beat = c > 0.85F ? 8 : c > 0.6F ? 16 : 32;
        if (ultT % beat == 0) level.playSound(null, at.x, at.y, at.z, net.minecraft.sounds.SoundEvents.WARDEN_HEARTBEAT,
                net.minecraft.sounds.SoundSource.HOSTILE, 4.0F, 0.7F + c * 0.8F);

        // The warning comes 40 ticks, two seconds, before the charge completes.
        if (ultT == CHARGE - 40) {
            tell("message.melmelix.soul_form.ancient_one_ult_soon");
        }
        if (ultT >= CHARGE) startFury();
    }

    /** Enough damage during the charge breaks it: the ultimate is spent and the fight goes on. */
    private void ultBroken() {
        ultT = -1;
        ultDone = true;
        this.entityData.set(ULT, -1);
        stunT = 0;
        this.entityData.set(STUNNED, false);
        nextBig = tickCount + 60;
        nextStep = tickCount + 30;
        net.minecraft.world.phys.Vec3 c = position().add(0.0, 1.0, 0.0);
        server().sendParticles(SoulTint.dust(2.5F), c.x, c.y, c.z, 90, 1.6, 1.2, 1.6, 0.0);
        server().sendParticles(net.minecraft.core.particles.ParticleTypes.FLASH, c.x, c.y, c.z, 1, 0, 0, 0, 0);
        level().playSound(null, c.x, c.y, c.z, net.minecraft.sounds.SoundEvents.BEACON_DEACTIVATE,
                net.minecraft.sounds.SoundSource.HOSTILE, 5.0F, 0.6F);
        level().playSound(null, c.x, c.y, c.z, net.minecraft.sounds.SoundEvents.GLASS_BREAK,
                net.minecraft.sounds.SoundSource.HOSTILE, 4.0F, 0.6F);
        tell("message.melmelix.soul_form.ult_broken");
    }

    /** Stunned: he sinks a little and sparks until the stun runs out. */
    private void stunnedTick() {
        stunT--;
        still();
        // He sinks 0.02 a tick for the first 50 ticks of a full stun, one block in all.
        if (stunT > STUN - 50) setPos(getX(), getY() - 0.02, getZ()); // sinking while the stun is fresh
        if (stunT % 4 == 0) {
            server().sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                    getX(), getY() + 1.0, getZ(), 6, 0.35, 0.6, 0.35, 0.15);
        }
        // The stun ends here; nextBig and nextStep give the fighters a short breather before he
        // attacks again.
        if (stunT <= 0) {
            this.entityData.set(STUNNED, false);
            nextBig = tickCount + 60;
            nextStep = tickCount + 30;
        }
    }

    /** The charge completed: open the hole and start the fury. */
    private void startFury() {
        ultT = -1;
        ultDone = true;
        furyT = 0;
        // ultT is reset and ultDone set first so the charge branch never runs again and the health
        // floor drops to 1.
        this.entityData.set(ULT, CHARGE + 40);
        ServerLevel level = server();

        // The hole above the arena, open for the length of the fury.
        net.minecraft.world.phys.Vec3 c = floorBelow(soul.home().add(0, 6, 0)).add(0, 5, 0);
        SoulHoleEntity h = SoulHoleEntity.open(level, c, this, FURY);
        soul.minion(h);
        level.addFreshEntity(h);
        hole = h.getUUID();

        net.minecraft.world.phys.Vec3 at = position().add(0.0, 1.0, 0.0);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLASH, at.x, at.y, at.z, 2, 0.5, 0.5, 0.5, 0);
        level.playSound(null, at.x, at.y, at.z, net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE, net.minecraft.sounds.SoundSource.HOSTILE, 6.0F, 0.5F);
        level.playSound(null, at.x, at.y, at.z, net.minecraft.sounds.SoundEvents.WARDEN_SONIC_BOOM, net.minecraft.sounds.SoundSource.HOSTILE, 4.0F, 0.5F);
        tell("message.melmelix.soul_form.ancient_one_fury");
    }

    /** The fury: a nuke drops every {@code NUKE_GAP} ticks until shortly before it ends. */
    private void furyTick() {
        ServerLevel level = server();
        furyT++;
        still();
        // Drops stop 40 ticks before the fury ends, so the last one lands while the hole is still
        // open.
        if (furyT % NUKE_GAP == 0 && furyT < FURY - 40) {
            // Three times in four aim ahead of a random fighter, else at a random spot in the arena.
            java.util.List<ServerPlayer> fs = soul.fighters();
            net.minecraft.world.phys.Vec3 aim;
            if (!fs.isEmpty() && random.nextInt(4) != 0) {
                ServerPlayer p = fs.get(random.nextInt(fs.size()));
                // Aim leads the fighter by 20 ticks of its motion, with up to 3 blocks of random
                // offset on each axis.
                aim = p.position().add(p.getDeltaMovement().scale(20))
                        .add((random.nextDouble() - 0.5) * 6.0, 0, (random.nextDouble() - 0.5) * 6.0);
            } else {
                // Random spots lie 6 to 34 blocks from home.
                double a = random.nextDouble() * Math.PI * 2, r = 6.0 + random.nextDouble() * 28.0;
                aim = soul.home().add(Math.cos(a) * r, 0, Math.sin(a) * r);
            }
            net.minecraft.world.phys.Vec3 ground = floorBelow(new net.minecraft.world.phys.Vec3(aim.x,
                    Math.max(aim.y, soul.home().y) + 20, aim.z));
            SoulNukeEntity n = SoulNukeEntity.drop(level, ground, this, 46);
            soul.minion(n);
            level.addFreshEntity(n);
        }
        if (furyT >= FURY) {
            endFury();
            nextBig = tickCount + 60;
            nextStep = tickCount + 30;
        }
    }

    private void endFury() {
        furyT = -1;
        this.entityData.set(ULT, -1);
        // Collapse the hole if it is still there.
        if (hole != null && server().getEntity(hole) instanceof SoulHoleEntity h) h.collapse();
        hole = null;
    }

    // --- lifecycle ----------------------------------------------------------

    @Override
    public void setHealth(float health) {
        // Server-side health loss goes through the morph, fury, charge and phase gates.
        if (!mayDie && level() != null && !level().isClientSide && health < this.getHealth()) {
            if (SoulMorph.morphing(morph()) || pendingEnd || furyT >= 0) {
                health = this.getHealth(); // no health loss during the morph, the pending end or the fury
            } else if (ultT >= 0) {
                // While charging, damage fills the break meter instead of taking health.
                ultMeter += Math.min(this.getHealth() - health, 60.0F);
                health = this.getHealth();
                server().sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                        getX(), getY() + 1.2, getZ(), 8, 0.4, 0.5, 0.4, 0.3);
                // Breaking ends the charge before startFury can run, and ultDone is set so the
                // half-health gate will not queue a second charge.
                if (ultMeter >= ultStop()) ultBroken();
            } else {
                // Held at half health until the ultimate, at 1 HP after it.
                health = soul == null ? health : soul.limit(this.getHealth(), health);
                // Before the ultimate the floor is half max health (500 of 1000); after it the
                // floor is 1, and reaching it queues the death morph instead of letting him die.
                float floor = ultDone ? 1.0F : this.getMaxHealth() * 0.5F;
                if (health < floor) {
                    // Min keeps health from rising when the hit started below the floor; the flag
                    // hands the phase change to the next server tick rather than running it
                    // mid-hurt.
                    health = Math.min(this.getHealth(), floor);
                    if (ultDone) pendingEnd = true; else pendingUlt = true;
                }
            }
        }
        boolean was = mayDie;
        mayDie = true;
        // mayDie is raised around the super call and restored in finally, so a nested setHealth
        // from the superclass skips these gates and an exception cannot leave it set.
        try { super.setHealth(health); } finally { mayDie = was; }
    }

    /** Server-side hits are refused during the morph, a pending end, a pending ultimate and the fury; the rest are tinted. */
    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Damage that bypasses invulnerability, and all client-side calls, skip the refusals and
        // the tint push.
        if (source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY) || level().isClientSide) {
            return super.hurt(source, amount);
        }
        // pendingUlt with ultT < 0 covers the gap between crossing half health and the next tick
        // that starts the charge; once ultT >= 0 hits are let through to fill the break meter.
        if (SoulMorph.morphing(morph()) || pendingEnd || (pendingUlt && ultT < 0) || furyT >= 0) return false;
        // push and pop bracket the super call in try/finally so the tint state stays balanced even
        // if hurt throws.
        SoulTint.push();
        try {
            return super.hurt(source, amount);
        } finally {
            SoulTint.pop();
        }
    }

    @Override
    public void die(net.minecraft.world.damagesource.DamageSource source) {
        super.die(source);
        if (!level().isClientSide) soul.killed();
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        soul.seenBy(player, bossBar);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        soul.unseenBy(player);
    }

    @Override
    public void remove(net.minecraft.world.entity.Entity.RemovalReason reason) {
        if (!level().isClientSide) soul.removed();
        super.remove(reason);
    }

    @Override
    public boolean isPickable() { return super.isPickable() && !SoulMorph.morphing(morph()); }

    // Never saved with the world.
    @Override
    public boolean shouldBeSaved() { return false; }

    // No interaction.
    @Override
    protected net.minecraft.world.InteractionResult mobInteract(Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) { super.addAdditionalSaveData(tag); }
}
