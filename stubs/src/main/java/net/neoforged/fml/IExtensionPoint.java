// Stand-in for NeoForge's IExtensionPoint: the marker of the extensions a mod registers on its container.
package net.neoforged.fml;

public interface IExtensionPoint {
}
