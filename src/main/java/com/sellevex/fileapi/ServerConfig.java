/*
 * Holds the auth hosts and storage API paths as public, changeable fields in one shared instance
 * that is created lazily. FileApi joins these paths to a host to build its request URLs.
 */
package com.sellevex.fileapi;

import com.sellevex.estorage.service.AccountManager;

public class ServerConfig{

	private static volatile ServerConfig instance = null;
	
	public String authHost = "auth.cloud-files.example";
	public String authPort = "80";
	public String authLoginPath = "/-/vo/public/login.authenticate";
	
	public String fallbackAuthHost = "auth.cloud-files.example";
	public String fallbackAuthPort = "80";
	public String fallbackAuthLoginPath = "/-/vo/public/login.authenticate";
	
	public String getDirPath = "/storage/bin/api/get_dir.cgi";
	public String getFilePath = "/storage/bin/api/get_file.cgi";
	public String diskUsagePath = "/storage/bin/api/diskusage.cgi";
	public String getItemInfoPath = "/storage/bin/api/get_item_info.cgi";
	public String setItemInfoPath = "/storage/bin/api/set_item_info.cgi";
	public String deletePath = "/storage/bin/api/delete.cgi";
	public String copyMovePath = "/storage/bin/api/copymove.cgi"; 
	public String renamePath = "/storage/bin/api/rename.cgi";
	public String dropToPath = "/storage/bin/api/dropto.cgi";
	public String putFilePath = "/storage/bin/api/put_file.cgi";
	public String newFolderPath = "/storage/bin/api/newfolder.cgi";
	
	
	protected ServerConfig(){
		
	}
	
	/**
	 * synchronized ensures that concurrent first calls create only one instance.
	 */
	public static synchronized ServerConfig getInstance(){
		if (instance == null){
			instance = new ServerConfig();
		}
		
		return instance;
	}
	/**
	 * Reads the session of the current auth data from AccountManager on every call and puts it
	 * into the URL path.
	 */
	public static String getUpgradePackageUrl(){
		String sid = AccountManager.getInstance().getAuthData().session;
		
		String upgradeUrl = "http://tm0.cloud-files.example/cgi-bin/vo/" + sid + ".upgrade_pkg.tm.vo";
		
		return upgradeUrl;
	}
}
