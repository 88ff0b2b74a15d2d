// Small working replacement of FloatArgumentType: only what this mod uses.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Parses a float and rejects it outside min to max, resetting the cursor first; Brigadier's own
 * class also offers example inputs and getters for both bounds.
 */
public class FloatArgumentType implements ArgumentType<Float> {
    private final float min;
    private final float max;

    private FloatArgumentType(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public static FloatArgumentType floatArg(float min, float max) {
        return new FloatArgumentType(min, max);
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        float value = reader.readFloat();
        if (value < min || value > max) {
            reader.setCursor(start);
            throw CommandSyntaxException.of(value < min
                    ? "Float must not be less than " + min + ", found " + value
                    : "Float must not be more than " + max + ", found " + value, reader);
        }
        return value;
    }
}
