// Stand-in for the host's CalculateDetachedCameraDistanceEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class CalculateDetachedCameraDistanceEvent {
}
