// Stand-in for the host's EnumProxy: only the members this mod calls.
package net.neoforged.fml.common.asm.enumextension;

import java.util.List;

/**
 * The arguments of an enum constant the host would add at load time. This stand-in cannot
 * extend an enum, so getValue() stays null unless the launcher sets a value.
 */
public class EnumProxy<E extends Enum<E>> {
    private final Class<E> enumClass;
    private final List<Object> parameters;
    private E value;

    public EnumProxy(Class<E> enumClass, Object... parameters) {
        this.enumClass = enumClass;
        this.parameters = List.of(parameters);
    }

    public E getValue() {
        return value;
    }

    public void setValue(E value) {
        this.value = value;
    }

    public Class<E> getEnumClass() {
        return enumClass;
    }

    public List<Object> getParameters() {
        return parameters;
    }
}
