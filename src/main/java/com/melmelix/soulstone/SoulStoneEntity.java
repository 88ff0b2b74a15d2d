package com.melmelix.soulstone;

import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.BossNames;
import com.melmelix.bossfight.BossTest;
import com.melmelix.bossfight.CutsceneSkip;
import com.melmelix.bossfight.Cutscenes;
import com.melmelix.bossfight.TintedBossEvent;
import com.melmelix.flight.Flight;
import com.melmelix.item.HeavyItemEntity;
import com.melmelix.npc.Dialogue;
import com.melmelix.npc.Talker;
import com.melmelix.registry.ModItems;
import com.melmelix.soulstone.forms.SoulForms;
import com.melmelix.vormir.SacrificeRitual;
import com.melmelix.worthy.Worthiness;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.joml.Vector3f;

/**
 * The Soul Stone Worm. Its body is simulated rather than animated: the head's path is recorded and the
 * segments are rebuilt along it every tick, each segment being its own hittable part.
 * <p>
 * This class simulates the worm and runs the fight around it: the intro, the forming, the attacks, the
 * forms it turns into at each health lock, the dazed finale and the death that hands over the stone.
 */
public class SoulStoneEntity extends Monster implements Talker, CutsceneSkip.Skippable {

	// ─────────────────────────────── Colours and tags ───────────────────────────────

	public static final int SOUL_ORANGE = 16747039;
	public static final int SOUL_AMBER = 16760410;
	public static final int SOUL_DEEP = 12730636;
	public static final int SOUL_WHITE = 16774358;
	public static final int SOUL_VOID = 1313310;
	public static final String MINION_TAG = "melmelix_soul_minion";

	// ─────────────────────────────── Stages and actions ───────────────────────────────

	public static final int STAGE_INTRO = 0;
	public static final int STAGE_FORMING = 1;
	public static final int STAGE_FIGHT = 2;
	public static final int STAGE_MORPH = 3;
	public static final int STAGE_FORM = 4;
	public static final int STAGE_UNMORPH = 5;
	public static final int STAGE_DAZED = 6;
	public static final int STAGE_DEATH = 7;
	public static final int STAGE_BURST = 8;
	public static final int ACT_NONE = 0;
	public static final int ACT_TAIL = 1;
	public static final int ACT_SWEEP = 2;
	public static final int ACT_RAIN = 3;
	public static final int ACT_SUCTION = 4;
	public static final int ACT_METEOR = 5;
	public static final int ACT_HOMING = 6;
	public static final int ACT_VOLLEY = 7;
	public static final int ACT_SUMMON = 8;
	public static final int ACT_FREEZE = 9;
	public static final int ACT_TSUNAMI = 10;
	public static final int ACT_STUN = 11;

	// ─────────────────────────────── The body ───────────────────────────────

	public static final int SEGMENTS = 44;
	public static final double SPACING = 3.4D;
	public static final double NECK = 4D;
	public static final float HEAD_W = 7F;
	public static final float HEAD_H = 6F;
	public static final float HEAD_MID = 3F;
	public static final float HEAD_LEN = 5F;
	public static final double WATER_Y = 5D;

	// ─────────────────────────────── Its balance ───────────────────────────────

	/** Fraction of max HP it locks at, in order. */
	public static final float[] LOCKS = {0.75F, 0.5F, 0.25F, 0.05F};
	public static final float DAMAGE_TAKEN = 0.2F;
	public static final float HIT_CAP = 20F;
	public static final float SECOND_CAP = 12F;
	public static final float STUN_HARM = 1.5F;
	public static final double MAX_HEALTH = 1536D;
	public static final double OFFENSE_BASE = 2.6D;
	public static final double OFFENSE_CAP = 9D;

	// ─────────────────────────────── The timeline ───────────────────────────────

	// Intro: rise, the spoken lines, then it streaks away.
	public static final int I_RISE_FROM = 50, I_RISE_TO = 100;
	public static final int I_LINE0 = 100, I_LINE_GAP = 72, LINES = 8;
	public static final int I_AWAY_FROM = 676;
	public static final int I_AWAY_TO = 746;
	public static final int I_END = 806;

	// Forming: the body lengthens and the head follows it.
	public static final int F_FORM_FROM = 10, F_FORM_TO = 130;
	public static final int F_HOLD = 100, F_END = 170;

	// Morph: rear up, wind up into a sphere.
	public static final int M_REAR = 40;
	public static final int M_COLLAPSE = 80;
	public static final int M_SPHERE = 104;

	// Unmorph.
	public static final int U_SPHERE = 24;
	public static final int U_END = 80;

	// Reveal burst.
	public static final int B_FLASH_FROM = 12;
	public static final int B_PEAK = 30;
	public static final int B_MOVE = 33;

	// Dazed: the fall, the landing and the window to strike.
	public static final int D_WHITE = 4;
	public static final int D_FALL_FROM = 6;
	public static final int D_LAND = 22;
	public static final int D_CLEAR = 30;
	public static final int D_SETTLE = 44;
	public static final int D_OPEN = 84;
	public static final int D_READY = 84;
	public static final float FALL_H = 38F;

	// Death: the body turns to dust and the stone drifts to the player.
	public static final int X_FLASH = 30;
	public static final int X_DUST_TO = 120;
	public static final int X_STONE_TO = 175;
	public static final int X_END = 185;

	// ─────────────────────────────── Its attacks ───────────────────────────────

	public static final int SWEEP_CHARGE = 70;
	public static final int SWEEP_TIME = 50;
	public static final int SUCTION_HUNCH = 30;
	public static final int SUCTION_OPEN = 20;
	public static final int SUCTION_PULL = 200;
	public static final int SWALLOW_TIME = 80;
	public static final int TAIL_HIT = 14;
	public static final double SUCTION_R = 400D;
	public static final double FREEZE_R = 48D;
	public static final float SUCTION_STOP = 0.1F;

	// ─────────────────────────────── Synced ───────────────────────────────

