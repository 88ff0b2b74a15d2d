// Stand-in for the host's ModConfigEvent: only the members this mod calls.
package net.neoforged.fml.event.config;

public class ModConfigEvent {
}
