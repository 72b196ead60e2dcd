/*
 * Drives start-up each time the activity resumes. It fetches a server config list, stores it, and
 * checks the version and maintenance flags. It then loads the player and, if the account is
 * usable, the items, the wallet and seven further loaders, where each loader's listener starts the
 * next stage. Every stage calls updateProgress, whose shared counter decides when MainActivity
 * opens. onPause resets that counter, bumps loadRun so a late config reply is ignored, and
 * detaches every loader listener; onResume then restarts the whole sequence from startLoading.
 * Failures lead to automatic retries, an error or maintenance dialog, the new-player screen or an
 * app restart, depending on the stage.
 */
package ch.pala.resources.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import ch.pala.resources.FaLoader;
import ch.pala.resources.FabLoader;
import ch.pala.resources.Game;
import ch.pala.resources.ItemLoader;
import ch.pala.resources.ContractLoader;
import ch.pala.resources.LoanLoader;
import ch.pala.resources.LogLoader;
import ch.pala.resources.PlayerData;
import ch.pala.resources.PlayerWallet;
import ch.pala.resources.R;
import ch.pala.resources.SettingsLoader;
import ch.pala.resources.SgLoader;
import ch.pala.resources.SmLoader;
import ch.pala.resources.callbacks.RequestCallback;
import ch.pala.resources.c0.LoaderListener;
import ch.pala.resources.callbacks.ConfirmListener;
import ch.pala.resources.utilities.HttpRequest;
import ch.pala.resources.utilities.Utils;
import ch.pala.resources.dialogs.ConfirmDialog;
import ch.pala.resources.dialogs.InfoDialog2;

import com.android.volley.VolleyError;

import external.lib.core.util.cleanup.ResourceCleaner;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start screen that loads server config, then player data, then items, then the wallet, then the
 * remaining loaders. It shows a 23-step progress bar and opens MainActivity when the count
 * completes.
 */
