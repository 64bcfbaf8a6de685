package oblivion.v2.feature.guard;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class GuardViewModel_HiltModules {
  private GuardViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      // Must match the @StringKey on the binding below. Both name the guard view model by its
      // fully qualified class name.
      return "oblivion.v2.feature.guard.GuardViewModel";
    }
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("oblivion.v2.feature.guard.GuardViewModel")
    public abstract ViewModel binds(GuardViewModel vm);
  }
}
