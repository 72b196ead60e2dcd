/*
 * Drives SlotMachine through a roll, failed and exhausted rolls, auto-roll with muting, buying
 * rolls and a push notification. openSlots loads the player, the items and the wallet, then builds
 * the activity and waits for the casino data. run advances the main looper's clock in 100 ms
 * steps, so wheel animations and countdowns progress while the test waits. The outcome of a roll
 * is random, so resultOfWheels reads the stopped wheels and derives the result code; the expected
 * win, message, sound and event count all follow from that code. serverCredits and casinoStats
 * give the server-side balance and the local casino statistics to compare against.
 */
package ch.pala.resources.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ch.pala.resources.Colors;
import ch.pala.resources.Game;
import ch.pala.resources.GameState;
import ch.pala.resources.GameTestBase;
import ch.pala.resources.PlayerWallet;
import ch.pala.resources.R;
import ch.pala.resources.SyncTask;
import ch.pala.resources.c0.LoaderListener;
import ch.pala.resources.dialogs.InfoDialog;
import ch.pala.resources.model.FacilityListAttribute;
import ch.pala.resources.services.FcmListenerService;
import ch.pala.resources.utilities.Utils;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

/** The slot machine against the stand-in's casino (20 rolls a day, stake 100 x level 3, 250,000 credits). */
@RunWith(RobolectricTestRunner.class)
public class SlotMachineTest extends GameTestBase {
    /**
     * Left to right; the roll test expects the wheels to stop in this order.
     */
    private static final int[] WHEELS = {R.id.slot_1, R.id.slot_2, R.id.slot_3, R.id.slot_4, R.id.slot_5};
    /** The stand-in's win table by result code; 1 pays the jackpot. */
    private static final long[] WINS = {0, 0, 40000, 30000, 25000, 20000, 10000, 5000, 2500, 1000, 500, 100};
    /**
     * Indexed by the same result codes as WINS; 0 is unused.
     */
    private static final int[] MESSAGES = {0, R.string.casino_jackpot, R.string.casino_blingbling, R.string.casino_munzregen,
            R.string.casino_abrechnung, R.string.casino_oilimperium, R.string.casino_funfgleiche, R.string.casino_vierling,
            R.string.casino_fullhouse, R.string.casino_flotterdreier, R.string.casino_2pairs, R.string.casino_einpaar};
    private SlotMachine slot;
    private org.robolectric.android.controller.ActivityController<SlotMachine> screen;

    /** Closes the screen, so its receivers do not outlive the test. */
    @org.junit.After
    public void closeScreen() {
        if (screen != null) screen.pause().stop().destroy();
    }

