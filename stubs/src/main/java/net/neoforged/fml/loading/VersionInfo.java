// Stand-in for NeoForge's VersionInfo: the game and loader versions.
package net.neoforged.fml.loading;

public record VersionInfo(String mcVersion, String neoForgeVersion) {
}
