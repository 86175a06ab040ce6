/*
 * The cache API on the local store: the HTTP service, the store and its catalog, key matching,
 * the request rules, the evicted-miss tracker and its snapshot, and the cache event log.
 */
package com.torronix.enterprise.edgenode;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;

public final class UniversalCacheModule extends AbstractModule {

    @Override
    protected void configure() {
        Multibinder.newSetBinder(binder(), CacheHttpService.class).addBinding().to(UniversalCacheHttpService.class);
        Multibinder.newSetBinder(binder(), CacheEventListener.class).addBinding().to(CacheEventLog.class);
        Multibinder.newSetBinder(binder(), StoreEntryListener.class);
        bind(EntryStore.class);
        bind(new TypeLiteral<Catalog<? extends StoreEntry>>() { }).to(DefaultCatalogDao.class);
        bind(UniversalCacheKeyMatchingService.class).to(ImageKeyResolver.class);
        bind(MissTracker.class).to(EvictedMissTracker.class);
        bind(MissTrackerSnapshot.class);
        requestStaticInjection(RequestTrust.class);
    }

    @Provides
    @Singleton
    Holders<CacheControl> cacheControl(ConfigurationService configurationService, EdgeNodeAppContext config) {
        return Holders.of(configurationService, CacheControlConfig.class, c -> CacheControl.of(c, config.maxCacheSize()));
    }
}