	private static final EntityDataAccessor<Integer> STAGE = SynchedEntityData.defineId(SoulStoneEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> PHASE_T = SynchedEntityData.defineId(SoulStoneEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(SoulStoneEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> ACT_T = SynchedEntityData.defineId(SoulStoneEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(SoulStoneEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Float> OPEN = SynchedEntityData.defineId(SoulStoneEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> QUAKE = SynchedEntityData.defineId(SoulStoneEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Boolean> INTANGIBLE = SynchedEntityData.defineId(SoulStoneEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Vector3f> ORIGIN = SynchedEntityData.defineId(SoulStoneEntity.class, EntityDataSerializers.VECTOR3);
	/** Where the floating stone is; a y below -1000 means there is none. */
	private static final EntityDataAccessor<Vector3f> STONE = SynchedEntityData.defineId(SoulStoneEntity.class, EntityDataSerializers.VECTOR3);

	// ─────────────────────────────── Server state ───────────────────────────────

	private final ServerBossEvent bossBar = new TintedBossEvent(Component.translatable("entity.melmelix.soul_stone_worm"),
			BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.NOTCHED_10).palette(BossNames.P_SOUL_STONE);
	private final SoulStonePart[] parts = new SoulStonePart[SEGMENTS];
	/** Where the head has been. Index 0 is now; bigger is older. The spine is rebuilt from this every tick. */
	private final ArrayDeque<Vec3> trail = new ArrayDeque<>();
	/** Where every segment is, this tick and last — for render interpolation and the client's dust. */
	public final Vec3[] seg = new Vec3[SEGMENTS];
	public final Vec3[] segO = new Vec3[SEGMENTS];
	/** The rotation quaternion per segment, this tick and last. */
	public final double[] segQ = new double[SEGMENTS * 4];
	public final double[] segQO = new double[SEGMENTS * 4];
	/** How far the head banks into a turn, and last tick's. */
	public float bank, bankO;
	private final SoulSpine.Body spine = new SoulSpine.Body(SEGMENTS, NECK, SPACING);
	/** Scratch for the head trail handed to the spine (head first); grown when the trail outgrows it. */
	private double[] packed = new double[1536];
	private float calm;
	private boolean snapBody = true;

	public float yawC, yawCO, pitchC, pitchCO;
	private boolean headSeen;
	/** The worm's loose bounds, so its tail is never culled against the head's position. */
	private AABB bodyBox;
	public float openC, openCO;
	/** The stage the body was last laid out for. */
	private int lastStage = -1;
	private UUID fighterId;
	private Vec3 vel = Vec3.ZERO;
	private final SoulSpine.Steer steering = new SoulSpine.Steer();
	/** Server-side body facing requested by the current AI branch, applied after the server tick. */
	private Vec3 faceWant;
	private Vec3 actAt;            // where the current action started
	private float actYaw;
	// Locomotion modes, separate from the scored actions.
	private static final int MV_CRUISE = 0, MV_CHARGE = 1, MV_PASS = 2;
	private static final int MV_BURROW = 3, MV_RISE = 4;
	private int mode = MV_CHARGE;
	private int modeT;
	private int burrowStep;        // 0 dive down · 1 rise under the target
	private Vec3 modeGoal;
	private double orbitA;
	private int orbitDir = 1;
	private int nextMove = 160;
	private int contactCd;
	private int swallowT = -1;     // ≥0 while it holds the fighter in its mouth
	private int suctionWait, suctionBlocked;
	/** Ready-at tick per action. */
	private final int[] ready = new int[12];
	private int lockIdx;
	private boolean pendingMorph;
	/** Set around the only paths that are allowed to lower its health outside the fight rules. */
	private boolean mayDie;
	private boolean finished;
	private SoulForms.Form form;
	private UUID formId;
	private int formMissing;
	private float meter;
	private int intangibleUntil = -1, nextShift = 300;
	/** The parked position of whoever is in the scene, keyed by identity. */
	private final Map<UUID, Vec3> held = new HashMap<>();
	private final HarmBudget harm = new HarmBudget(HIT_CAP, SECOND_CAP);

	public static final float COIL_R = 10F;
	public static final int M_WOUND = 84;
	public static final int M_SQUEEZE = 78;
	public static final int U_LOOSE = 30;
	/** Ticks before each action may be chosen again. */
	private static final int[] COOLDOWN;

	static {
		BossNames.register("entity.melmelix.soul_stone_worm", BossNames.P_SOUL_STONE);
		BossNames.register("boss.melmelix.soul_stone_suction", BossNames.P_SOUL_STONE);
		COOLDOWN = new int[]{0, 100, 700, 1000, 1100, 560, 380, 300, 900, 520, 900, 0};
	}

	public SoulStoneEntity(EntityType<? extends SoulStoneEntity> type, Level level) {
		super(type, level);
		// Parts sized past their real radius so a hit near the body still lands on it.
		for (int i = 0;i < SEGMENTS;i++) parts[i] = new SoulStonePart(this, i, radius(i) * 1.7F);
		setPersistenceRequired();
		xpReward = 1000;
		noPhysics = true;
		setNoGravity(true);
		bossBar.setVisible(false);
		bossBar.setDarkenScreen(true);
		bossBar.setCreateWorldFog(true);
	}

	public static AttributeSupplier.Builder attributes() {
		return Monster.createMonsterAttributes()
				.add(Attributes.MAX_HEALTH, MAX_HEALTH)
				.add(Attributes.ATTACK_DAMAGE, 30D)
				.add(Attributes.MOVEMENT_SPEED, 0.3D)
				.add(Attributes.FLYING_SPEED, 0.3D)
				.add(Attributes.KNOCKBACK_RESISTANCE, 1D)
				.add(Attributes.FOLLOW_RANGE, 512D);
	}

	/**
	 * Radius of segment {@code i}: a slightly growing head, a constant neck run, then a tapering tail.
	 */
	public static float radius(int i) {
		// Head segments 0–3 grow 3.3, 3.55, 3.8, 4.05; segments 4–15 hold at 4.2.
		if (i < 4) return 3.3F + 0.25F * i;
		if (i < 16) return 4.2F;
		// For the tail, f runs 0 at segment 16 to 1 at segment 43, so the radius falls from 4.2 to
		// 0.35.
		float f = (i - 16) / 27F;
		return 0.35F + 3.85F * (float)Math.pow(1F - f, 1.7F);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder data) {
		super.defineSynchedData(data);
		data.define(STAGE, STAGE_INTRO);
		data.define(PHASE_T, 0);
		data.define(ACTION, ACT_NONE);
		data.define(ACT_T, 0);
		data.define(PHASE, 1);
		data.define(OPEN, 0F);
		data.define(QUAKE, 0F);
		data.define(INTANGIBLE, false);
		data.define(ORIGIN, new Vector3f());
		data.define(STONE, new Vector3f(0F, -2000F, 0F));
	}

	// ─────────────────────────────── Where it is ───────────────────────────────

	public int stage() {
		return entityData.get(STAGE);
	}

	public int phaseTicks() {
		return entityData.get(PHASE_T);
	}

	public int action() {
		return entityData.get(ACTION);
	}

	public int actionTicks() {
		return entityData.get(ACT_T);
	}

	public int phase() {
		return entityData.get(PHASE);
	}

	public float open() {
		return entityData.get(OPEN);
	}

	public float quake() {
		return entityData.get(QUAKE);
	}

	public void quake(float amount) {
		if (amount > quake()) entityData.set(QUAKE, Math.min(1F, amount));
	}

	public boolean intangible() {
		return entityData.get(INTANGIBLE);
	}

	public Vec3 origin() {
		return new Vec3(entityData.get(ORIGIN));
	}

	/** The floating stone, or null while there is none. */
	public Vec3 stoneAt() {
		var v = entityData.get(STONE);
		// A y below -1000 means no stone; the default set in defineSynchedData is -2000.
		return v.y < -1000F ? null : new Vec3(v);
	}

	/** The head centre: {@link #HEAD_MID} above the entity position. */
	public Vec3 centre() {
		return position().add(0D, HEAD_MID, 0D);
	}

	/** {@link #centre} interpolated to a render frame. */
	public Vec3 centre(float partial) {
		return getPosition(partial).add(0D, HEAD_MID, 0D);
	}

	/** Move so that the head centre lands on {@code to}. */
	private void moveCentre(Vec3 to) {
		setPos(to.x, to.y - HEAD_MID, to.z);
	}

	public Vec3 forward() {
		return Vec3.directionFromRotation(getXRot(), getYRot());
	}

	/** Where its breath leaves from: the mouth. */
	public Vec3 mouth() {
		return centre().add(forward().scale(5.5D));
	}

	/** How many segments are formed — interpolated so growth never jitters. */
	public int formed(float partial) {
		if (stage() == STAGE_INTRO) return 0;
		if (stage() != STAGE_FORMING) return SEGMENTS;
		// Example: at phase tick 70, t = (70 − 10) / 120 = 0.5, so 22 of 44 segments are formed.
		float t = (phaseTicks() + partial - F_FORM_FROM) / (float)(F_FORM_TO - F_FORM_FROM);
		float k = Mth.clamp(t, 0F, 1F);
		return Math.round(k * SEGMENTS);
	}

	/** Ball-up: 0 = a line, 1 = folded into a sphere. */
	public float folded(float partial) {
		float t = phaseTicks() + partial;
		return switch (stage()) {
			case STAGE_MORPH -> Mth.clamp((t - M_REAR) / (float)(M_COLLAPSE - M_REAR), 0F, 1F);
			case STAGE_FORM, STAGE_BURST -> 1F;
			case STAGE_UNMORPH -> 1F - Mth.clamp((t - U_SPHERE) / (float)(U_END - U_SPHERE), 0F, 1F);
			default -> 0F;
		};
	}

	/** Wrap: the tail winds up around the head. */
	public float wrapped(float partial) {
		float t = phaseTicks() + partial;
		return switch (stage()) {
			case STAGE_MORPH -> Mth.clamp((t - M_REAR) / (float)(M_WOUND - M_REAR), 0F, 1F);
			case STAGE_FORM, STAGE_BURST -> 1F;
			// Loosening starts 6 ticks before U_LOOSE (tick 24) and takes 56 ticks, the same as
			// the unfolding from U_SPHERE to U_END.
			case STAGE_UNMORPH -> 1F - Mth.clamp((t - U_LOOSE + 6F) / (float)(U_END - U_SPHERE), 0F, 1F);
			default -> 0F;
		};
	}

	/** The coil tightening: 0 loose, 1 fully squeezed. */
	public float squeezed(float partial) {
		float t = phaseTicks() + partial;
		float k = switch (stage()) {
			case STAGE_MORPH -> Mth.clamp((t - M_SQUEEZE) / 22F, 0F, 1F);
			case STAGE_FORM, STAGE_BURST -> 1F;
			// The squeeze lets go from tick 6 and is fully loose by tick 30.
			case STAGE_UNMORPH -> 1F - Mth.clamp((t - 6F) / (float)U_SPHERE, 0F, 1F);
			default -> 0F;
		};
		// Smoothstep: a value of 0.5 stays 0.5, 0.25 becomes 0.156.
		return k * k * (3F - 2F * k); // eased, so the squeeze lands rather than snapping
	}

	/** Disintegration: a wavefront eats the body from the tail. 0 intact, 1 gone. */
	public float dust(float partial) {
		if (stage() != STAGE_DEATH) return 0F;
		return Mth.clamp((phaseTicks() + partial - X_FLASH) / (float)(X_DUST_TO - X_FLASH), 0F, 1F);
	}

	/** Its parts take hits while it fights tangibly, and while it lies dazed. */
	public boolean partsSolid() {
		int st = stage();
		// Any dazed hit reaches the parts, so the head strike in hurtFromPart can be detected.
		return (st == STAGE_FIGHT && !intangible()) || st == STAGE_DAZED;
	}

	// ─────────────────────────────── Parts ───────────────────────────────

	@Override
	public boolean isPickable() {
		return partsSolid();
	}

	@Override
	public boolean isMultipartEntity() {
		return true;
	}

	@Override
	public PartEntity<?>[] getParts() {
		return parts;
	}

	@Override
	public void setId(int id) {
		super.setId(id);
		if (parts != null) {
			for (int i = 0;i < parts.length;i++) {
				// Part ids follow the root's id in order (id+1 … id+44), which assumes the next 44
				// ids are free.
				if (parts[i] != null) parts[i].setId(id + i + 1);
			}
		}
	}

	// ─────────────────────────────── The body, simulated ───────────────────────────────

	/**
	 * The head's actual path is recorded and the segments are laid along it each tick. While dazed or
	 * dying the body rests on a fixed finale path instead.
	 */
	private void bodyTick() {
		int st = stage();
		boolean still = st == STAGE_DAZED || st == STAGE_DEATH;
		Vec3 head = still ? SoulStoneFight.FINALE_HEAD : centre();
		if (st != lastStage) {
			// The finale path is laid only on entering dazed or death from some other stage; going
			// from dazed to death keeps the landed body.
			if (still && lastStage != STAGE_DAZED && lastStage != STAGE_DEATH) {
				layFinale();
				snapBody = true;
			}
			lastStage = st;
		}
		if (!still) {
			// A head that jumped far from the last recorded point was moved, not flown: drop the
			// history and settle instead of dragging the body after it.
			Vec3 last = trail.peekFirst();
			// 1600 is a 40-block jump squared.
			if (last != null && last.distanceToSqr(head) > 1600D) {
				trail.clear();
				snapBody = true;
				spine.forget();
			}
			// A point is recorded only when the head moved more than 0.01 blocks, so a still head
			// does not fill the trail with duplicates.
			if (last == null || last.distanceToSqr(head) > 0.0001D) trail.addFirst(head);
			trim();
		}
		// Calm eases in whenever it is not freely roaming.
		float aim = (action() == ACT_NONE && st == STAGE_FIGHT) ? 0F : 1F;
		calm += (aim - calm) * 0.08F;
		placeSegments(head, still);
		for (int i = 0;i < SEGMENTS;i++) parts[i].place(seg[i]);
	}

	/** Keep just enough history to cover the spine's reach, with a hard cap on its size. */
	private void trim() {
		// 173.6 is about the body length: the neck of 4 plus 43 gaps of 3.4 = 150.2, with room to
		// spare.
		double need = 173.6D;
		double acc = 0D;
		Vec3 prev = null;
		int keep = 0;
		for (Vec3 p : trail) {
			if (prev != null) acc += prev.distanceTo(p);
			prev = p;
			keep++;
			if (acc > need) break;
		}
		while (trail.size() > keep && trail.size() > 2) trail.pollLast();
		while (trail.size() > 4000) trail.pollLast();
	}

	/**
	 * Place every segment on the spine built from the head's recorded path, and refresh the body bounds.
	 */
	private void placeSegments(Vec3 head, boolean still) {
		// History first, for render interpolation.
		System.arraycopy(seg, 0, segO, 0, SEGMENTS);
		System.arraycopy(segQ, 0, segQO, 0, segQ.length);
		bankO = bank;
		// One slot more than the trail for the head itself; when the array is grown it is doubled
		// (count × 6) so growth is rare.
		int count = trail.size() + 1;
		// Three doubles per point, head first, then the trail from newest to oldest.
		if (packed.length < count * 3) packed = new double[count * 6];
		packed[0] = head.x;
		packed[1] = head.y;
		packed[2] = head.z;
		int k = 3;
		for (Vec3 p : trail) {
			packed[k++] = p.x;
			packed[k++] = p.y;
			packed[k++] = p.z;
		}
		Vec3 back = forward().scale(-1D);
		spine.build(packed, count, back.x, back.y, back.z, level().getGameTime(),
				calm, still ? 0D : 1D, still ? 0D : 1D);
		for (int i = 0;i < SEGMENTS;i++) seg[i] = new Vec3(spine.x[i], spine.y[i], spine.z[i]);
		System.arraycopy(spine.q, 0, segQ, 0, segQ.length);
		bank = (float)spine.headBank;
		// A spawn or a jump is not motion: snap last tick to this one so nothing interpolates across it.
		if (snapBody || segO[0] == null) {
			System.arraycopy(seg, 0, segO, 0, SEGMENTS);
			System.arraycopy(segQ, 0, segQO, 0, segQ.length);
			bankO = bank;
			snapBody = false;
		}
		double x0 = head.x, y0 = head.y, z0 = head.z, x1 = x0, y1 = y0, z1 = z0;
		for (int i = 0;i < SEGMENTS;i++) {
			if (segO[i] == null) segO[i] = seg[i];
			x0 = Math.min(x0, seg[i].x);
			y0 = Math.min(y0, seg[i].y);
			z0 = Math.min(z0, seg[i].z);
			x1 = Math.max(x1, seg[i].x);
			y1 = Math.max(y1, seg[i].y);
			z1 = Math.max(z1, seg[i].z);
		}
		// Padded by 8 so the thickest segments (radius up to 4.2) stay inside the culling box.
		bodyBox = new AABB(x0, y0, z0, x1, y1, z1).inflate(8D);
	}

	/**
	 * The finale's resting path: a broad relaxed curve behind the head, nose up, tail on the floor.
	 */
	private void layFinale() {
		trail.clear();
		Vec3 p = SoulStoneFight.FINALE_HEAD;
		trail.addLast(p);
		double a = 0D;
		int n = 220;
		for (int k = 0;k < n;k++) {
			a += 0.012D;
			// The direction slowly turns as a grows by 0.012 a step, and the −0.15 bias pulls the
			// curve back in z; the y is set outright rather than following the curve.
			Vec3 dir = new Vec3(Math.cos(a), 0D, -Math.sin(a) * 0.9D - 0.15D).normalize();
			// The first 30 points rise by up to 1.2 above the resting height of 4.6; beyond that
			// the trail lies flat.
			double y = 4.6D + 1.2D * Math.max(0D, 1D - k / 30D); // nose up and back, tail on the floor
			p = new Vec3(p.x + dir.x, y, p.z + dir.z);
			trail.addLast(p);
		}
	}

	// ─────────────────────────────── Lifecycle ───────────────────────────────

	/** Starts the fight for {@code fighter} with the stone at {@code stoneAt}. */
	void begin(ServerPlayer fighter, Vec3 stoneAt) {
		fighterId = fighter.getUUID();
		moveCentre(stoneAt);
		setYRot(fighter.getYRot() + 180F);
		entityData.set(ORIGIN, new Vector3f((float)stoneAt.x, (float)stoneAt.y, (float)stoneAt.z));
		entityData.set(STAGE, STAGE_INTRO);
		entityData.set(PHASE_T, 0);
		setHealth(getMaxHealth());
	}

	public ServerPlayer fighter() {
		if (!(level() instanceof ServerLevel level) || fighterId == null) return null;
		ServerPlayer p = level.getServer().getPlayerList().getPlayer(fighterId);
		return p != null && p.level() == level && p.isAlive() && !p.isSpectator() ? p : null;
	}

	private ServerLevel server() {
		return (ServerLevel)level();
	}

	private void say(int line, int ticks) {
		ServerPlayer p = fighter();
		if (p != null) {
			Dialogue.say(p, this, Component.translatable("dialogue.melmelix.soul_stone.line" + line)
					.withStyle(s -> s.withColor(SOUL_ORANGE)), ticks);
		}
	}

	@Override
	public Component speakerName() {
		return Component.translatable("entity.melmelix.soul_stone_worm").withStyle(s -> s.withColor(SOUL_ORANGE));
	}

	@Override
	public void choose(ServerPlayer player, int option) {
	}

	/** Skipping dialogue fast-forwards the stage that is speaking. */
	@Override
	public void skipDialogue(ServerPlayer player) {
		int st = stage();
		// Only the speaking stages can be fast-forwarded by a dialogue skip; the condition stops
		// the fast-forward if the stage changes or the worm is removed, and 1200 limits the number
		// of steps.
		Runnable step = st == STAGE_INTRO ? this::introTick : st == STAGE_MORPH ? this::morphTick
				: st == STAGE_UNMORPH ? this::unmorphTick : null;
		if (step != null) Dialogue.fastForward(this, () -> stage() == st && !isRemoved(), step, 1200);
	}

	/** The cutscene that can be skipped right now, or null. */
	@Override
	public CutsceneSkip.Scene skippableScene() {
		if (level().isClientSide) return null;
		int st = stage();
		Runnable step = switch (st) {
			case STAGE_INTRO -> this::introTick;
			case STAGE_FORMING -> this::formingTick;
			case STAGE_MORPH -> this::morphTick;
			case STAGE_UNMORPH -> this::unmorphTick;
			case STAGE_DAZED -> this::dazedTick;
			case STAGE_BURST -> this::burstTick;
			default -> null;
		};
		if (step == null) return null;
		// Forming and dazed are only skippable while the player is still held in place.
		return CutsceneSkip.Scene.of(this, () -> stage() == st
				&& (st != STAGE_FORMING || phaseTicks() < F_HOLD - 1)
				&& (st != STAGE_DAZED || phaseTicks() < 49), step);
	}

	/**
	 * Park the fighter in the scene for this tick, at the spot they were first held at, optionally turned
	 * to face the worm.
	 */
	private void hold(boolean face) {
		ServerPlayer p = fighter();
		if (p == null) return;
		// The first position seen is kept as the anchor until held is cleared; it is keyed by UUID
		// so it survives a relog.
		Vec3 at = held.computeIfAbsent(p.getUUID(), id -> p.position());
		Vec3 look = centre();
		double dx = look.x - at.x, dz = look.z - at.z;
		float yaw = face ? (float)(Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90F : p.getYRot();
		float pitch = face ? (float)(-Mth.atan2(look.y - (at.y + 1.62D), Math.hypot(dx, dz)) * Mth.RAD_TO_DEG)
				: p.getXRot();
		// The fighter is teleported only to turn them to the head, or after drifting more than 0.2
		// blocks, so they are not sent a teleport every tick.
		if (face || p.position().distanceToSqr(at) > 0.04D) {
			p.teleportTo(server(), at.x, at.y, at.z, Set.of(), yaw, pitch);
		}
		p.setDeltaMovement(Vec3.ZERO);
		p.hurtMarked = true;
		p.fallDistance = 0F;
		// Cutscenes.hold is renewed each tick for 5 ticks, so the player is released soon after
		// the hold calls stop.
		Cutscenes.hold(p, 5);
	}

	// ─────────────────────────────── Stage 0 · intro ───────────────────────────────

	private void introTick() {
		ServerLevel level = server();
		int t = phaseTicks() + 1;
		entityData.set(PHASE_T, t);
		Vec3 o = origin();

		if (t == 1) {
			ServerPlayer p = fighter();
			if (p != null) Flight.stop(p);
		}
		// Facing is re-sent only every 5 ticks; the ticks between only pin the position.
		hold(t % 5 == 1);

		Vec3 at;
		if (t < I_AWAY_FROM) {
			// The rise runs from tick 50 to 100, eased, to 2.55 blocks above the origin with a
			// 0.12 bob.
			float rise = Mth.clamp((t - I_RISE_FROM) / (float)(I_RISE_TO - I_RISE_FROM), 0F, 1F);
			rise = rise * rise * (3F - 2F * rise);
			at = o.add(0D, 0.15D + rise * 2.4D + Mth.sin(t * 0.08F) * 0.12D, 0D);
		} else {
			// Bursts into light and streaks away.
			float k = Mth.clamp((t - I_AWAY_FROM) / (float)(I_AWAY_TO - I_AWAY_FROM), 0F, 1F);
			k = k * k * (3F - 2F * k);
			at = o.add(0D, 2.5D, 0D).lerp(away(o), k);
			// The jitter grows over 60 ticks to at most ±0.125 blocks.
			float v = Mth.clamp((t - I_AWAY_FROM) / 60F, 0F, 1F) * 0.25F;
			at = at.add((random.nextDouble() - 0.5D) * v, (random.nextDouble() - 0.5D) * v, (random.nextDouble() - 0.5D) * v);
		}
		moveCentre(at);
		if (t % 20 == 0) {
			level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_AMBIENT, SoundSource.HOSTILE, 1.6F, 0.5F);
			level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 1.2F, 0.4F + t * 0.0006F);
		}
		if (t % 4 == 0) level.sendParticles(new DustParticleOptions(new Vector3f(1F, 0.55F, 0.12F), 1F), at.x, at.y, at.z, 4, 0.25D, 0.25D, 0.25D, 0D);

		for (int i = 0;i < LINES;i++) {
			// Lines 0–7 start at ticks 100, 172, … 604; each stays up until the next and the last
			// stays 30 ticks longer.
			if (t == I_LINE0 + i * I_LINE_GAP) {
				say(i, I_LINE_GAP + (i == LINES - 1 ? 30 : 0));
				level.playSound(null, at.x, at.y, at.z, SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 1.5F, 0.6F);
			}
		}

		if (t >= I_AWAY_TO) {
			float s = Mth.clamp((t - I_AWAY_TO) / 50F, 0F, 1F);
			quake(0.25F + 0.6F * s);
			level.sendParticles(new DustParticleOptions(new Vector3f(1F, 0.6F, 0.15F), 2.5F), at.x, at.y, at.z, 10, 1D, 1D, 1D, 0.25D);
			if (t % 15 == 0) level.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_EMERGE, SoundSource.HOSTILE, 3F, 0.5F);
		}

		if (t >= I_END) {
			entityData.set(STAGE, STAGE_FORMING);
			entityData.set(PHASE_T, 0);
			// The origin moves to where the streak ended, so forming spirals up from there.
			entityData.set(ORIGIN, new Vector3f((float)at.x, (float)at.y, (float)at.z));
			level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 6F, 0.4F);
			level.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 4F, 0.5F);
			quake(1F);
		}
	}

	/** Where the intro streaks off to: up and away from the origin. */
	private static Vec3 away(Vec3 o) {
		// At least 18 up and never below y 24, 14 blocks toward −z.
		return new Vec3(o.x, Math.max(o.y + 18D, 24D), o.z - 14D);
	}

	// ─────────────────────────────── Stage 1 · forming ───────────────────────────────

	private void formingTick() {
		ServerLevel level = server();
		int t = phaseTicks() + 1;
		entityData.set(PHASE_T, t);

		// The player is held until F_HOLD and the anchor is dropped on that tick, so a later hold
		// starts from their new spot.
		if (t < F_HOLD) hold(t % 5 == 1);
		else if (t == F_HOLD) held.clear();

		// Spirals up out of the origin; the body builds along the trail behind the head.
		Vec3 o = origin();
		double a = t * 0.12D;
		// The spiral widens by 0.08 and climbs 0.16 a tick: at F_END (170) the radius is 19.6 and
		// the height 27.2.
		double r = 6D + t * 0.08D;
		Vec3 to = o.add(Math.cos(a) * r, t * 0.16D, Math.sin(a) * r);
		vel = to.subtract(centre());
		moveCentre(to);
		face(vel);
		// The steering state is reset to the scripted velocity so the first steered tick of the
		// fight continues it smoothly.
		steering.reset(vel.x, vel.y, vel.z, vel.length());
		quake(0.45F);
		if (t % 6 == 0) {
			int n = formed(0F);
			if (n > 0 && n <= SEGMENTS && seg[n - 1] != null) {
				Vec3 s = seg[n - 1];
				level.sendParticles(new DustParticleOptions(new Vector3f(1F, 0.6F, 0.15F), 3F), s.x, s.y, s.z, 12, 1.5D, 1.5D, 1.5D, 0.05D);
			}
			level.playSound(null, to.x, to.y, to.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 3F, 0.5F + t * 0.004F);
		}

		if (t >= F_END) {
			entityData.set(STAGE, STAGE_FIGHT);
			entityData.set(PHASE_T, 0);
			held.clear();
			bossBar.setVisible(true);
			for (ServerPlayer p : level.players()) {
				p.playNotifySound(SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 3F, 0.5F);
				p.playNotifySound(SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 3F, 0.6F);
			}
			quake(1F);
			mode = MV_CHARGE;
			modeT = 0;
			// The first scored action waits 140 ticks, and the big techniques wait longer still:
			// sweep 500, rain 900 and suction 1300.
			nextMove = tickCount + 140;
			// The big techniques only become available some time into the fight.
			ready[ACT_SWEEP] = tickCount + 500;
			ready[ACT_RAIN] = tickCount + 900;
			ready[ACT_SUCTION] = tickCount + 1300;
		}
	}

	// ─────────────────────────────── Stage 2 · fighting ───────────────────────────────

	/** Steers the head toward {@code goal}, kept within the fight's vertical bounds. */
	private void steer(Vec3 goal, double speed, double turn, double weave) {
		// Scaling by the attribute lets speed effects and modifiers affect every mode the same
		// way.
		speed *= speedScale();
		Vec3 was = centre();
		// An unready steering state is seeded from the last velocity, or from the facing when it
		// is nearly still.
		if (!steering.ready()) {
			Vec3 f = vel.lengthSqr() > 1E-4D ? vel : forward();
			steering.reset(f.x, f.y, f.z, vel.length());
		}
		double[] d = new double[3];
		steering.step(goal.x - was.x, goal.y - was.y, goal.z - was.z, speed, turn, weave, d);
		Vec3 next = was.add(d[0], d[1], d[2]);
		// The fight space is clamped to y −22..98 and the steering is told which bound was hit so
		// it can turn away.
		if (next.y < -22D) steering.bounded(-1);
		else if (next.y > 98D) steering.bounded(1);
		next = new Vec3(next.x, Mth.clamp(next.y, -22D, 98D), next.z);
		vel = next.subtract(was);
		moveCentre(next);
		splashCheck(was, next);
		face(vel);
	}

	/** Movement speed relative to the default attribute value, so every mode scales together. */
	private double speedScale() {
		return getAttributeValue(Attributes.MOVEMENT_SPEED) / 0.3D;
	}

	private void face(Vec3 v) {
		// Velocities under 0.05 blocks a tick keep the current facing, so jitter while hovering
		// does not spin the head.
		if (v.lengthSqr() < 0.0025D) return;
		faceWant = v;
	}

	private void applyFace() {
		Vec3 v = faceWant;
		faceWant = null;
		if (v == null) return;

		float yaw = (float)(Mth.atan2(v.z, v.x) * Mth.RAD_TO_DEG) - 90F;
		float pitch = Mth.clamp((float)(-Mth.atan2(v.y, Math.hypot(v.x, v.z)) * Mth.RAD_TO_DEG), -85F, 85F);
		float dy = Mth.wrapDegrees(yaw - getYRot()), dp = pitch - getXRot();

		// Turn toward the wanted facing gradually, with a per-tick limit.
		setYRot(Mth.wrapDegrees(getYRot() + Mth.clamp(dy * 0.4F, -22F, 22F)));
		setXRot(getXRot() + Mth.clamp(dp * 0.4F, -15F, 15F));
	}

	private void lookAt(Vec3 at) {
		face(at.subtract(centre()));
	}

	/** Splashes whenever the head crosses the water surface. */
	private void splashCheck(Vec3 was, Vec3 now) {
		// The product is negative only when the two heights lie on opposite sides of the water
		// line.
		if ((was.y - WATER_Y) * (now.y - WATER_Y) < 0D) {
			ServerLevel level = server();
			level.sendParticles(ParticleTypes.SPLASH, now.x, 5.5D, now.z, 120, 4D, 1D, 4D, 0.4D);
			level.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP, now.x, WATER_Y, now.z, 40, 3D, 0.5D, 3D, 0.2D);
			level.sendParticles(new DustParticleOptions(new Vector3f(1F, 0.55F, 0.12F), 2.5F), now.x, 6D, now.z, 30, 3D, 1.5D, 3D, 0D);
			level.playSound(null, now.x, WATER_Y, now.z, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, SoundSource.HOSTILE, 4F, 0.4F);
			quake(0.35F);
		}
	}

	/**
	 * Free movement between actions: cruise in an orbit, charge at the fighter, pass through, or burrow
	 * under and come up beneath them.
	 */
	private void roam(ServerPlayer p) {
		modeT++;
		Vec3 target = p.position().add(0D, 1D, 0D);
		double dist = centre().distanceTo(target);

		// Close the distance first when it has opened.
		if (dist > 120D && mode != MV_BURROW) {
			steer(target, 4.6D, 0.18D, 0.05D);
			return;
		}

		switch (mode) {
			case MV_CRUISE -> {
				// Circle high above the player.
				orbitA += 0.018D * orbitDir;
				Vec3 goal = target.add(Math.cos(orbitA) * 38D, 10D + 7D * Math.sin(tickCount * 0.05D), Math.sin(orbitA) * 38D);
				steer(goal, 1.35D, 0.09D, 0.35D);
				// The limit is rolled again every tick, so cruising ends somewhere between tick 70
				// and 150 and tends toward the early end.
				if (modeT > 70 + random.nextInt(80)) {
					setMode(random.nextFloat() < 0.6F ? MV_CHARGE : MV_BURROW);
				}
			}
			case MV_CHARGE -> {
				// Go for where the fighter is heading.
				Vec3 lead = p.getEyePosition().add(p.getDeltaMovement().scale(6D));
				steer(lead, 2.5D, 0.14D, 0.08D);
				if (centre().distanceTo(lead) < 6D || modeT > 80) {
					// Carry on past, then circle.
					modeGoal = centre().add(vel.normalize().scale(40D));
					setMode(MV_PASS);
				}
			}
			case MV_PASS -> {
				steer(modeGoal, 2.2D, 0.08D, 0.15D);
				if (modeT > 26) {
					orbitDir = random.nextBoolean() ? 1 : -1;
					orbitA = Math.atan2(centre().z - target.z, centre().x - target.x);
					setMode(MV_CRUISE);
				}
			}
			case MV_BURROW -> {
				if (burrowStep == 0) {
					// Dive down beside the player.
					if (modeGoal == null) {
						double a = random.nextDouble() * Math.PI * 2D;
						modeGoal = new Vec3(target.x + Math.cos(a) * 18D, -14D, target.z + Math.sin(a) * 18D);
					}
					steer(modeGoal, 2.4D, 0.12D, 0.10D);
					// The dive ends near the goal and below y −6, or after 120 ticks whatever
					// happens.
					if ((centre().y < -6D && centre().distanceTo(modeGoal) < 10D) || modeT > 120) {
						burrowStep = 1;
						modeT = 0;
						server().playSound(null, target.x, WATER_Y, target.z, SoundEvents.WARDEN_DIG, SoundSource.HOSTILE, 3F, 0.5F);
					}
				} else {
					// Come up under the player, then carry on upward.
					steer(target, 2.9D, 0.22D, 0D);
					if (centre().y > target.y + 4D || modeT > 90) {
						// It rises a further 25 blocks and carries on horizontally, reusing the
						// pass mode to finish.
						modeGoal = centre().add(0D, 25D, 0D).add(vel.multiply(1D, 0D, 1D).scale(6D));
						setMode(MV_PASS);
					}
				}
			}
			case MV_RISE -> {
				steer(modeGoal, 2.0D, 0.12D, 0.1D);
				if (modeT > 40) setMode(MV_CRUISE);
			}
			default -> setMode(MV_CRUISE);
		}
	}

	/** Set one flight mode and reset the per-mode timer and substate. */
	private void setMode(int m) {
		mode = m;
		modeT = 0;
		burrowStep = 0;
		// Pass and rise keep the goal set just before they were chosen; the other modes compute
		// their own.
		if (m != MV_PASS && m != MV_RISE) modeGoal = null;
	}

	@Override
	public void tick() {
		super.tick();
		setDeltaMovement(Vec3.ZERO);
		if (!level().isClientSide) {
			// The facing is requested during serverTick and applied once afterwards, so the last
			// request of the tick wins and the turn rate limit is applied only once.
			faceWant = null;
			serverTick();
			applyFace();
		}
		// Body and head rotations copy the yaw so vanilla rendering never lags behind the head's
		// own turning.
		yBodyRot = getYRot();
		yBodyRotO = yRotO;
		yHeadRot = getYRot();
		yHeadRotO = yRotO;
		// Runs on both sides: the client rebuilds the same spine from the synced position so
		// segments line up without sending them.
		bodyTick();
		if (level().isClientSide) clientTick();
	}

	private void serverTick() {
		ServerLevel level = server();
		// Without a fighter (a reload, since the entity is never saved, or a bare spawn) it
		// removes itself.
		if (fighterId == null) {
			discard();
			return;
		}
		// Once finished, only the death sequence runs, so the fight is not kept alive and no stage
		// logic runs again.
		if (finished) {
			deathTick();
			return;
		}

		// Re-registered every tick so the fight record keeps this entity as the boss and the
		// offense keeps scaling with the group.
		BossFights.Fight fight = BossFights.keep("soul_stone", level, SoulStoneFight.CENTRE, 100_000D)
				.wholeDimension().boss(this).offense(OFFENSE_BASE, OFFENSE_CAP).groupScaled();
		SoulStoneFight.holdChunk(level, new ChunkPos(BlockPos.containing(centre())));

		// The quake decays by 10% a tick and snaps to zero below 0.01 so it does not shrink
		// forever.
		if (quake() > 0.001F) entityData.set(QUAKE, quake() < 0.01F ? 0F : quake() * 0.9F);

		switch (stage()) {
			case STAGE_INTRO -> introTick();
			case STAGE_FORMING -> formingTick();
			case STAGE_FIGHT -> fightTick();
			case STAGE_MORPH -> morphTick();
			case STAGE_FORM -> formTick(fight);
			case STAGE_UNMORPH -> unmorphTick();
			case STAGE_DAZED -> dazedTick();
			case STAGE_DEATH -> deathTick();
			case STAGE_BURST -> burstTick();
			default -> {
			}
		}

		// The mouth closes on its own unless an action or stage is holding it.
		if (action() != ACT_SUCTION && action() != ACT_STUN && stage() != STAGE_DAZED && stage() != STAGE_DEATH
				&& open() > 0F) entityData.set(OPEN, Math.max(0F, open() - 0.06F));

		bossBar.setVisible(stage() == STAGE_FIGHT || stage() == STAGE_DAZED);
		// While the suction is open the bar shows how close it is to being stopped.
		if (action() == ACT_SUCTION && actionTicks() >= SUCTION_HUNCH && swallowT < 0) {
			bossBar.setName(Component.translatable("boss.melmelix.soul_stone_suction"));
			bossBar.setProgress(Mth.clamp(1F - meter / suctionStop(), 0F, 1F));
		} else {
			bossBar.setName(Component.translatable("entity.melmelix.soul_stone_worm"));
			bossBar.setProgress(Mth.clamp(getHealth() / getMaxHealth(), 0F, 1F));
		}
	}

	private void fightTick() {
		ServerPlayer p = fighter();
		// Phase 4 adds the intangibility cycle; it runs before the morph check, so a shift can
		// begin on the same tick.
		if (phase() >= 4) phaseShift();

		// A morph waits while someone is swallowed; swallowed() spits them out as soon as
		// pendingMorph is set.
		if (pendingMorph && swallowT < 0) {
			startMorph();
			return;
		}

		// With no live fighter in the level it drifts toward y 19 and does nothing else.
		if (p == null) {
			steer(new Vec3(getX(), 19D, getZ()), 0.6D, 0.05D, 0.3D);
			return;
		}

		contact(p);
		if (action() != ACT_NONE) {
			actionTick(p);
			return;
		}

		roam(p);
		if (tickCount >= nextMove) chooseMove(p);
	}

	/** Running into the head or the body hurts and knocks the fighter away. */
	private void contact(ServerPlayer p) {
		// The cooldown counts down even while swallowing or outside the fight.
		if (contactCd > 0) {
			contactCd--;
			return;
		}
		// Contact does nothing during a swallow, so the fighter held in the head is not hit by its
		// own box.
		if (swallowT >= 0 || stage() != STAGE_FIGHT) return;
		Vec3 pc = p.position().add(0D, p.getBbHeight() * 0.5D, 0D);

		if (getBoundingBox().inflate(1D).intersects(p.getBoundingBox())) {
			// Struck by the head: harder the faster it came in.
			Vec3 push = vel.lengthSqr() > 0.01D ? vel.normalize().scale(2.2D).add(0D, 0.7D, 0D)
					: pc.subtract(centre()).normalize().scale(1.6D);
			// Example: a head moving at 2.5 blocks a tick hits for 16 + 10 = 26.
			strike(p, 16F + (float)vel.length() * 4F, push);
			contactCd = 14;
			server().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.WARDEN_ATTACK_IMPACT, SoundSource.HOSTILE, 2F, 0.6F);
			return;
		}
		// Struck by the body, and pushed outward from the spine.
		for (int i = 0;i < SEGMENTS;i++) {
			Vec3 s = seg[i];
			double r = radius(i) + 0.7D;
			if (s != null && s.distanceToSqr(pc) < r * r) {
				Vec3 out = pc.subtract(s);
				out = out.lengthSqr() < 1E-4D ? new Vec3(0D, 1D, 0D) : out.normalize();
				strike(p, 7F, out.scale(1.3D).add(0D, 0.4D, 0D));
				contactCd = 12;
				return;
			}
		}
	}

	/** Hurts the fighter and, unless they are in creative, pushes them by {@code push}. */
	private void strike(ServerPlayer p, float amount, Vec3 push) {
		if (p.isSpectator()) return;
		p.hurt(damageSources().mobAttack(this), amount);
		if (push != null && !p.isCreative()) {
			p.setDeltaMovement(p.getDeltaMovement().add(push));
			p.hurtMarked = true;
		}
	}

	// ─────────────────────────────── Choosing what to do ───────────────────────────────

	/**
	 * Tail-slaps a fighter near the tail and far from the head; otherwise picks a weighted random ready
	 * action, with more of them unlocked in later phases.
	 */
	private void chooseMove(ServerPlayer p) {
		int ph = phase();
		double toHead = centre().distanceTo(p.position());
		double toTail = Double.MAX_VALUE;
		// Segments 29 and up count as the tail; they must be placed, which they are by the first
		// fight tick.
		for (int i = 29;i < SEGMENTS;i++) toTail = Math.min(toTail, seg[i].distanceTo(p.position()));

		// A tail slap is not weighted: it always wins when the fighter is near the tail and far
		// from the head.
		if (toTail < 18D && toHead > 30D && tickCount >= ready[ACT_TAIL]) {
			start(ACT_TAIL);
			return;
		}

		List<Integer> pool = new ArrayList<>();
		addIf(pool, ACT_SWEEP, 3);
		addIf(pool, ACT_RAIN, 2);
		addIf(pool, ACT_SUCTION, 2);
		if (ph >= 2) { addIf(pool, ACT_METEOR, 2); addIf(pool, ACT_HOMING, 2); }
		if (ph >= 3) { addIf(pool, ACT_VOLLEY, 3); addIf(pool, ACT_SUMMON, 1); addIf(pool, ACT_FREEZE, 2); }
		if (ph >= 4) { addIf(pool, ACT_TSUNAMI, 3); }
		if (pool.isEmpty()) {
			// With nothing ready it checks again in 30 ticks.
			nextMove = tickCount + 30;
			return;
		}
		// The weights add duplicates, so sweep at weight 3 is chosen three times as often as
		// summon at weight 1.
		start(pool.get(random.nextInt(pool.size())));
	}

	private void addIf(List<Integer> pool, int act, int weight) {
		if (tickCount >= ready[act]) for (int i = 0;i < weight;i++) pool.add(act);
	}

	private void start(int act) {
		entityData.set(ACTION, act);
		entityData.set(ACT_T, 0);
		// The cooldown starts when the action starts, not when it ends.
		ready[act] = tickCount + COOLDOWN[act];
		actAt = centre();
		actYaw = getYRot();
		// The suction meter starts empty for every action.
		meter = 0F;
		ServerPlayer p = fighter();
		// The big techniques are announced to the fighter.
		String warn = switch (act) {
			case ACT_SWEEP -> "sweep";
			case ACT_RAIN -> "rain";
			case ACT_SUCTION -> "suction";
			case ACT_TSUNAMI -> "tsunami";
			default -> null;
		};
		if (warn != null && p != null) {
			p.displayClientMessage(Component.translatable("message.melmelix.soul_stone." + warn)
					.withStyle(s -> s.withColor(SOUL_ORANGE)), true);
		}
	}

	private void endAction(int wait) {
		entityData.set(ACTION, ACT_NONE);
		entityData.set(ACT_T, 0);
		nextMove = tickCount + wait;
		setMode(MV_CRUISE);
		orbitA = random.nextDouble() * Math.PI * 2D;
	}

	private void actionTick(ServerPlayer p) {
		ServerLevel level = server();
		int t = actionTicks() + 1;
		entityData.set(ACT_T, t);

		switch (action()) {
			case ACT_TAIL -> {
				// Rise over the fighter and slam the tail.
				steer(p.position().add(0D, 8D, 0D), 0.5D, 0.05D, 0D);
				if (t == TAIL_HIT) {
					level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 3F, 0.4F);
					// Segments 22 and up can land the slap; only the first in reach counts, so it
					// hits once.
					for (int i = 22;i < SEGMENTS;i++) {
						if (seg[i].distanceTo(p.position()) < 14D) {
							Vec3 out = p.position().subtract(seg[i]).multiply(1D, 0D, 1D);
							out = out.lengthSqr() < 1E-4D ? new Vec3(1D, 0D, 0D) : out.normalize();
							strike(p, 14F, out.scale(3.6D).add(0D, 1.6D, 0D));
							break;
						}
					}
				}
				if (t >= 26) endAction(40);
			}
			case ACT_SWEEP -> sweepTick(p, t);
			case ACT_RAIN -> {
				if (t <= 40) {
					// Climb to a high hover over the arena.
					steer(new Vec3(actAt.x, 60D, actAt.z), 1.8D, 0.2D, 0D);
					// The look target is far up and 40 ahead, so it tilts steeply upward while
					// climbing.
					lookAt(new Vec3(actAt.x, 205D, actAt.z).add(forward().multiply(1D, 0D, 1D).scale(40D)));
				} else {
					steer(centre(), 0D, 0.3D, 0D);
				}
				if (t % 4 == 0 && t > 30 && t < 70) {
					Vec3 m = mouth();
					level.sendParticles(new DustParticleOptions(new Vector3f(1F, 0.6F, 0.15F), 3F), m.x, m.y, m.z, 12, 0.8D, 0.8D, 0.8D, 0.6D);
				}
				if (t == 40) {
					SoulFxEntity.spawn(this, 0, new Vec3(centre().x, WATER_Y, centre().z), 0F);
					level.playSound(null, getX(), getY() + 20D, getZ(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 5F, 0.6F);
					quake(0.6F);
				}
				if (t >= 75) endAction(60);
			}
			case ACT_SUCTION -> suctionTick(p, t);
			case ACT_METEOR -> {
				steer(actAt.add(0D, 14D, 0D), 1.0D, 0.1D, 0D);
				// Six meteors, at ticks 20, 30 … 70, land ahead of the fighter's horizontal drift,
				// never below the water.
				if (t >= 20 && t <= 70 && (t - 20) % 10 == 0) {
					// Meteors aimed ahead of the fighter, scattered a little.
					Vec3 aim = p.position().add(p.getDeltaMovement().multiply(1D, 0D, 1D).scale(20D))
							.add((random.nextDouble() - 0.5D) * 12D, 0D, (random.nextDouble() - 0.5D) * 12D);
					SoulBoltEntity.meteor(this, new Vec3(aim.x, Math.max(WATER_Y, p.getY() - 1D), aim.z));
					level.playSound(null, getX(), getY(), getZ(), SoundEvents.WITHER_SHOOT, SoundSource.HOSTILE, 3F, 0.4F);
				}
				if (t >= 85) endAction(50);
			}
			case ACT_HOMING -> {
				steer(p.position().add(0D, 14D, 0D), 0.8D, 0.1D, 0.1D);
				lookAt(p.getEyePosition());
				if (t == 12 || t == 22 || t == 32) {
					Vec3 m = mouth();
					for (int k = -1;k <= 1;k += 2) {
						// One bolt to each side of the mouth, 0.9 blocks off along the horizontal
						// normal of the facing.
						Vec3 side = new Vec3(-forward().z, 0D, forward().x).normalize().scale(k * 0.9D);
						SoulBoltEntity.homing(this, m, forward().scale(0.8D).add(side).add(0D, 0.5D, 0D), p);
					}
					level.playSound(null, m.x, m.y, m.z, SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 3F, 0.6F);
				}
				if (t >= 50) endAction(40);
			}
			case ACT_VOLLEY -> {
				steer(p.position().add(0D, 12D, 0D), 0.8D, 0.1D, 0.1D);
				lookAt(p.getEyePosition());
				// Five blasts, at ticks 8, 14 … 32.
				if (t >= 8 && t <= 32 && (t - 8) % 6 == 0) {
					Vec3 m = mouth();
					// Aimed ahead of the fighter, with a little noise.
					Vec3 aim = p.getEyePosition().add(p.getDeltaMovement().scale(8D))
							.add((random.nextDouble() - 0.5D) * 3D, (random.nextDouble() - 0.5D) * 2D, (random.nextDouble() - 0.5D) * 3D);
					SoulBoltEntity.blast(this, m, aim.subtract(m).normalize());
					level.playSound(null, m.x, m.y, m.z, SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 3F, 0.5F);
				}
				if (t >= 40) endAction(40);
			}
			case ACT_SUMMON -> {
				steer(actAt.add(0D, 6D, 0D), 0.6D, 0.1D, 0.1D);
				if (t == 20) summon(p);
				if (t >= 40) endAction(40);
			}
			case ACT_FREEZE -> {
				steer(p.position().add(0D, 6D, 0D), 1.2D, 0.1D, 0D);
				lookAt(p.getEyePosition());
				if (t < 24 && t % 3 == 0) {
					Vec3 m = mouth();
					level.sendParticles(ParticleTypes.SNOWFLAKE, m.x, m.y, m.z, 12, 3D, 3D, 3D, -0.2D);
				}
				if (t == 24) freeze(p);
				if (t >= 40) endAction(40);
			}
			case ACT_TSUNAMI -> tsunamiTick(p, t);
			case ACT_STUN -> {
				// Stunned after its suction was broken: sinks toward the water and sparks.
				steer(new Vec3(actAt.x, WATER_Y + 1.5D, actAt.z), 0.6D, 0.15D, 0D);
				entityData.set(OPEN, Math.max(0F, open() - 0.05F));
				if (t % 5 == 0) {
					Vec3 c = centre();
					level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y + 2D, c.z, 10, 2D, 1D, 2D, 0.2D);
				}
				if (t >= 100) endAction(40);
			}
			default -> endAction(20);
		}
	}

	/**
	 * Rears up and charges, fires the sweep, then swings a full turn around the ring.
	 */
	private void sweepTick(ServerPlayer p, int t) {
		ServerLevel level = server();
		if (t <= SWEEP_CHARGE) {
			steer(new Vec3(actAt.x, 21D, actAt.z), 1.2D, 0.2D, 0D);
			lookAt(p.getEyePosition().multiply(1D, 0D, 1D).add(0D, 17D, 0D));
			// The sweep's start yaw follows the aim until the charge ends, so the turn starts from
			// where it last looked.
			actYaw = getYRot();
			quake(0.2F + 0.4F * t / (float)SWEEP_CHARGE);
			if (t % 10 == 0) level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 4F, 0.5F + t * 0.012F);
			if (t == SWEEP_CHARGE) {
				Vec3 m = mouth();
				SoulFxEntity.spawn(this, 1, m, actYaw * Mth.DEG_TO_RAD);
				level.playSound(null, m.x, m.y, m.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 6F, 0.4F);
				level.playSound(null, m.x, m.y, m.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 5F, 0.5F);
			}
			return;
		}
		int s = t - SWEEP_CHARGE;
		// A full turn over SWEEP_TIME (50 ticks), 7.2° a tick, then it holds 12 more ticks before
		// ending.
		setYRot(actYaw + 360F * Math.min(1F, s / (float)SWEEP_TIME));
		setXRot(12F);
		quake(0.7F);
		if (s >= SWEEP_TIME + 12) endAction(60);
	}

