package com.melmelix.siege;

import com.melmelix.panther.Panther;
import com.melmelix.panther.PantherSenses;
import com.melmelix.panther.TempLoadout;
import com.melmelix.ultron.UltronForces;
import com.melmelix.ultron.UltronPrimeEntity;
import com.melmelix.world.wakanda.SafeSpawn;
import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Guarded calls from the siege into the panther and Ultron code.
 *
 * Every call catches runtime failures and logs them instead of breaking the
 * caller. {@code UltronBoss} is reached by reflection; once its class or a
 * method is found missing, further reflective calls return null at once.
 */
final class Links {
	private Links() {
	}

	private static final Logger LOG = LogUtils.getLogger();

	/** Entity tag for Ultron's prey. */
	static final String PREY = "ib_ultron_prey";

	/* ==================== King's things ==================== */

	static boolean becomeKing(ServerPlayer p) {
		try {
			// A player already in a temporary loadout counts as the king without a second apply.
			return TempLoadout.active(p) || TempLoadout.apply(p, TempLoadout.Loadout.TCHAKA);
		} catch (RuntimeException e) {
			LOG.error("Infinity Bound: couldn't put {} in the king's body", p.getGameProfile().getName(), e);
			return false;
		}
	}

	/** Put the player's own things back. */
	static void becomeSelf(ServerPlayer p) {
		try {
			TempLoadout.restore(p);
		} catch (RuntimeException e) {
			LOG.error("Infinity Bound: couldn't give {} their own things back", p.getGameProfile().getName(), e);
		}
	}

	static boolean isKing(ServerPlayer p) {
		try {
			return TempLoadout.active(p);
		} catch (RuntimeException e) {
			return false;
		}
	}

	static void refreshKing(ServerPlayer p) {
		try {
			TempLoadout.refresh(p);
		} catch (RuntimeException e) {
			LOG.warn("Infinity Bound: couldn't refresh the king's body", e);
		}
	}

	/* ==================== Panther ==================== */

	static void grantHerb(ServerPlayer p) {
		try {
			Panther.grant(p);
		} catch (RuntimeException e) {
			LOG.error("Infinity Bound: couldn't give {} the Heart-Shaped Herb", p.getGameProfile().getName(), e);
		}
	}

	/** Shows the player a scent trail along {@code path} for {@code ticks}. */
	static void scent(ServerPlayer p, List<Vec3> path, int ticks) {
		try {
			PantherSenses.trail(p, path, ticks);
		} catch (RuntimeException e) {
			LOG.warn("Infinity Bound: no scent trail", e);
		}
	}

	/* ==================== Ultron's forces ==================== */

	static List<Mob> squad(ServerLevel level, Vec3 at, double spread, int bots, int drones, int heavies, String enc) {
		try {
			return SafeSpawn.squad(level, at, spread, bots, drones, heavies, enc);
		} catch (RuntimeException e) {
			LOG.error("Infinity Bound: couldn't spawn Ultron's forces for {}", enc, e);
			return List.of();
		}
	}

	/** A wrecked Ultron unit for the encounter, or null. */
	static Mob wreck(ServerLevel level, Vec3 at, float yaw, int kind, String enc) {
		try {
			return UltronForces.wreck(level, at, yaw, kind, enc);
		} catch (RuntimeException e) {
			LOG.warn("Infinity Bound: no wreck for {}", enc, e);
			return null;
		}
	}

	/**
	 * A failure counts as zero units alive.
	 */
	static int alive(ServerLevel level, String enc) {
		try {
			return UltronForces.alive(level, enc);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static void clear(ServerLevel level, String enc) {
		try {
			UltronForces.clear(level, enc);
		} catch (RuntimeException e) {
			LOG.warn("Infinity Bound: couldn't clear {}", enc, e);
		}
	}

	/* ==================== Ultron ==================== */

	// Calls a public static method of UltronBoss; a missing class or method
	// disables all further calls.
	private static Object bossCall(String name, Class<?>[] types, Object... args) {
		// Once a class or method is found missing, every later call skips reflection and returns
		// null.
		if (bossMissing) {
			return null;
		}
		try {
			if (boss == null) {
				boss = Class.forName("com.melmelix.ultron.UltronBoss");
			}
			// The method is looked up on every call; only the class is cached.
			return boss.getMethod(name, types).invoke(null, args);
		} catch (ClassNotFoundException | NoSuchMethodException e) {
			bossMissing = true;
			LOG.error("Infinity Bound: ultron.UltronBoss#{} isn't there; Chapter 7 plays its fallback", name);
			return null;
		} catch (ReflectiveOperationException e) {
			LOG.error("Infinity Bound: ultron.UltronBoss#{} failed", name,
					e.getCause() == null ? e : e.getCause());
			return null;
		}
	}

	private static Class<?> boss;
	private static boolean bossMissing;

	/** UltronBoss.siege, or null when it is unavailable or returns no entity. */
	static Entity ultronSiege(ServerLevel level, Vec3 at, float yaw) {
		Object e = bossCall("siege", new Class<?>[] {ServerLevel.class, Vec3.class, float.class}, level, at, yaw);
		// A result that is not an entity is treated as no entity.
		return e instanceof Entity en ? en : null;
	}

	/** Sends a living Ultron to retreat toward {@code next}. */
	static void ultronRetreat(Entity ultron, Vec3 next) {
		if (ultron instanceof UltronPrimeEntity u && u.isAlive()) {
			try {
				u.retreatTo(next);
			} catch (RuntimeException e) {
				LOG.warn("Infinity Bound: Ultron wouldn't retreat", e);
			}
		}
	}

	/** Lets a living Ultron depart; anything else, or a failed departure, is discarded. */
	static void ultronDepart(Entity ultron) {
		// A dead or other entity is discarded rather than departed; a failing depart also falls
		// back to discard.
		if (ultron instanceof UltronPrimeEntity u && u.isAlive()) {
			try {
				u.depart();
			} catch (RuntimeException e) {
				u.discard();
			}
		} else if (ultron != null) {
			ultron.discard();
		}
	}

	/** UltronBoss.flashback; {@code onFall} is passed through to it. */
	static LivingEntity ultronDuel(ServerLevel level, Vec3 at, float yaw, ServerPlayer king, Runnable onFall) {
		Object e = bossCall("flashback",
				new Class<?>[] {ServerLevel.class, Vec3.class, float.class, ServerPlayer.class, Runnable.class},
				level, at, yaw, king, onFall);
		return e instanceof LivingEntity l ? l : null;
	}

	/** UltronBoss.endFlashback for the player. */
	static void endDuel(ServerPlayer p) {
		bossCall("endFlashback", new Class<?>[] {ServerPlayer.class}, p);
	}

	/** Switches passive mode on a mob through UltronForces. */
	static void passive(Entity e, boolean on) {
		if (e instanceof Mob m) {
			try {
				UltronForces.passive(m, on);
			} catch (RuntimeException ex) {
				LOG.warn("Infinity Bound: couldn't hold Ultron still", ex);
			}
		}
	}
}
