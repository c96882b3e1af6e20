package modelobjects.mediaframework.project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base for objects written as XML elements that carry an optional description and a set of named
 * properties. Both become child elements in getChildren.
 */
public abstract class AnnotatedObject extends XmlWritable {
    protected String descriptionTagName = "Description";
    protected String propertyTagName    = "Property";

    /**
     * An optional description of this object.
     */
    protected String description;

    /**
     * Mapping of property names (String) to property values
     */
    protected HashMap properties;


    /**
     * No-parameter constructor. 
     * Uses "?" as the xml element name.
     */
    protected AnnotatedObject() {
        // "?" stands in as the element name until a subclass passes a real one.
        this("?");
    }
    
    /**
     * Constructor with xml element name.
     * @param xmlElementName name of the XML element used when writing
     * this object.
     */
    protected AnnotatedObject(String xmlElementName) {
        super(xmlElementName);
    }

    /**
     * Gets the optional description of this object.
     * @return the description of this object,
     * or null if none has been set.
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * Sets the optional description of this object. 
     * @param description a text description of this object.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Gets the value associated with a property name for this object.
     * @param propertyName the name of the property whose value is to
     * be retrieved
     * @return the value of the specified property, or null
     * if no properties have been set or no property value has been
     * set for the given name.
     * @see #getProperty(java.lang.String, java.lang.Object) 
     */
    public Object getProperty(String propertyName) {
        return getProperty(propertyName, null);
    }
    
    /**
     * Gets the value associated with a property name for this object.
     * @param propertyName the name of the property whose value is to
     * be retrieved
     * @param defaultValue a value which will be returned
     * if no value has been set for the specified propertyName
     * @return the value of the specified property, or defaultValue
     * if no properties have been set for this object, or no
     * value has been set for the specified property name.
     */
    public Object getProperty(String propertyName, Object defaultValue) {
        // A property stored with a null value reads the same as an unset one, so the default is
        // returned in both cases.
        Object result = (properties == null) ? null :
                        properties.get(propertyName);
        return (result != null) ? result : defaultValue;
    }
    
    /**
     * Sets a property value of this object.
     * @param propertyName the name for the property.
     * @param propertyValue the value for the property.
     */
    public void setProperty(String propertyName, Object propertyValue) {
        // The map is created on first use, so an object without properties holds no map at all.
        if (properties == null)
            properties = new HashMap();
        properties.put(propertyName, propertyValue);
    }
    
    /**
     * Returns the set of property names specified for this object if
     * any. 
     * @return a set containing the names of the properties specified
     * for this object, or the empty set if no properties have 
     * been specified for this object.
     */
    public Set getPropertyNames() {
        // When the map exists this is its live key set, so removing a name from it removes that
        // property.
        return (properties == null) ? Collections.EMPTY_SET :
                properties.keySet();
    }
    
    /**
     * Returns the children of this object - the description
     * and property elements.
     * @return a possibly empty (but never null) list of XmlWritable
     * children (NamedProperty and PCDataElement) for this object.
     */
    public List getChildren() {
        // Order of children: the description first, then one NamedProperty per property. Property
        // order follows HashMap iteration and is not stable.
        ArrayList list = new ArrayList();
        
        // Description
        if (description != null)
            list.add(makePCDataElement(descriptionTagName,
                                       description, true));
        
        
        // Property children
        Iterator propNames = getPropertyNames().iterator();
        // If no map exists, getPropertyNames gave the empty set, so this loop never reaches
        // properties.get on a null map.
        while (propNames.hasNext()) {
            String name = (String)propNames.next();
            Object val = properties.get(name);
            list.add(new NamedProperty(propertyTagName, name, val));
        }
        
        return list;
    }


    /**
     * Gets the name of the tag to use for nodes that contain the description.
     * @return the name of the tag to use for nodes that contain the description.
     */
    public String getDescriptionTagName() {
        return descriptionTagName;
    }
    
    /**
     * Sets the name of the tag to use for nodes that contain the description.
     * @param descriptionTagName the name to use
     */
    public void setDescriptionTagName(String descriptionTagName) {
        this.descriptionTagName = descriptionTagName;
    }


    /**
     * Gets the name of the tag to use for nodes that contain the properties.
     * @return the name of the tag to use for nodes that contain the properties.
     */
    public String getPropertyTagName() {
        return propertyTagName;
    }
    
    /**
     * Sets the name of the tag to use for nodes that contain the properties.
     * @param propertyTagName the name to use
     */
    public void setPropertyTagName(String propertyTagName) {
        this.propertyTagName = propertyTagName;
    }
    
    
    
    /**
     * One property written as an empty element, with its name and value as attributes.
     */
    public static class NamedProperty extends XmlWritable {
        private String propertyName;
        private Object propertyValue;
        
        /**
         * Constructor that takes all the information for this element.
         * @param xmlElementName the name of this element
         * @param propertyName the name of the property represented by
         * this instance. Must be non-null.
         * @param propertyValue the value of the property represented by
         * this instance. May be null.
         */
        public NamedProperty(String xmlElementName, 
                             String propertyName, Object propertyValue) {
            super(xmlElementName);
            // A null name is rejected here because it is always written as the "name" attribute.
            if (propertyName == null)
                throw new IllegalArgumentException("null propertyName");
            this.propertyName = propertyName;
            this.propertyValue = propertyValue;
        }

        /**
         * Gets the name of the property represented by this object.
         * @return the non-null property name.
         */
        public String getPropertyName() {
            return propertyName;
        }

        /**
         * Gets the value of the property represented by this object. 
         * @return the value of the property. May be null.
         */
        public Object getPropertyValue() {
            return propertyValue;
        }
        
        /**
         * Returns the map of attributes for this XML element, with the
         * property name under "name" and the string representation of
         * the property value (or "null" if the value is null) under "value".
         * @return a map of XML attribute names to string
         * representations of the field values for this object.
         */
        public Map getAttributes() {
            Map attrs = super.getAttributes();
            // A null value is written as the text "null", so reading it back cannot tell null from
            // the string "null".
            String val = (propertyValue == null) ? "null" : 
                         propertyValue.toString();
            attrs.put("name", propertyName);
            attrs.put("value", val);
            return attrs;
        }

        /**
         * Ensures our children list is empty.
         * @return the empty list.
         */
        public List getChildren() {
            // Always empty: everything about a property is carried in its attributes.
            return Collections.EMPTY_LIST;
        }
    }
}
