// Stand-in for Minecraft's CommandBuildContext: the registries commands are built against (none are needed here).
package net.minecraft.commands;

public interface CommandBuildContext {
}
