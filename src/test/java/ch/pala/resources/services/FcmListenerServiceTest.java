/*
 * Checks how FcmListenerService turns push data into notifications, game-state changes and local
 * broadcasts. deliver() starts the service with key-value pairs as extras, idles the main looper
 * and returns the actions caught by the receiver from listen(), prefix and "actionreload"
 * stripped, so tests compare a comma-joined list; assertNote then reads the posted notification by
 * id. event() wraps a game event in a type 11 message and appends chosen extras of the last
 * broadcast. loadGame signs in and loads items, wallet, factories, stats and settings first,
 * because many messages change that data.
 */
package ch.pala.resources.services;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import ch.pala.resources.Colors;
import ch.pala.resources.Game;
import ch.pala.resources.GameState;
import ch.pala.resources.GameTestBase;
import ch.pala.resources.LoanLoader;
import ch.pala.resources.R;
import ch.pala.resources.c0.LoaderListener;
import ch.pala.resources.utilities.AlarmReceiver;
import ch.pala.resources.utilities.Utils;

/** Push messages as the app gets them: the service started with the data as extras. */
@RunWith(RobolectricTestRunner.class)
public class FcmListenerServiceTest extends GameTestBase {
    /**
     * Prefix of every action the receiver listens for; deliver() strips it from the results.
     */
    private static final String P = "ch.pala.resources.";
    /**
     * Broadcasts caught during the current deliver(), which clears it first.
     */
    private final List<Intent> sent = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };
    private NotificationManager nm;
    private GameState game;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Only these actions are registered, so any other broadcast the service sends stays out of
        // the returned list.
        for (String a : "actionreloadlager actionreloadauction actionreloadquest fragmentChatRefresh fragmentLoan refreshMap AUCTWON EPIDEMIE MINEACCIDENT HOSPITALPRAEMIE STREIK BEBEN HRBONUS FABRIKBRAND LUXPREMIUM".split(" ")) {
            filter.addAction(P + a);
        }
        LocalBroadcastManager.getInstance(Game.application).registerReceiver(receiver, filter);
        nm = (NotificationManager) Game.application.getSystemService(Context.NOTIFICATION_SERVICE);
        // game is taken after the reset, so each test reads the game data of its own services.
        Game.resetServices();
        game = Game.getGameData();
    }

    @After
    public void unlisten() {
        // Otherwise this receiver would stay registered with the shared LocalBroadcastManager
        // instance after the test.
        LocalBroadcastManager.getInstance(Game.application).unregisterReceiver(receiver);
    }

    @Test
    public void messagesByType() throws Exception {
        loadGame();
        // One-element array so the listener can count facility reloads from inside an anonymous
        // class.
        int[] faLoads = {0};
        game.getFaLoader().addListener(counter(faLoads));

        // A message without type broadcasts nothing and posts no notification.
        assertEquals("", deliver("msg", "ohne Typ"));
        assertEquals(0, shadowOf(nm).size());

        // A type 1 chat message broadcasts a chat refresh and a stock reload, posts on the chat
        // channel under id 600000 and bumps pref_notifcounter, which reaches 2 after both
        // messages.
        assertEquals("fragmentChatRefresh,lager", deliver("type", "1", "sender", "Muster", "msg", "Hallo", "encoded", "false"));
        assertNote(600000, "ResNotifChat", "Private Nachricht", "Muster", "Hallo");
        // With encoded true, msg is URL-encoded Base64 of UTF-8 text; the notification must show
        // the plain text, so URL decoding has to run before Base64 decoding or the plus sign and
        // the emoji come out wrong.
        String b64 = Base64.encodeToString("Grüezi + 👋".getBytes(UTF_8), Base64.DEFAULT);
        deliver("type", "1", "sender", "Muster", "msg", URLEncoder.encode(b64, "UTF-8"), "encoded", "true");
        assertNote(600000, "ResNotifChat", "Private Nachricht", "Muster", "Grüezi + 👋");
        assertEquals(2, Game.getPrefInt("pref_notifcounter", 0));

        // Afterwards the wallet holds 150 of item 2 and facility attribute 45 reads 1250 plus that
        // 150.
        assertEquals("lager,quest", deliver("type", "2", "sender", "Holzhandel AG", "itemID", "2",
                "amount", "30", "cost", "10000", "itemMasseinheit", "1"));
        assertNote(700000, "NotifTrade", "Einkauf am Markt", "30 t " + name(2) + " von Händler", "Holzhandel AG");
        assertEquals(150, game.getPlayerWallet().getResource(2).getAmount(), 0);
        assertEquals(1250 + 150, game.getFacilityListAttributes().get(45).getValue());

        // An attack refreshes the map and reloads the facility asynchronously, seen through the
        // listener's count.
        assertEquals("refreshMap", deliver("type", "3", "sender", "Räuber", "faIDX", "101"));
        assertNote(300000, "NotifAlerts", "Du wurdest angegriffen!", "Angreifer", "Räuber");
        await(() -> faLoads[0] == 1, "the facility reloaded");

        // Types 4 and 5 both post under id 0 on the default channel and differ only in title.
        deliver("type", "4", "sender", "Support", "msg", "Behoben");
        assertNote(0, "ResNotifDefault", "Fehlermeldung", "Support", "Behoben");
        deliver("type", "5", "sender", "Team", "msg", "Wartung");
        assertNote(0, "ResNotifDefault", "Information", "Team", "Wartung");

        // The penalty of 5000 is shown with the credit prefix and the app's number format.
        assertEquals("lager,quest", deliver("type", "8", "title", "Vertragsbruch", "strafe", "5000"));
        assertNote(900000, "ResNotifDefault", "Konventionalstrafe", "Vertragsbruch", Colors.creditPrefix + Utils.formatNumber(5000));

        // Clearing first shows that type 9 reloads the facility without posting any notification.
        nm.cancelAll();
        assertEquals("refreshMap", deliver("type", "9", "faIDX", "102"));
        assertEquals(0, shadowOf(nm).size());
        await(() -> faLoads[0] == 2, "the facility reloaded");

        // A lower-bound price alert for item 42 notifies and then clears the item's alert.
        deliver("type", "10", "itemID", "42", "ppstk", "512.5", "bklower", "1");
        assertNote(0, "NotifAlerts", "Preisalarm", name(42), Colors.creditPrefix + Utils.formatPrice("512.5") + " - Untere Preisgrenze erreicht");
        assertFalse(game.getPlayerWallet().getResource(42).hasPriceAlert());
    }

    @Test
    public void gameEvents() throws Exception {
        // before the catalog is loaded, an HR bonus is still told
        assertEquals("HRBONUS 5 x " + name(3), event(5, "{hrbonusqty:5,hrbonusitemid:3}", "event_belohnung"));
        assertNote(400000, "ResNotifDefault", "Personalbonus", null, s(R.string.eventdialog_hrbonus_descr) + "\n5 x " + name(3));
        loadGame();
        // seuchemsg is filled with affectedFACount, and the broadcast carries that text and source
        // facility 101.
        String epidemic = s(R.string.seuchemsg, "2");
        assertEquals("EPIDEMIE " + epidemic + " 101", event(0, "{affectedFACount:2,ausgangsFAIDX:101,posStartLat:47.38,posStartLon:8.53}",
                "event_seuche_msg", "event_seuche_ausgangsFAIDX"));
        assertNote(500000, "NotifAlerts", "Seuche!", null, epidemic);
        // The epidemic is counted in gplus_pending_seuche and stamps lastEvent.
        assertEquals(1, Game.getPrefInt("gplus_pending_seuche", 0));
        assertTrue(Game.getPrefLong("lastEvent", 0) > 0);

        // Accident payload: penalty 4000, reduction 0.25, building 4.
        String accident = "{bestrafteFAIDX:103,strafBetragVermindert:4000,straffmassminderung:0.25,bestrafteFAGebID:4}";
        String head = s(R.string.mineacc_menschenschadenhint) + Utils.formatNumber(4000) + s(R.string.mineacc_leistungsminderunghint) + "(" + name(4) + ")\n\n";
        // With data_AnwLevel unset, the text ends with the lawyer hint.
        assertEquals("MINEACCIDENT", event(1, accident));
        assertNote(500000, "NotifAlerts", "Minenunglück!", null, head + s(R.string.mineacc_anwalthint));
        // At data_AnwLevel 2 the hint becomes a sentence naming 75%, that is 1 − 0.25, and the
        // pending accident count reaches 2 after both accidents.
        Game.putPrefInt("data_AnwLevel", 2);
        String reduced = head + "Dein Anwalt hat die Strafe auf 75% gesenkt.";
        assertEquals("MINEACCIDENT " + reduced + " 103", event(1, accident, "event_accident_msg", "event_accident_bestrafteFAIdx"));
        assertNote(500000, "NotifAlerts", "Minenunglück!", null, reduced);
        assertEquals(2, Game.getPrefInt("gplus_pending_accident", 0));

        assertEquals("HOSPITALPRAEMIE 3000", event(2, "{hpremium:3000}", "event_hospitalbonus"));
        // The premium of 3000 brings credits to 253000, so the loaded wallet held 250000 before
        // it.
        assertEquals(253000, game.getPlayerWallet().getCredits());
        assertNote(400000, "ResNotifDefault", "Spitalprämie", null, s(R.string.duerhaeltst, Utils.formatNumber(3000)));

        assertEquals("STREIK 12", event(3, "{afffactory:12}", "event_fabrikID"));
        assertEquals(0, game.getFabLoader().getFab(12).getStrikeState());
        assertNote(800000, "NotifAlerts", "Streik!", null, s(R.string.eventstreikmsg, name(12)));

        // The broadcast keeps the payload's raw values (magnitude 5.43, seismRed 0.2), while the
        // notification formats the magnitude.
        assertEquals("BEBEN q.jpg 3 5.43 0.2", event(4, "{imgName:'q.jpg',numFA:3,seismRed:0.2,magnitude:5.43,lat:47.3,lon:8.5}",
                "imgName", "numFA", "magnitude", "seismRed"));
        assertNote(1100000, "NotifAlerts", "Erdbeben!", null, s(R.string.eventdialog_beben_descr, Utils.formatMagnitude(5.43), "3"));

        assertEquals("HRBONUS 5 x " + name(3), event(5, "{hrbonusqty:5,hrbonusitemid:3}", "event_belohnung"));
        // Adding five of item 3 after loading brings the stock to 85.
        assertEquals(85, game.getPlayerWallet().getResource(3).getAmount(), 0);
        assertNote(400000, "ResNotifDefault", "Personalbonus", null, s(R.string.eventdialog_hrbonus_descr) + "\n5 x " + name(3));

        assertEquals("FABRIKBRAND 15 0.35 2", event(6, "{afffactory:15,burndamage:0.35,burntime:2}", "event_fabrikID", "event_burndamage", "event_burntime"));
        // burntime 2 sets the fire end two hours ahead in milliseconds, within 5000, and
        // burndamage 0.35 is shown as 35 followed by a percent sign.
        assertEquals(System.currentTimeMillis() + 2 * 3600_000, game.getFabLoader().getFab(15).getFireEndTime(), 5000);
        assertNote(1200000, "NotifAlerts", "Fabrikbrand!", null, s(R.string.eventfeuermsg, name(15), "35") + "%");

        nm.cancelAll();
        Game.putPrefLong("lastEvent", 0);
        // A luxury premium for item 99 is dropped: no broadcast, no notification, lastEvent stays
        // 0 and credits stay 253000.
        assertEquals("0 0 253000", event(7, "{triggerUserName:Muster,premiumAmount:700,rolledItemID:99}") + shadowOf(nm).size()
                + " " + Game.getPrefLong("lastEvent", 0) + " " + game.getPlayerWallet().getCredits());
        // For item 20 the premium of 700 is paid, giving 253700.
        assertEquals("LUXPREMIUM Muster 700 20", event(7, "{triggerUserName:Muster,premiumAmount:700,rolledItemID:20}",
                "triggerUserName", "premiumAmount", "rolledItemID"));
        assertEquals(253700, game.getPlayerWallet().getCredits());
        assertNote(400000, "ResNotifDefault", "Luxusprämie", null, s(R.string.luxpremium, "Muster", name(20), Colors.creditPrefix + Utils.formatNumber(700)));
    }

    @Test
    public void auctionsAndLoans() throws Exception {
        assertEquals("lager,auction", deliver("type", "12"));
        assertNote(1300000, "NotifAlerts", "Information", "Auktion", "Du wurdest überboten!");
        // Winning also broadcasts AUCTWON, whose thumbnail name is res plus itemID, and logs an
        // auction_success analytics event with bid, currency item and points.
        assertEquals("lager,auction,AUCTWON", deliver("type", "13", "itemID", "12", "cur", "42", "amount", "3", "lpoints", "250"));
        assertNote(1300000, "NotifAlerts", "Information", "Auktion", "Du hast eine Auktion gewonnen!");
        assertEquals("res12 42 3 250", extras("thumbResName", "cur", "amount", "lpoints"));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("auction_success")
                && l.msg.contains("bidvalue=3") && l.msg.contains("currencyitem=42") && l.msg.contains("lpoints=250")));
        nm.cancelAll();
        assertEquals("auction", deliver("type", "14"));
        assertEquals(0, shadowOf(nm).size());
        // itemID "07" names item 7.
        assertEquals("lager,auction", deliver("type", "18", "itemID", "07"));
        assertNote(1300000, "NotifAlerts", "Information", "Auktion", name(7) + "! Neue Auktion gestartet");

        LoanLoader loans = game.getLoanLoader();
        // A pending request for loan 2 of 20000; type 15 makes sender 7 the lender, sets payback
        // 22000, activates the loan and ends the pending request.
        loans.setLoan(new LoanLoader.Loan(new JSONObject("{id:2,a:20000,st:0}")));
        loans.setRequestPending(true);
        assertEquals("fragmentLoan,lager", deliver("type", "15", "sender", "7", "pb", "22000", "d", "3"));
        assertNote(1400000, "ResNotifDefault", "Information", "Kredit", "Dein Kreditangebot wurde angenommen.");
        LoanLoader.Loan loan = loans.getActiveLoan();
        assertEquals("7 22000 true false", loan.getLenderId() + " " + loan.getPayback() + " " + loan.isActive() + " " + loans.isRequestPending());
        // A duration d of 3 puts the end 3 × 86400 seconds after now, within 5 seconds, and the
        // loader's end time matches the loan's.
        assertEquals(Utils.getUnixTime() + 3 * 86400, loan.getEndTime(), 5);
        assertEquals(loan.getEndTime(), loans.getLoanEndTime());

        // Type 16 only clears the pending flag, with no notification and the same active loan
        // object.
        loans.setRequestPending(true);
        nm.cancelAll();
        assertEquals("lager", deliver("type", "16"));
        assertEquals(0, shadowOf(nm).size());
        assertFalse(loans.isRequestPending());
        assertSame(loan, loans.getActiveLoan());

        // Type 17 clears both the active loan and this outstanding offer.
        loans.setOffer(new LoanLoader.Loan(new JSONObject("{id:3,a:5000,o:1}")));
        assertEquals("lager", deliver("type", "17"));
        assertNote(1400000, "ResNotifDefault", "Information", "Kredit", "Ein Kredit wurde vollständig zurückbezahlt.");
        assertNull(loans.getActiveLoan());
        assertNull(loans.getOffer());
    }

    @Test
    public void channelsAndAlarm() {
        // All four channels exist before any push has arrived.
        for (String channel : new String[]{"NotifAlerts", "ResNotifDefault", "NotifTrade", "ResNotifChat"}) {
            assertNotNull(channel, nm.getNotificationChannel(channel));
        }
        // AlarmReceiver posts titel and message on the alerts channel under the id passed as
        // flag_notif.
        Game.application.sendBroadcast(new Intent(Game.application, AlarmReceiver.class)
                .putExtra("titel", "Erinnerung").putExtra("message", "Die Fabrik ist fertig.").putExtra("flag_notif", 77));
        // The broadcast is delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertNote(77, "NotifAlerts", "Erinnerung", null, "Die Fabrik ist fertig.");
    }

    /** The signed-in player's data, as the start-up loads it. */
    private void loadGame() throws Exception {
        // Items, wallet and factories report through isLoaded, stats and settings through the
        // counter, so the wait checks both.
        signIn();
        int[] loaded = {0};
        game.getItemLoader().load();
        game.getPlayerWallet().load();
        game.getFabLoader().load();
        game.getStatsLoader().load(counter(loaded));
        game.getSettingsLoader().load(counter(loaded));
        await(() -> loaded[0] == 2 && game.getItemLoader().isLoaded() && game.getPlayerWallet().isLoaded()
                && game.getFabLoader().isLoaded(), "the game data");
    }

    /** Starts the service with the message as Android does; the actions broadcast (without "actionreload"). */
    private String deliver(String... data) {
        sent.clear();
        Intent intent = new Intent(Game.application, FcmListenerService.class);
        // Arguments are key-value pairs, so the array must have an even length.
        for (int i = 0; i < data.length; i += 2) intent.putExtra(data[i], data[i + 1]);
        Robolectric.buildService(FcmListenerService.class, intent).create().startCommand(0, 1);
        // Idling the main looper delivers the local broadcasts the service queued before sent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        // For example, the action with prefix plus actionreloadlager becomes lager.
        for (Intent i : sent) actions.add(i.getAction().substring(P.length()).replace("actionreload", ""));
        return String.join(",", actions);
    }

    /** A game event; its broadcast's action and the given extras. */
    private String event(int nr, String json, String... extras) {
        // The event's JSON goes into msg wrapped in a one-element array.
        String action = deliver("type", "11", "eventNr", String.valueOf(nr), "msg", "[" + json + "]");
        return extras.length == 0 ? action : action + " " + extras(extras);
    }

    /** The last broadcast's extras. */
    private String extras(String... keys) {
        List<String> values = new ArrayList<>();
        // Reads the last caught broadcast; a missing key comes out as the string null.
        for (String key : keys) values.add(String.valueOf(sent.get(sent.size() - 1).getExtras().get(key)));
        return String.join(" ", values);
    }

    private void assertNote(int id, String channel, String title, String subject, String text) {
        Notification n = shadowOf(nm).getNotification(id);
        assertEquals(channel, n.getChannelId());
        assertEquals(title, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // A null subject skips the sub-text check for notifications that have none.
        if (subject != null) assertEquals(subject, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)));
        assertEquals(text, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    /**
     * Counts every onLoaded call, whether it reports success or not; onFailure is not counted.
     */
    private static LoaderListener counter(int[] count) {
        return new LoaderListener() {
            public void onLoaded(boolean success) { count[0]++; }
            public void onFailure() { }
        };
    }

    private static String s(int id, Object... args) {
        return Game.context.getString(id, args);
    }

    private static String name(int item) {
        // Display names come from string resources named item_ plus the id.
        return Utils.getStringByName(Game.context, "item_" + item);
    }
}
