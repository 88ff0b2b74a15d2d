// Stand-in for the host's NoteBlockInstrument: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.StringRepresentable;

/**
 * All instruments here are tunable, the game's mob-head ones are absent, and sounds are made
 * lazily as direct holders.
 */
public enum NoteBlockInstrument implements StringRepresentable {
    HARP(true),
    BASEDRUM(true),
    SNARE(true),
    HAT(true),
    BASS(true),
    FLUTE(true),
    BELL(true),
    GUITAR(true),
    CHIME(true),
    XYLOPHONE(true),
    IRON_XYLOPHONE(true),
    COW_BELL(true),
    DIDGERIDOO(true),
    BIT(true),
    BANJO(true),
    PLING(true);

    private final boolean tunable;
    private Holder<SoundEvent> sound;

    NoteBlockInstrument(boolean tunable) {
        this.tunable = tunable;
    }

    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public boolean isTunable() {
        return tunable;
    }

    public Holder<SoundEvent> getSoundEvent() {
        if (sound == null) {
            sound = Holder.direct(SoundEvent.createVariableRangeEvent(
                    ResourceLocation.withDefaultNamespace("block.note_block." + getSerializedName())));
        }
        return sound;
    }
}
