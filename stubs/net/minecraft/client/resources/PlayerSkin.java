// Stand-in for the host's PlayerSkin: only the members this mod calls.
package net.minecraft.client.resources;

public class PlayerSkin {
    public static class Model<T> {
    }
}
