/*
 * Sends one invite request to the server in the background and records the invite locally.
 * doInBackground builds a JSON payload that puts the contact point under "email" or "mobile" and
 * sends it through apiInvite. It sets inviteSent when the reply's status is "ok". When the reply
 * carries a jid, the invite's contact point is replaced by that jid and marked unverified, then
 * either an existing invite with that jid is updated or the new one is saved. onPostExecute posts
 * an InviteSentEvent with the contact point, which is the jid if one came back, the success flag
 * and the channel. isInvited checks the invites table by original contact point.
 */
package app.invite;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.fenvotor.saltim.api.ApiUtils;
import com.fenvotor.saltim.db.DatabaseManager;
import com.fenvotor.saltim.db.Invite;
import com.fenvotor.saltim.db.InvitesDao;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import timber.log.Timber;
import okhttp3.Response;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Async task to handle querying the server with sending user invite request.
 */
public final class SendInviteTask extends AsyncTask<Void, Void, Void>
{
    public final Invite invite;
    /**
     * Stays false unless the server reply's status is "ok"; onPostExecute reads it after
     * doInBackground has finished.
     */
    public boolean inviteSent;
    public final boolean byEmail;


    /**
     * Constructor.
     *
     * @param invite {@link Invite} object containing user details to invite.
     * @param isMail Telephone or mail invite.
     */
    public SendInviteTask(@NonNull final Invite invite, final boolean isMail)
    {
        this.byEmail = isMail;
        this.invite = invite;
    }

    /**
     * Make sure user has not already been invited by checking if their details are within the "Invite" SQL table.
     *
     * @param user {@link String} objected containing details of the user to be invited. Either email address or msisdn.
     * @return {@link Boolean} answering the question painted in the method name.
     */
    public static boolean isInvited(final String user)
    {
        final QueryBuilder<Invite> queryBuilder = DatabaseManager.getInvitesDao().queryBuilder();
        queryBuilder.where(InvitesDao.Properties.Original_contact_point.eq(user));
        // True when a stored invite's original contact point equals user, which may be an email
        // address or a phone number.
        return queryBuilder.unique() != null;
    }

    public JSONObject buildPayload() throws JSONException
    {
        final JSONObject jsonObject = new JSONObject();
        // byEmail picks the payload key, so the same contact point is sent as "email" or "mobile".
        jsonObject.put((byEmail) ? "email" : "mobile", invite.getContact_point());
        return jsonObject;
    }

    @Override
    public Void doInBackground(final Void... voids)
    {
        final Invite invite = this.invite;
        Thread.currentThread().setName("Salt-AT-SendClientInvite");

        try
        {
            final Response response = ApiUtils.Companion.apiInvite(buildPayload().toString());
            // An unsuccessful response yields "", which the JSONObject constructor rejects with a
            // JSONException. The inner catch then handles it, so inviteSent stays false and
            // nothing is stored.
            final String serverResponse = (response.isSuccessful()) ? response.body().string() : "";
            try
            {
                final JSONObject json = new JSONObject(serverResponse);
                if (json.optString("status").equals("ok"))
                {
                    inviteSent = true;
                }
                if (json.has("status") && json.get("status").equals("ok"))
                {
                    inviteSent = true;
                }
                if (json.has("jid"))
                {
                    Timber.d("User successfully invited with jid: " + json.get("jid"));
                    if (!invite.getAlias().isEmpty())
                    {
                        invite.setAlias(invite.getAlias());
                    }

                    // From here on the invite's contact point is the jid, so the duplicate lookup
                    // and the posted event both use it.
                    invite.setContact_point(json.getString("jid"));
                    invite.setVerified(false);

                    final QueryBuilder<Invite> queryBuilder = DatabaseManager.getInvitesDao().queryBuilder();
                    queryBuilder.where(InvitesDao.Properties.Contact_point.eq(json.get("jid")));
                    final Invite dupeInvite = (Invite) queryBuilder.unique();
                    // When an invite with this jid already exists, that stored invite is passed to
                    // update and the new invite is not saved; otherwise the new invite is saved.
                    if (dupeInvite != null)
                    {
                        Timber.d("We have this person");
                        Invite.update(dupeInvite);
                    }
                    else
                    {
                        Invite.save(invite);
                    }

                }
            }
            catch (final JSONException e)
            {
                e.printStackTrace();
            }
        }
        catch (final JSONException e)
        {
            // Only buildPayload reaches this catch, since the inner try handles JSON errors in the
            // reply.
            Timber.e("Failed to send invite request: " + e);
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onPostExecute(final Void aVoid)
    {
        // Runs on the main thread after the request, whatever its outcome, so listeners always
        // learn the result.
        EventBus.getDefault().post(new InviteSentEvent(invite.getContact_point(), inviteSent, byEmail));
    }
}
