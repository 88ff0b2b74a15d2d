package com.melmelix.kolkata;

import com.melmelix.kolkata.hunt.C4ChargeItem;
import com.melmelix.kolkata.hunt.CordTraps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The hunt's world markers — loose C4 charges and unpulled cord-trap levers — sent per
 * player through {@link HuntNetwork#marks}.
 *
 * <p>Diff-gated: a per-player hash of the marks suppresses resending an unchanged set.</p>
 */
@EventBusSubscriber(modid = "melmelix")
public final class HuntMarks {

	/* Mark kinds. */
	/** A loose C4 charge on the floor. */
	public static final int C4_PICKUP = 0;
	public static final int C4_WALL = 1;
	public static final int C4_ARMED = 2;
	public static final int BREAKER = 3;
	public static final int GLOVES = 4;
	public static final int GAS = 5;
	/** A cord-trap lever not yet pulled. */
	public static final int TRAP = 6;

	/** How far from the player loose C4 is marked. */
	private static final double LOOSE_RANGE = 72.0;

	private HuntMarks() {}

	/**
	 * Recompute each player's marks and send them to players whose set changed.
	 */
	static void send(ServerLevel level, List<ServerPlayer> who,
	                 int mode, int hits, int flags, IntPredicate burnt) {
		for (ServerPlayer p : who) {
			// A null level yields an empty set; a player who had marks still gets them cleared,
			// since the hash changes.
			List<float[]> marks = level == null ? List.of()
					: marks(level, p, mode, hits, flags, burnt);
			// Sent only on change, not on every call.
			int h = 1; for (float[] m : marks) h = 31 * h + Arrays.hashCode(m);
			Integer was = LAST.put(p.getUUID(), h);
			// Unboxed comparison; a first send always goes out because there is no stored hash
			// yet.
			if (was == null || was != h) HuntNetwork.marks(p, marks);
		}
	}

	/** Last hash sent to each player — so only a change crosses the wire. */
	private static final Map<UUID, Integer> LAST = new ConcurrentHashMap<>();

	/** Clear the diff gate on disconnect — a rejoined player must get marks sent, not suppressed by a
	 *  stale hash that happens to match the first recompute. */
	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		LAST.remove(event.getEntity().getUUID());
	}

	/** The marks for this player alone. */
	private static List<float[]> marks(ServerLevel level, ServerPlayer p,
	                                   int mode, int hits, int flags, IntPredicate burnt) {
		List<float[]> out = new ArrayList<>();
		// Players in another dimension get no marks.
		if (!level.equals(p.level())) return out;

		if (mode == 2) { // loose C4 charges near the player
			// Loose C4 is shown only while hits is 1 or 3.
			if (hits < 4 && hits % 2 == 1)
				for (ItemEntity it : level.getEntitiesOfClass(ItemEntity.class,
						p.getBoundingBox().inflate(LOOSE_RANGE),
						x -> x.isAlive() && x.getItem().getItem() instanceof C4ChargeItem))
					out.add(mark(C4_PICKUP, it.position().add(0, 0.3, 0)));

		} else if (mode == 5) { // levers of traps not yet pulled
			for (int i = 0; i < CordTraps.count(); i++) {
				BlockPos pos = CordTraps.lever(i);
				if (!CordTraps.pulled(level, i))
					out.add(mark(TRAP, Vec3.atCenterOf(pos).add(0, 0.7, 0)));
			}
		}
		return out;
	}

	private static float[] mark(int kind, Vec3 at) {
		// Wire format per mark: kind followed by world x, y, z as floats.
		return new float[] { kind, (float) at.x, (float) at.y, (float) at.z };
	}
}
