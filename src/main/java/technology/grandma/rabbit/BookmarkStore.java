/*
 * Keeps a lazily created singleton list loaded once from default shared preferences. Every add,
 * remove or clear rewrites the whole JSON array asynchronously through apply(), and a clear also
 * sends a local "bookmarksCleared" broadcast.
 */
package technology.grandma.rabbit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Process-wide, insertion-ordered list of bookmarked entry ids without duplicates, persisted as a
 * JSON array string under "bookmarks".
 */
public class BookmarkStore {
    private static BookmarkStore instance;
    private final ArrayList<String> bookmarks;
    
    private BookmarkStore(Context context) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when nothing was ever saved or the list was last saved empty.
        String bookmarksString = preferences.getString("bookmarks", null);

        bookmarks = new ArrayList<String>();
        if (bookmarksString != null) {
            try {
                // A malformed string makes this constructor throw, leaving the list empty.
                JSONArray array = new JSONArray(bookmarksString);
                for (int i = 0; i < array.length(); ++i)
                    bookmarks.add(array.optString(i));
            }catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
    
    public static BookmarkStore getInstance(Context context) {
        // The context matters only on the first call, which reads preferences.
        if (instance == null) {
            instance = new BookmarkStore(context);
        }
        return instance;
    }
    private void saveBookmarks(Context context){
        
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        
        JSONArray array = new JSONArray();
        for (int i=0; i<bookmarks.size(); ++i){
            array.put(bookmarks.get(i));
        }
        
        // An empty list is stored as null, so the constructor treats it as never saved.
        if (!bookmarks.isEmpty()) {
            editor.putString("bookmarks", array.toString());
        }else {
            editor.putString("bookmarks",null);
        }
        
        editor.apply();

    }

    public synchronized void addBookmark(Context context, String entryId) {
        
        // The contains check keeps ids unique; adding an existing id neither moves it nor writes.
        if (!bookmarks.contains(entryId)){
            bookmarks.add(entryId);
            saveBookmarks(context);
        }
    }

    public synchronized ArrayList<String> getBookmarks() {
        // Returns the backing list itself, not a copy.
        return bookmarks;
    }

    public int getBookmarkCount() {
        return bookmarks.size();
    }

    synchronized boolean hasBookmark(String entryId) {
        return bookmarks.contains(entryId);
    }

    public synchronized void removeBookmark(Context context, String entryId) {
        
        if (bookmarks.contains(entryId)){
            // Removes the single stored occurrence; unknown ids cause no write.
            bookmarks.remove(entryId);
            saveBookmarks(context);
        }
    }
    
    synchronized void clearBookmarks(Context context) {
        bookmarks.clear();
        saveBookmarks(context);
        Intent intent = new Intent("bookmarksCleared");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
