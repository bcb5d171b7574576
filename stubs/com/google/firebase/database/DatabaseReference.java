// Stand-in for a Firebase database reference (see FirebaseDatabase): a path into one in-memory tree
// shared by the whole process. A node with children is a Map; a leaf holds the value as written.
// Listeners are called on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference
{
    private static final Map<String, Object> root = new TreeMap<>();
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    private final List<String> path;

    DatabaseReference(List<String> path)
    {
        this.path = path;
    }

    public interface CompletionListener
    {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }

    /** A reference to a path below this one; "a/b" goes down two levels. */
    public DatabaseReference child(String pathString)
    {
        return new DatabaseReference(DataSnapshot.append(path, pathString));
    }

    /** A child with a fresh key of 20 letters and digits. */
    public DatabaseReference push()
    {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 20; i++)
            key.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
        return child(key.toString());
    }

    public void setValue(Object value)
    {
        setValue(value, null);
    }

    /** Stores the value at this path (null removes it), then reports completion on the main looper. */
    public void setValue(Object value, final CompletionListener listener)
    {
        if (path.isEmpty())
            throw new UnsupportedOperationException("the root cannot be set");
        synchronized (root)
        {
            Map<String, Object> node = root;
            for (String name : path.subList(0, path.size() - 1))
            {
                Object next = node.get(name);
                if (!(next instanceof Map))
                {
                    next = new TreeMap<String, Object>();
                    node.put(name, next);
                }
                node = (Map<String, Object>) next;
            }
            String last = path.get(path.size() - 1);
            if (value == null)
                node.remove(last);
            else
                node.put(last, value);
        }
        if (listener != null)
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(null, this));
    }

    /** Reads this path once and hands a snapshot to the listener on the main looper. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener)
    {
        new Handler(Looper.getMainLooper()).post(() ->
        {
            Object value;
            synchronized (root)
            {
                value = copy(DataSnapshot.find(root, path));
            }
            listener.onDataChange(new DataSnapshot(value));
        });
    }

    private static Object copy(Object value)
    {
        if (!(value instanceof Map))
            return value;
        Map<String, Object> copy = new TreeMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet())
            copy.put(e.getKey(), copy(e.getValue()));
        return copy;
    }
}
