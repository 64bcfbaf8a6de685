package oblivion.v2.feature.guard;

import android.app.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

import oblivion.v2.core.guard.GuardConfigStore;
import oblivion.v2.core.system.SystemCheckHelper;

public final class GuardViewModel_Factory implements Factory<GuardViewModel> {
  private final Provider<Application> appProvider;

  private final Provider<GuardConfigStore> storeProvider;

  private final Provider<SystemCheckHelper> systemCheckProvider;

  public GuardViewModel_Factory(Provider<Application> appProvider,
      Provider<GuardConfigStore> storeProvider, Provider<SystemCheckHelper> systemCheckProvider) {
    this.appProvider = appProvider;
    this.storeProvider = storeProvider;
    this.systemCheckProvider = systemCheckProvider;
  }

  @Override
  public GuardViewModel get() {
    // Each call resolves the providers again and builds a new view model. The store and
    // system-check helper are shared only if their providers are scoped.
    return newInstance(appProvider.get(), storeProvider.get(), systemCheckProvider.get());
  }

  public static GuardViewModel_Factory create(Provider<Application> appProvider,
      Provider<GuardConfigStore> storeProvider, Provider<SystemCheckHelper> systemCheckProvider) {
    return new GuardViewModel_Factory(appProvider, storeProvider, systemCheckProvider);
  }

  /**
   * Builds the view model directly from dependencies that are already resolved, in the
   * constructor's argument order.
   */
  public static GuardViewModel newInstance(Application app, GuardConfigStore store,
      SystemCheckHelper systemCheck) {
    return new GuardViewModel(app, store, systemCheck);
  }
}
