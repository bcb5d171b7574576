// Stand-in for the Firebase database value listener (see FirebaseDatabase). The in-memory store
// never fails, so onCancelled is never called.
package com.google.firebase.database;

public interface ValueEventListener
{
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