    @Test
    public void opensWithSymbolsBalanceAndCasinoData() throws Exception {
        // Muted before opening, so the mute icon must reflect the stored preference.
        Game.putPrefBoolean("casino_sound_muted", true);
        openSlots();
        // Nine symbols per wheel, matching the nine counters in resultOfWheels.
        assertEquals(9, ((WheelView) slot.findViewById(R.id.slot_1)).getViewAdapter().getItemsCount());
        assertEquals(credits(50000), text(R.id.casino_jackpottext));
        assertEquals(slot.getString(R.string.lastjackpotwinner, "Mia, " + credits(73500)), text(R.id.casino_lastjackpotinfo));
        assertEquals(credits(250000), text(R.id.slot_playersaldo));
        // A stake of 300: 100 times level 3.
        assertEquals(credits(300), text(R.id.slot_betamount));
        assertEquals("20", text(R.id.slot_remainingrolls));
        assertEquals(View.VISIBLE, slot.findViewById(R.id.slot_but_winninginfo).getVisibility());
        assertEquals(View.GONE, slot.findViewById(R.id.slot_but_buyrolls).getVisibility());
        ImageButton mute = slot.findViewById(R.id.slot_mute);
        assertEquals(R.drawable.sound_mute, shadowOf(mute.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void rollTakesStakeStopsWheelsInTurnAndPays() throws Exception {
        openSlots();
        // A SyncTask is set so the roll's events are queued and can be synced at the end.
        Game.setSyncTask(new SyncTask(slot, null));
        long xp = Game.getGameData().getPlayerData().getCurrentXp();
        long stats = casinoStats();
        List<Integer> stops = new ArrayList<>();
        for (int id : WHEELS) {
            ((WheelView) slot.findViewById(id)).addScrollingListener(new OnWheelScrollListener() {
                public void onScrollingStarted(WheelView wheel) {
                }

                public void onScrollingFinished(WheelView wheel) {
                    stops.add(wheel.getId());
                }
            });
        }
        touch(play());
        // Done when all five wheels have stopped and play is enabled again.
        run(() -> stops.size() == 5 && play().isEnabled(), "the roll");

        assertEquals(Arrays.asList(R.id.slot_1, R.id.slot_2, R.id.slot_3, R.id.slot_4, R.id.slot_5), stops);
        int code = resultOfWheels();
        // The jackpot pays 50300, the 50000 shown at opening plus this roll's 300 stake; code 99
        // wins nothing through WINS[0].
        long win = code == 1 ? 50300 : WINS[code == 99 ? 0 : code];
        // The jackpot shows its message alone, other wins their message followed by the amount,
        // and code 99 shows nothing.
        String message = code == 99 ? "" : slot.getString(MESSAGES[code]) + (code == 1 ? "" : Utils.formatNumber(win));
        assertEquals(message, text(R.id.slot_winmessage));
        assertEquals(credits(250000 - 300 + win), text(R.id.slot_playersaldo));
        // The net result of the roll; a single pair (code 11) shows 100 - 300 = -200 and a balance
        // of 249800.
        assertEquals(credits(win - 300), text(R.id.slot_woncredits));
        assertEquals("19", text(R.id.slot_remainingrolls));
        assertEquals(250000 - 300 + win, serverCredits());
        assertTrue(Game.getGameData().getPlayerData().getCurrentXp() > xp);
        int sound = code == 1 ? R.raw.slot_sound_jackpot : code == 3 ? R.raw.slot_sound_munzregen
                : code == 99 ? R.raw.slot_sound_loose : R.raw.slot_sound_win;
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(sound));
        // Codes 1 to 9 each add one casino event; 10, 11 and 99 add none.
        int events = code <= 9 ? 1 : 0;
        assertEquals(stats + events, casinoStats());
        Game.getSyncTask().sync();
        assertEquals(events, ShadowLog.getLogsForTag("Games").stream().filter(l -> l.msg.startsWith("event Casino")).count());
    }

    @Test
    public void failedRollsEndInToastAndNoRollsStartTheCountdown() throws Exception {
        openSlots();
        String session = Game.getPrefString("hsaH", "");
        // An invalid session makes the roll fail with a toast, and play becomes usable again.
        Game.putPrefString("hsaH", "expired");
        touch(play());
        run(() -> ShadowToast.getTextOfLatestToast() != null, "the toast");
        assertEquals(slot.getString(R.string.casino_serverconnerror), ShadowToast.getTextOfLatestToast());
        assertTrue(play().isEnabled());

        Game.putPrefString("hsaH", session);
        // Uses up all 20 rolls directly on the server, so the next touch finds none left and
        // starts the countdown.
        for (int i = 0; i < 20; i++) post("casinoNewRoll2", "nri=9&hsaH=" + session);
        touch(play());
        run(() -> play().getText().toString().startsWith("23:59:"), "the countdown");
        assertFalse(play().isEnabled());
        assertEquals(View.VISIBLE, slot.findViewById(R.id.slot_but_buyrolls).getVisibility());
    }

    @Test
    public void autoRollMuteWinTableAndBuyRolls() throws Exception {
        openSlots();
        slot.findViewById(R.id.slot_mute).performClick();
        assertTrue(Game.getPrefBoolean("casino_sound_muted", false));
        CheckBox auto = slot.findViewById(R.id.slot_chkautoroll);
        // With auto-roll on, a single touch keeps rolling until no rolls are left.
        auto.performClick();
        touch(play());
        run(() -> slot.findViewById(R.id.slot_but_buyrolls).getVisibility() == View.VISIBLE, "20 rolls");
        assertEquals("0", text(R.id.slot_remainingrolls));
        assertTrue(play().getText().toString().startsWith("23:59:"));
        assertEquals(PlayerWallet.getInstance().getCredits(), serverCredits());
        // While muted the roll sound is never played.
        assertFalse(shadowOf(soundPool()).wasResourcePlayed(R.raw.slot_sound_roll2));

        touch(slot.findViewById(R.id.slot_but_winninginfo));
        String table = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_message)).getText().toString();
        assertTrue(table, table.contains("Ein Paar " + credits(100)));
        int won = 0;
        // Sums the counts written as "(n)" in the table; they must account for at least one and at
        // most the 20 rolls made.
        for (String count : table.split("\\(")) won += count.matches("\\d+\\).*") ? Integer.parseInt(count.split("\\)")[0]) : 0;
        assertTrue(table, won > 0 && won <= 20 && !table.contains("<"));

        // Auto-roll is switched off first, so the bought rolls are not spent right away.
        auto.performClick();
        touch(slot.findViewById(R.id.slot_but_buyrolls));
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_yes).performClick();
        run(() -> play().isEnabled(), "the bought rolls");
        assertEquals("500", text(R.id.slot_remainingrolls));
        assertEquals(slot.getString(R.string.play), play().getText().toString());
        assertEquals(4, PlayerWallet.getInstance().getResource(42).getAmount(), 0);
        assertEquals(View.GONE, slot.findViewById(R.id.slot_but_buyrolls).getVisibility());
    }

    @Test
    public void luxPremiumShowsInfoAndReloadsWallet() throws Exception {
        openSlots();
        boolean[] reloaded = new boolean[1];
        PlayerWallet.getInstance().addListener(new LoaderListener() {
            public void onLoaded(boolean reload) {
                reloaded[0] = reload;
            }

            public void onFailure() {
            }
        });
        Map<String, String> push = new HashMap<>();
        push.put("type", "11");
        push.put("eventNr", "7");
        push.put("msg", new JSONArray().put(new JSONObject().put("triggerUserName", "Mia")
                .put("premiumAmount", 7500).put("rolledItemID", 11)).toString());
        // The message is delivered through the app's messaging service, as from Firebase Cloud
        // Messaging.
        Robolectric.setupService(FcmListenerService.class).onMessageReceived(new RemoteMessage(push));
        run(() -> reloaded[0], "the wallet reload");
        // The reload finishes before the info dialog is checked.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof InfoDialog && info.isShowing());
        assertEquals(slot.getString(R.string.luxpremium, "Mia", slot.getString(R.string.item_11), credits(7500)),
                ((TextView) info.findViewById(R.id.dlg_message)).getText().toString());
        assertEquals(serverCredits(), PlayerWallet.getInstance().getCredits());
    }

    /** Signs in, loads what the slot machine reads, and starts it as Android does. */
    private void openSlots() throws Exception {
        signIn();
        Game.resetServices();
        Game.setTimeOffset(0); // the stand-in runs on this clock, as StartScreen would find from rt
        GameState data = Game.getGameData();
        data.getPlayerData().load();
        data.getItemLoader().load();
        data.getPlayerWallet().load();
        await(() -> data.getPlayerData().isLoaded() && data.getItemLoader().isLoaded() && data.getPlayerWallet().isLoaded(), "the loaders");
        screen = Robolectric.buildActivity(SlotMachine.class).setup();
        slot = screen.get();
        run(() -> play().isEnabled(), "the casino data");
    }

    /** Runs the main looper, its clock going on, until done holds. */
    private static void run(BooleanSupplier done, String what) throws InterruptedException {
        // A 60-second wall-clock limit on top of the looper's virtual clock.
        long deadline = System.nanoTime() + 60_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("timed out waiting for " + what);
            // Moves the paused looper 100 ms ahead and runs what falls due; the short sleep gives
            // background replies time to arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /** The result code the stopped wheels show (the symbols 0..4 are the jackpot and the four fixed ones). */
    private int resultOfWheels() {
        // n counts each symbol; after sorting, n[8] is the largest count and n[7] the second
        // largest.
        int[] n = new int[9];
        for (int id : WHEELS) n[((WheelView) slot.findViewById(id)).getCurrentItem()]++;
        int first = ((WheelView) slot.findViewById(R.id.slot_1)).getCurrentItem();
        Arrays.sort(n);
        // Five equal symbols give first + 1 when the symbol is below 5 (symbol 0 gives 1, the
        // jackpot), else 6. Four equal give 7, three plus a pair 8, three 9, two pairs 10, one
        // pair 11, and anything else 99. For example, 2,2,2,5,5 sorts to 3 and 2 and gives 8.
        return n[8] == 5 ? (first < 5 ? first + 1 : 6) : n[8] == 4 ? 7 : n[8] == 3 ? (n[7] == 2 ? 8 : 9)
                : n[8] == 2 ? (n[7] == 2 ? 10 : 11) : 99;
    }

    private long casinoStats() {
        long sum = 0;
        for (FacilityListAttribute a : Game.getGameData().getStatistics().getRows()) {
            // Sums every statistic whose key starts with "event_casino".
            if (a.getKey().startsWith("event_casino")) sum += a.getValue();
        }
        return sum;
    }

    private long serverCredits() throws Exception {
        JSONArray wallet = new JSONArray(post("lagerGetData", "hsaH=" + Game.getPrefString("hsaH", "")));
        for (int i = 0; i < wallet.length(); i++) {
            // The wallet entry with id 1 holds the credits in "a"; 0 when it is missing.
            if (wallet.getJSONObject(i).getInt("id") == 1) return wallet.getJSONObject(i).getLong("a");
        }
        return 0;
    }

    private SoundPool soundPool() throws Exception {
        // Reads the private field by reflection, so renaming it breaks this lookup.
        Field f = SlotMachine.class.getDeclaredField("soundPool");
        f.setAccessible(true);
        return (SoundPool) f.get(slot);
    }

    private static void touch(View view) {
        // Only ACTION_DOWN at (0, 0) is sent, so the view must react on touch-down rather than on
        // click.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    private Button play() {
        return slot.findViewById(R.id.slot_play);
    }

    private String text(int id) {
        return ((TextView) slot.findViewById(id)).getText().toString();
    }

    private static String credits(long amount) {
        return Colors.creditPrefix + Utils.formatNumber(amount);
    }
}
