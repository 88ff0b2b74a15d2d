// Stand-in for the host's LivingDamageEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingDamageEvent {
    public static class Post<T, U> {
    }
    public static class Pre<T, U> {
    }
}
