// Stand-in for the host's SimpleCommandExceptionType: only the members this mod calls.
package com.mojang.brigadier.exceptions;

public class SimpleCommandExceptionType {
}
