// Stand-in for the Firebase sign-in service (not served here): an anonymous sign-in that always succeeds locally.
package com.google.firebase.auth;

public class FirebaseAuth
{
    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser user;

    public static FirebaseAuth getInstance()
    {
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser()
    {
        return user;
    }

    public synchronized void signInAnonymously()
    {
        if (user == null)
            user = new FirebaseUser();
    }
}
