// Stand-in for the host's WolfModel: only the members this mod calls.
package net.minecraft.client.model;

public class WolfModel<T> {
}