	// ─────────────────────────────── The abilities ───────────────────────────────

	/** Damage the open suction must take before it is stopped. */
	private float suctionStop() {
		return 102.4F;
	}

	/**
	 * Gets into position behind the fighter, opens its mouth and pulls them in. Enough damage while it is
	 * open stops it; if the line to the fighter stays blocked it gives up. Within reach of the mouth the
	 * fighter is swallowed.
	 */
	private void suctionTick(ServerPlayer p, int t) {
		ServerLevel level = server();
		if (swallowT >= 0) {
			swallowed(p);
			return;
		}
		Vec3 c = centre();

		if (t == 1) {
			suctionWait = 0;
			suctionBlocked = 0;
		}
		if (t < SUCTION_HUNCH) {
			// Take position on the far side of the fighter.
			Vec3 from = p.position().subtract(c).multiply(1D, 0D, 1D);
			// When the fighter is straight above or below it (under one block apart horizontally)
			// it stays where it is rather than normalize a near-zero vector.
			Vec3 spot = from.lengthSqr() < 1D ? c
					: p.position().subtract(from.normalize().scale(40D)).add(0D, 3D, 0D);
			steer(aboveGround(spot), 2.4D, 0.15D, 0D);
			lookAt(p.getEyePosition());

			// Wait here until the head is clear, but not forever.
			if (t == SUCTION_HUNCH - 1 && !headClear(p)) {
				if (++suctionWait > 80) {
					endAction(40);
					return;
				}
				entityData.set(ACT_T, t - 1);
			}
			return;
		}

		boolean clear = headClear(p);
		if (clear) {
			suctionBlocked = 0;
			steer(c, 0D, 0.4D, 0D);
		} else {
			// Climb to look for a clear line; give up if it stays blocked.
			steer(aboveGround(c.add(0D, 4D, 0D)), 1.2D, 0.3D, 0D);
			// Blocked for more than 30 ticks in a row, it closes its mouth and gives up.
			if (++suctionBlocked > 30) {
				entityData.set(OPEN, 0F);
				endAction(60);
				return;
			}
		}
		lookAt(p.getEyePosition());
		// The mouth opens over 20 ticks from tick 30; the pull starts at tick 50 and lasts to tick
		// 250.
		float open = Mth.clamp((t - SUCTION_HUNCH) / (float)SUCTION_OPEN, 0F, 1F);
		entityData.set(OPEN, open);
		if (t == SUCTION_HUNCH) level.playSound(null, c.x, c.y, c.z, SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 5F, 0.4F);
		if (t % 20 == 0) {
			for (ServerPlayer sp : level.players()) sp.playNotifySound(SoundEvents.ELYTRA_FLYING, SoundSource.HOSTILE, 1.5F, 0.4F);
		}
		if (clear && t >= SUCTION_HUNCH + SUCTION_OPEN) {
			// Pulled toward the mouth, harder the closer they are. Creative is free.
			Vec3 m = mouth();
			Vec3 to = m.subtract(p.getEyePosition());
			double d = to.length();
			if (d < SUCTION_R && !p.isCreative()) {
				// Example: at 200 blocks, k = 0.5, the pull is 0.16 a tick and the speed cap 2.4;
				// at the mouth the pull is 0.4 and the cap 3.2.
				double k = 1D - d / SUCTION_R;
				Vec3 pull = to.scale(1D / Math.max(d, 0.1D)).scale(0.08D + 0.32D * k * k);
				Vec3 v = p.getDeltaMovement().add(pull);
				double max = 1.6D + 1.6D * k;
				if (v.length() > max) v = v.normalize().scale(max);
				p.setDeltaMovement(v);
				p.hurtMarked = true;
				p.fallDistance = 0F;
			}
			// Motes drawn into the mouth, so the pull is visible.
			if (t % 2 == 0) {
				for (int i = 0;i < 6;i++) {
					Vec3 s = m.add((random.nextDouble() - 0.5D) * 30D, (random.nextDouble() - 0.5D) * 20D,
							(random.nextDouble() - 0.5D) * 30D);
					Vec3 in = m.subtract(s).scale(0.12D);
					// A count of 0 makes the offset the particle's own motion, drawing each mote
					// into the mouth.
					level.sendParticles(new DustParticleOptions(new Vector3f(1F, 0.6F, 0.2F), 1.4F), s.x, s.y, s.z, 0, in.x, in.y, in.z, 1D);
				}
			}
			// Within 5.5 blocks of the mouth it swallows; a creative player can still be swallowed
			// by flying in.
			if (d < 5.5D) {
				swallowT = 0;
				level.playSound(null, m.x, m.y, m.z, SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 4F, 0.5F);
				p.displayClientMessage(Component.translatable("message.melmelix.soul_stone.swallowed")
						.withStyle(s -> s.withColor(SOUL_ORANGE)), true);
				entityData.set(OPEN, 0F);
				return;
			}
		}
		if (t >= SUCTION_HUNCH + SUCTION_OPEN + SUCTION_PULL) endAction(60);
	}

