package oblivion.v2.feature.debug;

import android.app.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

import oblivion.v2.core.deadman.DeadmanConfigStore;
import oblivion.v2.core.guard.GuardConfigStore;
import oblivion.v2.core.scheduled.ScheduledWipeStore;
import oblivion.v2.core.wipe.WipeGateway;

/**
 * Builds DebugViewModel from five providers. Apart from those providers it holds no state.
 */
public final class DebugViewModel_Factory implements Factory<DebugViewModel> {
  private final Provider<Application> appProvider;

  private final Provider<GuardConfigStore> guardStoreProvider;

  private final Provider<DeadmanConfigStore> deadmanStoreProvider;

  private final Provider<ScheduledWipeStore> scheduledStoreProvider;

  private final Provider<WipeGateway> wipeGatewayProvider;

  public DebugViewModel_Factory(Provider<Application> appProvider,
      Provider<GuardConfigStore> guardStoreProvider,
      Provider<DeadmanConfigStore> deadmanStoreProvider,
      Provider<ScheduledWipeStore> scheduledStoreProvider,
      Provider<WipeGateway> wipeGatewayProvider) {
    this.appProvider = appProvider;
    this.guardStoreProvider = guardStoreProvider;
    this.deadmanStoreProvider = deadmanStoreProvider;
    this.scheduledStoreProvider = scheduledStoreProvider;
    this.wipeGatewayProvider = wipeGatewayProvider;
  }

  @Override
  public DebugViewModel get() {
    // Each call resolves all five providers again and builds a new view model. The three stores
    // and the gateway are shared only if their providers are scoped.
    return newInstance(appProvider.get(), guardStoreProvider.get(), deadmanStoreProvider.get(), scheduledStoreProvider.get(), wipeGatewayProvider.get());
  }

  public static DebugViewModel_Factory create(Provider<Application> appProvider,
      Provider<GuardConfigStore> guardStoreProvider,
      Provider<DeadmanConfigStore> deadmanStoreProvider,
      Provider<ScheduledWipeStore> scheduledStoreProvider,
      Provider<WipeGateway> wipeGatewayProvider) {
    return new DebugViewModel_Factory(appProvider, guardStoreProvider, deadmanStoreProvider, scheduledStoreProvider, wipeGatewayProvider);
  }

  /**
   * Builds the view model directly from dependencies that are already resolved. The three stores
   * have distinct types, so swapping two of them fails to compile.
   */
  public static DebugViewModel newInstance(Application app, GuardConfigStore guardStore,
      DeadmanConfigStore deadmanStore, ScheduledWipeStore scheduledStore, WipeGateway wipeGateway) {
    return new DebugViewModel(app, guardStore, deadmanStore, scheduledStore, wipeGateway);
  }
}
