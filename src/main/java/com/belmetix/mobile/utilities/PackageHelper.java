package com.belmetix.mobile.utilities;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This class assists with lookups and data acquisition from the package.
 *
 */
public class PackageHelper {
	
	// Constants
	private static final String BelmetixStringsBasename = "pflx_strings";
	
	// Instance variables
	private static PackageHelper instance;
	private Context context;
	/**
	 * The application's generated R class, found by reflection; it stays null if the class cannot
	 * be loaded.
	 */
	private Class myR = null;

	/**
	 * Retrieves the singleton instance of this PackageHelper.
	 * @return	PackageHelper - the singleton instance of this PackageHelper.
	 */
	public static PackageHelper getInstance() {
		// createInstance must be called first; until then this throws.
		if (instance == null) {
			throw new IllegalStateException();
		}
		return instance;
	}
	
	/**
	 * Ensures that an instance of this class has been created.
	 * @param	context	The activity that is requesting this informaton.
	 * @return	PackageHelper - the singleton instance of this PackageHelper.
	 */
	public static PackageHelper createInstance(Context context) {
		// Only the first context given is kept; later calls ignore their argument.
		if (instance == null) {
			instance = new PackageHelper(context);
		}
		return instance;		
	}
	
	/**
	 * The constructor for PackageHelper, called by the static
	 * createInstance() method in this class.
	 * @param	context	The current application context.
	 */
	protected PackageHelper(Context context) {
		try {
			// The application context is kept, so a singleton made from an activity does not
			// hold on to that activity.
			this.context = context.getApplicationContext();
			myR = Class.forName(context.getPackageName() + ".R");
		} catch (ClassNotFoundException e) {
			Log.e("Belmetix SDK", "Unknown class", e);
		}
	}
	
	public int getLayoutId(String name) {
		return getIdentifier(name, "layout");
	}

	public int getDrawableId(String name) {
		return getIdentifier(name, "drawable");
	}

	public int getItemId(String id) {
		return getIdentifier(id, "id");
	}

	public int getIdentifier(String id, String resource) {
		// A result of -1 means not found; getRawStringResource checks for a value of at least 0.
		int result = -1;
		try {
			Class clazz = getResourceClass(resource);
			if (clazz != null) {
				Field field = clazz.getDeclaredField(id);
				if (field != null) {
					// Resource ids are static fields, so the object argument to getInt has no
					// effect.
					result = field.getInt(clazz);
				}
			}
		} catch (Throwable t) {
			Log.e("Belmetix SDK", "Error reading identifier", t);
		}
		return result;
	}

	private Class getResourceClass(String className) {
		// R's nested classes are searched by simple name, such as "layout", "id" or "raw".
		Class[] classes = myR.getClasses();
		for (Class aClass : classes) {
			if (className.equals(aClass.getSimpleName())) {
				return aClass;
			}
		}
		return null;
	}

	public Properties loadBelmetixStrings() {
		// The default strings load first, and locale files then overwrite the keys they share.
		Properties props = loadBelmetixDefaultStrings();
		return loadBelmetixLocaleStrings(props);
	}
	
	public Properties loadBelmetixDefaultStrings() {
		InputStream is = getRawStringResource(BelmetixStringsBasename);
		return parseBelmetixStrings(is, new Properties());
	}

	private Properties loadBelmetixLocaleStrings(Properties props) {
		
		// Locale-specific extension (i.e. _en, _it, _en_US, _en_AU)
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		String country = locale.getCountry();
		InputStream is = null;
		String resourceName = "";
		
		if (language != null) {
			if (country != null) {
				// Tries language_country first, then language alone, e.g. pflx_strings_en_US then
				// pflx_strings_en; only the first file found is applied.
				resourceName = BelmetixStringsBasename + "_" + language + "_" + country;
				is = getRawStringResource(resourceName);
				if (is != null) {
					return parseBelmetixStrings(is, props);
				}
			}
			resourceName = BelmetixStringsBasename + "_" + language;
			is = getRawStringResource(resourceName);
			if (is != null) {
				return parseBelmetixStrings(is, props);
			}
		}
		return props;
	}

	/**
	 * Reads the stream line by line and joins the lines without separators.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		if (is != null) {
			StringBuilder sb = new StringBuilder();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					// Line breaks are dropped, so text that runs across lines is joined without a
					// separator.
					sb.append(line);
				}
			} finally {
				is.close();
			}
			return sb.toString();
		} else {
			return "";
		}
	}

	private InputStream getRawStringResource(String name) {
		InputStream is = null;
		
		JarInputStream jis = getJarInputStream();
		// Strings come from the bundled jar asset when it exists, otherwise from raw resources.
		if (jis == null) {
			int pflxStringId = getIdentifier(name, "raw");
			if (pflxStringId >= 0) {
				is = context.getResources().openRawResource(pflxStringId);
			}
		} else {
			is = getJarResource(jis, name);
		}
		return is;
	}

	private JarInputStream getJarInputStream() {
		JarInputStream jis = null;
		try {
        	// A missing asset is expected; it returns null so raw resources are used.
        	jis = new JarInputStream(context.getAssets().open("belmetix_sdk.jar"));
        }
        catch (IOException e) {
        }
		return jis;
	}

	public InputStream getJarResource(JarInputStream jis, String name) {
		JarEntry entry = null;
		try {
	        while ((entry = jis.getNextJarEntry()) != null) {
	            String entryName = entry.getName();
				// The entry's file name, less its folder and extension, must be the name itself,
				// so the base name does not match locale files.
				String fileName = entryName.substring(entryName.lastIndexOf('/') + 1);
				if (fileName.equals(name) || fileName.startsWith(name + ".")) {
					// The jar stream itself is returned, positioned at that entry, so a read gets
					// only that entry's bytes.
					return jis;
				}
			}
			jis.close();
		} catch (IOException e) {
			Log.e("Belmetix SDK", "Unknown jar resource", e);
		}
		return null;
	}

	private Properties parseBelmetixStrings(InputStream is, Properties props) {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			SAXParser sp = spf.newSAXParser();
			XMLReader reader = sp.getXMLReader();
			BelmetixStringsHandler psh = new BelmetixStringsHandler(props);
			reader.setContentHandler(psh);
			try {
				// Parsed keys go into the props passed in, which lets locale files overwrite the
				// defaults.
				reader.parse(new InputSource(is));
				return psh.getProperties();
			} catch (IOException e) {
				Log.e("Belmetix SDK", "Error reading string properties", e);
			}
		} catch (ParserConfigurationException e1) {
			Log.e("Belmetix SDK", "Error parsing string properties", e1);
		} catch (SAXException e2) {
			Log.e("Belmetix SDK", "Error on SAX parsing string properties", e2);
		}
		// On a parse error, props comes back as it was before the failed parse.
		return props;
	}	

}
