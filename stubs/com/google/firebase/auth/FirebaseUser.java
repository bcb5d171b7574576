// Stand-in for the signed-in Firebase user (see FirebaseAuth); the app only tests it for null.
package com.google.firebase.auth;

public class FirebaseUser
{
    FirebaseUser()
    {
    }
}
