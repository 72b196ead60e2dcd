/*
 * Firebase Cloud Messaging data messages are turned into in-game reactions: system notifications,
 * updates to the cached game data held behind Game, and local broadcasts that ask screens to
 * reload. onMessageReceived stamps the interaction time and passes on only messages whose data has
 * a "type" key. handleDataMessage posts all remaining work to the main looper, so parsing, state
 * changes and notifications run on the UI thread. The numeric type selects one branch of a switch.
 * Type 11 carries a JSON array whose first object is dispatched again by "eventNr". The appContext
 * field is refreshed from Game.application on each message before the posted task reads it.
 */
package ch.pala.resources.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.pala.resources.Game;
import ch.pala.resources.R;
import ch.pala.resources.model.FacilityListAttribute;
import ch.pala.resources.map.core.model.GeoPoint;
import ch.pala.resources.Colors;
import ch.pala.resources.utilities.NotificationHelper;
import ch.pala.resources.utilities.Utils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcmListenerService extends FirebaseMessagingService {

    /**
     * Overwritten from Game.application on every incoming message. Cases 18, 10 and 2 resolve
     * strings and resources through it, while the other cases go through Game.context.
     */
    private Context appContext;

    @Override
    public void onMessageReceived(RemoteMessage message){
        appContext = Game.application;
        final Map<String, String> data = message.getData();

        // Stamped for every message, including ones that are dropped below for having no type key.
        Game.setLastInteractionTime(System.currentTimeMillis());

        // Check if message contains a data payload.
        if (!data.isEmpty() && data.containsKey("type")) {
            // Messages without a "type" key, such as payloads with empty data, stop here with no
            // notification, state change or broadcast.
            handleDataMessage(data);
        }

    }

    private void handleDataMessage(final Map<String, String> data) {

        // The work is queued on the main looper, so the messaging callback returns once the task
        // is posted and none of the handling below blocks it.
        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(new Runnable() {
            @Override
            public void run() {

                // Game.context is read when the posted task runs, not when the message arrived.
                // The event texts of type 11 are formatted through it.
                Context context = Game.context;

                // The "type" value must be a decimal integer string. Any type without a case falls
                // to the default branch and does nothing.
                int gcm_message_type = Integer.parseInt(data.get("type"));
                // Set only by the strike and fire events, when the facility's item is known.
                // Otherwise their notification text is built with this empty name.
                String facilityName = "";
                switch (gcm_message_type) {

                    case 18: // new auction
                        // The item name comes from a string resource looked up by "item_" plus the
                        // parsed itemID, e.g. itemID 7 reads "item_7". The actionreloadlager and
                        // actionreloadauction listeners are then told to reload.
                        NotificationHelper.getInstance().showNotification(Game.context.getString(R.string.gcm_information), Game.context.getString(R.string.auktion), Utils.getStringByName(appContext, "item_" + Integer.parseInt(data.get("itemID"))) + "! " + Game.context.getString(R.string.auction_newauctionalert), 1300000, "NotifAlerts");

                        try {
                            LocalBroadcastManager.getInstance(Game.application).sendBroadcast(new Intent("ch.pala.resources.actionreloadlager"));
                            LocalBroadcastManager.getInstance(Game.application).sendBroadcast(new Intent("ch.pala.resources.actionreloadauction"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 15: // loan accepted
                        NotificationHelper.getInstance().showNotification(Game.context.getString(R.string.gcm_information), Game.context.getString(R.string.loan), Game.context.getString(R.string.loanaccepted), 1400000, "ResNotifDefault");

                        try {
                            // The active loan is updated only when game data and its loan loader
                            // exist. Without them only the notification above appears.
                            if (Game.getGameData() != null && Game.getGameData().getLoanLoader() != null) {

                                // Gives the end time in Unix seconds: now plus the "d" value times
                                // 86400. For example, d = 3 gives now + 259200.
                                long ts_enddate = Utils.getUnixTime() + Long.parseLong(data.get("d")) * 24 * 3600;

                                // sender, pb and d must each parse as a long. A parse failure
                                // jumps to the catch, which skips the commit, both broadcasts and
                                // the pending reset. A bad pb leaves the lender id already set.
                                Game.getGameData().getLoanLoader().getActiveLoan().setLenderId(Long.parseLong(data.get("sender")));
                                Game.getGameData().getLoanLoader().getActiveLoan().setPayback(Long.parseLong(data.get("pb")));
                                Game.getGameData().getLoanLoader().getActiveLoan().setEndTime(ts_enddate);

                                // The same end time is kept on the loader as well as on the loan
                                // itself.
                                Game.getGameData().getLoanLoader().setLoanEndTime(ts_enddate);

                                // Committed only after all three setters have run. The
                                // fragmentLoan and actionreloadlager listeners are told
                                // afterwards, so they refresh against the updated loan.
                                Game.getGameData().getLoanLoader().getActiveLoan().commit();
                                LocalBroadcastManager.getInstance(Game.application).sendBroadcast(new Intent("ch.pala.resources.fragmentLoan"));
                                LocalBroadcastManager.getInstance(Game.application).sendBroadcast(new Intent("ch.pala.resources.actionreloadlager"));
                                // The pending flag is cleared last, so it stays set if any earlier
                                // step in this branch threw.
                                Game.getGameData().getLoanLoader().setRequestPending(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 17: // loan completed
                        NotificationHelper.getInstance().showNotification(Game.context.getString(R.string.gcm_information), Game.context.getString(R.string.loan), Game.context.getString(R.string.loancompleted), 1400000, "ResNotifDefault");

                        try {
                            if (Game.getGameData() != null && Game.getGameData().getLoanLoader() != null) {
                                // Completion drops both the loan and the offer and clears the
                                // pending flag. The reload broadcast goes out even when no game
                                // data is loaded.
                                Game.getGameData().getLoanLoader().setLoan(null);
                                Game.getGameData().getLoanLoader().setOffer(null);
                                Game.getGameData().getLoanLoader().setRequestPending(false);
                            }
                            LocalBroadcastManager.getInstance(Game.application).sendBroadcast(new Intent("ch.pala.resources.actionreloadlager"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 16: // loan request closed
                        // A closed request shows no notification. Only the pending flag is
                        // cleared, when a loader exists, and the reload broadcast is sent.
                        try {
                            if (Game.getGameData() != null && Game.getGameData().getLoanLoader() != null) {
                                Game.getGameData().getLoanLoader().setRequestPending(false);
                            }
                            LocalBroadcastManager.getInstance(Game.application).sendBroadcast(new Intent("ch.pala.resources.actionreloadlager"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 14: // auction refresh
                        try {
                            // This is a silent refresh: only the auction listeners are asked to
                            // reload, with no notification.
                            LocalBroadcastManager.getInstance(Game.application).sendBroadcast(new Intent("ch.pala.resources.actionreloadauction"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 13: // auction won
                        NotificationHelper.getInstance().showNotification(Game.context.getString(R.string.gcm_information), Game.context.getString(R.string.auktion), Game.context.getString(R.string.auctionwon), 1300000, "NotifAlerts");

                        try {
                            LocalBroadcastManager.getInstance(Game.application).sendBroadcast(new Intent("ch.pala.resources.actionreloadlager"));
                            LocalBroadcastManager.getInstance(Game.application).sendBroadcast(new Intent("ch.pala.resources.actionreloadauction"));

                            Intent intent = new Intent("ch.pala.resources.AUCTWON");
                            // The thumbnail name is "res" plus the raw itemID string, e.g. "12"
                            // gives "res12". cur, amount and lpoints are passed on as strings,
                            // unparsed.
                            intent.putExtra("thumbResName", "res" + data.get("itemID"));
                            intent.putExtra("cur", data.get("cur"));
                            intent.putExtra("amount", data.get("amount"));
                            intent.putExtra("lpoints", data.get("lpoints"));

                            LocalBroadcastManager.getInstance(Game.application).sendBroadcast(intent);

                            //analytics
                            Bundle bundle = new Bundle();
                            // The analytics step parses amount, cur and lpoints as longs. A
                            // non-numeric value jumps to the catch after all three broadcasts were
                            // already sent, so only the auction_success event is skipped.
                            bundle.putLong("bidvalue", Long.parseLong(data.get("amount")));
                            bundle.putLong("currencyitem", Long.parseLong(data.get("cur")));
                            bundle.putLong("lpoints", Long.parseLong(data.get("lpoints")));
                            bundle.putLong("value", 1);
                            Utils.logEvent("auction_success", bundle);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 12: // outbid
                        // Outbid sends the same reload pair as a new auction, but the text names
                        // no item.
                        NotificationHelper.getInstance().showNotification(Game.context.getString(R.string.gcm_information), Game.context.getString(R.string.auktion), Game.context.getString(R.string.ueberboten), 1300000, "NotifAlerts");

                        try {
                            LocalBroadcastManager.getInstance(Game.application).sendBroadcast(new Intent("ch.pala.resources.actionreloadlager"));
                            LocalBroadcastManager.getInstance(Game.application).sendBroadcast(new Intent("ch.pala.resources.actionreloadauction"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 11: // game event

                        // eventNr picks the event kind and msg holds a JSON array. eventNr is
                        // parsed outside the try below, so it must be an integer string.
                        Utils.log("INC EVENT ID " + data.get("eventNr") +  ": " + data.get("msg"));
                        int eventId = Integer.parseInt(data.get("eventNr"));

                        try {
                            // Each event reads all of its keys before any side effect. A msg that
                            // is not a JSON array, or an event object missing a key, therefore
                            // ends in the JSONException handler with nothing changed.
                            JSONArray js_data = new JSONArray(data.get("msg"));

                            // An empty array produces no broadcast, notification or preference
                            // change.
                            if (js_data.length() != 0) {
                                //Only the first entry is used
                                JSONObject eventdata = js_data.getJSONObject(0);

                                switch (eventId) {
                                    case 0: //epidemic

                                        // affectedFACount is formatted into the message. The
                                        // EPIDEMIE listeners receive that text together with
                                        // ausgangsFAIDX.
                                        int affectedFACount = eventdata.getInt("affectedFACount");
                                        long ausgangsFAIDX = eventdata.getLong("ausgangsFAIDX");
                                        long posStartLat = eventdata.getLong("posStartLat");
                                        double posStartLon = eventdata.getDouble("posStartLon");
                                        GeoPoint gp = new GeoPoint(posStartLat, posStartLon);

                                        String seuchemsg = context.getString(R.string.seuchemsg, String.valueOf(affectedFACount));

                                        Intent intent = new Intent();
                                        intent.setAction("ch.pala.resources.EPIDEMIE");
                                        intent.putExtra("event_seuche_msg", seuchemsg);
                                        intent.putExtra("event_seuche_ausgangsFAIDX", ausgangsFAIDX);
                                        LocalBroadcastManager.getInstance(Game.application).sendBroadcast(intent);

                                        // Adds one to gplus_pending_seuche per epidemic, counting
                                        // from 0 when the preference is unset.
                                        Game.putPrefInt("gplus_pending_seuche", Game.getPrefInt("gplus_pending_seuche", 0) + 1);

                                        //SHOW MESSAGE
                                        NotificationHelper.getInstance().showEventNotification(
                                                context.getString(R.string.seuchetitel),
                                                seuchemsg,
                                                500000,
                                                "NotifAlerts"
                                        );

                                        //Notify that something happened, but not quite how
                                        Game.putPrefLong("lastEvent", System.currentTimeMillis());

                                        break;
                                    case 1: //mine accident

                                        // bestrafteFAIDX goes to the listeners,
                                        // strafBetragVermindert is shown formatted,
                                        // straffmassminderung feeds the lawyer hint and
                                        // bestrafteFAGebID names the building.
                                        long bestrafteFAIDX = eventdata.getLong("bestrafteFAIDX");
                                        long strafBetragVermindert = eventdata.getLong("strafBetragVermindert");
                                        double straffmassminderung = eventdata.getDouble("straffmassminderung");
                                        int bestrafteFAGebID = eventdata.getInt("bestrafteFAGebID");

                                        //additional infos
                                        String buildingHint = "";
                                        // The building type name is appended in parentheses only
                                        // when it is known; otherwise buildingHint stays empty.
                                        if (Game.getGameData().getItemLoader().getItem(bestrafteFAGebID) != null)
                                            buildingHint = "(" + Game.getGameData().getItemLoader().getItem(bestrafteFAGebID).getName() + ")"; //Name of produce

                                        // The hint always begins with two line breaks. With
                                        // data_AnwLevel 0 or unset, the generic hint follows.
                                        // Otherwise the reduction is shown as a whole percent of 1
                                        // minus straffmassminderung, e.g. 0.25 gives 75 and "75%".
                                        // The int cast truncates, so 0.333 gives 66.
                                        String lawyerHint = "\n\n";
                                        if (Game.getPrefInt("data_AnwLevel", 0) == 0) {
                                            lawyerHint = lawyerHint + context.getString(R.string.mineacc_anwalthint);
                                        } else {
                                            lawyerHint = lawyerHint + context.getString(R.string.mineacc_anwaltminderunghint, String.valueOf((int) ((1.0 - straffmassminderung) * 100)) + "%");
                                        }

                                        // The parts are joined in a fixed order: first hint
                                        // string, formatted amount, second hint string, then the
                                        // optional building name and the lawyer hint.
                                        String msgCompl = context.getString(R.string.mineacc_menschenschadenhint) + Utils.formatNumber(strafBetragVermindert) + context.getString(R.string.mineacc_leistungsminderunghint) + buildingHint + lawyerHint;

                                        Intent accidentIntent = new Intent();
                                        accidentIntent.setAction("ch.pala.resources.MINEACCIDENT");
                                        accidentIntent.putExtra("event_accident_msg", msgCompl);
                                        accidentIntent.putExtra("event_accident_bestrafteFAIdx", bestrafteFAIDX);
                                        LocalBroadcastManager.getInstance(Game.application).sendBroadcast(accidentIntent);

                                        // Adds one to gplus_pending_accident per accident,
                                        // counting from 0 when unset.
                                        Game.putPrefInt("gplus_pending_accident", Game.getPrefInt("gplus_pending_accident", 0) + 1);

                                        //SHOW MESSAGE
                                        NotificationHelper.getInstance().showEventNotification(
                                                context.getString(R.string.minenungluck),
                                                msgCompl,
                                                500000,
                                                "NotifAlerts"
                                        );

                                        //Notify that something happened, but not quite how
                                        Game.putPrefLong("lastEvent", System.currentTimeMillis());

                                        break;
                                    case 2: //hospital premium

                                        // hpremium is broadcast, added to the wallet's credits and
                                        // shown in a grouped notification, in that order.
                                        long hpremium = eventdata.getLong("hpremium");

                                        // This inner catch takes only NumberFormatException. JSON
                                        // errors from the read above go to the outer handler
                                        // instead.
                                        try {
                                            Intent hospitalIntent = new Intent();
                                            hospitalIntent.setAction("ch.pala.resources.HOSPITALPRAEMIE");
                                            hospitalIntent.putExtra("event_hospitalbonus", hpremium);
                                            LocalBroadcastManager.getInstance(Game.application).sendBroadcast(hospitalIntent);

                                            //update live-data
                                            Game.getGameData().getPlayerWallet().addCredits(hpremium);

                                            NotificationHelper.getInstance().showGroupedNotification(
                                                    context.getString(R.string.spitalbonustitel),
                                                    "",
                                                    context.getString(R.string.duerhaeltst, Utils.formatNumber(hpremium)),
                                                    400000,
                                                    "ResNotifDefault",
                                                    1
                                            );

                                            //Notify that something happened, but not quite how
                                            Game.putPrefLong("lastEvent", System.currentTimeMillis());

                                        } catch (NumberFormatException ne) {
                                            ne.printStackTrace();
                                        }

                                        break;
                                    case 3: //strike

                                        // afffactory is both the id sent to the STREIK listeners
                                        // and the key used to find the item and the facility.
                                        int afffactory = eventdata.getInt("afffactory");

                                        Intent strikeIntent = new Intent();
                                        strikeIntent.setAction("ch.pala.resources.STREIK");
                                        strikeIntent.putExtra("event_fabrikID", afffactory);
                                        LocalBroadcastManager.getInstance(Game.application).sendBroadcast(strikeIntent);

                                        // The strike state is set only when game data, its item
                                        // loader and the item for afffactory all exist. Otherwise
                                        // an empty string is stored under "item_name_" plus the
                                        // id, and the notification names no facility.
                                        if (Game.getGameData() != null && Game.getGameData().getItemLoader() != null && Game.getGameData().getItemLoader().getItem(afffactory) != null) {
                                            facilityName = Game.getGameData().getItemLoader().getItem(afffactory).getName();
                                            //Set Strike
                                            Game.getGameData().getFabLoader().getFab(afffactory).setStrikeState(0);
                                        } else {
                                            Game.putPrefString("item_name_" + afffactory, "");
                                        }

                                        NotificationHelper.getInstance().showEventNotification(
                                                context.getString(R.string.eventstreiktitel),
                                                Game.context.getString(R.string.eventstreikmsg, facilityName),
                                                800000,
                                                "NotifAlerts"
                                        );

                                        //Notify that something happened, but not quite how
                                        Game.putPrefLong("lastEvent", System.currentTimeMillis());

                                        break;
                                    case 4: //earthquake

                                        // The raw magnitude double travels in the broadcast. The
                                        // notification shows it through Utils.formatMagnitude,
                                        // next to numFA as text.
                                        String imgName = eventdata.getString("imgName");
                                        int numFA = eventdata.getInt("numFA");
                                        double seismRed = eventdata.getDouble("seismRed");
                                        double magnitude = eventdata.getDouble("magnitude");
                                        double lat = eventdata.getDouble("lat");
                                        double lon = eventdata.getDouble("lon");

                                        Intent quakeIntent = new Intent();
                                        quakeIntent.setAction("ch.pala.resources.BEBEN");
                                        quakeIntent.putExtra("numFA", numFA);
                                        quakeIntent.putExtra("magnitude", magnitude);
                                        quakeIntent.putExtra("imgName", imgName);
                                        quakeIntent.putExtra("seismRed", seismRed);
                                        LocalBroadcastManager.getInstance(Game.application).sendBroadcast(quakeIntent);

                                        String quakeMsg = context.getString(R.string.eventdialog_beben_descr, Utils.formatMagnitude(magnitude), String.valueOf(numFA));

                                        NotificationHelper.getInstance().showEventNotification(
                                                context.getString(R.string.eventdialog_beben_title),
                                                quakeMsg,
                                                1100000
                                                , "NotifAlerts"
                                        );

                                        //Notify that something happened, but not quite how
                                        Game.putPrefLong("lastEvent", System.currentTimeMillis());

                                        break;
                                    case 5: //HR bonus

                                        // hrbonusqty and hrbonusitemid give the reward amount and
                                        // the item it is counted in.
                                        long hrbonusqty = eventdata.getLong("hrbonusqty");
                                        int hrbonusitemid = eventdata.getInt("hrbonusitemid");

                                        try {

                                            // The prize text is the quantity, " x ", then the
                                            // item's localized name. For example, 3 of item 9
                                            // gives "3 x " followed by the "item_9" string.
                                            String prizestring = hrbonusqty + " x " + Utils.getStringByName(context, "item_" + hrbonusitemid);

                                            Intent hrBonusIntent = new Intent();
                                            hrBonusIntent.setAction("ch.pala.resources.HRBONUS");
                                            hrBonusIntent.putExtra("event_belohnung", prizestring);
                                            LocalBroadcastManager.getInstance(Game.application).sendBroadcast(hrBonusIntent);

                                            //ingame, once the catalog knows the item
                                            if (Game.getGameData().getPlayerWallet().getResource(hrbonusitemid) != null)
                                                Game.getGameData().getPlayerWallet().getResource(hrbonusitemid).add(hrbonusqty);

                                            // The notification and the lastEvent stamp follow even
                                            // when the wallet had no entry for the item and
                                            // nothing was credited.
                                            NotificationHelper.getInstance().showGroupedNotification(
                                                    context.getString(R.string.eventdialog_hrbonus_title),
                                                    "",
                                                    context.getString(R.string.eventdialog_hrbonus_descr) + "\n" + prizestring,
                                                    400000,
                                                    "ResNotifDefault",
                                                    1
                                            );

                                            //Notify that something happened, but not quite how
                                            Game.putPrefLong("lastEvent", System.currentTimeMillis());

                                        } catch (NumberFormatException ne) {
                                            ne.printStackTrace();
                                        }

                                        break;
                                    case 6: //factory fire
                                        // The fire event reuses the afffactory key of the strike
                                        // event.
                                        int burningFactory = eventdata.getInt("afffactory");
                                        double burndamage = eventdata.getDouble("burndamage");
                                        long burntime = eventdata.getLong("burntime");

                                        Intent fireIntent = new Intent();
                                        fireIntent.setAction("ch.pala.resources.FABRIKBRAND");
                                        fireIntent.putExtra("event_fabrikID", burningFactory);
                                        fireIntent.putExtra("event_burndamage", burndamage);
                                        fireIntent.putExtra("event_burntime", burntime);
                                        LocalBroadcastManager.getInstance(Game.application).sendBroadcast(fireIntent);

                                        // When the item is known, the fire end time is set
                                        // burntime hours ahead in milliseconds, e.g. burntime 2
                                        // gives now + 7,200,000. Otherwise an empty item name is
                                        // stored, as in the strike case.
                                        if (Game.getGameData() != null && Game.getGameData().getItemLoader() != null && Game.getGameData().getItemLoader().getItem(burningFactory) != null) {
                                            facilityName = Game.getGameData().getItemLoader().getItem(burningFactory).getName();

                                            //Set Fire
                                            Game.getGameData().getFabLoader().getFab(burningFactory).setFireEndTime(System.currentTimeMillis() + burntime * 3600 * 1000);

                                        } else {
                                            Game.putPrefString("item_name_" + burningFactory, "");
                                        }

                                        // burndamage is a fraction shown as a percent: 0.15 is
                                        // passed as 15.0 to formatDecimal, and "%" is appended
                                        // after the formatted string.
                                        String fireMsg = Game.context.getString(R.string.eventfeuermsg, facilityName, Utils.formatDecimal(burndamage * 100)) + "%";

                                        NotificationHelper.getInstance().showEventNotification(
                                                context.getString(R.string.eventfeuertitel),
                                                fireMsg,
                                                1200000,
                                                "NotifAlerts"
                                        );

                                        //Notify that something happened, but not quite how
                                        Game.putPrefLong("lastEvent", System.currentTimeMillis());

                                        break;

                                    case 7: //luxury premium
                                        // triggerUserName and the rolled item's name go into the
                                        // text, premiumAmount into the text and the wallet.
                                        String triggerUserName = eventdata.getString("triggerUserName");
                                        long premiumAmount = eventdata.getLong("premiumAmount");
                                        int rolledItemID = eventdata.getInt("rolledItemID");

                                        // For an unknown rolled item, return leaves run entirely.
                                        // There is then no broadcast, credit, notification or
                                        // lastEvent stamp for this event.
                                        if (Game.getGameData() == null || Game.getGameData().getItemLoader() == null || Game.getGameData().getItemLoader().getItem(rolledItemID) == null)
                                            return;


                                        try {

                                            // The title reuses the item_62 string resource rather
                                            // than a dedicated event title.
                                            String title = context.getString(R.string.item_62);
                                            // The amount inside the luxpremium text is
                                            // Colors.creditPrefix followed by Utils.formatNumber
                                            // of premiumAmount.
                                            String descr = context.getString(R.string.luxpremium, triggerUserName, Game.getGameData().getItemLoader().getItem(rolledItemID).getName(), Colors.creditPrefix + Utils.formatNumber(premiumAmount));

                                            Intent luxuryIntent = new Intent();
                                            luxuryIntent.setAction("ch.pala.resources.LUXPREMIUM");
                                            luxuryIntent.putExtra("triggerUserName", triggerUserName);
                                            luxuryIntent.putExtra("premiumAmount", premiumAmount);
                                            luxuryIntent.putExtra("rolledItemID", rolledItemID);
                                            LocalBroadcastManager.getInstance(Game.application).sendBroadcast(luxuryIntent);

                                            //ingame
                                            Game.getGameData().getPlayerWallet().getResource(1).add(premiumAmount);

                                            // Shown only after premiumAmount has been added to
                                            // wallet resource 1.
                                            NotificationHelper.getInstance().showGroupedNotification(
                                                    title,
                                                    "",
                                                    descr,
                                                    400000,
                                                    "ResNotifDefault",
                                                    1
                                            );

                                            //Notify that something happened, but not quite how
                                            Game.putPrefLong("lastEvent", System.currentTimeMillis());

                                        } catch (NumberFormatException ne) {
                                            ne.printStackTrace();
                                        }

                                        break;
                                    default:
                                        break;
                                }
                            }
                        } catch (JSONException jsonex) {
                            jsonex.printStackTrace();
                            // Logged as well as printed, so a malformed event leaves a trace in
                            // the app log.
                            Utils.log("EVENT LISTENER: JSON-PARSING FAILED!");
                        }

                        break;
                    case 10: // price alert
                        String bklabel = appContext.getString(R.string.paupperreached);
                        // A bklower of "1" switches to the lower-bound label; any other value
                        // keeps the upper-bound label. The key has to be present.
                        if(data.get("bklower").equals("1")) bklabel = appContext.getString(R.string.palowerreached);

                        //notif
                        try {
                            // The price text is creditPrefix plus Utils.formatPrice of the raw
                            // ppstk string and the bound label. Any failure here is swallowed, so
                            // the alert is still cleared below.
                            NotificationHelper.getInstance().showNotification(
                                    appContext.getString(R.string.pricealert),
                                    Utils.getStringByName(appContext, "item_" + Integer.parseInt(data.get("itemID"))),
                                    Colors.creditPrefix + Utils.formatPrice(data.get("ppstk")) + " - " + bklabel,
                                    0,
                                    "NotifAlerts"
                            );
                        } catch (Exception e){

                        }

                        //delete alert
                        try {
                            // The price alert flag is cleared only for an itemID the wallet knows.
                            // itemID is parsed again for each lookup.
                            if (Game.getGameData() != null && Game.getGameData().getPlayerWallet() != null && Game.getGameData().getPlayerWallet().getResource(Integer.parseInt(data.get("itemID"))) != null) {
                                Game.getGameData().getPlayerWallet().getResource(Integer.parseInt(data.get("itemID"))).setPriceAlert(false);
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        break;
                    case 9: // facility refresh

                        //refresh data
                        try {
                            // faIDX must parse as a long. The facility is reloaded with false as
                            // first argument, then the refreshMap listeners are told to redraw.
                            long faIDX = Long.parseLong(data.get("faIDX"));
                            Game.getGameData().getFaLoader().reloadFacility(false, faIDX);
                            LocalBroadcastManager.getInstance(Game.application).sendBroadcast(new Intent("ch.pala.resources.refreshMap"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 8: // penalty

                        // The title comes from the message. strafe is parsed as a long and shown
                        // formatted after the credit prefix.
                        NotificationHelper.getInstance().showNotification(
                                Game.context.getString(R.string.gcm_konventionalstrafe),
                                data.get("title"),
                                Colors.creditPrefix + Utils.formatNumber(Long.parseLong(data.get("strafe"))),
                                900000,
                                "ResNotifDefault"
                        );
                        try {
                            LocalBroadcastManager.getInstance(Game.application).sendBroadcast(new Intent("ch.pala.resources.actionreloadlager"));
                            // Penalties reload the quest listeners too, besides actionreloadlager.
                            LocalBroadcastManager.getInstance(Game.application).sendBroadcast(new Intent("ch.pala.resources.actionreloadquest"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case 5: // information
                        // Information and bug reports show sender and msg exactly as received,
                        // with 0 as the fourth argument.
                        NotificationHelper.getInstance().showNotification(Game.context.getString(R.string.gcm_information), data.get("sender"), data.get("msg"), 0, "ResNotifDefault");
                        break;
                    case 4: // bug report
                        NotificationHelper.getInstance().showNotification(Game.context.getString(R.string.gcm_bugmeldung), data.get("sender"), data.get("msg"), 0, "ResNotifDefault");
                        break;
                    case 3: // damage alert
                        // The sender is shown as the attacker, then the same facility reload as
                        // type 9 runs.
                        NotificationHelper.getInstance().showNotification(Game.context.getString(R.string.gcm_duwurdestangegriffen), Game.context.getString(R.string.gcm_angreifer), data.get("sender"), 300000, "NotifAlerts");

                        //Somebody attacked, refresh data
                        try {
                            long faIDX = Long.parseLong(data.get("faIDX"));
                            Game.getGameData().getFaLoader().reloadFacility(false, faIDX);
                            LocalBroadcastManager.getInstance(Game.application).sendBroadcast(new Intent("ch.pala.resources.refreshMap"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2: // market sale

                        // cost, amount, itemID and itemMasseinheit are all parsed before the
                        // notification. itemMasseinheit indexes masseinheiten_array, so 0 picks
                        // its first entry.
                        long cost = Long.parseLong(data.get("cost"));
                        long amount = Long.parseLong(data.get("amount"));
                        int itemID = Integer.parseInt(data.get("itemID"));
                        String itemname = Utils.getStringByName(appContext, "item_" + itemID);
                        String masseinheit = appContext.getResources().getStringArray(R.array.masseinheiten_array)[Integer.parseInt(data.get("itemMasseinheit"))];

                        // The text is the formatted amount, the unit, a space, the item name, a
                        // space and the haendler string.
                        NotificationHelper.getInstance().showNotification(Game.context.getString(R.string.gcm_smeinkauf), Utils.formatNumber(amount) + masseinheit + " " + itemname + " " + appContext.getString(R.string.haendler), data.get("sender"), 700000, "NotifTrade");

                        //Refresh data
                        try {
                            // The sold amount is added to the wallet entry for itemID before the
                            // reload broadcasts.
                            Game.getGameData().getPlayerWallet().getResource(itemID).add(amount);

                            LocalBroadcastManager.getInstance(Game.application).sendBroadcast(new Intent("ch.pala.resources.actionreloadlager"));

                            //courtage
                            LocalBroadcastManager.getInstance(Game.application).sendBroadcast(new Intent("ch.pala.resources.actionreloadquest"));

                            //Courtage
                            FacilityListAttribute commission = Game.getGameData().getFacilityListAttributes().get(45);
                            // The commission is rate times cost, truncated to a long. For example,
                            // rate 0.02 and cost 1234 give 24.68, so 24 is added to facility list
                            // attribute 45.
                            double commissionRate = Game.getGameData().getSmLoader().getCommissionRate();
                            commission.addValue((long) (commissionRate * cost));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1: // private message

                        // With encoded "true", msg is first URL-decoded as UTF-8, then
                        // Base64-decoded, and the bytes are read back as UTF-8 text. The "encoded"
                        // key has to be present.
                        String msg = data.get("msg");
                        String encoded = data.get("encoded");
                        if (encoded.equals("true")) {
                            try {
                                byte[] bytes = Base64.decode(URLDecoder.decode(msg, "UTF-8"), Base64.DEFAULT);
                                msg = new String(bytes, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                // On UnsupportedEncodingException the body becomes empty instead
                                // of showing the still-encoded text.
                                msg = "";
                            }
                        }

                        NotificationHelper.getInstance().showNotification(Game.context.getString(R.string.cgm_privatemsg), data.get("sender"), msg, 600000, "ResNotifChat");

                        // pref_notifcounter grows by one per private message, counting from 0 when
                        // unset.
                        Game.putPrefInt("pref_notifcounter", Game.getPrefInt("pref_notifcounter", 0) + 1);

                        try {
                            // Refreshes the chat listeners and the actionreloadlager listeners
                            // after the notification.
                            LocalBroadcastManager.getInstance(Game.application).sendBroadcast(new Intent("ch.pala.resources.fragmentChatRefresh"));
                            LocalBroadcastManager.getInstance(Game.application).sendBroadcast(new Intent("ch.pala.resources.actionreloadlager"));

                        } catch (Exception ne) {
                            ne.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        });

    }
}
