package app.push4;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

import message.PendingMessage;

public class MessageRepository {

    private Context context;

    public MessageRepository(Context context) {
        this.context = context;
    }

    public boolean hasMessage(String action, String msgTag) {
        Log.i("PushMessageService", "getIsReceiveMessageFromExternalDb :: action");
        ContentResolver resolver = context.getContentResolver();
        String[] projection = {"msgTag"};
        String selection = "msgTag=?";
        String[] selectionArgs = {msgTag};
        Cursor queryCursor = resolver.query(Uri.parse("content://" + action), projection, selection, selectionArgs, null);

        if (queryCursor != null && queryCursor.getCount() != 0) {
            queryCursor.close();
            return true;
        } else {
            if (queryCursor != null) {
                queryCursor.close();
            }
            return false;
        }
    }

    /**
     * Writes responseState "ok" into every row that has this tag.
     */
    public void markAsReceived(String action, String tag) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("responseState", "ok");
        updateMessage(tag, action, updateValues);
    }

    /**
     * Reads the stored count and writes back one more. For example, a stored "2" becomes "3",
     * saved as text like the value it was read from.
     */
    public void incrementRetryCount(String action, String msgTag) {
        int retryCount = getRetryCount(msgTag, action);
        retryCount = retryCount + 1;

        ContentValues updateValues = new ContentValues();
        updateValues.put("retryCount", String.valueOf(retryCount));
        updateMessage(msgTag, action, updateValues);
    }

    /**
     * Takes retryCount from the first matching row, stored as a string and parsed with
     * Integer.valueOf. When the query returns a null cursor, the result is 0.
     */
    private int getRetryCount(String msgTag, String action) {
        ContentResolver resolver = context.getContentResolver();
        String[] projection = {"retryCount"};
        String selection = "msgTag=?";
        String[] selectionArgs = {msgTag};

        Cursor messageCursor = resolver.query(Uri.parse("content://" + action), projection, selection, selectionArgs, null);
        int retryCount = 0;
        if (messageCursor != null) {
            messageCursor.moveToFirst();
            retryCount = Integer.valueOf(messageCursor.getString(messageCursor.getColumnIndex("retryCount")));
            messageCursor.close();
        }

        return retryCount;
    }

    /**
     * Applies the given values to every row whose msgTag matches; the number of rows changed is
     * not used.
     */
    private void updateMessage(String msgTag, String action, ContentValues updateValues) {
        ContentResolver resolver = context.getContentResolver();
        String selection = "msgTag=?";
        String[] selectionArgs = {msgTag};
        resolver.update(Uri.parse("content://" + action), updateValues, selection, selectionArgs);
    }

    /**
     * Uses the context passed in, not the repository's field. A null cursor ends the call without
     * inserting anything. Otherwise a row is inserted only when no row has this msgTag yet, so
     * repeated failures of one message leave a single row.
     */
    public void saveFailedMessage(Context context, PendingMessage serverUnsendMessage, String action) {
        Log.i("PushMessageService", "response message send to ejabberd fail! message=" + serverUnsendMessage.getMessage());
        ContentResolver resolver = context.getContentResolver();
        String[] projection = {"_id", "message", "msgTag", "to_id", "createTime"};
        String selection = "msgTag=?";
        String[] selectionArgs = {serverUnsendMessage.getMsgTag()};
        Cursor dbCursor = resolver.query(Uri.parse("content://" + action), projection, selection, selectionArgs, null);
        if (dbCursor == null) {
            return;
        }
        int existingCount = dbCursor.getCount();
        dbCursor.close();

        if (existingCount == 0) {
            ContentValues insertValues = new ContentValues();
            insertValues.put("message", serverUnsendMessage.getMessage());
            insertValues.put("msgTag", serverUnsendMessage.getMsgTag());
            insertValues.put("to_id", serverUnsendMessage.getToId());
            // createTime is stored as a Long; the other inserted values are stored as their
            // getters return them.
            insertValues.put("createTime", Long.valueOf(serverUnsendMessage.getCreateTime()));
            resolver.insert(Uri.parse("content://" + action), insertValues);
        }
    }

    /**
     * A null or empty action logs a warning and returns an empty list. Otherwise the result holds
     * one PendingMessage per "fail" row, filled with to_id, message and msgTag. retryCount,
     * responseState and createTime are selected but not copied into it.
     */
    public ArrayList getRetryMessages(String action) {
        String savedMessage = null;

        Log.i("PushMessageService", "getRetryReturnMessage :: ");
        ArrayList resultList = new ArrayList();

        if (action != null && !action.equals("")) {
            ContentResolver resolver = context.getContentResolver();
            String[] projection = {"_id", "message", "msgTag", "to_id", "retryCount", "responseState", "createTime"};
            String selection = "responseState=?";
            String[] selectionArgs = {"fail"};
            Cursor dataCursor = resolver.query(Uri.parse("content://" + action), projection, selection, selectionArgs, null);

            if (dataCursor != null) {
                int unsendMessageCount = dataCursor.getCount();
                dataCursor.moveToFirst();

                // The loop runs getCount times, moving to the next row after each read, so each
                // row is visited once.
                for (int i = 0; i < unsendMessageCount; i++) {
                    savedMessage = dataCursor.getString(dataCursor.getColumnIndex("message"));
                    String msgTag = dataCursor.getString(dataCursor.getColumnIndex("msgTag"));
                    String userSeqNo = dataCursor.getString(dataCursor.getColumnIndex("to_id"));
                    PendingMessage failData = new PendingMessage();
                    failData.setToId(userSeqNo);
                    failData.setMessage(savedMessage);
                    failData.setMsgTag(msgTag);
                    resultList.add(failData);
                    dataCursor.moveToNext();
                }
                dataCursor.close();
            }
        } else {
            Log.w("PushMessageService", "getResendFailXmppDataFromApps action is null!!");
            return resultList;
        }
        return resultList;
    }
}
