/*
 * Runs a five-reel slot machine screen whose outcomes are decided by a server. startRoll posts a
 * roll request and stores the returned symbol targets, win amount and result code, charges the bet
 * locally and spins each WheelView to its target. The scrollListener shared by the wheels counts
 * stops, and after the fifth, showResult plays a sound, shows the message, records statistics,
 * credits the win, lowers Game.casinoRollsLeft and hands over to updateRollButton.
 * updateRollButton either re-enables play (starting the next roll at once when auto-roll is
 * checked) or, with no rolls left, schedules countdownRunnable, which ticks each second until the
 * refill time and then refetches through loadJackpotData. onResume wires the listeners, builds the
 * wheels, resets the session totals and calls loadJackpotData, which supplies jackpot, roll
 * counts, bet and win table; onPause undoes the listeners, receiver and countdown.
 */
package ch.pala.resources.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.pala.resources.Colors;
import ch.pala.resources.Game;
import ch.pala.resources.PlayerWallet;
import ch.pala.resources.R;
import ch.pala.resources.callbacks.ConfirmListener;
import ch.pala.resources.callbacks.RequestCallback;
import ch.pala.resources.services.ResourcesService;
import ch.pala.resources.utilities.HttpRequest;
import ch.pala.resources.utilities.NameValuePair;
import ch.pala.resources.utilities.Utils;
import ch.pala.resources.dialogs.ConfirmDialog;
import ch.pala.resources.dialogs.InfoDialog;
import ch.pala.resources.dialogs.TickerDialog;

import com.android.volley.VolleyError;

