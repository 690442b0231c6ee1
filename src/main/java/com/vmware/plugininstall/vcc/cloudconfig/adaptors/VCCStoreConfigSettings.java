/*
 * Keeps string settings in a properties file under a data folder chosen by operating system,
 * behind a lazily created single instance. Construction loads the file, then starts a polling
 * monitor on the folder that reloads the properties when cloudconfig.properties changes. Each
 * write method changes the in-memory Properties first and then rewrites the whole file through
 * saveSettings, which creates the folder and file when absent. Reads consult memory only.
 */
package com.vmware.plugininstall.vcc.cloudconfig.adaptors;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings kept in a properties file on the local file system
 *
 */
public class VCCStoreConfigSettings {
	private static Logger logger = LoggerFactory.getLogger(VCCStoreConfigSettings.class);
	private static final String VCC_DATA_DIR = "vcc";
	/**
	 * Computed once at class load; on non-Windows systems it is /storage/vsphere-client/vcc.
	 */
	private static final String SETTINGS_DIR_PATH = getDataFolder();
	private static final String SETTINGS_PROPERTIES = "cloudconfig.properties";
	/**
	 * On Windows this mixes separators, e.g. a folder ending in \vcc followed by
	 * /cloudconfig.properties, which java.io.File accepts there.
	 */
	public static final String SETTINGS_FILE_PATH = SETTINGS_DIR_PATH + "/" + SETTINGS_PROPERTIES;
	private Properties _props;
	private File _persistentSettings;
	/**
	 * Stays null when the data folder did not exist at construction, and then no reloads ever
	 * happen.
	 */
	private FileAlterationMonitor monitor = null;
	public static final String CLOUD_CONFIG_FILE_KEY = "vcc.clouds.location"; //Placing location of cloud config in properties file
	public static VCCStoreConfigSettings instance = null;

	/**
	 * Default constructor that creates the object, gets references to
	 * persistent properties and loads them.
	 */
	private VCCStoreConfigSettings(){
		_props = new Properties();
		_persistentSettings = new File(SETTINGS_FILE_PATH);

		// Loading comes before the monitor starts, because the observer reports only changes made
		// after it records the folder's state at start.
		initVccSettings();
		startFileChangeListener();
	}
	
	/**
	 * Synchronized so that concurrent first calls build one instance, and therefore one file load
	 * and one monitor thread.
	 */
	public static synchronized VCCStoreConfigSettings getInstance(){
		if (instance == null)
			instance = new VCCStoreConfigSettings();
		return instance;
	}

	/**
	 * Load/reload the vCloudconnector settings from their respective property files
	 */
	private void initVccSettings() {
		InputStream ips = null;

		try {
			ips = new FileInputStream(_persistentSettings);
		} catch (FileNotFoundException e) {
			logger.error("The config file \"" + _persistentSettings.getAbsolutePath() + "\" does not exist", e);
			return;
		}
		try {
			_props.load(ips);
		} catch (Exception e) {
			// unreadable settings are ignored
		} finally {
			if (ips != null) {
				try {
					ips.close();
				} catch (IOException e2) {
					logger.debug("Error while closing the input stream");
				}
			}
		}
		
	}

	public void setSetting(String key, String value) throws Exception {
		Map<String, String> newProps = new HashMap<String, String>();
		newProps.put(key, value);
		// Routes a single pair through setSettings so that there is one save path.
		setSettings(newProps);
	}
	
	public void setSettings(Map<String, String> newProps) throws Exception {
		for (String prop : newProps.keySet()) {
			String value = newProps.get(prop);
			// Every key is stored before a single save. A null value makes the underlying
			// Hashtable throw NullPointerException, and if the save fails, the in-memory values
			// stay changed.
			_props.put(prop, value);
		}
		saveSettings();
	}

	/**
	 * Serializes all properties to the property file on the file system
	 *
	 * @throws Exception if the settings directory or file cannot be created or written
	 */
	private void saveSettings() throws Exception {
		// Create the properties file if does not exist
		if (!_persistentSettings.exists()) {
			File baseDir = new File(SETTINGS_DIR_PATH);
			// The exists check comes first because mkdirs returns false for a folder that is
			// already there.
			if (!baseDir.exists() && !baseDir.mkdirs()) {
				String errMessage = "Could not create directory " +  SETTINGS_DIR_PATH + ", check the write permission of the Virgo process.";
				throw new Exception(errMessage);
			}

			try {
				_persistentSettings.createNewFile();
			} catch (IOException e) {
				String errorMesaage = "Could not create file " + SETTINGS_FILE_PATH;
				logger.error("Couldn't create file :" + SETTINGS_FILE_PATH +
					". Throwing exception."
				);
				throw new Exception(errorMesaage, e);
			}
		}

		OutputStream ops = null;
		
		try {
			// FileOutputStream truncates the file, and store writes every property plus comment
			// lines. The rewrite is then seen by the monitor on a later poll and reloaded.
			ops = new FileOutputStream(_persistentSettings);
			_props.store(ops, "vcc settings");
		} catch (Exception e) {
			String errMessage = "Error while saving settings in " + SETTINGS_FILE_PATH;
			throw new Exception(errMessage, e);
		} finally {
			if (ops != null) {
				try {
					ops.close();
				} catch (IOException e2) {
					logger.debug("IO exception occured while closing output stream");
				}
			}
		}
	}
	
	public String getSetting(String key) {
		// Returns null for an absent key.
		return (String) _props.get(key);
	}

	private static String getDataFolder() {
		if (SystemUtils.IS_OS_WINDOWS) {
			// Falls back to TEMP when PROGRAMDATA is unset.
			String parentDir = System.getenv("PROGRAMDATA");
			if (parentDir == null) {
				parentDir = System.getenv("TEMP");
			}
			return parentDir + "\\" + VCC_DATA_DIR;
		} else {
			return "/storage/vsphere-client/" + VCC_DATA_DIR;
		}
	}

	public void clearSetting(String key) throws Exception {
		_props.remove(key);
		saveSettings();
	}
	
	private void startFileChangeListener() {
		File dataDir = new File(SETTINGS_DIR_PATH);
		if (!dataDir.exists()) {
			return;
		}

		FileAlterationObserver observer = new FileAlterationObserver(dataDir);
		// Polls every 5000 milliseconds, so outside edits show up only after a delay of up to that
		// long.
		monitor = new FileAlterationMonitor(5000);
		FileAlterationListener listener = new FileAlterationListenerAdaptor() {
			// Is triggered when a file in the monitored folder changes
			@Override
			public void onFileChange(File file) {
				try {
					System.out.println("File created: " + file.getCanonicalPath());
					// Matches only the file name, ignoring case, so other files changing in the
					// folder cause no reload.
					if (file.getName().equalsIgnoreCase(SETTINGS_PROPERTIES)) {
						initVccSettings();
					}
				} catch (IOException e) {
					logger.debug("IO error while listening to the file: " + file.getAbsolutePath()); 
				}
			}
		};

		observer.addListener(listener);
		monitor.addObserver(observer);
		try {
			// A start failure is logged, and the instance still works without reloading.
			monitor.start();
		} catch (Exception e) {
			logger.error("Couldn't start the monitor thread for " + dataDir.getAbsolutePath(), e);
		}
	} 
}
