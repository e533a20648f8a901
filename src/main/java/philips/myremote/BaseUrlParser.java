package philips.myremote;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Parses a UPnP device description. Each parse replaces the list of devices: the root device
 * first, then its embedded devices in document order.
 */
public class BaseUrlParser {
	private static final String LOG = "BaseUrlParser";

	private List<SSDPdevice> m_devicesList = new ArrayList<SSDPdevice>();

	/**
	 * The fields of one device element; a field the description lacks stays null. baseURL is not
	 * read from the description: the discovery sets it from the description's location.
	 */
	public static class SSDPdevice {
		public String manufacturer;
		public String modelName;
		public String modelNumber;
		public String modelDescription;
		public String friendlyName;
		public String presentationURL;
		public String UDN;
		/** The url of the first icon in the iconList. */
		public String iconURL;
		public String baseURL;
	}

	/**
	 * A null or malformed description leaves the list empty, or holding the devices read before
	 * the fault.
	 */
	public void parse(String xml) {
		// A new list rather than clear(), so a list handed out earlier by getDevicesList keeps the
		// previous parse's devices.
		m_devicesList = new ArrayList<SSDPdevice>();
		if (xml == null) {
			return;
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			// Device elements still open, innermost on top. Fields go to the innermost one, so an
			// embedded device's fields never land on its parent.
			Deque<SSDPdevice> openDevices = new ArrayDeque<SSDPdevice>();
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "device".equals(parser.getName())) {
					SSDPdevice device = new SSDPdevice();
					// Added at its start tag, so the list is in document order: a parent comes
					// before the devices inside it.
					m_devicesList.add(device);
					openDevices.push(device);
				} else if (event == XmlPullParser.END_TAG && "device".equals(parser.getName())) {
					openDevices.pop();
				} else if (event == XmlPullParser.START_TAG && !openDevices.isEmpty()) {
					// Elements outside every device element are skipped.
					readField(openDevices.peek(), parser);
				}
			}
		} catch (XmlPullParserException e) {
			Log.e(LOG, "parse failed", e);
		} catch (IOException e) {
			Log.e(LOG, "parse failed", e);
		}
	}

	/**
	 * nextText leaves the parser on the field's end tag, and the loop's next() goes on from there.
	 * Unmatched tags are not consumed, so their children are read as fields of the same device;
	 * this is how the url inside iconList/icon is reached. A matched field that holds child
	 * elements makes nextText throw, which ends the parse.
	 */
	private static void readField(SSDPdevice device, XmlPullParser parser) throws XmlPullParserException, IOException {
		String tag = parser.getName();
		if ("manufacturer".equals(tag)) {
			device.manufacturer = parser.nextText().trim();
		} else if ("modelName".equals(tag)) {
			device.modelName = parser.nextText().trim();
		} else if ("modelNumber".equals(tag)) {
			device.modelNumber = parser.nextText().trim();
		} else if ("modelDescription".equals(tag)) {
			device.modelDescription = parser.nextText().trim();
		} else if ("friendlyName".equals(tag)) {
			device.friendlyName = parser.nextText().trim();
		} else if ("presentationURL".equals(tag)) {
			device.presentationURL = parser.nextText().trim();
		} else if ("UDN".equals(tag)) {
			device.UDN = parser.nextText().trim();
		} else if ("url".equals(tag) && device.iconURL == null) {
			device.iconURL = parser.nextText().trim();
		}
	}

	/**
	 * Never null.
	 */
	public List<SSDPdevice> getDevicesList() {
		return m_devicesList;
	}
}
