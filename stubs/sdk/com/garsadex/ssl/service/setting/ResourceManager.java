/* Stand-in for the VPN client SDK, which can't be had here (see README, stubs/). */
package com.garsadex.ssl.service.setting;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/** The resource list of the login's result: <Resource><Rc name="..." type="l3vpn|web"/>...</Resource>. */
public class ResourceManager {
	public static boolean isAbleWork = false;
	private static final ResourceManager INSTANCE = new ResourceManager();
	private int l3vpnCount;

	public static ResourceManager getInstance() {
		return INSTANCE;
	}

	public boolean parseRcXml(String xml) {
		Element root = parseXml(xml, "Resource");
		if (root == null) {
			return false;
		}
		NodeList rcs = root.getElementsByTagName("Rc");
		l3vpnCount = 0;
		for (int i = 0; i < rcs.getLength(); i++) {
			if ("l3vpn".equals(((Element) rcs.item(i)).getAttribute("type"))) {
				l3vpnCount++;
			}
		}
		isAbleWork = true;
		return true;
	}

	public boolean containL3vpnRc() {
		return isAbleWork && l3vpnCount > 0;
	}

	/** The root element when the text is XML with that root, else null. */
	static Element parseXml(String xml, String rootName) {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler()); // a fault throws, unprinted
			Element root = builder.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			return root.getTagName().equals(rootName) ? root : null;
		} catch (Exception e) {
			return null;
		}
	}
}
