// Stand-in for the host's CubeListBuilder: only the members this mod calls.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.Set;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

public class CubeListBuilder {
    private final List<Box> boxes = new ArrayList<>();
    private int u;
    private int v;
    private boolean mirror;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        this.u = u;
        this.v = v;
        return this;
    }

    public CubeListBuilder mirror() {
        return mirror(true);
    }

    public CubeListBuilder mirror(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float dx, float dy, float dz) {
        return addBox(x, y, z, dx, dy, dz, CubeDeformation.NONE);
    }

    public CubeListBuilder addBox(float x, float y, float z, float dx, float dy, float dz, CubeDeformation grow) {
        boxes.add(new Box(u, v, x, y, z, dx, dy, dz, grow, mirror));
        return this;
    }

    List<ModelPart.Cube> bake(int texW, int texH) {
        List<ModelPart.Cube> cubes = new ArrayList<>();
        for (Box b : boxes) {
            // Each cube gets an empty set of visible faces here, while the host's builder passes
            // every direction.
            cubes.add(new ModelPart.Cube(b.u, b.v, b.x - b.grow.growX, b.y - b.grow.growY, b.z - b.grow.growZ,
                    b.dx + 2 * b.grow.growX, b.dy + 2 * b.grow.growY, b.dz + 2 * b.grow.growZ,
                    b.grow.growX, b.grow.growY, b.grow.growZ, b.mirror, texW, texH, Set.of()));
        }
        return cubes;
    }

    private record Box(int u, int v, float x, float y, float z, float dx, float dy, float dz, CubeDeformation grow,
                       boolean mirror) {
    }
}
