// Small working replacement of DataFixer: only what this mod uses.
package com.mojang.datafixers;

import com.mojang.serialization.Dynamic;

// Upgrades saved data between versions; nothing changes between versions here.
public class DataFixer {
    public DataFixer() {
    }

    public <T> Dynamic<T> update(Object type, Dynamic<T> input, int fromVersion, int toVersion) {
        return input;
    }
}
