// Stand-in for the host's ParseResults: only the members this mod calls.
package com.mojang.brigadier;

public class ParseResults<T> {
}
