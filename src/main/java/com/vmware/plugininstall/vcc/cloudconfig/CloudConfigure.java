package com.vmware.plugininstall.vcc.cloudconfig;

import java.util.List;
import java.util.Map;

/**
 * This interface provides methods to store/retrieve VCC data
 */
public interface CloudConfigure {
	/**
	 * Store data to cloud config file
	 * 
	 * @param obj
	 * @throws DataStoreException
	 */
	public void addStoreObject(StoreObject obj) throws DataStoreException;

	/**
	 * Removes an Object from data store and cloud configure file
	 * 
	 * @param obj
	 * @throws DataStoreException
	 */
	public void removeStoreObject(StoreObject obj) throws DataStoreException;

	/**
	 * Get data
	 * 
	 * @param user
	 * @param dataType
	 * @param attributes
	 */
	public List<StoreObject> getStoreObjects(String user, String dataType,
			Map<String, String> attributes);
	
	public List<StoreObject> getStoreObjects(String user, String dataType);
	
	public List<StoreObject> getStoreObjects(String dataType);

	/**
	 * Query the store given an XPath expression
	 * 
	 * @param expression
	 */
	public List<StoreObject> queryStore(String expression);

	/**
	 * Returns the last modified time for the DataStore
	 */
	public long getStoreLastModificationTime();

}
