// Stand-in for the host's LivingChangeTargetEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingChangeTargetEvent {
}
