/*
 * A stationary elf vendor built on the villager trading base. A main-hand click records the
 * meeting in NpcBook and hands the player to WizardShop, which fills his offers through
 * updateTrades and takes dialogue choices through choose. Each server AI step keeps a restock
 * timer in world game time and, once a second, steers him back to the post given to create,
 * teleporting him if he has strayed more than 8 blocks. The post, its facing and the restock time
 * are saved in NBT, so both the timer and the post survive reloads.
 */
package com.melmelix.world.asgard.wizard;

import com.melmelix.MelmeLixMod;
import com.melmelix.npc.Talker;
import com.melmelix.quest.NpcBook;
import com.melmelix.registry.ModEntities;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.LookAtTradingPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.TradeWithPlayerGoal;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Ilvaris, the elf wizard of Asgard: a stationary vendor that can also be talked to.
 * He keeps to his post, restocks once a game day and only takes damage that bypasses
 * invulnerability.
 */
public class ElfWizardEntity extends AbstractVillager implements Talker {

	/** Ticks between restocks: one game day, counted by game time. */
	private static final long RESTOCK = 24_000;

	/** Where he stands and which way he faces there. */
	private Vec3 post;
	private float postYaw;

	/** Unset until the first server tick, so the first restock is a full day later. */
	private long restockedAt = Long.MIN_VALUE;

	/**
	 * Persistence keeps him from despawning; removeWhenFarAway also returns false.
	 */
	public ElfWizardEntity(EntityType<? extends ElfWizardEntity> type, Level level) {
		super(type, level);
		this.setPersistenceRequired();
	}

	/**
	 * Use this rather than the bare constructor: an entity without a post, such as one loaded from
	 * NBT lacking PostX, never walks back anywhere.
	 */
	public static ElfWizardEntity create(Level level, Vec3 at, float yaw) {
		ElfWizardEntity e = new ElfWizardEntity(ModEntities.ELF_WIZARD.get(), level);
		e.moveTo(at.x, at.y, at.z, yaw, 0);
		e.setYHeadRot(yaw);
		e.setYBodyRot(yaw);
		e.post = at;
		e.postYaw = yaw;
		return e;
	}

	public static AttributeSupplier.Builder attributes() {
		return Mob.createMobAttributes()
				.add(Attributes.MAX_HEALTH, 80)
				.add(Attributes.MOVEMENT_SPEED, 0.25)
				.add(Attributes.FOLLOW_RANGE, 16);
	}

