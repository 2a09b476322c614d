/*
 * Holds a resource version table: the root element's "value" attribute is the overall version, and
 * each child element adds a name-to-value entry to a map. The table loads from a zip that is
 * unzipped in place, from a file, or from a classpath resource. Entries can be edited afterwards
 * and copied wholesale into SharedPreferences.
 */
package com.cn.jallano;

import android.content.SharedPreferences;

import com.cn.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResVersions
{
	/**
	 * When names repeat, the later value wins. Loading never clears the map, so two loads merge
	 * their entries.
	 */
	private HashMap<String, String> mItemMap = new HashMap<String, String>();
	private int                     mVersion;

	public ResVersions()
	{

	}

	/**
	 * Unzips into the zip's own directory and reads resVersion.xml from there; returns false if
	 * either the unzip or the parse fails.
	 */
	public boolean loadFromZip(String zipFileName)
	{
		String fileParent = FileUtils.getFilePath(zipFileName);
		boolean result = FileUtils.unzip(zipFileName, fileParent);
		if (result)
		{
			result = loadFromFile(fileParent + File.separator +
					Config.RESOURCE_VERSION_FILE_NAME, false);
		}
		return result;
	}

	public boolean loadFromFile(String fileName, boolean isStream)
	{
		DocumentBuilderFactory docBFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = null;
		try
		{
			docBuilder = docBFactory.newDocumentBuilder();
			Document doc;
			InputStream in;
			if (isStream)
			{
				in = this.getClass().getResourceAsStream(fileName);
			}
			else
			{
				in = new FileInputStream(fileName);
			}
			try
			{
				doc = docBuilder.parse(in);
			}
			finally
			{
				if (in != null) in.close();
			}
			Element docEle = doc.getDocumentElement();
			// A missing or non-numeric root value returns false before any entry reaches the map.
			mVersion = Integer.parseInt(docEle.getAttribute("value"));
			NodeList itemNodeList = docEle.getChildNodes();
			for (int i = 0, len = itemNodeList.getLength(); i < len; i++)
			{
				Node node = itemNodeList.item(i);
				// Only element nodes count; text and whitespace between elements are skipped.
				if (node instanceof Element)
				{
					Element itemEle = (Element)node;
					String name = itemEle.getAttribute("name");
					String value = itemEle.getAttribute("value");
					mItemMap.put(name, value);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public int getVersion()
	{
		return mVersion;
	}

	public boolean exist(String name)
	{
		return mItemMap.containsKey(name);
	}

	public String getValue(String name)
	{
		return mItemMap.get(name);
	}

	public void setValue(String name, String value)
	{
		mItemMap.put(name, value);
	}
	
	/**
	 * Clears the editor first, so after the synchronous commit the preferences hold exactly this
	 * map's entries.
	 */
	public void assignToSharedpreferences(SharedPreferences.Editor refEditor)
	{
		refEditor.clear();
		Iterator<Map.Entry<String, String>> iter = mItemMap.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry<String, String> entry = iter.next();
			String name = entry.getKey();
			String value = entry.getValue();
			refEditor.putString(name, value);
		}
		refEditor.commit();
	}
	
	/**
	 * Returns the live map, so changes made to it show up in this object.
	 */
	public HashMap<String, String> getMap()
	{
		return mItemMap;
	}
}
