/*
 * Rewrites a text file in place, replacing each match of a pattern on every line, and can keep the
 * untouched file under a backup name. main sets up log4j file logging, with the root level string
 * ON for exactly five arguments and OFF otherwise, and requires at least four arguments. With six
 * arguments it swaps the replacement for the host's address, then calls replace. replace holds
 * every line in memory, adds to the shared static line counters, moves the source to the backup
 * name and writes the new lines under the original name. Regex replaceAll is used unless the
 * static block finds it missing, which switches to the literal searchAndReplace.
 */
package textchange;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class TextChange {
	private static String OUTFILE_KEY = "outfile";
	private static Logger logger = Logger.getLogger(TextChange.class);
	private static int changedLines = 0;
	private static int totalLines = 0;
	/**
	 * 14 selects the regex String.replaceAll path and 13 selects the literal searchAndReplace
	 * path; the static block below may lower it to 13.
	 */
	private static int whichSearchMethod = 14; //13=searchAndReplace method, 14=String.replaceAll method.
	
	// Fall back to searchAndReplace when the runtime has no String.replaceAll.
	static {
		// The throwaway call on empty strings probes for the method, so a runtime lacking it
		// raises NoSuchMethodError here rather than inside replace.
		try {
			"".replaceAll("","");
		} catch (NoSuchMethodError err) {
			whichSearchMethod = 13;
		}
	}
			
	/**
	*  getDottedIpaddressWithPort -- convenience method for returning a string<br>
	*  of numbers and dots which represent the server's ipaddress in dotted format.<br>
	*/
	private static String getDottedIpaddressWithPort(String port) {
		// Any lookup failure is thrown on, so main stops before the file is touched.
		String localhost;
		try {
			InetAddress addr = InetAddress.getLocalHost();
			if (port.equalsIgnoreCase("80")) {
				localhost = addr.getHostAddress();
			} else {
				localhost = addr.getHostAddress()+":"+port;
			}
		} catch (Exception ex) {
			logger.info("getDottedIpaddressWithPort exception");
			throw new IllegalStateException("getDottedIpaddressWithPort exception", ex);
		}
		return localhost;
	}

	public static void main(String[] args) {
		if (args.length == 5) {
			startLogging("ON");
		} else {
			startLogging("OFF");
		}
		for (int i=0; i<args.length; i++) {
			logger.info("arg" + i + " " + args[i]);
		}
		
		//1st arg is filename, 2nd is backup filename, 3rd is regex to find, 4th is the replacement text
        if (args.length < 4) {
    		logger.info("textchange called with "+args.length+" args, need 4 or more args to run.");
    		System.exit(0);
        }
        try {
			String filename = args[0];
			String backupFilename = args[1];
			String pattern = args[2];
			String replaceText = args[3];
			//with 6 args, the replacement is the box's dotted ipaddress,
			//with the port from the 6th arg appended unless it is 80.
			if (args.length == 6) {
				replaceText = getDottedIpaddressWithPort(args[5]);
			}
			replace(filename,backupFilename,pattern,replaceText);

			logger.info("changed lines " + changedLines);
			logger.info("total   lines " + totalLines);
			System.exit(0);
        } catch (Exception e) {
            logger.error("Exception", e);
            System.err.println("textchange: " + e);
            System.exit(1);
        }
    }

	/*
		The purpose of this class method:
			to take the filename and search for all occurrences of pattern and replace them with replaceText.
			replaceText can be left blank, both old text and new text can be a regex.
	*/
    public static void replace(String filename,String backupFilename,String pattern, String replaceText) throws IOException {
        if (filename == null) {
            throw new NullPointerException("The filename passed in was null.");
        } else if (replaceText == null) {
            // A null replacement becomes empty, so every match is simply deleted.
            replaceText = "";
        }
		String line = null;
		String modLine = null;

        File sourceFile = new File(filename);
        BufferedReader reader = new BufferedReader(new FileReader(sourceFile));
        Vector v = new Vector();
        // The whole file is buffered before anything is written, so the source can be renamed away
        // before the output file is opened.
        try {
            while ((line = reader.readLine()) != null) {
				if (whichSearchMethod == 14) {
					// The pattern is a regex, and in replaceText the characters $ and backslash are
					// special, so "$1" inserts the first captured group.
					modLine = line.replaceAll(pattern, replaceText);
					// Counts changed lines, not matches: a line with three matches adds one.
					if (modLine.compareTo(line) != 0) { changedLines++; }
					v.add(modLine);
				} else {
					modLine = searchAndReplace(line,pattern,replaceText);
					if (modLine.compareTo(line) != 0) { changedLines++; }
					v.add(modLine);
				}
				totalLines++;
            }
        } finally {
            // The reader must be closed, even after a failure, before the source file is renamed.
            reader.close();
        }

		// Keep the original file under the backup name before rewriting it.
		if (backupFilename != null) { 
			File backupfile = new File( backupFilename );
			// Deleting any existing backup first clears the target name for the move, which
			// throws if the original cannot be kept, before anything is written.
			backupfile.delete();
			Files.move(sourceFile.toPath(), backupfile.toPath());
		}

        // FileWriter creates or truncates the file, and println ends each line with the platform
        // separator, so the original line endings may change.
        PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(filename)));
        Iterator iterator = v.iterator();
        while (iterator.hasNext()) {
            line = (String)iterator.next();
            writer.println(line);
        }
        writer.close();
        return;
    }

	/**
	 * Matches find literally, not as a regex. For example, with s "a-b-c", find "-" and replace
	 * "+", the search finds index 1 to give "a+b-c", resumes at 2, finds 3 to give "a+b+c", then
	 * indexOf returns -1 and the loop stops.
	 */
	public static String searchAndReplace(String s, String find, String replace) {
		if (s == null) {
			return null;
		} else if (replace == null) {
			replace = "";
		}
		int nextMatch = -1;
		StringBuffer sb = new StringBuffer(s);
		while (nextMatch < sb.length()) {
			nextMatch = s.indexOf(find, nextMatch);
			if (nextMatch == -1) break;
			sb.replace(nextMatch, nextMatch + find.length(), replace);
			// Refreshing s keeps the indexes from indexOf in step with sb after the replacement
			// changes its length.
			s = sb.toString();
			// continue searching after the inserted replacement
			nextMatch = nextMatch + replace.length();
		}
		return sb.toString();
	}

    /**
     * Builds the log4j configuration in memory: a rolling textchange.log in the working directory,
     * appended to, capped at 2048KB with one backup file.
     */
    private static void startLogging(String mylogging) {
		Properties props = new Properties();
		props.setProperty("log4j.rootLogger", mylogging+", "+OUTFILE_KEY);
		props.setProperty("log4j.appender."+OUTFILE_KEY, "org.apache.log4j.RollingFileAppender");
		props.setProperty("log4j.appender."+OUTFILE_KEY+".File", "textchange.log");
		props.setProperty("log4j.appender."+OUTFILE_KEY+".Append", "true");
		props.setProperty("log4j.appender."+OUTFILE_KEY+".layout.ConversionPattern", "%d %-5p %-12t %-35c{1} - %m%n");
		props.setProperty("log4j.appender."+OUTFILE_KEY+".MaxBackupIndex", "1");
		props.setProperty("log4j.appender."+OUTFILE_KEY+".layout", "org.apache.log4j.PatternLayout");
		props.setProperty("log4j.appender."+OUTFILE_KEY+".MaxFileSize", "2048KB");
		props.setProperty("log4j.appender."+OUTFILE_KEY+".ImmediateFlush", "true");
		PropertyConfigurator.configure(props);
	}

}//end class TextChange