import external.lib.core.util.cleanup.ResourceCleaner;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlotMachine extends Activity {
    private DisplayMetrics displayMetrics;
    /**
     * Set in onCreate to a seventh of the screen width in pixels, for example 1080 px gives 154.
     * Each SlotImageAdapter reads it when built, so wheels must be set up after onCreate has run.
     */
    private int slotWidth;
    private long jackpot;
    private Button playButton;
    private TextView winMessage;
    private TextView playerSaldo;
    private TextView betAmount;
    private TextView wonCredits;
    private TextView jackpotText;
    private TextView lastJackpotInfo;
    private TextView remainingRolls;
    private ImageButton muteButton;
    private CheckBox autoRollCheckBox;
    private Button buyRollsButton;
    private Button winningInfoButton;
    /**
     * Counts how often each result code has come up in this activity instance, keyed by code,
     * including the 99 of a losing roll; shown next to the amounts in the win ticker.
     */
    private SparseIntArray rollCounts = new SparseIntArray();
    /**
     * Per-level stake from the server multiplied by the player level; bet copies it and is the
     * amount taken from the wallet on each accepted roll.
     */
    private int serverBet = 0;
    private int bet = 0;
    /**
     * Win amount returned for the roll in flight; it is credited in showResult only after all
     * wheels stop, then cleared.
     */
    private long pendingWin = 0L;
    /**
     * Result code of the roll in flight; 99 is the reset value and matches no case, so showResult
     * treats it as a loss.
     */
    private int rollResult = 99;
    /**
     * totalWon and totalStaked are session totals, zeroed on each resume; wonCredits shows their
     * difference after every roll.
     */
    private long totalWon = 0L;
    private long totalStaked = 0L;
    private SoundPool soundPool;
    /**
     * Sound handles filled in onCreate; only indices 0 to 5 are loaded and played.
     */
    private int[] soundIds = new int[10];
    private boolean scrolling;
    /**
     * Number of wheels that have stopped in the current spin; reset to 0 after the fifth triggers
     * showResult.
     */
    private int scrollsFinished = 0;
    /**
     * Either 1 or 0, taken from the mute preference; every play call is skipped while it is 0.
     */
    private float volume = 1;
    private PlayerWallet wallet;
    private boolean autoRoll = false;
    TickerDialog ticker;
    private Handler handler = new Handler();
    private Runnable countdownRunnable;
    /**
     * Stream of the roll sound started in startRoll, stopped by each wheel stop so the stop sound
     * replaces it.
     */
    private int streamId = 0;
    private BroadcastReceiver receiver;
    /**
     * Guards the LocalBroadcastManager calls so the receiver is registered once per resume and
     * unregistered only when registered.
     */
    private boolean receiverRegistered;
    /**
     * Drawable ids of the wheel symbols; a position in this list is the item index the server aims
     * a wheel at, and its size is sent with every roll request.
     */
    private final ArrayList<Integer> symbolIds = new ArrayList<>();
    /**
     * One listener instance is added to all five wheels, so it can only count stops, not tell
     * which wheel stopped.
     */
    OnWheelScrollListener scrollListener = new OnWheelScrollListener() {

        public void onScrollingFinished(WheelView wheel) {
            if (volume > 0) {
                soundPool.stop(streamId);
                soundPool.play(soundIds[5], volume, volume, 0, 0, 1.0f);
            }

            scrolling = false;
            ++scrollsFinished;

            // all five wheels have stopped
            if (scrollsFinished == 5) {
                showResult();
                scrollsFinished = 0;
            }
        }

        public void onScrollingStarted(WheelView wheel) {
            scrolling = true;
        }
    };
    private int retryCount = 0;

    /**
     * Supplies square ImageViews of slotWidth per symbol. Bitmaps are held through SoftReference
     * so the garbage collector may drop them under memory pressure; each wheel builds its own
     * adapter and decodes every symbol once up front.
     */
    private class SlotImageAdapter extends AbstractWheelAdapter {
        /**
         * Size is fixed when the adapter is constructed, so a later change to slotWidth does not
         * affect existing wheels.
         */
        final int itemHeight = slotWidth;
        final int itemWidth = slotWidth;
        final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(itemWidth, itemHeight);
        private List<SoftReference<Bitmap>> bitmaps;
        private Context context;

        public SlotImageAdapter(Context context) {
            this.context = context;
            this.bitmaps = new ArrayList<>(symbolIds.size());
            for (int id : symbolIds) {
                this.bitmaps.add(new SoftReference<>(decodeBitmap(id)));
            }
        }

        private Bitmap decodeBitmap(int resId) {
            return BitmapFactory.decodeResource(context.getResources(), resId);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            // Reuses the view the wheel recycled; the cast relies on cached views having come from
            // this adapter.
            ImageView imageView = (cachedView != null) ? (ImageView) cachedView : new ImageView(context);
            imageView.setLayoutParams(params);

            Bitmap bitmap = bitmaps.get(index).get();
            // A cleared SoftReference yields null; the symbol is decoded again and a fresh
            // reference stored in its place.
            if (bitmap == null) {
                bitmap = decodeBitmap(symbolIds.get(index));
                bitmaps.set(index, new SoftReference<>(bitmap));
            }

            imageView.setImageBitmap(bitmap);
            return imageView;
        }

        @Override
        public int getItemsCount() {
            return symbolIds.size();
        }
    }


    /**
     * Asks the player to confirm buying more attempts, with 500 filled into the prompt text. On
     * confirm it posts the purchase with no parameters; an "OK" reply stops the countdown, takes
     * one unit of wallet resource 42 locally and refetches data, which restores rolls, bet and
     * button state.
     */
    private void showBuyRollsDialog() {
        ConfirmDialog confirmDialog = new ConfirmDialog(Game.currentActivity, "diamondbutton",
                Game.context.getString(R.string.moreattempts),
                Game.context.getString(R.string.buyattempts, String.valueOf(500)),
                Game.context.getString(R.string.ja),
                Game.context.getString(R.string.nein)
        );

        confirmDialog.setListener(new ConfirmListener() {
            @Override
            public void onConfirm() {
                HttpRequest httpRequest = new HttpRequest(true);
                httpRequest.setCallback(new RequestCallback() {
                    @Override
                    public void onSuccess(String response) {
                        // The body is trimmed and must equal "OK"; any other reply changes nothing
                        // and the countdown keeps running.
                        if (response.trim().equals("OK")) {
                            cancelCountdown();
                            wallet.getResource(42).add(-1.0);
                            // The refetch sets Game.casinoRollsLeft from the server and ends by
                            // calling updateRollButton.
                            loadJackpotData();

                            Bundle params = new Bundle();
                            params.putLong("value", 1);
                            Utils.logEvent("casino_buyroll", params);
                        }
                    }

                    @Override
                    public void onFailure() {
                        // Reloads the wallet so its local amounts match the server again, then
                        // re-evaluates the play button.
                        wallet.reload();
                        updateRollButton();
                    }

                    @Override
                    public void onError(VolleyError error) {
                        updateRollButton();
                    }
                });

                httpRequest.post("https://ssl2.slots.example/2760/casinoBuyAttempts.php", new ArrayList<>());
            }

            @Override
            public void onCancel() {
                // Abgelehnt
            }
        });
        confirmDialog.show();
    }

    private void cancelCountdown() {
        if (handler != null) {
            handler.removeCallbacks(countdownRunnable);
        }
    }

    /**
     * Gate run after every roll, data load and failed request. Play is disabled when credits are
     * below bet or no rolls remain, and with no rolls one countdown tick is posted for 1 s later.
     * Otherwise play is enabled, and with auto-roll checked the next roll starts at once. Example:
     * bet 600 and credits 400 with rolls left disables play without a countdown.
     */
    private void updateRollButton() {
        if (wallet.getCredits() < bet || Game.casinoRollsLeft <= 0) {
            playButton.setEnabled(false);
            if (Game.casinoRollsLeft <= 0) {
                scheduleCountdown();
            }
            return;
        }

        remainingRolls.setTextColor(Color.parseColor("#8BC34A"));
        playButton.setText(Game.context.getString(R.string.play));
        playButton.setEnabled(true);
        if (autoRoll) {
            // startRoll disables the button itself; disabling again here keeps it off while the
            // auto roll runs.
            startRoll();
            playButton.setEnabled(false);
        }
    }

    /**
     * Returns an HTML fragment with the hit count for a code, for example " (3)" in bold green
     * after three hits, or an empty string while the code has not come up.
     */
    private String formatWinCount(int key) {
        int count = rollCounts.get(key, 0);
        if (count > 0) {
            return "<b><font color='#BEFF63'> (" + rollCounts.get(key, 0) + ")</font></b>";
        } else {
            return "";
        }
    }

    /**
     * Runs once per spin, after the fifth wheel stops. The result code selects the sound and
     * message; codes 1 to 9 also add event progress and statistics, codes 1 to 6 all count as five
     * of a kind, code 1 adds the jackpot record, codes 10 and 11 only show a message, and any
     * other code plays the losing sound. Afterwards the win is credited, totals refreshed, the
     * roll count lowered and updateRollButton called.
     */
    private void showResult() {
        // Counting happens before the message so the ticker text already includes this roll.
        recordRoll(rollResult);

        switch (rollResult) {
            case 8:
                if (volume > 0)
                    soundPool.play(soundIds[1], volume, volume, 0, 0, 1.5F);
                winMessage.setText(Game.context.getString(R.string.casino_fullhouse) + Utils.formatNumber(pendingWin));
                if (Game.getSyncTask() != null)
                    Game.getSyncTask().addEventProgress(R.string.event_casino_fullhouse, 1);
                Game.getGameData().getStatistics().increment(Utils.getStatKey(Game.context, R.string.event_casino_fullhouse), 1);
                break;
            case 9:
                if (volume > 0)
                    soundPool.play(soundIds[1], volume, volume, 0, 0, 1.5F);
                winMessage.setText(Game.context.getString(R.string.casino_flotterdreier) + Utils.formatNumber(pendingWin));
                if (Game.getSyncTask() != null)
                    Game.getSyncTask().addEventProgress(R.string.event_casino_flotter_dreier, 1);
                Game.getGameData().getStatistics().increment(Utils.getStatKey(Game.context, R.string.event_casino_flotter_dreier), 1);
                break;
            case 7:
                if (volume > 0)
                    soundPool.play(soundIds[1], volume, volume, 0, 0, 1.5F);
                winMessage.setText(Game.context.getString(R.string.casino_vierling) + Utils.formatNumber(pendingWin));
                if (Game.getSyncTask() != null)
                    Game.getSyncTask().addEventProgress(R.string.event_casino_vier_gleiche, 1);
                Game.getGameData().getStatistics().increment(Utils.getStatKey(Game.context, R.string.event_casino_vier_gleiche), 1);
                break;
            case 6:
                if (volume > 0)
                    soundPool.play(soundIds[1], volume, volume, 0, 0, 1.5f);
                winMessage.setText(Game.context.getString(R.string.casino_funfgleiche) + Utils.formatNumber(pendingWin));
                if (Game.getSyncTask() != null) {
                    Game.getSyncTask().addEventProgress(R.string.event_casino_fnf_gleiche, 1);
                    Game.getSyncTask().recordFiveOfAKind();
                }
                Game.getGameData().getStatistics().increment(Utils.getStatKey(Game.context, R.string.event_casino_fnf_gleiche), 1);
                break;
            case 5:
                if (volume > 0)
                    soundPool.play(soundIds[1], volume, volume, 0, 0, 1.5f);
                winMessage.setText(Game.context.getString(R.string.casino_oilimperium) + Utils.formatNumber(pendingWin));
                if (Game.getSyncTask() != null) {
                    Game.getSyncTask().addEventProgress(R.string.event_casino_fnf_gleiche, 1);
                    Game.getSyncTask().recordFiveOfAKind();
                }
                Game.getGameData().getStatistics().increment(Utils.getStatKey(Game.context, R.string.event_casino_fnf_gleiche), 1);
                break;
            case 4:
                if (volume > 0)
                    soundPool.play(soundIds[1], volume, volume, 0, 0, 1.5f);
                winMessage.setText(Game.context.getString(R.string.casino_abrechnung) + Utils.formatNumber(pendingWin));
                if (Game.getSyncTask() != null) {
                    Game.getSyncTask().addEventProgress(R.string.event_casino_fnf_gleiche, 1);
                    Game.getSyncTask().recordFiveOfAKind();
                }
                Game.getGameData().getStatistics().increment(Utils.getStatKey(Game.context, R.string.event_casino_fnf_gleiche), 1);
                break;
            case 3:
                if (volume > 0)
                    soundPool.play(soundIds[4], volume, volume, 0, 0, 1.5f);
                winMessage.setText(Game.context.getString(R.string.casino_munzregen) + Utils.formatNumber(pendingWin));
                if (Game.getSyncTask() != null) {
                    Game.getSyncTask().addEventProgress(R.string.event_casino_fnf_gleiche, 1);
                    Game.getSyncTask().recordFiveOfAKind();
                }
                Game.getGameData().getStatistics().increment(Utils.getStatKey(Game.context, R.string.event_casino_fnf_gleiche), 1);
                break;
            case 2:
                if (volume > 0)
                    soundPool.play(soundIds[1], volume, volume, 0, 0, 1.5F);
                winMessage.setText(Game.context.getString(R.string.casino_blingbling) + Utils.formatNumber(pendingWin));
                if (Game.getSyncTask() != null) {
                    Game.getSyncTask().addEventProgress(R.string.event_casino_fnf_gleiche, 1);
                    Game.getSyncTask().recordFiveOfAKind();
                }
                Game.getGameData().getStatistics().increment(Utils.getStatKey(Game.context, R.string.event_casino_fnf_gleiche), 1);
                break;
            case 1:
                if (volume > 0)
                    soundPool.play(soundIds[3], volume, volume, 0, 0, 1.5f);
                // The jackpot message carries no amount, unlike the other winning codes.
                winMessage.setText(Game.context.getString(R.string.casino_jackpot));
                if (Game.getSyncTask() != null) {
                    Game.getSyncTask().addEventProgress(R.string.event_casino_fnf_gleiche, 1);
                    Game.getSyncTask().recordFiveOfAKind();
                    Game.getSyncTask().recordJackpot();
                }
                Game.getGameData().getStatistics().increment(Utils.getStatKey(Game.context, R.string.event_casino_fnf_gleiche), 1);
                Game.getGameData().getStatistics().increment("cas_jackpot", 1);
                break;
            case 11:
                if (volume > 0)
                    soundPool.play(soundIds[1], volume, volume, 0, 0, 1.5f);
                winMessage.setText(Game.context.getString(R.string.casino_einpaar) + Utils.formatNumber(pendingWin));
                break;
            case 10:
                if (volume > 0)
                    soundPool.play(soundIds[1], volume, volume, 0, 0, 1.5f);
                winMessage.setText(Game.context.getString(R.string.casino_2pairs) + Utils.formatNumber(pendingWin));
                break;
            default:
                // Verloren
                if (volume > 0)
                    soundPool.play(soundIds[2], volume, volume, 0, 0, 1.5f);
                break;
        }

        // Only a nonzero win is credited; startRoll also resets pendingWin and rollResult before
        // each request.
        if (pendingWin != 0L) {
            totalWon += pendingWin;
            wonCredits.setText(Colors.creditPrefix + Utils.formatNumber(totalWon));
            wallet.addCredits(pendingWin);
            playerSaldo.setText(Colors.creditPrefix + wallet.getFormattedCredits());
            // Passes the running session total, not this roll's win alone.
            if (totalWon > 0 && Game.getSyncTask() != null) {
                Game.getSyncTask().recordCasinoWinnings(totalWon);
            }
            pendingWin = 0L;
            rollResult = 99;
        }

        // Net session result, for example 1500 won and 1000 staked shows 500.
        wonCredits.setText(Colors.creditPrefix + Utils.formatNumber(totalWon - totalStaked));
        // The count of remaining rolls drops by one only after a roll has fully played out, then
        // updateRollButton decides whether the next roll or the countdown starts.
        int rollsLeft = --Game.casinoRollsLeft;
        this.remainingRolls.setText(Utils.formatNumber(rollsLeft));
        updateRollButton();
    }

    private WheelView findWheel(int id) {
        return findViewById(id);
    }

    /**
     * Each wheel gets a fresh adapter and a random starting item from index 0 to 9. It is cyclic
     * so scrolling past the last symbol wraps, and disabled so the player cannot drag it.
     */
    private void setupWheel(int id) {
        final WheelView wheel = findWheel(id);
        wheel.setViewAdapter(new SlotImageAdapter(this));
        wheel.setCurrentItem((int) (Math.random() * 10.0));

        wheel.addScrollingListener(scrollListener);
        wheel.setCyclic(true);
        wheel.setEnabled(false);
        wheel.setVisibleItems(2);
        wheel.setDrawShadows(false);
    }

    /**
     * Scrolls two full turns plus the offset to the target, taking 1000 ms plus 250 ms per reel
     * index, so reels stop left to right at 1000, 1250, 1500, 1750 and 2000 ms. With 12 symbols,
     * current 3 and target 7, distance is 4 and the wheel moves 28 items; with current 7 and
     * target 3, Java's remainder gives -4, the wheel moves 20 items, and 7 + 20 = 27 wraps to 3.
     */
    private void spinWheel(int id, int slotIndex, int targetItem) {
        final WheelView wheel = findWheel(id);
        wheel.stopScrolling();

        int numberOfItems = symbolIds.size();
        int currentItem = wheel.getCurrentItem();
        int spins = 2;
        int distance = (targetItem - currentItem) % numberOfItems;
        int time = 1000 + (slotIndex * 250);
        wheel.scroll(numberOfItems * spins + distance, time);
    }

    /**
     * Flips the stored mute preference along with volume and the icon; only sounds played after
     * this are affected.
     */
    private void toggleSound() {
        if (Game.getPrefBoolean("casino_sound_muted", false)) {
            volume = 1.0f;
            Game.putPrefBoolean("casino_sound_muted", false);
            muteButton.setImageResource(R.drawable.sound_unmute);
        } else {
            volume = 0.0f;
            Game.putPrefBoolean("casino_sound_muted", true);
            muteButton.setImageResource(R.drawable.sound_mute);
        }
    }

    /**
     * Builds a new ticker dialog with an empty body; updateWinningsText fills its text.
     */
    private void createTicker() {
        ticker = new TickerDialog(Game.currentActivity,
                Game.context.getString(R.string.gewinnticker),
                "",
                null,
                false,
                true
        );
    }

    /**
     * Creates the receiver on first use and registers it for three local broadcast actions;
     * receiverRegistered keeps repeated resumes from registering it twice, and onPause unregisters
     * it.
     */
    private void registerReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    // Shows who triggered the premium, the rolled item's name looked up by id and
                    // the amount, then reloads the wallet so the payout appears.
                    if (intent.getAction().equals("ch.pala.resources.LUXPREMIUM")) {
                        String triggerUserName = intent.getStringExtra("triggerUserName");
                        long premiumAmount = intent.getLongExtra("premiumAmount", 0);
                        int rolledItemID = intent.getIntExtra("rolledItemID", 0);
                        String title = Game.context.getString(R.string.item_62);
                        String message = Game.context.getString(
                                R.string.luxpremium,
                                triggerUserName,
                                Game.getGameData().getItemLoader().getItem(rolledItemID).getName(),
                                Colors.creditPrefix + Utils.formatNumber(premiumAmount)
                        );
                        InfoDialog infoDialog = new InfoDialog(
                                Game.currentActivity,
                                title,
                                message,
                                "info_luxbonus"
                        );
                        infoDialog.show();
                        wallet.reload(false, "luxpremium");
                    }

                    // The other two actions switch the atmosphere mode to 0 or 1.
                    if (intent.getAction().equals("ch.pala.resources.indidecatmos"))
                        Utils.setAtmosphereMode(0);

                    if (intent.getAction().equals("ch.pala.resources.indiincatmos"))
                        Utils.setAtmosphereMode(1);
                }
            };
        }

        if (!receiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("ch.pala.resources.LUXPREMIUM");
            intentFilter.addAction("ch.pala.resources.indiincatmos");
            intentFilter.addAction("ch.pala.resources.indidecatmos");
            LocalBroadcastManager.getInstance(Game.application).registerReceiver(receiver, intentFilter);
            receiverRegistered = true;
        }
    }

    /**
     * results[i] is the target item for wheel i + 1; the slot index passed along sets each wheel's
     * stagger.
     */
    private void spinWheels(int[] results) {
        spinWheel(R.id.slot_1, 0, results[0]);
        spinWheel(R.id.slot_2, 1, results[1]);
        spinWheel(R.id.slot_3, 2, results[2]);
        spinWheel(R.id.slot_4, 3, results[3]);
        spinWheel(R.id.slot_5, 4, results[4]);
    }

    /**
     * Applies the stored mute preference without changing it; called on every resume.
     */
    private void updateSoundIcon() {
        if (Game.getPrefBoolean("casino_sound_muted", false)) {
            volume = 0.0f;
            muteButton.setImageResource(R.drawable.sound_mute);
        } else {
            volume = 1.0f;
            muteButton.setImageResource(R.drawable.sound_unmute);
        }
    }

    /**
     * Builds a new ticker on each tap and fills it before showing.
     */
    private void showWinningInfo() {
        createTicker();
        updateWinningsText();
        ticker.show();
    }

    private void unregisterReceiver() {
        if (receiverRegistered && receiver != null) {
            LocalBroadcastManager.getInstance(Game.application).unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    /**
     * Posts one countdown tick 1 s ahead; the runnable posts the next tick itself while rolls stay
     * at zero.
     */
    private void scheduleCountdown() {
        handler.postDelayed(countdownRunnable, 1000L);
    }

    /**
     * Fills the winnings string with the WinTable amount and hit count for codes 2 to 11; code 1
     * is not listed, and only code 11 carries the credit prefix.
     */
    private void updateWinningsText() {
        String s2 = Utils.formatNumber(WinTable.getWinAmount(2)) + formatWinCount(2);
        String s3 = Utils.formatNumber(WinTable.getWinAmount(3)) + formatWinCount(3);
        String s4 = Utils.formatNumber(WinTable.getWinAmount(4)) + formatWinCount(4);
        String s5 = Utils.formatNumber(WinTable.getWinAmount(5)) + formatWinCount(5);
        String s6 = Utils.formatNumber(WinTable.getWinAmount(6)) + formatWinCount(6);
        String s7 = Utils.formatNumber(WinTable.getWinAmount(7)) + formatWinCount(7);
        String s8 = Utils.formatNumber(WinTable.getWinAmount(8)) + formatWinCount(8);
        String s9 = Utils.formatNumber(WinTable.getWinAmount(9)) + formatWinCount(9);
        String s10 = Utils.formatNumber(WinTable.getWinAmount(10)) + formatWinCount(10);
        String s11 = Colors.creditPrefix + Utils.formatNumber(WinTable.getWinAmount(11)) + formatWinCount(11);
        ticker.setMessage(Game.context.getString(R.string.caswinnings, s2, s3, s4, s5, s6, s7, s8, s9, s10, s11));
    }

    /**
     * Increments the hit count for the code and refreshes the ticker text, whether or not the
     * ticker is showing.
     */
    private void recordRoll(int key) {
        rollCounts.put(key, rollCounts.get(key, 0) + 1);
        updateWinningsText();
    }

    /**
     * Posts with no parameters and reads a JSON array. Each object sets jackpot, last winner, last
     * roll time, rolls left and purchases left, sets bet to "se" times the player level (for
     * example 50 at level 12 gives 600) and loads the win table, then calls updateRollButton.
     * Failures only re-evaluate the button with the current values.
     */
    public void loadJackpotData() {
        HttpRequest httpRequest = new HttpRequest(true);

        httpRequest.setCallback(new RequestCallback() {
            @Override
            public void onSuccess(String response) {
                JSONArray jsonArray = Utils.parseJsonArray(response);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = null;

                    try {
                        jsonObject = jsonArray.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        // A fresh load hides the buy button; the countdown shows it again if rolls
                        // are still out.
                        buyRollsButton.setVisibility(View.GONE);
                        jackpot = jsonObject.getLong("j");
                        jackpotText.setText(Colors.creditPrefix + Utils.formatNumber(jackpot));
                        lastJackpotInfo.setText(
                                Game.context.getString(R.string.lastjackpotwinner,
                                        jsonObject.getString("ljp") + ", " + Colors.creditPrefix + Utils.formatNumber(jsonObject.getLong("lj")))
                        );
                        Game.lastCasinoRollTime = jsonObject.getLong("lr");
                        Game.casinoRollsLeft = jsonObject.getInt("nrl");
                        Game.casinoRollPurchasesLeft = jsonObject.getInt("rdl");
                        serverBet = jsonObject.getInt("se") * Game.getGameData().getPlayerData().getLevel();
                        bet = serverBet;
                        betAmount.setText(Colors.creditPrefix + Utils.formatNumber(bet));
                        winningInfoButton.setVisibility(View.VISIBLE);
                        remainingRolls.setText(Utils.formatNumber(Game.casinoRollsLeft));
                        if (jsonObject.getString("wv") != null) {
                            // "wv" holds a JSON array encoded inside a string; each object maps
                            // result codes to amounts, so a key "2" with value 100 sets code 2 to
                            // 100.
                            JSONArray winnings = Utils.parseJsonArray(jsonObject.getString("wv"));

                            for (int j = 0; j < winnings.length(); j++) {
                                JSONObject winningObject;
                                try {
                                    winningObject = winnings.getJSONObject(j);
                                    Iterator<String> keys = winningObject.keys();

                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        WinTable.setWinAmount(Integer.parseInt(key), winningObject.getInt(key));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Runs once per object in the array; with auto-roll checked this call can
                        // start a roll.
                        updateRollButton();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure() {
                updateRollButton();
            }

            @Override
            public void onError(VolleyError error) {
                updateRollButton();
            }
        });

        httpRequest.post("https://ssl2.slots.example/2760/casinoGetData2.php", new ArrayList<>());
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Resource lookups in this activity go through the context returned by
        // Game.createLocalizedContext.
        super.attachBaseContext(Game.createLocalizedContext(base));
    }

    /**
     * Disables play, clears the message after 2 s and resets the pending result before posting the
     * roll request. A reply of exactly "nrl" sets rolls to 0 so updateRollButton starts the
     * countdown; otherwise each JSON object supplies jackpot, wheel targets v1 to v5, win, result
     * code, experience, roll time and rolls left. Failures retry by calling startRoll again.
     */
    public void startRoll() {
        playButton.setEnabled(false);

        (new Handler()).postDelayed(new Runnable() {
            public void run() {
                winMessage.setText("");
            }
        }, 2000L);

        findWheel(R.id.slot_1).setAlpha(1.0f);
        findWheel(R.id.slot_2).setAlpha(1.0f);
        findWheel(R.id.slot_3).setAlpha(1.0f);
        findWheel(R.id.slot_4).setAlpha(1.0f);
        findWheel(R.id.slot_5).setAlpha(1.0f);

        pendingWin = 0L;
        rollResult = 99;

        HttpRequest httpRequest = new HttpRequest(true);
        httpRequest.setCallback(new RequestCallback() {
            @Override
            public void onSuccess(String response) {
                retryCount = 0;
                // Compared without trimming, unlike the "OK" reply of the purchase request.
                if (response.equals("nrl")) {
                    Game.casinoRollsLeft = 0;
                    updateRollButton();
                } else {
                    JSONArray jsonArray = Utils.parseJsonArray(response);
                    int[] resultValues = new int[5];

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = jsonArray.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            jackpot = jsonObject.getLong("j");
                            jackpotText.setText(Colors.creditPrefix + Utils.formatNumber(jackpot));
                            resultValues[0] = jsonObject.getInt("v1");
                            resultValues[1] = jsonObject.getInt("v2");
                            resultValues[2] = jsonObject.getInt("v3");
                            resultValues[3] = jsonObject.getInt("v4");
                            resultValues[4] = jsonObject.getInt("v5");
                            pendingWin = jsonObject.getLong("wA");
                            rollResult = jsonObject.getInt("rR");
                            long experience = jsonObject.getLong("xp");
                            Game.getGameData().getPlayerData().addXp(experience);
                            Game.lastCasinoRollTime = jsonObject.getLong("lr");
                            Game.casinoRollsLeft = jsonObject.getInt("nrl");
                            remainingRolls.setText(Utils.formatNumber(Game.casinoRollsLeft));

                            if (volume > 0)
                                streamId = soundPool.play(soundIds[0], volume, volume, 0, 0, 2.0f);

                            // The bet is taken locally only once the server has answered with a
                            // result; the win is added later in showResult.
                            wallet.subtractCredits(bet);
                            playerSaldo.setText(Colors.creditPrefix + wallet.getFormattedCredits());
                            totalStaked = totalStaked + bet;

                            // Spinning comes last so pendingWin and rollResult are set before any
                            // wheel can stop and reach showResult.
                            spinWheels(resultValues);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onFailure() {
                // retryCount is shared by onFailure and onError and reset on success or when
                // giving up, so one press sends at most 11 requests: the first plus 10 retries.
                if (retryCount < 10) {
                    retryCount++;
                    startRoll();
                } else {
                    Utils.showToast(Game.context, Game.context.getString(R.string.casino_serverconnerror));
                    playButton.setEnabled(true);
                    winMessage.setText("");
                    retryCount = 0;
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (retryCount < 10) {
                    retryCount++;
                    startRoll();
                } else {
                    Utils.showToast(Game.context, Game.context.getString(R.string.casino_serverconnerror));
                    playButton.setEnabled(true);
                    winMessage.setText("");
                    retryCount = 0;
                }
            }
        });

        Utils.log(String.valueOf(symbolIds.size()));
        List<NameValuePair> params = new ArrayList<>();
        // Sends the symbol count so the server can choose targets within the wheel's item range.
        params.add(new NameValuePair("nri", String.valueOf(symbolIds.size())));
        httpRequest.post("https://ssl2.slots.example/2760/casinoNewRoll2.php", params);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Game.setCurrentActivity(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        wallet = Game.getGameData().getPlayerWallet();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
            window.setNavigationBarColor(Color.BLACK);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        setContentView(R.layout.slotmachine2);

        playButton = findViewById(R.id.slot_play);
        winMessage = findViewById(R.id.slot_winmessage);
        playerSaldo = findViewById(R.id.slot_playersaldo);
        betAmount = findViewById(R.id.slot_betamount);
        wonCredits = findViewById(R.id.slot_woncredits);
        jackpotText = findViewById(R.id.casino_jackpottext);
        lastJackpotInfo = findViewById(R.id.casino_lastjackpotinfo);
        remainingRolls = findViewById(R.id.slot_remainingrolls);
        muteButton = findViewById(R.id.slot_mute);
        autoRollCheckBox = findViewById(R.id.slot_chkautoroll);
        buyRollsButton = findViewById(R.id.slot_but_buyrolls);
        winningInfoButton = findViewById(R.id.slot_but_winninginfo);

        buyRollsButton.setVisibility(View.GONE);
        winningInfoButton.setVisibility(View.GONE);

        displayMetrics = Game.context.getResources().getDisplayMetrics();
        // Must be set before setupWheel runs in onResume, since each adapter copies it.
        slotWidth = (int) (displayMetrics.widthPixels / 7.0);

        totalWon = 0L;

        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundIds[0] = soundPool.load(this, R.raw.slot_sound_roll2, 1);
        soundIds[1] = soundPool.load(this, R.raw.slot_sound_win, 1);
        soundIds[2] = soundPool.load(this, R.raw.slot_sound_loose, 1);
        soundIds[3] = soundPool.load(this, R.raw.slot_sound_jackpot, 1);
        soundIds[4] = soundPool.load(this, R.raw.slot_sound_munzregen, 1);
        soundIds[5] = soundPool.load(this, R.raw.slot_sound_bling, 1);

        // The first five symbols are fixed and are followed by one drawable per casino item, named
        // "res" plus the item id; this order defines the item indices the server targets.
        symbolIds.clear();
        symbolIds.add(R.drawable.jackpot);
        symbolIds.add(R.drawable.res42);
        symbolIds.add(R.drawable.res40);
        symbolIds.add(R.drawable.res72);
        symbolIds.add(R.drawable.res10);

        for (int rollItemId : Game.getGameData().getItemLoader().getCasinoItemIds()) {
            Utils.log("ADD ROLL: " + rollItemId);
            symbolIds.add(Utils.getDrawableId(this, "res" + rollItemId));
        }

        playerSaldo.setText(Colors.creditPrefix + wallet.getFormattedCredits());
        remainingRolls.setText(Utils.formatNumber(Game.casinoRollsLeft));
        remainingRolls.setTextColor(Color.parseColor("#8BC34A"));
        muteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                toggleSound();
            }
        });
        playButton.setEnabled(false);

        Bundle params = new Bundle();
        params.putLong("value", 1);
        Utils.logEvent("casino_roll", params);
        createTicker();
    }

    /**
     * Releases the sound pool and the external cleaner and dismisses open game dialogs before the
     * activity is destroyed.
     */
    public void onDestroy() {
        soundPool.release();
        ResourceCleaner.release();
        Game.dismissDialogs();
        super.onDestroy();
        System.gc();
    }

    /**
     * Detaches the wheel listener, starts the background service when the tracker option is on and
     * settings are loaded, stops the countdown and unregisters the receiver; onResume restores
     * each of these.
     */
    protected void onPause() {
        super.onPause();

        // While the listener is detached, wheel stops are not counted and showResult is not
        // reached.
        findWheel(R.id.slot_1).removeScrollingListener(scrollListener);
        findWheel(R.id.slot_2).removeScrollingListener(scrollListener);
        findWheel(R.id.slot_3).removeScrollingListener(scrollListener);
        findWheel(R.id.slot_4).removeScrollingListener(scrollListener);
        findWheel(R.id.slot_5).removeScrollingListener(scrollListener);

        if (Game.getPrefBoolean("opt_trackerservice", false) && Game.getGameData().getSettingsLoader().isReady()) {
            startService(new Intent(this, ResourcesService.class));
        }

        cancelCountdown();
        unregisterReceiver();
    }

    /**
     * Stops the background service, registers the receiver, attaches the touch listeners and
     * builds countdownRunnable. It then rebuilds the wheels with fresh adapters and random
     * positions, resets bet and session totals and reloads data from the server.
     */
    protected void onResume() {
        super.onResume();
        try {
            stopService(new Intent(this, ResourcesService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }

        registerReceiver();
        playButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A disabled button does not pass touches to this listener, so
                    // setEnabled(false) is what blocks repeated rolls; returning true consumes the
                    // event.
                    startRoll();
                }
                return true;
            }
        });

        autoRollCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only stored here; the flag takes effect the next time updateRollButton enables
                // play.
                autoRoll = isChecked;
            }
        });

        buyRollsButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    showBuyRollsDialog();
                return true;
            }
        });

        winningInfoButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showWinningInfo();
                }
                return true;
            }
        });

        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                if (Game.casinoRollsLeft <= 0) {
                    // rolls are refilled one day after the last roll
                    long remainingMillis = (Game.lastCasinoRollTime + 86400L) * 1000L - (System.currentTimeMillis() - Game.getTimeOffset());
                    if (remainingMillis <= 0L) {
                        // No tick is rescheduled here; updateRollButton, called at the end of the
                        // load, schedules one again if rolls are still zero.
                        loadJackpotData();
                    } else {
                        remainingRolls.setTextColor(Colors.inactiveColor);
                        playButton.setText(Utils.formatDuration(remainingMillis));
                        // The buy button is offered only while the player holds some of resource
                        // 42 and Game.casinoRollPurchasesLeft is above 0.
                        if (wallet.getResource(42).getAmount() > 0.0 && Game.casinoRollPurchasesLeft > 0) {
                            buyRollsButton.setVisibility(View.VISIBLE);
                        }
                        scheduleCountdown();
                    }
                } else {
                    // Rolls remain but credits are short, so updateRollButton disables play.
                    if (wallet.getCredits() < bet) {
                        updateRollButton();
                    } else {
                        buyRollsButton.setVisibility(View.GONE);
                        remainingRolls.setTextColor(Color.parseColor("#8BC34A"));
                        playButton.setText(Game.application.getString(R.string.play));
                    }
                }
            }
        };

        setupWheel(R.id.slot_1);
        setupWheel(R.id.slot_2);
        setupWheel(R.id.slot_3);
        setupWheel(R.id.slot_4);
        setupWheel(R.id.slot_5);
        // bet stays 0 until loadJackpotData returns the server value.
        bet = 0;
        betAmount.setText(Colors.creditPrefix + Utils.formatNumber(bet));
        totalStaked = 0;
        totalWon = 0;
        pendingWin = 0;
        rollResult = 99;
        wonCredits.setText(Colors.creditPrefix + "0");
        updateSoundIcon();
        winMessage.setText("");
        betAmount.setText(Colors.creditPrefix + Utils.formatNumber(bet));
        loadJackpotData();
    }

    public void onStart() {
        super.onStart();
        // Dialogs are created with Game.currentActivity, so it is set again whenever this screen
        // comes to the front.
        Game.setCurrentActivity(this);
    }

    public void onUserInteraction() {
        // Records the time of each touch or key event for the game's own bookkeeping.
        Game.setLastInteractionTime(System.currentTimeMillis());
    }
}
