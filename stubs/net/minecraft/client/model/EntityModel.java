// Stand-in for the host's EntityModel: only the members this mod calls.
package net.minecraft.client.model;

public class EntityModel<T> {
}
