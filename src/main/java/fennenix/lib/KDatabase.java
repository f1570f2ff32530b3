package fennenix.lib;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * A plain text settings file of sections and keys:
 * <pre>
 * [FennenixTrax]
 * CompassRing=128
 * </pre>
 */
public class KDatabase {
String path;

public KDatabase(String path) { this.path = path; }

/** The key's text in that section, or def when the file, section or key is missing. */
public String get(String section, String key, String def) {
	String sect = null, line;
	try (BufferedReader in = new BufferedReader(new FileReader(path))) {
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.startsWith("[") && line.endsWith("]")) sect = line.substring(1, line.length() - 1).trim();
			else if (section.equalsIgnoreCase(sect) && line.contains("=") && line.substring(0, line.indexOf('=')).trim().equalsIgnoreCase(key))
				return line.substring(line.indexOf('=') + 1).trim();
		}
	} catch (Exception e) { }
	return def;
}
public int get(String section, String key, int def) {
	try { return Integer.parseInt(get(section, key, String.valueOf(def))); }
	catch (NumberFormatException e) { return def; }
}
}
