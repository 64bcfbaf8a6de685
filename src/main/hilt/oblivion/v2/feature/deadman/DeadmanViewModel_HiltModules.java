package oblivion.v2.feature.deadman;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class DeadmanViewModel_HiltModules {
  private DeadmanViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      // Must match the @StringKey on the binding below. Both name this view model by its fully
      // qualified class name.
      return "oblivion.v2.feature.deadman.DeadmanViewModel";
    }
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("oblivion.v2.feature.deadman.DeadmanViewModel")
    public abstract ViewModel binds(DeadmanViewModel vm);
  }
}
