// Stand-in for the host's CamelModel: only the members this mod calls.
package net.minecraft.client.model;

public class CamelModel {
}
