// Stand-in for the host's PartEntity: only the members this mod calls.
package net.neoforged.neoforge.entity;

public class PartEntity<T> {
}
