/*
 * Extends SQLiteOpenHelper so that a database can live in an app directory on external storage.
 * The constructor builds the file path from static directory paths that all instances share and
 * that are created on first use. When that path is external, getWritableDatabase opens the file
 * itself, runs onCreate or onUpgrade in a transaction and caches the handle; other databases use
 * the parent helper. close releases the cached handle before the parent's.
 */
package com.nhn.android.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.nhn.android.util.Assertion;

import java.io.File;

public abstract class DatabaseHelper extends SQLiteOpenHelper {

    private final CursorFactory cursorFactory;
	private final int version;
    
    private final String dbName;
    private final String dbPath;
    private boolean useDefaultDb = true;
    
    private SQLiteDatabase cachedDatabase = null;
    /**
     * Set while getWritableDatabase runs the schema callbacks and onOpen, so a nested call from
     * one of them throws instead of opening a second handle.
     */
    private boolean opening = false;
    
	private static String internalDbDir;
	private static String externalDbDir;
    
    public DatabaseHelper(Context context, String name, CursorFactory factory, int version, boolean useExternalStorage) {

       super(context, name, factory, version);

       cursorFactory = factory;
       this.version = version;
       this.dbName = name;
       
       if (name==null) {
    	   dbPath = null;
    	   return;
       }
       
       String dbDir = getDbDirectory(useExternalStorage);
       // Directory paths end with a slash, so the file path is a plain concatenation, and it is
       // null when the directory could not be made.
       dbPath = (dbDir != null ? dbDir+name : null);
       
       // databases on external storage are opened by this class instead of SQLiteOpenHelper
       if (dbDir != null && dbDir == externalDbDir)
    	   useDefaultDb = false;
       
    }

	public static String getDbDirectory(boolean hasExternalStorage) {
		// Both directories are set up when either is still null; a directory that failed stays
		// null and is tried again on the next call.
		if (internalDbDir==null || externalDbDir==null)
			DatabaseHelper.initDbDirs(hasExternalStorage);
		
		if (hasExternalStorage) return externalDbDir;
		return internalDbDir;
	}

	private static void initInternalDbDir() {
		String packageName = NMapDataConfig.getPackageName();
		File dataDir = Environment.getDataDirectory();
		File internalDir = new File(dataDir, "data/"+ packageName + "/databases/");
		internalDir.mkdirs();
		internalDbDir = internalDir.exists() ? internalDir.getAbsolutePath()+"/" : null;
	}
	
	public static void initDbDirs(boolean hasExtStorage) {
		
		if (externalDbDir==null) initExternalDbDir();
		if (internalDbDir==null) initInternalDbDir();
	}

	private static void initExternalDbDir() {
		// With storage unmounted, externalDbDir stays null, so a helper built for external storage
		// gets a null path and opens through SQLiteOpenHelper by its name.
		if (StorageUtil.isExternalStorageMounted() == false) return;
		
		String packageName = NMapDataConfig.getPackageName();
		
		File sdcard = Environment.getExternalStorageDirectory();
		
		// app-specific directory on external storage; files from the old location are moved here when it is first created
		File extdir = new File(sdcard, "Android/data/"+ packageName + "/databases/");

		if (extdir.mkdirs() == true) {
			File dirBeforeAndroid4 = new File(sdcard, "data/"+ packageName + "/databases/");
			if (dirBeforeAndroid4.exists() && dirBeforeAndroid4.isDirectory()) {
				File[] filesToMove = dirBeforeAndroid4.listFiles();
				// listFiles gives null on an I/O error; returning here leaves externalDbDir null,
				// so a later initDbDirs call tries again.
				if ( Assertion.checkNotNull(filesToMove) == false) return;
				for (File f : filesToMove) {
					f.renameTo(new File(extdir, f.getName()));
				}
			}
		}
		externalDbDir = extdir.exists() ? extdir.getAbsolutePath()+"/" : null;
	}
	
	public String getDbFilePath() {
		return dbPath;
	}
	
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		
		if (useDefaultDb) return super.getWritableDatabase();
		
		if (cachedDatabase!=null && cachedDatabase.isOpen() && cachedDatabase.isReadOnly()==false) {
			return cachedDatabase;
		}
		if (opening) {
			throw new IllegalStateException("getWritableDatabase called recursively");
		}
		
		opening = true;
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openOrCreateDatabase(dbPath, cursorFactory);

			int version = db.getVersion();
			// A stored version of 0 means a new file: with this.version 3, a stored 0 runs
			// onCreate and a stored 2 runs onUpgrade(db, 2, 3); the new version is written in the
			// same transaction, so a failure rolls both back.
			if (version != this.version) {
				try {
					db.beginTransaction();
					if (version == 0) {
						onCreate(db);
					} else {
						onUpgrade(db, version, this.version);
					}
					db.setVersion(this.version);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			onOpen(db);
		} catch (Throwable e) {
			opening = false;
			
			// on failure, close the partly opened database before rethrowing
			if (db != null) {
				db.close();
			}
			throw e;
		}

		opening = false;
		// Any earlier handle is closed quietly before the new one takes its place.
		if (cachedDatabase!=null) {
			try { cachedDatabase.close(); }
			catch(Exception e) {}
		}
		cachedDatabase = db;
		return db;

	}

	@Override
	public synchronized void close() {
		// the handle this class opened itself is closed here too
		if (cachedDatabase != null) {
			cachedDatabase.close();
			cachedDatabase = null;
		}
		super.close();
	}
}
