// Stand-in for the host's BakedModelWrapper: only the members this mod calls.
package net.neoforged.neoforge.client.model;

public class BakedModelWrapper<T> {
}
