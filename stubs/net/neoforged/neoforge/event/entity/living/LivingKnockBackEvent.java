// Stand-in for the host's LivingKnockBackEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingKnockBackEvent {
}
