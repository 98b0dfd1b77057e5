/*
 * Fetches the user's quick messages from the server and replaces the locally stored set with them.
 * getQuickMessages passes the credentials and the "get_quick_messages" action to the inherited
 * get. processData overrides a BaseService hook: given a data object, it clears the stored
 * messages and then saves each entry of its "quick_messages" array through QuickMessageDAO.
 */
package com.bravilin.services.web;

import android.content.Context;

import com.bravilin.json.schema.QliqJsonSchemaHeader;
import com.bravilin.models.qliqconnect.QuickMessage;
import com.bravilin.services.db.QuickMessageDAO;
import com.bravilin.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickMessagesService extends BaseService  implements QliqJsonSchemaHeader
{
    private static final String TAG = "QuickMessagesService";

    public QuickMessagesService(Context context)
    {
        mContext = context;
    }

    public boolean getQuickMessages(String username, String password)
            throws Exception
    {
        // Passes null where extra request parameters would go and returns whatever the inherited
        // get returns for this action.
        return get(username, password, null, "get_quick_messages");
    }

    @Override
    protected void processData(JSONObject dataJSON)
            throws JSONException
    {
        try
        {
            Log.i("delete prior quick messages", "", new Object[0]);

            // Stored messages are removed before parsing, so after a full run the table holds only
            // this response's entries, and an empty array leaves it empty.
            QuickMessageDAO.deletePriorQuickMessages();

            Log.i("process quick messages", "data", new Object[0]);

            // getJSONArray throws JSONException when the key is missing or is not an array, rather
            // than giving a count of 0.
            final JSONArray quickMessagesJSON = dataJSON.getJSONArray("quick_messages");
            final int cnt = quickMessagesJSON != null? quickMessagesJSON.length() : 0;
            for (int i = 0; i < cnt; ++i)
            {
                final QuickMessage qm = new QuickMessage();
                final JSONObject quickMessage = quickMessagesJSON.getJSONObject(i);
                qm.uuid = quickMessage.getString("uuid");
                qm.message = quickMessage.getString("message");
                qm.category = quickMessage.getString("category");
                // The server's "order" field maps to displayOrder. Each getter throws if its field
                // is missing, which ends the loop with the earlier entries already saved.
                qm.displayOrder = quickMessage.getInt("order");
                // A failed save is only logged, and the loop goes on with the next entry.
                if (!QuickMessageDAO.addQuickMessage(qm))
                    Log.e(TAG, String.format("Cant save quickMessage: %s", qm));
                else
                    Log.v(TAG, "Saved quick message " +qm.uuid+": "+qm.message);
            }
        }
        catch (final JSONException e)
        {
            Log.e(TAG, e.getMessage());
            // Rethrown after logging so the caller sees the parse failure; the finally block still
            // logs the end marker.
            throw e;
        }
        finally
        {
            Log.i("process quick message info", "data end", new Object[0]);
        }
    }
}
