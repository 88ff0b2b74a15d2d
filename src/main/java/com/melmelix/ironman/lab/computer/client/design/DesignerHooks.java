package com.melmelix.ironman.lab.computer.client.design;

import java.util.UUID;
import java.util.function.Predicate;

/**
 * Hooks the designer screens call out through, so they need not know who answers. Unset, a
 * request reports that it can't be done.
 */
public final class DesignerHooks {
    private DesignerHooks() {}

    /** Sends a suit design to be printed; answers whether the print was taken. */
    public static Predicate<UUID> printer = id -> false;

    /** Asks for the design {@code id} to be printed; false when nothing can print it. */
    public static boolean print(UUID id) {
        return printer.test(id);
    }
}
