// Stand-in for the host: LaunchWrapper's class transformer interface. In a game, LaunchWrapper
// provides it; it is never packed into the mod jar.
package net.minecraft.launchwrapper;

public interface IClassTransformer {

    byte[] transform(String name, String transformedName, byte[] classBytes);
}
