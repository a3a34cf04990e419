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
 * The package helper is a class that handles the abstractness of finding resources inside or outside of a jar.
 * It follows the singleton pattern - use {@link #getInstance()} to get access to it.
 *
 */
public class PackageHelper {

    /** Contains the base used to load belmetix string resource files */
    private final static String BelmetixStringsBasename = "pflx_strings";

    /** The instance of the package helper */
    private static PackageHelper instance;
    /** A way to get to the current R */
    private Class myR = null;
    /** The context of the application */
    private Context context;

    /**
     * Retrieves the static instance of the {@link PackageHelper}.
     * @see #createInstance(Context)
     * @return
     * @throws
     * IllegalStateException if this isn't instantiated yet
     */
    public static PackageHelper getInstance() {
        // createInstance must run once before this; until then it throws.
        if(instance == null) {
            throw new IllegalStateException();
        }

        return instance;
    }

    /**
     * Alternative way to get the instance of the static class - for use the first time.
     * @param context
     * The context of this application (used to find the context to look up resources)
     * @return
     */
    public static PackageHelper createInstance(Context context) {
        // The first context wins. Later calls return the existing instance and ignore their
        // context.
        if(instance == null) {
            instance = new PackageHelper(context);
        }

        return instance;
    }

    /**
     * Creates the ctor with the given context, getting access to the current application R
     * @param context
     */
    protected PackageHelper(Context context) {
        // If R is not found, myR stays null and every identifier lookup returns -1 through the
        // catch in getIdentifier.
        try {
            this.context = context;
            // The SDK's resources must be compiled into the host app's own R, which is named from
            // the app's package.
            myR = Class.forName(context.getPackageName() + ".R");
        } catch (ClassNotFoundException e) {
            Log.e("Belmetix SDK", "Unknown class", e);
        }
    }

    /**
     * Determines the resource identifier for a given layout name.
     * @param layoutName
     * The string representation of the layout name to retrieve.
     * @return
     * The resource identifier of the layout.
     */
    public int getLayoutId(String layoutName) {
        return getIdentifier(layoutName, "layout");
    }

    /**
     * Determines the resource identifier for a given drawable name.
     * @param drawableName
     * The string representation of the drawable name to retrieve.
     * @return
     * The resource identifier of the drawable.
     */
    public int getDrawableId(String drawableName) {
        return getIdentifier(drawableName, "drawable");
    }

    /**
     * Does the work to get an id from the current package.
     * If the package has changed since this object was created, this will not work.
     * @param idName
     * The name of the id such as drawable identifier or the identifier of the layout
     * @return
     * The current package id that this class was instantiate was in.  Will be -1 if the id isn't found in the package.
     */
    public int getItemId(String idName) {
        return getIdentifier(idName, "id");
    }

    /**
     * Gets an identifier to the resource in package.R.<something>.  Uses reflection to get this, and returns -1
     * if reflection doesn't work.
     * @param itemName
     * The name of the item to find in package.R.<something>.
     * @param resourceClassName
     * The something that comes after package.R.
     * @return
     * The identifier of the specific resource in package.R.something, or -1 if it isn't found.
     */
    public int getIdentifier(String itemName, String resourceClassName) {
        // -1 means not found. Any failure, including a missing R, resource class or field, is
        // logged and becomes -1, so callers must check the result before use.
        int result = -1;
        try {
            Class resourceClass = getResourceClass(resourceClassName);
            if(resourceClass != null) {
                Field resourceIdField = resourceClass.getDeclaredField(itemName);
                if(resourceIdField != null) {
                    // The argument is ignored for a static field such as an R constant.
                    result = resourceIdField.getInt(resourceClass);
                }
            }
        } catch(Throwable t) {
            Log.e("Belmetix SDK","Error reading identifier", t);
        }
        return result;
    }

    /**
     * Gets the class inside the R using R.something.
     * @param resourceClassName
     * The something to find
     * @return
     * The given resource if it's found, null otherwise.
     */
    private Class getResourceClass(String resourceClassName) {
        Class resourceClass = null;
        // R's nested classes are matched by simple name, so "layout" finds R.layout.
        Class[] myRClasses = myR.getClasses();
        for(Class clazz : myRClasses) {
            if(resourceClassName.equals(clazz.getSimpleName())) {
                resourceClass = clazz;
                break;
            }
        }

        return resourceClass;
    }

    /**
     * Loads all of the string properties.  If there is an overridden string value based on locale, it will be
     * used instead.
     * @return
     * The properties with the default and potentially overridden values set.
     */
    public Properties loadBelmetixStrings() {
        // Do the default first, then check for specific locales (German, Spanish, etc.) which will override
        Properties retVal = loadBelmetixDefaultStrings();
        // The defaults are passed in as the base that the locale file is parsed over.
        retVal = loadBelmetixLocaleStrings(retVal);
        return retVal;
    }

    /**
     * Loads the default language string files.
     * @return
     * A Properties object that contains default values.
     */
    public Properties loadBelmetixDefaultStrings() {
        // In jar mode this returns the jar stream positioned at the first entry whose name
        // contains the base name.
        InputStream inputStream = getRawStringResource(BelmetixStringsBasename);
        return parseBelmetixStrings(inputStream, new Properties());
    }

    /**
     * Loads in the pflx strings by given locale if they are specified.
     * @param properties
     * The default set of strings, which we override
     * @return
     * The set of properties with the values overridden if they exist.  Warning: This will override all of the current
     * properties without preserving the properties.
     */
    private Properties loadBelmetixLocaleStrings(Properties properties) {
        Locale currentLocale = Locale.getDefault();
        String language = currentLocale.getLanguage();
        String country = currentLocale.getCountry();
        String pflxFileName = "";
        InputStream inputStream = null;

        // Try language + country first, then fall back to language alone.
        if(language != null) {
            if(country != null) {
                // For language de and country DE, this tries pflx_strings_de_DE first, then
                // pflx_strings_de.
                pflxFileName = BelmetixStringsBasename + "_" + language + "_" + country;
                inputStream = getRawStringResource(pflxFileName);
                // Once the language-plus-country file is found, the language-only file is not
                // read.
                if(inputStream != null) {
                    return parseBelmetixStrings(inputStream, properties);
                }
            }
            pflxFileName = BelmetixStringsBasename + "_" + language;
            inputStream = getRawStringResource(pflxFileName);
            // With no locale file, the defaults are returned unchanged.
            return inputStream != null ? parseBelmetixStrings(inputStream, properties) : properties;
        }

        return properties;
    }

    /**
     * Parses the belmetix strings from the given stream.
     * @param inputStream
     * The stream to parse.
     * @param properties
     * The set of properties to initialize.  It might have old values in it, but these will be overridden
     * by the parsed values if the string names are the same.
     * @return
     * The same properties object that was passed in, supplemented with the parsed belmetix strings
     */
    private Properties parseBelmetixStrings(InputStream inputStream, Properties properties) {
        // A new parser is created on each call; parsers are not shared.
        SAXParserFactory theSAXParserFactory = SAXParserFactory.newInstance();
        try {
            SAXParser theSAXParser = theSAXParserFactory.newSAXParser();
            XMLReader theReader = theSAXParser.getXMLReader();
            // The handler starts from the given properties, so parsed keys replace same-named
            // ones.
            BelmetixStringsHandler psh = new BelmetixStringsHandler(properties);
            theReader.setContentHandler(psh);
            try {
                theReader.parse(new InputSource(inputStream));
            } catch (IOException e) {
                // A read error returns the given properties without logging.
                return properties;
            }
            Properties retVal = psh.getProperties();
            return retVal;
        } catch (ParserConfigurationException e) {
            Log.e("Belmetix SDK","Error parsing string properties", e);
        } catch (SAXException e) {
            Log.e("Belmetix SDK","Error on SAX parsing string properties", e);
        }

        // Parser setup and SAX errors are logged and also return the given properties.
        return properties;
    }

    /**
     * Gets the contents of the string resource specified by the resource name
     * @param resourceName
     * The name of the raw resource
     * @return
     * The contents of the resource or null if the resource is not found
     */
    private InputStream getRawStringResource(String resourceName) {
        InputStream inputStream = null;
        JarInputStream jis = getJarInputStream();
        // With no belmetix_sdk.jar asset, resources are looked up in the app's R. Otherwise the
        // jar is scanned.
        if(jis == null) { // IDE
            int pflxStringId = getIdentifier(resourceName, "raw");
            // Guards against the -1 that getIdentifier returns for a missing name.
            if(pflxStringId >= 0) {
                inputStream = context.getResources().openRawResource(pflxStringId);
            }
        } else{ // Jar
            inputStream = getJarResource(jis, resourceName);
        }

        return inputStream;
    }

    /**
     * Gets an input stream to the Belmetix jar in the application assets.
     * @return
     * The input stream or null if there isn't one (such as when running straight from R, resources are located
     * in different places)
     */
    private JarInputStream getJarInputStream() {
        JarInputStream jis = null;
        try {
            // A fresh stream is opened from the asset on each lookup. An IOException is taken to
            // mean the asset is absent.
            jis = new JarInputStream(context.getAssets().open("belmetix_sdk.jar"));
        } catch (IOException e) {
            // Snuff... if this is the case, we're just in the IDE, classes should be separate.
        }
        return jis;
    }

    /**
     * Gets an inputstream to a certain resource inside a getJar represented.
     * @param jis
     * The jar input stream to extract from
     * @param pflxStringResource
     * The name of the file that we are looking to extract out of it.
     * @return
     * The filled-in input stream if the given resource exists, otherwise, null.
     */
    public InputStream getJarResource(JarInputStream jis, String pflxStringResource) {
        JarEntry jarEntry = null;
        try {
            while((jarEntry = jis.getNextJarEntry()) != null) {
                String name = jarEntry.getName();
                // Matches by substring, taking the first entry in jar order whose name contains
                // the text.
                if(name.contains(pflxStringResource)) {
                    // The jar stream itself is returned, positioned at the entry, and reads stop
                    // at the end of that entry. The caller owns the stream.
                    return jis;
                }
            }
        } catch (IOException e) {
            Log.e("Belmetix SDK","Unknown jar resource", e);
        }
        return null;
    }

    /**
     * Converts an input stream to a string.
     * @param inputStream
     * The input stream to convert.
     * @return
     * The lines of this input stream (read as UTF-8) joined without line breaks.
     * @throws IOException
     * If we end up needing it.
     */
    public static String convertStreamToString(InputStream inputStream) throws IOException {
        // A null stream gives an empty string, not an exception.
        if(inputStream != null) {
            StringBuilder builder = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(inputStream, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks, so "a" and "b" on two lines become "ab".
                    builder.append(line);
                }
            } finally {
                // The given stream is closed even when reading fails.
                inputStream.close();
            }
            return builder.toString();
        } else {
            return "";
        }
    }
}