	/** Lifts a point so the head sits clear of the ground and the water. */
	private Vec3 aboveGround(Vec3 at) {
		int top = level().getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(at.x), Mth.floor(at.z));
		// Three blocks of clearance above the head's half-height over whichever is higher, the
		// ground or the water.
		double min = Math.max(top, WATER_Y) + HEAD_MID + 3D;
		return at.y < min ? new Vec3(at.x, min, at.z) : at;
	}

	/**
	 * Whether the head is above the water, free of blocks, and has a clear line from the mouth to the
	 * fighter's eyes.
	 */
	private boolean headClear(ServerPlayer p) {
		Vec3 c = centre();
		// Checks that the base of the head (centre minus HEAD_MID) is above 5.3, just over the
		// water line.
		if (c.y - HEAD_MID < 5.3D) return false;
		if (!level().noCollision(AABB.ofSize(c, HEAD_W * 0.7D, HEAD_H * 0.7D, HEAD_W * 0.7D))) return false;
		Vec3 m = mouth();
		return level().clip(new ClipContext(m, p.getEyePosition(), ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
	}

	/**
	 * Holds the fighter inside, hurting them every second, and spits them out after
	 * {@link #SWALLOW_TIME} ticks or when it is about to morph.
	 */
	private void swallowed(ServerPlayer p) {
		ServerLevel level = server();
		swallowT++;

		Vec3 in = centre().subtract(0D, 0.9D, 0D);
		p.teleportTo(level, in.x, in.y, in.z, Set.of(), p.getYRot(), p.getXRot());
		p.setDeltaMovement(Vec3.ZERO);
		p.hurtMarked = true;
		p.fallDistance = 0F;
		steer(centre(), 0D, 0.4D, 0D);
		quake(0.5F);

		if (swallowT % 20 == 0) {
			// Clearing the invulnerability time makes every swallow hit land, once a second, 26
			// each.
			p.invulnerableTime = 0;
			strike(p, 26F, null);
			level.sendParticles(new DustParticleOptions(new Vector3f(1F, 0.5F, 0.1F), 3F), in.x, in.y + 1D, in.z, 30, 1D, 1D, 1D, 0D);
			level.playSound(null, in.x, in.y, in.z, SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 4F, 0.5F);
		}

		if (swallowT >= SWALLOW_TIME || pendingMorph) {
			spit(p);
			endAction(60);
		}
	}

	private void spit(ServerPlayer p) {
		// The swallow state is cleared first, so even with no fighter it stops holding.
		swallowT = -1;
		if (p == null) return;
		Vec3 out = mouth().add(forward().scale(4D));
		p.teleportTo(server(), out.x, Math.max(out.y, WATER_Y), out.z, Set.of(), p.getYRot(), p.getXRot());
		p.setDeltaMovement(forward().scale(3.2D).add(0D, 1D, 0D));
		p.hurtMarked = true;
		server().playSound(null, out.x, out.y, out.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 3F, 0.7F);
		server().sendParticles(ParticleTypes.EXPLOSION, out.x, out.y, out.z, 3, 1D, 1D, 1D, 0D);
	}

	/** Summons up to four vexes, never more than eight of its own alive nearby. */
	private void summon(ServerPlayer p) {
		ServerLevel level = server();
		int alive = level.getEntitiesOfClass(Vex.class, getBoundingBox().inflate(200D),
				v -> v.getTags().contains(MINION_TAG)).size();
		// Minus the vexes still alive: at eight or more alive, n is zero or negative and none are
		// made.
		int n = Math.min(4, 8 - alive);
		Vec3 m = mouth();
		BossFights.Fight fight = BossFights.get("soul_stone");
		for (int i = 0;i < n;i++) {
			Vex vex = EntityType.VEX.create(level);
			if (vex == null) continue;
			// n is at least 1 here since the loop runs only when n > 0; the max only guards the
			// division.
			double a = Math.PI * 2D * i / Math.max(1, n);
			vex.moveTo(m.x + Math.cos(a) * 3D, m.y, m.z + Math.sin(a) * 3D, 0F, 0F);
			vex.setOwner(this);
			vex.setBoundOrigin(BlockPos.containing(p.position()));
			vex.setLimitedLife(600);
			vex.addTag(MINION_TAG);
			vex.setTarget(p);
			vex.setGlowingTag(true);
			level.addFreshEntity(vex);
			if (fight != null) fight.minion(vex);
			level.sendParticles(ParticleTypes.SOUL, vex.getX(), vex.getY() + 0.5D, vex.getZ(), 20, 0.4D, 0.4D, 0.4D, 0.05D);
		}
		level.playSound(null, m.x, m.y, m.z, SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE, 4F, 0.5F);
	}

	private void freeze(ServerPlayer p) {
		ServerLevel level = server();
		Vec3 m = mouth();
		level.playSound(null, m.x, m.y, m.z, SoundEvents.PLAYER_HURT_FREEZE, SoundSource.HOSTILE, 4F, 0.5F);
		level.playSound(null, m.x, m.y, m.z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 4F, 0.4F);
		// Rings of snowflakes out to the freeze radius.
		for (int i = 0;i < 64;i++) {
			double a = Math.PI * 2D * i / 64D;
			// Rings at 8, 18, 28, 38 and 48.
			for (double r = 8D;r <= FREEZE_R;r += 10D) {
				level.sendParticles(ParticleTypes.SNOWFLAKE, m.x + Math.cos(a) * r, m.y - 2D, m.z + Math.sin(a) * r, 1, 0.3D, 0.3D, 0.3D, 0.02D);
			}
		}
		if (p.position().distanceTo(m) < FREEZE_R) {
			strike(p, 8F, null);
			// Frozen for at least 400 ticks, never shortening a longer freeze.
			p.setTicksFrozen(Math.max(p.getTicksFrozen(), 400));
			p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 2), this);
			p.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 100, 1), this);
		}
	}

	/**
	 * From phase 4 it turns intangible for a while on a timer, only when no action is running.
	 */
	private void phaseShift() {
		if (intangible() && tickCount >= intangibleUntil) {
			entityData.set(INTANGIBLE, false);
			// The next shift comes 300–459 ticks after it turns solid again.
			nextShift = tickCount + 300 + random.nextInt(160);
		} else if (!intangible() && tickCount >= nextShift && action() == ACT_NONE) {
			entityData.set(INTANGIBLE, true);
			intangibleUntil = tickCount + 80;
			server().playSound(null, getX(), getY(), getZ(), SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.HOSTILE, 4F, 0.5F);
		}
	}

	/** Climbs high, then dives straight into the water; the wave rises where it breaks the surface. */
	private void tsunamiTick(ServerPlayer p, int t) {
		ServerLevel level = server();
		if (t <= 45) {
			steer(new Vec3(actAt.x, 85D, actAt.z), 3.0D, 0.25D, 0D);
			return;
		}
		Vec3 was = centre();
		steer(new Vec3(actAt.x, -22D, actAt.z), 5.5D, 0.6D, 0D);
		Vec3 now = centre();
		// The wave rises only on the tick the head goes down through the surface.
		if (was.y >= WATER_Y && now.y < WATER_Y) {
			SoulFxEntity.spawn(this, 2, new Vec3(now.x, 4.5D, now.z), 0F);
			quake(1F);
			level.playSound(null, now.x, WATER_Y, now.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 6F, 0.4F);
			level.playSound(null, now.x, WATER_Y, now.z, SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.HOSTILE, 5F, 0.5F);
			level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, now.x, 6D, now.z, 2, 2D, 0.5D, 2D, 0D);
		}
		if (now.y < -18D || t > 120) {
			endAction(50);
			// endAction sets cruise, so burrow has to be set after it to take effect.
			setMode(MV_BURROW);
		}
	}

	// ─────────────────────────────── Phases ───────────────────────────────

	/** Reached a health lock: clear its projectiles and minions and begin turning into the next form. */
	private void startMorph() {
		pendingMorph = false;
		if (swallowT >= 0) spit(fighter());
		entityData.set(ACTION, ACT_NONE);
		entityData.set(ACT_T, 0);
		entityData.set(INTANGIBLE, false);
		entityData.set(STAGE, STAGE_MORPH);
		entityData.set(PHASE_T, 0);
		// Forms go in order of the lock index; beyond the last form, the last is reused.
		form = SoulForms.Form.values()[Math.min(lockIdx, SoulForms.Form.values().length - 1)];
		lockIdx++;
		actAt = centre();
		// Only its own bolts and minions within 300 blocks are cleared.
		for (Entity e : server().getEntities((Entity)null, getBoundingBox().inflate(300D),
				e -> e instanceof SoulBoltEntity || (e instanceof Vex && e.getTags().contains(MINION_TAG)))) {
			e.discard();
		}
		for (ServerPlayer sp : server().players()) {
			sp.playNotifySound(SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 3F, 0.4F);
		}
	}

	private void morphTick() {
		ServerLevel level = server();
		int t = phaseTicks() + 1;
		entityData.set(PHASE_T, t);
		if (t <= M_REAR) {
			// Rear up, looking skyward.
			steer(actAt.add(0D, 26D, 0D), 1.4D, 0.2D, 0D);
			lookAt(centre().add(forward().multiply(1D, 0D, 1D).scale(20D)).add(0D, 30D, 0D));
		} else {
			steer(centre(), 0D, 0.5D, 0D);
		}
		quake(0.3F);
		if (t == M_REAR) {
			level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 6F, 0.5F);
		}
		if (t > M_REAR && t < M_SPHERE && t % 4 == 0) {
			Vec3 c = centre();
			level.sendParticles(new DustParticleOptions(new Vector3f(1F, 0.6F, 0.15F), 3F), c.x, c.y, c.z, 16, 3D, 3D, 3D, 0.1D);
			level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 3F, 0.5F + (t - M_REAR) * 0.02F);
		}
		if (t >= M_SPHERE) {
			// The sphere opens into the next form.
			Vec3 c = centre();
			level.playSound(null, c.x, c.y, c.z, SoundEvents.TOTEM_USE, SoundSource.HOSTILE, 4F, 0.5F);
			LivingEntity made = SoulForms.spawn(level, form, c.subtract(0D, 1D, 0D), this);
			entityData.set(STAGE, STAGE_FORM);
			entityData.set(PHASE_T, 0);
			formMissing = 0;
			formId = made == null ? null : made.getUUID();
			if (made != null) {
				BossFights.Fight fight = BossFights.get("soul_stone");
				if (fight != null) fight.boss(made);
			}
		}
	}

	/** Follows the spawned form; if it goes missing for too long, the form counts as defeated. */
	private void formTick(BossFights.Fight fight) {
		int t = phaseTicks() + 1;
		entityData.set(PHASE_T, t);

		Entity made = formId == null ? null : server().getEntity(formId);
		if (made != null && !made.isRemoved()) {
			fight.boss(made);
			formMissing = 0;
			moveCentre(made.position().add(0D, made.getBbHeight() * 0.5D, 0D));
		} else if (++formMissing > 60) {
			formDefeated(form);
		}
	}

	/**
	 * The current form was beaten: come back as the worm, or, after the last lock, burst into the finale.
	 */
	public void formDefeated(SoulForms.Form f) {
		// Only the current form counts, and only once: the stage changes at once, so a second call
		// is ignored.
		if (level().isClientSide || stage() != STAGE_FORM || f != form) return;
		if (formId != null && server().getEntity(formId) instanceof Entity made) {
			moveCentre(made.position().add(0D, Math.max(3D, made.getBbHeight() * 0.5D), 0D));
		}
		formId = null;
		// All four locks used means the last form: burst to the finale instead of turning back.
		if (lockIdx >= LOCKS.length) {
			entityData.set(STAGE, STAGE_BURST);
			entityData.set(PHASE_T, 0);
			entityData.set(ACTION, ACT_NONE);
			entityData.set(INTANGIBLE, false);
			return;
		}
		entityData.set(STAGE, STAGE_UNMORPH);
		entityData.set(PHASE_T, 0);
		server().playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 6F, 0.6F);
	}

	private void unmorphTick() {
		int t = phaseTicks() + 1;
		entityData.set(PHASE_T, t);
		steer(centre(), 0D, 0.5D, 0D);
		if (t == U_SPHERE) {
			for (ServerPlayer sp : server().players()) sp.playNotifySound(SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 3F, 0.5F);
			quake(0.8F);
		}
		if (t >= U_END) {
			entityData.set(STAGE, STAGE_FIGHT);
			entityData.set(PHASE_T, 0);
			// The phase is the lock count plus one, never above 4.
			entityData.set(PHASE, Math.min(4, lockIdx + 1));
			nextMove = tickCount + 80;
			nextShift = tickCount + 200;
			setMode(MV_CHARGE);
		}
	}

	/** The last form is beaten: the sphere swells and flashes, then the finale begins. */
	private void burstTick() {
		ServerLevel level = server();
		int t = phaseTicks() + 1;
		entityData.set(PHASE_T, t);
		steer(centre(), 0D, 0.5D, 0D);
		// The player is turned to face it only on the first tick, then held in place.
		hold(t == 1);
		Vec3 c = centre();
		quake(Math.min(1F, 0.2F + t / (float)B_PEAK * 0.6F));
		if (t == 1) {
			level.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 6F, 0.6F);
		}
		if (t < B_PEAK && t % 3 == 0) {
			level.sendParticles(new DustParticleOptions(new Vector3f(1F, 0.72F, 0.4F), 2.5F), c.x, c.y, c.z, 8,
					5D + t * 0.3D, 5D + t * 0.3D, 5D + t * 0.3D, 0D);
			level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 4F, 0.5F + t * 0.04F);
		}
		if (t == B_PEAK) {
			for (ServerPlayer sp : level.players()) {
				sp.playNotifySound(SoundEvents.TOTEM_USE, SoundSource.HOSTILE, 4F, 0.6F);
				sp.playNotifySound(SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3F, 0.5F);
			}
			level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 2, 1D, 1D, 1D, 0D);
		}
		if (t >= B_MOVE) startFinale();
	}

	/** Lays the worm at the finale spot and places the fighter facing it. */
	private void startFinale() {
		ServerLevel level = server();
		entityData.set(STAGE, STAGE_DAZED);
		entityData.set(PHASE_T, 0);
		entityData.set(ACTION, ACT_NONE);
		entityData.set(INTANGIBLE, false);
		vel = Vec3.ZERO;
		steering.reset(0D, 0D, 0D, 0D);
		clearMade(level);
		Vec3 h = SoulStoneFight.FINALE_HEAD;
		moveCentre(h);
		setYRot(0F);
		setXRot(10F);
		// The old rotations are set too so the render does not interpolate from the old facing.
		yRotO = 0F;
		xRotO = 10F;
		ServerPlayer p = fighter();
		if (p != null) {
			Flight.stop(p);
			Vec3 f = SoulStoneFight.FINALE_PLAYER;
			p.teleportTo(level, f.x, f.y, f.z, Set.of(), 180F, 5F);
			p.setDeltaMovement(Vec3.ZERO);
			p.fallDistance = 0F;
			// The anchor is cleared so hold() anchors to the finale spot.
			held.clear();
		}
		quake(0.3F);
	}

	/**
	 * How high segment {@code i} still hangs above its resting place at finale tick {@code pt}: it falls
	 * from {@link #FALL_H}, segment after segment, and bounces once on landing.
	 */
	public static float fallHeight(float pt, int i) {
		float dur = 16F;
		// Segment i lands at 22 + 0.3(i + 1): segment 0 at 22.3, segment 43 at 35.2.
		float land = D_LAND + (i + 1) * 0.3F;
		if (pt < land) {
			// Falls over 16 ticks, accelerating (1 − u²), from FALL_H (38).
			float u = Mth.clamp((pt - (land - dur)) / dur, 0F, 1F);
			return FALL_H * (1F - u * u);
		}
		float b = (pt - land) / 12F;
		// One bounce of at most about 1.3 over 12 ticks, fading out.
		return b >= 1F ? 0F : 1.3F * Mth.sin(b * Mth.PI) * (1F - b);
	}

	/**
	 * The dazed finale: the body falls and lands, the mouth opens, and from {@link #D_READY} a strike on
	 * the head finishes it.
	 */
	private void dazedTick() {
		ServerLevel level = server();
		int t = phaseTicks() + 1;
		entityData.set(PHASE_T, t);
		if (t < 50) hold(t == 1);
		if (t == D_FALL_FROM) {
			Vec3 h = SoulStoneFight.FINALE_HEAD;
			level.playSound(null, h.x, h.y + 19D, h.z, SoundEvents.PHANTOM_SWOOP, SoundSource.HOSTILE, 5F, 0.4F);
		}
		if (t == D_LAND) {
			Vec3 h = SoulStoneFight.FINALE_HEAD;
			for (ServerPlayer sp : level.players()) {
				sp.playNotifySound(SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 4F, 0.45F);
			}
			level.playSound(null, h.x, h.y, h.z, SoundEvents.WARDEN_DEATH, SoundSource.HOSTILE, 5F, 0.4F);
			level.playSound(null, h.x, h.y, h.z, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, SoundSource.HOSTILE, 5F, 0.5F);
			level.sendParticles(ParticleTypes.EXPLOSION, h.x, h.y - 1D, h.z, 3, 2.5D, 0.5D, 2.5D, 0D);
			level.sendParticles(ParticleTypes.CLOUD, h.x, h.y - 1.5D, h.z, 40, 5D, 0.6D, 5D, 0.12D);
			level.sendParticles(ParticleTypes.SPLASH, h.x, 5.2D, h.z, 80, 6D, 0.3D, 6D, 0.4D);
			level.sendParticles(new DustParticleOptions(new Vector3f(1F, 0.6F, 0.2F), 2.5F), h.x, h.y, h.z, 24, 4D, 1.5D, 4D, 0D);
			quake(1F);
		}
		// Every other segment splashes as it lands.
		if (t > D_LAND && t <= 36.2F) {
			for (int i = 0;i < SEGMENTS;i += 2) {
				// Matches the tick floor of each segment's landing time, so each splashes once.
				if (Mth.floor(D_LAND + (i + 1) * 0.3F) == t && seg[i] != null) {
					Vec3 s = seg[i];
					level.sendParticles(ParticleTypes.SPLASH, s.x, 5.2D, s.z, 14, radius(i), 0.2D, radius(i), 0.3D);
					level.sendParticles(ParticleTypes.CLOUD, s.x, s.y - 0.5D, s.z, 3, radius(i), 0.3D, radius(i), 0.05D);
				}
			}
			if (t % 3 == 0) {
				level.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_SPLASH, SoundSource.HOSTILE, 3F, 0.5F);
			}
		}
		if (t > D_SETTLE) {
			// The mouth opens over 40 ticks, from tick 44 to D_OPEN (84).
			entityData.set(OPEN, Mth.clamp((t - D_SETTLE) / (float)(D_OPEN - D_SETTLE), 0F, 1F));
		}
		if (t == D_SETTLE) {
			level.playSound(null, getX(), getY(), getZ(), SoundEvents.ZOMBIE_VILLAGER_CURE, SoundSource.HOSTILE, 4F, 0.4F);
		}
		if (t == D_READY) {
			ServerPlayer p = fighter();
			if (p != null) p.displayClientMessage(Component.translatable("message.melmelix.soul_stone.strike")
					.withStyle(s -> s.withColor(SOUL_ORANGE)), true);
		}
		if (t % 30 == 0) {
			Vec3 c = centre();
			level.playSound(null, c.x, c.y, c.z, SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 3F, 0.6F);
		}
	}

	// ─────────────────────────────── Death and the stone ───────────────────────────────

	private void startDeath() {
		ServerLevel level = server();
		entityData.set(STAGE, STAGE_DEATH);
		entityData.set(PHASE_T, 0);
		Vec3 c = centre();
		for (ServerPlayer p : level.players()) {
			p.playNotifySound(SoundEvents.WARDEN_DEATH, SoundSource.HOSTILE, 4F, 0.5F);
			p.playNotifySound(SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 4F, 0.4F);
			p.playNotifySound(SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3F, 0.4F);
		}
		level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 3, 0.5D, 0.5D, 0.5D, 0D);
		quake(1F);
	}

	private void deathTick() {
		ServerLevel level = server();
		int t = phaseTicks() + 1;
		entityData.set(PHASE_T, t);
		if (t < X_DUST_TO) quake(0.5F);

		// Disintegration: a wavefront walks from the tail and the body crumbles behind it.
		if (t > X_FLASH && t < X_DUST_TO) {
			float k = dust(0F);
			// Example: halfway through (k = 0.5) the wavefront is at segment 22; it walks from the
			// tail to the head.
			int i = Mth.clamp((int)((1F - k) * SEGMENTS), 0, SEGMENTS - 1);
			Vec3 s = seg[i];
			level.sendParticles(new DustParticleOptions(new Vector3f(1F, 0.6F, 0.2F), 2F), s.x, s.y, s.z, 20, radius(i), radius(i), radius(i), 0.02D);
			level.sendParticles(ParticleTypes.END_ROD, s.x, s.y, s.z, 6, radius(i), radius(i), radius(i), 0.05D);
			if (t % 10 == 0) level.playSound(null, s.x, s.y, s.z, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE, 3F, 0.6F);
		}

		// The stone drifts over to just in front of the player.
		ServerPlayer p = fighter();
		// The stone goes 1.5 blocks ahead of where the fighter looks horizontally; looking
		// straight up or down leaves that direction near zero.
		Vec3 to = p != null ? p.position().add(p.getLookAngle().multiply(1D, 0D, 1D).normalize().scale(1.5D)).add(0D, 0.4D, 0D)
				: SoulStoneFight.FINALE_PLAYER.add(0D, 0.4D, -1.5D);
		if (t >= X_DUST_TO && t < X_STONE_TO) {
			float k = (t - X_DUST_TO) / (float)(X_STONE_TO - X_DUST_TO);
			k = k * k * (3F - 2F * k);
			Vec3 from = centre();
			// The stone arcs up to 4 blocks at the middle of its drift.
			Vec3 at = from.lerp(to, k).add(0D, Mth.sin(k * Mth.PI) * 4D, 0D);
			entityData.set(STONE, new Vector3f((float)at.x, (float)at.y, (float)at.z));
			if (t % 5 == 0) level.sendParticles(new DustParticleOptions(new Vector3f(1F, 0.55F, 0.12F), 1.2F), at.x, at.y, at.z, 4, 0.2D, 0.2D, 0.2D, 0D);
		}
		// The stone is handed over on tick 175 and the worm removed at 185.
		if (t == X_STONE_TO) finish(to);
		if (t >= X_END) discard();
	}

	/**
	 * Ends the fight once, however it ends: drops the stone at {@code at} (unless this is a test fight),
	 * records the win and sets up the fighter's pickup.
	 */
	private void finish(Vec3 at) {
		// Both the death sequence and die() reach here; the flag makes the drop and the win record
		// happen only once.
		if (finished) return;
		finished = true;
		ServerLevel level = server();
		// Hides the floating stone (a y below -1000 means none) before the real item is dropped.
		entityData.set(STONE, new Vector3f(0F, -2000F, 0F));
		// A test fight records the win only: no stone is dropped, no worthiness is granted and no
		// pickup is set up.
		if (BossTest.test(level, BossTest.Boss.SOUL)) {
			SoulStoneFight.won(level);
			return;
		}
		Entity stone = HeavyItemEntity.dropNear(level, at, new ItemStack(ModItems.SOUL_STONE.get()));
		level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 3F, 0.6F);
		Worthiness.bossFight(level.getServer(), "soul_stone", "soul_stone");
		ServerPlayer fighter = fighter();
		SoulStoneFight.won(level);
		if (fighter != null) {
			fighter.sendSystemMessage(Component.translatable("message.melmelix.soul_stone.won")
					.withStyle(s -> s.withColor(SOUL_ORANGE)));
			SacrificeRitual.awaitPickup(fighter, stone);
		}
	}

	// ─────────────────────────────── Damage, death, lifecycle ───────────────────────────────

	@Override
	public boolean hurt(DamageSource source, float amount) {
		// Damage that bypasses invulnerability (such as /kill or the void) goes straight to the
		// base handler with mayDie set, so setHealth lets it through; finally restores the guard
		// even if the handler throws.
		if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			mayDie = true;
			try {
				return super.hurt(source, amount);
			} finally {
				mayDie = false;
			}
		}
		if (level().isClientSide) return false;
		// Hits on the root entity follow the same rules as hits on body parts, with a null part.
		return hurtFromPart(null, source, amount);
	}

	/**
	 * The routing for all hits, on the root ({@code part == null}) or on a body part. Its own and its
	 * minions' damage is ignored.
	 */
	boolean hurtFromPart(SoulStonePart part, DamageSource source, float amount) {
		if (level().isClientSide || amount <= 0F) return false;
		Entity by = source.getEntity();
		// Its own damage and its vexes' damage are ignored so its attacks and minions never wear
		// it down.
		if (by == this || (by != null && by.getTags().contains(MINION_TAG))) return false;

		int st = stage();
		// Dazed: once the mouth is open, a player's strike on the head ends it.
		if (st == STAGE_DAZED) {
			// Only a player's hit counts, and only on the root or the first four segments (index
			// 0–3), which form the head.
			if (phaseTicks() >= D_READY && by instanceof Player && (part == null || part.index <= 3)) {
				startDeath();
				return true;
			}
			return false;
		}

		// While a morph is pending, hits are refused so no damage lands between reaching a lock
		// and turning.
		if (st != STAGE_FIGHT || pendingMorph || intangible()) return false;

		// While the suction is open, hits fill the meter that stops it instead of hurting it.
		if (action() == ACT_SUCTION && actionTicks() >= SUCTION_HUNCH && swallowT < 0) {
			// The meter has its own short cooldown: after a counted hit, further hits are ignored
			// until invulnerableTime falls to 10, about half a second.
			if (invulnerableTime > 10) return false;
			invulnerableTime = 20;
			// Each hit counts for at most 80 before toughening, so stopping the 102.4 meter always
			// takes at least two hits.
			meter += BossFights.toughen(this, Math.min(amount, 80F));
			Vec3 at = part != null ? part.position() : centre();
			server().sendParticles(ParticleTypes.CRIT, at.x, at.y + 1D, at.z, 12, 1.5D, 1.5D, 1.5D, 0.4D);
			if (meter >= suctionStop()) breakSuction();
			return true;
		}

		// Huge amounts pass unchanged; everything else is reduced, less so while it is stunned.
		float a = amount >= 1E8F ? amount
				: amount * DAMAGE_TAKEN * (action() == ACT_STUN ? STUN_HARM : 1F);
		// super.hurt ends in setHealth, so the reduced amount still goes through the harm budget
		// and the lock floor.
		boolean hit = super.hurt(source, a);
		if (hit && part != null) {
			Vec3 at = part.position().add(0D, part.getBbHeight() * 0.5D, 0D);
			server().sendParticles(new DustParticleOptions(new Vector3f(1F, 0.6F, 0.2F), 1.6F), at.x, at.y, at.z, 10, 1D, 1D, 1D, 0D);
		}
		return hit;
	}

	/** The suction was stopped: it flashes, closes and is stunned. */
	private void breakSuction() {
		ServerLevel level = server();
		entityData.set(ACTION, ACT_STUN);
		entityData.set(ACT_T, 0);
		actAt = centre();
		Vec3 m = mouth();
		level.sendParticles(ParticleTypes.FLASH, m.x, m.y, m.z, 1, 0D, 0D, 0D, 0D);
		level.sendParticles(new DustParticleOptions(new Vector3f(1F, 0.6F, 0.2F), 3.5F), m.x, m.y, m.z, 120, 3D, 3D, 3D, 0D);
		level.playSound(null, m.x, m.y, m.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 5F, 0.5F);
		ServerPlayer p = fighter();
		if (p != null) p.displayClientMessage(Component.translatable("message.melmelix.soul_stone.stopped")
				.withStyle(s -> s.withColor(SOUL_ORANGE)), true);
		quake(0.7F);
	}

	/**
	 * Health only drops while fighting, through the harm budget, and never below the next lock; reaching
	 * the lock starts the next morph.
	 */
	@Override
	public void setHealth(float health) {
		// Only a server-side drop blocked neither by mayDie nor by a raise is filtered; raises and
		// the deliberate kill paths pass straight through.
		if (!mayDie && level() != null && !level().isClientSide && health < getHealth()) {
			float now = getHealth();
			// Outside the fight stage no loss sticks at all: the new value is replaced by the
			// current health.
			if (stage() != STAGE_FIGHT) {
				health = now;
			} else {
				if (harm != null) {
					// The harm budget caps loss per hit and per second (HIT_CAP 20, SECOND_CAP 12
					// per the constructor arguments), scaled up while stunned and by the group
					// scaling of the fight.
					health = harm.limit(level().getGameTime(), now, health,
						(action() == ACT_STUN ? STUN_HARM : 1F) * BossFights.groupHealth(this));
				}
				// After every lock is used the floor is 1, so the worm can never reach zero
				// through ordinary damage; only the dazed finale ends it.
				float floor = lockIdx < LOCKS.length ? getMaxHealth() * LOCKS[lockIdx] : 1F;
				if (health < floor) {
					// Clamp to the floor but never raise health: if now is already below the
					// floor, now is kept. Example: max 1536, first lock 0.75 gives a floor of
					// 1152.
					health = Math.min(now, floor);
					if (lockIdx < LOCKS.length) {
						// The morph is only flagged here; fightTick starts it on its next run,
						// once any swallowed fighter is no longer held.
						pendingMorph = true;
					}
				}
			}
		}
		super.setHealth(health);
	}

	@Override
	public void kill() {
		mayDie = true;
		super.kill();
		mayDie = false;
	}

	@Override
	public void die(DamageSource source) {
		super.die(source);
		// A death by other means still ends the fight and hands over the stone, at the fighter or
		// at the finale spot.
		if (level() instanceof ServerLevel && !finished) {
			ServerPlayer p = fighter();
			finish(p != null ? p.position().add(0D, 0.4D, 0D) : SoulStoneFight.FINALE_PLAYER.add(0D, 0.4D, 0D));
		}
	}

	@Override
	protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
	}

	// ─────────────────────────────── Client ───────────────────────────────

	private void clientTick() {
		SoulStoneClientState.seen(this);
		if (!headSeen) {
			yawC = getYRot();
			pitchC = getXRot();
			headSeen = true;
		}
		yawCO = yawC;
		pitchCO = pitchC;
		// Eases the client's head yaw and pitch 60% a tick, with yaw wrapped so it turns the short
		// way.
		yawC += Mth.wrapDegrees(getYRot() - yawC) * 0.6F;
		pitchC += (getXRot() - pitchC) * 0.6F;
		openCO = openC;
		openC += (open() - openC) * 0.35F;

		// Dust drifting off the body, only while the body is stretched out and a player is near.
		int st = stage();
		if (level().getNearestPlayer(getX(), getY(), getZ(), 220D, false) == null) return;
		int n = formed(0F);
		float fold = folded(0F);
		float dust = dust(0F);
		// No dust while balled up, wrapped, replaced by a form, or before the dazed body settles.
		if (st == STAGE_FORM || st == STAGE_BURST || (st == STAGE_DAZED && phaseTicks() < D_SETTLE)
				|| n == 0 || fold > 0.95F || wrapped(0F) > 0.05F) return;
		for (int k = 0;k < 4;k++) {
			int i = random.nextInt(Math.max(1, n));
			// Segments already eaten by the disintegration wavefront give no dust.
			if (dust > 0F && i >= (int)((1F - dust) * SEGMENTS)) continue;
			Vec3 s = seg[i];
			if (s == null) continue;
			float r = radius(i) * (1F - fold);
			Vec3 at = s.add((random.nextDouble() - 0.5D) * 2D * r, (random.nextDouble() - 0.5D) * 2D * r, (random.nextDouble() - 0.5D) * 2D * r);
			if (k < 2) {
				level().addParticle(new DustParticleOptions(new Vector3f(0.95F, 0.92F, 1F), 0.5F), at.x, at.y, at.z, 0D, 0D, 0D);
			} else {
				level().addParticle(new DustParticleOptions(new Vector3f(1F, 0.55F, 0.12F), 0.9F), at.x, at.y, at.z, 0D, 0.02D, 0D);
			}
		}
	}

	// ─────────────────────────────── Geometry, movement, persistence ───────────────────────────────

	@Override
	protected EntityDimensions getDefaultDimensions(Pose pose) {
		// The box is the head; the segments are parts.
		return EntityDimensions.fixed(HEAD_W, HEAD_H);
	}

	@Override
	public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
		// One step of interpolation: the server moves the head directly and the spine is rebuilt
		// from it, so slower lerping would bend the body.
		super.lerpTo(x, y, z, yRot, xRot, 1);
	}

	@Override
	public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
		return false;
	}

	@Override
	public boolean isInWall() {
		return false;
	}

	@Override
	public boolean isInvulnerableTo(DamageSource source) {
		return source.is(DamageTypes.DROWN) || super.isInvulnerableTo(source);
	}

	@Override
	public void baseTick() {
		super.baseTick();
		setAirSupply(getMaxAirSupply());
	}

	public boolean isPushedByFluid() {
		return false;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	protected void pushEntities() {
	}

	public void push(Entity entity) {
	}

	protected void onBelowWorld() {
	}

	@Override
	public boolean removeWhenFarAway(double distance) {
		return false;
	}

	public boolean shouldDespawnInPeaceful() {
		return false;
	}

	@Override
	public boolean shouldBeSaved() {
		// Never saved: a reload loses it, and then serverTick discards it since the fighter is
		// unset.
		return false;
	}

	@Override
	public boolean canChangeDimensions(Level from, Level to) {
		return false;
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		return distance < 720D * 720D;
	}

	@Override
	public AABB getBoundingBoxForCulling() {
		// The whole body, and while forming also the area around the origin it grows from.
		AABB body = bodyBox != null ? bodyBox.minmax(getBoundingBox()) : getBoundingBox().inflate(40D);
		return stage() == STAGE_FORMING
				? body.minmax(new AABB(origin(), origin()).inflate(30D))
				: body;
	}

	@Override
	public void startSeenByPlayer(ServerPlayer player) {
		super.startSeenByPlayer(player);
		bossBar.addPlayer(player);
	}

	@Override
	public void stopSeenByPlayer(ServerPlayer player) {
		super.stopSeenByPlayer(player);
		bossBar.removePlayer(player);
	}

	@Override
	public void remove(Entity.RemovalReason reason) {
		if (!level().isClientSide) {
			bossBar.removeAllPlayers();
			// Someone swallowed is spat out before removal, so they are not left inside the head.
			if (swallowT >= 0) spit(fighter());
			// Nothing it made outlives it: effects, bolts, minions and the current form.
			ServerLevel level = server();
			clearMade(level);
			if (formId != null && level.getEntity(formId) instanceof Entity made) {
				made.discard();
			}
			SoulStoneFight.releaseChunk(level);
		}
		super.remove(reason);
	}

	/** Discards every soul effect, soul bolt and soul minion in the level. */
	static void clearMade(ServerLevel level) {
		List<Entity> made = new ArrayList<>();
		// It scans the whole level and discards after, so the entity list is not changed while it
		// is being walked.
		for (Entity e : level.getAllEntities()) {
			if (e instanceof SoulFxEntity || e instanceof SoulBoltEntity
					|| (e != null && e.getTags().contains(MINION_TAG))) {
				made.add(e);
			}
		}
		made.forEach(Entity::discard);
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
	}

}
