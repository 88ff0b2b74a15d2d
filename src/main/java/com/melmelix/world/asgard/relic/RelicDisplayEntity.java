package com.melmelix.world.asgard.relic;

import com.melmelix.registry.ModEntities;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * One of Asgard's relics on display: a fixture entity that cannot be hurt, moved or
 * interacted with, and gives off a little ambient particle effect on the client.
 */
public class RelicDisplayEntity extends Entity {

	/**
	 * The relics that can be displayed.
	 *
	 * <p>Ordering matters: the synced entity data carries the ordinal, while saves use
	 * the name.
	 */
	public enum Relic {
		//                          width  height
		WARLOCKS_EYE              (3.00f, 2.30f),
		/**
		 * Inserting or reordering constants changes the ordinals sent in synced data; appending at
		 * the end keeps existing ordinals stable.
		 */
		TUNING_FORK               (2.00f, 2.90f),
		CASKET_OF_ANCIENT_WINTERS (1.70f, 3.20f),
		TABLET_OF_LIFE_AND_TIME   (2.00f, 3.65f),
		CROWN_OF_SURTUR           (3.90f, 3.05f),
		ETERNAL_FLAME             (1.70f, 3.70f),
		GAUNTLET_REPLICA          (1.10f, 1.60f);

		/**
		 * Width of the hitbox, in blocks; used with height as fixed dimensions by getDimensions.
		 */
		public final float width;
		/** Height of the hitbox. */
		public final float height;

		Relic(float width, float height) {
			this.width = width;
			this.height = height;
		}

		/** Lang key suffix. */
		public String key() { return name().toLowerCase(Locale.ROOT); }

		/**
		 * The translation key is "relic.melmelix." plus the lower-case constant name, for
		 * example "relic.melmelix.eternal_flame".
		 */
		public Component displayName() { return Component.translatable("relic.melmelix." + key()); }

		/**
		 * Out-of-range ids, including negatives, fall back to the first relic instead of throwing.
		 */
		public static Relic byId(int id) {
			Relic[] all = values();
			return id >= 0 && id < all.length ? all[id] : WARLOCKS_EYE;
		}
	}

	/**
	 * Holds the relic ordinal; it is synced so the client sizes the hitbox and picks particles to
	 * match the server.
	 */
	private static final EntityDataAccessor<Integer> RELIC =
			SynchedEntityData.defineId(RelicDisplayEntity.class, EntityDataSerializers.INT);

	public RelicDisplayEntity(EntityType<? extends RelicDisplayEntity> type, Level level) {
		super(type, level);
		// No physics and no gravity keep it fixed where it is spawned; invulnerability is backed
		// up by the overrides below.
		this.noPhysics = true;
		this.setNoGravity(true);
		this.setInvulnerable(true);
	}

	/**
	 * Spawn one standing on a block.
	 *
	 * @param standOn the block position the bottom of it should sit at.
	 * @param facing  the direction it faces; vertical or null means yaw 0.
	 */
	public static void spawn(ServerLevel level, BlockPos standOn, Direction facing, Relic relic) {
		// Null inputs are ignored quietly and nothing is spawned.
		if (level == null || standOn == null || relic == null) return;
		// Only one per block.
		if (!level.getEntitiesOfClass(RelicDisplayEntity.class,
				new net.minecraft.world.phys.AABB(standOn)).isEmpty()) return;
		// The relic has to be set before refreshDimensions so the hitbox takes the relic's size
		// rather than the default.
		RelicDisplayEntity e = new RelicDisplayEntity(ModEntities.RELIC_DISPLAY.get(), level);
		e.entityData.set(RELIC, relic.ordinal());
		e.refreshDimensions();
		// Horizontal facings map to their yaw, for example SOUTH gives 0 and EAST gives -90; UP,
		// DOWN and null give 0.
		float yaw = facing != null && facing.getAxis() != Direction.Axis.Y ? facing.toYRot() : 0f;
		// Centred on the block in X and Z, with the bottom at the block's Y.
		e.moveTo(standOn.getX() + 0.5, standOn.getY(), standOn.getZ() + 0.5, yaw, 0f);
		e.setYHeadRot(yaw);
		level.addFreshEntity(e);
	}

