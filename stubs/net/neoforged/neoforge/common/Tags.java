// Stand-in for the host's Tags: only the members this mod calls.
package net.neoforged.neoforge.common;

public class Tags {
    public static class EntityTypes {
    }
}
