/*
 * Answers broadcast requests to list, save or delete alarms, carrying alarm data as JSON made with
 * Gson. onReceive uses the application's shared DataProvider when there is one, otherwise it opens
 * its own and closes it afterwards. Each request gets exactly one reply broadcast on the RESPOND
 * action that repeats the request action, and carries either JSON data or an error message. The
 * reply is sent with a permission, so only receivers holding it get the data.
 */
package com.selnovel.nightradiobuzzer.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.selnovel.nightradiobuzzer.NBApplication;
import com.selnovel.nightradiobuzzer.datamodel.Alarm;

import java.util.List;

public class DataReceiver extends BroadcastReceiver
{
    private static final String LOG_TAG = "DataReceiver.";

    /* Requests */
    private static final String GET = "com.selnovel.nightradiobuzzer.GET_ALARMS";
    private static final String SAVE = "com.selnovel.nightradiobuzzer.SAVE_ALARM";
    private static final String DELETE = "com.selnovel.nightradiobuzzer.DELETE_ALARM";

    /* Respond intent filter + supported extras */
    private static final String RESPOND = "com.selnovel.nightradiobuzzer.RESPOND";
    private static final String REQUEST = "REQUEST";
    private static final String RESPOND_DATA = "RESPOND_DATA";
    private static final String ERROR = "ERROR";

    /* Held by the apps that may ask and hear the answers (the manifest guards the requests) */
    private static final String PERMISSION = "com.selnovel.nightradiobuzzer.permission.ALARM_DATA";

    /* Extra key for alarm */
    private static final String ALARM = "ALARM";
    private static final String ERR_ALARM_IS_NULL = "Alarm is null! Have you sent jsoned alarm with key 'ALARM'?";

    @Override
    public void onReceive(Context context, Intent request)
    {
        Intent respond = new Intent(RESPOND);
        // True only when this call opened its own DataProvider and must therefore close it.
        boolean closeDataProvider = false;
        DataProvider dp = null;
        try
        {
            Gson gson = new Gson();
            final String action = request.getAction();
            // getApplicationContext is cast to NBApplication to reach the shared DataProvider.
            dp = ((NBApplication) context.getApplicationContext()).getDataProvider();

            if (dp == null)
            {
                dp = new DataProvider(context);
                closeDataProvider = true;
            }

            // Echoing the action lets the requester tell which request a reply belongs to.
            respond.putExtra(REQUEST, action);
            Alarm a = null;
            if (request.hasExtra(ALARM))
            {
                String json = request.getStringExtra(ALARM);
                // Malformed JSON makes Gson throw; the catch below turns that into an ERROR reply.
                a = gson.fromJson(json, Alarm.class);
            }

            if (GET.equals(action))
            {
                List<Alarm> alarms = dp.getAlarms();
                String json = gson.toJson(alarms);
                respond.putExtra(RESPOND_DATA, json);
            }
            else if (SAVE.equals(action))
            {
                if (a == null)
                {
                    throw new Exception(ERR_ALARM_IS_NULL);
                }

                // An ID of 0 counts as a new alarm; addNewAlarm then sets the new row id, so the
                // reply JSON carries it.
                if (a.ID == 0)
                {
                    dp.addNewAlarm(a);
                }
                else
                {
                    dp.updateAlarm(a);
                }

            }
            else if (DELETE.equals(action))
            {
                if (a == null)
                {
                    throw new Exception(ERR_ALARM_IS_NULL);
                }

                if (a.ID == 0)
                {
                    // An alarm with ID 0 has no stored row to delete.
                    throw new Exception("Alarm must have ID!=0 to delete!");
                }

                dp.deleteAlarm(a.ID);
            }
            else
            {
                // Any other action is answered with an ERROR reply naming the action.
                throw new Exception(String.format("Uknown action:'%s'", action));
            }

            /* Respond always alarm if was send */
            if (a != null)
            {
                // When an alarm was sent this replaces RESPOND_DATA, so a GET request that also
                // carries an alarm gets that alarm back instead of the list.
                String json = gson.toJson(a);
                respond.putExtra(RESPOND_DATA, json);
            }
        }
        catch (Exception e)
        {
            // Only the message is sent; RESPOND_DATA may be missing or may hold data written
            // before the failure.
            respond.putExtra(ERROR, e.getMessage());
        }

        /* Close DataProvider only if was created locally */
        if (closeDataProvider)
        {
            // A shared DataProvider is left open because other parts of the application still use
            // it.
            dp.close();
        }

        // Sent in every case, success or error, so a requester always receives exactly one answer.
        context.sendBroadcast(respond, PERMISSION);
    }

}
