// Small working replacement of ParseResults: only what this mod uses.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class ParseResults<S> {
    private final CommandContext<S> context;
    private final StringReader reader;
    private final CommandSyntaxException exception;

    public ParseResults(CommandContext<S> context, StringReader reader, CommandSyntaxException exception) {
        this.context = context;
        this.reader = reader;
        this.exception = exception;
    }

    /** The whole typed input; its cursor is where parsing stopped. */
    public StringReader getReader() {
        return reader;
    }

    public CommandContext<S> getContext() {
        return context;
    }

    /** Why the input did not parse to its end, or null. */
    public CommandSyntaxException getException() {
        return exception;
    }
}
