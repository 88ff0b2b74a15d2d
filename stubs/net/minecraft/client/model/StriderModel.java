// Stand-in for the host's StriderModel: only the members this mod calls.
package net.minecraft.client.model;

public class StriderModel {
}
