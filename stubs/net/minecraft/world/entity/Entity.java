// Stand-in for the host's Entity: only the members this mod calls.
package net.minecraft.world.entity;

public class Entity {
    public static class RemovalReason {
    }
}
