/*
 * Reads a client version XML from a stream and keeps the target, resolution, version, tag and URL
 * attributes of the first "item" element found anywhere under the root. The parser factory has
 * external entities and external DTD loading turned off before parsing. The getters return null,
 * or 0 for the version, until a load succeeds.
 */
package com.cn.jallano;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ClientVersion
{
	private String   mTarget     = null;
	private String   mResolution = null;
	private int      mVersion    = 0;
	private String   mTag        = null;
	private String   mUrlRoot    = null;

	public ClientVersion()
	{
		
	}
	
	/**
	 * Returns false on any parse or number error, but fields assigned before the error stay set.
	 * For example, a non-numeric version leaves target and resolution filled in. With no item
	 * element it returns true and changes nothing. The stream is not closed here.
	 */
	public boolean loadFromFile(InputStream stream)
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
			Document doc = docBuilder.parse(stream);
			Element docEle = doc.getDocumentElement();
			NodeList itemNodeList = docEle.getElementsByTagName("item");
			if (itemNodeList.getLength() > 0)
			{
		        Element itemEle = (Element)itemNodeList.item(0);
		        mTarget = itemEle.getAttribute("target");
		        mResolution = itemEle.getAttribute("resolution");
		        mVersion = Integer.parseInt(itemEle.getAttribute("version"));
		        mTag = itemEle.getAttribute("tag");
				mUrlRoot = itemEle.getAttribute("url");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Unsupported features are ignored, so parsing still works on a parser that lacks one of them.
	 */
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
	
	public String getTarget()
	{
		return mTarget;
	}
	
	public String getResolution()
	{
		return mResolution;
	}

	public int getVersion()
	{
		return mVersion;
	}
	
	public String getTag()
	{
		return mTag;
	}
	
	public String getUrlRoot()
	{
		return mUrlRoot;
	}
}
