package oblivion.v2.feature.deadman;

import android.app.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

import oblivion.v2.core.deadman.DeadmanConfigStore;
import oblivion.v2.core.wipe.WipeGateway;

public final class DeadmanViewModel_Factory implements Factory<DeadmanViewModel> {
  private final Provider<Application> appProvider;

  private final Provider<DeadmanConfigStore> storeProvider;

  private final Provider<WipeGateway> wipeGatewayProvider;

  public DeadmanViewModel_Factory(Provider<Application> appProvider,
      Provider<DeadmanConfigStore> storeProvider, Provider<WipeGateway> wipeGatewayProvider) {
    this.appProvider = appProvider;
    this.storeProvider = storeProvider;
    this.wipeGatewayProvider = wipeGatewayProvider;
  }

  @Override
  public DeadmanViewModel get() {
    // Each call pulls a value from all three providers and builds a new view model. Whether the
    // store and gateway are shared depends on how those providers are scoped.
    return newInstance(appProvider.get(), storeProvider.get(), wipeGatewayProvider.get());
  }

  public static DeadmanViewModel_Factory create(Provider<Application> appProvider,
      Provider<DeadmanConfigStore> storeProvider, Provider<WipeGateway> wipeGatewayProvider) {
    return new DeadmanViewModel_Factory(appProvider, storeProvider, wipeGatewayProvider);
  }

  /**
   * Builds the view model from dependencies that are already resolved, without going through
   * providers. The arguments are passed in the constructor's order.
   */
  public static DeadmanViewModel newInstance(Application app, DeadmanConfigStore store,
      WipeGateway wipeGateway) {
    return new DeadmanViewModel(app, store, wipeGateway);
  }
}
