package oblivion.v2.feature.scheduled;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ScheduledWipeViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static ScheduledWipeViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Every call returns one shared instance. The holder class creates it on first use, and JVM
    // class initialization makes that thread-safe.
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // Throws if the module method returns null, rather than letting null reach the key set.
    return Preconditions.checkNotNullFromProvides(ScheduledWipeViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final ScheduledWipeViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ScheduledWipeViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
