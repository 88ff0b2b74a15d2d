// Stand-in for the host's IPayloadHandler: only the members this mod calls.
package net.neoforged.neoforge.network.handling;

/** The handler given to PayloadRegistrar. */
@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
