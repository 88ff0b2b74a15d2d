// Stand-in for the host's HitResult: only the members this mod calls.
package net.minecraft.world.phys;

public class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }

    public Type getType() {
        return Type.MISS;
    }

    public enum Type {
        MISS,
        BLOCK,
        ENTITY
    }
}
