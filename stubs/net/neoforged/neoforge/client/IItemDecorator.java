// Stand-in for the host's IItemDecorator: only the members this mod calls.
package net.neoforged.neoforge.client;

public interface IItemDecorator {
}
