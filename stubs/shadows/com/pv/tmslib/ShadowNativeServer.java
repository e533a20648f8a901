package com.pv.tmslib;

import android.os.Build;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native media server library behind NativeServer, which can't be had: a
 * Robolectric shadow of NativeServer's native methods. It keeps the server's options in
 * APPPATH/tms.ini, scans the folders of its content dir ("+A|/path,..."; the flag tells which media
 * types a folder shares) and counts music, pictures and videos by file extension, and answers the
 * app's RPC requests over HTTP on 127.0.0.1 at a free port. It has no UPnP side: the clients it
 * lists are the addresses and user agents that have sent it requests.
 */
@Implements(NativeServer.class)
public class ShadowNativeServer
{
	private static final String[] EXTENSIONS = {
			" mp3 m4a aac wav ogg flac wma ", // music
			" jpg jpeg png gif bmp webp ", // pictures
			" mp4 m4v 3gp avi mkv mov wmv mpg mpeg webm " }; // videos
	/** Indexing a media file (its tags, its entry in the database) takes the server this long. */
	private static final long INDEX_MS = 100;
	/** The content dir flag letter of each media type: "+M|" shares music only, "+m|" all but music. */
	private static final String TYPE_FLAGS = "MPV";

	private final Properties options = new Properties();
	private File iniFile;
	private HttpServer http;

	private final Map<String, File> objects = new HashMap<String, File>();
	private final Map<String, String> objectIds = new HashMap<String, String>();
	private final int[] counts = new int[3];
	private boolean scanning = false;
	private boolean rescan = false;
	private String lastUpdate = "never";

	private final Map<String, String[]> clients = new LinkedHashMap<String, String[]>();

	@Implementation
	protected int nativeInitialize(String appPath)
	{
		File dir = new File(appPath);
		dir.mkdirs();
		return dir.canWrite() ? 0 : 1;
	}

	@Implementation
	protected synchronized int nativeStart(String appPath, String contentdir, String language, String privacyFlag)
	{
		try
		{
			iniFile = new File(appPath, "tms.ini");
			if (iniFile.exists())
			{
				InputStream in = new FileInputStream(iniFile);
				options.load(in);
				in.close();
			}
			if (contentdir != null) options.setProperty("contentdir", contentdir);
			if (privacyFlag != null) options.setProperty("reportdevice", privacyFlag);
			options.setProperty("language", language);
			if (!options.containsKey("friendlyname")) options.setProperty("friendlyname", Build.MODEL);
			saveOptions();

			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			http.createContext("/rpc/", this::answer);
			http.start();
			startScan();
			return 0;
		}
		catch (IOException e)
		{
			return 1;
		}
	}

	@Implementation
	protected void nativeStop()
	{
		HttpServer stopping;
		// not under the lock: stop() waits for the request being answered, which takes the lock
		synchronized (this)
		{
			stopping = http;
			http = null;
		}
		if (stopping != null) stopping.stop(0);
	}

	@Implementation
	protected synchronized boolean nativeIsRunning()
	{
		return http != null;
	}

	@Implementation
	protected synchronized int nativeGetRpcPort()
	{
		return http != null ? http.getAddress().getPort() : 0;
	}

	private void saveOptions() throws IOException
	{
		OutputStream out = new FileOutputStream(iniFile);
		options.store(out, "media server options");
		out.close();
	}

