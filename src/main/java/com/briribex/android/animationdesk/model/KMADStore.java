package com.briribex.android.animationdesk.model;

import android.content.res.AssetManager;
import android.util.Log;
import android.util.Pair;
import android.util.Xml;

import com.crashlytics.android.Crashlytics;
import com.briribex.android.animationdesk.cloud.ProjectIDCreate;
import com.briribex.android.animationdesk.cloud.ReadOrWriteXML;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Singleton store that keeps all the animation desk projects.
 * Projects are loaded from their "animationdesk.xml" files and saved back to them.
 * You have to call "acquireAllADsFromFile" before use it.
 */
public class KMADStore {

	private static final String TAG = KMADStore.class.getSimpleName();

	/**
	 * Negative values report a rejected or unsaved name; modifyNoteTitle passes validProjectName's
	 * negative codes straight through, so these must stay distinct from FILE_NAME_SAVED and
	 * FILE_NAME_VALID.
	 */
	public static final int FILE_NAME_NOT_SAVED = -1;
	public static final int FILE_NAME_SAVED = 0;
	public static final int FILE_NAME_VALID = 1;
	public static final int FILE_NAME_DOUBLE = -2;
	public static final int FILE_NAME_TO_LONG = -3;
	public static final int FILE_NAME_EMPTY = -4;
	public static final int FILE_NAME_CONTAINS_WRONG_CHARS = -5;

	/**
	 * Created when the class loads. allADs is assigned once in the constructor and never set to
	 * null in this class.
	 */
	private static KMADStore instance = new KMADStore();

	private ArrayList<KMAD> allADs;

	private KMAD currentAD;

	public KMAD getCurrentAD() {
		return currentAD;
	}

	public void setCurrentAD(KMAD currentAD) {
		this.currentAD = currentAD;
	}

	/**
	 * return KMADStore instance.
	 */
	public static KMADStore getKMADStore() {
		return instance;
	}

	private KMADStore() {
		super();
		allADs = new ArrayList<KMAD>();
	}

	/**
	 * Recursively copy file or directories from asset to /sdcard.
	 * @param path  the asset path to be copy.
	 * @param filename  the asset filename to be copy.
	 * @param desPath  the destination path.
	 * @param am  the asset manager.
	 */
	private void copyFileOrDir(String path, String filename, String desPath, AssetManager am) {

		// Walks an asset folder. A name whose listing is empty is copied as a file, and any other
		// name is descended into. Everything lands flat in desPath.
		try {
			String assets[];
			if (path.length() < 1)
				assets = am.list(filename);
			else
				assets = am.list(path + "/" + filename);

			if (assets.length == 0)
				copyFile(path, filename, desPath, am);
			else
				for (String asset : assets)
					copyFileOrDir(path.length() < 1 ? filename : path + "/" + filename, asset, desPath, am);
		}
		catch (IOException e) {
			// Failures are logged and not thrown, so the caller may get a partly copied folder.
			Crashlytics.getInstance().core.log("catch exception from KMADStore.copyFileOrDir");
			Crashlytics.getInstance().core.setString("copyFileOrDir: path", path);
			Crashlytics.getInstance().core.setString("copyFileOrDir: filename", filename);
			Crashlytics.getInstance().core.setString("copyFileOrDir: desPath", desPath);
			Crashlytics.getInstance().core.logException(e);
		}
	}

