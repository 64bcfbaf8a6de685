package oblivion.v2.feature.deadman;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DeadmanViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static DeadmanViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Every call returns one shared instance. The holder class creates it on first use, and JVM
    // class initialization makes that thread-safe.
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // Throws if the module method ever returns null, so a null key never enters the set.
    return Preconditions.checkNotNullFromProvides(DeadmanViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final DeadmanViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DeadmanViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