public class StartScreen extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Shown only for an account that is not activated; one click sends the confirmation mail and
     * disables the button.
     */
    Button sendConfirmButton;
    TextView loadingText;
    ProgressBar progressBar;
    TextView versionText;
    /**
     * Shown only while the player is in Urlaub mode; its click asks whether to end that mode.
     */
    Button stopUrlaubButton;
    //Loader
    PlayerData playerData;
    /**
     * These loader references stay null until loadPlayerData fills them from the game data, which
     * is why onPause checks each one before detaching its listener.
     */
    ItemLoader itemLoader;
    PlayerWallet warehouseLoader;
    FabLoader fabLoader;
    LogLoader logLoader;
    FaLoader faLoader;
    SmLoader smLoader;
    SettingsLoader settingsLoader;
    ContractLoader contractLoader;
    LoanLoader loanLoader;
    SgLoader sgLoader;
    private ImageView splashImage;
    /**
     * Counted steps of the current load; startLoading and onPause set it back to 0.
     */
    private int progressStep = 0;
    // Counts pauses; a config reply from before the last pause is dropped.
    private int loadRun = 0;
    /**
     * Automatic config retries left. Each failed config request uses one, and at 0 the maintenance
     * dialog appears, whose two buttons set it back to 10.
     */
    private int retryCount = 10;
    /**
     * Set in onCreate and used only to log the elapsed nanoseconds at each step.
     */
    long startTime = 0;

    /**
     * Replaces the base context with the one Game.createLocalizedContext builds from it, so
     * resources this activity resolves come from that context.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Game.createLocalizedContext(newBase));
    }

    /**
     * Finishes the start screen explicitly after the default back handling has run.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Set current activity
        Game.setCurrentActivity(this);
        //Startup time
        startTime = System.nanoTime();
        //Do not start, if this activity is not root.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            // A launcher start into a task that already holds other activities ends this new
            // instance before any view is set up or any load begins.
            finish();
            return;
        }
        // transparente Statusbar, schwarze Navigationsleiste
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.BLACK);
        }
        // getActionBar() is used without a null check, so the theme must provide an action bar.
        getActionBar().hide();
        setContentView(R.layout.activity_splashscreen);
        loadingText = findViewById(R.id.splash_loadingtext);
        progressBar = findViewById(R.id.splash_progress);
        TextView signalView = findViewById(R.id.splash_signal);
        versionText = findViewById(R.id.splash_version);
        sendConfirmButton = findViewById(R.id.splash_sendconfirmationmail);
        stopUrlaubButton = findViewById(R.id.splash_stopurlaub);
        splashImage = findViewById(R.id.splashimg);
        //Initial: Buttons und Fortschritt ausblenden
        stopUrlaubButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        sendConfirmButton.setVisibility(View.GONE);
        // Shows the version name followed by the version code in parentheses; a name 1.2 with code
        // 45 gives 1.2 (45).
        versionText.setText(Utils.getVersionName(this) + " (" + Utils.getVersionCode(this) + ")");
        loadingText.setText(Game.context.getString(R.string.ladestatus_ladeeinstellungen));
    }

    /**
     * Starts or restarts the whole load. It runs from onResume, from the retry path of the config
     * request, from the error and maintenance dialogs, and after Urlaub mode ends. It marks the
     * main screen as pending and resets the step counter, so each run counts its 23 steps from
     * zero.
     */
    private void startLoading() {
        Game.initGameState(false);
        Game.setInGame(true);
        Game.initDbHelper(this);
        Game.mainScreenPending = true;
        Game.setActive(true);
        //Progress reset
        progressStep = 0;
        // This is step 1 of 23; the config request adds step 2 just before it is sent.
        updateProgress("onResume");
        progressBar.setVisibility(View.VISIBLE);
        //Permissions überprüfen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            loadingText.setText(R.string.checkingpermissions);
            // While the location permission is not granted, loading stops here.
            // onRequestPermissionsResult only shows a hint, so the chain goes on only through a
            // later startLoading call, such as the one in onResume.
            if (!Utils.requestPermission(this, Game.context.getString(R.string.permgroup_loc), Manifest.permission.ACCESS_FINE_LOCATION, 1, true)) {
                return;
            }
        }
        loadingText.setText(Game.context.getString(R.string.ladestatus_sucheserver));
        // Captures the run number so the callbacks below can tell whether a pause has happened
        // since the request went out.
        final int run = loadRun;
        HttpRequest r = new HttpRequest(false);
        r.setCallback(new RequestCallback() {
            @Override
            public void onSuccess(String response) {
                // A reply to a load that a pause ended starts nothing.
                if (run != loadRun) return;
                updateProgress("loadcfg.ok");
                JSONArray confJson = Utils.parseJsonArray(response);
                //Daten in Preferences speichern
                for (int i = 0; i < confJson.length(); i++) {
                    JSONObject dataJson;
                    try {
                        dataJson = confJson.getJSONObject(i);
                    } catch (JSONException e) {
                        showInitError("Parsing error.\nPlease contact us: support@app-help.example");
                        progressBar.setVisibility(View.GONE);
                        e.printStackTrace();
                        return;
                    }
                    try {
                        Game.getGameData().getConfig().put(dataJson.getString("key"), dataJson.getString("value"));
                        Game.putPrefString("confvar_" + dataJson.getString("key"), dataJson.getString("value"));
                    } catch (JSONException e) {
                        showInitError("Dataobject error.\nPlease contact us: support@app-help.example");
                        progressBar.setVisibility(View.GONE);
                        e.printStackTrace();
                        return;
                    }
                }
                //TimeOffset setzen
                try {
                    // rt is read as seconds and turned into milliseconds. The offset is local time
                    // minus that value, so a device clock 5000 ms ahead gets an offset of 5000. A
                    // non-numeric rt skips setTimeOffset and leaves the earlier offset in place.
                    Game.setTimeOffset(System.currentTimeMillis() - Long.parseLong(Game.getGameData().getConfigValue("rt")) * 1000);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // An app version below minversion stops loading with the outdated-version text. A
                // maintenance value of true stops it too, unless the stored userEmail pref matches
                // one fixed address. Both exits hide the progress bar and load nothing further.
                if (Game.getGameData().getAppVersion() < Integer.parseInt(Game.getGameData().getConfigValue("minversion"))) {
                    loadingText.setText(Game.context.getString(R.string.ladestatus_alteversion));
                    progressBar.setVisibility(View.GONE);
                    return;
                } else if (Boolean.parseBoolean(Game.getGameData().getConfigValue("maintenance")) && !Game.getPrefString("userEmail", "").equals("developer@studio.example")) {
                    loadingText.setText(Game.context.getString(R.string.ladestatus_wartungsarbeiten));
                    progressBar.setVisibility(View.GONE);
                    return;
                }
                // Only a config that passes both checks reaches the player load, which counts as
                // step 4.
                loadPlayerData();
            }

            @Override
            public void onFailure() {
                // Each failure starts a whole new load, which resets the step count, until
                // retryCount reaches 0. With 10 retries that means up to 11 requests before the
                // maintenance dialog.
                if (run != loadRun) return;
                Utils.log("CONFIG LOADER FAILED!");
                if (retryCount > 0) {
                    retryCount--;
                    startLoading();
                    Utils.log("RETRY");
                } else {
                    showMaintenanceDialog();
                    Utils.log("WAIT");
                }
            }

            // An error reported here triggers neither a retry nor a dialog; only onFailure drives
            // those.
            @Override
            public void onError(VolleyError error) {
            }
        });
        updateProgress("loadcfg");
        r.post("https://api.backend.example/2760/globalVarsGetData.php", new ArrayList<>());
    }

    /**
     * Attaches the listeners that chain the stages: player data starts the items, the items start
     * the wallet, and the wallet starts seven loaders plus settings. It must run after
     * loadPlayerData has filled the loader fields and before playerData.load(), or the first
     * result would find no listener.
     */
    private void startLoaders() {
        //Loaderlisteners setzen
        playerData.setListener(new LoaderListener() {
            @Override
            public void onFailure() {
                // A failed player load unregisters push when a token is stored, then opens the
                // new-player screen and finishes this one.
                if (!Game.getGameData().getPlayerData().getPushToken().equals("")) {
                    Utils.unregisterPush(Game.context);
                }
                Intent intent = new Intent(getApplicationContext(), NewPlayerFB.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                StartScreen.this.startActivity(intent);
                StartScreen.this.finish();
            }

            @Override
            public void onLoaded(boolean areDatasComplete) {
                // All three controls are hidden first, so each branch below shows only its own.
                stopUrlaubButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                sendConfirmButton.setVisibility(View.GONE);
                if (playerData.isBanned()) {
                    //Gesperrter Benutzer
                    loadingText.setText(Game.context.getString(R.string.ladestatus_bannedplayer));
                    // A banned player is logged out and the chain ends here without counting
                    // loadply.ok.
                    Game.getGameData().logout();
                    return;
                } else if (playerData.isInUrlaub()) {
                    //Benutzer im Urlaub
                    loadingText.setText(Game.context.getString(R.string.ladestatus_urlaub, String.valueOf(playerData.getUrlaubEnd())));
                    stopUrlaubButton.setVisibility(View.VISIBLE);
                    stopUrlaubButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ConfirmDialog d = new ConfirmDialog(Game.currentActivity, "infoicon_gross", Game.context.getString(R.string.dia_title_urlaubbeenden), Game.context.getString(R.string.dia_text_urlaubbeenden), Game.context.getString(R.string.but_ja), Game.context.getString(R.string.but_nein));
                            d.setListener(new ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    finishUrlaubMode();
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                            d.show();
                        }
                    });
                    // The player is logged out while the end-Urlaub button stays available;
                    // confirming that dialog ends the mode and restarts loading from step 1.
                    Game.getGameData().logout();
                    return;
                } else if (!playerData.isActivated()) {
                    //Nicht freigeschalteter Account
                    loadingText.setText(Game.context.getString(R.string.ladestatus_accountinactive));
                    // An inactive account still counts loadply.ok as step 5 but loads nothing
                    // more, so this run never reaches 23 and never opens the main screen.
                    sendConfirmButton.setVisibility(View.VISIBLE);
                    sendConfirmButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            playerData.sendConfirmationMail(playerData.getEmail());
                            sendConfirmButton.setEnabled(false);
                        }
                    });
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    loadingText.setText(Game.context.getString(R.string.ladestatus_ladeproduktekata));
                    // loadItems counts step 5 before loadply.ok counts step 6 below.
                    loadItems();
                }
                updateProgress("loadply.ok");
            }
        });
        // Items and wallet are required: their failure restarts the app instead of counting a
        // step.
        itemLoader.setListener(new LoaderListener() {
            @Override
            public void onFailure() {
                Utils.log("LOADING ITEMS: FAILED!");
                Game.restartApp();
            }

            @Override
            public void onLoaded(boolean areDatasComplete) {
                loadingText.setText(Game.context.getString(R.string.ladestatus_weckemitarbeiter));
                updateProgress("loaditm.ok");
                // loaditm.ok was step 7; starting the wallet load adds step 8.
                warehouseLoader.load();
                updateProgress("loadlag");
            }
        });
        warehouseLoader.setListener(new LoaderListener() {
            @Override
            public void onFailure() {
                Utils.log("LOADING LAGER: FAILED!");
                Game.restartApp();
            }

            @Override
            public void onLoaded(boolean areDatasComplete) {
                loadingText.setText(Game.context.getString(R.string.ladestatus_schmiereburgermeister));
                // Steps 9 to 16 are loadlag.ok plus one step per loader started. Each of the seven
                // counted loaders later reports once, on success or failure, and those seven
                // reports bring the total to 23 in whatever order they arrive.
                updateProgress("loadlag.ok");
                faLoader.load(false, "");
                updateProgress("loadfa");
                sgLoader.load();
                updateProgress("loadsg");
                logLoader.load();
                updateProgress("loadlog");
                contractLoader.load();
                updateProgress("loadcon");
                fabLoader.load();
                updateProgress("loadfab");
                smLoader.load(false);
                updateProgress("loadsm");
                loanLoader.load(false);
                updateProgress("loadloan");
                settingsLoader.load(null);
            }
        });
        // From here on, each of the seven loaders counts failure and success alike, so a loader
        // that has nothing to return still lets the count reach 23.
        fabLoader.setListener(new LoaderListener() {
            @Override
            public void onFailure() {
                updateProgress("loadfab.noFab");
            }

            @Override
            public void onLoaded(boolean areDatasComplete) {
                loadingText.setText(Game.context.getString(R.string.ladestatus_leseborsennews));
                updateProgress("loadfab.ok");
            }
        });
        faLoader.setListener(new LoaderListener() {
            @Override
            public void onFailure() {
                loadingText.setText(Game.context.getString(R.string.ladestatus_weckefabrikpersonal));
                updateProgress("loadfab.noFA");
            }

            @Override
            public void onLoaded(boolean areDatasComplete) {
                loadingText.setText(Game.context.getString(R.string.ladestatus_weckefabrikpersonal));
                updateProgress("loadfa.ok");
            }
        });
        smLoader.setListener(new LoaderListener() {
            @Override
            public void onFailure() {
                updateProgress("loadsm.noSm");
            }

            @Override
            public void onLoaded(boolean areDatasComplete) {
                updateProgress("loadsm.ok");
            }
        });
        sgLoader.setListener(new LoaderListener() {
            @Override
            public void onFailure() {
                // Step names only appear in the log, so the label here has no effect on the count.
                updateProgress("loadfab.noSg");
            }

            @Override
            public void onLoaded(boolean areDatasComplete) {
                loadingText.setText(Game.context.getString(R.string.ladestatus_transferkaiman));
                updateProgress("loadsg.ok");
            }
        });
        // Settings results are not counted toward the 23 steps.
        settingsLoader.setListener(new LoaderListener() {
            @Override
            public void onFailure() {
            }

            @Override
            public void onLoaded(boolean areDatasComplete) {
            }
        });
        logLoader.setListener(new LoaderListener() {
            @Override
            public void onFailure() {
                updateProgress("loadlog.nolog");
            }

            @Override
            public void onLoaded(boolean areDatasComplete) {
                updateProgress("loadlog.ok");
            }
        });
        contractLoader.setListener(new LoaderListener() {
            @Override
            public void onFailure() {
                updateProgress("loadcon.noCon");
            }

            @Override
            public void onLoaded(boolean areDatasComplete) {
                updateProgress("loadcon.ok");
            }
        });
        loanLoader.setListener(new LoaderListener() {
            @Override
            public void onFailure() {
                updateProgress("loadloan.noCon");
            }

            @Override
            public void onLoaded(boolean areDatasComplete) {
                updateProgress("loadloan.ok");
            }
        });
    }

    /**
     * Counts loaditm before the request goes out, so it comes ahead of loadply.ok in the step
     * order.
     */
    private void loadItems() {
        updateProgress("loaditm");
        itemLoader.load();
    }

    /**
     * Finishes through Activity.finish; the quit buttons of the error and maintenance dialogs end
     * the screen this way.
     */
    private void closeActivity() {
        super.finish();
    }

    /**
     * Offers retry, which runs startLoading again from step 1, or quit, which closes this screen.
     * The given text is appended after the generic init-error text.
     */
    private void showInitError(String errorText) {
        ConfirmDialog d = new ConfirmDialog(this, null, Game.context.getString(R.string.dia_title_initerror), Game.context.getString(R.string.dia_text_initerror) + "\n" + errorText, Game.context.getString(R.string.but_retry), Game.context.getString(R.string.but_finishapp));
        d.setListener(new ConfirmListener() {
            @Override
            public void onConfirm() {
                startLoading();
            }

            @Override
            public void onCancel() {
                closeActivity();
            }
        });
        d.show();
    }

    /**
     * Shown once the automatic retries are used up. Both buttons restore retryCount to 10, so a
     * retry again gets the full set of automatic attempts.
     */
    private void showMaintenanceDialog() {
        ConfirmDialog d = new ConfirmDialog(this, null, Game.context.getString(R.string.ladestatus_wartungsarbeiten), Game.context.getString(R.string.dia_text_initerror), Game.context.getString(R.string.but_retry), Game.context.getString(R.string.but_finishapp));
        d.setListener(new ConfirmListener() {
            @Override
            public void onConfirm() {
                retryCount = 10;
                startLoading();
            }

            @Override
            public void onCancel() {
                retryCount = 10;
                closeActivity();
            }
        });
        d.show();
    }

    /**
     * Takes the shared loader objects from the game data and attaches the listeners, and only then
     * starts the player load as step 4.
     */
    private void loadPlayerData() {
        playerData = Game.getGameData().getPlayerData();
        itemLoader = Game.getGameData().getItemLoader();
        warehouseLoader = Game.getGameData().getPlayerWallet();
        fabLoader = Game.getGameData().getFabLoader();
        smLoader = Game.getGameData().getSmLoader();
        logLoader = Game.getGameData().getLogLoader();
        settingsLoader = Game.getGameData().getSettingsLoader();
        sgLoader = Game.getGameData().getSgLoader();
        faLoader = Game.getGameData().getFaLoader();
        contractLoader = Game.getGameData().getContractLoader();
        loanLoader = Game.getGameData().getLoanLoader();
        startLoaders();
        loadingText.setText(Game.context.getString(R.string.ladestatus_prufeundladespielerdaten));
        updateProgress("loadply");
        playerData.load();
    }

    /**
     * Finishing right after starting MainActivity keeps back navigation from returning to the
     * start screen.
     */
    private void startMainActivity() {
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        super.finish();
    }

    /**
     * Asks the server to end Urlaub mode. On success the local urlaubmode pref is cleared and the
     * whole load runs again. A failure shows an info dialog and leaves this screen as it was.
     */
    private void finishUrlaubMode() {
        HttpRequest request = new HttpRequest(true);
        request.setCallback(new RequestCallback() {
            @Override
            public void onSuccess(String response) {
                Game.putPrefBoolean("urlaubmode", false);
                startLoading();
            }

            @Override
            public void onFailure() {
                new InfoDialog2(Game.currentActivity, Game.context.getString(R.string.dia_title_finishurlaubfail), Game.context.getString(R.string.dia_text_finishurlaubfail), null).show();
            }

            @Override
            public void onError(VolleyError error) {
            }
        });
        request.post("https://api.backend.example/2760/stopUrlaubMode.php", new ArrayList<>());
    }

    /**
     * Loading is split into 23 counted steps. Each call adds one whatever its name, and success
     * and failure callbacks count alike. The call that brings the count to 23 opens the main
     * screen, so adding or removing an updateProgress call anywhere in the chain moves that point.
     */
    private void updateProgress(String step) {
        progressStep++;
        // Percent of 23 steps, truncated. Step 7 gives 700 / 23 = 30, and step 11 gives 47.
        progressBar.setProgress((int) (progressStep * 100D / 23D));
        Utils.log("PROGRESS STEP " + progressStep + " [" + step + "]: " + (System.nanoTime() - startTime) + "ns");
        // On a full run where each of the seven loaders reports once, the steps add up to 23:
        // sixteen up to the last loader start, plus seven reports. The 23rd opens the main screen
        // and clears mainScreenPending, so any later step takes the finish() branch.
        if (progressStep >= 23) {
            //Ladevorgang abgeschlossen
            if (Game.mainScreenPending) {
                Utils.log("PROGRESS: ready...");
                // While the time check fails, mainScreenPending stays set and the time hint is
                // shown. The next counted step repeats the check.
                if (Game.checkTimeCheat()) {
                    loadingText.setText(Game.context.getString(R.string.ladestat_checktime));
                } else {
                    loadingText.setText(Game.context.getString(R.string.ladestat_oeffneburo));
                    Game.mainScreenPending = false;
                    Utils.log("LOADING FINISHED!");
                    startMainActivity();
                }
            } else {
                // A step that arrives after the main screen has already opened in this run just
                // ends this screen.
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Releases shared resources and dismisses open dialogs before the activity is torn down.
        ResourceCleaner.release();
        Game.dismissDialogs();
        super.onDestroy();
        System.gc();
    }

    /**
     * Pausing abandons the current load. The count goes to 0, loadRun moves on so a pending config
     * reply is ignored, and every loader loses its listener so late results count no steps. The
     * next onResume starts a fresh load.
     */
    @Override
    public void onPause() {
        //Listener entfernen
        progressStep = 0;
        loadRun++;
        if (playerData != null) {
            playerData.setListener(null);
        }
        if (itemLoader != null) {
            itemLoader.setListener(null);
        }
        if (warehouseLoader != null) {
            warehouseLoader.setListener(null);
        }
        if (fabLoader != null) {
            fabLoader.setListener(null);
        }
        if (smLoader != null) {
            smLoader.setListener(null);
        }
        if (logLoader != null) {
            logLoader.setListener(null);
        }
        if (settingsLoader != null) {
            settingsLoader.setListener(null);
        }
        if (sgLoader != null) {
            sgLoader.setListener(null);
        }
        if (faLoader != null) {
            faLoader.setListener(null);
        }
        if (contractLoader != null) {
            contractLoader.setListener(null);
        }
        if (loanLoader != null) {
            loanLoader.setListener(null);
        }
        Utils.log("Startscreen closed");
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a denied first result shows the hint. An empty result shows nothing, and loading is
        // not resumed from here.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Utils.showToast(this, Game.context.getString(R.string.missingpermissionshint));
        }
    }

    /**
     * Clears Game.initialized, puts the splash image back after onStop hid it, and starts a full
     * load on every resume, including the first one after onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();
        Game.initialized = false;
        Utils.log("SPLASH - ON RESUME");
        if (splashImage != null) {
            splashImage.setImageResource(R.drawable.splash);
            splashImage.setVisibility(View.VISIBLE);
        }
        startLoading();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The current activity is set again on each start, since the dialogs opened from the
        // Urlaub button use Game.currentActivity as their host.
        Game.setCurrentActivity(this);
    }

    @Override
    public void onStop() {
        splashImage.setVisibility(View.GONE);
        super.onStop();
    }


}
