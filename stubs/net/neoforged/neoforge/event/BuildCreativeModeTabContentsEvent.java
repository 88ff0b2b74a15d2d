// Stand-in for the host's BuildCreativeModeTabContentsEvent: only the members this mod calls.
package net.neoforged.neoforge.event;

public class BuildCreativeModeTabContentsEvent {
}
