package oblivion.v2.feature.scheduled;

import android.app.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

import oblivion.v2.core.scheduled.ScheduledWipeStore;
import oblivion.v2.core.wipe.WipeGateway;

public final class ScheduledWipeViewModel_Factory implements Factory<ScheduledWipeViewModel> {
  private final Provider<Application> appProvider;

  private final Provider<ScheduledWipeStore> storeProvider;

  private final Provider<WipeGateway> wipeGatewayProvider;

  public ScheduledWipeViewModel_Factory(Provider<Application> appProvider,
      Provider<ScheduledWipeStore> storeProvider, Provider<WipeGateway> wipeGatewayProvider) {
    this.appProvider = appProvider;
    this.storeProvider = storeProvider;
    this.wipeGatewayProvider = wipeGatewayProvider;
  }

  @Override
  public ScheduledWipeViewModel get() {
    // Each call resolves all three providers again and builds a new view model. The store and wipe
    // gateway are shared only if their providers are scoped.
    return newInstance(appProvider.get(), storeProvider.get(), wipeGatewayProvider.get());
  }

  public static ScheduledWipeViewModel_Factory create(Provider<Application> appProvider,
      Provider<ScheduledWipeStore> storeProvider, Provider<WipeGateway> wipeGatewayProvider) {
    return new ScheduledWipeViewModel_Factory(appProvider, storeProvider, wipeGatewayProvider);
  }

  /**
   * Builds the view model directly from dependencies that are already resolved. The arguments
   * follow the constructor's order.
   */
  public static ScheduledWipeViewModel newInstance(Application app, ScheduledWipeStore store,
      WipeGateway wipeGateway) {
    return new ScheduledWipeViewModel(app, store, wipeGateway);
  }
}
