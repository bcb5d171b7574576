// Stand-in for a Firebase database error (see FirebaseDatabase). The in-memory store never fails,
// so it never makes one itself.
package com.google.firebase.database;

public class DatabaseError
{
    private final String message;
    private final String details;

    public DatabaseError(String message, String details)
    {
        this.message = message;
        this.details = details;
    }

    public String getMessage()
    {
        return message;
    }

    public String getDetails()
    {
        return details;
    }
}
