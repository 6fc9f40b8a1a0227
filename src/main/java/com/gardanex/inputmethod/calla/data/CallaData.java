package com.gardanex.inputmethod.calla.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CallaData {
	private static final String TAG = "com.gardanex.inputmethod.calla.data.CallaData";

	public static class ImeDataInfo {
		public enum ViewMode{ MAGIC_GRID, FULL_SCREEN, LATIN_KB, NUMBER_KB, EXT_KB}
		public static ViewMode currentViewMode;

		
		
		public static short grid_width = 0;
		public static short grid_height = 0;
		public static View popupAnchor = null;
		
		
		/**
		 * True only when input_mode is exactly "magic_grid".
		 */
		public static boolean isMagicGridMode() {
			boolean ret = false;
			if ( (settingsValues != null) && settingsValues.containsKey(databaseContents[4])) {
				String strM = settingsValues.getAsString(databaseContents[4]);
				ret = strM.equals("magic_grid");
			}
			
			return ret;
		}

		// recognition language ids: 0 simplified chinese (default), 1 traditional chinese,
		// 2 japanese, 3 korean
		public static int getRecoLanguageId() {
			int ret = 0;
			
			// An unset or unknown recognition_language maps to 0.
			if (!settingsValues.containsKey(databaseContents[3]))
				return ret;
			
			String str = settingsValues.getAsString(databaseContents[3]);
			if (str == null ) return ret;
			
			if (str.equals("simplified_chinese")) ret = 0;
				else if (str.equals("traditional_chinese")) ret = 1;
				else if (str.equals("japanese")) ret = 2;
				else if (str.equals("korean")) ret = 3;
			
			return ret;
		}
		
	}

	private static final String TEXT_ENCODING = "utf-16";
	// this flag is used for declaring the using of some debug sentences
	public static final boolean debug_version = false;

	// names of the IME settings; their (name, value)-pairs are saved in the settings database
	public static final String[] databaseContents = { "interface_directory",
			"ui_language",
			"recognition_directory",
			"recognition_language",
			"input_mode",
			"stroke_style",
			"stroke_width",
			"stroke_color",
			"stroke_rate",
			"sound_prompt",
			"prediction",
			"delay_time",
			"user_name",
			"simplified_chinese_class",
			"simplified_chinese_range",
			"simplified_chinese_convert",
			"traditional_chinese_class",
			"traditional_chinese_range",
			"traditional_chinese_convert",
			"japanese_class",
			"japanese_range",
			"japanese_convert",
			"korean_class",
			"korean_range",
			"korean_convert"
	};
	
	// flags of some field tags
	public static final String[] tagArray = { 
		"title", // (id 0)
			"code", // (id 1)
			"file", // (id 2)
			"name", // (id 3)
			"value", // (id 4)
			"application", // (id 5)
			"entry", // (id 6)
			"directory", // (id 7)
			"class_list", // (id 8)
			"range_list", // (id 9)
			"output_convert", // (id 10)
			"stroke", // (id 11)
			"second", // (id 12)
			"gesture_shower", // (id 13)
			"register", // (id 14)
			"about", // (id 15)
			"messages", // (id 16)
			"keydata", // (id 17)
			"libcc", // (id 18)
			"libmm" // (id 19)
	};
	
	private static final String mMainDirectory = "/data/data/com.gardanex.inputmethod.calla/";
	private static final String mFileSettingXml = "settings.xml";
	private static final String mFileInterfaceXml = "interface.xml";
	private static final String mFileRecognitionXml = "recognition.xml";
	private static final String mFileExtrasXml = "extras.xml";
	private static final String mPathSeparator = "/";

	/**
	 * These keys are stored inside the cached title maps to record the ui and recognition
	 * languages they were loaded for.
	 */
	private static final String mValueCheckTag = "_ui_tag_";
	private static final String mValueExternTag = "_reco_tag_";
	/**
	 * Rows in this provider have a name column and a value column, addressed through tagArray[3]
	 * and tagArray[4].
	 */
	private static final Uri mContentUri = Uri.parse("content://com.gardanex.inputmethod.calla/calla.db");

	// flags of settings data
	public static ContentValues settingsValues = new ContentValues();

	public static ContentValues applicationTitleValues = null;
	public static ContentValues entryTitleValues = null;
	public static ContentValues summaryTitleValues = null;
	public static ContentValues recoLanguageTitleValues = null;
	public static List<String> recognitionLanguageList = new ArrayList<String>();

	public static List<String> recognitionClassList = new ArrayList<String>();
	public static List<String> recognitionRangeList = new ArrayList<String>();
	public static ContentValues recoClassCodeValues = null;
	public static ContentValues recoRangeCodeValues = null;
	public static ContentValues recoRangeTitleValues = null;

	public static List<String> recognitionConvertList = new ArrayList<String>();
	public static ContentValues recoConvertTitleValues = null;
	public static ContentValues recoConvertCodeValues = null;

	public static List<String> inputModeList = new ArrayList<String>();
	public static ContentValues inputModeTitleValues = null;
	public static ContentValues recoDelayTitleValues = null;

	public static List<String> uiLanguageList = new ArrayList<String>();
	public static ContentValues uiLanguageTitleValues = null;

	public static ContentValues strokeTitleValues = null;
	public static ContentValues strokeSummaryTitleValues = null;

	public static List<String> strokeStyleList = new ArrayList<String>();
	public static ContentValues strokeStyleTitleValues = null;
	public static List<String> strokeWidthList = new ArrayList<String>();
	public static ContentValues strokeWidthTitleValues = null;
	public static List<String> strokeColorList = new ArrayList<String>();
	public static ContentValues strokeColorTitleValues = null;



	public static ContentValues gestureTitleValues = null;
	public static ContentValues registerTitleValues = null;
	public static ContentValues aboutTitleValues = null;
	public static ContentValues messageTitleValues = null;

	private static ContentValues mBackupValues = new ContentValues();
	private static Context mContext = null;
	
	public static String deviceId1 = null;
	public static String deviceId2 = null;
	public static String deviceId3 = null;
	public static String deviceId4 = null;
	
	public static boolean deviceState = false;
	public static boolean loadResourcesOk = false;

	/**
	 * Each segment must be non-empty. A segment that starts or ends with "/" is appended as is,
	 * and any other segment gets a leading "/". Example: ("/a/", "b", "c.xml") gives
	 * "/a//b/c.xml", and the file system reads the double slash as one.
	 */
	private static final String buildPath(String ... paths) {
		final StringBuilder strPath = new StringBuilder();
		for (String str : paths) {
			String sep = str.substring(0, 1);
			if (sep.equals(mPathSeparator)) {
				strPath.append(str);
				continue;
			}
			sep = str.substring(str.length() - 1);
			if (sep.equals(mPathSeparator)) {
				strPath.append(str);
				continue;
			}
			strPath.append(mPathSeparator);
			strPath.append(str);
		}
		
		return strPath.toString();
	}
	
	// the following functions are used for reading the needed data from xml files, commonly
	// for most of the xml files and the data/data/settings.db file, it should be
	// invoked in a two-step way: first obtain the ContentValues object by some interface
	// functions, then obtain the needed data list from the ContentValues object by key
	// input key is just the sub items further from "settings" tag
	
	private static final String getInterfaceFile() {
		// The path is main directory / interface_directory / ui_language / interface.xml, or null
		// when either setting is missing.
		String strFile = null;
		
		if ( settingsValues.containsKey(databaseContents[0]) && settingsValues.containsKey(databaseContents[1]))
			strFile = buildPath(mMainDirectory, settingsValues.getAsString(databaseContents[0]), settingsValues.getAsString(databaseContents[1]), mFileInterfaceXml);
		
		return strFile;
	}
	
	private static final String getRecognitionFile() {
		// The path is main directory / recognition_directory / recognition_language /
		// recognition.xml, or null when either setting is missing.
		String strFile = null;
		
		if ( settingsValues.containsKey(databaseContents[2]) && settingsValues.containsKey(databaseContents[3]))
			strFile = buildPath(mMainDirectory, settingsValues.getAsString(databaseContents[2]), settingsValues.getAsString(databaseContents[3]), mFileRecognitionXml);
		
		return strFile;
	}
	
	// load data from database, if success, then returns true, moreover the backup
	// database data is prepared either
	private static final boolean loadSaveData(){
		// Copies every (name, value) row into both settingsValues and mBackupValues without
		// clearing them first. The two maps then match, and updateDatabase writes only later
		// changes. Returns false when there is no row, or the first row has a null name or value.
		if (mContext == null)
			return false;
		
		Cursor c = mContext.getContentResolver().query(mContentUri, new String[] {tagArray[3], tagArray[4]}, null, null, null);
		if (c == null){
			Log.e(TAG,"loadSaveData: getContentResolver().query() got NULL cursor");
			return false;
		}
		try {
			if (!c.moveToFirst())
				return false;
		
			if (c.getString(0) == null)
				return false;
			if (c.getString(1) == null)
				return false;
		
			String name, value;
			while (!c.isAfterLast()) {
				name = c.getString(0);
				value = c.getString(1);
				settingsValues.put(name, value); // now use it directly
				mBackupValues.put(name, value);
				c.moveToNext();
			}
			return true;
		} finally {
			c.close();
		}
	}
	// get the name list of child nodes of current node
	private static final List<String> getNodeNameList(NodeList nodeList) {
		List<String> tmpList = new ArrayList<String>();
		
		for (int i = 0, n = nodeList.getLength(); i < n; i += 1) {
			Node item = nodeList.item(i);
			if (item.getNodeType() == Node.ELEMENT_NODE) 
				tmpList.add(item.getNodeName());
		}
		
		// null, not an empty list, when there is no element child.
		if (tmpList.size() < 1)
			return null;
		
		return tmpList;
	}
	// return the child items of node with a certain name in the xml document
	private static final ContentValues getDocTagChildren(Document doc, String name, String val) throws Exception{
		NodeList nodeList = doc.getElementsByTagName(name);
		
		Node item;
		NodeList tmpList = null;
		for (int i = 0, n = nodeList.getLength(); i < n; i += 1) {
			item = nodeList.item(i);
			if (item.getNodeType() == Node.ELEMENT_NODE) {
				tmpList = item.getChildNodes(); // get the result children of the name in the document
				if (tmpList != null) { // only if the item has child nodes
					if (tmpList.getLength() > 1) { // only if there are at least two items
						nodeList = tmpList;
						break;
					}
				}
			}
		}
		
		// If matching elements exist but none has more than one child node, nodeList still holds
		// the matched elements, and they are read as entries keyed by their own name. null is
		// returned only when no element node matched.
		if (tmpList == null)
			return null;

		String keyName, keyValue;
		ContentValues values = new ContentValues();
		for (int i = 0, l = nodeList.getLength(); i < l; i += 1) {
			item = nodeList.item(i);
			if (item.getNodeType() ==  Node.ELEMENT_NODE) {
				keyName = item.getNodeName();
				// DOM getAttribute returns an empty string for a missing attribute, so a missing
				// attribute is stored as "" rather than skipped.
				keyValue = ((Element)item).getAttribute(val);
				if((keyName != null)&&(keyValue != null)){
					values.put(keyName, keyValue); // KEY: item name, VALUE: attribute "val" of the item
				}
			}
		}

		return values;
	}
	// return the child items of node with a certain name in the xml file
	private static final ContentValues getXmlTagChildren(String file, String xmlName, String attribName) throws Exception{
		ContentValues tmpResult = null;
		FileInputStream fis = null;
		
		try{
			fis = new FileInputStream(file);
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = builder.parse( fis );
			// loop for all of the "name" items under "node" item
			tmpResult = getDocTagChildren(doc, xmlName, attribName);
		} finally {
			if ( fis != null ) fis.close();
		}
		
		return tmpResult;
	}
	/**
	 * A null docName reads the root's children. Otherwise it reads the first element named docName
	 * that has more than one child node. Returns null when no such element or no child element
	 * exists.
	 */
	private static final List<String> getChildrenName(String file, String docName) throws Exception{
		List<String> keyNames;
		FileInputStream fis = null;
		
		try{
			fis = new FileInputStream(file);
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = builder.parse( fis );
			
			Element tmpElement = null;
			
			if (docName == null) {
				tmpElement = doc.getDocumentElement();
			} else {
				NodeList nodeList = doc.getElementsByTagName(docName);
				Node item;
				for (int i = 0, n = nodeList.getLength(); i < n; i += 1) {
					item = nodeList.item(i);
					if (item.getNodeType() == Node.ELEMENT_NODE) {
						NodeList tmpList = item.getChildNodes();
						if (tmpList != null) {
							if (tmpList.getLength() > 1){
								tmpElement = (Element)item;
								break;
							}
						}
					}
				}
			}
			
			
			if (tmpElement == null) {
				return null;
			}
			
			NodeList nodeList = tmpElement.getChildNodes();
			keyNames = getNodeNameList(nodeList);
		
		} finally {
			if ( fis != null ) fis.close();
		}
		
		return keyNames;
	}
	// get the item with a certain name in the root node of interface xml
	// for example, the "application" is a child node in interface.xml
	// the return result is the content of item corresponding "application" in the xml
	private static final ContentValues getInterfaceTitleTag(String tagName) throws Exception{
		String ifStr = getInterfaceFile();
		if (ifStr == null)
			return null;
		
		return getXmlTagChildren(ifStr, tagName, tagArray[0]);
	}
	private static final ContentValues getRecognitionTag(String tagName) throws Exception{
		String recoFile = getRecognitionFile();
		if (recoFile == null)
			return null;
		
		return getXmlTagChildren(recoFile, tagName, tagArray[1]);
	}
	
	// the following functions are used for save / load text data in (UTF-16)files

	/* save string data to internal storage file with the corresponding byte format conversion */
	private static boolean saveUtf16File(String strFile, String strData) {
		if ((strFile == null) || (strData == null))
			return false;
			
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(strFile);
		} catch (Exception e) {
			return false;
		}
		
		boolean isSuccess = true;
		
		byte[] buf = (byte[])null;
		
		try {
			buf = strData.getBytes(TEXT_ENCODING);
		} catch(Exception e) {
			isSuccess = false;
		}
			
		if( buf != null ) {
			try {
				fos.write(buf, 0, buf.length);
			} catch (Exception we) {
				isSuccess = false;
			}
		}
		
		try {
			fos.close();
		} catch(Exception e) {
			isSuccess = false;
		}

		return isSuccess;
	}
	/**
	 * Returns the 15-character tokens found in a UTF-16 file that begins with a byte order mark,
	 * in either byte order. It returns null when the mark is absent, when no token is found, or on
	 * any read error.
	 */
	private static List<String> readUtf16File(String strFile){
		if (strFile == null)
			return null;
		
		List<String> strList = new ArrayList<String>();
		
		byte[] tmpb = new byte[32];
		byte[] byteTmp = new byte[2];
		byte[] buf = new byte[2];
		
		int a, b, i = 2;
		try {
			FileInputStream fin = new FileInputStream(strFile);
			
			fin.read(buf, 0, 2);
			if ( (buf[0] == (byte)0xff && buf[1] == (byte)0xfe) ||
					(buf[0] == (byte)0xfe && buf[1] == (byte)0xff) ){
			}
			else 
				return null; // unknown type of text file

			while ((fin.read( byteTmp ) == 2) ) {
				a = byteTmp[0];
				b = byteTmp[1];
				
				// A carriage return in either byte, or a unit whose other byte is zero and whose
				// byte is below 33 or above 126, ends the current run. Runs shorter than 15 units
				// are dropped. Bytes are signed, so 0x80 to 0xFF count as below 33.
				if ((a == 13) || (b == 13)) {
					i = 2;
				} else if (((a < 33) && (b == 0)) || ((a == 0) && (b < 33)) || ((a > 126) && (b == 0)) || ((a == 0) && (b > 126))) {
					i = 2;
				} else {
					// i starts at 2 to leave room for the mark. 15 accepted units raise it to 32,
					// and those 32 bytes decode as one 15-character string in the file's own byte
					// order. A run of 31 units gives two tokens, and the last unit is held until
					// more follow.
					if (i < 31) {
						tmpb[i++] = byteTmp[0];
						tmpb[i++] = byteTmp[1];
					}
					if (i == 32) {
						tmpb[0] = buf[0];
						tmpb[1] = buf[1];
						strList.add(new String(tmpb, TEXT_ENCODING));
						i = 2;
					}
				}
			}
			
			fin.close();
		} catch(Exception e) {
			return null;
		}

		if (strList.size() > 0)
			return strList;
		else
			return null;
	}
	
	/**
	 * An existing file is never overwritten, so each asset is extracted once and an existing copy
	 * is kept even if the packaged asset differs.
	 */
	private static void saveInputStreamToFile(InputStream in, String outputFile) throws Exception {
		if (isFileExist(outputFile))
			return;

		FileOutputStream out = new FileOutputStream(outputFile);

		byte[] b = new byte[512];
		int len;
		while ((len = in.read(b)) != -1) {
			out.write(b, 0, len);
		}
		out.close();
	}
	
	/**
	 * The id is uppercased before encoding, and the result keeps the byte order mark written by
	 * the "utf-16" encoder.
	 */
	private static byte[] getBytesFormString(String str) {
		// convert String "str" to upper case and then to byte[] in utf-16 format
		byte[] bs = (byte[]) null;
		
		try {
			if (str == null)
				return null;
			bs = str.toUpperCase().getBytes( TEXT_ENCODING );
		} catch (Exception e) {}

		return bs;
	}

	// this function is used for checking whether the corresponding file exists, if not
	// then its parent directories are created
	private static final boolean isFileExist(final String filename){
		File file = new File(filename);
		boolean success = false;
		try {
			if (!file.isDirectory() && file.exists())
				success = true;
			else
				(new File(filename.substring(0, filename.lastIndexOf(mPathSeparator)))).mkdirs();
		} catch(Exception e) {}
		

		return success;
	}
	
	/**
	 * A cached map is reused only if its ui tag equals the current ui_language. Its reco tag must
	 * also equal the current recognition_language when both are present. Maps tagged with option 1
	 * carry no ui tag, so they are reread on every call.
	 */
	private static boolean checkValueUseful(ContentValues values) {
		boolean result = true;
		if (values == null) {
			return ( result = false );
		}
		
		String uiLan = values.getAsString(mValueCheckTag);
		String recoLan = values.getAsString(mValueExternTag);
		String uiC = settingsValues.getAsString(databaseContents[1]);
		String recoC = settingsValues.getAsString(databaseContents[3]);

		if ( uiLan == null || uiC == null || !uiLan.equals(uiC))
			result = false;
		else if ( (recoLan != null) && (recoC != null) && !recoLan.equals(recoC))
			result = false;
		
		return result;
	}
	
	/**
	 * tagType 0 stores only the ui tag, 1 stores only the reco tag, and 2 stores both. The tag
	 * keys sit in the returned map next to the real entries.
	 */
	private static void addValueTag(ContentValues values, int tagType) {
		if (values == null)
			return;

		if (tagType != 1) {
			values.put(mValueCheckTag, settingsValues.getAsString(databaseContents[1]));
		}
		
		if (tagType != 0)
			values.put(mValueExternTag, settingsValues.getAsString(databaseContents[3]));
	}

	/**
	 * Returns the cached map while checkValueUseful accepts it, and otherwise rereads it.
	 * fileOption 0 reads the "title" attributes of interface.xml, and any other value reads the
	 * "code" attributes of recognition.xml. tagOption is passed to addValueTag. A read error
	 * yields null.
	 */
	private static ContentValues getUsefulValues(ContentValues values, String name, int fileOption, int tagOption) {
		boolean bVal = checkValueUseful(values);
		
		try {
			if ( !bVal ) {
				if (fileOption == 0) {
					values = getInterfaceTitleTag(name);
				} else {
					values = getRecognitionTag(name);
				}
				addValueTag(values, tagOption);
			}
		} catch (Exception e) {
			values = null;
		}
		return values;
	}
	
	/**
	 * A non-empty list is reused unless tagValueName is given and its last item no longer equals
	 * that setting. The current setting is appended as the last item, so the list reloads when the
	 * recognition language changes, and callers see that marker as the final entry. A null
	 * fileName, a read error or an element that is missing or has no children empties the list.
	 */
	private static final List<String> getUsefulList(List<String> strList, String tagValueName, String fileName, String docName) {
		if (strList == null)
			strList = new ArrayList<String>();

		if(fileName == null) {
			strList.clear();
			return strList;
		}
		
		if (strList.size() <= 0) {
		} else if ((tagValueName != null) && (!settingsValues.containsKey(tagValueName) || 
				(!strList.get(strList.size() - 1).equals(settingsValues.getAsString(tagValueName))))){
		} else {
			return strList;
		}
		
		try{
			strList.clear();
			
			List<String> keyNames;
			keyNames = getChildrenName(fileName, docName);
			if( (tagValueName != null) && (settingsValues.containsKey(tagValueName)))
				keyNames.add(settingsValues.getAsString(tagValueName) );
			if (keyNames != null)
				strList = keyNames;
		} catch(Exception e) {
			strList.clear();
		}
		return strList;
	}
	
	/**
	 * Looks up the val attribute tagName of the nodeName element in extras.xml. An element with at
	 * most one child node is read through the fallback in getDocTagChildren, so the lookup by its
	 * own name finds it. Returns null on a missing file or on any parse error.
	 */
	public static String getExtraNode(String nodeName, String tagName) {
		String keyValue = null;
		final String fileName = buildPath(mMainDirectory, mFileExtrasXml);
		try {
			ContentValues values = getXmlTagChildren(fileName, nodeName, tagName);
			if (values == null)
				return null;
			keyValue = values.getAsString(nodeName);
			values = null;
		} catch (Exception e) {}
		
		return keyValue;
	}
	
	/**
	 * null when the key is absent.
	 */
	public static final String getSavedValue(String key) {
			return (!settingsValues.containsKey(key)) ? (null) : (settingsValues.getAsString(key)); 
	}

	/**
	 * The database wins when it has data. Otherwise every attribute of every child of the
	 * settings.xml root becomes a setting, and element names are ignored. Because the backup was
	 * cleared, updateDatabase then pushes every setting to the provider.
	 */
	public static void loadSettings(Context context) throws Exception {
		mContext = context;
		if ( loadSaveData() ) // the database data is used first
			return;
		
		settingsValues.clear();
		mBackupValues.clear();

		FileInputStream fis = null;
		try{
			fis = new FileInputStream(buildPath(mMainDirectory, mFileSettingXml));
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = builder.parse( fis );
			Element root = doc.getDocumentElement();

			NodeList nodeList = root.getChildNodes();
			Node item;
			for (int i = 0, len = nodeList.getLength(); i < len; i += 1) {
				item = nodeList.item(i);
				if (item.getNodeType() == Node.ELEMENT_NODE) {
					if (item.hasAttributes()) {
						NamedNodeMap nMap = item.getAttributes();
					
						int count = nMap.getLength();
						for (int j = 0; j < count; j += 1)
							settingsValues.put(nMap.item(j).getNodeName(), nMap.item(j).getNodeValue());
					}
				}
			}
			
			updateDatabase();
		} finally {
			if ( fis != null ) fis.close();
		}

		return;
	}

	/**
	 * Chosen by country code, not language, and any other country gives "english". Only
	 * settingsValues changes, and nothing is written to the database here.
	 */
	public static void setUiLangFromSystem() { // override "ui_language"
		/* override the settings get from xml file */
	
		Locale loc = Locale.getDefault();
		if(loc.getCountry().equals("JP")) {
			settingsValues.put(databaseContents[1], "japanese");
		} else if (loc.getCountry().equals("CN")) {
			settingsValues.put(databaseContents[1], "simplified_chinese");
		} else if(loc.getCountry().equals("TW")) {
			settingsValues.put(databaseContents[1], "traditional_chinese");
		} else if(loc.getCountry().equals("KR")) {
			settingsValues.put(databaseContents[1], "korean");
		} else {
			settingsValues.put(databaseContents[1], "english");
		}

		return;
	}

	public static String getApplicationTitle() {
		/* 1. "application" title in interface.xml */
		
		if (!settingsValues.containsKey(databaseContents[1]))
			return null;

		applicationTitleValues = getUsefulValues(applicationTitleValues, tagArray[5], 0, 0);

		return (applicationTitleValues == null) ? null : applicationTitleValues.getAsString(tagArray[5]);
	}

	public static final ContentValues getSettingsTitleValue() {
		/*
		 2. "entry" values of titles in settings of interface.xml, the
		 returned ContentValues is organized with <key, value> mappings,
		 according to the layout of the interface.xml
		 */

		entryTitleValues = getUsefulValues(entryTitleValues, tagArray[6], 0, 0);
	
		return entryTitleValues;
	}
	
	public static final ContentValues getEntrySummaries() {
		/* 2.1 values to be shown in the state entries of the ImeSettings */

		if (summaryTitleValues == null)
			summaryTitleValues = new ContentValues();
		
		summaryTitleValues.clear();
		
		String tmpStr;
		if ((getRecoLanguageTitleValue() != null) && (getRecognitionLanguageList().size() > 0)) {
			// A recognition_language that is not among the available languages is replaced by the
			// first available one, before its title is looked up.
			if (!recognitionLanguageList.contains(settingsValues.getAsString(databaseContents[3])))
				settingsValues.put(databaseContents[3], recognitionLanguageList.get(0));
			tmpStr = recoLanguageTitleValues.getAsString(settingsValues.getAsString(databaseContents[3])); 
			summaryTitleValues.put(databaseContents[3], tmpStr);
		}

		if ((getUiLanguageTitleValue() != null) && (getUiLanguageList().size() > 0)) {
			tmpStr = uiLanguageTitleValues.getAsString(settingsValues.getAsString(databaseContents[1]));
			summaryTitleValues.put(databaseContents[1], tmpStr);
		}
		
		if (getInputModeTitleValue() != null) {
			tmpStr = inputModeTitleValues.getAsString(settingsValues.getAsString(databaseContents[4]));
			summaryTitleValues.put(databaseContents[4], tmpStr);
		}


		
		String postfix = null;
		if (getRecoDelayPostfixTitleValue() != null) 
			postfix = recoDelayTitleValues.getAsString(tagArray[12]);
		if (postfix == null)
			postfix = " s";
		// delay_time is stored in tenths of a second and must be set. For example, "15" is shown
		// as "1.5" followed by the "second" title, or " s" when no title exists.
		tmpStr = Double.toString(settingsValues.getAsDouble(databaseContents[11]) / 10);
		tmpStr += postfix;
		summaryTitleValues.put(databaseContents[11], tmpStr);
		
		return summaryTitleValues;
	}
	
	/**
	 * Keeps only languages that have their own recognition.xml and an extras.xml "file" entry
	 * naming an existing file. The filter runs on every call, and isFileExist may create
	 * directories for missing files.
	 */
	public static final List<String> getRecognitionLanguageList() { // "entry" list of entries in settings
		/* 3. "entries" list of the state entry "recognition_language"
		 * (file recognition.xml under the "recognition_directory")
		 */
		
		if(!settingsValues.containsKey(databaseContents[2])) { // no "recognition_directory" available
			recognitionLanguageList.clear();
			return recognitionLanguageList;
		}
	
		String mainDir = buildPath(mMainDirectory, settingsValues.getAsString(databaseContents[2]));
		final String fileName = buildPath(mainDir, mFileRecognitionXml);
		recognitionLanguageList =  getUsefulList(recognitionLanguageList, null, fileName, null);
		
		for (Iterator<String> it = recognitionLanguageList.iterator(); it.hasNext(); ) {
			String currItem = it.next();
			final String classFileName = buildPath(mainDir, currItem, mFileRecognitionXml);
			if (isFileExist(classFileName)) {
				String keyFileName = getExtraNode(currItem, tagArray[2]);
				if ((keyFileName != null) && isFileExist(keyFileName))
					continue;
			}
			it.remove();
		}

		return recognitionLanguageList;
	}
	
	public static final ContentValues getRecoLanguageTitleValue() {
		recoLanguageTitleValues = getUsefulValues(recoLanguageTitleValues, databaseContents[3], 0, 0);
		return recoLanguageTitleValues;
	}

	public static final List<String> getRecognitionClassList(){
		/*	4. directory and language switched class entry list, for
		 * the list, the available selected value depends on  the
		 * input_mode and also the recognition_directory, now is
		 * preferred to be coded by the most external logic: this
		 * function implement a value result directly.
		 */

		recognitionClassList = getUsefulList(recognitionClassList, databaseContents[3], getRecognitionFile(), tagArray[8]);

		return recognitionClassList;
	}

	public static final List<String> getRecognitonRangeList() {
		/* 5.
		 * entry list of available class in the class entry list
		 * (together with the tips to distinguish between the
		 * switch/value kind entries)
		 */

		recognitionRangeList = getUsefulList(recognitionRangeList, databaseContents[3], getRecognitionFile(), tagArray[9]);

		return recognitionRangeList;
	}
	
	public static final ContentValues getRecoClassCodeValue() {
		recoClassCodeValues = getUsefulValues(recoClassCodeValues, tagArray[8], 1, 1);
		return recoClassCodeValues;
	}
	
	public static final ContentValues getRecoRangeCodeValue() {
		recoRangeCodeValues = getUsefulValues(recoRangeCodeValues, tagArray[9], 1, 1);
		return recoRangeCodeValues;
	}

	public static final ContentValues getRecoRangeTitleValue(String range) {
		recoRangeTitleValues = getUsefulValues(recoRangeTitleValues, range, 0, 2);
		return recoRangeTitleValues;
	}
	
	public static final List<String> getOutputConvertList(){
		/* 6.
		 * available output handler entry list, provided by the recog
		 * language
		 */

		recognitionConvertList = getUsefulList(recognitionConvertList, databaseContents[3], getRecognitionFile(), tagArray[10]);
		return recognitionConvertList;
	}
	
	public static final ContentValues getRecoConvertTitleValue(){
		recoConvertTitleValues = getUsefulValues(recoConvertTitleValues, tagArray[10], 0, 2);
		return recoConvertTitleValues;
	}
	
	public static final ContentValues getRecoConvertCodeValue(){
		recoConvertCodeValues = getUsefulValues(recoConvertCodeValues, tagArray[10], 1, 1);
		return recoConvertCodeValues;
	}
	
	public static final List<String> getInputModeList() {
		/*
		7.input modes entry, (available choices of input_mode in settings)
		*/

		inputModeList = getUsefulList(inputModeList, null, getInterfaceFile(), databaseContents[4]);
		return inputModeList;
	}
	
	public static final ContentValues getInputModeTitleValue(){
		inputModeTitleValues = getUsefulValues(inputModeTitleValues, databaseContents[4], 0, 0);
		return inputModeTitleValues;
	}

	public static final ContentValues getRecoDelayPostfixTitleValue() {
		recoDelayTitleValues = getUsefulValues(recoDelayTitleValues, databaseContents[11], 0, 0);
		return recoDelayTitleValues;
	}

	/**
	 * Keeps only ui languages that have their own interface.xml under the interface directory.
	 */
	public static final List<String> getUiLanguageList() {
		/*
		8.entry list of ui_language in settings menu
		*/

		if (!settingsValues.containsKey(databaseContents[0])) {
			uiLanguageList.clear();
			return uiLanguageList;
		}
		
		String mainDir = buildPath(mMainDirectory, settingsValues.getAsString(databaseContents[0]));
		final String fileName = buildPath(mainDir, mFileInterfaceXml);
		uiLanguageList = getUsefulList(uiLanguageList, null, fileName, null);
		
		String classFileName;
		for (Iterator<String> it = uiLanguageList.iterator(); it.hasNext(); ) {
			classFileName = buildPath(mainDir, it.next(), mFileInterfaceXml);
			if(isFileExist(classFileName))
				continue;
			it.remove();
		}

		return uiLanguageList;
	}
	
	public static final ContentValues getUiLanguageTitleValue() {
		uiLanguageTitleValues = getUsefulValues(uiLanguageTitleValues, databaseContents[1], 0, 0);
		return uiLanguageTitleValues;
	}

	public static final ContentValues getStrokeTitleValue() {
		/*
		9. "stroke" title values in the ImeSettings file interface.xml
		*/
		
		strokeTitleValues = getUsefulValues(strokeTitleValues, tagArray[11], 0, 0);
		return strokeTitleValues;
	}


	public static final ContentValues getStrokeSummaryTitleValue() {
		/*
		10. available value/switch entry of the "stroke" in ImeSettings
		*/

		if (strokeSummaryTitleValues == null)
			strokeSummaryTitleValues = new ContentValues();
		
		strokeSummaryTitleValues.clear();

		// stroke_style, stroke_width and stroke_color hold indexes into their entry lists. For
		// example, style "1" shows the title of the second style entry. An unset or unparsable
		// value leaves -1, and that line is left out.
		int nValue = -1;
		try {
			nValue = settingsValues.getAsInteger(databaseContents[5]);
		} catch(Exception e) {}
	
		if ((nValue > -1) && (getStrokeStyleList().size() > nValue) && (getStrokeStyleTitleValue() != null)
				&& strokeStyleTitleValues.containsKey(strokeStyleList.get(nValue))) {
			strokeSummaryTitleValues.put(databaseContents[5], strokeStyleTitleValues.getAsString(strokeStyleList.get(nValue)));
		}
		
		nValue = -1;
		try {
			nValue = settingsValues.getAsInteger(databaseContents[6]);
		} catch(Exception e) {}
		
		if ((nValue > -1) && (getStrokeWidthList().size() > nValue) && (getStrokeWidthTitleValue() != null)
				&& strokeWidthTitleValues.containsKey(strokeWidthList.get(nValue))) {
			strokeSummaryTitleValues.put(databaseContents[6], strokeWidthTitleValues.getAsString(strokeWidthList.get(nValue)));
		}
				
		nValue = -1;
		try {
			nValue = settingsValues.getAsInteger(databaseContents[7]);
		} catch(Exception e) {}

		if ((nValue > -1) && (getStrokeColorList().size() > nValue) && (getStrokeColorTitleValue() != null)
				&& strokeColorTitleValues.containsKey(strokeColorList.get(nValue))) {
			strokeSummaryTitleValues.put(databaseContents[7], strokeColorTitleValues.getAsString(strokeColorList.get(nValue)));
		}
		
		if (settingsValues.containsKey(databaseContents[8])) {
			strokeSummaryTitleValues.put(databaseContents[8], settingsValues.getAsString(databaseContents[8]));
		}
	
		return strokeSummaryTitleValues;
	}

	public static final List<String> getStrokeStyleList() {
		/*
		entry list of handler of stroke_style in settings menu
		*/
		strokeStyleList = getUsefulList(strokeStyleList, null, getInterfaceFile(), databaseContents[5]);
		return strokeStyleList;
	}
	
	public static final ContentValues getStrokeStyleTitleValue() {
		strokeStyleTitleValues = getUsefulValues(strokeStyleTitleValues, databaseContents[5], 0, 0);
		return strokeStyleTitleValues;
	}

	public static final List<String> getStrokeWidthList() {
		/*
		entry list of handler of stroke_width in settings menu
		*/

		strokeWidthList = getUsefulList(strokeWidthList, null, getInterfaceFile(), databaseContents[6]);
		return strokeWidthList;
	}
	
	public static final ContentValues getStrokeWidthTitleValue() {
		strokeWidthTitleValues = getUsefulValues(strokeWidthTitleValues, databaseContents[6], 0, 0);
		return strokeWidthTitleValues;
	}

	public static final List<String> getStrokeColorList() {
		/*11.entry list of handler of stroke_color in settings menu
		*/
		strokeColorList = getUsefulList(strokeColorList, null, getInterfaceFile(), databaseContents[7]);
		return strokeColorList;
	}
	
	public static final ContentValues getStrokeColorTitleValue() {
		strokeColorTitleValues = getUsefulValues(strokeColorTitleValues, databaseContents[7], 0, 0);
		return strokeColorTitleValues;
	}




	public static final ContentValues getGestureTitleValue() {
		gestureTitleValues = getUsefulValues(gestureTitleValues, tagArray[13], 0, 0);
		return gestureTitleValues;
	}
	
	public static final ContentValues getRegisterTitleValue() {
		registerTitleValues = getUsefulValues(registerTitleValues, tagArray[14], 0, 0);
		return registerTitleValues;
	}
	
	public static final ContentValues getAboutTitleValue() {
		aboutTitleValues = getUsefulValues(aboutTitleValues, tagArray[15], 0, 0);
		return aboutTitleValues;
	}
	
	public static final ContentValues getMessageTitleValue() {
		messageTitleValues = getUsefulValues(messageTitleValues, tagArray[16], 0, 0);
		return messageTitleValues;
	}
	
	public static void updateDatabase() {
		if (mContext == null)
			return;
		
		if (!settingsValues.containsKey(databaseContents[0]))
			return;
		
		final ContentResolver resolver = mContext.getContentResolver();
		final ContentValues tmpValues = new ContentValues();

		String tmp;
		String tmpBak;
		// Settings must hold only String values because of the cast below. Only keys whose value
		// differs from mBackupValues are written. This is an update by name, so a row for each key
		// must already exist in the provider.
		for (Map.Entry<String, Object> objItem : settingsValues.valueSet()) {
			final String tmpKey = objItem.getKey();
			tmp = (String)objItem.getValue();
			tmpBak = mBackupValues.getAsString(tmpKey);
			if ((tmpBak == null) || !tmp.equals(tmpBak)) {
				tmpValues.clear();
				tmpValues.put(tagArray[4], tmp);
				// The backup is updated before the update call, so a key is not written again even
				// when no row matched.
				mBackupValues.put(tmpKey, tmp);
				resolver.update(mContentUri, tmpValues, tagArray[3] + "='" + tmpKey + "'", null);
			}
		}
	}

	/**
	 * Needs the extra library to be loaded. The UTF-16 bytes of the telephony device id go to
	 * CallaLibrary.getDeviceID, and the 32-byte result is decoded as UTF-16, at most 16
	 * characters. Returns null on any failure.
	 */
	public static String getDeviceId1() {
		
		deviceId1 = null;
		
		if ((mContext == null) || !CallaLibrary.isExtraMMLibraryOk)
			return null;
		
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		
		if (tm == null)
			return null;
		
		// Without the phone-state permission, this call throws a SecurityException outside the try
		// below.
		String imId = tm.getDeviceId();
		if (imId == null)
			return null;
		
		try {
			final byte[] s1 = imId.getBytes(TEXT_ENCODING);
			final byte[] s2 = new byte[32];
			if (CallaLibrary.getDeviceID(s1, s2))
				deviceId1 = new String(s2, TEXT_ENCODING);
		} catch (Exception e) {
			deviceId1 = null;
		}
		
		return deviceId1;
	}

	public static String getDeviceId2() {

		deviceId2 = null;

		return deviceId2;
	}

	/**
	 * The stored user_name comes first, then the "user.name" system property.
	 */
	public static String getDeviceId3() {
		deviceId3 = settingsValues.getAsString(databaseContents[12]);
		if (deviceId3 != null)
			return deviceId3;

		try {
		deviceId3 = System.getProperty("user.name");
		} catch (Exception e) {
			deviceId3 = null;
		}
			
		return deviceId3;

	}
	
	/**
	 * Returns -1 when the library is not loaded, when deviceId4 is not exactly 15 characters, or
	 * when checkID rejects the ids. It returns 0 after deviceId4 is saved to the "keydata" file,
	 * and -2 if that save fails. The 15-character rule matches the token length readUtf16File
	 * reads back.
	 */
	public static int checkDeviceState() {
		
		if ( (!CallaLibrary.isExtraMMLibraryOk) || (deviceId4 == null) || (deviceId4.length() != 15) )
			return -1;
		
		if (CallaLibrary.checkID( getBytesFormString(deviceId1),
							getBytesFormString(deviceId2),
							getBytesFormString(deviceId3),
							getBytesFormString(deviceId4))) {
			String str = settingsValues.getAsString(databaseContents[12]);
			deviceState = true;
			// user_name is made equal to deviceId3, so the next getDeviceId3 call returns the same
			// id that was just checked.
			if ( (str == null && deviceId3 != null) || (str != null && (deviceId3 == null || !str.equals(deviceId3))) ) {
				settingsValues.put(databaseContents[12], deviceId3);
				updateDatabase();
			}
			
			if (saveUtf16File(getExtraNode(tagArray[17], tagArray[2]), deviceId4))
				return 0;
			deviceState = false;
			return -2;
		}
		
		return -1;
	}
	
	/**
	 * The extra library is loaded on demand from the "libmm" path in extras.xml. Each saved token
	 * is tried in order, and the first one checkID accepts becomes deviceId4.
	 */
	public static boolean checkStateFromFile() {
		if (!CallaLibrary.isExtraMMLibraryOk) {
			CallaLibrary.isExtraMMLibraryOk = CallaLibrary.loadLibrary( getExtraNode(tagArray[19], tagArray[2]));
			if (!CallaLibrary.isExtraMMLibraryOk)
				return false;
		}
		
		// deviceId2 is always null, so the ids are recomputed on every call while deviceId1 is
		// null.
		if ((deviceId1 == null) && (deviceId2 == null)) {
			getDeviceId1();
			getDeviceId2();
			getDeviceId3();
		}
		
		if ((deviceId1 == null) && (deviceId2 == null) && (deviceId3 == null)) {
			return false;
		}
		
		List<String> deviceIds = readUtf16File(getExtraNode(tagArray[17], tagArray[2]));
		if ((deviceIds == null) || (deviceIds.size() < 1))
			return false;
	
		int l = deviceIds.size();
		
		for (int i = 0; i < l; i += 1) {
			if (CallaLibrary.checkID( getBytesFormString(deviceId1),
					getBytesFormString(deviceId2),
					getBytesFormString(deviceId3),
					getBytesFormString(deviceIds.get(i)))) {
				deviceId4 = deviceIds.get(i);
				deviceState = true;
				return true;
			}
		}
		
		deviceId4 = null;

		return false;
	}

	// check the "err" of corresponding the stroke rate data to the grid range
	public static int[] calculateStrokeDiff(short[] strokeChar, int gridW, int gridH){

		int[] diff = new int[2];
		diff[0] = 0;
		diff[1] = 0;
		if ((strokeChar == null) || (gridW == -1) || (gridH == -1))
			return diff;
	
		// Starting min at the grid size and max at 0 makes empty input give 0: (gridW + gridW) / 2
		// - gridW.
		int xmin = gridW, ymin = gridH, xmax = 0, ymax = 0;
		for (int i = 0; strokeChar[i+1] != -1; i+=2) {
			if(strokeChar[i] == -1) continue;
			if(xmin > strokeChar[i])
				xmin = strokeChar[i];
			if(ymin > strokeChar[i + 1 ])
				ymin = strokeChar[i + 1 ];
			if(xmax < strokeChar[i])
				xmax = strokeChar[i];
			if(ymax < strokeChar[i + 1])
				ymax = strokeChar[i + 1];
		}

		diff[0] = (gridW - (xmax - xmin))/ 2 - xmin;
		diff[1] = (gridH - (ymax - ymin))/ 2 - ymin;
		return diff;
	}

	
	/**
	 * Copies every APK entry whose name starts with "assets" into mMainDirectory, dropping the
	 * 7-character "assets/" prefix. For example, "assets/settings.xml" becomes mMainDirectory plus
	 * "settings.xml". mContext is set here only if loadSettings has not set it already.
	 */
	public static boolean createResources(ContextWrapper c) {
		if (c == null)
			return false;
		
		if (mContext == null)
			mContext = c;
		
		ZipFile zf = null;

		try {
			zf = new ZipFile(c.getPackageCodePath());
			Enumeration<? extends ZipEntry> e = zf.entries();

			ZipEntry entry = null;
			String entryName = null;
			InputStream in = null;
			while (e.hasMoreElements()) {
				entry = e.nextElement();
				entryName = entry.getName();
				if (entryName.substring(0, 6).equals("assets")) {
					in = zf.getInputStream(entry);
					
					saveInputStreamToFile(in, buildPath(mMainDirectory, entryName.substring(7)));
					
					in.close();
				}
			}
		} catch(Exception e) {
			Log.e(TAG, "createResources: " + e.getMessage());
			return false;
		} finally {
			if ( zf != null )
				try {
					zf.close();
				} catch (Exception e) {
				}
		}
		
		return true;
	}
	
	public static boolean getSystemState(){
		// the system state is always reported as valid
		return true;
	}	
}
