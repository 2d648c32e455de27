/*
 * Holds RoutingData objects in a named Openfire cache keyed by string, reached through a lazily
 * created singleton. The first getInstance call creates the cache and registers the instance as a
 * cluster listener, whose callbacks all do nothing.
 */
package com.zalmevel.messager.routing;

import com.zalmevel.RoutingData;

import org.jivesoftware.openfire.cluster.ClusterEventListener;
import org.jivesoftware.openfire.cluster.ClusterManager;
import org.jivesoftware.util.cache.Cache;
import org.jivesoftware.util.cache.CacheFactory;

public class RoutingDataManager implements ClusterEventListener{
	public static final String ROUTINGDATA_CACHE_NAME = "routing Data";
	/**
	 * Static and assigned only in the constructor, so getInstance must have been called before the
	 * add and get methods are used.
	 */
	private static Cache<String, RoutingData> routingDataCache;
	
	private static RoutingDataManager routingDataManager;

	private RoutingDataManager() {
            routingDataCache = CacheFactory.createCache(ROUTINGDATA_CACHE_NAME);
            ClusterManager.addListener(this);
	}
	
	public static RoutingDataManager getInstance() {
		if(routingDataManager==null)
			routingDataManager=new RoutingDataManager();
		return routingDataManager;
	}
	
	/**
	 * The value comes first, then the key. A second put with the same key replaces the earlier
	 * entry.
	 */
	public void addRoutingData(RoutingData rd,String key){
	  routingDataCache.put(key, rd );
	}
	
	public RoutingData getRoutingData(String key){
	  return routingDataCache.get(key);
	}

    @Override
    public void joinedCluster() {}
    @Override
    public void joinedCluster(byte[] bytes) {}
    @Override
    public void leftCluster() {}
    @Override
    public void leftCluster(byte[] bytes) {}
    @Override
    public void markedAsSeniorClusterMember() {}
}
