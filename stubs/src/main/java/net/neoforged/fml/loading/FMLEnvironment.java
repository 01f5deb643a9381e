// Stand-in for NeoForge's net.neoforged.fml.loading.FMLEnvironment: the side the host runner starts as.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {}
}
