package com.melmelix.sanctum;

import com.melmelix.MelmeLixMod;
import com.melmelix.boss.FlyingBoss;
import com.melmelix.boss.MagicOrbEntity;
import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.Slayable;
import com.melmelix.magic.Spell;
import com.melmelix.magic.Spellbook;
import com.melmelix.magic.Spells;
import com.melmelix.npc.Dialogue;
import com.melmelix.npc.Summoned;
import com.melmelix.npc.Talker;
import com.melmelix.party.PartyVote;
import com.melmelix.power.Forcefield;
import com.melmelix.registry.ModEntities;
import com.melmelix.soulstone.forms.SoulForm;
import com.melmelix.stones.EncounterLock;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Sorcerer Supreme: a flying boss fought in the Sanctum (driven by
 * {@link SanctumArena}) or summoned free. The fight has a first half, a
 * pause at half health, a second half in the Mirror Dimension with a
 * Time Stone ultimate, and a fall scene that ends it.
 *
 * <p>{@code setHealth} refuses the killing blow while the fight runs, so
 * the pause and the fall always play; {@link #slay()} ends the fight
 * directly.
 */
public class SorcererEntity extends FlyingBoss implements Talker, Slayable {
    /** Gold used by the bolts. */
    public static final int GOLD = 0xFFB030;

    // Stages.
    public static final int STAGE_IDLE = 0;   // waiting to be talked to
    public static final int STAGE_FIGHT = 1;  // first half
    public static final int STAGE_PAUSE = 2;  // held at half health, the Eye opening
    public static final int STAGE_MIRROR = 3; // second half, in the Mirror Dimension
    public static final int STAGE_FALLEN = 4; // defeat scene

    // Pause timeline (ticks).
    public static final int P_EYE = 22;      // the Eye opens
    public static final int P_SPEAK = 30;    // he speaks
    public static final int P_CRACK = 70;
    public static final int P_SWAP = 112;
    public static final int P_SPLIT = 120;
    public static final int P_END = 215;

    // Fall timeline.
    public static final int F_CLOSE = 18;    // the Eye closes
    public static final int F_SHATTER = 48;
    public static final int F_BACK = 64;     // kneeling from here on
    public static final int F_SPEAK = 84;    // the defeat line
    public static final int F_FADE = 160;    // fade begins
    public static final int F_FADE_END = 220; // gone
    public static final int F_RIFT = 205;
    public static final int F_EYE = 430;

    // Actions (synced; the model animates off these).
    public static final int ACT_NONE = 0;
    public static final int ACT_CAST = 1;
    public static final int ACT_PALM = 2;
    public static final int ACT_RAISE = 3;

    // Time Stone finale (STAGE_MIRROR).
    public static final int ULT_FLOAT = 60;     // ticks to float to the casting spot
    public static final int ULT_CHARGE = 440;   // ticks of charging before the journey
    public static final int ULT_STUN = 100;     // stun after the charge is broken
    public static final float ULT_STOP_SHARE = 0.15f; // share of max health that breaks the charge
    public static final double ULT_UP = 3.5;    // casting height above the arena centre

    protected static final EntityDataAccessor<Integer> STAGE =
            SynchedEntityData.defineId(SorcererEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PHASE_T =
            SynchedEntityData.defineId(SorcererEntity.class, EntityDataSerializers.INT);
    protected static final EntityDataAccessor<Integer> ACT =
            SynchedEntityData.defineId(SorcererEntity.class, EntityDataSerializers.INT);
    /** Ticks of the casting so far; negative while not casting. */
    protected static final EntityDataAccessor<Integer> ULT =
            SynchedEntityData.defineId(SorcererEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> JOURNEY =
            SynchedEntityData.defineId(SorcererEntity.class, EntityDataSerializers.BOOLEAN);
    /** Stunned after the charge was broken. */
    protected static final EntityDataAccessor<Boolean> STUNNED =
            SynchedEntityData.defineId(SorcererEntity.class, EntityDataSerializers.BOOLEAN);
    private static final ResourceLocation EYE_STRENGTH =
            MelmeLixMod.id("eye_strength");
    private static final ResourceLocation EYE_ARMOR =
            MelmeLixMod.id("eye_armor");
    /** First-half bolt. */
    private static final Spell BOLT =
            Spells.bolt("golden_bolt", GOLD, 18f, 45);
    /** Second-half bolt: harder and faster. */
    private static final Spell BOLT_EYE =
            Spells.bolt("golden_bolt_eye", GOLD, 24f, 28);

    private final Spellbook spells = new Spellbook();

    /** Where he stands when idle. */
    private Vec3 home;

    /** Clock for the current action. */
    private int actT;
    private int nextPalm;
    private int nextClones;
    private int nextStep;
    private int nextBig;
    private int nextQuake;
    private int nextThrow;
    private int nextAstral;
    private int nextBeam;
    private int nextChunk = -1;
    /** The big mirror formation currently flying. */
    private UUID chunk;
    /** The beam's target, and the tick the beam lands (-1: none). */
    private UUID beamOn;
    private int beamAt = -1;

    /** Where the fall settles him, found once when the fall starts. */
    private Vec3 settle;

    private boolean pendingPause;
    private boolean pendingFall;
    /** Lets damage go below the health floors. */
    protected boolean mayDie;
    /** The casting has happened; it is not started twice. */
    private boolean ultDone;
    private boolean pendingUlt;
    private boolean ultCharging;
    private int ultT;
    private int stunT;
    private int journeyT = -1;
    private float ultMeter;
    private float ultNeed = 1f;
    /** A free bout's casting spot (null otherwise). */
    private Vec3 freeUlt;

    public SorcererEntity(EntityType<? extends SorcererEntity> type, Level level) {
        super(type, level, Component.translatable(
                "entity.melmelix.sorcerer_supreme"),
                BossEvent.BossBarColor.GREEN);
    }

    public static SorcererEntity atHome(Level level, Vec3 h) {
        SorcererEntity s = new SorcererEntity(ModEntities.SORCERER_SUPREME.get(), level);
        s.home = h;
        s.moveTo(h.x, h.y, h.z, 180f, 0f);
        s.setYHeadRot(180f);
        s.setActive(false);
        return s;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 800)
                .add(Attributes.ATTACK_DAMAGE, 14)
                .add(Attributes.MOVEMENT_SPEED, 0.34)
                .add(Attributes.FLYING_SPEED, 0.30)
                .add(Attributes.ARMOR, 18)
                .add(Attributes.ARMOR_TOUGHNESS, 10)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 64);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(STAGE, STAGE_IDLE);
        builder.define(PHASE_T, 0);
        builder.define(ACT, ACT_NONE);
        builder.define(ULT, -1);
        builder.define(JOURNEY, false);
        builder.define(STUNNED, false);
    }

    /** Client side: everything below is read from synced data. */
    public int stage() {
        return entityData.get(STAGE);
    }

    public int phaseTicks() {
        return entityData.get(PHASE_T);
    }

    public int act() {
        return entityData.get(ACT);
    }

    public boolean inMirror() {
        return stage() == STAGE_MIRROR;
    }

    /** -1 not casting; 0..ULT_CHARGE while charging. */
    public int ultTicks() {
        return entityData.get(ULT);
    }

    /** The casting as 0..1 progress, or -1 when he isn't casting. */
    public float ultCharge(float partial) {
        int t = ultTicks();
        // Adding partial before dividing smooths the client animation between ticks; at t 220 the
        // charge reads 220 / 440 = 0.5.
        return t < 0 ? -1f : Mth.clamp((t + partial) / (float) ULT_CHARGE, 0f, 1f);
    }

    /** Charging the ultimate or holding the journey. */
    public boolean meditating() {
        return ultTicks() >= 0 || entityData.get(JOURNEY);
    }

    public boolean journeying() {
        return entityData.get(JOURNEY);
    }

    public boolean stunned() {
        return entityData.get(STUNNED);
    }

    /** The Eye, 0 shut to 1 open (fades in during the pause, held open
     *  in the Mirror Dimension, fades out during the fall). */
    public float eyeOpen(float partial) {
        float t = phaseTicks() + partial;
        return switch (stage()) {
            // The Eye opens over 30 ticks starting at P_EYE, fully open at tick 52.
            case STAGE_PAUSE -> Mth.clamp((t - P_EYE) / 30f, 0f, 1f);
            case STAGE_MIRROR -> 1f;
            // The Eye closes over 25 ticks from F_CLOSE, shut at tick 43.
            case STAGE_FALLEN -> 1f - Mth.clamp((t - F_CLOSE) / 25f, 0f, 1f);
            default -> 0f;
        };
    }

    /** Is the Eye worn? During the pause, the second half, and the fall
     *  until F_FADE_END. */
    public boolean wearsEye() {
        return stage() == STAGE_PAUSE || stage() == STAGE_MIRROR
                || (stage() == STAGE_FALLEN && phaseTicks() < F_FADE_END);
    }

    /** Kneeling in the fall, from F_BACK on. */
    public boolean kneeling() {
        return stage() == STAGE_FALLEN && phaseTicks() >= F_BACK;
    }

    /** 1 standing, 0 gone after the fade. */
    public float alpha(float partial) {
        if (stage() != STAGE_FALLEN) {
            return 1f;
        }
        float t = phaseTicks() + partial;
        // Fades over 60 ticks from F_FADE, matching F_FADE_END at 220.
        return 1f - Mth.clamp((t - F_FADE) / 60f, 0f, 1f);
    }

    // The Talker.

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the main hand and an idle, inactive sorcerer open the dialogue, so one click does
        // not fire twice and a running fight cannot be restarted.
        if (hand != InteractionHand.MAIN_HAND || isActive() || stage() != STAGE_IDLE) {
            return InteractionResult.PASS;
        }
        if (player instanceof ServerPlayer sp) {
            Dialogue.show(sp, this,
                    Component.translatable("dialogue.melmelix.sorcerer.greet"),
                    List.of(Component.translatable("dialogue.melmelix.sorcerer.fight"),
                            Component.translatable("dialogue.melmelix.farewell")));
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public Component speakerName() {
        return Component.translatable("entity.melmelix.sorcerer_supreme");
    }

    @Override
    public void skipDialogue(ServerPlayer player) {
        SanctumArena a = arena();
        if (a != null) {
            a.skipScene(this);
        }
    }

    @Override
    public void choose(ServerPlayer player, int option) {
        if (option != 0 || isActive() || stage() != STAGE_IDLE) {
            return;
        }
        SanctumArena a = arena();
        // One encounter at a time: a busy lock refuses with a message
        if (a != null && player instanceof ServerPlayer sp
                && !EncounterLock.of("eye").free(sp)) {
            EncounterLock.of("eye").busy(sp);
            return;
        }
        if (a != null) {
            // The vote callback may run later, so arena and state are checked again before
            // starting.
            PartyVote.gate(player, PartyVote.ANCIENT_ONE, () -> {
                SanctumArena aa = arena();
                if (aa != null && isAlive() && !isRemoved()
                        && !isActive() && stage() == STAGE_IDLE) {
                    aa.begin(this);
                }
            });
        }
    }

    /** Summoned free: no sanctum, no arena scenes. */
    public void summonFree(Vec3 at) {
        markFree();
        home = at;
        begin();
    }

    private SanctumArena arena() {
        return free() ? null : SanctumArena.find(this);
    }

    /** Players fighting a free bout. */
    private List<ServerPlayer> freeFighters() {
        return Summoned.fighters(this, 48.0);
    }

    /** The floor below a free bout (up to 16 blocks down). */
    private double freeFloor() {
        var p = blockPosition().mutable();
        // Searches 16 blocks down from his own block for a sturdy top face; the floor is one above
        // that block. With none found it falls back to 3 below him.
        for (int down = 0; down < 16; down++) {
            if (level().getBlockState(p).isFaceSturdy(level(), p, Direction.UP)) {
                return p.getY() + 1.0;
            }
            p.move(0, -1, 0);
        }
        return getY() - 3.0;
    }

    /** Starts the first half. */
    public void begin() {
        entityData.set(STAGE, STAGE_FIGHT);
        entityData.set(PHASE_T, 0);
        setActive(true);
        spells.delay(this, BOLT, 30);
        nextClones = tickCount + 200;
        nextPalm = tickCount + 40;
    }

    /** Says a line to everyone in the arena. */
    private void say(String key, int ticks) {
        SanctumArena a = arena();
        if (a == null) {
            return;
        }
        for (ServerPlayer p : a.players()) {
            Dialogue.say(p, this, Component.translatable(key), ticks);
        }
    }

    private void act(int what, int ticks) {
        entityData.set(ACT, what);
        actT = ticks;
    }

    // The fight.

    @Override
    protected double preferredDistance() {
        return inMirror() ? 10.0 : 7.0;
    }

    @Override
    protected double preferredHeight() {
        return inMirror() ? 3.0 : 1.5;
    }

    @Override
    protected void customServerAiStep() {
        if (actT > 0 && --actT == 0) {
            entityData.set(ACT, ACT_NONE);
        }
        // Stage changes requested from setHealth run here
        if (pendingPause && stage() == STAGE_FIGHT) {
            pendingPause = false;
            SanctumArena a = arena();
            if (a != null) {
                a.startPause(this);
            } else {
                // With no arena there is no pause scene, so a free bout goes straight to the
                // second half.
                startMirror();
            }
        }
        // In a free bout pendingFall is cleared and nothing starts; the free floor is 0 after the
        // ultimate, so the killing blow ends the fight instead.
        if (pendingFall && stage() == STAGE_MIRROR) {
            pendingFall = false;
            SanctumArena a = arena();
            if (a != null) {
                a.startFall(this);
            }
        }
        int st = stage();
        if (st == STAGE_PAUSE || st == STAGE_FALLEN) {
            // Held still during the scenes
            bossBar.setVisible(false);
            setDeltaMovement(Vec3.ZERO);
        } else {
            // The ultimate takes over the tick while it runs
            if (st == STAGE_MIRROR && ultTick()) {
                return;
            }
            super.customServerAiStep();
            if (st == STAGE_MIRROR) {
                beamTick();
            }
        }
    }

    @Override
    protected void fight(Player target) {
        // An astral target is fought through its body
        LivingEntity mark = Astral.body(target);
        LivingEntity at = mark != null ? mark : target;
        double d = distanceTo(at);
        boolean mirror = inMirror();

        // The Palm at close range (both halves)
        if (d < 3.5 && tickCount >= nextPalm) {
            // Palm cooldown is 30 ticks in the mirror, 45 in the first half.
            nextPalm = tickCount + (mirror ? 30 : 45);
            palm(at, mirror ? 16f : 10f);
            return;
        }
        if (!mirror) {
            // First half: clones, else the bolt
            if (tickCount >= nextClones && hasLineOfSight(at)) {
                nextClones = tickCount + 480 + random.nextInt(80);
                clones(at, 5, false);
                return;
            }
            spells.tryCast(this, BOLT, at);
            return;
        }

        // The Mirror Dimension repertoire.
        if (tickCount >= nextStep) {
            nextStep = tickCount + 70 + random.nextInt(40);
            step(at);
        }
        // The big formation, one at a time
        if (nextChunk < 0) {
            nextChunk = tickCount + 200 + random.nextInt(100);
        }
        // The big formation waits while a beam is pending and while the previous one still flies.
        if (tickCount >= nextChunk && beamAt < 0 && !chunkFlying()) {
            bigChunk(at);
            return;
        }

        if (tickCount >= nextBig && beamAt < 0) {
            List<Runnable> can = new ArrayList<>();
            if (tickCount >= nextQuake) {
                can.add(this::quake);
            }
            if (tickCount >= nextThrow) {
                can.add(() -> hurl(at));
            }
            // An astral target cannot be struck astrally again, and needs to be within 20 blocks
            // and in sight.
            if (tickCount >= nextAstral && mark == null && d < 20 && hasLineOfSight(target)) {
                can.add(() -> astral(target));
            }
            if (tickCount >= nextBeam) {
                can.add(() -> cloneBeam(target));
            }
            if (tickCount >= nextClones) {
                can.add(() -> {
                    nextClones = tickCount + 320 + random.nextInt(80);
                    clones(at, 6, true);
                });
            }
            if (!can.isEmpty()) {
                can.get(random.nextInt(can.size())).run();
                // nextBig is only pushed when a big move actually ran, so with none ready the
                // spellbook runs and the big roll retries next tick.
                nextBig = tickCount + 60 + random.nextInt(40);
                return;
            }
        }
        // Otherwise the spellbook: halt, freeze, slow, haste, then the bolt.
        if (spells.tryCast(this, Spells.HALT_PROJECTILES, at)
                || spells.tryCast(this, Spells.TIME_FREEZE, at)
                || spells.tryCast(this, Spells.TIME_SLOW, at)
                || spells.tryCast(this, Spells.HASTE, at)) {
            act(ACT_CAST, 12);
        } else if (spells.tryCast(this, BOLT_EYE, at)) {
            act(ACT_CAST, 10);
        }
    }

    // The techniques.

    /** An open palm at close range: damage and a strong knockback. */
    private void palm(LivingEntity target, float damage) {
        act(ACT_PALM, 10);
        swing(InteractionHand.MAIN_HAND);
        Vec3 away = target.position().subtract(position()).multiply(1, 0, 1);
        // A target straight above or below has no horizontal direction, so +X is used.
        away = away.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : away.normalize();
        // Ignores the target's invulnerability frames
        target.invulnerableTime = 0;
        target.hurt(damageSources().mobAttack(this), damage);
        target.setDeltaMovement(away.x * 2.0, 0.6, away.z * 2.0);
        target.hurtMarked = true;
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(new DustParticleOptions(new Vector3f(1.0f, 0.75f, 0.25f), 1.4f),
                    target.getX(), target.getY() + 1.0, target.getZ(),
                    24, 0.4, 0.5, 0.4, 0.05);
        }
        level().playSound(null, getX(), getY(), getZ(),
                SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.HOSTILE, 1.5f, 0.8f);
    }

    /** Clones circling the target. */
    private void clones(LivingEntity around, int n, boolean fast) {
        act(ACT_CAST, 14);
        for (int i = 0; i < n; i++) {
            SorcererClone clone = new SorcererClone(ModEntities.SORCERER_CLONE.get(), level());
            clone.circle(around, i * Mth.TWO_PI / n, fast);
            level().addFreshEntity(clone);
            ownClone(clone);
        }
        level().playSound(null, getX(), getY(), getZ(),
                SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.HOSTILE, 2.0f, 0.8f);
    }

    /** Adds a clone to his tracked boss fight. */
    private void ownClone(SorcererClone clone) {
        var fight = BossFights.of(this);
        if (fight != null) {
            fight.boss(clone);
        }
    }

    /** Teleports to a random spot around the target: inside the mirror
     *  arena, or anywhere free of collisions in a free bout. */
    private void step(LivingEntity at) {
        SanctumArena arena = arena();
        if (arena == null && !free()) {
            return;
        }
        Vec3 c = arena == null ? null : arena.mirrorCentre();
        for (int tries = 0; tries < 6; tries++) {
            double a = random.nextDouble() * Math.PI * 2;
            Vec3 to = at.position().add(Math.cos(a) * 9, 2.5 + random.nextDouble() * 2, Math.sin(a) * 9);
            // In a free bout a spot is accepted only if his box fits there; in the arena only if
            // within 32 blocks of the mirror centre horizontally. After 6 failed tries he stays
            // put.
            boolean ok = c == null
                    ? level().noCollision(this, getBoundingBox().move(to.subtract(position())))
                    : Math.hypot(to.x - c.x, to.z - c.z) < 32.0;
            if (ok) {
                ((ServerLevel) level()).sendParticles(ParticleTypes.END_ROD, getX(), getY() + 1,
                        getZ(), 20, 0.3, 0.8, 0.3, 0.05);
                teleportTo(to.x, to.y, to.z);
                level().playSound(null, to.x, to.y, to.z,
                        SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.HOSTILE, 1.5f, 1.2f);
                return;
            }
        }
    }

    /** A shockwave along the floor. */
    private void quake() {
        nextQuake = tickCount + 240 + random.nextInt(80);
        act(ACT_RAISE, 24);
        SanctumArena arena = arena();
        double floor = arena != null ? arena.mirrorCentre().y
                : free() ? freeFloor() : getY() - 3.0;
        level().addFreshEntity(QuakeWaveEntity.create(level(),
                new Vec3(getX(), floor, getZ()), this));
        level().playSound(null, getX(), getY(), getZ(),
                SoundEvents.WARDEN_EMERGE, SoundSource.HOSTILE, 2.0f, 0.7f);
    }

    /** Three mirror formations thrown from behind the target's far side. */
    private void hurl(LivingEntity at) {
        nextThrow = tickCount + 200 + random.nextInt(60);
        act(ACT_RAISE, 40);
        SanctumArena arena = arena();
        Vec3 c = arena != null ? arena.mirrorCentre() : position();
        // The angle points from the centre past the target's far side; the three formations spread
        // 0.7 radians apart around it.
        double base = Math.atan2(at.getZ() - c.z, at.getX() - c.x) + Math.PI;
        for (int i = 0; i < 3; i++) {
            double a = base + (i - 1) * 0.7;
            Vec3 from = c.add(Math.cos(a) * 30, -3.0, Math.sin(a) * 30);
            level().addFreshEntity(MirrorFormationEntity.create(level(), from, this,
                    at, 26 + i * 12, random.nextLong()));
        }
        level().playSound(null, getX(), getY(), getZ(),
                SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.HOSTILE, 2.0f, 0.6f);
    }

    /** Is the big formation still flying? */
    private boolean chunkFlying() {
        return chunk != null && level() instanceof ServerLevel sl
                && sl.getEntity(chunk) instanceof MirrorFormationEntity f && f.isAlive();
    }

    /** One big mirror formation dropped at the target. */
    private void bigChunk(LivingEntity at) {
        nextChunk = tickCount + 500 + random.nextInt(200);
        act(ACT_RAISE, 30);
        SanctumArena arena = arena();
        Vec3 c = arena != null ? arena.mirrorCentre() : position();
        // A random start point inside the arena, else straight behind the target
        Vec3 from = null;
        // Up to 8 random starts 24 blocks around the target are tried, kept only within 33 blocks
        // of the centre; otherwise 30 blocks beyond the target from the centre, 10 above it.
        for (int tries = 0; tries < 8 && from == null; tries++) {
            double a = random.nextDouble() * Math.PI * 2;
            Vec3 p = at.position().add(Math.cos(a) * 24, 8 + random.nextDouble() * 4, Math.sin(a) * 24);
            if (Math.hypot(p.x - c.x, p.z - c.z) < 33.0) {
                from = p;
            }
        }
        if (from == null) {
            double a = Math.atan2(at.getZ() - c.z, at.getX() - c.x) + Math.PI;
            from = new Vec3(c.x + Math.cos(a) * 30, at.getY() + 10, c.z + Math.sin(a) * 30);
        }
        MirrorFormationEntity f = MirrorFormationEntity.createBig(level(), from, this,
                at, 45, random.nextLong());
        level().addFreshEntity(f);
        chunk = f.getUUID();
        level().playSound(null, getX(), getY(), getZ(),
                SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.HOSTILE, 2.0f, 0.5f);
    }

    /** Astral strike: knocks the target's soul out of its body. */
    private void astral(Player target) {
        nextAstral = tickCount + 460 + random.nextInt(100);
        // A forcefield blocks it
        if (Forcefield.shields(target)) {
            level().playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 1.5f, 1.4f);
            return;
        }
        // Appears right in front of the target
        Vec3 front = target.getLookAngle().multiply(1, 0, 1);
        front = front.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : front.normalize();
        Vec3 to = target.position().add(front.scale(1.8));
        teleportTo(to.x, target.getY() + 0.2, to.z);
        getLookControl().setLookAt(target, 90f, 90f);
        act(ACT_PALM, 12);
        swing(InteractionHand.MAIN_HAND);
        if (target instanceof ServerPlayer sp) {
            Astral.knockOut(sp, this);
        }
    }

    /** Clones ring the target; a gold beam lands on it a moment later. */
    private void cloneBeam(Player target) {
        nextBeam = tickCount + 420 + random.nextInt(100);
        act(ACT_CAST, 16);
        beamOn = target.getUUID();
        // The beam lands 44 ticks later; the clones are handed that same delay so their ring
        // matches the beam.
        beamAt = tickCount + 44;
        for (int i = 0; i < 6; i++) {
            SorcererClone clone = new SorcererClone(ModEntities.SORCERER_CLONE.get(), level());
            clone.ring(target, i * Mth.TWO_PI / 6, beamAt - tickCount);
            level().addFreshEntity(clone);
            ownClone(clone);
        }
        level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.ILLUSIONER_PREPARE_MIRROR, SoundSource.HOSTILE, 2.0f, 1.2f);
    }

    /** The beam lands. */
    private void beamTick() {
        if (beamAt < 0 || tickCount < beamAt) {
            return;
        }
        beamAt = -1;
        // If the target has gone or died by then, no beam is made; beamOn is cleared either way.
        if (beamOn != null && ((ServerLevel) level()).getEntity(beamOn) instanceof LivingEntity t
                && t.isAlive()) {
            level().addFreshEntity(GoldBeamEntity.create(level(), t.position(), this));
        }
        beamOn = null;
    }

    // The Pause.

    /** @param t ticks into the pause, driven from the server. */
    public void pausing(int t) {
        // The pause stage is set only on the first call; later calls just advance the synced
        // clock.
        if (stage() != STAGE_PAUSE) {
            entityData.set(STAGE, STAGE_PAUSE);
            setActive(false);
        }
        entityData.set(PHASE_T, t);
        setNoGravity(true);
        noPhysics = true;
        setDeltaMovement(Vec3.ZERO);
        if (!(level() instanceof ServerLevel sl)) {
            return;
        }
        // The Eye opens.
        if (t == P_EYE) {
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_ACTIVATE,
                    SoundSource.HOSTILE, 2.0f, 1.4f);
        }
        if (t == P_SPEAK) {
            say("dialogue.melmelix.sorcerer.mirror", 120);
        }
        // Green particles while the Eye is open.
        if (t >= P_EYE && t % 3 == 0) {
            sl.sendParticles(new DustParticleOptions(new Vector3f(0.3f, 1.0f, 0.45f), 1.0f),
                    getX(), getY() + 1.2, getZ(), 3, 0.25, 0.25, 0.25, 0.0);
        }
    }

    // The Mirror Dimension.

    /** Starts the second half. */
    public void startMirror() {
        entityData.set(STAGE, STAGE_MIRROR);
        entityData.set(PHASE_T, 0);
        // noPhysics is off in a free bout so he collides with terrain there.
        noPhysics = !free();
        setActive(true);
        // The Eye's boosts
        modifier(Attributes.ATTACK_DAMAGE, EYE_STRENGTH, 12);
        modifier(Attributes.ARMOR, EYE_ARMOR, 6);
        // The second half starts at full health
        setHealth(getMaxHealth());
        bossBar.setVisible(true);
        spells.delay(this, Spells.TIME_FREEZE, 80);
        spells.delay(this, Spells.HALT_PROJECTILES, 20);
        nextBig = tickCount + 60;
        nextQuake = tickCount + 120;
        nextThrow = tickCount + 160;
        nextAstral = tickCount + 220;
        nextBeam = tickCount + 260;
        nextClones = tickCount + 90;
        nextStep = tickCount + 80;
    }

    private void modifier(Holder<Attribute> attr, ResourceLocation id, double amount) {
        AttributeInstance inst = getAttribute(attr);
        if (inst != null) {
            // addOrReplace with a fixed id keeps repeated calls from stacking the boost.
            inst.addOrReplacePermanentModifier(new AttributeModifier(id, amount,
                    AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /** Removes the Eye's boosts. */
    private void unboost() {
        for (var a : List.of(Attributes.ATTACK_DAMAGE, Attributes.ARMOR)) {
            AttributeInstance inst = getAttribute(a);
            if (inst != null) {
                inst.removeModifier(EYE_STRENGTH);
                inst.removeModifier(EYE_ARMOR);
            }
        }
    }

    // The Time Stone ultimate.

    private static final Vector3f TIME_GREEN = new Vector3f(0.25f, 1.0f, 0.45f);
    private static final Vector3f TIME_PALE = new Vector3f(0.7f, 1.0f, 0.75f);
    private static final Vector3f TIME_GOLD = new Vector3f(1.0f, 0.8f, 0.3f);

    /** Runs the ultimate while it is active; true if it handled this tick. */
    private boolean ultTick() {
        if (journeyT >= 0) {
            journeyTick();
            return true;
        }
        if (ultCharging) {
            charging();
            return true;
        }
        if (stunT > 0) {
            stunnedTick();
            return true;
        }
        if (pendingUlt && !ultDone) {
            startUltimate();
            return true;
        }
        return false;
    }

    private void bar(boolean ult, float progress) {
        bossBar.setVisible(true);
        bossBar.setColor(BossEvent.BossBarColor.GREEN);
        bossBar.setName(Component.translatable(ult
                ? "boss.melmelix.sorcerer_ult"
                : "entity.melmelix.sorcerer_supreme"));
        bossBar.setProgress(Mth.clamp(progress, 0f, 1f));
    }

    /** Action-bar message to everyone in the fight. */
    private void tellFighters(String key, ChatFormatting color) {
        if (free()) {
            for (ServerPlayer p : freeFighters()) {
                p.displayClientMessage(Component.translatable(key).withStyle(color), true);
            }
        } else {
            SanctumArena a = arena();
            if (a != null) {
                for (ServerPlayer p : a.players()) {
                    p.displayClientMessage(Component.translatable(key).withStyle(color), true);
                }
            }
        }
    }

    /** Where he floats while casting: above the arena centre, or the
     *  spot chosen for a free bout. */
    private Vec3 ultSpot() {
        if (free() && freeUlt != null) {
            return freeUlt;
        }
        SanctumArena a = arena();
        return (a != null ? a.mirrorCentre() : position()).add(0, ULT_UP, 0);
    }

    /** Starts charging the ultimate; enough damage while charging breaks it. */
    private void startUltimate() {
        pendingUlt = false;
        ultCharging = true;
        ultT = 0;
        // A free bout casts just above where he is
        freeUlt = free() ? position().add(0, 1, 0) : null;
        ultMeter = 0f;
        // ultNeed at 800 max health is 800 * 0.15 = 120; each hit adds at most 60 in ultHit, so at
        // least two hits are needed to break the charge. The max with 1 keeps the division in
        // charging() away from zero.
        ultNeed = Math.max(1f, getMaxHealth() * ULT_STOP_SHARE);
        // A pending gold beam is dropped so it cannot land during the charge or journey.
        beamAt = -1;
        beamOn = null;
        entityData.set(ULT, 0);
        entityData.set(ACT, ACT_NONE);
        actT = 0;
        setDeltaMovement(Vec3.ZERO);
        bar(true, 1f);

        level().playSound(null, getX(), getY(), getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 4.0f, 0.6f);
        level().playSound(null, getX(), getY(), getZ(),
                SoundEvents.ILLUSIONER_PREPARE_BLINDNESS, SoundSource.HOSTILE, 3.0f, 0.7f);
        say("dialogue.melmelix.sorcerer.ult", 100);
        tellFighters("message.melmelix.sanctum.ult",
                ChatFormatting.GREEN);
    }

    /** One tick of charging. */
    private void charging() {
        ServerLevel level = (ServerLevel) level();
        ultT++;
        entityData.set(ULT, ultT);
        // The bar counts down from full as damage builds toward ultNeed; at 60 of 120 it shows
        // 0.5.
        bar(true, 1f - ultMeter / ultNeed);
        // Float to the casting spot within ULT_FLOAT ticks, then hold there
        Vec3 spot = ultSpot();
        Vec3 to = spot.subtract(position());
        double d = to.length();
        if (d > 0.001) {
            // Before ULT_FLOAT the step is 1.5 times the even share of the remaining distance, at
            // least 0.12 blocks. For example, 6 blocks away at ultT 20 gives 6 / 40 * 1.5 = 0.225
            // blocks this tick. From ULT_FLOAT on he snaps straight to the spot.
            double step = ultT >= ULT_FLOAT ? d
                    : Math.max(0.12, Math.min(d, d / Math.max(1, ULT_FLOAT - ultT) * 1.5));
            // The step / d fraction is capped at 1 so the move never overshoots the spot.
            setPos(position().add(to.scale(Math.min(1.0, step / d))));
        }
        setDeltaMovement(Vec3.ZERO);
        getNavigation().stop();
        getMoveControl().setWantedPosition(getX(), getY(), getZ(), 0);
        Player near = level.getNearestPlayer(this, 64);
        if (near != null) {
            getLookControl().setLookAt(near, 4f, 4f);
        }

        float k = Mth.clamp(ultT / (float) ULT_CHARGE, 0f, 1f);
        Vec3 c = position().add(0, 1.0, 0);
        // Two spiralling arms of green dust
        for (int arm = 0; arm < 2; arm++) {
            double a = ultT * 0.35 + arm * Math.PI;
            double r = 1.6 + 0.6 * Math.sin(ultT * 0.07);
            // The height cycles through -0.6 .. 2.0 above c, and the second arm is offset half a
            // cycle.
            double y = ((ultT * 0.06 + arm * 0.5) % 1.0) * 2.6 - 0.6;
            level.sendParticles(new DustParticleOptions(arm == 0 ? TIME_GREEN : TIME_PALE, 1.2f),
                    c.x + Math.cos(a) * r, c.y + y, c.z + Math.sin(a) * r,
                    1, 0, 0, 0, 0);
        }
        // Sparks drawn inwards, more as the charge grows
        int n = 1 + (int) (k * 4);
        for (int i = 0; i < n; i++) {
            Vec3 dir = new Vec3(random.nextDouble() - 0.5, random.nextDouble() - 0.5,
                    random.nextDouble() - 0.5);
            dir = dir.lengthSqr() < 1.0E-4 ? new Vec3(0, 1, 0) : dir.normalize();
            double dd = 4 + random.nextDouble() * 6;
            Vec3 from = c.add(dir.scale(dd));
            // A count of 0 makes sendParticles treat the offsets as a direction and the last value
            // as speed, so each spark flies inward toward c at a speed that grows with its
            // distance.
            level.sendParticles(ParticleTypes.END_ROD, from.x, from.y, from.z,
                    0, -dir.x, -dir.y, -dir.z, dd / 22.0);
        }
        if (ultT % 2 == 0) {
            level.sendParticles(ParticleTypes.ENCHANT, c.x, c.y + 0.6, c.z,
                    4 + (int) (k * 10), 1.5, 1.2, 1.5, 0.6);
        }
        if (ultT % 4 == 0) {
            level.sendParticles(new DustParticleOptions(TIME_GOLD, 0.9f),
                    c.x, c.y, c.z, 2, 0.9, 0.9, 0.9, 0);
        }
        if (ultT % 20 == 0) {
            level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_AMBIENT,
                    SoundSource.HOSTILE, 4.0f, 0.6f + k);
        }
        if (ultT % 30 == 0) {
            level.playSound(null, c.x, c.y, c.z, SoundEvents.EVOKER_CAST_SPELL,
                    SoundSource.HOSTILE, 2.0f, 0.6f + k * 0.4f);
        }
        // Heartbeat, faster as the charge nears completion
        int beat = k > 0.85f ? 8 : k > 0.6f ? 16 : 32;
        if (ultT % beat == 0) {
            level.playSound(null, c.x, c.y, c.z, SoundEvents.WARDEN_HEARTBEAT,
                    SoundSource.HOSTILE, 4.0f, 0.7f + k * 0.8f);
        }
        // The warning goes out 40 ticks, two seconds, before the journey begins.
        if (ultT == ULT_CHARGE - 40) {
            tellFighters("message.melmelix.sanctum.ult_soon",
                    ChatFormatting.GREEN);
        }
        if (ultT >= ULT_CHARGE) {
            beginJourney();
        }
    }

    /** Damage taken while charging, from {@link #setHealth}; each hit
     *  counts up to 60 towards breaking the charge. */
    private void ultHit(float amount) {
        if (!ultCharging || amount <= 0f) {
            return;
        }
        // Each hit counts for at most 60, so one huge blow cannot break the charge alone.
        ultMeter += Math.min(amount, 60f);
        ((ServerLevel) level()).sendParticles(ParticleTypes.ELECTRIC_SPARK,
                getX(), getY() + 1.2, getZ(), 8, 0.4, 0.5, 0.4, 0.3);
        if (ultMeter >= ultNeed) {
            ultBroken();
        }
    }

    /** The charge was broken: he is stunned. */
    private void ultBroken() {
        ServerLevel level = (ServerLevel) level();
        ultCharging = false;
        // ultDone is set on both outcomes, broken or completed, so the health floor drops from
        // half health to 1 (or 0 free) and the charge is never started again.
        ultDone = true;
        entityData.set(ULT, -1);
        stunT = ULT_STUN;
        entityData.set(STUNNED, true);
        Vec3 c = position().add(0, 1.0, 0);
        level.sendParticles(new DustParticleOptions(TIME_GREEN, 2.5f), c.x, c.y, c.z,
                90, 1.6, 1.2, 1.6, 0);
        level.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z,
                40, 0.5, 0.5, 0.5, 0.5);
        level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 1, 0, 0, 0, 0);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_DEACTIVATE,
                SoundSource.HOSTILE, 5.0f, 0.6f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.GLASS_BREAK,
                SoundSource.HOSTILE, 4.0f, 0.6f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.ILLUSIONER_MIRROR_MOVE,
                SoundSource.HOSTILE, 3.0f, 0.5f);
        tellFighters("message.melmelix.sanctum.ult_stopped", ChatFormatting.GOLD);
        bar(false, getHealth() / getMaxHealth());
    }

    /** One tick of the stun: held still, sinking for the first half. */
    private void stunnedTick() {
        stunT--;
        setDeltaMovement(Vec3.ZERO);
        getNavigation().stop();
        getMoveControl().setWantedPosition(getX(), getY(), getZ(), 0);
        bar(false, getHealth() / getMaxHealth());
        // Over the first 50 of the 100 stun ticks he sinks 0.02 a tick, 1 block in all.
        if (stunT > 50) {
            setPos(getX(), getY() - 0.02, getZ());
        }
        if (stunT % 4 == 0) {
            ((ServerLevel) level()).sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    getX(), getY() + 1.0, getZ(), 6, 0.35, 0.6, 0.35, 0.15);
        }
        if (stunT <= 0) {
            entityData.set(STUNNED, false);
            resume(40);
        }
    }

    /** Pushes every attack clock past {@code delay} ticks from now. */
    private void resume(int delay) {
        nextBig = tickCount + delay + 20;
        nextStep = tickCount + delay;
        nextQuake = Math.max(nextQuake, tickCount + delay + 60);
        nextThrow = Math.max(nextThrow, tickCount + delay + 80);
        nextAstral = Math.max(nextAstral, tickCount + delay + 120);
        nextBeam = Math.max(nextBeam, tickCount + delay + 140);
        nextClones = Math.max(nextClones, tickCount + delay + 40);
    }

    /** The charge completed: sends the fighters on a time journey. */
    private void beginJourney() {
        ServerLevel level = (ServerLevel) level();
        ultCharging = false;
        ultDone = true;
        entityData.set(ULT, -1);
        entityData.set(JOURNEY, true);
        journeyT = 0;
        SanctumArena a = arena();
        if (a != null) {
            a.clearMagic();
            Astral.endAll(level);
            SanctumTether.clear(level);
            // Only players inside the mirror arena go
            for (ServerPlayer p : a.players()) {
                if (!a.inMirror(p)) {
                    continue;
                }
                TimeJourney.start(p, this);
            }
        } else if (free()) {
            // Astral players in a free bout are left out
            for (ServerPlayer p : freeFighters()) {
                if (Astral.isAstral(p)) {
                    continue;
                }
                TimeJourney.start(p, this);
            }
        }
        Vec3 c = position().add(0, 1.0, 0);
        level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 2, 0.5, 0.5, 0.5, 0);
        level.sendParticles(new DustParticleOptions(TIME_GREEN, 3.0f), c.x, c.y, c.z,
                120, 3.0, 2.0, 3.0, 0);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_ACTIVATE,
                SoundSource.HOSTILE, 6.0f, 0.5f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.HOSTILE, 4.0f, 0.5f);
        bar(true, 0f);
        // If nobody was sent, the journey ends on the same tick instead of holding him still for
        // 620 ticks.
        if (!TimeJourney.anyFor(this)) {
            endJourney(); // nobody was sent
        }
    }

    /** One tick of the journey: held still until it runs out or nobody is left in it. */
    private void journeyTick() {
        journeyT++;
        setDeltaMovement(Vec3.ZERO);
        getNavigation().stop();
        getMoveControl().setWantedPosition(getX(), getY(), getZ(), 0);
        // 620 ticks is the journey's full length; the bar fills over it.
        bar(true, Mth.clamp(journeyT / 620f, 0f, 1f));
        if (journeyT % 3 == 0) {
            ((ServerLevel) level()).sendParticles(new DustParticleOptions(TIME_GREEN, 1.0f),
                    getX(), getY() + 1.2, getZ(), 3, 0.8, 0.6, 0.8, 0);
        }
        if (journeyT >= 620) {
            TimeJourney.finish(this);
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_DEACTIVATE,
                    SoundSource.HOSTILE, 4.0f, 0.7f);
            endJourney();
        } else if (!TimeJourney.anyFor(this)) {
            endJourney(); // everyone has left the journey
        }
    }

    private void endJourney() {
        journeyT = -1;
        entityData.set(JOURNEY, false);
        bar(false, getHealth() / getMaxHealth());
        resume(30);
    }

    /** Clears all ultimate state. */
    private void ultReset() {
        ultDone = false;
        pendingUlt = false;
        ultCharging = false;
        ultT = 0;
        stunT = 0;
        journeyT = -1;
        ultMeter = 0f;
        entityData.set(ULT, -1);
        entityData.set(JOURNEY, false);
        entityData.set(STUNNED, false);
        if (level() instanceof ServerLevel) {
            TimeJourney.endFor(this);
            bossBar.setColor(BossEvent.BossBarColor.GREEN);
            bossBar.setName(Component.translatable("entity.melmelix.sorcerer_supreme"));
        }
    }

    /** Ends the fight at once: a free bout just dies; in the arena the
     *  fall scene starts. */
    @Override
    public boolean slay() {
        int st = stage();
        // Only the two fighting stages can be slain; idle, pause and fall are refused, as are
        // SoulForm instances.
        if (level().isClientSide || !isAlive() || this instanceof SoulForm
                || (st != STAGE_FIGHT && st != STAGE_MIRROR)) {
            return false;
        }
        if (free()) {
            ultReset();
            kill();
            return true;
        }
        SanctumArena a = arena();
        // A non-free sorcerer with no arena found cannot start the fall, so slay fails and nothing
        // is reset.
        if (a == null) {
            return false;
        }
        pendingPause = false;
        pendingFall = false;
        ultReset();
        ultDone = true; // no ultimate after this
        // super.setHealth skips the floors and pending flags of the override.
        super.setHealth(1f); // alive for the scene
        return a.fallNow(this);
    }

    // The fall.

    /** Server-driven fall timeline, {@code t} ticks in: settles to the
     *  ground, the Eye closes, he kneels, speaks, fades and is discarded. */
    public void falling(int t) {
        // The first call of the fall sets the stage and clears the ultimate flags so the client
        // stops drawing charge, stun or journey.
        if (stage() != STAGE_FALLEN) {
            entityData.set(STAGE, STAGE_FALLEN);
            setActive(false);
            // The settle spot is found once, when the fall starts
            settle = clearGround();
            entityData.set(STUNNED, false);
            entityData.set(ULT, -1);
            entityData.set(JOURNEY, false);
        }
        entityData.set(PHASE_T, t);
        setNoGravity(true);
        noPhysics = true;
        setDeltaMovement(Vec3.ZERO);
        // Drift to the settle spot until he kneels
        if (t < F_BACK && settle != null) {
            Vec3 to = settle.subtract(position());
            double step = Math.min(0.12, to.length());
            if (step > 0.001) {
                setPos(position().add(to.normalize().scale(step)));
            }
        }
        if (!(level() instanceof ServerLevel sl)) {
            return;
        }
        if (t == F_CLOSE) {
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_DEACTIVATE,
                    SoundSource.HOSTILE, 2.0f, 1.2f);
        }
        if (t == F_SPEAK) {
            say("dialogue.melmelix.sorcerer.defeated", 140);
        }
        if (t >= F_FADE && t % 3 == 0) {
            // Gold dust while he fades
            sl.sendParticles(new DustParticleOptions(new Vector3f(1.0f, 0.75f, 0.3f), 1.0f),
                    getX(), getY() + 1.0, getZ(), 4, 0.3, 0.6, 0.3, 0.01);
        }
        // Discarded at F_FADE_END, when alpha has reached 0 (60 ticks after F_FADE).
        if (t >= F_FADE_END) {
            discard();
        }
    }

    /** Places him exactly where the arena chose, facing south, and makes
     *  that the settle spot. */
    public void kneelAt(Vec3 at) {
        settle = at;
        setPos(at);
        setYRot(180f);
        yBodyRot = 180f;
        yHeadRot = 180f;
    }

    /** The nearest spot with room to stand: up out of blocks (12 at most),
     *  then down to a sturdy floor (48 at most); else where he is. */
    private Vec3 clearGround() {
        var p = blockPosition().mutable();
        // He climbs up to 12 blocks to get out of blocks, then searches up to 48 blocks down for a
        // sturdy top face. If no standable spot is found he keeps his own position.
        for (int up = 0; up < 12 && !roomAt(p); up++) {
            p.move(0, 1, 0);
        }
        for (int down = 0; down < 48 && !standable(p); down++) {
            p.move(0, -1, 0);
        }
        return standable(p) ? Vec3.atBottomCenterOf(p) : position();
    }

    private boolean roomAt(BlockPos p) {
        return level().getBlockState(p).getCollisionShape(level(), p).isEmpty()
                && level().getBlockState(p.above()).getCollisionShape(level(), p.above()).isEmpty();
    }

    private boolean standable(BlockPos p) {
        var below = p.below();
        return roomAt(p) && level().getBlockState(below)
                .isFaceSturdy(level(), below, Direction.UP);
    }

    /**
     * Every health change funnels through here, including regeneration and calm(); only a drop
     * below the current health is intercepted, so healing and the full-health reset in startMirror
     * and calm always pass. The drop is clamped with Math.min(getHealth(), floor) so a hit landing
     * while already under a floor never raises health.
     */
    @Override
    public void setHealth(float health) {
        // Unless he may die, damage stops at the stage's floor and
        // queues the next stage instead.
        if (!mayDie && level() != null && !level().isClientSide
                && health < getHealth()) {
            int st = stage();
            // While charging, damage goes to breaking the charge instead
            if (st == STAGE_MIRROR && ultCharging) {
                ultHit(getHealth() - health);
                return;
            }
            // No damage during the journey
            if (st == STAGE_MIRROR && journeyT >= 0) {
                return;
            }
            // First half and second half before the ultimate stop at half
            // health; after the ultimate, at 1 in the arena (0 free).
            // Other stages take no damage.
            float floor = st == STAGE_MIRROR
                    ? ultDone ? (free() ? 0f : 1f) : getMaxHealth() / 2f
                    : st == STAGE_FIGHT ? getMaxHealth() / 2f
                    : getHealth();
            if (health < floor) {
                health = Math.min(getHealth(), floor);
                if (st == STAGE_FIGHT) {
                    pendingPause = true;
                } else if (st == STAGE_MIRROR && !ultDone) {
                    pendingUlt = true;
                } else if (st == STAGE_MIRROR) {
                    pendingFall = true;
                }
            }
        }
        super.setHealth(health);
    }

    /**
     * mayDie is raised only around super.hurt for bypassing damage and reset in finally, so an
     * exception cannot leave the floors switched off for later hits.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage that bypasses invulnerability may kill him outright
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            mayDie = true;
            try {
                return super.hurt(source, amount);
            } finally {
                mayDie = false;
            }
        }
        // Immune outside the fight, during scenes, pending stage changes
        // and the journey
        int st = stage();
        // pendingPause, pendingFall and pendingUlt are set in setHealth but only acted on in the
        // next customServerAiStep, so hits in between are refused instead of stacking past the
        // floor.
        if (st == STAGE_IDLE || st == STAGE_PAUSE || st == STAGE_FALLEN
                || pendingPause || pendingFall || pendingUlt || journeyT >= 0) {
            return false;
        }
        // His own clones and himself cannot hurt him
        if (source.getEntity() instanceof SorcererClone || source.getEntity() == this) {
            return false;
        }
        // Astral players cannot hurt him
        if (source.getEntity() instanceof Player p
                && Astral.isAstral(p)) {
            return false;
        }
        // Any single hit is capped at 80
        return super.hurt(source, Math.min(amount, 80f));
    }

    @Override
    public void kill() {
        // kill() is wrapped in mayDie so the override lets health reach zero.
        mayDie = true;
        super.kill();
        mayDie = false;
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (level() instanceof ServerLevel) {
            SanctumArena a = arena();
            if (a != null) {
                a.killed(this);
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
        // The body is turned to the head during scenes, where he is held still.
        if (stage() == STAGE_PAUSE || stage() == STAGE_FALLEN) {
            yBodyRot = yHeadRot;
        }
        if (!level().isClientSide) {
            return;
        }
        if (feedsClientState()) {
            SanctumClientState.seen(this);
        }
        // While active: gold dust circling him.
        if (isActive() && tickCount % 2 == 0) {
            double a = tickCount * 0.3;
            level().addParticle(new DustParticleOptions(new Vector3f(1.0f, 0.7f, 0.2f), 0.8f),
                    getX() + Math.cos(a) * 0.6, getY() + 1.1, getZ() + Math.sin(a) * 0.6, 0, 0, 0);
        }
    }

    /** Resets him to idle at full health and moves him home. */
    public void calm() {
        setActive(false);
        entityData.set(STAGE, STAGE_IDLE);
        entityData.set(PHASE_T, 0);
        entityData.set(ACT, ACT_NONE);
        unboost();
        noPhysics = false;
        setNoGravity(false);
        pendingPause = false;
        pendingFall = false;
        beamAt = -1;
        ultReset();
        setHealth(getMaxHealth());
        // home is only looked up when unset; a saved or given home wins.
        if (home == null) {
            SanctumArena a = arena();
            home = a != null ? a.home() : position();
        }
        moveTo(home.x, home.y, home.z, 180f, 0f);
    }

    @Override
    public boolean isActive() {
        return super.isActive();
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Any journeys tied to him end when he is removed, so players are not left in one.
        if (!level().isClientSide) {
            TimeJourney.endFor(this);
        }
        super.remove(reason);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (home != null) {
            tag.putDouble("HomeX", home.x);
            tag.putDouble("HomeY", home.y);
            tag.putDouble("HomeZ", home.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("HomeX")) {
            home = new Vec3(tag.getDouble("HomeX"), tag.getDouble("HomeY"), tag.getDouble("HomeZ"));
        }
    }

    protected boolean shouldDespawnInPeaceful() {
        return false;
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }

    /** Free bouts do not feed the client state. */
    protected boolean feedsClientState() {
        return !free();
    }

    static void bolt(Mob from, Vec3 at, float damage) {
        MagicOrbEntity.shoot(from, at, GOLD, 0.35f, damage, 0.9);
    }
}
