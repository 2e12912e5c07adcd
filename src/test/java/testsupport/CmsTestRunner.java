/*
 * Robolectric runner that keeps the Hessian package out of the sandbox's instrumenting loader, so
 * test code and the library see one copy of its classes.
 */
package testsupport;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner for tests that use Hessian (the CMS v4/v5/v6 clients and the CMS
 * stand-in): the hessian jar is loaded once, by the class path loader, because its serializer
 * factory checks the serializers it finds in the jar against its own Serializer interface, which
 * fails when the sandbox holds a second copy.
 */
public class CmsTestRunner extends RobolectricTestRunner {

    public CmsTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from the default per-method configuration and only adds the exclusions, so the
        // other Robolectric settings stay as they are.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("com.caucho.hessian")
            // a configuration of its own, so the sandbox is not shared with the default runner's
            .doNotAcquireClass("com.caucho.hessian.io.SerializerFactory")
            .build();
    }
}