	@Override
	protected void registerGoals() {
		// Priority 0 keeps him afloat in water ahead of every other goal.
		this.goalSelector.addGoal(0, new FloatGoal(this));
		// Stand still and look at the customer while trading.
		this.goalSelector.addGoal(1, new TradeWithPlayerGoal(this));
		this.goalSelector.addGoal(2, new LookAtTradingPlayerGoal(this));
		this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8f));
		this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
	}

	@Override
	public InteractionResult mobInteract(Player player, InteractionHand hand) {
		// Off-hand clicks are consumed without effect, so the shop opens from the main-hand click
		// alone.
		if (!this.isAlive() || this.isTrading()) return super.mobInteract(player, hand);
		if (hand != InteractionHand.MAIN_HAND) return InteractionResult.sidedSuccess(this.level().isClientSide);

		// On the client this only reports success; the meeting and the shop are handled
		// server-side.
		if (player instanceof ServerPlayer sp) {
			// Record the meeting before his shop opens.
			NpcBook.met(sp, NpcBook.Npc.ILVARIS);
			WizardShop.open(sp, this);
		}
		return InteractionResult.sidedSuccess(this.level().isClientSide);
	}

	public void openTrades(Player player) {
		if (!this.isAlive() || this.isTrading()) return;
		// With no offers the trading screen is not opened; the 1 passed below is the merchant
		// level it shows.
		if (this.getOffers().isEmpty()) return;
		this.setTradingPlayer(player);
		this.openTradingScreen(player, this.getDisplayName(), 1);
	}

	// --- Talker ----------------------------------------------------------------------

	@Override public Component speakerName() { return this.getDisplayName(); }

	@Override
	public void choose(ServerPlayer player, int option) {
		WizardShop.choose(player, this, option);
	}

	// --- Cycle -----------------------------------------------------------------------

	@Override
	public boolean hurt(DamageSource source, float amount) {
		// Sources without the bypasses-invulnerability tag are refused outright, so his 80 health
		// only matters against that kind of damage.
		if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
		return super.hurt(source, amount);
	}

	@Override
	protected void customServerAiStep() {
		super.customServerAiStep();

		long now = this.level().getGameTime();

		// The first tick, or game time running backwards, just sets the baseline. Example:
		// restockedAt 1000, now 25000 gives 24000 ≥ RESTOCK, so offers restock unless a trade is
		// open; at 24999 nothing happens.
		if (this.restockedAt == Long.MIN_VALUE || now < this.restockedAt) {
			this.restockedAt = now;
		} else if (now - this.restockedAt >= RESTOCK && !this.isTrading()) {
			this.restockedAt = now;
			// Game time keeps advancing while he is unloaded, so a restock can fire on the first
			// tick after a long absence.
			this.getOffers().forEach(MerchantOffer::resetUses);
		}

		// Walk back to his post, but teleport if he has been moved far away from it.
		if (this.post != null && this.tickCount % 20 == 0 && !this.isTrading()) {
			// Squared distance: above 1.0 means more than 1 block off, above 64.0 more than 8
			// blocks. Example: 5 blocks away gives 25, so he walks at speed factor 0.6.
			double d = this.position().distanceToSqr(this.post);
			if (d > 1.0) {
				if (d > 64.0) this.teleportTo(this.post.x, this.post.y, this.post.z);
				else this.getNavigation().moveTo(this.post.x, this.post.y, this.post.z, 0.6);
			} else if (this.getNavigation().isDone() && this.level().getNearestPlayer(this, 6.0) == null) {
				// Nobody nearby: face the way his post faces again.
				this.setYRot(this.postYaw);
				// The body rotation is set as well, otherwise the body would lag behind the new
				// yaw.
				this.yBodyRot = this.postYaw;
			}
		}
	}

	@Override
	public void tick() {
		super.tick();
		// About one client tick in twelve spawns a single rising particle, witch or enchant with
		// even odds, within 0.45 blocks sideways of his centre.
		if (this.level().isClientSide && this.random.nextInt(12) == 0) {
			this.level().addParticle(this.random.nextBoolean()
							? ParticleTypes.WITCH
							: ParticleTypes.ENCHANT,
					this.getX() + (this.random.nextDouble() - 0.5) * 0.9,
					this.getY() + 0.8 + this.random.nextDouble() * 1.2,
					this.getZ() + (this.random.nextDouble() - 0.5) * 0.9,
					0, 0.02, 0);
		}
	}

	// --- Trading ---------------------------------------------------------------------

	@Override
	protected void updateTrades() {
		WizardShop.addTrades(this, this.getOffers());
	}

	/** Drops a small experience orb for offers that reward experience. */
	@Override
	protected void rewardTradeXp(MerchantOffer offer) {
		// The orb is worth 3 to 6 experience, since nextInt(4) yields 0 to 3.
		if (offer.shouldRewardExp() && this.level() instanceof ServerLevel server) {
			server.addFreshEntity(new ExperienceOrb(server,
					this.getX(), this.getY() + 0.5, this.getZ(), 3 + this.random.nextInt(4)));
		}
	}

	@Override public SoundEvent getNotifyTradeSound() { return SoundEvents.EVOKER_CELEBRATE; }

	@Override
	public float getVoicePitch() { return 0.85f; }

	// --- Sounds ----------------------------------------------------------------------

	@Override protected SoundEvent getAmbientSound() { return this.isTrading() ? SoundEvents.WANDERING_TRADER_TRADE : SoundEvents.EVOKER_AMBIENT; }
	@Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.EVOKER_HURT; }
	@Override protected SoundEvent getDeathSound() { return SoundEvents.EVOKER_DEATH; }

	// --- Not a breeding thing --------------------------------------------------------

	@Override
	public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) {
		return null;
	}

	@Override
	public boolean removeWhenFarAway(double distanceSq) { return false; }

	@Override
	public boolean showProgressBar() { return false; }

	// --- NBT -------------------------------------------------------------------------

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		// The post is written only when set; the read checks PostX for the same reason.
		if (this.post != null) {
			tag.putDouble("PostX", this.post.x);
			tag.putDouble("PostY", this.post.y);
			tag.putDouble("PostZ", this.post.z);
			tag.putFloat("PostYaw", this.postYaw);
		}
		// Long.MIN_VALUE is saved as it stands, so an unset timer is still unset after reload and
		// takes its baseline on the next tick.
		tag.putLong("Restocked", this.restockedAt);
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		if (tag.contains("PostX")) {
			this.post = new Vec3(tag.getDouble("PostX"), tag.getDouble("PostY"), tag.getDouble("PostZ"));
			this.postYaw = tag.getFloat("PostYaw");
		}
		// Without the tag the field stays at Long.MIN_VALUE, restarting the day count.
		if (tag.contains("Restocked")) this.restockedAt = tag.getLong("Restocked");
	}

	public static final ResourceLocation SKIN =
			MelmeLixMod.id("textures/entity/npc/elf_wizard.png");
}
