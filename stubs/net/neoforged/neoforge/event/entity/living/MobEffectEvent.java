// Stand-in for the host's MobEffectEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class MobEffectEvent {
    public static class Applicable {
    }
}