	/**
	 * Unknown ordinals resolve to the first relic by way of byId.
	 */
	public Relic relic() { return Relic.byId(this.entityData.get(RELIC)); }

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		// Defaults to ordinal 0, the first relic, until spawn or a load sets it.
		builder.define(RELIC, 0);
	}

	/** Unknown or missing names fall back to the first relic. */
	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
		// A missing key returns the empty string, which matches no name, so the default relic is
		// kept.
		String name = tag.getString("Relic");
		Relic r = Relic.WARLOCKS_EYE;
		// Matching is by exact, case-sensitive enum name, so renaming a constant makes old saves
		// fall back to the default relic.
		for (Relic x : Relic.values()) if (x.name().equals(name)) r = x;
		this.entityData.set(RELIC, r.ordinal());
		// The hitbox is resized at once on load rather than waiting for a data update.
		this.refreshDimensions();
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
		super.onSyncedDataUpdated(key);
		// Keeps the client's hitbox in step when the relic id arrives after construction.
		if (RELIC.equals(key)) this.refreshDimensions();
	}

	/**
	 * Vanilla asks for dimensions during construction, before the entity data exists;
	 * fall back to the default size then.
	 */
	@Override
	public EntityDimensions getDimensions(Pose pose) {
		// The default size is only used during construction.
		if (this.entityData == null) return super.getDimensions(pose);
		Relic r = this.relic();
		return EntityDimensions.fixed(r.width, r.height);
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
		// Saves the name, not the ordinal, so saves survive reordering the enum.
		tag.putString("Relic", this.relic().name());
	}

	@Override
	public void tick() {
		// The server does no ticking at all, so position, fire and other base-entity updates never
		// run.
		if (this.level().isClientSide) this.ambience();
	}

	/** Client-side idle particles, each kind only on a random fraction of ticks. */
	private void ambience() {
		// Chances per client tick: 1 in n from nextInt(n), for example 1 in 3 for snowflakes,
		// about 6.7 a second at 20 ticks a second.
		RandomSource r = this.random;
		double x = this.getX(), y = this.getY(), z = this.getZ();
		switch (this.relic()) {
			case WARLOCKS_EYE -> {
				if (r.nextInt(14) == 0)
					this.level().addParticle(ParticleTypes.ENCHANT, x, y + 1.55, z,
							(r.nextDouble() - 0.5) * 1.2, r.nextDouble() * 0.6, (r.nextDouble() - 0.5) * 1.2);
			}
			case TUNING_FORK -> {
				if (r.nextInt(6) == 0)
					this.level().addParticle(ParticleTypes.PORTAL,
							x + (r.nextDouble() - 0.5) * 0.3, y + 1.3 + r.nextDouble() * 0.9,
							z + (r.nextDouble() - 0.5) * 1.0, 0, 0, 0);
			}
			case CASKET_OF_ANCIENT_WINTERS -> {
				if (r.nextInt(3) == 0)
					this.level().addParticle(ParticleTypes.SNOWFLAKE,
							x + (r.nextDouble() - 0.5) * 1.8, y + 1.8 + r.nextDouble() * 1.4,
							z + (r.nextDouble() - 0.5) * 1.6,
							(r.nextDouble() - 0.5) * 0.02, -0.01, (r.nextDouble() - 0.5) * 0.02);
				if (r.nextInt(8) == 0)
					this.level().addParticle(ParticleTypes.CLOUD, x + (r.nextDouble() - 0.5) * 1.4, y + 1.75,
							z + (r.nextDouble() - 0.5) * 1.2, 0, -0.015, 0);
			}
			case TABLET_OF_LIFE_AND_TIME -> {
				if (r.nextInt(30) == 0)
					this.level().addParticle(ParticleTypes.ENCHANT, x, y + 2.2, z,
							(r.nextDouble() - 0.5) * 1.4, r.nextDouble() * 0.5, (r.nextDouble() - 0.5) * 1.4);
			}
			case ETERNAL_FLAME -> {
				if (r.nextInt(2) == 0)
					this.level().addParticle(ParticleTypes.FLAME, x + (r.nextDouble() - 0.5) * 1.1,
							y + 1.45, z + (r.nextDouble() - 0.5) * 1.1, 0, 0.03 + r.nextDouble() * 0.03, 0);
				if (r.nextInt(10) == 0)
					this.level().addParticle(ParticleTypes.LARGE_SMOKE, x, y + 3.3, z, 0, 0.03, 0);
				if (r.nextInt(40) == 0)
					this.level().addParticle(ParticleTypes.LAVA, x, y + 1.5, z, 0, 0, 0);
			}
			// These relics give off no particles.
			case CROWN_OF_SURTUR -> { }
			case GAUNTLET_REPLICA -> { }
		}
	}

	// --- a fixture, not a creature ---------------------------------------------------

	@Override public boolean isPickable() { return false; }
	/**
	 * With the push overrides below, neither entities nor fluids can move it.
	 */
	@Override public boolean isPushable() { return false; }
	@Override public boolean isPushedByFluid() { return false; }
	@Override public void push(double x, double y, double z) { }
	@Override public void push(Entity entity) { }
	@Override public boolean canBeCollidedWith() { return false; }
	@Override public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }
	@Override public boolean isAttackable() { return false; }
	/**
	 * Returning true makes a player's attack do nothing.
	 */
	@Override public boolean skipAttackInteraction(Entity attacker) { return true; }
	@Override public boolean fireImmune() { return true; }
	@Override public boolean displayFireAnimation() { return false; }
	/**
	 * Ignoring fire ticks keeps it from ever burning.
	 */
	@Override public void setRemainingFireTicks(int ticks) { }

	/** Never takes damage. */
	@Override
	public boolean hurt(DamageSource source, float amount) { return false; }

	@Override
	public boolean isInvulnerableTo(DamageSource source) { return true; }

	@Override
	public boolean ignoreExplosion(Explosion ex) { return true; }

	/** Cannot be killed. */
	@Override
	public void kill() { }

	/**
	 * Saved with the chunk until it is removed.
	 */
	@Override
	public boolean shouldBeSaved() { return !this.isRemoved(); }

	@Override
	public boolean canChangeDimensions(Level from, Level to) { return false; }

	/** Culls against a box slightly larger than the hitbox. */
	@Override
	public AABB getBoundingBoxForCulling() {
		// Grown by half a block on every side so particles and model parts poking outside the
		// hitbox are not culled early.
		return this.getBoundingBox().inflate(0.5, 0.5, 0.5);
	}

	/** Rendered up to 64 blocks away. */
	public boolean shouldRenderAtSqrDistance(double distance) { return distance < 64 * 64; }

	/** Middle of the hitbox. */
	public Vec3 centre() {
		// Example: a 3.65 tall relic gives a centre 1.825 above its position.
		return this.position().add(0, this.getBbHeight() * 0.5, 0);
	}
}
