// Stand-in for the host's Model: only the members this mod calls.
package net.minecraft.client.model;

public class Model<T> {
}
