// Stand-in for the host's EntityTypeTags: only the members this mod calls.
package net.minecraft.tags;

public class EntityTypeTags {
}