	/**
	 * Copy one file from asset to /sdcard.
	 * @param path  the asset path to be copy.
	 * @param filename  the asset filename to be copy.
	 * @param desPath  the destination path.
	 * @param am  the asset manager.
	 */
	private void copyFile(String path, String filename, String desPath, AssetManager am) {
		// Copies one asset into desPath under the same name, replacing any file already there.
		// Errors are only logged.
		InputStream in = null;
		OutputStream out = null;
		File desFile = new File(desPath);
		desFile.mkdirs();

		try {
			in = am.open(path + "/" + filename);

			// The output file keeps the asset's file name.
			String newFileName = desPath + "/" + filename;
			out = new FileOutputStream(newFileName);
			// Transfer bytes from the input file to the output file.
			byte[] buffer = new byte[1024];

			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
		}
		catch (Exception e) {
			Crashlytics.getInstance().core.log("catch exception from KMADStore.copyFile");
			Crashlytics.getInstance().core.setString("copyFile: path", path);
			Crashlytics.getInstance().core.setString("copyFile: filename", filename);
			Crashlytics.getInstance().core.setString("copyFile: desPath", desPath);
			Crashlytics.getInstance().core.logException(e);
		}
		finally {
			// Close errors are ignored so that a failed close never hides the copy's own outcome.
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			}
			catch (IOException e) {}
		}
	}

	/**
	 * acquire all animation desk from file.
	 * @return true if at least one animation desk is in the store.
	 */
	public boolean acquireAllADsFromFile() {
		// Scans ADFolder and appends one KMAD per readable project folder. The list is not cleared
		// first. The return value counts entries already in the store.
		if (!FileUtils.isFileExist(FileUtils.ADFolder)) {
			FileUtils.createDir(FileUtils.ADFolder);
		}
		// A .nomedia file keeps the media scanner from listing the frames in the gallery.
		File file = new File(FileUtils.AnimationFodler + "/" + ".nomedia");
		if (!file.exists()) {
			try {
				file.createNewFile();
			}
			catch (IOException e) {
				Log.e(TAG, "create .nomedia fail",e);
			}
		}

		File root = new File(FileUtils.ADFolder);
		File[] files = root.listFiles();
		if (null == files || files.length < 1)
			return false;

		for (File f : files) {
			if (f.isDirectory()) {
				// Empty folders are removed from disk, not loaded.
				if (f.list().length == 0) {// directory is empty
					FileUtils.delDir(f.getAbsolutePath());
				}
				else {
					File underSync = new File(f, ".undersync");
					// avoid open under syncing ones
					if (!underSync.exists()) {
						Element ele = null;

						Log.d(TAG, f.getPath() + "/animationdesk.xml");
						try {
							ele = elementFromPath(f.getPath() + "/animationdesk.xml");
						}
						catch (ParserConfigurationException e) {
							Log.e(TAG, "DocumentBuilder cannot be created with the requested configuration.", e);
							logCrashlyticsException("catch exception from KMADStore.elementFromPath", new Pair<String, String>("ad name: from uniqueTitle:", f.getName()), e);
						}
						catch (SAXException e) {
							Log.e(TAG, "Document can't be parsed.", e);
							logCrashlyticsException("catch exception from KMADStore.elementFromPath", new Pair<String, String>("ad name: from uniqueTitle:", f.getName()), e);
						}
						catch (IOException e) {
							Log.e(TAG, "Problems while reading the file for parsing.", e);
							logCrashlyticsException("catch exception from KMADStore.elementFromPath", new Pair<String, String>("ad name: from uniqueTitle:", f.getName()), e);
						}
						// A folder whose animationdesk.xml fails to parse is logged and skipped,
						// so one broken project does not stop the others.
						if (ele != null) {
							KMAD kmad = new KMAD(ele);
							kmad.setAdPath(f.getPath());
							allADs.add(kmad);
						}
					}
				}
			}
		}

		if (allADs.size() < 1) {
			return false;
		}
		return true;
	}

	/**
	 * create a new KMAD object with template.
	 * @param title  the title need to create.
	 * @param am  the asset manager for accept asset data.
	 * @return newly created KMAD object.
	 */
	public KMAD createADWithTemplate(String title, AssetManager am) {
		// Returns null for a missing title or asset manager, an existing folder, or a template
		// that does not parse.
		if (title == null || title.equals("") || am == null)
			return null;

		KMAD kmad = null;
		String adPath = FileUtils.ADFolder + "/" + title;
		File dir = new File(adPath);
		if (!dir.exists()) {
			// Copies the bundled "test" asset folder as the new project's contents.
			copyFileOrDir("", "test", adPath, am);
			Element ele = null;

			try {
				ele = elementFromPath(adPath + "/animationdesk.xml");
			}
			catch (ParserConfigurationException e) {
				Log.e(TAG, "DocumentBuilder cannot be created with the requested configuration.", e);
				logCrashlyticsException("catch exception from KMADStore.elementFromPath", new Pair<String, String>("ad name: from uniqueTitle:", title), e);
			}
			catch (SAXException e) {
				Log.e(TAG, "Document can't be parsed.", e);
				logCrashlyticsException("catch exception from KMADStore.elementFromPath", new Pair<String, String>("ad name: from uniqueTitle:", title), e);
			}
			catch (IOException e) {
				Log.e(TAG, "Problems while reading the file for parsing.", e);
				logCrashlyticsException("catch exception from KMADStore.elementFromPath", new Pair<String, String>("ad name: from uniqueTitle:", title), e);
			}
			if (ele != null) {
				kmad = new KMAD(ele);
				kmad.setAdPath(adPath);
				// Dates and project id are set in memory only. They reach disk on the next saveAD.
				kmad.setCreateDate(new Date());
				kmad.setProjectId(new ProjectIDCreate().getProjectID());
				allADs.add(kmad);
			}
		}
		return kmad;
	};

	/**
	 * save a kmad object to file.
	 * @param adObject  the kmad object want to be saved.
	 * @return success flag, if save success will return true.
	 */
	public boolean saveAD(KMAD adObject) {
		// The update date is stamped before serializing so the written file carries it.
		if (adObject == null)
			return false;

		adObject.setUpdateDate(new Date());
		XmlSerializer serializer = Xml.newSerializer();
		try {
			// The whole document is built in memory before the file is touched, so a serialization
			// error leaves the old file as it was.
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", null);
			adObject.adToXML(serializer);
			serializer.endDocument();
			FileUtils.overwriteStringToFile(writer.toString(), new File(adObject.getAdPath() + "/animationdesk.xml"));
		}
		catch (IOException e) {
			Log.e(TAG, "Not able to serialize to XML.", e);
			return false;
		}
		markModified(new File(adObject.getAdPath(), "modify.xml"));
		return true;
	}

	/**
	 * A project that has been in the cloud (it has a modify.xml) is marked as changed since then,
	 * at the version it had, so that the grid offers the change for upload.
	 */
	private void markModified(File modify) {
		if (!modify.exists()) {
			return;
		}
		ReadOrWriteXML xml = new ReadOrWriteXML();
		try (InputStream in = new FileInputStream(modify)) {
			List<String> values = xml.readModifyXML(in);
			StringWriter writer = new StringWriter();
			xml.writeModifyXML(new String[] {"true", values.get(1)}, writer);
			FileUtils.overwriteStringToFile(writer.toString(), modify);
		}
		catch (Exception e) {
			Log.e(TAG, "modify.xml not marked", e);
		}
	}

	/**
	 * parse xml data from file and return its root element
	 * @param path  the path of the xml file
	 * @return the document element of the parsed file
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	private Element elementFromPath(String path) throws ParserConfigurationException, SAXException, IOException {
		// Entity references stay as nodes in the tree and are not replaced by their text.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		InputStream inputstream = null;
		try {
			inputstream = new FileInputStream(path);
			Document doc = db.parse(inputstream);
			return doc.getDocumentElement();
		}
		finally {
			// A close failure is only logged, so a parsed element is still returned.
			try {
				if (inputstream != null) {
					inputstream.close();
				}
			}
			catch (IOException e) {
				Log.w(TAG, "Failed to close FileInputStream", e);
			}
		}
	}

	/**
	 * Open one animation desk.
	 * @param adObject  the animation desk object you want to get.
	 */
	public void openAD(KMAD adObject) {
		currentAD = adObject;
	}

	/**
	 * Find out the next animation desk after some object be removed.
	 * @param adObject  the animation desk object you want to find out after it.
	 * @return the next animation desk object
	 */
	private KMAD findNextAD(KMAD adObject) {
		// Picks a neighbour of adObject while it is still in the list. For three entries, removing
		// index 2 gives index 1, and removing index 0 gives index 1. With one entry the result is
		// null.
		KMAD nextAd = null;
		int index = allADs.indexOf(adObject);
		if (allADs.size() > 1) {
			if (index >= allADs.size() - 1)
				nextAd = allADs.get(index - 1);
			else
				nextAd = allADs.get(index + 1);
		}
		return nextAd;
	}

	/**
	 * Delete one animation desk.
	 * @param adObject  the animation desk object you want to delete.
	 */
	public void deleteAD(KMAD adObject) {
		// Deletes the folder and clears undo history. When the current project is deleted, the
		// next one opens. The neighbour is found before removal because findNextAD needs the
		// entry's index.
		if (adObject != null) {
			FileUtils.delDir(adObject.getAdPath());
			RedoUndoManager.getInstance().clearHistory();
			if (adObject.equals(currentAD)) {
				KMAD nextAd = findNextAD(adObject);
				openAD(nextAd);
			}
			allADs.remove(adObject);
		}
		return;
	}

	/**
	 * add an object to store data area.
	 * @param adPath  the path of a exist project
	 * @return newly created KMAD object from file
	 */
	public KMAD addAD(String adPath) {
		// On any parse error nothing is added and null is returned.
		if (adPath == null || adPath.equals("")) {
			return null;
		}

		KMAD kmad = null;
		try {
			Element ele = elementFromPath(adPath + "/animationdesk.xml");
			kmad = new KMAD(ele);
			kmad.setAdPath(adPath);
			allADs.add(kmad);
		}
		catch (ParserConfigurationException e) {
			Log.e(TAG, "Not able to create a DocumentBuilder which satisfies the configuration requested", e);
		}
		catch (SAXException e) {
			Log.e(TAG,
				"A parse error occurred during parsing of file "
						+ adPath + "/animationdesk.xml",
				e);
		}
		catch (IOException e) {
			Log.e(TAG,
				"A IO error occurred during parsing of file "
						+ adPath + "/animationdesk.xml",
				e);
			e.printStackTrace();
		}
		return kmad;
	}

	/**
	 * copy one animation desk to another.
	 * @param adObject  the animation desk object you want to copy.
	 * @return the copied object.
	 */
	public KMAD copyAD(KMAD adObject) {
		if (adObject == null) {
			return null;
		}

		// The copy goes to the first free "<name><n>" folder, starting at 1. For project "Walk"
		// with "Walk1" present, that is "Walk2". The copy gets a new project id, which is saved at
		// once.
		String adPath = adObject.getAdPath();

		String projectName = adObject.getProjectName();
		String desTemplate = FileUtils.ADFolder + "/" + projectName;
		int i = 1;
		File desFile;
		while (true) {
			desFile = new File(desTemplate + i);
			if (!desFile.exists())
				break;
			i++;
		}

		try {
			if (desFile.mkdirs()) {
				FileUtils.copyDirectoryTo(new File(adPath), desFile);
				KMAD kmad = addAD(desFile.getPath());
				if (kmad == null) {
					FileUtils.delDir(desFile.getPath());
					return null;
				}
				kmad.setProjectId(new ProjectIDCreate().getProjectID());
				saveAD(kmad);
				return kmad;
			}
		}
		catch (IOException e) {
			Log.e(TAG, "An IO exception was thrown during copying the file.", e);
		}
		return null;
	}

	/**
	 * create new title with an auto generate unique name, the name will increase like 'Project1', 'Project2', 'Project3'...
	 * the title name base is 'Project'
	 * @return newly title name.
	 */
	public String uniqueTitle() {
		// The bare "Project" name is used only while that folder is absent. After that, numbering
		// starts at 1. With "Project" and "Project1" present, the result is "Project2".
		String baseTitle = "Project";
		String desTemplate = FileUtils.ADFolder + "/" + baseTitle;
		if (new File(desTemplate).exists()) {
			int i = 1;
			while (true) {
				File desFile = new File(desTemplate + i);
				if (!desFile.exists())
					break;
				i++;
			}
			baseTitle += i;
		}
		return baseTitle;
	}

	/**
	 * find the KMAD object with title, the title is the same as folder title.
	 * @param title  find the object with this title.
	 * @return the KMAD object is match.
	 */
	public KMAD findADByTitle(String title) {
		for (KMAD ad : allADs) {
			if (ad.getProjectName().equals(title))
				return ad;
		}
		return null;
	}

	/**
	 * find the KMAD object with Movie.ProjectID .
	 * @param projectID  finding properties.
	 * @return the KMAD object is match.
	 */
	public KMAD findAdByProjectId(String projectID) {
		for (KMAD ad : allADs) {
			if (ad.getProjectId().equals(projectID))
				return ad;
		}
		return null;
	}

	/**
	 * check the project name is valid or not.
	 * @param fileName  the input file name.
	 * @return FILE_NAME_EMPTY or FILE_NAME_CONTAINS_WRONG_CHARS or FILE_NAME_TO_LONG or FILE_NAME_DOUBLE or FILE_NAME_VALID
	 */
	public int validProjectName(String fileName) {
		// Checks run in order: empty, characters, length, existing folder. The first failure is
		// returned.
		if (fileName == null || fileName.length() == 0)
			return FILE_NAME_EMPTY;

		if (!FileUtils.isFileNameValid(fileName)) {
			return FILE_NAME_CONTAINS_WRONG_CHARS;
		}
		else if (fileName.getBytes().length > 200)
			return FILE_NAME_TO_LONG;

		/** check double file path. */
		String desTemplate = FileUtils.ADFolder + "/" + fileName;
		File desFile = new File(desTemplate);
		if (desFile.exists())
			return FILE_NAME_DOUBLE;

		return FILE_NAME_VALID;
	}

	/**
	 * modify a kmad object's note title.
	 * @param projectName  new name of the project
	 * @param kmad  the note will be change his title, must be a valid note
	 * @return FILE_NAME_SAVED or FILE_NAME_NOT_SAVED, or the invalid status of the name
	 */
	public int modifyNoteTitle(String projectName, KMAD kmad) {
		// Moves the project folder to the new name and updates only the stored path.
		if (projectName == null || projectName.length() == 0 || kmad == null)
			return FILE_NAME_NOT_SAVED;

		int status = validProjectName(projectName);
		if (status == FILE_NAME_VALID) {
			String desTemplate = FileUtils.ADFolder + "/" + projectName;
			File fromFile = new File(kmad.getAdPath());
			File toFile = new File(desTemplate);
			// mkdirs returns false if the folder cannot be made. The result is then
			// FILE_NAME_NOT_SAVED.
			if (toFile.mkdirs()) {
				try {
					FileUtils.moveDirectoryTo(fromFile, toFile);
					kmad.setAdPath(desTemplate);
					return FILE_NAME_SAVED;
				}
				catch (IOException e) {
					Log.e(TAG, "Not able to move directory", e);
				}
			}
			return FILE_NAME_NOT_SAVED;
		}
		else {
			return status;
		}
	}

	/**
	 * return the animation desk title, the title is the same as folder title.
	 * @param index  the storage area index.
	 * @return the title string.
	 */
	public String getTitle(int index) {
		if (allADs != null && index >= 0 && index < allADs.size())
			return allADs.get(index).getProjectName();
		return null;
	}

	/**
	 * return storage area size.
	 * @return the size.
	 */
	public int getADSize() {
		// Returns -1 only when the list is null.
		if (allADs == null)
			return -1;
		return allADs.size();
	}

	/**
	 * return the animation desk object with index.
	 * @param index  the storage area index.
	 * @return the KMAD object.
	 */
	public KMAD getAD(int index) {
		if (allADs != null && index >= 0 && index < allADs.size())
			return allADs.get(index);
		return null;
	}

	/**
	 * return the index with KMAD object.
	 * @param adObject  the KMAD object.
	 * @return the index.
	 */
	public int getIndexOfAD(KMAD adObject) {
		if (allADs == null)
			return -1;
		return allADs.indexOf(adObject);
	}

	/**
	 * return the animation desk ProjectID.
	 * @param index  the storage area index.
	 * @return the ProjectID string.
	 */
	public String getProjectId(int index) {
		if (allADs != null && index >= 0 && index < allADs.size())
			return allADs.get(index).getProjectId();
		return null;
	}

	/**
	 * set the animation desk title, the title is the same as folder title.
	 * @param index  the storage area index.
	 * @param title  the title string.
	 */
	public void setProjectName(int index, String title) {
		if (allADs != null && index >= 0 && index < allADs.size())
			allADs.get(index).setProjectName(title);
	}

	/**
	 * set the animation desk ProjectID.
	 * @param index  the storage area index.
	 * @param projectID  the ProjectID string.
	 */
	public void setProjectId(int index, String projectID) {
		if (allADs != null && index >= 0 && index < allADs.size())
			allADs.get(index).setProjectId(projectID);
	}

	/**
	 * set all animation desk state to normal.
	 */
	public void setStateToNormal() {
		if (allADs != null) {
			for (KMAD kmad : allADs) {
				kmad.setState(KMAD.kStateNormal);
			}
		}
	}

	/**
	 * get animation desk state values.
	 * @param index  the storage area index.
	 * @return the state values or -1 if failed.
	 */
	public int getState(int index) {
		if (allADs != null && index >= 0 && index < allADs.size()) {
			return allADs.get(index).getState();
		}
		return -1;
	}

	/**
	 * set animation desk state values.
	 * @param index  the storage area index.
	 * @param state  the state.
	 */
	public void setState(int index, int state) {
		if (allADs != null && index >= 0 && index < allADs.size())
			allADs.get(index).setState(state);
	}

	/**
	 * clean the store data.
	 */
	public void clear() {
		if (allADs != null) {
			allADs.clear();
		}
	}

	/**
	 * The pair is attached as a key/value before the exception is logged, so the report carries
	 * the project name.
	 */
	private void logCrashlyticsException(String message, Pair<String, String> keyValue, Exception exception) {
		Crashlytics.getInstance().core.log(message);
		Crashlytics.getInstance().core.setString(keyValue.first, keyValue.second);
		Crashlytics.getInstance().core.logException(exception);
	}
}
