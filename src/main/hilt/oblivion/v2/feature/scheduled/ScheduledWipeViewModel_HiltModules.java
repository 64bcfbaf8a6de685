package oblivion.v2.feature.scheduled;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class ScheduledWipeViewModel_HiltModules {
  private ScheduledWipeViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      // Must stay identical to the @StringKey below. Both identify the scheduled wipe view model
      // by its fully qualified class name.
      return "oblivion.v2.feature.scheduled.ScheduledWipeViewModel";
    }
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("oblivion.v2.feature.scheduled.ScheduledWipeViewModel")
    public abstract ViewModel binds(ScheduledWipeViewModel vm);
  }
}
