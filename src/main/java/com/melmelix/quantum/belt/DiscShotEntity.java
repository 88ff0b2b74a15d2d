package com.melmelix.quantum.belt;

import com.melmelix.quantum.resize.QuantumSize;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * The SUBATOMIC DISC in flight. Acts like a lightly gravity-dropped item throw and
 * carries its action in its stack item: a GROW (blue) disc grows the living thing it
 * hits, a SHRINK (red) disc shrinks it.
 */
public class DiscShotEntity extends ThrowableItemProjectile {

	public static final int LIFE = 60;

	public DiscShotEntity(EntityType<? extends DiscShotEntity> type, Level level) {
		super(type, level);
	}

	@Override
	protected Item getDefaultItem() {
		// The fallback item makes an entity with no item set act as a shrink disc, because grow()
		// tests for the grow item only.
		return BeltRegistry.SHRINK_DISC.get(); // the red disc by default
	}

	public boolean grow() {
		return getItem().is(BeltRegistry.GROW_DISC.get());
	}

	@Override
	protected double getDefaultGravity() {
		return 0.01; // flies flat-ish, then drops — a lighter snowball arc
	}

	@Override
	public void tick() {
		super.tick();
		// Despawns after LIFE ticks (60, three seconds at 20 ticks per second) so a missed disc
		// cannot drift forever; removal is done on the server only.
		if (!level().isClientSide && tickCount > LIFE) {
			discard();
		}
	}

	@Override
	public boolean shouldBeSaved() {
		// Discs in flight are never written to disk, so they vanish on chunk unload or restart.
		return false;
	}

	@Override
	protected boolean canHitEntity(Entity e) {
		if (!super.canHitEntity(e) || !(e instanceof LivingEntity) || e.isSpectator()) {
			return false;
		}
		// Player targets are only spared when the owner is a ServerPlayer; with any other owner or
		// none, players are hittable.
		if (e instanceof Player target && getOwner() instanceof ServerPlayer shooter) {
			return shooter.canHarmPlayer(target); // pvp off: friends are safe from your discs
		}
		return true;
	}

	@Override
	protected void onHitEntity(EntityHitResult hit) {
		super.onHitEntity(hit);
		if (level().isClientSide) {
			return;
		}
		// The impact sound plays only when QuantumSize.hit reports that a resize happened.
		if (hit.getEntity() instanceof LivingEntity t && QuantumSize.hit(t, grow(), getOwner())) {
			level().playSound(null, t.getX(), t.getY() + t.getBbHeight() * 0.5, t.getZ(),
					grow() ? SoundEvents.AMETHYST_BLOCK_RESONATE : SoundEvents.AMETHYST_BLOCK_CHIME,
					SoundSource.PLAYERS, 0.9f, grow() ? 0.6f : 1.7f);
		}
	}

	@Override
	protected void onHitBlock(BlockHitResult hit) {
		super.onHitBlock(hit);
		if (!level().isClientSide) {
			level().playSound(null, getX(), getY(), getZ(),
					SoundEvents.CHAIN_HIT, SoundSource.PLAYERS, 0.5f, 1.6f);
		}
	}

	@Override
	protected void onHit(HitResult hit) {
		// Every hit, block or entity, ends the disc after the specific handlers have run.
		super.onHit(hit);
		if (!level().isClientSide) {
			discard();
		}
	}
}
