// Stand-in for the host's PlayerModel: only the members this mod calls.
package net.minecraft.client.model;

public class PlayerModel<T> {
}
