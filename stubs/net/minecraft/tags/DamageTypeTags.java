// Stand-in for the host's DamageTypeTags: only the members this mod calls.
package net.minecraft.tags;

public class DamageTypeTags {
}
