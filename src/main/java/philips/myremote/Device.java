package philips.myremote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A device found by SSDP, with the names of its description, its presentation page and its icon.
 * Devices are equal when their USN is: a root device's USN, less "::upnp:rootdevice", is the UDN
 * of its description, so new Device(usn) stands for the device that was found under it.
 */
public class Device {
	private static final String LOG = "Device";

	private final String m_usn;
	private String m_friendlyName;
	private String m_modelName;
	private String m_modelNumber;
	private String m_modelDescription;
	private String m_presentationURL;
	private Drawable m_icon;

	public Device(String usn) {
		m_usn = usn;
	}

	/**
	 * Relative URLs of the description are resolved against its baseURL. The icon is fetched
	 * here, on the discovering thread.
	 */
	public Device(BaseUrlParser.SSDPdevice description, Context context) {
		// The UDN becomes the key of equals and hashCode, so this device equals new Device(usn)
		// for the USN it was found under.
		this(description.UDN);
		m_friendlyName = description.friendlyName;
		m_modelName = description.modelName;
		m_modelNumber = description.modelNumber;
		m_modelDescription = description.modelDescription;
		m_presentationURL = resolve(description.baseURL, description.presentationURL);
		String iconURL = resolve(description.baseURL, description.iconURL);
		if (iconURL != null) {
			m_icon = loadIcon(iconURL, context);
		}
	}

	private static String resolve(String baseURL, String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		try {
			return baseURL == null ? url : new URL(new URL(baseURL), url).toString();
		} catch (MalformedURLException e) {
			return url;
		}
	}

	private static Drawable loadIcon(String iconURL, Context context) {
		try {
			// A blocking network read on the calling thread.
			InputStream in = new URL(iconURL).openStream();
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				// decodeStream gives null for data that is not an image; the device then has no
				// icon.
				return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A failed icon leaves the icon null and does not stop the device from being built.
			Log.e(LOG, "icon " + iconURL + " failed", e);
			return null;
		}
	}

	/**
	 * Absolute, or null when the description names no presentation page.
	 */
	public String getPresentationURL() {
		return m_presentationURL;
	}

	public String getFriendlyName() {
		return m_friendlyName;
	}

	public String getModelName() {
		return m_modelName;
	}

	public String getModelNumber() {
		return m_modelNumber;
	}

	public String getModelDescription() {
		return m_modelDescription;
	}

	/**
	 * The description's first icon, or null.
	 */
	public Drawable getIcon() {
		return m_icon;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Device && (m_usn == null ? ((Device) o).m_usn == null : m_usn.equals(((Device) o).m_usn));
	}

	@Override
	public int hashCode() {
		return m_usn == null ? 0 : m_usn.hashCode();
	}
}
