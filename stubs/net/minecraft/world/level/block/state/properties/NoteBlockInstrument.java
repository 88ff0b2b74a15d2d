// Stand-in for the host's NoteBlockInstrument: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public class NoteBlockInstrument {
}
