// Stand-in for the host's ProjectileImpactEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity;

public class ProjectileImpactEvent {
}