	private void answer(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getRawPath().substring("/rpc/".length());
		String query = exchange.getRequestURI().getRawQuery();
		String reply;
		synchronized (this)
		{
			String address = exchange.getRemoteAddress().getAddress().getHostAddress();
			String agent = String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent"));
			if (!clients.containsKey(address + agent))
			{
				clients.put(address + agent, new String[] { Integer.toString(clients.size() + 1), address, agent, "1" });
			}
			reply = rpc(path, query == null ? "" : URLDecoder.decode(query, "UTF-8"));
		}
		byte[] body = (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private String rpc(String path, String query) throws IOException
	{
		String[] pair = query.split("=", 2);
		String value = pair.length > 1 ? pair[1] : "";
		if (path.equals("get_option"))
		{
			return options.getProperty(query);
		}
		else if (path.equals("set_option"))
		{
			options.setProperty(pair[0], value);
			saveOptions();
			return value;
		}
		else if (path.equals("rescan/"))
		{
			startScan();
			return "ok";
		}
		else if (path.equals("info_status/"))
		{
			return "dbupdate|" + (scanning ? "scanning..." : lastUpdate) + "\nmusictracks|" + counts[0]
					+ "\npictures|" + counts[1] + "\nvideos|" + counts[2] + "\nlicensestatus|none\n";
		}
		else if (path.equals("get_path"))
		{
			File file = objects.get(value);
			return file == null ? null : file.getPath();
		}
		else if (path.equals("share_local_file"))
		{
			return new File(query).isFile() ? objectId(new File(query)) : null;
		}
		else if (path.equals("version/"))
		{
			return "stand-in";
		}
		else if (path.equals("client_disable") || path.equals("client_enable"))
		{
			// a client is named by ip=, mac= or fn= (its friendly name); this server knows no MACs
			int field = pair[0].equals("ip") ? 1 : pair[0].equals("fn") ? 2 : -1;
			List<String[]> changed = new ArrayList<String[]>();
			for (String[] client : clients.values())
			{
				if (field > 0 && client[field].equals(value))
				{
					client[3] = path.equals("client_enable") ? "1" : "0";
					changed.add(client);
				}
			}
			return changed.isEmpty() ? null : clientBlocks(changed);
		}
		else if (path.equals("info_connected_clients"))
		{
			return clientBlocks(clients.values());
		}
		else if (path.equals("info_clients"))
		{
			StringBuilder pairs = new StringBuilder();
			for (String[] client : clients.values())
			{
				pairs.append(pairs.length() > 0 ? "," : "").append(client[0]).append(',').append(client[2]);
			}
			return pairs.toString();
		}
		return null;
	}

	/**
	 * One block a client: id, MAC, IP, aggregation flag, enabled flag, type, icon, icon MIME type,
	 * view name, default view flag and friendly name, each on a line, then a separator line.
	 */
	private static String clientBlocks(Iterable<String[]> clients)
	{
		StringBuilder text = new StringBuilder();
		for (String[] client : clients)
		{
			text.append(client[0]).append("\n\n").append(client[1]).append("\n0\n").append(client[3])
					.append("\n\n\n\n\n0\n").append(client[2]).append("\n##########\n");
		}
		return text.toString();
	}

	private String objectId(File file)
	{
		String id = objectIds.get(file.getPath());
		if (id == null)
		{
			id = Integer.toString(objectIds.size() + 1);
			objectIds.put(file.getPath(), id);
			objects.put(id, file);
		}
		return id;
	}

	/**
	 * A rescan asked for while a scan runs is made when that scan ends, with the content dir of then.
	 */
	private synchronized void startScan()
	{
		rescan = true;
		if (scanning) return;
		scanning = true;
		new Thread("media scan")
		{
			public void run()
			{
				boolean again = true;
				while (again)
				{
					String contentdir;
					synchronized (ShadowNativeServer.this)
					{
						rescan = false;
						contentdir = options.getProperty("contentdir", "");
					}
					int[] found = new int[3];
					List<File> media = new ArrayList<File>();
					for (String folder : contentdir.split(","))
					{
						String[] flagAndPath = folder.split("\\|", 2);
						if (flagAndPath.length == 2) scan(new File(flagAndPath[1]), flagAndPath[0], found, media);
					}
					synchronized (ShadowNativeServer.this)
					{
						System.arraycopy(found, 0, counts, 0, 3);
						for (File file : media) objectId(file);
						again = rescan;
						scanning = again;
						lastUpdate = new Date().toString();
					}
				}
			}
		}.start();
	}

	private static void scan(File folder, String flag, int[] found, List<File> media)
	{
		File[] files = folder.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
		{
			if (files[i].isDirectory())
			{
				scan(files[i], flag, found, media);
				continue;
			}
			String name = files[i].getName();
			String extension = " " + name.substring(name.lastIndexOf('.') + 1).toLowerCase() + " ";
			for (int type = 0; type < 3; type++)
			{
				if (EXTENSIONS[type].contains(extension) && shares(flag, TYPE_FLAGS.charAt(type)))
				{
					found[type]++;
					media.add(files[i]);
					try { Thread.sleep(INDEX_MS); } catch (InterruptedException e) { }
				}
			}
		}
	}

	/**
	 * "+A" shares every type and "-" none; an upper-case letter shares that type alone, a
	 * lower-case one every type but that one.
	 */
	private static boolean shares(String flag, char type)
	{
		if (flag.length() != 2 || flag.charAt(0) != '+') return false;
		char letter = flag.charAt(1);
		return letter == 'A' || (Character.isUpperCase(letter) ? letter == type : Character.toUpperCase(letter) != type);
	}
}
