package com.melmelix.ironman.hulkbuster.moves;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The four hulkbuster.hd.* sound events: TACKLE, PIN_STRIKE, CRATER and
 * RESTORE. Registered directly through the RegisterEvent and played with
 * per-call volume/pitch scaled by the Hulkbuster moves volume config.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class HbSoundsR243 {

    /**
     * These indices select entries of NAMES and EVENTS and must stay in step with that array
     * order.
     */
    public static final int TACKLE = 0;
    public static final int PIN_STRIKE = 1;
    public static final int CRATER = 2;
    public static final int RESTORE = 3;

    private static final String[] NAMES = {"tackle", "pin_strike", "crater", "restore"};
    /**
     * The events are created eagerly in the static block. The same instances are handed to the
     * registry and used by play(), so the two always agree.
     */
    private static final SoundEvent[] EVENTS = new SoundEvent[NAMES.length];

    static {
        for (int i = 0; i < NAMES.length; i++) {
            EVENTS[i] = SoundEvent.createVariableRangeEvent(id(i));
        }
    }

    private static net.minecraft.resources.ResourceLocation id(int i) {
        return MelmeLixMod.id("hulkbuster.hd." + NAMES[i]);
    }

    private HbSoundsR243() {
    }

    /** Broadcast a hulkbuster.hd.* cue at a position; the index is clamped to the known sounds. */
    public static void play(ServerLevel level, Vec3 at, int i, float volume, float pitch) {
        // Per-call volume multiplies the config volume. If either is zero or negative, the sound
        // is skipped.
        float vol = volume * HulkbusterMovesConfig.volume();
        if (vol <= 0f) {
            return;
        }
        // An out-of-range index plays the nearest end of the table rather than throwing. For
        // example, -1 plays TACKLE and 9 plays RESTORE.
        SoundEvent event = EVENTS[Math.max(0, Math.min(EVENTS.length - 1, i))];
        level.playSound(null, at.x, at.y, at.z, event, SoundSource.PLAYERS, vol,
                pitch * (0.96f + level.random.nextFloat() * 0.08f));
    }

    @SubscribeEvent
    public static void onRegister(RegisterEvent event) {
        // Registration happens on the mod bus through the class annotation. It reuses the exact
        // instances held in EVENTS.
        event.register(Registries.SOUND_EVENT, helper -> {
            for (int i = 0; i < NAMES.length; i++) {
                helper.register(id(i), EVENTS[i]);
            }
        });
    }
}
