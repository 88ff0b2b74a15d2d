// Stand-in for the host's LivingHealEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingHealEvent {
}
