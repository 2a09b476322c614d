/*
 * Parses a server version list in which every child element of the root describes one build:
 * target, resolution, tag, version, APK URL and resource URL. findItem returns the first build
 * matching all three keys. Each element also overwrites the static MyAlarm.DelayTimeSeed and
 * ALARM_LIST_URL, so after a full load they hold the last element's values. External entities and
 * external DTD loading are turned off before parsing.
 */
package com.cn.jallano;

import com.cn.garrania.alarm.MyAlarm;

import java.io.FileInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerVersions
{
	/**
	 * A non-static inner class, so every item is tied to an enclosing ServerVersions instance.
	 */
	public class VersionItem
	{
		public String target;
		public String resolution;
		public int    version;
		public String tag;
		public String APKUrl;
		public String ResUrl;
	}
	
	private ArrayList<VersionItem> mItemList = new ArrayList<VersionItem>();
	
	public ServerVersions()
	{
		
	}
	
	/**
	 * Returns false on the first bad element, but items added before it stay in the list. Example:
	 * if the second element lacks alarmDelayTime, the list keeps the first item, MyAlarm keeps the
	 * first element's values, and the result is false.
	 */
	public boolean loadFromFile(String fileName)
	{
		DocumentBuilderFactory docBFactory = DocumentBuilderFactory.newInstance();
		disableFeature(docBFactory, "http://xml.org/sax/features/external-general-entities");
		disableFeature(docBFactory, "http://xml.org/sax/features/external-parameter-entities");
		disableFeature(docBFactory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
		docBFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = null;
		try
		{
			docBuilder = docBFactory.newDocumentBuilder();
			FileInputStream in = new FileInputStream(fileName);
			Document doc;
			try
			{
				doc = docBuilder.parse(in);
			}
			finally
			{
				in.close();
			}
			Element docEle = doc.getDocumentElement();
			NodeList itemNodeList = docEle.getChildNodes();
			for (int i = 0, len = itemNodeList.getLength(); i < len; i++)
			{
				Node node = itemNodeList.item(i);
				if (node instanceof Element)
				{
			        Element itemEle = (Element)node;
			        VersionItem item = new VersionItem();
			        item.target = itemEle.getAttribute("target");
			        item.resolution = itemEle.getAttribute("resolution");
			        // The version attribute must be an integer; a missing one parses from the
			        // empty string and fails the whole load.
			        item.version = Integer.parseInt(itemEle.getAttribute("version"));
			        item.tag = itemEle.getAttribute("tag");
			        item.APKUrl = itemEle.getAttribute("appurl");
			        item.ResUrl = itemEle.getAttribute("resurl");
			        
					// Each element overwrites these static fields, and this runs before the item
					// is added to the list.
					MyAlarm.DelayTimeSeed  = Long.parseLong(itemEle.getAttribute("alarmDelayTime"));
					MyAlarm.ALARM_LIST_URL = itemEle.getAttribute("alarmListUrl");
			        mItemList.add(item);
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
	
	private static void disableFeature(DocumentBuilderFactory factory, String feature)
	{
		try
		{
			factory.setFeature(feature, false);
		}
		catch (ParserConfigurationException e)
		{
		}
	}
	
	/**
	 * Linear scan with exact, case-sensitive matches; returns null if nothing matches, including
	 * when any argument is null.
	 */
	public VersionItem findItem(String target, String resolution, String tag)
	{
		for (int i = 0; i < mItemList.size(); i++)
		{
			VersionItem item = mItemList.get(i);
			if (item.target.equals(target) &&
				item.resolution.equals(resolution) &&
				item.tag.equals(tag))
			{
				return item;
			}
		}
		return null;
	}
}
