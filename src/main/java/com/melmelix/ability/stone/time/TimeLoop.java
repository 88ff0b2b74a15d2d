package com.melmelix.ability.stone.time;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.bossfight.CrowdControl;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.power.Aim;
import com.melmelix.power.PowerBlast;
import com.melmelix.power.Stones;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Time Stone's loop power - pin a living target to the moment it was caught.
 *
 * <p>
 * The first cycle records the target's movement. Every three seconds after that it is snapped back to where it was
 * when the loop was cast and struck for damage; in between, a plain creature replays the recorded cycle.
 *
 * <p>
 * A looped target cannot attack, deal damage, use items, interact, break or place blocks, or fire projectiles.
 * Bosses are held for a much shorter time.
 */
@EventBusSubscriber(modid = "melmelix")
public final class TimeLoop
{
	/** The far limit of the beam. */
	public static final double REACH = 32.0D;

	/** How long one pass of the loop is, in ticks. */
	public static final int CYCLE = 60;

	/** How long a loop runs on an ordinary target, in ticks. */
	public static final int DURATION = 600;

	/** How long a loop runs on a boss, in ticks. */
	public static final int BOSS_CAP = 120;

	/** Active loops by the looped entity's UUID. */
	private static final Map<UUID, Loop> LOOPS = new HashMap<>();

	private TimeLoop()
	{

	}

	public static void register()
	{
		ServerAbilities.register(GemAbility.TIME_LOOP, new AbilityHandler()
		{
			@Override
			public boolean press(ServerPlayer player)
			{
				return cast(player);
			}


			@Override
			public int state(ServerPlayer player)
			{
				// Counts how many loops this player currently owns across all targets.
				int n = 0;
				for (Loop l : LOOPS.values())
				{
					if (l.owner.equals(player.getUUID()))
					{
						n++;
					}
				}
				return n;
			}
		});
	}

	/** Whether this entity is currently caught in a loop. */
	public static boolean looped(Entity e)
	{
		// The isEmpty check skips the map lookup in the common case where no loop is active.
		return e != null && !LOOPS.isEmpty() && LOOPS.containsKey(e.getUUID());
	}

