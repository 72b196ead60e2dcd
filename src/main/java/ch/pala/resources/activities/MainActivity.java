/*
 * The main game screen: it builds a custom title bar, a scrolling strip of navigation buttons and
 * two containers, one holding the map scanner fragment and one holding whichever other tab is
 * selected. It then keeps these views in step with the shared game data. onStart copies the loader
 * objects from Game.getGameData() into fields and registers listeners on them, and onStop clears
 * those listeners again. onResume registers the broadcast receivers and starts the game loop, and
 * onPause undoes both. Loader callbacks and incoming local broadcasts are turned into fragment
 * refresh broadcasts and calls to updateMainUi. The activity also loads and shows rewarded ads and
 * reacts to billing connection and purchase events.
 */
package ch.pala.resources.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.pala.resources.BaseLoader;
import ch.pala.resources.ChatLoader;
import ch.pala.resources.Colors;
import ch.pala.resources.ContractLoader;
import ch.pala.resources.FabLoader;
import ch.pala.resources.FaLoader;
import ch.pala.resources.Game;
import ch.pala.resources.HofLoader;
import ch.pala.resources.ItemLoader;
import ch.pala.resources.LoanLoader;
import ch.pala.resources.LogLoader;
import ch.pala.resources.PlayerData;
import ch.pala.resources.PlayerWallet;
import ch.pala.resources.QuestLoader;
import ch.pala.resources.R;
import ch.pala.resources.SgLoader;
import ch.pala.resources.SmLoader;
import ch.pala.resources.StatsLoader;
import ch.pala.resources.SyncTask;
import ch.pala.resources.a0.InventoryItem;
import ch.pala.resources.a0.NavItem;
import ch.pala.resources.b0.ChatFragment;
import ch.pala.resources.b0.FabrikenFragment;
import ch.pala.resources.b0.FaFragment;
import ch.pala.resources.b0.HofFragment;
import ch.pala.resources.b0.HqFragment;
import ch.pala.resources.b0.KontakteFragment;
import ch.pala.resources.b0.LagerFragment;
import ch.pala.resources.b0.LoanFragment;
import ch.pala.resources.b0.NewsFragment;
import ch.pala.resources.b0.ProtoFragment;
import ch.pala.resources.b0.QuestFragment;
import ch.pala.resources.b0.ScannerFragment;
import ch.pala.resources.b0.ShopFragment;
import ch.pala.resources.b0.SmFragment;
import ch.pala.resources.b0.SpezGebFragment;
import ch.pala.resources.b0.StatsFragment;
import ch.pala.resources.c0.BillingListener;
import ch.pala.resources.callbacks.ConfirmListener;
import ch.pala.resources.c0.LoaderListener;
import ch.pala.resources.callbacks.RequestCallback;
import ch.pala.resources.utilities.AppInit;
import ch.pala.resources.utilities.BaseActivity;
import ch.pala.resources.utilities.BillingManager;
import ch.pala.resources.utilities.EggPaintController;
import ch.pala.resources.utilities.GameSession;
import ch.pala.resources.utilities.GifImageView;
import ch.pala.resources.utilities.HttpRequest;
import ch.pala.resources.utilities.NameValuePair;
import ch.pala.resources.utilities.ServerInfoFetcher;
import ch.pala.resources.utilities.StatusMenuReceiver;
import ch.pala.resources.utilities.Utils;
import ch.pala.resources.dialogs.AboutDialog;
import ch.pala.resources.dialogs.ConfirmDialog;
import ch.pala.resources.dialogs.DeleteAccountDialog;
import ch.pala.resources.dialogs.EventDialog;
import ch.pala.resources.dialogs.HintDialog;
import ch.pala.resources.dialogs.InfoDialog;
import ch.pala.resources.dialogs.InfoDialog2;
import ch.pala.resources.dialogs.NameChangeDialog;
import ch.pala.resources.dialogs.PointsDialog;
import ch.pala.resources.dialogs.ProgressDialog;
import ch.pala.resources.dialogs.SendLogDialog;
import ch.pala.resources.dialogs.SettingsDialog;
import ch.pala.resources.dialogs.TimedInfoDialog;
import ch.pala.resources.dialogs.VacationDialog;

import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity lifecycle order matters here: onStart must assign userData, questData and the other
 * loader fields before onResume calls updateMainUi and questData.reload(), and onPostResume opens
 * the first tab only after both have run.
 */
public class MainActivity extends BaseActivity implements BillingListener {

    /**
     * Filled by updateMainUi: the maximum is the XP span of the current level and the progress is
     * the XP earned inside that span.
     */
    public ProgressBar levelProgress;
    /**
     * usernameView, creditsView, onlineSinceView and connInfoView are found in the custom title
     * bar view inflated in onCreate, and the other three come from the activity layout.
     * updateMainUi writes all of them except xpAnimView, which onCreate only makes invisible.
     */
    public TextView creditsView,
            usernameView,
            onlineSinceView,
            connInfoView,
            progressNumeric,
            levelLabel,
            xpAnimView;
    /**
     * Created empty by the constructor and filled in onCreate with indices 0 to 15, matching the
     * switchTab cases. After onCreate each entry also holds its ImageButton, which is how
     * highlightNavItem restyles the buttons.
     */
    private ArrayList<NavItem> navItems;
    private LinearLayout rootLayout;
    /**
     * Created only when updateEggPaint first needs it, and stopped and set to null in onPause, so
     * each pause starts it again from scratch.
     */
    private EggPaintController eggPaintView;

    /**
     * True between registerBroadcastReceivers and unregisterReceivers. It keeps the same receivers
     * from being registered twice when onResume runs again without a pause in between.
     */
    private boolean receiversRegistered;
    /**
     * Both flags are set in onStart. When both are true the map container and the fragment
     * container are shown side by side instead of one hiding the other.
     */
    private boolean landscapeMode = false,
            tabletMode = false;
    /**
     * Set by the first back press and cleared again 2000 ms later, so only a second press inside
     * that window closes the activity.
     */
    private boolean backPressedOnce = false;
    private LinearLayout levelContainer, navButtonContainer;
    private ImageView amoledLeaveView, hofTrendUpView, hofTrendDownView;
    /**
     * Hidden in immersive mode, and animated once in onResume while the first-start hint is still
     * pending.
     */
    public HorizontalScrollView navigationScroll;
    /**
     * mapContainer only ever holds the scanner fragment, and fragmentContainer holds the tab shown
     * by showFragment. A long press on variableInfoContainer toggles immersive mode.
     */
    private FrameLayout mapContainer, fragmentContainer, variableInfoContainer;
    public ActionBar actionBar;
    /**
     * A single anonymous receiver handles every local action listed in registerBroadcastReceivers.
     * locationReceiver is registered separately for location provider changes.
     */
    private BroadcastReceiver actionReceiver;
    private StatusMenuReceiver locationReceiver;
    private FragmentManager fragmentManager;
    /**
     * The fragment last placed into fragmentContainer by showFragment. The language-change
     * broadcast checks it before invalidating that container.
     */
    private Fragment currentFragment;

    /**
     * Refreshed by a tag lookup in showScannerFragment each time, so it follows the instance the
     * fragment manager actually holds.
     */
    private ScannerFragment scannerFragment;
    /**
     * These loader references are copied from Game.getGameData() in onStart and stay null until
     * the first successful onStart. onStop tests itemData to tell whether they were ever set.
     */
    private HofLoader hofData;
    private SgLoader hqData;
    private ContractLoader contactsData;
    private QuestLoader questData;
    private StatsLoader statsData;
    private PlayerData userData;
    private SmLoader marketData;
    private FabLoader factoryData;
    private PlayerWallet storageData;
    private FaLoader faData;
    private ChatLoader chatData;
    private ItemLoader itemData;
    private LogLoader protocolData;
    private LoanLoader loanData;

    // Options menu
    private Menu optionsMenu;

    /**
     * Only the navigation list is created here; all views and loaders are set up later in onCreate
     * and onStart.
     */
    public MainActivity() {
        navItems = new ArrayList<>();
    }

    /***
     * Schaltet den Vollbildmodus ein.
     * Actionbar, Navigationsleiste und Levelanzeige werden ausgeblendet und der Button
     * zum Verlassen des Vollbildmodus wird angezeigt.
     */
    private void enterImmersiveMode() {
        actionBar.hide();
        navigationScroll.setVisibility(View.GONE);
        levelContainer.setVisibility(View.GONE);
        amoledLeaveView.setVisibility(View.VISIBLE);

        // FLAG_FULLSCREEN also hides the system status bar. Game.setImmersiveMode stores the state
        // that toggleImmersiveMode reads to decide which way to switch.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Game.setImmersiveMode(true);
    }

    /***
     * Verlässt den Vollbildmodus. Blendet Actionbar, Navigationsleiste und Levelanzeige wieder ein
     * und den Button zum Verlassen aus.
     */
    private void exitImmersiveMode() {
        actionBar.show();
        navigationScroll.setVisibility(View.VISIBLE);
        levelContainer.setVisibility(View.VISIBLE);
        amoledLeaveView.setVisibility(View.GONE);

        // onResume calls this method every time, so the activity always comes back to the
        // foreground outside fullscreen, whatever state it was paused in.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Game.setImmersiveMode(false);

    }

    /***
     * Day and rank text for the title bar
     */
    private String buildDayTitle() {

        // The stored day is zero-based and is shown one-based: getDay() = 4 gives the localized,
        // capitalized day word followed by 5.
        String dayText = Utils.capitalize(Game.context.getString(R.string.day)) + " " + (userData.getDay() + 1L);

        // A rank of 0 leaves the rank part out. Day index 4 with rank 12 yields "<Day> 5, <Rank>:
        // 12" in the current language, while rank 0 yields just "<Day> 5".
        if (userData.getRank() != 0L) {
            dayText += ", " + Game.context.getString(R.string.rank) + ": " + userData.getRank();
        }

        return dayText;
    }

    private String buildPointsTitle() {
        // The localized points label followed by the player's points as formatted by
        // Utils.formatNumber. updateMainUi places this in connInfoView.
        return Game.context.getString(R.string.points) + ": " + Utils.formatNumber(userData.getPoints());
    }

