package modelobjects.mediaframework.swing;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

/*
 * Handles some font family name inconsistencies between Java's AWT and
 * style sheets used by Magpie.
 *
 * Names are looked up in the JRE's font properties file. When asked to,
 * the lower-cased name is looked up as well, and a match found that way
 * is remembered for the original name.
 */

public class FontInfo
{
    /**
     * Loaded once on first use and shared by all callers; lookups that succeed only through the
     * lower-cased name add entries to it.
     */
    private static Properties fontProperties;

    public static String getNativeFontFamily(String fontFamilyName)
    {
        return getNativeFontFamily(fontFamilyName, false);
    }

    public static String getNativeFontFamily(String fontFamilyName,
            boolean checkLowerCaseAlso)
    {
        Properties fontProps = getFontProperties();
        // Entries are keyed by family name plus ".0", and the native family is the text before the
        // first comma, so an entry "a,b" yields "a".
        String entry = fontProps.getProperty(fontFamilyName+".0");
        if (entry != null)
        {
            int comma = entry.indexOf(',');
            return (comma==-1) ? entry : entry.substring(0,comma);
        }
        else if (checkLowerCaseAlso)
        {
            String lowerCase = fontFamilyName.toLowerCase();
            // Passing false stops the recursion after one level. The identity check below still
            // counts a match whose text equals the lower-cased name, because that text is a
            // different object.
            String result = getNativeFontFamily(lowerCase, false);
            // the same reference comes back when no entry was found
            if (result == lowerCase)
                return fontFamilyName;
            else
            {
                // Stores the match under the original spelling, so later calls find it without
                // lower-casing again.
                fontProps.setProperty(fontFamilyName+".0", result);
                return result;
            }
        }
        else
            return fontFamilyName;
    }

    static Properties getFontProperties()
    {
        if (fontProperties == null)
        {
            synchronized (FontInfo.class)
            {
                if (fontProperties == null)
                {
                    try {
                        // The country-specific file is tried first, then the generic one, then
                        // fontconfig.properties.src. If none exists, the set stays empty and every
                        // name maps to itself.
                        Locale locale = Locale.getDefault();
                        String country = locale.getCountry();
                        File javaHomeDir = new File(System
                                .getProperty("java.home"));
                        File fontPropsFile = new File(javaHomeDir,
                                "lib/font.properties."+country);
                        if (!fontPropsFile.exists())
                            fontPropsFile = new File(javaHomeDir,
                                    "lib/font.properties");
// Linux Sun Java font configuration file?
                        if (!fontPropsFile.exists())
                            fontPropsFile = new File(javaHomeDir,
                                    "lib/fontconfig.properties.src");

                        // Assigned before loading, so a read failure leaves a non-null, possibly
                        // partial set and loading is never attempted again.
                        fontProperties = new Properties();
                        if (fontPropsFile.exists())
                        {
                            FileInputStream fontPropsStream =
                                new FileInputStream(fontPropsFile);
                            fontProperties.load(fontPropsStream);
                            fontPropsStream.close();
                        }
                    } catch (IOException ioe) {
                        System.out.println("Could not read font.properties: "+ioe);
                    }
                }
            }
        }
        return fontProperties;
    }
}
