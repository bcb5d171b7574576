package com.teldeza.Networking;

import android.support.annotation.Nullable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.teldeza.Helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Handles the process of uploading a panel as an online link or download a panel object
 * if provided with link.
 */
public class PanelShare {
    /**
     * Checked only when the time write completes, so clearing it before then suppresses the
     * callback; the flag is shared by every upload in flight.
     */
    private static boolean shareLink = true;

    /**
     * Inserts panel into online database and creates a link to it.
     *
     * @param id        id of the panel entry in the database
     * @param panelData panel serialized as json and encoded as string
     * @param height    height of json in panel grid
     * @param width     width of json in panel grid
     * @param callBack  used for providing callback of success or failure of the upload.
     */
    public static void sharePanel(final String id, String panelData, int height, int width, final UploadCallBack callBack) {
        DatabaseReference db = FirebaseDatabase.getInstance().getReference();

        db = db.child("layouts");
        db = db.child(id);

        // Each field is a separate write; only the time write reports completion, so the callback
        // does not prove the other three landed.
        db.child("data").setValue(panelData);
        // Height and width are stored as strings, and getPanelData parses them back with
        // Integer.parseInt.
        db.child("height").setValue(Integer.toString(height));
        db.child("width").setValue(Integer.toString(width));
        //The time of upload
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        // Reset here so a cancel from an earlier upload does not swallow this one's callback.
        shareLink = true;
        db.child("time").setValue(dateFormat.format(new Date()), new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                //Call success callback
                String link = "http://www.shared-layouts.example/" + id;
                if (shareLink) {
                    // On error the link is null and the error is passed; on success the link is
                    // set and the error is null.
                    callBack.shareLink(databaseError != null ? null : link, databaseError);
                }
            }
        });
    }

    /**
     * Cancels the option of creating a panel link (okay only if you were fast enough...)
     */
    public static void cancelUpload() {
        shareLink = false;
    }

    /**
     * Interface used to callback upon success or failure of upload.
     */
    public interface UploadCallBack {
        void shareLink(String link, DatabaseError databaseError);
    }

    /**
     * Fethes the panel data from a link, and calls for download register if the link
     * is valid.
     *
     * @param panelLink link of the shared panel
     * @return true if the link is valid, false otherwise
     */
    public static boolean getPanelData(String panelLink) {
        // Returns false at once for a malformed link; a valid link returns true before any data
        // has arrived.
        String id = validId(panelLink);
        if (id == null) return false;
        DatabaseReference db = FirebaseDatabase.getInstance().getReference();

        db.child("layouts").
                child(id).
                addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // A missing entry is reported as null data with -1 for both sizes.
                                if (!dataSnapshot.exists()) {
                                    if (downloadCallback != null)
                                        downloadCallback.saveToDb(null, -1, -1);
                                    return;
                                }
                                String data_result = (String) dataSnapshot.child("data").getValue();
                                String heightString = (String) dataSnapshot.child("height").getValue();
                                String widthString = (String) dataSnapshot.child("width").getValue();
                                // The callback is read when the result arrives, not when the
                                // request was made, so the listener registered last receives it.
                                if (downloadCallback != null)
                                    downloadCallback.saveToDb(data_result, Integer.parseInt(heightString), Integer.parseInt(widthString));
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                // A denied or cancelled read is reported as a missing entry.
                                if (downloadCallback != null)
                                    downloadCallback.saveToDb(null, -1, -1);
                            }
                        }
                );
        return true;
    }

    /**
     * Interface used to notify caller of succes/failure of obtaining panel data.
     */
    public interface DownloadCallBack {
        void saveToDb(String data, int height, int width);
    }

    /**
     * Single static listener shared by all callers of getPanelData.
     */
    private static DownloadCallBack downloadCallback;

    public static void setDownloadCallback(DownloadCallBack callback) {
        downloadCallback = callback;
    }

    /**
     * Checks validity of link
     * @param link panel link
     * @return item id if link is valid. null otherwise.
     */
    @Nullable
    private static String validId(String link) {
        String id;
        if (link.startsWith("http://www.shared-layouts.example/"))
            id = link.substring(("http://www.shared-layouts.example/").length());
        else if (link.startsWith("https://www.shared-layouts.example/"))
            id = link.substring(("https://www.shared-layouts.example/").length());
        else return null;
        // Only letters and digits are accepted after the prefix, so paths, queries or an empty id
        // give null.
        if (!id.matches("^[a-zA-Z0-9]+$")) return null;
        return id;
    }

    public static void uploadTest(String panelData, int height, int width) {
        DatabaseReference db = FirebaseDatabase.getInstance().getReference();
        for (int i = 0; i < 50; ++i) {
            // push() creates a fresh generated key per iteration, so this writes 50 separate
            // entries.
            DatabaseReference tmp = db.child("layouts").push();
            tmp.child("data").setValue(panelData);
            tmp.child("height").setValue(Integer.toString(height));
            tmp.child("width").setValue(Integer.toString(width));
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
            shareLink = true;
            tmp.child("time").setValue(dateFormat.format(new Date()));
        }
    }

    public static void deleteOld() {
        FirebaseDatabase.getInstance().getReference().child("layouts").
                addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                Date today = new Date();
                                for (DataSnapshot d : dataSnapshot.getChildren()) {
                                    String dateString = (String) d.child("time").getValue();
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
                                    try {
                                        Date date = dateFormat.parse(dateString);
                                        // Whole days since the stored date, e.g. 172800000 ms
                                        // difference divided by 86400000 gives 2.
                                        long noOfDaysBetween = (today.getTime() - date.getTime()) / (1000 * 60 * 60 * 24);
                                    } catch (ParseException e) {
                                        Helper.safeLog("delete old", "parse exception - " + e);
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });
    }
}
