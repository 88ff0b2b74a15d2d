/*
 * Registers nine Earth-10005 sound events under the melmelix namespace through one deferred
 * register, each holder made by the sound helper, and none resolvable until register attaches the
 * register to the mod event bus.
 */
package com.melmelix.earth10005;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Earth-10005 sound events. */
public final class Earth10005Sounds {
	private Earth10005Sounds() {}

	public static final DeferredRegister<SoundEvent> SOUNDS =
			DeferredRegister.create(Registries.SOUND_EVENT, "melmelix");

	/**
	 * Each dotted name serves twice: as the registry path under melmelix and as the argument to
	 * MelmeLixMod.id for the event's own location.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> DOOM_SLAM = sound("earth_10005.doom_slam");
	public static final DeferredHolder<SoundEvent, SoundEvent> DOOM_RING = sound("earth_10005.doom_ring");
	public static final DeferredHolder<SoundEvent, SoundEvent> DOOM_COMMAND = sound("earth_10005.doom_command");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENTINEL_POWER = sound("earth_10005.sentinel_power");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENTINEL_SERVO = sound("earth_10005.sentinel_servo");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENTINEL_SLAM = sound("earth_10005.sentinel_slam");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENTINEL_STOMP = sound("earth_10005.sentinel_stomp");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENTINEL_STAND = sound("earth_10005.sentinel_stand");
	public static final DeferredHolder<SoundEvent, SoundEvent> SENTINEL_STARE = sound("earth_10005.sentinel_stare");

	/**
	 * Variable-range events have their hearing distance scale with the volume they are played at,
	 * instead of a fixed range.
	 */
	private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
		return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(MelmeLixMod.id(name)));
	}

	/**
	 * Call once with the mod event bus before registration runs.
	 */
	public static void register(IEventBus modBus) {
		SOUNDS.register(modBus);
	}
}