	private static boolean cast(ServerPlayer player)
	{
		// Only living roots that are alive and not spared may be hit; creative and spectator
		// players are excluded. 0.4 is passed alongside the reach to the aim helper.
		EntityHitResult hit = Aim.entity(
			player,
			REACH, e -> CrowdControl.root(e) instanceof LivingEntity
			&& e.isAlive()
			&& !PowerBlast.spared(CrowdControl.root(e), player)
			&& (!(e instanceof Player p) || (!p.isCreative() && !p.isSpectator())),
			0.4D
		);

		if (hit == null)
		{
			TimeFx.tell(player, "time_loop.none");
			return false;
		}

		// Works on the root so the loop follows the contained entity, matching how looped() is
		// queried.
		Entity target = CrowdControl.root(hit.getEntity());
		if (looped(target))
		{
			TimeFx.tell(player, "time_loop.already", target.getDisplayName());
			return false;
		}

		ServerLevel level = player.serverLevel();
		boolean boss = TimeFx.boss(target);
		float m = TimeFx.mastery(player);
		// Bosses always get the 120-tick cap rather than the 600-tick duration.
		int duration = boss ? BOSS_CAP : DURATION;

		boolean spare = false;
		float damage;
		if (boss)
		{
			damage = 4.0F;
		}
		else if (target instanceof Player p)
		{
			// A player who wields no stone is spared: lower damage, and the hit never takes them
			// below one health.
			spare = !TimeFx.wielder(p);
			damage = spare ? 1.5F : 2.0F;
		}
		else
		{
			// Plain creatures scale with mastery, from 2 at no mastery to 4 at full.
			damage = 2.0F + 2.0F * m;
		}
		damage *= Stones.offenseScale(player);

		// Dismount first so the target can be moved back to its start freely.
		if (target.isPassenger())
		{
			target.stopRiding();
		}

		// Replay is only for plain creatures: not bosses, players or the dragon.
		Loop loop = new Loop(player.getUUID(), level, target, duration, boss, !boss && !(target instanceof Player) && !(target instanceof EnderDragon), damage, spare);
		LOOPS.put(target.getUUID(), loop);

		if (target instanceof Mob mob)
		{
			// Clears the mob's target so it does not keep chasing whoever it had locked on.
			mob.setTarget(null);
		}

		level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0F, 1.6F);
		level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.2F, 0.7F);

		TimeFx.motes(level, target, 24, 1.2F);
		TimeFx.line(level, player.getEyePosition().add(player.getLookAngle().scale(0.8D)), target.position().add(0.0D, target.getBbHeight() / 2.0D, 0.0D), 0.7F);

		broadcast(target, loop, true);

		// Durations are shown in seconds: 600 ticks reads as 30.
		TimeFx.tell(player, "time_loop.caught", target.getDisplayName(), duration / 20);
		if (target instanceof ServerPlayer p)
		{
			TimeFx.tell(p, "time_loop.you", duration / 20);
		}
		return true;
	}

	private static void broadcast(Entity target, Loop l, boolean on)
	{
		// Clients receive start position, cycle length, phase within the cycle and ticks left, so
		// they can draw the loop in step.
		float[] data = { (float)l.start.x, (float)l.start.y, (float)l.start.z, (float)CYCLE, l.age % CYCLE, l.ends - l.age };
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(target, new TimeFxPayload(TimeFxPayload.LOOP, on ? 1 : 0, new int[] {
				target.getId()
			}, data));
	}

	private static void end(Entity target, Loop l)
	{
		// Removed from the map before broadcasting, so looped() is already false for anything
		// triggered by the effects below.
		LOOPS.remove(target.getUUID());
		CrowdControl.reset(target, "time_loop");

		broadcast(target, l, false);

		l.level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, 1.4F);
		TimeFx.motes(l.level, target, 12, 0.9F);
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event)
	{
		if (LOOPS.isEmpty())
		{
			return;
		}

		MinecraftServer server = event.getServer();
		// Iterates over a copy because entries are removed inside the loop.
		for (Map.Entry<UUID, Loop> e : new ArrayList<>(LOOPS.entrySet()))
		{
			Loop l = e.getValue();
			Entity target = l.level.getEntity(e.getKey());

			// Dead bodies cannot be looped, and one that changed dimension lost its place in the world.
			if (target == null || !target.isAlive() || target.level() != l.level)
			{
				// A target that cannot be found gets no closing packet, since there is no entity
				// to send it for.
				LOOPS.remove(e.getKey());

				if (target != null)
				{
					broadcast(target, l, false);
				}
				continue;
			}

			int resist = CrowdControl.resist(target);

			// A resisting target may struggle free.
			if (CrowdControl.strain(target, "time_loop", resist))
			{
				end(target, l);
				continue;
			}

			// Phase within the current cycle, 0..CYCLE-1.
			int frame = l.age % CYCLE;

			// Record while the rewind has nothing to rewind yet.
			if (l.age < CYCLE)
			{
				// During the first cycle every tick fills one frame, so by age CYCLE all frames
				// are recorded.
				l.frames[frame] = capture(target);
			}
			else if (frame == 0)
			{
				// The rewind. Put it back, hurt it, and start the cycle again.
				reset(server, target, l);
				// The hit may have killed the target, or the death handler may have removed the
				// loop; either way stop handling it this tick.
				if (!target.isAlive() || !LOOPS.containsKey(e.getKey()))
				{
					continue;
				}
			}
			else if (l.replay && l.frames[frame] != null)
			{
				// In between the rewinds, a plain creature is replayed - a body turning, a wing opening.
				play(target, l.frames[frame]);
			}

			// The countdown is refreshed every 10 ticks of the player's own tick count, not every
			// server tick.
			if (target instanceof ServerPlayer p && p.tickCount % 10 == 0)
			{
				p.displayClientMessage(
					Component.translatable("message.melmelix.time_loop.you", Math.max(0, (l.ends - l.age) / 20)),
					true
				);
			}
			if (l.age % 4 == 0)
			{
				// Every 4th tick an 8-point ring is drawn at about mid-body; its turn follows the
				// cycle phase, so it spins once per cycle.
				TimeFx.ring(l.level, target.getX(), target.getY() + target.getBbHeight() * 0.55D, target.getZ(), target.getBbWidth() / 2.0F + 0.6D, 8, frame * Math.PI * 2.0D / CYCLE);
			}

			l.age++;
			// Age is advanced before the end check, so a 600-tick loop ends after its 600th tick.
			if (l.age >= l.ends)
			{
				// The loop ends where it began.
				reset(server, target, l);

				// end() only runs if the final hit did not already kill the target and remove the
				// loop.
				if (target.isAlive() && LOOPS.containsKey(e.getKey()))
				{
					end(target, l);
				}
			}
		}
	}

	private static float[] capture(Entity e)
	{
		float head = e.getYHeadRot();
		float body = e instanceof LivingEntity living ? living.yBodyRot : e.getYRot();
		// Layout must match play(): x, y, z, yaw, pitch, head yaw, body yaw.
		return new float[] { (float)e.getX(), (float)e.getY(), (float)e.getZ(), e.getYRot(), e.getXRot(), head, body };
	}

	private static void play(Entity e, float[] f)
	{
		e.setPos(f[0], f[1], f[2]);
		e.setYRot(f[3]);
		e.setXRot(f[4]);
		e.setYHeadRot(f[5]);
		if (e instanceof LivingEntity living)
		{
			living.yBodyRot = f[6];
		}
		// Clears momentum so the body does not drift off the recorded frame.
		e.setDeltaMovement(Vec3.ZERO);
	}

	/**
	 * Put the body back where the loop began, then hurt it.
	 */
	private static void reset(MinecraftServer server, Entity target, Loop l)
	{
		Vec3 was = target.position();

		// The dragon is never moved, but it still takes the hit and the effects below.
		if (!(target instanceof EnderDragon)) /* Cannot teleport */
		{
			if (target instanceof ServerPlayer p)
			{
				// No relative flags: an absolute move back to the start.
				p.teleportTo(l.level, l.start.x, l.start.y, l.start.z, Set.of(), l.yRot, l.xRot);
			}
			else if (l.replay && l.frames[0] != null)
			{
				// A replayed creature returns to frame 0, the first recorded tick, which keeps the
				// replay seamless.
				play(target, l.frames[0]);
			}
			else
			{
				target.teleportTo(l.start.x, l.start.y, l.start.z);
			}

			target.setDeltaMovement(Vec3.ZERO);
			// Clears fall distance so a body dropped back from height takes no fall damage for it.
			target.fallDistance = 0.0F;
		}

		TimeFx.line(l.level, was.add(0.0D, target.getBbHeight() / 2.0D, 0.0D), l.start.add(0.0D, target.getBbHeight() / 2.0D, 0.0D), 0.6F);
		l.level.playSound(null, l.start.x, l.start.y, l.start.z, SoundEvents.CHORUS_FRUIT_TELEPORT, SoundSource.PLAYERS, 0.7F, 0.5F);
		l.level.playSound(null, l.start.x, l.start.y, l.start.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, 0.6F);

		if (target instanceof LivingEntity living)
		{
			// Magic damage credited to the caster when online; a spared player is never taken below one health.
			// Invulnerability frames are cleared so every cycle lands.
			float dmg = l.damage;
			if (l.spare)
			{
				// A spared player at 1 health or less ends up with dmg ≤ 0 and is skipped by the
				// check below.
				dmg = Math.min(dmg, living.getHealth() - 1.0F);
			}

			if (dmg > 0.0F)
			{
				ServerPlayer owner = server.getPlayerList().getPlayer(l.owner);
				DamageSource source = owner != null ? owner.damageSources().indirectMagic(owner, owner) : l.level.damageSources().magic();

				living.invulnerableTime = 0;
				// Raise the flag so onIncomingDamage lets this hit through even if the caster is
				// also looped; the finally always lowers it again.
				HURTING[0] = true;
				try
				{
					living.hurt(source, dmg);
				}
				finally
				{
					HURTING[0] = false;
				}
			}
		}

		// Only re-announce the loop if the target survived the hit.
		if (target.isAlive())
		{
			broadcast(target, l, true);
		}
	}

	/** Our own calls to hurt() above, which the veto below would otherwise catch and cancel. */
	private static final boolean[] HURTING = { false };

	@SubscribeEvent
	public static void onEntityTick(EntityTickEvent.Pre event)
	{
		Entity e = event.getEntity();
		if (LOOPS.isEmpty() || e.level().isClientSide)
		{
			return;
		}

		Loop l = LOOPS.get(e.getUUID());

		// A replayed creature does not tick on its own, so it cannot move against the recording.
		if (l != null && l.replay && l.age >= CYCLE)
		{
			// Cancelling the tick freezes AI and physics, so only the replayed frames move the
			// creature once recording is done.
			event.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onIncomingDamage(LivingIncomingDamageEvent event)
	{
		if (LOOPS.isEmpty() || HURTING[0])
		{
			return;
		}

		// A looped entity cannot deal damage.
		Entity attacker = event.getSource().getEntity();
		Entity direct = event.getSource().getDirectEntity();
		// Checks both the causing and the direct entity, so projectiles and indirect sources from
		// a looped entity are blocked too.
		if (looped(attacker) || looped(direct))
		{
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event)
	{
		// Removal comes first so the loop tick does not process a dead entity again.
		Loop l = LOOPS.remove(event.getEntity().getUUID());
		if (l != null)
		{
			CrowdControl.reset(event.getEntity(), "time_loop");
			broadcast(event.getEntity(), l, false);
		}
	}

	@SubscribeEvent
	public static void onJoin(EntityJoinLevelEvent event)
	{
		// Only server-side projectiles whose owner is looped are blocked.
		if (LOOPS.isEmpty() || event.getLevel().isClientSide() || !(event.getEntity() instanceof Projectile shot) || !looped(shot.getOwner()))
		{
			return;
		}

		/* Projectiles fired by a looped entity never spawn. */
		event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onAttack(AttackEntityEvent event)
	{
		if (looped(event.getEntity()))
		{
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onUseItem(PlayerInteractEvent.RightClickItem event)
	{
		if (looped(event.getEntity()))
		{
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onUseBlock(PlayerInteractEvent.RightClickBlock event)
	{
		if (looped(event.getEntity()))
		{
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onHitBlock(PlayerInteractEvent.LeftClickBlock event)
	{
		if (looped(event.getEntity()))
		{
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onUseEntity(PlayerInteractEvent.EntityInteract event)
	{
		if (looped(event.getEntity()))
		{
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onBreak(BlockEvent.BreakEvent event)
	{
		if (looped(event.getPlayer()))
		{
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onPlace(BlockEvent.EntityPlaceEvent event)
	{
		if (looped(event.getEntity()))
		{
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onStartTracking(PlayerEvent.StartTracking event)
	{
		Loop l = LOOPS.isEmpty() ? null : LOOPS.get(event.getTarget().getUUID());
		if (l != null && event.getEntity() instanceof ServerPlayer viewer)
		{
			// Late viewers get the loop's current state, the same data broadcast() sends.
			float[] data = { (float)l.start.x, (float)l.start.y, (float)l.start.z, (float)CYCLE, l.age % CYCLE, l.ends - l.age };
			PacketDistributor.sendToPlayer(viewer, new TimeFxPayload(TimeFxPayload.LOOP, 1, new int[] {
					event.getTarget().getId()
				}, data));
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event)
	{
		// A looped player who logs out is dropped without a closing packet or a crowd-control
		// reset.
		LOOPS.remove(event.getEntity().getUUID());
	}

	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event)
	{
		// Loops are never saved; they all end with the server.
		LOOPS.clear();
	}

	/** One thing being looped. */
	private static final class Loop
	{
		final UUID owner;
		final ServerLevel level;
		final Vec3 start;
		final float yRot;
		final float xRot;
		/**
		 * Holds the total duration, compared against age, not an absolute tick.
		 */
		final int ends;
		final boolean boss;
		final boolean replay;
		final float damage;
		final boolean spare;

		int age;

		/** Position, yaw, pitch, head and body-turn, one sample per tick of the cycle. */
		final float[][] frames = new float[CYCLE][];

		Loop(UUID owner, ServerLevel level, Entity e, int ends, boolean boss, boolean replay, float damage, boolean spare)
		{
			this.owner = owner;
			this.level = level;
			this.start = e.position();
			this.yRot = e.getYRot();
			this.xRot = e.getXRot();
			this.ends = ends;
			this.boss = boss;
			this.replay = replay;
			this.damage = damage;
			this.spare = spare;
		}
	}
}
