package com.cynonex.EvUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A named node of a request or reply body: a text value, string attributes and child nodes.
 * A field of a JSON object is a leaf child (name and value), a nested object a child with children,
 * and an array a child with isArray set whose children are its elements. Attributes are the
 * header-style values of a node; DCPacketUtil writes children only.
 */
public class JsonParams
{
    /** The node stands for a list: its children are the elements, their names are not used. */
    public boolean isArray = false;

    private String name = null;
    private String value = null;
    private final Map<String, String> attrs = new LinkedHashMap<String, String>();
    private final List<JsonParams> children = new ArrayList<JsonParams>();

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /** The text of a leaf node. */
    public String getValue()
    {
        return value;
    }

    public void setAttr(String key, String value)
    {
        attrs.put(key, value);
    }

    public Set<String> getAttrNames()
    {
        return attrs.keySet();
    }

    public void addChild(JsonParams child)
    {
        children.add(child);
    }

    public JsonParams getChild(int index)
    {
        return (index >= 0 && index < children.size()) ? children.get(index) : null;
    }

    public int getChildCount()
    {
        return children.size();
    }

    public int size()
    {
        return children.size();
    }

    /** The first child with this name, or null. */
    public JsonParams findChild(String name)
    {
        for (JsonParams child : children)
        {
            if (name != null && name.equals(child.name))
            {
                return child;
            }
        }
        return null;
    }

    /** Adds a leaf child, even when one of the same name exists. */
    public void addElement(String key, String value)
    {
        JsonParams leaf = new JsonParams();
        leaf.name = key;
        leaf.value = value;
        children.add(leaf);
    }

    /** Sets the leaf child of this name, adding it when there is none. */
    public void put(String key, String value)
    {
        JsonParams child = findChild(key);
        if (child != null && child.children.isEmpty())
        {
            child.value = value;
        }
        else
        {
            addElement(key, value);
        }
    }

    /** The value of the leaf child of this name, else the attribute of this name, else null. */
    public String getString(String key)
    {
        JsonParams child = findChild(key);
        if (child != null && child.children.isEmpty())
        {
            return child.value;
        }
        return attrs.get(key);
    }

    public String get(String key)
    {
        return getString(key);
    }

    public String getValue(String key)
    {
        return getString(key);
    }

    public String getText(String key)
    {
        return getString(key);
    }

    public String getAttr(String key)
    {
        return getString(key);
    }

    /** Takes over the other node's attributes and children (the top level of a parsed reply). */
    public void merge(JsonParams other)
    {
        if (other == null)
        {
            return;
        }
        attrs.putAll(other.attrs);
        children.addAll(other.children);
        isArray |= other.isArray;
    }

    public void clear()
    {
        value = null;
        attrs.clear();
        children.clear();
        isArray = false;
    }
}
