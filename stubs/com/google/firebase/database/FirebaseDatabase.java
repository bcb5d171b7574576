// Stand-in for the Firebase realtime database (the online store of shared panels, not served here):
// a process-wide in-memory tree, see DatabaseReference.
package com.google.firebase.database;

public class FirebaseDatabase
{
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    public static FirebaseDatabase getInstance()
    {
        return instance;
    }

    public DatabaseReference getReference()
    {
        return new DatabaseReference(new java.util.ArrayList<String>());
    }
}
