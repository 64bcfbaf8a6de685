package oblivion.v2.feature.guard;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class GuardViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static GuardViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Every call returns one shared instance. The holder class creates it on first use, and JVM
    // class initialization makes that thread-safe.
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // Throws if the module method returns null, so the key set never holds null.
    return Preconditions.checkNotNullFromProvides(GuardViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final GuardViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new GuardViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
