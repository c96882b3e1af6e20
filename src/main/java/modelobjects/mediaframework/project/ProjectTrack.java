/*
 * Holds the shared state of a named, localized track: a type, a name, a Locale, a detached flag
 * and an ordered list of entries, on top of AnnotatedObject's attributes and properties. For XML
 * output, getAttributes copies the current fields into attributes on each call, and getChildren
 * lists the entries after the superclass's children.
 */
package modelobjects.mediaframework.project;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class ProjectTrack extends AnnotatedObject {

  public ProjectTrack( String objectType,
                       String trackType,
                       String trackName,
                       Locale locale) {
    super(objectType);
    this.trackType   = trackType;
    this.trackName   = trackName;
    this.locale      = locale;
    // Entries start empty and keep insertion order unless inserted at an index.
    this.trackEntries = new ArrayList();
  }

  public String getTrackType() {
    return this.trackType;
  }

  public String getTrackName() {
    return this.trackName;
  }
  public void setTrackName( String name) {
    this.trackName = name;
  }

  public Locale getLocale() {
    return this.locale;
  }
  public void setLocale( Locale locale) {
    this.locale = locale;
  }

  /**
   * For example, trackType "audio" and trackName "English" give "audio - English", which toString
   * also returns.
   */
  public String getName() {
    return getTrackType()+" - "+getTrackName();
  }

  /**
   * Returns the live list, so changes a caller makes to it alter the track directly.
   */
  public List getTrackEntries() {
    return this.trackEntries;
  }

  public void setTrackEntries( List entries) {
    this.trackEntries = entries;
  }

  public void addTrackEntry( XmlWritable entry) {
    trackEntries.add( entry);
  }
  /**
   * The index follows List.add: 0 inserts at the front, size() appends, and anything outside
   * 0..size() throws IndexOutOfBoundsException.
   */
  public void addTrackEntry( XmlWritable entry, int index) {
    trackEntries.add( index, entry);
  }

  public String toString() { return getName(); }

  /**
   * Refreshes the attribute map from the fields before returning it, so changes made through the
   * setters appear on the next call. The display names of language and country are kept as
   * properties, falling back to any stored property value when the Locale returns null.
   */
  public Map getAttributes() {
    setAttribute( "trackType", trackType);
    setAttribute( "trackName", trackName);
    setAttribute( "language-code", locale.getLanguage());
    String languageName = locale.getDisplayLanguage();
    if (languageName == null) {
      languageName = (String) getProperty( "language-name");
    }
    if ( languageName != null) {
      setProperty( "language-name", languageName);
    }

    String country = locale.getCountry();
    // Locale("en", "US") adds country-code "US"; Locale("en", "") clears the country attribute
    // and name that an earlier locale set.
    if ( (country != null) && (country.length() != 0)) {
      setAttribute( "country-code", country);
      // we set the name explicitly as a property.
      String countryName = locale.getDisplayCountry();
      if (countryName == null) {
        countryName = (String) getProperty( "country-name");
      }
      if ( countryName != null) {
        setProperty( "country-name", countryName);
      }
    }
    else {
      setAttribute( "country-code", null);
      getPropertyNames().remove( "country-name");
    }
    return super.getAttributes();
  }

  public List getChildren() {
    // Entries are appended to the superclass's list, so they come after its children.
    List children = super.getChildren();
    children.addAll( trackEntries);
    return children;
  }

  public boolean isDetached() {
    return this.detached;
  }
  public void setDetached( boolean detached) {
    this.detached = detached;
  }

  private String trackType;
  private String trackName;
  private Locale locale;

  private boolean detached;

  private List trackEntries;
}
