// Stand-in for the host's PotionBrewEvent: only the members this mod calls.
package net.neoforged.neoforge.event.brewing;

public class PotionBrewEvent {
    public static class Pre<T, U> {
    }
}
