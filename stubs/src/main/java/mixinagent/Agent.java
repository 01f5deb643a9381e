// Mixin java agent for the stand-in host: boots the real Mixin library and applies ralvovo.mixins.json.
package mixinagent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class Agent {
    public static final String CONFIG = "ralvovo.mixins.json";
    /** -Dmixinagent.side=CLIENT applies the config's "client" mixins too; the default is SERVER. */
    public static final String SIDE_PROPERTY = "mixinagent.side";

    private Agent() {
    }

    public static void premain(String args, Instrumentation inst) throws Exception {
        // Named outright: the services listed in the mixin jar itself fail to load here, whatever the class path order.
        if (System.getProperty("mixin.service") == null) {
            System.setProperty("mixin.service", AgentService.class.getName());
        }
        MixinBootstrap.init();
        MixinEnvironment.Side side = "CLIENT".equalsIgnoreCase(System.getProperty(SIDE_PROPERTY, "SERVER"))
                ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER;
        for (MixinEnvironment.Phase phase : new MixinEnvironment.Phase[] {
                MixinEnvironment.Phase.PREINIT, MixinEnvironment.Phase.INIT, MixinEnvironment.Phase.DEFAULT}) {
            MixinEnvironment.getEnvironment(phase).setSide(side);
        }
        Mixins.addConfiguration(CONFIG);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        if (AgentService.factory() == null) {
            throw new IllegalStateException("Mixin did not offer a transformer factory to mixinagent.AgentService");
        }
        IMixinTransformer transformer = AgentService.factory().createTransformer();
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                    ProtectionDomain domain, byte[] bytes) {
                if (className == null || loader == null || className.startsWith("java/") || className.startsWith("jdk/")
                        || className.startsWith("sun/") || className.startsWith("org/spongepowered/")) {
                    return null;
                }
                try {
                    byte[] out = transformer.transformClassBytes(className.replace('/', '.'), className.replace('/', '.'), bytes);
                    return out == bytes ? null : out;
                } catch (Throwable t) {
                    // The JVM drops exceptions thrown here silently, so say what failed.
                    System.err.println("[mixinagent] transforming " + className + " failed:");
                    t.printStackTrace();
                    return null;
                }
            }
        });
    }
}
