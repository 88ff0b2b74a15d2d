// Stand-in for the host's AnvilUpdateEvent: only the members this mod calls.
package net.neoforged.neoforge.event;

public class AnvilUpdateEvent {
}
