/*
 * Stores string-keyed maps as Java-serialized files under Globals.appSaveRoot and reads them back.
 * It also manages that directory through recursive deletion and a one-time wipe keyed on a marker
 * file in the app's private files directory. A further helper reads a bundled asset as one string.
 */
package gr.dorrafen.utils;

import android.content.Context;

import gr.dorrafen.ui.generic.Globals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class FileManager {

	private static File file;

	public static void saveReplaceFile(String filePath, Map<String,Object> saveDict) {
		
	    try {
	        File file = new File(Globals.appSaveRoot + filePath);
	        
	        // The old file is deleted and missing parent directories are created, so nested paths
	        // work and the new map fully replaces the old one.
	        if(file.exists()) {
	        	file.delete();
	        }
	        
	        File parentDir = file.getParentFile();
	        if(parentDir!=null){
	            parentDir.mkdirs();
	        }
	        
	        FileOutputStream fileOut =
	        new FileOutputStream(file);
	        ObjectOutputStream out = new ObjectOutputStream(fileOut);
	        // Every value in the map must be serializable; otherwise writeObject throws
	        // NotSerializableException, an IOException that is only printed here.
	        out.writeObject(saveDict);
	        out.close();
	        fileOut.close();
	    } catch (IOException i) {
	       i.printStackTrace();
	    }
	} 
	
	 @SuppressWarnings("unchecked")
     public static Map<String,Object> readFromFile(String filePath) {
	
		// Callers get the deserialized map on success, and null when the file is missing,
		// unreadable or holds an unknown class; the empty map is only an initial value.
		Map<String,Object> retData = new HashMap<String,Object>(0);
		try {
			
	        FileInputStream fileIn = new FileInputStream(Globals.appSaveRoot + filePath);
	        ObjectInputStream in = new ObjectInputStream(fileIn);
	        retData = (Map<String,Object>) in.readObject();
	        in.close();
	        fileIn.close();
		} catch(FileNotFoundException i) {
	        i.printStackTrace();
	        retData = null;
	    } catch(IOException i) {
	        i.printStackTrace();
	        retData = null;
	    } catch(ClassNotFoundException c) {
	        c.printStackTrace();
	        retData = null;
	    }
		return retData;
	} 
	 
	/**
	 * Children are removed before their directory because File.delete fails on a non-empty
	 * directory.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            deleteRecursive(child);

	    fileOrDirectory.delete();
	}
	
	public static boolean fileExistsAtPath(String path)
	{
		boolean retval = false;
		file = new File(path);
		if (file.exists() && file.isFile()) {
			retval = true;
		}
		return retval;
	}
	
	public static void sanitizeInstallations(Context context) {
		File file = new File(context.getFilesDir() + "/installation_check");
		// Without the marker, for example on first run after install or after the app's private
		// data is cleared, everything under appSaveRoot is deleted once. The marker is then
		// written so that later calls skip the wipe.
		if(!file.exists()) {
			deleteRecursive(new File(Globals.appSaveRoot));
			
			try {
		        FileOutputStream fileOut = new FileOutputStream(file);
		        ObjectOutputStream out = new ObjectOutputStream(fileOut);
		        out.writeObject("check");
		        out.close();
		        fileOut.close();
			} catch(FileNotFoundException i) {
		        i.printStackTrace();
		    } catch(IOException i) {
		        i.printStackTrace();
		    }
		}
	}
	
	public static String readHtmlFromFile(String webHtmlFileName) {
		
		StringBuffer strBuf = new StringBuffer();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(Globals.mainActivity.getAssets().open(webHtmlFileName)));

			// readLine drops line terminators, so the lines are joined with no separator. On an
			// IOException, the text read so far is returned, possibly empty.
			String mLine = reader.readLine();
			while (mLine != null) {
			    strBuf.append(mLine);
			    mLine = reader.readLine();
			}
			reader.close();
		} catch (IOException e) {
			Globals.debugError("Unable to read from file: " + webHtmlFileName);
		}
	
		return strBuf.toString();
	}
}
