package com.pv.contsync;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * Debian's apache2 with mod_dav, dav_fs and auth_digest on 127.0.0.1, started for a test class
 * and stopped after it. Its folder /dav/ asks for the user and password below; the rest is open.
 */
public final class WebdavTestServer {

	public static final String USER = "sync";
	public static final String PASSWORD = "secret";

	public final int port;
	private final File dir;
	private final Process process;

	public WebdavTestServer() throws Exception {
		dir = Files.createTempDirectory("webdav").toFile();
		// Port 0 lets the system pick a free port. The socket is closed here so that apache2 can
		// bind the port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The digest file stores MD5 of user:realm:password, and the realm must equal AuthName
		// webdav. BigInteger drops leading zero digits, so the next line pads the result back to
		// 32 hex digits.
		String digest = new BigInteger(1, MessageDigest.getInstance("MD5")
				.digest((USER + ":webdav:" + PASSWORD).getBytes())).toString(16);
		write(new File(dir, "users"), USER + ":webdav:" + String.format("%32s", digest).replace(' ', '0') + "\n");
		StringBuilder conf = new StringBuilder();
		for (String module : new String[] { "mpm_prefork", "authz_core", "authn_core", "authn_file", "authz_user",
				"auth_digest", "autoindex", "dav", "dav_fs" }) {
			conf.append("LoadModule " + module + "_module /usr/lib/apache2/modules/mod_" + module + ".so\n");
		}
		conf.append("ServerName 127.0.0.1\nListen 127.0.0.1:" + port + "\nUser www-data\nGroup www-data\n"
				+ "PidFile " + dir + "/httpd.pid\nErrorLog " + dir + "/error.log\nDefaultRuntimeDir " + dir + "\n"
				+ "DocumentRoot " + dir + "/www\nDavLockDB " + dir + "/DavLock\n"
				+ "<Directory " + dir + "/www>\n Options Indexes\n Require all granted\n</Directory>\n"
				+ "<Location /dav/>\n Dav On\n AuthType Digest\n AuthName webdav\n AuthDigestProvider file\n"
				+ " AuthUserFile " + dir + "/users\n Require valid-user\n</Location>\n");
		write(new File(dir, "httpd.conf"), conf.toString());
		folder("dav");
		// -DNO_DETACH keeps apache2 in the foreground, so that this process is the server and
		// destroying it stops the server.
		process = new ProcessBuilder("/usr/sbin/apache2", "-f", dir + "/httpd.conf", "-DNO_DETACH")
				.redirectErrorStream(true).redirectOutput(new File(dir, "out.log")).start();
		// Polls every 50 ms and gives up after about 100 tries, or at once if apache2 has exited,
		// quoting its output.
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch (IOException e) {
				if (i > 100 || !process.isAlive()) {
					throw new IOException("apache2 did not start: " + new String(Files.readAllBytes(new File(dir, "out.log").toPath())));
				}
				Thread.sleep(50);
			}
		}
	}

	/** The URL of a path below /dav/. */
	public String url(String path) {
		return "http://127.0.0.1:" + port + "/dav/" + path;
	}

	/** The server's file of a path below the document root. */
	public File file(String path) {
		return new File(dir, "www/" + path);
	}

	/** Makes a folder below the document root that the server may change. */
	public File folder(String path) {
		File folder = file(path);
		folder.mkdirs();
		share(folder);
		return folder;
	}

	/** Writes a file below the document root that the server may change. */
	public File put(String path, String text) throws IOException {
		File file = file(path);
		file.getParentFile().mkdirs();
		write(file, text);
		share(file);
		return file;
	}

	public void stop() throws Exception {
		process.destroy();
		process.waitFor();
		// rm -rf removes the whole tree in one call, including files the server wrote; File.delete
		// does not recurse.
		new ProcessBuilder("rm", "-rf", dir.getPath()).start().waitFor();
	}

	/** Opens the file and its folders up to the server's own folder to the server's user. */
	private void share(File file) {
		// Goes up to the parent of dir, so dir itself is opened too; the server's user needs every
		// folder on the path.
		for (File f = file; !f.equals(dir.getParentFile()); f = f.getParentFile()) {
			f.setWritable(true, false);
			f.setReadable(true, false);
			// Only folders need execute permission, which lets the server's user enter them.
			f.setExecutable(f.isDirectory(), false);
		}
	}

	public static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		try (Writer writer = new FileWriter(file)) {
			writer.write(text);
		}
	}
}
