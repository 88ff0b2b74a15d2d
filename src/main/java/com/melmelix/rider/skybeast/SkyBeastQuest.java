package com.melmelix.rider.skybeast;

import com.melmelix.flashback.hellfire.Hellfire;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.creature.CreatureRegistry;
import com.melmelix.quantum.realm.creature.QuantumLeviathanEntity;
import com.melmelix.quantum.story.Comms;
import com.melmelix.quantum.story.QuantumQuest;
import com.melmelix.quantum.story.StoryGate;
import com.melmelix.quest.QuestProgress;
import com.melmelix.quest.StepGroups;
import com.melmelix.quest.StoryMode;
import com.melmelix.rider.Rider;
import com.melmelix.story.ChapterProgress;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The sky serpent chapter: lasso a leviathan, mount it, ride it under the rift and escape.
 * Nothing opens before {@link #open} lets it.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SkyBeastQuest {
	private SkyBeastQuest() {
	}

	public static final String START = "hx.start";
	public static final String LASSO = "hx.lasso";
	public static final String MOUNT = "hx.mount";
	public static final String EPICENTER = "hx.epicenter";
	public static final String ESCAPE = "hx.escape";

	/**
	 * Order matters: mark files every step up to the given one, and adminSet counts from the
	 * front.
	 */
	public static final String[] STEPS = {LASSO, MOUNT, EPICENTER, ESCAPE};

	/** Group ends of the steps, passed to {@link StepGroups}. */
	static final int[] BOOK_ENDS = {2, 3, 4};

	/** Pending nudges: uuid to the server tick the nudge may fire at. */
	private static final Map<UUID, Integer> NUDGE = new ConcurrentHashMap<>();

	public static boolean has(ServerPlayer p, String step) {
		return p != null && ChapterProgress.hasMark(p, step);
	}

	/**
	 * Whether the chapter is open at all: story mode is off, or the player is stranded and either
	 * {@link Hellfire#done} or has the "rq.signed" mark.
	 */
	public static boolean open(ServerPlayer p) {
		if (p == null || p.server == null) return false;
		// && binds tighter than ||, so with story mode off the chapter is open with no marks at
		// all.
		return StoryMode.off(p.server) || has(p, "qm.stranded")
				&& (Hellfire.done(p) || has(p, "rq.signed"));
	}

	/**
	 * Whether the player should be on the chapter: on top of open(), story mode is on, the player is
	 * stranded, has not escaped yet, and either Hellfire is done or the Rider contract is worn.
	 */
	public static boolean wants(ServerPlayer p) {
		if (p == null || p.server == null || StoryMode.off(p.server)) return false;
		return open(p) && QuantumQuest.stranded(p) && !has(p, ESCAPE) && (Hellfire.done(p) || Rider.contractWorn(p));
	}

	/**
	 * Files the given step and every step before it.
	 */
	public static boolean mark(ServerPlayer p, String step) {
		// A closed chapter files nothing and returns false, so callers such as ridingTick skip
		// their message.
		if (p == null || p.server == null || !open(p)) return false;
		boolean any = false;
		for (String s : STEPS) {
			// |= is used rather than || so every earlier step is still set after one returns true.
			any |= ChapterProgress.setMark(p, s);
			if (s.equals(step)) break;
		}
		if (any) QuestProgress.dirty(p);
		return any;
	}

	public static boolean[] cond(ServerPlayer p, int slots) {
		return StepGroups.cond(p, STEPS, BOOK_ENDS, slots);
	}

	/**
	 * Admin: set the chain to its first n steps.
	 */
	public static void adminSet(ServerPlayer p, int count) {
		// The count is passed through StepGroups.marks with BOOK_ENDS before use, so the number of
		// steps set can differ from the count requested.
		count = StepGroups.marks(BOOK_ENDS, count);
		for (int i = 0; i < STEPS.length; i++) {
			if (i < count) ChapterProgress.setMark(p, STEPS[i]);
			else ChapterProgress.clearMarks(p.server, p.getUUID(), STEPS[i]);
		}
		if (count > 0) ChapterProgress.setMark(p, START);
		else ChapterProgress.clearMarks(p.server, p.getUUID(), START);
		// A full chain also frees the player; anything less clears "qm.freed" and "hx.complete" so
		// a rollback undoes completion.
		if (count >= STEPS.length) ChapterProgress.setMark(p, "qm.freed");
		else {
			ChapterProgress.clearMarks(p.server, p.getUUID(), "qm.freed");
			ChapterProgress.clearMarks(p.server, p.getUUID(), "hx.complete");
		}
		QuestProgress.dirty(p);
		StoryGate.sync(p, false);
	}

	/** Points the player at the rift's coordinates, in the quantum realm only. */
	static void pointToRift(ServerPlayer p) {
		if (!QuantumRealm.isLevel(p.level())) return;
		p.displayClientMessage(Component.translatable("message.melmelix.skybeast.to_rift",
				Mth.floor(0.5), 560, Mth.floor(0.5))
				.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), false);
	}

	/**
	 * Riding check, every tenth tick: the under-rift step fires once the player rides within 110
	 * blocks of the rift's centre.
	 */
	static void ridingTick(ServerPlayer p, QuantumLeviathanEntity l) {
		if (p.tickCount % 10 != 0 || !QuantumRealm.isLevel(p.level()) || has(p, EPICENTER)) return;
		double dx = p.getX() - 0.5D;
		double dz = p.getZ() - 0.5D;
		// Squared distance against 110 * 110 = 12100 avoids a square root; height is ignored, only
		// x and z count.
		if (dx * dx + dz * dz < 110 * 110 && mark(p, EPICENTER)) {
			p.displayClientMessage(Component.translatable("message.melmelix.skybeast.under_rift")
					.withStyle(ChatFormatting.GOLD), true);
			p.playNotifySound(SoundEvents.BEACON_ACTIVATE, SoundSource.MASTER, 0.7F, 0.6F);
		}
	}

	/**
	 * Completes the chain when the player escapes.
	 */
	public static void escaped(ServerPlayer p) {
		// Captured before the marks are set, since the ESCAPE mark is filed below.
		boolean first = !has(p, ESCAPE);
		if (open(p)) for (String s : STEPS)
			ChapterProgress.setMark(p, s);
		if (has(p, "qm.stranded")) ChapterProgress.setMark(p, "qm.freed");
		QuestProgress.dirty(p);
		StoryGate.sync(p, false);
		if (first) NUDGE.remove(p.getUUID());
	}

	/**
	 * Starts the chapter with a single nudge, 240 ticks after a wanting player is first seen in the
	 * quantum realm, once comms are free.
	 */
	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		// Runs once a second: the remainder 11 of 20 picks one tick in each twenty.
		if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % 20 != 11 || p.isSpectator())
			return;
		// Any reason not to nudge drops the pending entry, so the 240-tick wait restarts from
		// scratch the next time.
		if (!QuantumRealm.isLevel(p.level()) || has(p, START) || !wants(p) || Hellfire.active(p)) {
			NUDGE.remove(p.getUUID());
			return;
		}
		int now = p.server.getTickCount();
		Integer due = NUDGE.get(p.getUUID());
		if (due == null) {
			// The first eligible sighting only schedules: 240 ticks, about 12 seconds at 20 ticks
			// a second.
			NUDGE.put(p.getUUID(), now + 240);
			return;
		}
		// While comms are busy the nudge stays due and is retried each second, never dropped.
		if (now < due || Comms.busy(p)) return;
		NUDGE.remove(p.getUUID());
		// START is set here, so the has(p, START) check above stops any second nudge.
		ChapterProgress.setMark(p, START);
		QuestProgress.dirty(p);
		p.playNotifySound(CreatureRegistry.LEVIATHAN_SONG.get(), SoundSource.MASTER, 0.9F, 0.8F);
		p.displayClientMessage(Component.translatable("message.melmelix.skybeast.nudge")
				.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), false);
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		NUDGE.remove(event.getEntity().getUUID());
	}
}
