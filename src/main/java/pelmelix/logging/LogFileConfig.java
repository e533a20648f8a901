package pelmelix.logging;

import com.google.code.microlog4android.Level;
import com.pv.contsync.util.AppConstants;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The file appender that the logger configuration file asks for: each record is formatted and
 * added as one line to the named file, under the root folder.
 */
public final class LogFileConfig extends BaseLogAppender {

	private String fileName;
	private PrintWriter writer;

	/**
	 * Until activate succeeds, enabled stays false, so append drops every record and never touches
	 * the null writer.
	 */
	public final void initialize() {
		this.enabled = false;
		this.writer = null;
	}

	public final void setFileName(final String fileName) {
		this.fileName = fileName;
	}

	@Override
	public final void activate() throws IOException {
		final File file = new File(AppConstants.ROOT_DIR, fileName);
		// mkdirs lets fileName name subfolders of the root folder. Its result is not checked: a
		// folder that can't be made shows up as the FileWriter's IOException.
		file.getParentFile().mkdirs();
		// Append mode keeps earlier lines. Autoflush makes each println reach the file at once.
		writer = new PrintWriter(new FileWriter(file, true), true);
		// Set only after the writer exists, so append never writes to a null writer.
		this.enabled = true;
	}

	@Override
	public final synchronized void append(final String tag, final String requestor, final long timeStamp, final Level level, final Object msg, final Throwable exception) {
		if (this.enabled) {
			writer.println(formatter.format(tag, requestor, timeStamp, level, msg, exception));
		}
	}
}
