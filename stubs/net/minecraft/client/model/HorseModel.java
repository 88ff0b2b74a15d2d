// Stand-in for the host's HorseModel: only the members this mod calls.
package net.minecraft.client.model;

public class HorseModel<T> {
}
