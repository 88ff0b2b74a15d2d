// Stand-in for the host's VillagerProfession: only the members this mod calls.
package net.minecraft.world.entity.npc;

public record VillagerProfession(String name) {
    public static final VillagerProfession NONE = new VillagerProfession("none");

    @Override
    public String toString() {
        return name;
    }
}
