/*
 * Keeps one working directory for the app's files and reads and writes files below it by
 * slash-separated relative paths. Below Android Q the directory is a plain folder under external
 * storage. From Q on it is a folder the user picks in the system tree picker, and its URI is
 * stored in preferences under "workingDirectory". The constructor and onActivityResult both set
 * workingUri, then call resolveWorkingDir to turn it into workingDir, then locateStandardFolders
 * to find the Downloads, KakaoTalkDownload and configured folders at the storage root. The path
 * methods walk DocumentFile listings by name and return null or false while workingDir is
 * unresolved.
 */
package com.lanvolio.standalone.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.emw.arnix.R;

import app.config.SettingsStore;
import app.diagnostics.BitmapLoader;
import app.diagnostics.DebugMode;
import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SafStorage {
	private static final String DS_SAF = "DS_SAF";
	/**
	 * Request code used by both request methods and checked by onActivityResult to recognise the
	 * picker result.
	 */
	public static final int RC_SAF_PERMISSION = 54959;
	/**
	 * Chunk size for the byte copy loops in copyFileToDocument and copyDocumentToFile.
	 */
	private static final int BUFFER_SIZE = 4096;

	// dir
	private DocumentFile downloadsDir = null;
	/**
	 * Set by locateStandardFolders; each of these stays null when its folder is not found, and the
	 * matching list method then returns null.
	 */
	private DocumentFile kakaoDownloadDir = null;
	private DocumentFile mrPatrolDir = null;
	/**
	 * Null until resolveWorkingDir succeeds; every path-based method checks it first.
	 */
	private DocumentFile workingDir = null;

	// uri
	private Uri workingUri = null;

	/**
	 * Below Q the stored preference is ignored and the app folder under the external storage root
	 * is used, created if absent; from Q the stored URI is used, and with none stored workingUri
	 * stays null, so workingDir stays null too.
	 */
	public SafStorage(Context context) {
		// init permitted URI
		String uriString = SettingsStore.getPreferences(context).getString("workingDirectory", null);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			File extRoot = Environment.getExternalStorageDirectory();
			if (extRoot != null && extRoot.exists()) {
				String rootPath = extRoot.getAbsolutePath();
				String folderPath = rootPath + File.separator + context.getString(R.string.folder_name);
				File folder = new File(folderPath);
				if (!folder.exists()) {
					folder.mkdirs();
				}

				workingUri = Uri.fromFile(folder);
			}
			else {
				Log.e(DS_SAF, "Failed to get external storage");
				// Returning here skips both resolve steps, so every path method will report
				// failure.
				return;
			}
		}
		else if (uriString != null) {
			workingUri = Uri.parse(uriString);
		}

		resolveWorkingDir(context);

		locateStandardFolders(context);
	}

	private void resolveWorkingDir(Context context) {
		if (workingUri == null) {
			Log.w(DS_SAF, "Failed to get working directory, no permitted URI");
			return;
		}

		// Plain file URIs come from the pre-Q branch of the constructor and are wrapped directly,
		// with no tree lookup.
		if ("file".equals(workingUri.getScheme())) {
			String path = workingUri.getPath();
			if (path == null) return;

			workingDir = DocumentFile.fromFile(new File(path));
			return;
		}

		// create or get working directory
		DocumentFile storageRoot = DocumentFile.fromTreeUri(context, workingUri);
		if (storageRoot == null || !storageRoot.exists()) {
			Log.e(DS_SAF, "Failed to get tree from permitted URI");
			return;
		}

		String workingDirName = getNameFromUri(workingUri);
		// getNameFromUri takes the last segment of the URI; when it equals the tree root's own
		// name, the grant already points at the wanted folder.
		if (workingDirName.equals(storageRoot.getName())) {
			workingDir = storageRoot;
		}
		else {
			if (DebugMode.debugMode) {
				Log.i(DS_SAF, "Permitted URI is not tree URI, find from storage root");
			}

			// Otherwise the folder is walked down from the root by name, using the text after the
			// last encoded colon split on encoded slashes; for a URI ending "primary%3AA%2FB" the
			// steps are "A" then "B".
			String uriPath = workingUri.toString();
			int dirSepIndex = uriPath.lastIndexOf("%3A");
			// Rejects a URI without any encoded colon (-1) or with one at the very start.
			if (dirSepIndex < 1) {
				Log.e(DS_SAF, "Invalid URI: " + uriPath);
				return;
			}

			int dirIndex = dirSepIndex + "%3A".length();
			// An encoded colon at the end leaves no folder path to walk.
			if (dirIndex >= uriPath.length()) {
				Log.e(DS_SAF, "Invalid URI: " + uriPath);
				return;
			}

			String dirPath = uriPath.substring(dirIndex);
			String[] pathS = dirPath.split("%2F");

			DocumentFile[] folders = storageRoot.listFiles();
			DocumentFile dir = null;
			for(String path : pathS)
			{
				try
				{
					// Each segment is URL-decoded so names such as "My%20Files" compare equal to
					// "My Files".
					path = URLDecoder.decode(path, "UTF-8");
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				boolean fFound = false;
				for (DocumentFile folder : folders) {
					if (path.equals(folder.getName())) {
						dir = folder;
						fFound = true;
						break;
					}
				}

				if (!fFound) {
					Log.e(DS_SAF, "Path not found");
					// A missing step stops the walk; dir keeps the deepest folder found so far.
					break;
				}

				// dir is non-null here because a match was just found.
				folders = dir.listFiles();
			}

			// the deepest folder found is used if its name matches
			if (dir != null) {
				// The walk result is accepted only if its name matches the target's, so a walk
				// that stopped early is rejected unless the names happen to match.
				if (getNameFromUri(dir.getUri()).equals(workingDirName)) {
					workingDir = dir;
				}
			}

			if (workingDir == null) {
				Log.w(DS_SAF, "Failed to found working directory");
			}
		}
	}

	/**
	 * Request user to open URI permitted, storage folder for saving
	 */
	@RequiresApi(api = Build.VERSION_CODES.Q)
	public void requestStorageAccess(Activity activity) {
		// Opens the system folder picker on the primary volume; the chosen tree arrives in
		// onActivityResult under RC_SAF_PERMISSION.
		StorageManager sm = (StorageManager)activity.getSystemService(Context.STORAGE_SERVICE);
		if (sm == null) return;
		StorageVolume pv = sm.getPrimaryStorageVolume();
		activity.startActivityForResult(pv.createOpenDocumentTreeIntent(), RC_SAF_PERMISSION);
	}

	/**
	 * Call when activity result to store permitted URI
	 */
	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	public boolean onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
		// Below Q the working folder is a plain path, so there is no grant to store and the result
		// counts as handled.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true; // internal access no need URI
		if (requestCode != RC_SAF_PERMISSION) return false;
		if (data == null) return false;
		Uri treeUri = data.getData();
		if (treeUri == null) return false;
		ContentResolver resolver = context.getContentResolver();
		if (resolver != null) {
			// Persisting the read and write grant keeps the stored URI usable after the app
			// restarts.
			resolver.takePersistableUriPermission(treeUri,
					Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
		// if primary root picked then create or get app directory
		Uri rootTree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary");
		String strTreeUri = rootTree.toString();
		// The encoded colon is removed from both strings, so a pick of the primary storage root
		// matches whether or not its URI carries that colon.
		strTreeUri = strTreeUri.replace("%3A", "");
		String strTreeUri2 = treeUri.toString();
		strTreeUri2 = strTreeUri2.replace("%3A", "");
		if (strTreeUri.equals(strTreeUri2)) {
			String folderName = context.getString(R.string.folder_name);
			DocumentFile primRoot = DocumentFile.fromTreeUri(context, treeUri);
			if (primRoot == null || !primRoot.exists()) return false;
			DocumentFile appDir = null;
			DocumentFile[] subDirs = primRoot.listFiles();
			// Looks for an existing app folder among the root's children; with no break, the last
			// match wins.
			for(DocumentFile dir : subDirs) {
				String dirName = dir.getName();
				if (folderName.equals(dirName)) {
					appDir = dir;
				}
			}
			
			if (appDir == null) {
				appDir = primRoot.createDirectory(folderName);
				if (appDir == null || !appDir.exists()) return false;
			}
			
			// appDir replaced to treeUri
			treeUri = appDir.getUri();
		}

		// The URI is set and persisted before resolving, because resolveWorkingDir and
		// locateStandardFolders read workingUri.
		workingUri = treeUri;
		SettingsStore.getPreferences(context)
				     .edit()
					 .putString("workingDirectory", treeUri.toString())
			         .apply();

		// create or get working directory
		resolveWorkingDir(context);

		locateStandardFolders(context);

		return true;
	}

	/**
	 * Request user to open URI permitted, storage folder for saving
	 */
	@RequiresApi(api = Build.VERSION_CODES.Q)
	public void requestStorageAccessFragment(BaseSceneFragment fragment) {
		// Same as requestStorageAccess, but the result goes to the fragment, which must hand it to
		// onActivityResult here so the URI is stored.
		Context context = fragment.getContext();
		if (context == null) return;

		StorageManager sm = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
		if (sm == null) return;
		StorageVolume pv = sm.getPrimaryStorageVolume();
		fragment.startActivityForResult(pv.createOpenDocumentTreeIntent(), RC_SAF_PERMISSION);
	}

	/**
	 * convert path to document
	 * absolute path: /speedometer/exam/1111/attachment/axxxx.png (delimiter:/)
	 * if creatable is true, return document to last directory reference
	 * @param path path of working directory based
	 * @param creatable if true, resolve the parent directory of the last element
	 * @return document, or null if not found
	 */
	public DocumentFile resolveDocument(String path, boolean creatable) {
		if (workingDir == null) {
			return null;
		}
		
		if (path.startsWith("file://")) {
			String realPath = path.substring("file://".length());
			File file = new File(realPath);
			return DocumentFile.fromFile(file);
		}
		
		// remove first char with '/'
		if (path.startsWith(File.separator)) {
			path = path.substring(1);
		}
		if (path.endsWith(File.separator)) {
			path = path.substring(0, path.length() - 1);
		}
		
		String[] pathElements = path.split(File.separator);
		
		DocumentFile[] folders = workingDir.listFiles();
		
		int maxIndex = pathElements.length;
		// With creatable set, the walk stops one element short and returns the parent; for
		// "/exam/1111/a.png" it returns the "1111" folder, and for a single element it returns
		// workingDir itself.
		if (creatable) {
			if (maxIndex == 1) {
				return workingDir;
			}
			--maxIndex;
		}
		
		boolean fFound;
		DocumentFile dir = null;
		for (int i = 0; i < maxIndex; ++i) {
			fFound = false;
			String element = pathElements[i];
			for(DocumentFile folder : folders) {
				if (element.equals(folder.getName())) {
					// The last element may be a file or a folder; earlier elements must be
					// directories, so a file bearing the same name is passed over.
					if (i == maxIndex - 1) {
						fFound = true;
						dir = folder;
						break; // last element, file or folder
					}
					else if (folder.isDirectory()) {
						folders = folder.listFiles();
						fFound = true;
						dir = folder;
						break;
					}
				}
			}
			
			if (!fFound) {
				return null; // not found
			}
		}
		
		return dir;
	}

	/**
	 * create missing directories of a path below the working directory
	 * absolute path: /speedometer/exam/1111/attachment/axxxx.png (delimiter:/)
	 * @param path path of document based
	 * @param hasFileName last element of path is a file name, not a directory
	 */
	public void createDirectories(String path, boolean hasFileName) {
		if (workingDir == null) {
			return;
		}

		// remove first char with '/'
		if (path.startsWith(File.separator)) {
			path = path.substring(1);
		}
		if (path.endsWith(File.separator)) {
			path = path.substring(0, path.length() - 1);
		}

		String[] pathElements = path.split(File.separator);

		DocumentFile[] folders = workingDir.listFiles();
		// dir starts at workingDir so the first missing element is created directly in it.
		DocumentFile dir = workingDir;
		int maxIndex = pathElements.length;
		// With a file name at the end, that element is not made into a directory.
		if (hasFileName) {
			--maxIndex;
		}

		boolean fFound;
		for (int i = 0; i < maxIndex; ++i) {
			fFound = false;
			String element = pathElements[i];
			for(DocumentFile folder : folders) {
				if (element.equals(folder.getName())) {
					// A file with the element's name does not count as found; a directory of that
					// name is created beside it.
					if (folder.isDirectory()) {
						// keep looking until at the end of string
						if (i != maxIndex - 1) folders = folder.listFiles();
						dir = folder;
						fFound = true;
						break;
					}
				}
			}
			
			if (!fFound) {
				// On success the new folder becomes the parent, and its listing is read so the
				// next element is searched inside it.
				DocumentFile created = dir.createDirectory(element);
				if (created != null) {
					dir = created;
				}
				folders = dir.listFiles();
			}
		}
	}

	/**
	 * @param path path of document based
	 * @return document, or null if not found
	 */
	public DocumentFile findDocument(String path) {
		return resolveDocument(path, false);
	}

	/**
	 * create missing directories and the file of the path (or take the existing one), then open it for writing
	 * absolute path: /speedometer/exam/1111/attachment/axxxx.png (delimiter:/)
	 * @param path path of document based
	 * @return output stream, or null
	 */
	public OutputStream openOutputStreamForPath(Context context, String path) throws FileNotFoundException {
		if (workingDir == null) {
			return null;
		}
		// Directories are made first so that resolveDocument(path, true) below can find the parent
		// folder.
		createDirectories(path, true);
		// An existing file is written over, so the name stays the one that readers look up.
		DocumentFile doc = findDocument(path);
		if (doc == null) {
			doc = resolveDocument(path, true);
			if (doc == null) return null;
			// Creates the file under the last element's name; when createFile returns null,
			// openOutputStream also returns null.
			doc = doc.createFile("application/octet-stream", BitmapLoader.getFileName(path));
		}
		return openOutputStream(context, doc);
	}

	public static OutputStream openOutputStream(Context context, DocumentFile doc) throws FileNotFoundException {
		if (doc == null) return null;
		
		ContentResolver resolver = context.getContentResolver();
		if (resolver == null) return null;
		
		// Mode "w" opens the document for writing from the start.
		return resolver.openOutputStream(doc.getUri(), "w");
	}

	public static InputStream openInputStream(Context context, DocumentFile doc) throws FileNotFoundException {
		// A document that no longer exists gives null instead of an exception from the resolver.
		if (doc == null || !doc.exists()) return null;
		
		ContentResolver resolver = context.getContentResolver();
		if (resolver == null) return null;
		
		return resolver.openInputStream(doc.getUri());
	}
	
	public InputStream openInputStreamForPath(Context context, String path) throws FileNotFoundException {
		return openInputStream(context, findDocument(path));
	}
	
	/**
	 * Returns the file's lines decoded as UTF-8, without line terminators; returns null when the
	 * file is missing or reading fails.
	 */
	public List<String> readLines(Context context, String path) {
		try (InputStream stream = openInputStreamForPath(context, path)) {
			if (stream == null) return null;
			InputStreamReader isr = new InputStreamReader(stream, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			List<String> lines = new ArrayList<>();
			String line;
			while (true) {
				line = br.readLine();
				if (line == null) break;
				lines.add(line);
			}
			br.close();
			stream.close();
			return lines;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public String readText(Context context, DocumentFile doc) {
		try (InputStream stream = openInputStream(context, doc)) {
			if (stream == null) return null;
			InputStreamReader isr = new InputStreamReader(stream, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder();
			String line;
			while (true) {
				line = br.readLine();
				if (line == null) break;
				// Lines are joined with "\n" and no trailing break is kept, so "a\r\nb\n" reads
				// back as "a\nb".
				if (sb.length() > 0) sb.append("\n");
				sb.append(line);
			}
			br.close();
			stream.close();
			return sb.toString();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public boolean writeText(Context context, String text, String path) {
		try (OutputStream stream = openOutputStreamForPath(context, path)) {
			if (stream == null) return false;
			// getBytes uses the platform default charset, which is UTF-8 on Android, matching what
			// the read methods decode.
			stream.write(text.getBytes());
			stream.flush();
			stream.close();
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean saveBitmap(Context context, Bitmap bitmap, String path) {
		String fileExt = BitmapLoader.getFileExtension(path);
		try (OutputStream stream = openOutputStreamForPath(context, path)) {
			if (stream == null) return false;
			// The extension is compared case-insensitively; "jpg" or "jpeg" gives JPEG at quality
			// 80, any other extension gives PNG, for which the quality value has no effect.
			if ("jpg".equals(fileExt.toLowerCase()) || "jpeg".equals(fileExt.toLowerCase())) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
			}
			else {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			}
			stream.flush();
			stream.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public Bitmap decodeSampledBitmap(Context context, DocumentFile file, int width, int height, int degree)
	{
		if (file == null) return null;
		
		ContentResolver resolver = context.getContentResolver();
		if (resolver == null) return null;
		
		// The bounds pass reads its own stream, so the decode below opens the document a second
		// time.
		BitmapFactory.Options opts = readBitmapOptions(context, file);
		if (opts == null) return null;
		
		try (InputStream stream = resolver.openInputStream(file.getUri())) {
			if (stream == null) return null;
			
			Bitmap bitmap = BitmapLoader.loadStream(stream, opts, width, height, degree);
			
			stream.close();
			
			return bitmap;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}

	public Bitmap decodeSampledBitmapForPath(Context context, String path, int width, int height, int degree)
	{
		DocumentFile file = findDocument(path);
		return decodeSampledBitmap(context, file, width, height, degree);
	}
	
	public BitmapFactory.Options readBitmapOptions(Context context, DocumentFile file)
	{
		if (file == null) return null;
		
		ContentResolver resolver = context.getContentResolver();
		if (resolver == null) return null;
		
		try (InputStream stream = resolver.openInputStream(file.getUri()))
		{
			if (stream == null) return null;
			
			BitmapFactory.Options opts = BitmapLoader.getStreamBounds(stream);
			
			stream.close();
			
			return opts;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}

	public BitmapFactory.Options readBitmapOptionsForPath(Context context, String path)
	{
		DocumentFile file = findDocument(path);
		return readBitmapOptions(context, file);
	}
	
	public static String getDocumentName(Context context, String path)
	{
		Uri uri = Uri.parse(path);
		return getDocumentNameFromUri(context, uri);
	}

	/**
	 * @param path plain path or file URI
	 * @return existing file, or null
	 */
	public static File getExistingFile(String path)
	{
		if (path.startsWith("file:")) {
			path = path.replace("file://", "").replace("file:", "");
			try
			{
				path = URLDecoder.decode(path, "UTF-8");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		File file = new File(path);
		if (file.exists()) return file;
		return null;
	}
	
	public static String getDocumentNameFromUri(Context context, Uri uri)
	{
		DocumentFile doc = findDocumentFromUri(context, uri);
		if (doc == null) return null;
		
		return doc.getName();
	}
	
	public static DocumentFile findDocumentFromUri(Context context, Uri path)
	{
		DocumentFile file = null;
		
		try
		{
			// Checked in order: document URIs, external storage tree URIs (falling back to
			// single-document access), file URIs, then any other content URI through a query for
			// its data column.
			if (DocumentFile.isDocumentUri(context, path))
			{
				file = DocumentFile.fromSingleUri(context, path);
			}
			else if (path.toString().contains("com.android.externalstorage.documents"))
			{
				file = DocumentFile.fromTreeUri(context, path);
				if (file == null || !file.exists()) {
					file = DocumentFile.fromSingleUri(context, path);
				}
			}
			else if ("file".equals(path.getScheme()))
			{
				String realPath = path.getPath();
				if (realPath == null) return null;
				file = DocumentFile.fromFile(new File(realPath));
			}
			else
			{
				// MediaStore (and general)
				String[] proj = { MediaStore.Images.Media.DATA };
				
				Cursor cursor = context.getContentResolver().query(path, proj, null, null, null);
				// Only the first row's path is used.
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					String realPath = cursor.getString(0);
					
					if (realPath != null) {
						file = DocumentFile.fromFile(new File(realPath));
					}
				}
				if (cursor != null) cursor.close();
			}
		}
		catch (Exception e)
		{
			// Any failure during the lookup ends with a null result.
			e.printStackTrace();
		}
		
		return file;
	}
	
	public boolean copyFileToDocument(Context context, File srcFile, String destPath)
	{
		// The source opens before the destination; if the destination cannot be opened the method
		// returns false without writing.
		try (InputStream srcStream = new FileInputStream(srcFile);
			 OutputStream dstStream = openOutputStreamForPath(context, destPath))
		{
			if (dstStream == null) return false;
			
			byte[] buffer = new byte[BUFFER_SIZE];
			int read = 0;
			// read returns -1 at end of stream, which ends the loop.
			while ((read = srcStream.read(buffer)) > 0)
			{
				dstStream.write(buffer, 0, read);
			}
			
			dstStream.flush();
			dstStream.close();
			srcStream.close();
			
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean copyDocumentToFile(Context context, DocumentFile srcDocument, String destPath)
	{
		ContentResolver resolver = context.getContentResolver();
		if (resolver == null) return false;
		
		// A null srcDocument throws in the resource header and is caught, giving false.
		try (InputStream srcStream = resolver.openInputStream(srcDocument.getUri()))
		{
			if (srcStream == null) return false;
			
			// FileOutputStream truncates an existing file at destPath before the copy.
			try (OutputStream dstStream = new FileOutputStream(destPath))
			{
				byte[] buffer = new byte[BUFFER_SIZE];
				int read = 0;
				while ((read = srcStream.read(buffer)) > 0)
				{
					dstStream.write(buffer, 0, read);
				}
				
				dstStream.flush();
				dstStream.close();
				srcStream.close();
				
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}

	public static boolean deleteDocument(DocumentFile doc)
	{
		if (doc == null) return false;
		return doc.delete();
	}

	public boolean deleteDocumentForPath(String path)
	{
		return deleteDocument(findDocument(path));
	}
	
	/**
	 * Download list
	 */
	public DocumentFile[] listDownloads()
	{
		if (downloadsDir == null)
		{
			return null;
		}
		return downloadsDir.listFiles();
	}
	
	/**
	 * KakaoDownload list
	 */
	public DocumentFile[] listKakaoDownloads()
	{
		if (kakaoDownloadDir == null)
		{
			return null;
		}
        return kakaoDownloadDir.listFiles();
	}
	
	/**
	 * MR_PATROL list
	 */
	public DocumentFile[] listMrPatrolFiles()
	{
		if (mrPatrolDir == null)
		{
			return null;
		}
		
		return mrPatrolDir.listFiles();
	}
	
	/**
	 * working list
	 */
	public DocumentFile[] listWorkingDir()
	{
		if (workingDir == null) return null;
		return workingDir.listFiles();
	}

	/**
	 * @return true if the working directory exists and is writable
	 */
	public boolean isWorkingDirWritable()
	{
		return workingDir != null && workingDir.exists() && workingDir.canWrite();
	}
	
	/**
	 * Splits on "/", "%2F" and "%3A" and URL-decodes the last piece;
	 * ".../tree/primary%3ADocuments%2FApp" gives "App". Trailing empty pieces are dropped by
	 * split, so ".../tree/primary%3A" gives "primary". A null URI gives "".
	 */
	private String getNameFromUri(Uri uri) {
		if (uri == null) return "";

		String uriString = uri.toString();
		String[] strings = uriString.split("/|%2F|%3A");
		String eName = strings[strings.length - 1];

		try
		{
			eName = URLDecoder.decode(eName, "UTF-8");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return eName;
	}

	private void locateStandardFolders(Context context) {
		// Runs only after resolveWorkingDir has produced a working directory.
		if (workingDir == null || workingUri == null) return;

		String mrPatrol = context.getString(R.string.folder_mrpatrol);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			File root = Environment.getExternalStorageDirectory();
			File downloadDir = new File(root.getAbsolutePath() + File.separator + Environment.DIRECTORY_DOWNLOADS);
			if (downloadDir.exists()) {
				downloadsDir = DocumentFile.fromFile(downloadDir);
			}

			File kakaoDir = new File(root.getAbsolutePath() + File.separator + "KakaoTalkDownload");
			if (kakaoDir.exists()) {
				kakaoDownloadDir = DocumentFile.fromFile(kakaoDir);
			}

			// The local variable shadows the field, so the field is assigned through this.
			File mrPatrolDir = new File(root.getAbsolutePath() + File.separator + mrPatrol);
			if (mrPatrolDir.exists()) {
				this.mrPatrolDir = DocumentFile.fromFile(mrPatrolDir);
			}
		}
		else {
			// root
			Uri rootTree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary");
			// The root tree URI gets a trailing encoded colon before it is opened; without read
			// access to it, none of the three folders is found.
			rootTree = Uri.parse(rootTree.toString() + "%3A");
			DocumentFile root = DocumentFile.fromTreeUri(context, rootTree);
			if (root == null || !root.exists() || !root.canRead()) return;

			// Only direct children of the root are checked; with duplicate names the last one
			// listed wins.
			for (DocumentFile dir : root.listFiles()) {
				if (Environment.DIRECTORY_DOWNLOADS.equals(dir.getName())) {
					downloadsDir = dir;
				}

				if ("KakaoTalkDownload".equals(dir.getName())) {
					kakaoDownloadDir = dir;
				}

				if (mrPatrol.equals(dir.getName())) {
					mrPatrolDir = dir;
				}
			}
		}
	}
}