    /**
     * Static, so every MainActivity instance shares it. Each initialization resets it to false and
     * sets it to true only when an adapter reports READY, and loadRewardedAd starts a new
     * initialization whenever it is still false.
     */
    public static boolean mobileAdsReady = false;
    /**
     * Built only after a successful initialization and reused for every RewardedAd.load call.
     */
    private AdRequest adRequest;

    /***
     * MobileAdmob Initialisieren
     */
    private void initMobileAds() {
        mobileAdsReady = false;
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

                // Every adapter's state is logged. A single READY adapter is enough to mark ads as
                // ready, even if the others failed.
                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                for (Map.Entry<String, AdapterStatus> entry : statusMap.entrySet()) {
                    String adapterClass = entry.getKey();
                    AdapterStatus status = entry.getValue();
                    AdapterStatus.State state = status.getInitializationState();
                    Utils.log("AD MOB init: key = " + adapterClass + ", state = " + state.name() + ", desc = " + status.getDescription());

                    if (state == AdapterStatus.State.READY) {
                        mobileAdsReady = true;
                    }
                }

                // When no adapter is ready, neither the callback nor the request is created. The
                // next loadRewardedAd call then sees mobileAdsReady false and tries the
                // initialization again instead of loading.
                if (mobileAdsReady) {
                    createFullScreenCallback();
                    adRequest = new AdRequest.Builder().build();
                    Utils.log("ADMob Init OK!");
                }
            }
        });
    }

    /**
     * Holds at most one loaded ad, and null means none is loaded. loadRewardedAd skips loading
     * while it is set. It is cleared when the reward is earned, after dismissal and on a failed
     * load.
     */
    private RewardedAd rewardedAd;

    /**
     * Created once and attached to every ad loaded in loadRewardedAd, so all ads share the same
     * dismissal handling.
     */
    private FullScreenContentCallback adCallback;

    /***
     * Erstellt das Callback bzw. Listener, der auf das Zuendeschauen des Werbeclips reagiert
     */
    private void createFullScreenCallback() {
        // The null check keeps a repeated initialization from replacing the listener that already
        // loaded ads refer to.
        if (adCallback == null) {
            adCallback = new FullScreenContentCallback() {

                @Override
                public void onAdDismissedFullScreenContent() {
                    // rewardEarned is set by onUserEarnedReward in showRewardedAd. Only a
                    // watched-to-the-end ad is reported to the server, and the local quest counter
                    // goes up only after the server answers with success.
                    if (rewardEarned) {
                        HttpRequest adcount = new HttpRequest(true);
                        adcount.setCallback(new RequestCallback() {
                            @Override
                            public void onSuccess(String response) {

                                // Quest zaehler erhoehen
                                questData.incrementCounter("werbungaufrufe", 1L);


                                // update quest ansicht
                                Intent intent = new Intent("ch.pala.resources.fragmentQuests");
                                LocalBroadcastManager.getInstance(Game.context).sendBroadcast(intent);

                                // Both the success and the failure path clear the ad and the
                                // reward flag, so the next LOADAD broadcast requests a fresh ad.
                                rewardedAd = null;
                                rewardEarned = false;
                            }

                            @Override
                            public void onFailure() {
                                rewardedAd = null;
                                rewardEarned = false;
                            }

                            @Override
                            public void onError(VolleyError error) {
                                // Calls onFailure so the ad state is reset the same way, and
                                // additionally tells the user about the connection error.
                                onFailure();
                                Utils.showToast(MainActivity.this, Game.context.getString(R.string.verbindungsfehler));
                            }
                        });
                        // The request is posted with an empty parameter list; only the outcome of
                        // the call is used.
                        adcount.post("https://ssl2.game-server.example/2760/adcnt.php", new ArrayList<NameValuePair>());
                    } else {
                        // Dismissed without a reward: the ad is dropped so it is not shown again,
                        // and rewardEarned is still false from when the ad was loaded.
                        rewardedAd = null;
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // A show failure is only logged. rewardedAd keeps its value, so the next
                    // showRewardedAd call tries to show the same ad again instead of loading a new
                    // one.
                    Utils.log("AD failed to show. Err:" + adError.getDomain() + " Msg:" + adError.getMessage() + " Cause" + adError.getCause());
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Notifies the quest fragment as soon as the ad appears, before any reward has
                    // been earned.
                    Intent intent = new Intent("ch.pala.resources.fragmentQuests");
                    LocalBroadcastManager.getInstance(Game.context).sendBroadcast(intent);
                }
            };
        }
    }

    /***
     * Register load / update listeners on all data models
     */
    private void registerDataListeners() {

        // Called from every onStart after the loader fields are assigned; onStop clears the
        // listeners again. Some listeners trigger other loaders: a first wallet load refreshes the
        // factories, every FaLoader load reloads the wallet, and an active loan with no factories
        // reloads the factories.
        Utils.log("DL Init...");
        // The load listener does nothing; only the update listener below reacts, by refreshing
        // every fragment.
        itemData.addLoadListener(new LoaderListener() {
            @Override
            public void onLoaded(boolean reLoad) {
            }

            @Override
            public void onFailure() {
            }
        });
        itemData.addUpdateListener(new LoaderListener() {
            @Override
            public void onLoaded(boolean reLoad) {
                refreshAllFragments();
            }

            @Override
            public void onFailure() {
            }
        });

        storageData.addListener(new LoaderListener() {
            @Override
            public void onLoaded(boolean reLoad) {
                // Only the first wallet load (reLoad false) also refreshes the factory data. Both
                // first loads and reloads then refresh the main fragments and the title bar.
                if (!reLoad) {
                    factoryData.refresh(false);
                }

                refreshMainFragments();
            }

            @Override
            public void onFailure() {
                Utils.log("DataListener: Lagerupdate failed");
            }
        });


        faData.addListener(new LoaderListener() {
            @Override
            public void onLoaded(boolean reLoad) {
                refreshMainFragments();
                // Each FaLoader load also reloads the wallet, and the wallet's own listener then
                // refreshes the main fragments a second time once that reload finishes.
                storageData.reload();
            }

            @Override
            public void onFailure() {
            }
        });


        chatData.addListener(new LoaderListener() {
            @Override
            public void onLoaded(boolean reLoad) {
                // Only reloads notify the chat fragment; the first load sends no broadcast.
                if (reLoad) {
                    Intent intent = new Intent("ch.pala.resources.fragmentChat");
                    LocalBroadcastManager.getInstance(Game.context).sendBroadcast(intent);
                }
            }

            @Override
            public void onFailure() {
            }
        });

        // Factory changes affect storage, market and quest views, so this listener refreshes the
        // main fragments rather than a single one.
        factoryData.addListener(new LoaderListener() {
            @Override
            public void onLoaded(boolean reLoad) {
                refreshMainFragments();
            }


            @Override
            public void onFailure() {
            }
        });

        // Hall-of-fame, quest, stats, contacts and market loaders each map to exactly one fragment
        // broadcast; there is no extra work in those listeners.
        hofData.addListener(new LoaderListener() {
            @Override
            public void onLoaded(boolean reload) {
                Intent intent = new Intent("ch.pala.resources.fragmentHoF");
                LocalBroadcastManager.getInstance(Game.context).sendBroadcast(intent);
            }

            @Override
            public void onFailure() {
            }
        });

        questData.addListener(new LoaderListener() {
            @Override
            public void onLoaded(boolean reload) {
                Intent intent = new Intent("ch.pala.resources.fragmentQuests");
                LocalBroadcastManager.getInstance(Game.context).sendBroadcast(intent);
            }

            @Override
            public void onFailure() {
            }
        });

        statsData.addListener(new LoaderListener() {
            @Override
            public void onLoaded(boolean reload) {
                Intent intent = new Intent("ch.pala.resources.fragmentStats");
                LocalBroadcastManager.getInstance(Game.context).sendBroadcast(intent);
            }

            @Override
            public void onFailure() {
            }
        });

        contactsData.addListener(new LoaderListener() {
            @Override
            public void onLoaded(boolean reload) {
                Intent intent = new Intent("ch.pala.resources.fragmentKontakte");
                LocalBroadcastManager.getInstance(Game.context).sendBroadcast(intent);
            }

            @Override
            public void onFailure() {
            }
        });

        protocolData.addListener(new LoaderListener() {
            @Override
            public void onLoaded(boolean reLoad) {
                // As with chat, only reloads notify the protocol fragment.
                if (reLoad) {
                    Intent intent = new Intent("ch.pala.resources.fragmentProtokoll");
                    LocalBroadcastManager.getInstance(Game.context).sendBroadcast(intent);
                }
            }

            @Override
            public void onFailure() {
            }
        });

        marketData.addListener(new LoaderListener() {
            @Override
            public void onLoaded(boolean reLoad) {
                Intent intent = new Intent("ch.pala.resources.fragmentSM");
                LocalBroadcastManager.getInstance(Game.context).sendBroadcast(intent);
            }

            @Override
            public void onFailure() {
            }
        });

        loanData.addListener(new LoaderListener() {
            @Override
            public void onLoaded(boolean reload) {
                Intent intent = new Intent("ch.pala.resources.fragmentLoan");
                LocalBroadcastManager.getInstance(Game.context).sendBroadcast(intent);

                // Reloads the factories when a loan exists and is active while the factory loader
                // holds none. For example, an active loan and getFabCount() == 0 trigger a reload,
                // while the same loan with 3 factories does not.
                if (loanData.getActiveLoan() != null && loanData.getActiveLoan().isActive() && factoryData.getFabCount() == 0) {
                    factoryData.reload();
                }
            }

            @Override
            public void onFailure() {
            }
        });


        // The HQ loader refreshes every fragment on failure as well as on success, so the views
        // are redrawn either way.
        hqData.addListener(new LoaderListener() {
            @Override
            public void onLoaded(boolean reload) {
                refreshAllFragments();
            }

            @Override
            public void onFailure() {
                refreshAllFragments();
            }
        });

        Utils.log("DL Init...OK");
    }


    /***
     * Requests item data from the server
     */
    private void fetchItemsData() {

        // Works in two steps: the ServerInfoFetcher first yields a gateway URL, and only then is
        // the item request posted with that URL as the "mu" parameter. The callbacks of the item
        // request are all empty, so its response is not processed here. onStart calls this only on
        // the in-game path.
        ServerInfoFetcher gateway = new ServerInfoFetcher(Game.context);
        gateway.load(new RequestCallback() {
            @Override
            public void onSuccess(String gatewayUrl) {
                HttpRequest itemversion = new HttpRequest(false);
                itemversion.setCallback(new RequestCallback() {
                    @Override
                    public void onSuccess(String result) {
                    }

                    @Override
                    public void onFailure() {
                    }

                    @Override
                    public void onError(VolleyError error) {
                    }
                });

                List<NameValuePair> params = new ArrayList<>();
                // Sends the app build number, the device model and the gateway URL returned by the
                // first step.
                params.add(new NameValuePair("appV", String.valueOf(Game.getGameData().getBuildNumber())));
                params.add(new NameValuePair("b", GameSession.getDeviceModel()));
                params.add(new NameValuePair("mu", gatewayUrl));
                itemversion.post("https://ssl2.game-server.example/2760/itemsGetData.php", params);

            }

            @Override
            public void onError(VolleyError error) {
            }

            @Override
            public void onFailure() {
            }
        });
        // start() comes after load() has registered the callback, so the callback is already in
        // place when the fetch runs.
        gateway.start();
    }

    /**
     * Easter Paint View Create
     */
    private void createEggPaintView() {
        // The GIF view is drawn with a software layer, added as the last child of rootLayout, and
        // wrapped in an EggPaintController that updateEggPaint plays.
        GifImageView gifView = new GifImageView(this);
        gifView.setGifImageResource(R.drawable.eastereggpaint);
        gifView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        rootLayout.addView(gifView);
        eggPaintView = new EggPaintController(this, gifView);

    }

    /**
     * Fetches the country codes, sorts them and stores them in the game data. onStart calls this
     * only while the list is null or empty, and the same check is repeated before posting.
     */
    private void loadCountryList() {
        HttpRequest countries = new HttpRequest(false);
        countries.setCallback(new RequestCallback() {
            @Override
            public void onSuccess(String result) {
                ArrayList<String> countryCodes = new ArrayList<String>();

                JSONArray jArray = Utils.parseJsonArray(result);
                // An unreadable reply leaves the list unset, so the next onStart asks again.
                if (jArray == null) {
                    return;
                }

                for (int i = 0; i < jArray.length(); i++) {
                    try {
                        JSONObject json = jArray.getJSONObject(i);

                        // Codes are stored in lower case, and "do" is the only code that is
                        // rewritten, to "dom".
                        String alpha2 = json.getString("country").toLowerCase();

                        if (alpha2.equals("do")) {
                            alpha2 = "dom";
                        }

                        countryCodes.add(alpha2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Sort countries by name
                Collections.sort(countryCodes, new Comparator<String>() {
                    @Override
                    public int compare(String obj1, String obj2) {
                        // ## Ascending order
                        Locale l1 = new Locale("", obj1);
                        Locale l2 = new Locale("", obj2);

                        return l1.getDisplayCountry().compareToIgnoreCase(l2.getDisplayCountry());
                    }
                });

                // Add world as first item
                countryCodes.add(0, "world");

                Game.getGameData().setCountries(countryCodes);
            }

            @Override
            public void onFailure() {

            }

            @Override
            public void onError(VolleyError error) {
            }
        });

        // Posting only when the list is empty keeps an already loaded list from being fetched
        // again.
        if (Game.getGameData().getCountries() == null || Game.getGameData().getCountries().size() == 0) {
            countries.post("https://ssl2.game-server.example/2760/userCountries.php", new ArrayList<NameValuePair>());
        }
    }

    /**
     * Runs from onPostResume on every resume. The scanner fragment is first created or kept with
     * scannerTabIsVisible true, so the stored section and the button highlight stay unchanged.
     * Then: no stored section (below 0) opens news or storage depending on the preference; a
     * stored scanner section on a landscape tablet opens storage, since the map is already shown
     * beside it; any other section is reopened through switchTab with a reload.
     */
    private void openInitialTab() {
        // Open last visited nav tab
        showScannerFragment(true);

        if (Game.getGameData().getCurrentSection() < 0) {
            // No tab visited yet - check for starttab preference

            if (Game.getPrefBoolean("opt_show_news_startup", true)) {
                // Open  news tab
                showFragment("NEWS", 0, true);
            } else {
                // Open storage tab
                showFragment("LAGER", 2, true);
            }
        } else if (Game.getGameData().getCurrentSection() == 1 && landscapeMode && tabletMode) {
            // skip scanner tab if device is tablet & landscape
            showFragment("LAGER", 2, true);
        } else {
            switchTab(Game.getGameData().getCurrentSection(), true);
        }
    }

    /**
     * sh-event selects the shop page: 0 here for the front page, 1 in openShopPremium, 2 in
     * openShopPurchases.
     */
    private void openShopFrontPage() {
        Intent intent = new Intent("ch.pala.resources.fragmentShop");
        intent.putExtra("sh-event", 0);
        LocalBroadcastManager.getInstance(Game.context).sendBroadcast(intent);
    }

    /**
     * Register Listeners
     */
    private void registerBroadcastReceivers() {

        // Make sure only one instance is registered at a time
        if (locationReceiver == null) {
            // Called from onResume. Both receivers are created at most once per activity instance
            // and then reused, so unregisterReceivers always unregisters the same objects that
            // were registered.
            locationReceiver = new StatusMenuReceiver();
        }


        if (actionReceiver == null) {

            actionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // The checks are separate ifs rather than else-ifs, but each intent carries
                    // one action, so only one branch runs for any broadcast.
                    if (intent.getAction().equals("ch.pala.resources.actionreloadlager")) {
                        Game.getGameData().getPlayerWallet().reload(false, "broad");
                    }
                    if (intent.getAction().equals("ch.pala.resources.actionreloadquest")) {
                        Utils.log("Broadcast rec. reloading quests");
                        Game.getGameData().getQuestLoader().reload();
                    }

                    if (intent.getAction().equals("ch.pala.resources.actionreloadfa")) {
                        Game.getGameData().getFaLoader().reload(false, "broad");
                    }
                    if (intent.getAction().equals("ch.pala.resources.showscannerfragment")) {
                        showScannerFragment(false);
                    }
                    if (intent.getAction().equals("ch.pala.resources.mainUiElements")) {
                        // Every mainUiElements broadcast redraws the title bar and level bar, and
                        // may also play the egg paint animation.
                        updateMainUi();

                        // Each mainUiElements broadcast also counts up Game.uiUpdateCount and drives
                        // the egg paint animation.
                        Game.uiUpdateCount++;
                        updateEggPaint();
                    }
                    if (intent.getAction().equals("ch.pala.resources.allAdapters")) {
                        refreshAllFragments();
                        // Each allAdapters broadcast counts up Game.adapterRefreshCount after
                        // refreshing the fragments.
                        Game.adapterRefreshCount++;

                    }
                    // A language change rebuilds the options menu. When the fragment manager
                    // exists, it also invalidates the containers that currently hold fragments and
                    // sends both refresh sets so the views pick up the new strings.
                    if (intent.getAction().equals("ch.pala.resources.languagechange")) {

                        Utils.log("LANG CHANGE BROAD");

                        invalidateOptionsMenu();

                        if (fragmentContainer != null && fragmentManager != null) {
                            if (fragmentContainer != null  && currentFragment !=null) {
                                fragmentContainer.postInvalidate();
                            }
                            if (mapContainer != null && scannerFragment != null) {
                                mapContainer.postInvalidate();
                            }

                            refreshAllFragments();
                            refreshMainFragments();
                        }

                    }
                    if (intent.getAction().equals("ch.pala.resources.fontscalechange")) {

                        Utils.log("FONT CHANGE BROAD");

                    }
                    if (intent.getAction().equals("ch.pala.resources.HOSPITALPRAEMIE")) {
                        String message = Game.context.getString(R.string.event_text_hospital);
                        // A missing bonus extra counts as 0; the dialog is still shown with that
                        // amount and the title bar is refreshed.
                        long bonus = intent.getLongExtra("event_hospitalbonus", 0L);

                        new InfoDialog(Game.currentActivity,
                                Game.context.getString(R.string.event_title_hospital) + Utils.formatNumber(bonus),
                                message, "info_hospitalbonus").show();
                        updateMainUi();
                    }

                    if (intent.getAction().equals("ch.pala.resources.MINEACCIDENT")) {
                        String message = intent.getStringExtra("event_accident_msg");
                        long bestrafteFAIDX = intent.getLongExtra("event_accident_bestrafteFAIdx", 0L);

                        // The extra is used as the FaLoader index of the affected entry. A value
                        // of 0 (missing extra) shows no dialog and reloads nothing.
                        if (bestrafteFAIDX != 0L) {
                            new EventDialog(Game.currentActivity,
                                    Game.context.getString(R.string.event_mineaccident),
                                    message, "info_accident",
                                    faData.getFa(bestrafteFAIDX).getName()).show();
                            storageData.reload();
                            faData.reload(false, "MA1868");
                        }
                    }

                    if (intent.getAction().equals("ch.pala.resources.EPIDEMIE")) {
                        // Same pattern as the accident event: the dialog shows the name of the
                        // FaLoader entry given by the extra, and the wallet and FaLoader are
                        // reloaded afterwards.
                        String message = intent.getStringExtra("event_seuche_msg");
                        long bestrafteFAIDX = intent.getLongExtra("event_seuche_ausgangsFAIDX", 0L);

                        if (bestrafteFAIDX != 0L) {
                            new EventDialog(Game.currentActivity,
                                    Game.context.getString(R.string.event_title_epidemie),
                                    message, "info_epidemie", faData.getFa(bestrafteFAIDX).getName()).show();
                            storageData.reload();
                            faData.reload(false, "MA1881");
                        }

                    }



                    if (intent.getAction().equals("ch.pala.resources.STREIK")) {
                        // The id is looked up in the item loader to get the name shown in the
                        // message. 0 means the extra is missing, and nothing is shown.
                        int fabrikID = intent.getIntExtra("event_fabrikID", 0);

                        if (fabrikID != 0) {
                            String title = Game.context.getString(R.string.eventstreiktitel);
                            String message = Game.context.getString(R.string.eventstreikmsg, itemData.getItem(fabrikID).getName());
                            new InfoDialog(Game.currentActivity, title, message, "info_streik").show();
                        }

                    }
                    if (intent.getAction().equals("ch.pala.resources.FABRIKBRAND")) {

                        int fabrikID = intent.getIntExtra("event_fabrikID", 0);
                        // The damage comes as a fraction and is shown as a percentage: 0.25 gives
                        // the formatted value of 25.0 followed by "%". The factory refresh and the
                        // wallet reload below run even when no factory id was given.
                        double burnDamage = intent.getDoubleExtra("event_burndamage", 0.0);

                        if (fabrikID != 0) {
                            String title = Game.context.getString(R.string.eventfeuertitel);
                            String message = Game.context.getString(R.string.eventfeuermsg,
                                    itemData.getItem(fabrikID).getName(), Utils.formatDecimal(burnDamage * 100.0) + "%");
                            new InfoDialog(Game.currentActivity, title, message, "info_fabrikbrand").show();
                        }

                        factoryData.refresh(false);
                        storageData.reload(false, "burnevent");

                    }
                    if (intent.getAction().equals("ch.pala.resources.BEBEN")) {

                        String title = Game.context.getString(R.string.eventdialog_beben_title);

                        String imgUri = intent.getStringExtra("imgName");
                        // The count and the magnitude fill the message placeholders, and the image
                        // name is appended to a fixed base address to build the image URI the
                        // dialog loads.
                        int numFA = intent.getIntExtra("numFA", 0);
                        double magnitude = intent.getDoubleExtra("magnitude", 0.0);
                        String message = Game.context.getString(R.string.eventdialog_beben_descr, Utils.formatMagnitude(magnitude), String.valueOf(numFA));

                        new InfoDialog(
                                Game.currentActivity,
                                title, message,
                                URI.create("http://appweb.game-server.example/webcontent/earthquakeimg/" + imgUri)
                        ).show();

                        // Only the FaLoader is reloaded after a quake, not the wallet.
                        faData.reload(false, "MA1881");
                    }

                    if (intent.getAction().equals("ch.pala.resources.HRBONUS")) {

                        String title = Game.context.getString(R.string.eventdialog_hrbonus_title);

                        // The reward text from the extra is appended on its own line below the
                        // fixed description.
                        String reward = intent.getStringExtra("event_belohnung");
                        String message = Game.context.getString(R.string.eventdialog_hrbonus_descr) + "\n" + reward;

                        new InfoDialog(Game.currentActivity, title, message, "info_hrbonus").show();

                        storageData.reload(false, "hrbonus");
                        updateMainUi();

                    }

                    if (intent.getAction().equals("ch.pala.resources.LUXPREMIUM")) {

                        String name = intent.getStringExtra("triggerUserName");
                        long premiumAmount = intent.getLongExtra("premiumAmount", 0L);
                        // The rolled item id is turned into an item name, and the premium amount
                        // is shown with the credit prefix. A missing rolledItemID looks up item 0.
                        int rolledItem = intent.getIntExtra("rolledItemID", 0);
                        String title = Game.context.getString(R.string.item_62);
                        String message = Game.context.getString(R.string.luxpremium, name, Game.getGameData().getItemLoader().getItem(rolledItem).getName(), Colors.creditPrefix + Utils.formatNumber(premiumAmount));
                        new InfoDialog(Game.currentActivity, title, message, "info_luxbonus").show();
                        storageData.reload(false, "hrbonus");
                        updateMainUi();

                    }

                    // LOADAD only preloads an ad without showing it. SHOWAD shows a loaded ad, or
                    // loads one with a progress dialog and shows it once it arrives.
                    if (intent.getAction().equals("ch.pala.resources.LOADAD")) {
                        loadRewardedAd(false);
                    }
                    if (intent.getAction().equals("ch.pala.resources.SHOWAD")) {
                        showRewardedAd();
                    }

                    if (intent.getAction().equals("ch.pala.resources.AUCTWON")) {
                        String imgUri = intent.getStringExtra("thumbResName");
                        String lpText = intent.getStringExtra("lpoints");
                        // Points are shown with a leading "+", formatted by Utils.formatPoints
                        // from the string extra.
                        String message = "+" + Utils.formatPoints(lpText);
                        new InfoDialog2(
                                Game.currentActivity,
                                Game.context.getString(R.string.auctionwon),
                                Game.context.getString(R.string.luxuspunkte) + ": " + message,
                                imgUri
                        ).show();
                    }

                    // These two actions only switch Utils.setAtmosphereMode between 0 and 1.
                    if (intent.getAction().equals("ch.pala.resources.indidecatmos")) {
                        Utils.setAtmosphereMode(0);
                    }
                    if (intent.getAction().equals("ch.pala.resources.indiincatmos")) {
                        Utils.setAtmosphereMode(1);
                    }
                }

            };
        }

        // Only add listeners once
        if (!receiversRegistered) {
            // Register actionreceiver
            IntentFilter filter = new IntentFilter();

            // Event-Reiter
            filter.addAction("ch.pala.resources.HOSPITALPRAEMIE");
            filter.addAction("ch.pala.resources.MINEACCIDENT");
            filter.addAction("ch.pala.resources.EPIDEMIE");
            filter.addAction("ch.pala.resources.STREIK");
            filter.addAction("ch.pala.resources.BEBEN");
            filter.addAction("ch.pala.resources.HRBONUS");
            filter.addAction("ch.pala.resources.LUXPREMIUM");
            filter.addAction("ch.pala.resources.FABRIKBRAND");

            //  Video-Reiter
            filter.addAction("ch.pala.resources.LOADAD");
            filter.addAction("ch.pala.resources.SHOWAD");

            // Main UI Update
            filter.addAction("ch.pala.resources.mainUiElements");
            filter.addAction("ch.pala.resources.allAdapters");
            filter.addAction("ch.pala.resources.languagechange");
            filter.addAction("ch.pala.resources.fontscalechange");

            //ScannerFragment
            filter.addAction("ch.pala.resources.showscannerfragment");
            filter.addAction("ch.pala.resources.actionreloadlager");
            filter.addAction("ch.pala.resources.actionreloadquest");

            //Aukton
            filter.addAction("ch.pala.resources.AUCTWON");

            // indi reiter
            filter.addAction("ch.pala.resources.indidecatmos");
            filter.addAction("ch.pala.resources.indiincatmos");

            // The action receiver only hears broadcasts sent through LocalBroadcastManager, which
            // is what every sender in this class uses.
            LocalBroadcastManager.getInstance(Game.context).registerReceiver(actionReceiver, filter);

            // register the this instance for location provider updates (a system broadcast: not a local one)
            Game.application.registerReceiver(locationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

            // update state
            receiversRegistered = true;
        }

    }

    /**
     * Called from onStart only on the restore path. Each server entry is put into the game config
     * and also stored as a preference named "confvar_" plus the key. An unreadable response
     * restarts the app. A malformed entry stops the loop, keeping the entries stored before it and
     * dropping those after it.
     */
    private void loadGlobalVars() {

        HttpRequest request = new HttpRequest(false);

        request.setCallback(new RequestCallback() {

            @Override
            public void onSuccess(String result) {


                JSONArray response = Utils.parseJsonArray(result);

                if (response == null) {
                    Game.restartApp();
                    return;
                }

                for (int i = 0; i < response.length(); i++) {
                    JSONObject var;
                    try {
                        var = response.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    try {
                        Game.getGameData().getConfig().put(var.getString("key"), var.getString("value"));
                        Game.putPrefString("confvar_" + var.getString("key"), var.getString("value"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                }
            }

            @Override
            public void onFailure() {
            }

            @Override
            public void onError(VolleyError error) {
            }
        });

        request.post("https://ssl2.game-server.example/2760/globalVarsGetData.php", new ArrayList<NameValuePair>());
    }


    /***
     * Show or paint egg Image
     */
    private void updateEggPaint() {
        // Create if not exist
        if (Integer.parseInt(Game.getGameData().getConfigValue("calev")) == 2) {
            if (eggPaintView == null) {
                createEggPaintView();
            }
            eggPaintView.play(50);
        }
    }

    /***
     * Highlight corresponding navigator button
     *
     * @param sectionNumber
     */
    private void highlightNavItem(final int sectionNumber) {
        // Exactly the button whose index matches gets the highlight background, and every other
        // button's background is cleared with resource 0. Items whose button is still null, before
        // onCreate has built them, are skipped.
        for (NavItem mi : navItems) {
            if (mi.getButton() != null) {
                if (mi.getIndex() == sectionNumber) {
                    mi.getButton().setBackgroundResource(R.drawable.navbutton);
                } else {
                    mi.getButton().setBackgroundResource(0);
                }
            }
        }
    }

    /***
     * Toggles fullscreen mode
     */
    private void toggleImmersiveMode() {

        // The stored immersive state decides the direction; afterwards the scanner fragment gets a
        // refresh broadcast so it can adjust to the changed screen space.
        if (Game.isImmersiveMode()) {
            exitImmersiveMode();
        } else {
            enterImmersiveMode();
        }

        LocalBroadcastManager.getInstance(Game.context).sendBroadcast(new Intent("ch.pala.resources.fragmentScanner"));
    }

    /***
     * Unregister Receivers
     */
    private void unregisterReceivers() {
        // Only unregister if registered
        if (receiversRegistered && actionReceiver != null && locationReceiver != null) {
            LocalBroadcastManager.getInstance(Game.context).unregisterReceiver(actionReceiver);
            Game.application.unregisterReceiver(locationReceiver);
            receiversRegistered = false;
        }
    }


    /***
     * Hides the gif Progress View
     */
    public void hideProgress() {
        // hideProgress and showProgress only forward to the progress methods of BaseActivity.
        dismissProgress();
    }

    /***
     * Shows the gif progress View
     */
    public void showProgress() {
        showProgressDialog();
    }

    @Override
    protected void attachBaseContext(Context newBase) {

        // The base context is wrapped by Game.createLocalizedContext before the superclass gets
        // it, so the activity's resources use the game's language setting.
        super.attachBaseContext(Game.createLocalizedContext(newBase));
        Utils.log("------------------- MAINACTIVITY ATTACHING BASE CONTEXT ------------------- ");
    }

    /**
     * Static and shared. It is true only between the reward callback and the end of the server
     * count in adCallback, and it is reset on every ad load, whether the load succeeds or fails.
     */
    public static boolean rewardEarned = false;

    /***
     * Prüft, ob ein Werbevideo angefordert werden kann, und lädt es.
     * Optional wird ein Ladedialog angezeigt und das Video danach abgespielt.
     */
    public void loadRewardedAd(final boolean showAfterLoading) {

        Utils.log("Check AD Loader:");
        // The checks run in order: ads not initialized starts initialization and loads nothing, so
        // the caller must ask again later; an ad already loaded does nothing; mission 56 missing
        // does nothing; mission 56 neither ready nor enabled counts as cooldown. Only otherwise is
        // an ad requested. For example, isReady false with isEnabled true still loads.
        if (!MainActivity.mobileAdsReady) {
            Utils.log("MobileAds not initialized - no Mediator found");

            initMobileAds();
        } else if (rewardedAd != null) {
            Utils.log("AD already loaded");
        } else if (QuestLoader.getInstance().getMission(56) == null) {
            Utils.log("AD Mission is null!");
        } else if (!QuestLoader.getInstance().getMission(56).isReady() && !QuestLoader.getInstance().getMission(56).isEnabled()) {
            Utils.log("AD Mission has cooldown");
        } else {
            Utils.log("No AD loaded - requesting AD");

            // The dialog is created in every case but shown only when the ad is to be played right
            // after loading.
            final ProgressDialog loadingDialog = new ProgressDialog(this);

            if (showAfterLoading) {
                loadingDialog.show();
            }
            // Cleared before the request, so a failed load cannot leave an older ad in place.
            rewardedAd = null;

            RewardedAd.load(this, "YOUR_ADMOB_REWARDED_AD_UNIT_ID", this.adRequest, new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedAd ad) {

                    Utils.log("AD found and loaded");

                    rewardedAd = ad;
                    // Every new ad gets the shared dismissal callback, and the reward flag starts
                    // false for it.
                    rewardedAd.setFullScreenContentCallback(adCallback);
                    rewardEarned = false;

                    // When the user asked to watch, the loading dialog is hidden and the ad is
                    // shown at once.
                    if (showAfterLoading) {
                        loadingDialog.hide();
                        showRewardedAd();
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {

                    // Only a user-started request shows the ten-second (10000 ms) notice with the
                    // error cause; a silent preload fails without any message.
                    if (showAfterLoading) {
                        loadingDialog.hide();
                        new TimedInfoDialog(Game.context, 10000,
                                Game.context.getString(R.string.sorry),
                                MainActivity.this.getString(R.string.noadmessage),
                                "Cause:" + loadAdError.getCause() + " Msg:" + loadAdError.getMessage(),
                                "infoicon_gross"
                        ).display();
                    }

                    rewardedAd = null;
                    rewardEarned = false;

                    Utils.log("AD failed to load! Cause:" + loadAdError.getCause() + " Msg:" + loadAdError.getMessage());
                    // Every failed load, silent or not, is also logged as an "api_error" analytics
                    // event carrying the cause and message.
                    Bundle params = new Bundle();
                    params.putString("ad_load_error", "Cause:" + loadAdError.getCause() + " Msg:" + loadAdError.getMessage());
                    Utils.logEvent("api_error", params);

                }
            });

        }
    }

    @Override
    public void openShopPurchases() {
        Intent intent = new Intent("ch.pala.resources.fragmentShop");
        intent.putExtra("sh-event", 2);
        LocalBroadcastManager.getInstance(Game.context).sendBroadcast(intent);
    }

    /***
     * Refresh all fragments
     */
    public void refreshAllFragments() {

        // Sends ten fragment refresh broadcasts, then updates the title bar. refreshMainFragments
        // sends seven of them and leaves out special buildings, contacts and HQ. Neither method
        // notifies news, chat, protocol, loans, hall of fame or shop.
        LocalBroadcastManager.getInstance(Game.context).sendBroadcast(new Intent("ch.pala.resources.fragmentLager"));
        LocalBroadcastManager.getInstance(Game.context).sendBroadcast(new Intent("ch.pala.resources.fragmentFabrik"));
        LocalBroadcastManager.getInstance(Game.context).sendBroadcast(new Intent("ch.pala.resources.fragmentSpezGeb"));
        LocalBroadcastManager.getInstance(Game.context).sendBroadcast(new Intent("ch.pala.resources.fragmentSM"));
        LocalBroadcastManager.getInstance(Game.context).sendBroadcast(new Intent("ch.pala.resources.fragmentFA"));
        LocalBroadcastManager.getInstance(Game.context).sendBroadcast(new Intent("ch.pala.resources.fragmentKontakte"));
        LocalBroadcastManager.getInstance(Game.context).sendBroadcast(new Intent("ch.pala.resources.fragmentScanner"));
        LocalBroadcastManager.getInstance(Game.context).sendBroadcast(new Intent("ch.pala.resources.fragmentHQ"));
        LocalBroadcastManager.getInstance(Game.context).sendBroadcast(new Intent("ch.pala.resources.fragmentQuests"));
        LocalBroadcastManager.getInstance(Game.context).sendBroadcast(new Intent("ch.pala.resources.fragmentStats"));
        updateMainUi();
    }

    @Override
    public void showNoSpaceWarning() {
        // After warning that storage is full, the shop front page is opened.
        new InfoDialog2(this, Game.context.getString(R.string.keinplatzimlager),
                Game.context.getString(R.string.schaffeplatzfurbestellung), "").show();
        openShopFrontPage();
    }

    /***
     * Refresh main fragments
     */
    public void refreshMainFragments() {

        LocalBroadcastManager.getInstance(Game.context).sendBroadcast(new Intent("ch.pala.resources.fragmentLager"));
        LocalBroadcastManager.getInstance(Game.context).sendBroadcast(new Intent("ch.pala.resources.fragmentFabrik"));
        LocalBroadcastManager.getInstance(Game.context).sendBroadcast(new Intent("ch.pala.resources.fragmentSM"));
        LocalBroadcastManager.getInstance(Game.context).sendBroadcast(new Intent("ch.pala.resources.fragmentFA"));
        LocalBroadcastManager.getInstance(Game.context).sendBroadcast(new Intent("ch.pala.resources.fragmentScanner"));
        LocalBroadcastManager.getInstance(Game.context).sendBroadcast(new Intent("ch.pala.resources.fragmentQuests"));
        LocalBroadcastManager.getInstance(Game.context).sendBroadcast(new Intent("ch.pala.resources.fragmentStats"));
        updateMainUi();
    }

    @Override
    public void onPurchaseError(int errCode) {
        // The error code is only logged; the user sees a generic purchase-problem dialog, and the
        // shop returns to its front page.
        Utils.log("BILLING: Purchase-Error: " + errCode);
        new InfoDialog2(this, Game.context.getString(R.string.verbindungsfehler), Game.context.getString(R.string.problemebeimkaufvorgang), "").show();
        openShopFrontPage();
    }

    @Override
    public void onItemNotInInventory(InventoryItem inventoryItem) {

        // The message ends with the name of the item from the last purchase, looked up by the
        // inventory item's id.
        new InfoDialog2(this, Game.context.getString(R.string.keinplatzimlager),
                Game.context.getString(R.string.letztershopkaufnochnichtiminventar)
                        + Game.getGameData().getItemLoader().getItem(inventoryItem.getItemId()).getName(), "").show();

    }

    @Override
    public void onPurchasePending() {
        // The pending notice is a fixed English text, not a localized string.
        Utils.showToast(Game.currentActivity, "Google Play says: Your transaction is still pending - please wait and visit this page again later...");
        openShopFrontPage();
    }


    /***
     * Navigate to corresponding tab
     *
     * @param sectionNumber tab index
     * @param pReload       recreate the fragment
     */
    public void switchTab(int sectionNumber, boolean pReload) {
        // One Bundle carries the tab name for the "tab_switch" analytics event. The hint dialog
        // appears while the preference "firststart_" plus the section number is still true, which
        // is the default when it was never set. Tabs 13 and 15 never show a hint.
        Bundle params = new Bundle();
        switch (sectionNumber) {
            case 0:

                showFragment("NEWS", sectionNumber, pReload);

                if (Game.getPrefBoolean("firststart_" + sectionNumber, true)) {
                    new HintDialog(Game.currentActivity, "welcome", sectionNumber).show();
                }
                params.putString("TAB", "NEWS");
                Utils.logEvent("tab_switch", params);

                break;
            case 1:
                // The scanner tab ignores pReload: the scanner fragment is never recreated, only
                // found again by its tag or created once.
                if (Game.getPrefBoolean("firststart_" + sectionNumber, true)) {
                    new HintDialog(Game.currentActivity, "scanner_page", 1).show();
                }
                showScannerFragment(false);
                params.putString("TAB", "SCANNER");
                Utils.logEvent("tab_switch", params);
                break;
            case 2:
                showFragment("LAGER", sectionNumber, pReload);
                if (Game.getPrefBoolean("firststart_" + sectionNumber, true)) {
                    new HintDialog(Game.currentActivity, "lager_page", sectionNumber).show();
                }
                params.putString("TAB", "LAGER");
                Utils.logEvent("tab_switch", params);
                break;
            case 3:
                showFragment("SM", sectionNumber, pReload);
                if (Game.getPrefBoolean("firststart_" + sectionNumber, true)) {
                    new HintDialog(Game.currentActivity, "sm_page", sectionNumber).show();
                }
                params.putString("TAB", "MARKT");
                Utils.logEvent("tab_switch", params);
                break;
            case 4:
                showFragment("FABRIKEN", sectionNumber, pReload);
                if (Game.getPrefBoolean("firststart_" + sectionNumber, true)) {
                    new HintDialog(Game.currentActivity, "fabriken_page", sectionNumber).show();
                }
                params.putString("TAB", "FABRIKEN");
                Utils.logEvent("tab_switch", params);
                break;
            case 5:
                showFragment("SPEZGEB", sectionNumber, pReload);
                if (Game.getPrefBoolean("firststart_" + sectionNumber, true)) {
                    new HintDialog(Game.currentActivity, "spezgeb_page", sectionNumber).show();
                }
                params.putString("TAB", "SPEZ GEB");
                Utils.logEvent("tab_switch", params);
                break;
            case 6:
                showFragment("FA", sectionNumber, pReload);
                if (Game.getPrefBoolean("firststart_" + sectionNumber, true)) {
                    new HintDialog(Game.currentActivity, "fa_page", sectionNumber).show();
                }
                params.putString("TAB", "FA");
                Utils.logEvent("tab_switch", params);
                break;
            case 7:
                showFragment("HQ", sectionNumber, pReload);
                if (Game.getPrefBoolean("firststart_" + sectionNumber, true)) {
                    new HintDialog(Game.currentActivity, "hq_page", sectionNumber).show();
                }
                params.putString("TAB", "HQ");
                Utils.logEvent("tab_switch", params);
                break;
            case 8:
                showFragment("MISSIONEN", sectionNumber, pReload);
                if (Game.getPrefBoolean("firststart_" + sectionNumber, true)) {
                    new HintDialog(Game.currentActivity, "quest_page", sectionNumber).show();
                }
                params.putString("TAB", "MISSION");
                Utils.logEvent("tab_switch", params);
                break;
            case 9:
                showFragment("LOANS", sectionNumber, pReload);
                if (Game.getPrefBoolean("firststart_" + sectionNumber, true)) {
                    new HintDialog(Game.currentActivity, "loan_page", sectionNumber).show();
                }
                params.putString("TAB", "LOANS");
                Utils.logEvent("tab_switch", params);
                break;
            case 10:
                showFragment("PROTO", sectionNumber, pReload);
                if (Game.getPrefBoolean("firststart_" + sectionNumber, true)) {
                    new HintDialog(Game.currentActivity, "proto_page", sectionNumber).show();
                }
                params.putString("TAB", "PROTOKOLL");
                Utils.logEvent("tab_switch", params);
                break;
            case 11:
                showFragment("CHAT", sectionNumber, pReload);
                if (Game.getPrefBoolean("firststart_" + sectionNumber, true)) {
                    new HintDialog(Game.currentActivity, "chat_page", sectionNumber).show();
                }
                params.putString("TAB", "CHAT");
                Utils.logEvent("tab_switch", params);
                break;
            case 12:
                showFragment("KONTAKTE", sectionNumber, pReload);
                if (Game.getPrefBoolean("firststart_" + sectionNumber, true)) {
                    new HintDialog(Game.currentActivity, "kontakt_page", sectionNumber).show();
                }
                params.putString("TAB", "CONTACTS");
                Utils.logEvent("tab_switch", params);
                break;
            case 13:
                showFragment("STATS", sectionNumber, pReload);
                params.putString("TAB", "STATS");
                Utils.logEvent("tab_switch", params);
                break;
            case 14:
                showFragment("HOF", sectionNumber, pReload);
                if (Game.getPrefBoolean("firststart_" + sectionNumber, true)) {
                    new HintDialog(Game.currentActivity, "hof_page", sectionNumber).show();
                }
                params.putString("TAB", "HoF");
                Utils.logEvent("tab_switch", params);
                break;
            case 15:
                showFragment("SHOP", sectionNumber, pReload);
                params.putString("TAB", "SHOP");
                Utils.logEvent("tab_switch", params);
                break;
            default:
                // Default is news
                showFragment("NEWS", sectionNumber, pReload);
                if (Game.getPrefBoolean("firststart_" + sectionNumber, true)) {
                    new HintDialog(Game.currentActivity, "welcome", sectionNumber).show();
                }
                params.putString("TAB", "NEWS");
                Utils.logEvent("tab_switch", params);
                break;
        }
    }

    @Override
    public void onBillingConnected() {
        // Reads the Play Games player for the signed-in account, marks the player as linked with
        // name and id, and starts a new SyncTask. updateMainUi then calls that task's update on
        // each redraw.
        Player p = Games.Players.getCurrentPlayer(getGoogleAccount());
        Game.getGameData().getPlayerData().setGoogleLinked(true);
        Game.getGameData().getPlayerData().setGoogleDisplayName(p.getDisplayName());
        Game.getGameData().getPlayerData().setGoogleId(p.getPlayerId());
        Game.setSyncTask(new SyncTask(this, getGoogleAccount()));
        Game.getSyncTask().start();

    }

    @Override
    public void onBillingDisconnected() {
        // Clearing the SyncTask makes updateMainUi skip the sync update until billing connects
        // again.
        Game.getGameData().getPlayerData().setGoogleLinked(false);
        Game.setSyncTask(null);
    }

    /***
     * Shows the rewarded ad, or loads it first if none is loaded
     */
    public void showRewardedAd() {
        // A loaded ad is shown directly. The reward callback sets rewardEarned and drops the ad,
        // and the server count then happens in adCallback when the ad is dismissed. Without a
        // loaded ad, loading starts with a progress dialog and the ad plays as soon as it arrives.
        if (rewardedAd != null) {
            rewardedAd.show(this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    Utils.log("VIDEO AD : onReward");
                    rewardEarned = true;

                    rewardedAd = null;

                }
            });
        } else {
            loadRewardedAd(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Three request codes are handled: 99 for the ringtone picker, 9001 for the location
        // settings resolution and 9002 for the image picker. Any other result is ignored.
        switch (requestCode) {

            case (99):
                if (resultCode == RESULT_OK) {
                    // A picked sound is stored as a URI string with the default sound turned off.
                    // A null URI (no sound picked) switches back to the default sound under its
                    // localized name. Either way, listeners are told a sound was chosen.
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri != null) {
                        Game.putPrefBoolean("notif_defaultaudio", false);
                        Game.putPrefString("notif_audiofile", uri.toString());
                    } else {
                        Game.putPrefBoolean("notif_defaultaudio", true);
                        Game.putPrefString("notif_audiofile", Game.context.getString(R.string.standardklang));
                    }
                    LocalBroadcastManager.getInstance(Game.context).sendBroadcast(new Intent("ch.pala.resources.customsoundselected"));
                }
                break;
            case (9001):
                if (resultCode == RESULT_OK) {
                    Utils.log("Location resolution request: user OK");
                } else if (resultCode == RESULT_CANCELED) {
                    // A cancelled resolution records the current time in milliseconds under the
                    // hint trigger preference; an accepted one is only logged.
                    Game.putPrefLong("show_google_loc_hint_last_trigger", System.currentTimeMillis());
                    Utils.log("Location resolution request: user cancelled");
                }
                break;

            case (9002):
                if (resultCode == RESULT_OK) {
                    // Only a result that carries a data URI is forwarded, as the "file" extra of
                    // the broadcast.
                    if (data != null) {
                        if (data.getData() != null) {
                            Intent intent = new Intent("ch.pala.resources.suppimgpicked");
                            intent.putExtra("file", data.getData());
                            LocalBroadcastManager.getInstance(Game.context).sendBroadcast(intent);
                        }

                    }
                }
                break;

        }
    }

    @Override
    public void onPurchaseCancelled() {
        // A cancelled purchase is only logged; the flow start, restore and finish callbacks below
        // take no action.
        Utils.log("Purchase cancelled");
    }

    @Override
    public void onPurchaseFlowStarted() {
    }

    @Override
    public void onPurchasesRestored() {
    }

    @Override
    public void onPurchaseFlowFinished() {
    }


    public void updateMainUi() {
        // Any exception inside this block is logged and the rest of the block's view updates are
        // skipped; the SyncTask update after the block runs regardless.
        try {
            // Set current player level
            int targetXp = (int) (userData.getXpForLevel(userData.getLevel()) - userData.getXpForLevel(userData.getLevel() - 1));
            int currentXp = (int) (userData.getCurrentXp() - userData.getXpForLevel(userData.getLevel() - 1));
            int progress = (int) Math.floor(((double) currentXp / targetXp) * 100.0);


            // Guthaben
            creditsView.setText(Colors.creditPrefix + storageData.getFormattedCredits());

            // Only a negative balance gets the negative colour; 0 counts as positive.
            if (storageData.getCredits() < 0L) {
                creditsView.setTextColor(Colors.colorNegative);
            } else {
                creditsView.setTextColor(Colors.colorPositive);
            }

            // Set Level Progress
            levelProgress.setMax(targetXp);
            levelProgress.setProgress(currentXp);
            progressNumeric.setText(progress + "%");
            levelLabel.setText(Game.context.getString(R.string.lvl) + userData.getLevel());

            // Tag und Rang
            onlineSinceView.setText(buildDayTitle());
            // The click listeners are set again on every call; both title bar texts open the same
            // PointsDialog.
            onlineSinceView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Open PointsDialog
                    new PointsDialog(Game.currentActivity, null).show();
                }
            });

            // Connect Info = Points
            connInfoView.setText(buildPointsTitle());
            connInfoView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Open PointsDialog
                    new PointsDialog(Game.currentActivity, null).show();
                }
            });

            // The sign of the trend picks the arrow: above 0 shows the up arrow, below 0 the down
            // arrow, and 0 hides both.
            if (userData.getRankTrend() > 0L) {
                hofTrendUpView.setVisibility(View.VISIBLE);
                hofTrendDownView.setVisibility(View.GONE);
            } else if (userData.getRankTrend() < 0L) {
                hofTrendDownView.setVisibility(View.VISIBLE);
                hofTrendUpView.setVisibility(View.GONE);
            } else {
                hofTrendUpView.setVisibility(View.GONE);
                hofTrendDownView.setVisibility(View.GONE);
            }

            usernameView.setText(userData.getUsername());

        } catch (Exception e) {
            e.printStackTrace();
            Utils.log("PROBLEME BEIM AKTUALISIEREN DER MAIN-UI-KOMPONENTEN");
        }

        if (Game.getSyncTask() != null) {
            Game.getSyncTask().update();
        }
    }

    @Override
    public void onBackPressed() {

        // The second press within 2000 ms runs the default back handling, pops the fragment back
        // stack and finishes the activity through Game.finishActivity.
        if (backPressedOnce) {
            super.onBackPressed();
            fragmentManager.popBackStack();
            Game.finishActivity(this);
        } else {
            this.backPressedOnce = true;
            Utils.showToast(this, Game.context.getString(R.string.presstwicetofinish));
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            backPressedOnce = false;
                        }
                    }, 2000L);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds only the views and their listeners. Loader fields are still null here and are
        // assigned in onStart, so nothing in onCreate reads game data through them.
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            Utils.log("Instancestate vorhanden");
        } else {
            Utils.log("Kein Instancestate vorhanden");
        }

        // Set before the navigation loop below, which gets its LayoutInflater through
        // Game.currentActivity.
        Game.setCurrentActivity(this);
        Utils.log("MAINACTIVITY ON CREATE");

        // On API 21 and above the system bars turn black and the screen stays on. onPause clears
        // the keep-screen-on flag and onStart adds it again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
            window.setNavigationBarColor(Color.BLACK);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        setContentView(R.layout.activity_mainactivity);

        // Layouts
        rootLayout = findViewById(R.id.mainactivityroot);


        // Setup custom actionbar
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The title bar is inflated without a parent and attached as the action bar's custom view
        // at full width and height. Its child views are looked up on v even when no action bar
        // exists.
        View v = mInflater.inflate(R.layout.customtitlebar, null);

        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);

        actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

            actionBar.setCustomView(v, layoutParams);
        }

        usernameView = v.findViewById(R.id.titlebar_username);
        creditsView = v.findViewById(R.id.titelbar_usercredits);
        onlineSinceView = v.findViewById(R.id.titlebar_useronlinesince);
        connInfoView = v.findViewById(R.id.titlebar_conninfo);

        hofTrendUpView = v.findViewById(R.id.titlebar_hof_trend_up);
        hofTrendDownView = v.findViewById(R.id.titlebar_hof_trend_down);

        // Level - ProgressBar & Label & Container
        levelProgress = findViewById(R.id.progress_userlevel);

        progressNumeric = findViewById(R.id.progress_numeric);
        levelLabel = findViewById(R.id.progress_userLvl);

        // XP-AnimTextView
        xpAnimView = findViewById(R.id.mainactivity_xpanim);
        xpAnimView.setVisibility(View.INVISIBLE);

        // set amoled-leave view
        amoledLeaveView = findViewById(R.id.main_leaveamoledmode);

        // Init navigation blocks
        navigationScroll = findViewById(R.id.navigation_block);

        // Variable info block
        variableInfoContainer = findViewById(R.id.variableinfocontainer);

        // Level
        levelContainer = findViewById(R.id.progress_levelcontainer);

        // Init map and storage fragment containers
        mapContainer = findViewById(R.id.map_container);
        fragmentContainer = findViewById(R.id.fragment_container);

        // Navigation section container
        navButtonContainer = findViewById(R.id.navigation_butcont);

        // Sixteen entries whose indices match the switchTab cases. The third argument shows a
        // separator after the button, and only the shop entry (15) has none.
        navItems.add(new NavItem(0, "nav_news", true));
        navItems.add(new NavItem(1, "nav_scanner", true));
        navItems.add(new NavItem(2, "nav_lager", true));
        navItems.add(new NavItem(3, "nav_handel", true));
        navItems.add(new NavItem(4, "nav_fabriken", true));
        navItems.add(new NavItem(5, "nav_spezgeb", true));
        navItems.add(new NavItem(6, "nav_foerderanlagen", true));
        navItems.add(new NavItem(7, "nav_hq", true));
        navItems.add(new NavItem(8, "nav_quest", true));
        navItems.add(new NavItem(9, "nav_loans", true));
        navItems.add(new NavItem(10, "nav_protokoll", true));
        navItems.add(new NavItem(11, "nav_chat", true));
        navItems.add(new NavItem(12, "nav_kontakte", true));
        navItems.add(new NavItem(13, "nav_stats", true));
        navItems.add(new NavItem(14, "nav_hof", true));
        navItems.add(new NavItem(15, "nav_shop", false));

        // Build navigation buttons from collection
        for (final NavItem item : navItems) {

            LayoutInflater inflater = (LayoutInflater) Game.currentActivity.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);

            final RelativeLayout itemLayout = (RelativeLayout) inflater.inflate(R.layout.mainnavitem, null);
            final ImageButton b = itemLayout.findViewById(R.id.nav_button);
            FrameLayout sepIcon = itemLayout.findViewById(R.id.nav_separator);

            // The icon is loaded by the item's icon name. The button starts without a highlight
            // background; highlightNavItem sets it once a tab is opened.
            b.setImageDrawable(Utils.loadIcon(this, item.getIconName()));
            b.setBackgroundResource(R.drawable.navbutton);
            b.setBackgroundResource(0);
            // save reference to button to change background on click
            item.setButton(b);

            if (item.hasSeparator()) {
                sepIcon.setVisibility(View.VISIBLE);
            } else {
                sepIcon.setVisibility(View.GONE);
            }

            // Clicks switch without reload, so a fragment that the fragment manager still holds is
            // reused rather than recreated.
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switchTab(item.getIndex(), false);
                }
            });

            navButtonContainer.addView(itemLayout);
        }


        // Langes Drücken auf die Info-Leiste schaltet den Vollbildmodus um
        variableInfoContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                toggleImmersiveMode();
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });


        // Button zum Verlassen des Vollbildmodus
        amoledLeaveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleImmersiveMode();
            }
        });

        // The session is initialized before ads start initializing, which finishes asynchronously
        // in initMobileAds' listener.
        GameSession.initSession(this);
        initMobileAds();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu, menu);
        // The inflated menu is kept in optionsMenu.
        optionsMenu = menu;
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onDestroy() {
        Utils.log("------------------- MAINACTIVITY DESTROY ------------------- ");

        // The tracker service that onStop starts is stopped again, and library resources and open
        // dialogs are released before the superclass tears the activity down.
        Game.stopTrackerService();
        external.lib.core.util.cleanup.ResourceCleaner.release();
        Game.dismissDialogs();

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Utils.log("LOW MEMORY!!!!");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every case opens a dialog except the help reset and logout. Logout first asks for
        // confirmation and calls Game.logout only on confirm.
        switch (item.getItemId()) {

            case R.id.menu_settings:
                final SettingsDialog sd = new SettingsDialog(MainActivity.this);

                sd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
                sd.show();

                break;
            case R.id.menu_delaccount:
                DeleteAccountDialog dlg = new DeleteAccountDialog(MainActivity.this);
                dlg.show();
                break;
            case R.id.menu_namechange:
                NameChangeDialog ndlg = new NameChangeDialog(MainActivity.this);
                ndlg.show();
                break;

            case R.id.menu_about:
                AboutDialog about = new AboutDialog(MainActivity.this,
                        Game.context.getString(R.string.version) + " " + Game.getGameData().getVersionName() + "-" + Game.getGameData().getBuildNumber() + Game.context.getString(R.string.about));
                about.show();
                break;

            case R.id.menu_showStarthilfe:
                // Sets "firststart_0" to "firststart_14" back to true, so the hint dialogs of
                // those tabs appear again on their next visit.
                for (int i = 0; i < 15; i++) {
                    Game.putPrefBoolean("firststart_" + i, true);
                }
                break;


            case R.id.menu_urlaub:
                VacationDialog vd = new VacationDialog(this);
                vd.show();
                break;

            case R.id.menu_logout:
                ConfirmDialog dlg2 = new ConfirmDialog(Game.currentActivity, null,
                        Game.context.getString(R.string.dia_logout_title),
                        Game.context.getString(R.string.dia_logout_message),
                        Game.context.getString(R.string.ja),
                        Game.context.getString(R.string.nein));
                dlg2.setListener(new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        Game.logout();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                dlg2.show();
                break;
            case R.id.menu_sendlog:
                SendLogDialog sendLogD = new SendLogDialog(this);
                sendLogD.show();
                break;
            default:
                break;
        }
        // The superclass result is returned whether or not a case matched.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Undoes what onStart and onResume started: receivers, location updates, the game loop and
        // the egg animation. It then stores the session state before the superclass call.
        Utils.log("------------------- MAINACTIVITY PAUSE -------------------");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Unregistering here pairs with registerBroadcastReceivers in onResume, so no broadcast
        // reaches a paused activity.
        unregisterReceivers();

        // Stop location updates
        Game.getLocationHelper().stopUpdates();

        // Release resources
        Game.getLocationHelper().release();

        // Stop gameloop
        Game.stopGameLoop();


        // The controller is dropped, so after resuming the next mainUiElements broadcast with
        // "calev" equal to 2 creates a new egg view.
        if (eggPaintView != null) {
            eggPaintView.stop();
            eggPaintView = null;
        }

        // Store session
        Utils.flushState(Game.context);
        Game.setInBackground(false);

        System.gc();

        super.onPause();

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs after onResume has finished, so the fragment transactions in showFragment and
        // showScannerFragment commit while the activity and its fragments are already resumed.
        openInitialTab();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Utils.log("------------------- MAINACTIVITY RESTART -------------------");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {

        // Logs the user statistics, leaves fullscreen, redraws the title bar with the data
        // assigned in onStart, and refreshes the player before the location, receiver and
        // game-loop services start.
        Utils.log("------------------- MAINACTIVITY RESUME -------------------");
        Utils.logUserStats(Game.getGameData().getPlayerData().getAccountId(),
                Game.getGameData().getPlayerData().getUsername(),
                Game.getGameData().getPlayerData().getTotalPlayTime(),
                Game.getGameData().getPlayerData().getLevel(),
                Game.getLanguage());

        exitImmersiveMode();

        updateMainUi();
        userData.refresh();


        Game.getLocationHelper().startUpdates();
        Game.getLocationHelper().requestLocation();

        // The FaLoader's average quality is stored as a float preference on every resume.
        Game.putPrefFloat("fa_avg_quality", (float) Game.getGameData().getFaLoader().getAverageQuality());

        GameSession.refresh();
        registerBroadcastReceivers();

        Game.startGameLoop();

        Utils.log("MainActivity resume: loading quests");
        questData.reload();
        // Marks the market loader as disabled on every resume, when the loader exists.
        if (marketData != null) {
            marketData.setEnabled(false);
        }


        // Set state
        Game.setInBackground(true);

        // Restore session
        Utils.resumeSession(Game.context);

        super.onResume();

        // Connect billing client
        BillingManager.getInstance().attach(this);
        BillingManager.getInstance().connect();


        // While the news first-start flag is true, the navigation strip scrolls from 0 to 500
        // pixels and back over 5000 ms, and the welcome hint opens when the animation ends.
        if (Game.getPrefBoolean("firststart_" + 0, true)) {
            ObjectAnimator objAnimator = ObjectAnimator.ofInt(navigationScroll, "scrollX", new int[]{0, 500, 0}).setDuration(5000L);

            objAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    new HintDialog(Game.currentActivity, "welcome", 0).show();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            objAnimator.start();
        }

        // The tracker service runs only between onStop, which starts it, and the next onResume or
        // onDestroy, which stop it.
        Game.stopTrackerService();

    }


    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {

        // Two paths: when Game.isInGame() is false the activity rebuilds state from the local
        // database and the stored session; otherwise it fetches item data and clears the in-game
        // flag, so later starts take the restore path. Both paths then assign the loader fields
        // and register their listeners.
        super.onStart();

        Utils.log("------------------- MAINACTIVITYSTART -------------------");

        Game.setCurrentActivity(this);

        // Init library components
        AppInit.init();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }


        if (!Game.isInGame()) {

            Utils.log("FROM BACKSTACK");

            // Init localdb
            Game.initDbHelper(this);

            // Restore session
            Utils.restoreSession(Game.context);

            // Without restored game data the app restarts and this activity finishes before any
            // loader field is assigned, which is why onStop checks itemData for null.
            if (Game.getGameData() == null) {
                Game.restartApp();
                finish();
                return;
            }

            // Restore loaders and conditions
            loadGlobalVars();

            // On the restore path only these four loaders are started here; the others are read
            // from the game data as they are.
            Game.getGameData().getFaLoader().reload(false, "");
            Game.getGameData().getFabLoader().reload();

            Game.getGameData().getChatLoader().load(null);
            Game.getGameData().getStatsLoader().load(null);
        } else {

            fetchItemsData();
            // Clearing the flag sends every later onStart, such as a return from the background,
            // through the restore path above.
            Game.setInGame(false);
        }


        // These assignments must come before registerDataListeners, which adds listeners through
        // each of these fields.
        userData = Game.getGameData().getPlayerData();
        itemData = Game.getGameData().getItemLoader();
        storageData = Game.getGameData().getPlayerWallet();
        factoryData = Game.getGameData().getFabLoader();
        protocolData = Game.getGameData().getLogLoader();
        hofData = Game.getGameData().getHofLoader();
        contactsData = Game.getGameData().getContractLoader();
        chatData = Game.getGameData().getChatLoader();
        marketData = Game.getGameData().getSmLoader();
        loanData = Game.getGameData().getLoanLoader();
        hqData = Game.getGameData().getSgLoader();
        faData = Game.getGameData().getFaLoader();
        questData = Game.getGameData().getQuestLoader();
        statsData = Game.getGameData().getStatsLoader();

        // Register all data models to receive updates
        registerDataListeners();

        // Refresh protocol
        if (Game.getDbHelper().needsRefresh()) {
            protocolData.reload();
            protocolData.updateView();
        }


        fragmentManager = getSupportFragmentManager();

        // A device counts as a tablet by the resource flag or by Utils.isTablet, and then may
        // rotate freely with the user's setting. On phones the requested orientation is left
        // unchanged here.
        if (getResources().getBoolean(R.bool.is_tablet) || Utils.isTablet(this)) {
            tabletMode = true;

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        } else {
            tabletMode = false;
        }

        // Every orientation other than portrait counts as landscape.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            landscapeMode = true;
        } else {
            landscapeMode = false;
        }

        if (Game.getGameData().getCountries() == null || Game.getGameData().getCountries().size() == 0) {
            loadCountryList();
        }

        // The last interaction time starts at onStart and is updated on every touch or key through
        // onUserInteraction.
        Game.setLastInteractionTime(System.currentTimeMillis());
    }

    @Override
    public void onUserInteraction() {
        Game.setLastInteractionTime(System.currentTimeMillis());
    }

    @Override
    public void onStop() {
        super.onStop();
        Utils.log("------------------- MAINACTIVITY STOP -------------------");
        // The data listeners that onStart registered go; the next onStart registers them again.
        if (itemData != null) {
            // Thirteen loaders are cleared. userData is not in the list, since
            // registerDataListeners adds no listener to it. When onStart aborted before assigning
            // the fields, itemData is null and the loop is skipped.
            for (BaseLoader<?> loader : Arrays.asList(itemData, storageData, faData, chatData, factoryData, hofData, questData, statsData, contactsData, protocolData, marketData, loanData, hqData)) {
                loader.clearListeners();
            }
        }
        // The tracker service runs while the activity is stopped; onResume and onDestroy stop it.
        Game.startTrackerService(this);
    }


    /***
     * Shows Scanner Fragment
     */
    public void showScannerFragment(boolean scannerTabIsVisible) {


        // true only makes sure the scanner fragment exists, as openInitialTab needs it, and leaves
        // the stored section, the highlight and the fragment container alone outside tablet
        // landscape. false means the scanner is the selected tab: it is stored as section 1,
        // highlighted, and the other container is hidden.
        Utils.log("SHOW SCANNER FRAGMENT - " + String.valueOf(scannerTabIsVisible));

        if (!scannerTabIsVisible) {
            Game.getGameData().setCurrentSection(1);
            highlightNavItem(1);
        }

        Bundle args = new Bundle();
        args.putInt("section_number", 1);
        args.putString("FRAG_TAG", "SCANNER");


        // The fragment is looked up by tag first and added only when none exists, and it is added
        // rather than replaced, so the map survives tab switches.
        scannerFragment = (ScannerFragment) fragmentManager.findFragmentByTag("SCANNER");


        // Inflate main scanner fragment
        if (scannerFragment == null) {
            scannerFragment = new ScannerFragment();
            scannerFragment.setArguments(args);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(mapContainer.getId(), scannerFragment, "SCANNER");
            transaction.addToBackStack(null);
            transaction.commit();
            // The pending add runs at once, so the fragment is attached before the visibility
            // changes below.
            fragmentManager.executePendingTransactions();
        }


        mapContainer.setVisibility(View.VISIBLE);

        // On a landscape tablet both containers stay visible side by side. Otherwise selecting the
        // scanner makes the other container INVISIBLE, keeping its space, while showFragment hides
        // the map with GONE.
        if (landscapeMode && tabletMode) {
            // Wenn Tablet und Landscape Modus aktiv, zeig beide Container an
            fragmentContainer.setVisibility(View.VISIBLE);
            mapContainer.setVisibility(View.VISIBLE);
        } else {
            if (!scannerTabIsVisible) {
                // verberge den fragmentcontainer wenn nicht im landscapemode
                fragmentContainer.setVisibility(View.INVISIBLE);
                mapContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onShopRequested() {
        openShopFrontPage();
    }

    @Override
    public void openShopPremium() {
        // sh-event 1 selects the premium page of the shop fragment.
        Intent intent = new Intent("ch.pala.resources.fragmentShop");
        intent.putExtra("sh-event", 1);
        LocalBroadcastManager.getInstance(Game.context).sendBroadcast(intent);
    }

    /***
     * Shows a main fragment in the fragment container.
     * The fragment is recreated if none is found for the tag or pReload is true.
     */
    public void showFragment(String fragmentTag, int sectionNumber, boolean pReload) {


        // The section is stored before anything else, so openInitialTab reopens this tab after the
        // next resume. switchTab and openInitialTab never pass section 1 here; they call
        // showScannerFragment instead.
        Game.getGameData().setCurrentSection(sectionNumber);

        // Section number and tag as fragment arguments
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        args.putString("FRAG_TAG", fragmentTag);

        // An existing fragment with this tag is reused unless pReload asks for a new one, and only
        // a new fragment gets the arguments bundle.
        currentFragment = fragmentManager.findFragmentByTag(fragmentTag);

        FragmentTransaction transaction;

        if (currentFragment == null || pReload) {

            // No fragment found or reload requested -> create new one
            switch (sectionNumber) {
                case 0:
                    // News
                    currentFragment = new NewsFragment();
                    break;

                case 1:

                    showScannerFragment(false);
                    break;

                case 2:
                    // Lager
                    currentFragment = new LagerFragment();
                    break;

                case 3:
                    // Spielermarkt
                    currentFragment = new SmFragment();
                    break;

                case 4:
                    currentFragment = new FabrikenFragment();
                    break;

                case 5:
                    currentFragment = new SpezGebFragment();
                    break;

                case 6:
                    currentFragment = new FaFragment();
                    break;

                case 7:
                    currentFragment = new HqFragment();
                    break;

                case 8:
                    currentFragment = new QuestFragment();
                    break;

                case 9:
                    currentFragment = new LoanFragment();
                    break;

                case 10:
                    currentFragment = new ProtoFragment();
                    break;

                case 11:
                    currentFragment = new ChatFragment();
                    break;

                case 12:
                    currentFragment = new KontakteFragment();
                    break;

                case 13:
                    currentFragment = new StatsFragment();
                    break;

                case 14:
                    currentFragment = new HofFragment();
                    break;

                case 15:
                    currentFragment = new ShopFragment();
                    break;

                default:
                    // Scanner
                    currentFragment = new ScannerFragment();

                    break;
            }

            currentFragment.setArguments(args);

        }


        transaction = fragmentManager.beginTransaction();

        // replace swaps out whatever fragment the container held, and each switch adds a
        // back-stack entry.
        transaction.replace(fragmentContainer.getId(), currentFragment, fragmentTag);

        transaction.addToBackStack(null);

        transaction.commit();

        // Running the transaction at once means the fragment is in place before the highlight and
        // visibility changes below.
        fragmentManager.executePendingTransactions();

        // Highlight navigation section
        highlightNavItem(sectionNumber);

        // For every tab except the scanner: a landscape tablet shows both containers, while other
        // devices show the tab and remove the map. For example, storage (2) on a portrait phone
        // leaves the map container GONE.
        if (sectionNumber != 1) {
            if (landscapeMode && tabletMode) {
                // Wenn Tablet und Landscape Modus aktiv, zeig beide Container an
                fragmentContainer.setVisibility(View.VISIBLE);
                mapContainer.setVisibility(View.VISIBLE);
            } else {
                // verberge den mapcontainer wenn nicht im landscapemode
                fragmentContainer.setVisibility(View.VISIBLE);
                mapContainer.setVisibility(View.GONE);
            }
        }


    }
}
