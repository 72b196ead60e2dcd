/*
 * Drives MainActivity end to end under Robolectric against the GameServer that GameTestBase starts
 * for each test. Each test first calls openMain, which signs in, lets StartScreen hand over its
 * Intent, and waits until quests and countries have loaded. Tests then act through menu clicks,
 * nav buttons, local broadcasts and activity results. They read back the latest dialog, the title
 * bar texts, prefs, and singletons such as PlayerData and PlayerWallet. The helpers share the
 * fields set by openMain and the heard list filled by listen. Simulated time moves with idle on
 * the main looper, while await polls on the real clock.
 */
package ch.pala.resources;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.*;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.*;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;

import ch.pala.resources.a0.InventoryItem;
import ch.pala.resources.activities.*;
import ch.pala.resources.b0.ShopFragment;
import ch.pala.resources.b0.LagerFragment;
import ch.pala.resources.dialogs.*;
import ch.pala.resources.services.FcmListenerService;
import ch.pala.resources.utilities.*;

/** MainActivity as StartScreen hands over to it, against the game-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends GameTestBase {
    /**
     * Stays null until openMain assigns it, which is why close checks it before tearing down.
     */
    private ActivityController<MainActivity> main;
    private MainActivity a;
    private ShadowActivity sa;
    /**
     * Receivers registered through listen append every matching intent here in delivery order, so
     * tests can index into it after idling.
     */
    private final List<Intent> heard = new ArrayList<>();

    /**
     * The order matters: the session token must be stored before StartScreen opens, so that
     * StartScreen starts MainActivity, and main is built from that very Intent. StartScreen is
     * destroyed first, so only one screen stays live.
     */
    private void openMain() throws Exception {
        Game.resetServices();
        signIn();
        // open runs setup, which takes StartScreen through create and resume. awaitStarted then
        // pumps the looper until the next started activity appears.
        ActivityController<StartScreen> start = open(StartScreen.class, new Intent());
        Intent next = awaitStarted(MainActivity.class);
        start.pause().stop().destroy();
        main = open(MainActivity.class, next);
        a = main.get();
        sa = shadowOf((Activity) a);
        // The tests below rely on mission 56 and the country list already being loaded, so
        // openMain returns only once both have arrived.
        await(() -> QuestLoader.getInstance().getMission(56) != null && Game.getGameData().getCountries() != null, "main");
    }

    @After
    public void close() { // the shared MapView leaves with the screen
        // The logout and delete tests leave the activity finishing, but it is still destroyed
        // here.
        if (main != null) main.pause().stop().destroy();
    }

    /**
     * Uses the same action prefix as listen, so send and listen address the app's own local
     * actions.
     */
    private static Intent ev(String action) {
        return new Intent("ch.pala.resources." + action);
    }

    /** Broadcasts as the app does; the latest dialog's message. */
    private static String send(Intent i) {
        // sendBroadcastSync runs the receivers before returning, and idle(0) then runs the work
        // they posted. The result is the latest dialog's message, even when that dialog existed
        // before, so a broadcast that opens nothing returns the previous message. The split limit
        // of 2 keeps any "|" inside the message intact.
        LocalBroadcastManager.getInstance(Game.application).sendBroadcastSync(i);
        idle(0);
        return shown() == null ? null : shown().split("\\|", 2)[1];
    }

    /**
     * idleFor advances Robolectric's clock by ms and runs whatever falls due without any real
     * waiting. idle(0) runs only the work that is already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void listen(String action) {
        LocalBroadcastManager.getInstance(Game.application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                heard.add(i);
            }
        }, new IntentFilter("ch.pala.resources." + action));
    }

    /**
     * The generic return lets callers assign straight to ProgressBar or ViewGroup. A view of the
     * wrong type fails with a ClassCastException at that assignment.
     */
    private <T extends View> T v(int id) {
        return a.findViewById(id);
    }

    /**
     * Joins the texts in the order of ids, for example title "A" and message "B" give "A|B". Each
     * id must be a TextView under root.
     */
    private static String text(View root, int... ids) {
        StringJoiner j = new StringJoiner("|");
        for (int id : ids) j.add(((TextView) root.findViewById(id)).getText());
        return j.toString();
    }

    /**
     * The fragment currently placed in fragment_container, that is, the section the nav bar shows.
     */
    private Fragment tab() {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Robolectric keeps the last shown dialog even after it is dismissed, so tests can still call
     * isShowing on it.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The latest dialog's "title|message" (null for one without). */
    private static String shown() {
        // Dialogs without a dlg_message view give null. Going through the root view lets the title
        // be read from the same layout.
        View m = dialog() == null ? null : dialog().findViewById(R.id.dlg_message);
        return m == null ? null : text(m.getRootView(), R.id.dlg_title, R.id.dlg_message);
    }

    /**
     * Resolves against Game.context, so the text follows whatever language the app has applied.
     */
    private static String s(int id, Object... args) {
        return Game.context.getString(id, args);
    }

    /**
     * A null input is for dialogs that have no input field. The await waits on the real clock
     * until the server's reply has put up a dialog whose message ends with the expected string.
     */
    private static void answer(String input, int message) throws InterruptedException {
        if (input != null) ((TextView) dialog().findViewById(R.id.dlg_input)).setText(input);
        dialog().findViewById(R.id.dlg_yes).performClick();
        await(() -> shown().endsWith("|" + s(message)), s(message));
    }

    /**
     * Formats credits the way the title bar shows them, for example money(-50000) after an
     * overdraft.
     */
    private static String money(long n) {
        return Colors.creditPrefix + Utils.formatNumber(n);
    }

    @Test
    public void titleBarFullScreenAndBack() throws Exception {
        openMain();
        View root = a.getWindow().getDecorView(), up = v(R.id.titlebar_hof_trend_up), down = v(R.id.titlebar_hof_trend_down);
        ProgressBar level = v(R.id.progress_userlevel);
        // The seeded player's values. The last part joins the level bar's max and progress, 300
        // and 150, as "300/150".
        assertEquals("Tester|" + money(250000) + "|Tag 13, Rang: 42|Punkte: " + Utils.formatNumber(15400) + "|50%|Lvl 3|300/150",
                text(root, R.id.titlebar_username, R.id.titelbar_usercredits, R.id.titlebar_useronlinesince, R.id.titlebar_conninfo,
                        R.id.progress_numeric, R.id.progress_userLvl) + "|" + level.getMax() + "/" + level.getProgress());
        assertTrue(up.isShown() && !down.isShown());

        // 250000 - 300000 gives -50000, which must appear in colorNegative.
        PlayerWallet.getInstance().addCredits(-300000);
        // The server data is changed and then fetched back. After the await, the mainUiElements
        // broadcast redraws the title bar, and rank 0 drops the ", Rang: 42" part so only "Tag 13"
        // is left. A rankTrend of -2 swaps the trend arrows.
        server.data().getJSONArray("players").getJSONObject(0).put("rankTrend", -2).put("rank", 0);
        PlayerData.getInstance().refresh();
        await(() -> PlayerData.getInstance().getRank() == 0, "player");
        send(ev("mainUiElements"));
        assertEquals(money(-50000) + "|Tag 13", text(root, R.id.titelbar_usercredits, R.id.titlebar_useronlinesince));
        assertEquals(Colors.colorNegative, ((TextView) v(R.id.titelbar_usercredits)).getCurrentTextColor());
        assertTrue(!up.isShown() && down.isShown());
        v(R.id.titlebar_conninfo).performClick();
        assertTrue(dialog() instanceof PointsDialog && dialog().isShowing());

        View leave = v(R.id.main_leaveamoledmode), nav = v(R.id.navigation_block);
        // A long press enters full screen, which hides the action bar, the navigation and the
        // level bar and shows the leave button.
        v(R.id.variableinfocontainer).performLongClick();
        assertFalse(a.getActionBar().isShowing() || nav.isShown() || v(R.id.progress_levelcontainer).isShown());
        assertTrue(leave.isShown() && (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        leave.performClick();
        // Lets any posted work run before the restored bars are checked.
        idle(0);
        assertTrue(a.getActionBar().isShowing() && nav.isShown() && !leave.isShown());

        List<BroadcastReceiver> told = shadowOf(Game.application).getReceiversForIntent(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertTrue(told.size() == 1 && told.get(0) instanceof StatusMenuReceiver); // Android's broadcast, not a local one

        // The first press only shows the toast. After 2100 ms of looper time the second press does
        // not finish, so it counts as a new first press. The third press, with no time passing,
        // finishes the activity.
        a.onBackPressed();
        assertEquals(s(R.string.presstwicetofinish), ShadowToast.getTextOfLatestToast());
        idle(2100);
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void navButtonsOpenTheirSectionsWithFirstVisitHints() throws Exception {
        openMain();
        idle(6000); // the nav bar's first-start scroll ends with the welcome hint
        assertEquals(s(R.string.dlg_hint_title) + "|" + s(R.string.dlg_hint_welcome), shown());
        dialog().dismiss();
        ViewGroup nav = v(R.id.navigation_butcont);
        // Expected fragment class names by section index. Index 1 is shown in the map container,
        // so no fragment is checked for it.
        String[] tabs = "News Scanner Lager Sm Fabriken SpezGeb Fa Hq Quest Loan Proto Chat Kontakte Stats Hof Shop".split(" ");
        // Each button must select its own section, be the only one with a background, and show a
        // first-visit hint, except in sections 0, 13 and 15.
        for (int i = 0; i < 16; i++) {
            idle(0);
            Dialog before = dialog();
            nav.getChildAt(i).findViewById(R.id.nav_button).performClick();
            idle(0);
            assertEquals(i, Game.getGameData().getCurrentSection());
            for (int j = 0; j < 16; j++) assertEquals(i == j, nav.getChildAt(j).findViewById(R.id.nav_button).getBackground() != null);
            boolean hint = i != 0 && i != 13 && i != 15; // 0: the welcome hint was shown
            assertEquals("hint " + i, hint, dialog() != before && dialog() instanceof HintDialog);
            dialog().dismiss();
            idle(0);
            // Once a section's hint has been shown, its firststart_ pref reads false.
            assertFalse(hint && Game.getPrefBoolean("firststart_" + i, true));
            assertEquals(i == 1, v(R.id.map_container).isShown() && ((ViewGroup) v(R.id.map_container)).getChildCount() > 0);
            assertEquals(i == 1 ? View.INVISIBLE : View.VISIBLE, v(R.id.fragment_container).getVisibility());
            if (i == 1) continue;
            assertEquals(tabs[i] + "Fragment", tab().getClass().getSimpleName());
            ListView list = tab().requireView().findViewById(R.id.fragment_list);
            await(() -> list.getCount() > 0, tabs[i] + " rows");
            // The news list starts with the same day text as the title bar.
            if (i == 0) assertEquals("Tag 13", list.getItemAtPosition(0));
        }
        Fragment shop = tab();
        // A pause and resume rebuilds the current section as a new ShopFragment instance.
        main.pause().resume();
        assertTrue(tab() instanceof ShopFragment && tab() != shop);
        Game.putPrefBoolean("opt_show_news_startup", false);
        Game.getGameData().setCurrentSection(-1); // as at the first start
        // With news at start off and no section chosen, resuming opens LagerFragment.
        main.pause().resume();
        assertTrue(tab() instanceof LagerFragment);
    }

    @Test
    public void settingsAboutHintsAndActivityResults() throws Exception {
        openMain();
        sa.clickMenuItem(R.id.menu_settings);
        Dialog d = dialog();
        ((CheckBox) d.findViewById(R.id.dlg_news)).performClick();
        ((CheckBox) d.findViewById(R.id.dlg_tracker)).performClick();
        SeekBar font = d.findViewById(R.id.dlg_fontsize);
        // The listener is called directly with fromUser true. Progress 3 is stored as
        // pref_fontsize 3 and applied as fontScale 1.15.
        shadowOf(font).getOnSeekBarChangeListener().onProgressChanged(font, 3, true);
        assertEquals("false true 3 1.15", Game.getPrefBoolean("opt_show_news_startup", true) + " " + Game.getPrefBoolean("opt_trackerservice", false)
                + " " + Game.getPrefInt("pref_fontsize", -1) + " " + Game.context.getResources().getConfiguration().fontScale);
        assertNull(shadowOf(Game.application).getNextStartedService()); // the tracker starts only when the screen stops
        // Adding 5 credits before the language change shows that the refresh redrew the title bar,
        // which reads 250005.
        PlayerWallet.getInstance().addCredits(5);
        ((Spinner) d.findViewById(R.id.dlg_lang)).setSelection(0); // from English to German
        // The language change goes through the looper, so 100 ms of looper time is run before
        // checking.
        idle(100);
        assertEquals("de", Game.getPrefString("opt_customlang", ""));
        assertEquals(money(250005), text(a.getWindow().getDecorView(), R.id.titelbar_usercredits)); // languagechange refreshed

        d.findViewById(R.id.dlg_sound_pick).performClick();
        ShadowActivity.IntentForResult pick = sa.getNextStartedActivityForResult();
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // A picked tone turns the default audio off and stores the URI string.
        sa.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals("false " + tone, Game.getPrefBoolean("notif_defaultaudio", true) + " " + Game.getPrefString("notif_audiofile", ""));

        // Cancelling request 9001 stamps the hint trigger time with the current time; 10 s allows
        // for a slow run.
        sa.callOnActivityResult(9001, Activity.RESULT_CANCELED, null);
        assertTrue(System.currentTimeMillis() - Game.getPrefLong("show_google_loc_hint_last_trigger", 0) < 10_000);
        listen("suppimgpicked");
        // Request 9002 relays the picked URI as the "file" extra of a suppimgpicked broadcast.
        sa.callOnActivityResult(9002, Activity.RESULT_OK, new Intent().setData(tone));
        idle(0);
        assertEquals(tone, heard.get(0).getParcelableExtra("file"));

        sa.clickMenuItem(R.id.menu_about);
        assertTrue(shown().startsWith(s(R.string.app_name) + "|Version 1.0-1\n\n"));
        // The start-help menu sets this pref back to true, so its hint can show again.
        Game.putPrefBoolean("firststart_7", false);
        sa.clickMenuItem(R.id.menu_showStarthilfe);
        assertTrue(Game.getPrefBoolean("firststart_7", false));
    }

    @Test
    public void menuDialogsSendTheirRequests() throws Exception {
        openMain();
        sa.clickMenuItem(R.id.menu_namechange);
        // A name that is already taken is refused by the server.
        answer("Tester", R.string.login_useralreadyexists);
        sa.clickMenuItem(R.id.menu_namechange);
        answer("!!", R.string.verbindungsfehler); // sanitised to nothing: refused
        dialog().dismiss();
        assertEquals("Tester", PlayerData.getInstance().getUsername());
        sa.clickMenuItem(R.id.menu_namechange);
        // The name is stored without its space, as "NeoName", once the confirmation below is sent.
        answer("Neo Name", R.string.dlg_namechange_done);
        dialog().findViewById(R.id.dlg_yes).performClick();
        await(() -> PlayerData.getInstance().getUsername().equals("NeoName"), "new name");
        sa.clickMenuItem(R.id.menu_sendlog);
        answer("Absturz", R.string.dlg_sendlog_done);

        // Logout clears the stored session token and returns to StartScreen.
        sa.clickMenuItem(R.id.menu_logout);
        dialog().findViewById(R.id.dlg_yes).performClick();
        awaitStarted(StartScreen.class);
        assertTrue(a.isFinishing() && Game.getPrefString("hsaH", "").isEmpty());

        // A fresh token is needed because logout cleared it. The finishing activity is still used
        // for the menu.
        signIn();
        sa.clickMenuItem(R.id.menu_urlaub);
        answer("3", R.string.dlg_vacation_done);
        dialog().dismiss(); // the game restarts (not waited for: Game counts restarts per process)
        idle(0);
        assertTrue(Game.getPrefBoolean("urlaubmode", false));
        sa.clickMenuItem(R.id.menu_delaccount);
        answer(null, R.string.dlg_delete_done);
        dialog().dismiss();
        awaitStarted(StartScreen.class);
        // After deletion the server no longer knows the email.
        assertEquals("0", post("playerExists", "email=tester%40example.org"));
    }

    @Test
    public void eventBroadcastsOpenTheirDialogs() throws Exception {
        openMain();
        // Names of items 11 and 12 as loaded from the server, used in the expected event texts.
        String item11 = ItemLoader.getInstance().getItem(11).getName(), item12 = ItemLoader.getInstance().getItem(12).getName();
        send(ev("HOSPITALPRAEMIE").putExtra("event_hospitalbonus", 5000L));
        assertEquals("Spitalprämie: " + Utils.formatNumber(5000) + "|" + s(R.string.event_text_hospital), shown());
        // Facility index 101 is resolved to its seeded name, which appears in the message.
        String mine = send(ev("MINEACCIDENT").putExtra("event_accident_msg", "Einsturz").putExtra("event_accident_bestrafteFAIdx", 101L));
        assertEquals("Einsturz\n\n" + s(R.string.dlg_event_fa, "Sägewerk Nord"), mine);
        Intent epidemic = ev("EPIDEMIE").putExtra("event_seuche_msg", "Pest");
        assertEquals(mine, send(epidemic)); // no facility named: no dialog
        assertEquals("Pest\n\n" + s(R.string.dlg_event_fa, "Steinbruch Üetliberg"), send(epidemic.putExtra("event_seuche_ausgangsFAIDX", 102L)));
        assertEquals(s(R.string.eventstreikmsg, item12), send(ev("STREIK").putExtra("event_fabrikID", 12)));
        // A burndamage of 0.25 is shown as "25%".
        assertEquals(s(R.string.eventfeuermsg, item12, "25%"), send(ev("FABRIKBRAND").putExtra("event_fabrikID", 12).putExtra("event_burndamage", 0.25)));
        // The magnitude goes through Utils.formatMagnitude, and numFA 3 appears as "3".
        assertEquals(s(R.string.eventdialog_beben_descr, Utils.formatMagnitude(5.43), "3"),
                send(ev("BEBEN").putExtra("imgName", "b.png").putExtra("numFA", 3).putExtra("magnitude", 5.43)));
        assertEquals(s(R.string.eventdialog_hrbonus_descr) + "\n10 Holz", send(ev("HRBONUS").putExtra("event_belohnung", "10 Holz")));
        assertEquals(s(R.string.luxpremium, "Mia", item11, money(1200)),
                send(ev("LUXPREMIUM").putExtra("triggerUserName", "Mia").putExtra("premiumAmount", 1200L).putExtra("rolledItemID", 11)));
        assertEquals(s(R.string.luxuspunkte) + ": +150", send(ev("AUCTWON").putExtra("thumbResName", "res11").putExtra("lpoints", "150")));

        // The extra credit is local only; the reload fetches the wallet from the server, which
        // restores 250000.
        PlayerWallet.getInstance().addCredits(1);
        send(ev("actionreloadlager"));
        await(() -> PlayerWallet.getInstance().getCredits() == 250000, "wallet reload");
        assertEquals(money(250000), text(a.getWindow().getDecorView(), R.id.titelbar_usercredits));

        int quests = server.requests("questsGetData"); // a market sale's push reloads the quests
        // The push goes through FcmListenerService itself, built and started by Robolectric.
        Robolectric.buildService(FcmListenerService.class, new Intent(a, FcmListenerService.class).putExtra("type", "2").putExtra("sender", "Händler")
                .putExtra("itemID", "2").putExtra("amount", "3").putExtra("cost", "100").putExtra("itemMasseinheit", "1")).create().startCommand(0, 1);
        await(() -> server.requests("questsGetData") > quests, "quests reload");
    }

    @Test
    public void adsAndBilling() throws Exception {
        openMain();
        ((ViewGroup) v(R.id.navigation_butcont)).getChildAt(8).findViewById(R.id.nav_button).performClick(); // the quest tab preloads the ad
        idle(0);
        ListView quests = tab().requireView().findViewById(R.id.fragment_list);
        quests.performItemClick(null, 0, 0); // mission 56
        idle(0);
        dialog().findViewById(android.R.id.closeButton).performClick(); // watched to the end
        // Watching to the end counts once on the server and moves mission 56 to progress 1.
        await(() -> QuestLoader.getInstance().getMission(56).getProgress() == 1 && server.requests("adcnt") == 1, "ad counted");

        send(ev("SHOWAD")); // nothing loaded: loads, then shows; Back skips it
        dialog().cancel();
        idle(0);
        // Skipping the ad changes nothing.
        assertEquals(1, QuestLoader.getInstance().getMission(56).getProgress());

        // With no active network, SHOWAD shows the no-ad message, which closes on its own within
        // 11000 ms of looper time.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(send(ev("SHOWAD")).startsWith(s(R.string.noadmessage)));
        idle(11000);
        assertFalse(dialog().isShowing());

        // A signed-in account on resume links the player and creates the sync task, and a null
        // account undoes both. The finally block resets this static account so that later tests
        // start without it.
        Auth.setSignInAccount(new GoogleSignInAccount("g42", "tester@example.org", "Tess"));
        try {
            main.pause().resume();
            PlayerData p = PlayerData.getInstance();
            assertEquals("true Tess g42", p.isGoogleLinked() + " " + p.getGoogleDisplayName() + " " + p.getGoogleId());
            assertNotNull(Game.getSyncTask());
            Auth.setSignInAccount(null);
            main.pause().resume();
            assertTrue(!p.isGoogleLinked() && Game.getSyncTask() == null);
        } finally {
            Auth.setSignInAccount(null);
        }
        listen("fragmentShop");
        // Purchase error 6 shows a connection-error dialog. Together with the pending call, it
        // sends two fragmentShop broadcasts, each with sh-event 0.
        a.onPurchaseError(6);
        assertEquals(s(R.string.verbindungsfehler) + "|" + s(R.string.problemebeimkaufvorgang), shown());
        a.onPurchasePending();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("pending"));
        idle(0);
        assertEquals("2 0 0", heard.size() + " " + heard.get(0).getIntExtra("sh-event", -1) + " " + heard.get(1).getIntExtra("sh-event", -1));
        // The message names the item that is missing from the inventory.
        a.onItemNotInInventory(new InventoryItem(11));
        assertTrue(shown().endsWith(ItemLoader.getInstance().getItem(11).getName()));
    }

    @Test
    public void comingBackRestoresSessionAndLoadersAndCountriesOnce() throws Exception {
        JSONArray players = server.data().getJSONArray("players");
        // Three more players with their own countries, so the country list holds more than the
        // seeded one.
        for (String c : new String[]{"de", "at", "do"}) players.put(new JSONObject().put("uid", players.length() + 1).put("name", c).put("country", c));
        // Resetting the loaders makes them load again while this test's screen starts.
        ChatLoader.getInstance().reset();
        StatsLoader.getInstance().reset();
        HofLoader.getInstance().reset();
        openMain();
        List<String> countries = Game.getGameData().getCountries();
        assertEquals(Arrays.asList("world", "at", "dom", "de", "ch"), countries); // Austria, DOM, Germany, Switzerland
        // The offset set before stop comes back on restart after being zeroed. The cleared config
        // is filled again on resume, as the calev key shows.
        Game.setTimeOffset(7000);
        main.pause().stop();
        Game.setTimeOffset(0);
        Game.getGameData().getConfig().clear();
        main.restart();
        assertEquals(7000, Game.getTimeOffset());
        main.resume();
        await(() -> Game.getGameData().getConfig().containsKey("calev") && ChatLoader.getInstance().isLoaded()
                && StatsLoader.getInstance().isLoaded(), "restored loaders");
        // The same list instance remains, and the server was asked only once.
        assertSame(countries, Game.getGameData().getCountries());
        assertEquals(1, server.requests("userCountries"));
        listen("fragmentHoF"); // a load is told once, though the screen started twice
        HofLoader.getInstance().load();
        await(() -> !heard.isEmpty(), "hall of fame");
        idle(0);
        // One idle later there is still exactly one broadcast.
        assertEquals(1, heard.size());

        Game.getGameData().setCountries(null); // an unreadable list is asked for again at the next start
        // The server returns unparseable text, so the list stays null and the next start asks
        // again, making a second request. Once the replies are cleared, the list loads and equals
        // the earlier one.
        server.replies.put("userCountries", "<html>");
        main.pause().stop().restart().resume();
        await(() -> server.requests("userCountries") == 2, "countries");
        idle(0);
        server.replies.clear();
        main.pause().stop().restart().resume();
        await(() -> Game.getGameData().getCountries() != null, "countries");
        assertEquals(countries, Game.getGameData().getCountries());

        ViewGroup root = v(R.id.mainactivityroot);
        int views = root.getChildCount();
        // With calev "2", mainUiElements adds a GifImageView as root's new last child, and after
        // 2000 ms of looper time it has turned at least 360 degrees.
        Game.getGameData().getConfig().put("calev", "2");
        send(ev("mainUiElements"));
        View egg = root.getChildAt(views);
        assertTrue(egg instanceof GifImageView);
        idle(2000);
        assertTrue(egg.getRotation() >= 360f);
    }
}
