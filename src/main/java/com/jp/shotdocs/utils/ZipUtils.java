/*
 * Packs a list of files into one zip archive through zip4j, with deflate compression and AES-256
 * encryption switched on.
 */
package com.jp.shotdocs.utils;

import java.io.File;
import java.util.ArrayList;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class ZipUtils {
	
	/**
	 * A null or empty list writes nothing. root_folder and password must be non-null because
	 * isEmpty is called on them. A ZipException is printed and gives false.
	 */
	public static boolean zipFile(String file_zip, ArrayList<String> arr_file, String password, String root_folder) {
		try {
			// A null or empty list skips all work and still returns true, since only a
			// ZipException gives false.
			if (arr_file != null && arr_file.size() > 0 ) {
				ZipFile zipFile = new ZipFile(file_zip);
				ArrayList<File> filesToAdd = new ArrayList<File>();
				for (String path : arr_file) {
					filesToAdd.add(new File(path));
				}
				ZipParameters parameters = new ZipParameters();
				parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); 
				parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
				parameters.setEncryptFiles(true);
				parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
				parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
				// Entries go under the given folder inside the archive, e.g. "scans" becomes
				// "scans/"; an empty name keeps them at the archive root.
				if (!root_folder.isEmpty()) {
					parameters.setRootFolderInZip(root_folder + "/");	
				}
				// Encryption is switched on above whatever the password is; an empty password is
				// simply not passed on.
				if (!password.isEmpty()) {
					parameters.setPassword(password);
				}
				zipFile.addFiles(filesToAdd, parameters);
			}
		} catch (ZipException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
}
