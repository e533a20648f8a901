/*
 * Writes a logger config that names a log file and the INFO level, then builds a logger from it.
 * It reads the file back from the app root folder and checks that an INFO line appears in the
 * "[INFO]-" format, with its placeholder filled in, and that a DEBUG line is filtered out.
 */
package net;

import static org.junit.Assert.assertTrue;

import com.pv.contsync.util.AppConstants;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggerProviderTest {

	@Test
	public void loggerWritesThroughTheFileAppenderOfTheConfigFile() throws Exception {
		File config = new File(AppConstants.LOG_CONFIG);
		config.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(config)) {
			// The log file name is relative, and the file is then read from AppConstants.ROOT_DIR.
			writer.write("<config><logfilename>test.log</logfilename><loglevel>INFO</loglevel></config>");
		}
		org.slf4j.Logger logger = new LoggerProvider(LoggerProviderTest.class.getPackage().toString(), "LoggerProviderTest")
				.createLogger(AppConstants.LOG_CONFIG);
		logger.debug("below the level");
		logger.info("sync of {} started", "music");

		String log = new String(Files.readAllBytes(new File(AppConstants.ROOT_DIR, "test.log").toPath()));
		// The "{}" placeholder is filled with "music", so the line reads "sync of music started".
		assertTrue(log, log.contains("[INFO]-sync of music started"));
		assertTrue(log, !log.contains("below the level"));
	}
}
