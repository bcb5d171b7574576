// Stand-in for a Firebase database snapshot (see FirebaseDatabase): a copy of one node of the tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot
{
    private final Object value;

    DataSnapshot(Object value)
    {
        this.value = value;
    }

    /** base followed by the names of a "a/b" path. */
    static List<String> append(List<String> base, String path)
    {
        List<String> result = new ArrayList<>(base);
        for (String part : path.split("/"))
            if (!part.isEmpty())
                result.add(part);
        return result;
    }

    static Object find(Object node, List<String> path)
    {
        for (String name : path)
        {
            if (!(node instanceof Map))
                return null;
            node = ((Map<?, ?>) node).get(name);
        }
        return node;
    }

    public boolean exists()
    {
        return value != null;
    }

    /** The value as written, or for a node with children a Map of them; null when absent. */
    public Object getValue()
    {
        return value;
    }

    public DataSnapshot child(String path)
    {
        return new DataSnapshot(find(value, append(new ArrayList<String>(), path)));
    }

    public Iterable<DataSnapshot> getChildren()
    {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map)
            for (Object child : ((Map<?, ?>) value).values())
                children.add(new DataSnapshot(child));
        return children;
    }
}
