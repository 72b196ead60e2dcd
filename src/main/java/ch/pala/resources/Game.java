/*
 * Keeps the app's process-wide state in static fields and runs the game from a repeating
 * main-thread loop. onCreate stores the Application and calls init, which opens the "playerprefs"
 * store, gets the Firebase instances, builds a fresh GameState and sets up a localized Context.
 * After startGameLoop, each tick saves the wallet when enabled and refreshes the UI through local
 * broadcasts. On longer intervals of their own, a tick also checks the hour, pings the server,
 * syncs location and calls GameSession.refresh. The ping reply updates the clock offset,
 * maintenance state and tracking values, which can lead to the time-cheat check, a maintenance
 * logout countdown or a full logout. Language and font size are kept as prefs and applied by
 * rebuilding a shared Configuration that later resource updates reuse.
 */
package ch.pala.resources;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.pala.resources.activities.StartScreen;
import ch.pala.resources.dialogs.InactivityDialog;
import ch.pala.resources.dialogs.InfoDialog2;
import ch.pala.resources.dialogs.TimeCheatDialog;
import ch.pala.resources.callbacks.ConfirmListener;
import ch.pala.resources.callbacks.RequestCallback;
import ch.pala.resources.map.core.model.GeoPoint;
import ch.pala.resources.map.view.platform.graphics.PaintFactory;
import ch.pala.resources.services.ResourcesService;
import ch.pala.resources.utilities.ActivityTracker;
import ch.pala.resources.utilities.AlarmReceiver;
import ch.pala.resources.utilities.DatabaseHelper;
import ch.pala.resources.utilities.GameSession;
import ch.pala.resources.utilities.HttpRequest;
import ch.pala.resources.utilities.NameValuePair;
import ch.pala.resources.utilities.NotificationHelper;
import ch.pala.resources.utilities.ServerConfig;
import ch.pala.resources.utilities.Utils;

import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Android Application whose members are almost all static, so any class reaches them through Game.
 * The pref accessors use prefs and prefsEditor directly, so they only work after onCreate has set
 * application and init has opened the store.
 */
public class Game extends Application {



    public static GeoPoint getPlayerPosition() {
        return playerPosition;
    }

    public static void setPlayerPosition(GeoPoint playerPosition) {
        Game.playerPosition = playerPosition;
    }

    /**
     * Value handed in through setPlayerPosition; the ping and the loop do not read it, since they
     * use the position kept in the GameState player data.
     */
    private static GeoPoint playerPosition;

    private static boolean paused = false;
    private static boolean inBackground = false;
    public static Activity currentActivity;
    public static Application application;
    public static Context context;
    private static ConnectivityManager connectivityManager;
    public static Configuration configuration;
    private static NetworkInfo networkInfo;
    /**
     * Boxed so it can be set to null; getAzimuthDegrees turns a null back into 0 before
     * converting.
     */
    private static Float azimuth = 0.0f;
    private static SharedPreferences prefs;
    private static Handler handler;
    private static Runnable gameLoopRunnable;
    private static GameState gameData;
    private static DatabaseHelper dbHelper;
    /**
     * The one editor from init, shared by every putPref method. Each put is followed by commit,
     * which writes synchronously, so the value is stored before the method returns.
     */
    private static SharedPreferences.Editor prefsEditor;
    private static boolean doubleDevice;
    private static boolean immersiveMode;
    /**
     * Restart budget for restartApp. Starting at 5, the first four calls restart the app and the
     * fifth kills the process.
     */
    private static int restartCount = 5;

    public static int casinoRollsLeft = 500;
    public static int casinoRollPurchasesLeft = 10;
    public static long lastCasinoRollTime = 0;
    public static long lastServerTime = 0;
    public static boolean initialized = false;
    public static boolean mainScreenPending = false;

    private static ActivityTracker locationHelper;

    /**
     * Dialogs tracked by replaceDialog and cleared by dismissDialogs. The list is created lazily
     * in replaceDialog, so dismissDialogs returns early while it is still null.
     */
    private static ArrayList<Dialog> dialogs;
    public static FirebaseAnalytics analytics;
    public static FirebaseAuth auth;
    public static FirebaseCrashlytics crashlytics;

    public static long uiUpdateCount = 0;
    public static long adapterRefreshCount = 0;
    public static long lastInteractionTime = 0;
    public static long lastCheck = 0;
    public static long lastHeartbeat = 0;
    public static long startTime = 0;


    public static long lastUpdateTime = 0;
    public static long lastSyncTime = 0;
    public static long lastRefreshTime = 0;
    public static long lastRequestTime = 0;
    public static long lastResponseTime = 0;
    public static long lastEventTime = 0;
    public static long lastNotifyTime = 0;
    public static long lastActionTime = 0;


    private static boolean trackerActive = false;
    private static boolean soundEnabled = false;


    private static float[] accelerometer = {0, 0, 0};
    private static float[] magnetometer = {0, 0, 0};



    /**
     * Optional task whose sync and showEvent are called from the loop and from the ping reply;
     * both places check it for null first.
     */
    private static SyncTask syncTask = null;
    /**
     * Times of the last run of each gameTick step. A value of 0 means the step has never run, so
     * it fires on the first tick.
     */
    private static long lastPingPoll = 0;
    private static long lastStatsPoll = 0;
    private static long lastSyncCheck = 0;
    private static long lastHourCheck = 0;
    private static boolean inGame = false;


    private static boolean autoSave = true;
    private static boolean pingEnabled = true;
    private static boolean active = true;
    /**
     * Set while the inactivity dialog is open, so the 2-second ticks do not stack new dialogs on
     * top of it.
     */
    private static boolean inactivityDialogShown = false;


    /**
     * Runs only while a logout time is set, which checkMaintenance does on entering maintenance.
     * It gives a 120 s grace period before closing the game.
     */
    private static void checkLogoutTimer(){
        if(gameData.getLogoutTime()!= 0){
            long logoutDiff = System.currentTimeMillis() - gameData.getLogoutTime();
            // The remaining time is worked out before the test but shown only while the grace
            // period lasts. Example: logoutDiff of 45,000 ms gives (120,000 − 45,000) / 1000 = 75,
            // so the toast shows 75.
            int logoutSecs = Math.round((120*1000 - logoutDiff)/1000);
            if(logoutDiff > 120*1000){
                closeGame();
            }else Utils.showToast(Game.currentActivity, context.getString(R.string.logout_hint,String.valueOf(logoutSecs)));
        }
    }

    public static void setInBackground(boolean inBackground) {
        Game.inBackground = inBackground;
    }

    /**
     * Ends this process by its own pid. The one instance is reused by every killAppDelayed call.
     */
    private static Runnable killAppTask =  new Runnable() {
        @Override
        public void run() {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    };
    /**
     * Stays false until gameTick sees a last location with accuracy. After that the one-time sync
     * in the ping step stops and the periodic sync step takes over.
     */
    private static boolean gpsFixed = false;

    public static int getMovementType() {
        return movementType;
    }

    public static void setInGame(boolean inGame) {
        Game.inGame = inGame;
    }

    /**
     * Returns an empty string when no activity is current. An operator name of exactly "Android"
     * is replaced by GameSession.androidCarrier.
     */
    public static String getCarrierName(){
        if(Game.currentActivity == null) return "";
        String carrierName = ((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        if("Android".equals(carrierName)) return GameSession.androidCarrier;
        else return carrierName;
    }

    public static void setDoubleDevice(boolean doubleDevice) {
        Game.doubleDevice = doubleDevice;
    }

    public static boolean getPrefBoolean(String propID, boolean defaultValue){
        return prefs.getBoolean(propID,defaultValue);
    }

    /**
     * Example: "id_ID" splits to "id" and is mapped to "in"; a code not listed in
     * Colors.supportedLanguages becomes "en". The result is stored, the configuration is rebuilt
     * from the application, and it is pushed into the localized context's resources, so later
     * string lookups through context use the new language.
     */
    public static void setLanguage(String code){
        String[] parts = code.split("_");
        String languageCode = parts[0];
        if(languageCode.equals("id")) languageCode = "in";
        if(languageCode.equals("zh-rTW")) languageCode = "zh";
        if(languageCode.equals("jp")) languageCode = "ja";
        if(!Arrays.asList(Colors.supportedLanguages).contains(languageCode))languageCode = "en";
        if(languageCode.equalsIgnoreCase("")) return;
        putPrefString("opt_customlang", languageCode);
        applyCustomConfig(application);
        context.getResources().updateConfiguration(configuration,context.getResources().getDisplayMetrics());
    }

    public static float getPrefFloat(String propID, float defaultValue){
        return prefs.getFloat(propID,defaultValue);
    }

    public static void setAccelerometer(float[] accelerometer) {
        Game.accelerometer = accelerometer;
    }

    public static int getPrefInt(String propID, int defaultValue){
        return prefs.getInt(propID,defaultValue);
    }

    public static void setLastLocation(Location lastLocation) {
        Game.lastLocation = lastLocation;
    }

    public static long getPrefLong(String propID,long defaultValue){
        return prefs.getLong(propID,defaultValue);
    }

    public static void setAzimuth(Float azimuth) {
        Game.azimuth = azimuth;
    }

    public static String getPrefString(String propID, String defaultValue){
        return prefs.getString(propID,defaultValue);
    }

    public static void setMagnetometer(float[] magnetometer) {
        Game.magnetometer = magnetometer;
    }

    public static long getTimeOffset() {
        return timeOffset;
    }

    public static void setLastInteractionTime(long lastInteractionTime) {
        Game.lastInteractionTime = lastInteractionTime;
    }


    /**
     * The order matters: the pref store must exist before createLocalizedContext, and Game.context
     * stays null until that call.
     */
    public static void init(){
        Utils.logDebug("*** RESOURCES GAME ***");
        Game.setInGame(false);
        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(Game.application);
        crashlytics =  FirebaseCrashlytics.getInstance();
        auth = FirebaseAuth.getInstance();

        // Opened before createLocalizedContext below, because applyCustomConfig reads the language
        // and font-size prefs from this store.
        prefs = Game.application.getSharedPreferences("playerprefs", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        setLoggingOut(false);
        PaintFactory.init(Game.application);
        initialized = false;
        // Passing true also makes initGameState call Utils.initCache before the new GameState is
        // filled from ServerConfig.
        initGameState(true);

        // Sets Game.context, which onCreate left null, so nothing that uses Game.context may run
        // earlier in startup.
        createLocalizedContext(Game.application.getBaseContext());


        NotificationHelper.createChannels();
    }

    public static void setLoggingOut(Boolean loggingOut) {
        Game.loggingOut = loggingOut;
    }
    private static int movementType = 3;

    /**
     * Creates the helper only once. resetDbHelper sets it to null first to force a new one.
     */
    public static void initDbHelper(Context context){
        if(dbHelper == null) dbHelper = new DatabaseHelper(context);
    }

    public static void setMovementType(int movementType) {
        Game.movementType = movementType;
    }

    public static boolean isImmersiveMode() {
        return immersiveMode;
    }

    public static void setTimeOffset(long timeOffset) {
        Game.timeOffset = timeOffset;
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * Handler() with no arguments binds to the calling thread's Looper, so this must be called on
     * a thread that has one. The runnable posts itself again 2261 ms after each tick ends. Setting
     * lastPingPoll and lastStatsPoll to 0 makes the ping and stats steps run on the first tick.
     */
    public static void startGameLoop() {
        handler = new Handler();
        gameLoopRunnable = new Runnable() {
            @Override
            public void run() {
                Game.gameTick();
                // Reached after every tick, because gameTick catches its own exceptions; the loop
                // only stops through removeCallbacks in stopGameLoop.
                handler.postDelayed(gameLoopRunnable, 2261);
            }
        };
        Game.lastPingPoll = 0;
        Game.lastStatsPoll = 0;
        Game.getGameData().getPlayerData().setGameRunning(true);
        try{
            Utils.logDebug("GAMELOOP: STARTED");
            handler.post(gameLoopRunnable);
        } catch(Exception e){
            Log.e("RES_GAM",e.toString());
        }
    }

    public static Boolean getPaused() {
        return paused;
    }

    public static void startTrackerService(Activity context) {
        // The service starts only when the user enabled the tracker pref, the device is not
        // flagged as a double device, and the settings loader reports ready.
        if(Game.getPrefBoolean("opt_trackerservice", false) && !Game.isDoubleDevice() && Game.getGameData() != null && Game.getGameData().getSettingsLoader() != null && Game.getGameData().getSettingsLoader().isReady()) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Android 10 and later, activity recognition and background location are
                // requested with request codes 11 and 12. If Utils.requestPermission returns
                // false, this call ends without starting the service.
                if(!Utils.requestPermission(context,Game.context.getString(R.string.permgroup_activity), Manifest.permission.ACTIVITY_RECOGNITION,11,true)) { return; }
                if(!Utils.requestPermission(context,Game.context.getString(R.string.permgroup_bgloc),Manifest.permission.ACCESS_BACKGROUND_LOCATION,12,true)) { return; }
            }
            Intent i = new Intent(Game.context, ResourcesService.class);
            ContextCompat.startForegroundService(Game.context, i);
        }
    }

    public static boolean isTrackerActive() {
        return trackerActive;
    }

    /**
     * Removes only the pending post of the current runnable. getGameData must be non-null here,
     * because the player data is marked as not running.
     */
    public static void stopGameLoop() {

        Game.lastPingPoll = 0;
        Game.lastStatsPoll = 0;
        getGameData().getPlayerData().setGameRunning(false);
        if (handler != null && gameLoopRunnable != null) handler.removeCallbacks(gameLoopRunnable);
    }

    public static boolean isSoundEnabled() {
        return soundEnabled;
    }

    /**
     * Stops the service only when the device is flagged as a double device; otherwise the call
     * does nothing.
     */
    public static void stopTrackerService(){
        if(Game.isDoubleDevice()) {
            Intent i = new Intent(Game.context, ResourcesService.class);
            Game.context.stopService(i);
        }
    }
    public static boolean isLoggingOut() {
        return loggingOut;
    }

    public static boolean isInBackground() {
        return Game.inBackground;
    }

    /**
     * Returns false when no connectivity manager was set by initGameState or when there is no
     * active network.
     */
    public static boolean isNetworkConnected() {
        if(connectivityManager != null){
            networkInfo = connectivityManager.getActiveNetworkInfo();
            if(networkInfo !=null) return networkInfo.isConnected();
        }
        return false;
    }


    public static boolean isInGame() {
        return inGame;
    }

    /**
     * The threshold is in seconds, read from the "timeCheatThreshold" config entry with a default
     * of 300, and compared with the offset in ms divided by 1000 using integer division. Example:
     * an offset of −400,500 ms gives 400, which is above 300, so the result is true. The dialog is
     * shown only when isInBackground is true, but true is returned either way. With no game data
     * or config, the result is false.
     */
    public static boolean checkTimeCheat(){
        if(getGameData() != null && getGameData().getConfig() != null){
            if(Math.abs(Game.getTimeOffset()/1000) > (getGameData().getConfig().get("timeCheatThreshold")!=null ? Long.parseLong(getGameData().getConfig().get("timeCheatThreshold")) : 300  )){
                if(isInBackground()){
                    new TimeCheatDialog(currentActivity, Game.context.getString(R.string.zeitreise), Game.context.getString(R.string.hint_uhrpruefen), Game.context.getString(R.string.but_zeitpruefen), Game.context.getString(R.string.but_spielbeenden)).show();
                }
                return true;
            }
            return false;
        }else return false;
    }

    public static boolean isDoubleDevice() {
        return doubleDevice;
    }

    /**
     * Returns true only if the last interaction was within 5 minutes (300,000 ms). Between 5 and
     * 30 minutes it returns false and shows nothing. Past 30 minutes it also shows the dialog
     * once. Example: 12 minutes idle gives false with no dialog; 31 minutes gives false and a
     * dialog. An interaction time still at 0 counts as idle.
     */
    public static boolean checkInactivity(){
        if(System.currentTimeMillis() - Game.getLastInteractionTime() > 60*1000*5){
            if(System.currentTimeMillis() - Game.getLastInteractionTime() > 60*1000*30){
                // The flag is cleared when the dialog is answered or runs out, so a later
                // inactivity can show it again.
                if(!inactivityDialogShown){
                    inactivityDialogShown = true;
                    InactivityDialog inactivityDialog = new InactivityDialog(Game.currentActivity, null, Game.context.getString(R.string.istdajemand), Game.context.getString(R.string.inactivityalert),"OK",60);
                    inactivityDialog.setListener(new ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            // Refreshing the interaction time makes the next check return true
                            // again. Cancel only clears the flag, so the dialog comes back on the
                            // next check past 30 minutes.
                            Game.setLastInteractionTime(System.currentTimeMillis());
                            inactivityDialogShown = false;
                        }
                        @Override
                        public void onCancel() {
                            inactivityDialogShown = false;
                        }
                    });
                    inactivityDialog.show();
                    Utils.logDebug("DIALOG SHOW");
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Posts to the main looper, so it can be called from any thread. A delay of 0 kills the
     * process on the next turn of the main loop.
     */
    public static void killAppDelayed(int millis){
        Handler killHandler = new Handler(Looper.getMainLooper());
        killHandler.postDelayed(killAppTask, millis);
    }

    public static void logout(){
        // The loop stops first, so no tick runs against the state that is torn down below.
        Game.stopGameLoop();
        setLoggingOut(true);
        try{
            FirebaseAuth.getInstance().signOut();
        }catch(Exception e){
            e.printStackTrace();
        }
        closeGame();
        Intent intent = new Intent(Game.currentActivity, StartScreen.class);
        // NEW_TASK is needed because the activity is started from the application context;
        // CLEAR_TASK removes the activities already in that task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(intent);
        // Deletes the database file and builds a new helper with the current activity as its
        // context.
        resetDbHelper();
        removePref("hsaH");
        // The new GameState replaces the one closed by closeGame, and setGameData starts its daily
        // tasks if it has any.
        setGameData(new GameState());
        getGameData().reset();
        Utils.clearCache(Game.application);
        resetServices();
        // Passing null to putString removes the key, following the SharedPreferences contract.
        putPrefString("itemsortorder",null);

    }

    /**
     * The returned context's resources use the custom language and font scale, and it is also
     * stored as Game.context. Below API 17 the application itself is used, so there the
     * configuration only takes effect through the explicit updateConfiguration calls.
     */
    public static Context createLocalizedContext(Context context){
        applyCustomConfig(context);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) Game.context = context.createConfigurationContext(configuration);
        else Game.context = Game.application;
        return Game.context;
    }


    public static void putPrefBoolean(String propID, boolean value) {
        prefsEditor.putBoolean(propID, value);
        prefsEditor.commit();
    }

    public static void putPrefFloat(String propID, float value) {
        prefsEditor.putFloat(propID, value);
        prefsEditor.commit();
    }

    public static void putPrefInt(String propID, int value) {
        prefsEditor.putInt(propID, value);
        prefsEditor.commit();
    }

    public static void putPrefLong(String propID, long value) {
        prefsEditor.putLong(propID, value);
        prefsEditor.commit();
    }


    private static Location lastLocation = null;

    /**
     * Copies the given context's current configuration into the shared configuration field on each
     * call. The language pref defaults to the system language, so with no stored pref the locale
     * is left as it is. Example: system "de" with stored "en" sets both Locale.getDefault and the
     * configuration's locale to "en". setDefault changes the default locale for the whole process.
     */
    public static void applyCustomConfig(Context context){
        configuration = new Configuration(context.getResources().getConfiguration());
        Utils.logDebug("APPLY CUSTOM CONFIG");
        String langCode;
        // get language code
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            langCode = configuration.getLocales().get(0).getLanguage();
        } else {
            langCode = configuration.locale.getLanguage();
        }
        String customLangCode = Game.getPrefString("opt_customlang", langCode);
        int savedFontSize = Game.getPrefInt("pref_fontsize",-1);

        if(!customLangCode.equals(langCode)){
            Locale customLocale = new Locale(customLangCode);
            Locale.setDefault(customLocale);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocales(new LocaleList(customLocale));
            } else {
                configuration.locale = customLocale;
            }
            Utils.logDebug("CUSTOM LANG:"+customLangCode);
        }
        // An unset pref (−1) maps to 0.85, so even without a saved choice the system font scale is
        // replaced whenever it is not 0.85.
        if(fontScaleFor(savedFontSize) != configuration.fontScale ){
            configuration.fontScale = fontScaleFor(savedFontSize);
            Utils.logDebug("CUSTOM FONT SIZE:"+String.valueOf(fontScaleFor(savedFontSize)));

        }

    }
    /**
     * Maps the size indices 0 to 4 to the scales 0.7, 0.85, 1, 1.15 and 1.3. Any other index,
     * including the unset −1, gives 0.85.
     */
    private static float fontScaleFor(int fontSize){
        float scale = 0.85f;   //default
        switch (fontSize){
            case 0:
                scale = 0.7f;
                break;
            case 1:
                scale = 0.85f;
                break;
            case 2:
                scale = 1f;
                break;
            case 3:
                scale = 1.15f;
                break;
            case 4:
                scale = 1.3f;
                break;
        }
        return scale;
    }

    public static void putPrefString(String propID, String value) {
        prefsEditor.putString(propID, value);
        prefsEditor.commit();
    }


    /**
     * Shown dialogs are cancelled only when backToOrigin is true. Either way the list is emptied
     * and then holds just the new dialog, so with false the earlier dialogs stay open but are no
     * longer tracked.
     */
    public static void replaceDialog(final Dialog dialog, boolean backToOrigin) {
        if (Game.dialogs == null) dialogs = new ArrayList<>();
        for(Dialog oldDialog: dialogs){

            if(oldDialog != null && oldDialog.isShowing()){
                if(backToOrigin){
                    try{
                        oldDialog.cancel();

                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
        dialogs.clear();
        if(dialog!= null) dialogs.add(dialog);
    }

    public static void updateResources(){
        context.getResources().updateConfiguration(configuration,context.getResources().getDisplayMetrics());
    }

    private static long timeOffset;

    public static void checkMaintenance(){
        // Boolean.valueOf gives false for a missing entry, so having no "maintenance" value counts
        // as normal operation and clears any pending logout time.
        if(Boolean.valueOf(Game.gameData.getConfigValue("maintenance"))){
            // The logout time is set only on the first call in maintenance, so the dialog appears
            // once and the 120 s countdown starts from that moment.
            if(gameData.getLogoutTime() == 0){
                gameData.setLogoutTime(System.currentTimeMillis());
                float hours = 2.0f;
                // hours is fixed at 2.0, so the message always shows "2".
                new InfoDialog2(Game.currentActivity, Game.context.getString(R.string.wartungsarbeiten), Game.context.getString(R.string.wartung_hint,String.valueOf(Math.round(hours))), null).show();
            }
        }else gameData.setLogoutTime(0L);
        // Runs on every call. During maintenance, each call shows the countdown toast until the
        // 120 s have passed, and then closes the game.
        checkLogoutTimer();
    }

    /**
     * Runs every ~2.3 s from the loop. Each longer step fires when its own interval has passed
     * since its last timestamp, and it updates that timestamp only at the end of the step.
     */
    public static void gameTick(){
        try{
            // Saving can be switched off by either setAutoSave or setPingEnabled.
            if(autoSave && pingEnabled){
                getGameData().getPlayerWallet().save();
            }
            LocalBroadcastManager.getInstance(Game.application).sendBroadcast(new Intent("ch.pala.resources.mainUiElements"));
            getGameData().getTimer().tick();

            // Roughly every 10 s the current hour of day is compared with the saved one. Example:
            // saved 13 and now 14:00:05, so the daily tasks run and the daily state is reset.
            if(System.currentTimeMillis() - lastHourCheck > 10281) {
                DateTime nowDate = new DateTime();
                if(gameData.getSavedHour() != nowDate.getHourOfDay()){
                    gameData.getDailyTasks().run();
                    gameData.resetDaily();
                }
                lastHourCheck = System.currentTimeMillis();
            }

            // Roughly every 15 s the ping is sent. Until the first fix, a one-time LocationSync
            // runs once there is a last location with accuracy and the user counts as active.
            if(System.currentTimeMillis() - lastPingPoll > 15281){
                sendPing();
                if(!gpsFixed){
                    if(gameData.getPlayerData().getLastLocation() != null ){
                        if(checkInactivity()){
                            if(gameData.getPlayerData().getLastLocation().hasAccuracy()){
                                gpsFixed = true;
                                LocationSync.run();
                            }
                        }
                    }
                }
                lastPingPoll = System.currentTimeMillis();
            }


            // Roughly every 312 s. LocationSync is skipped on the first pass, while lastSyncCheck
            // is still 0, and otherwise runs only after a fix and while the user is active.
            if(System.currentTimeMillis() - lastSyncCheck > 312073) {
                if(lastSyncCheck != 0 && gpsFixed) if(checkInactivity()) LocationSync.run();
                if(syncTask != null){
                    syncTask.sync();
                }
                lastSyncCheck = System.currentTimeMillis();
            }

            // Roughly every 91 s. rand falls in 0 to 5, so the extra broadcast goes out on about
            // one pass in six.
            if(System.currentTimeMillis() - lastStatsPoll > 90897) {
                GameSession.refresh();
                int rand = (int) (Math.random() * 6);
                if(rand == 1){
                    Intent intent = new Intent("ch.pala.resources.ee1");
                    LocalBroadcastManager.getInstance(Game.application).sendBroadcast(intent);
                }
                lastStatsPoll = System.currentTimeMillis();
            }

            } catch (Exception e){
                Utils.logDebug("GAMELOOPERROR: " + e.toString());
            }
        }

        /**
         * Empties the cache and resets each loader singleton, so the next session loads fresh
         * data.
         */
        public static void resetServices(){
            CacheLoader.getInstance().clear();
            ItemLoader.getInstance().reset();
            PlayerWallet.getInstance().reset();
            FaLoader.getInstance().reset();
            FabLoader.getInstance().reset();
            SmLoader.getInstance().reset();
            SgLoader.getInstance().reset();
            LogLoader.getInstance().reset();
            ProductionLoader.getInstance().reset();
            SettingsLoader.getInstance().reset();
            ContractLoader.getInstance().reset();
            ShopLoader.getInstance().reset();
            ResearchLoader.getInstance().reset();
            LoanLoader.getInstance().reset();
        }

    /**
     * Uses a new editor instead of prefsEditor. Nothing is left pending on the shared editor,
     * because every put commits at once.
     */
    public static void removePref(String propID){
        prefs.edit().remove(propID).commit();
    }

    public static void clearPrefs(){
        prefs.edit().clear().commit();
    }


    /**
     * Closes any previous GameState before replacing it. The build id, device name, user agent and
     * locale set below come from ServerConfig, Build and Utils.
     */
    public static void initGameState(boolean destroyCache){
        if(gameData != null){
            gameData.close();
        }
        gameData = new GameState();
        gameData.reset();
        if(destroyCache) Utils.initCache(application);
        ServerConfig config = new ServerConfig(Game.application);
        setConnectivityManager(config.getConnectivity());
        getGameData().setBuildId(config.getBuildId());
        getGameData().setDeviceName(getDeviceName());
        getGameData().setUserAgent(Utils.getAppVersion(application));
        getGameData().setLocale(Utils.getAppBuild(application));
    }

    /**
     * Cancels every tracked dialog whether it is showing or not. Exceptions are printed, and the
     * list is emptied afterwards.
     */
    public static void dismissDialogs(){
        if(dialogs == null) return;
        for(Dialog dialog: dialogs){
            if(dialog != null) {
                try {
                    dialog.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        dialogs.clear();
    }

    /**
     * dbHelper must be non-null. The database name is read after close but before the reference is
     * dropped, so the right file is deleted.
     */
    public static void resetDbHelper(){
        dbHelper.close();
        application.deleteDatabase(dbHelper.getDatabaseName());
        dbHelper = null;
        initDbHelper(Game.currentActivity);
    }

    /**
     * Stops the loop, then closes the game data and finishes the current activity through
     * finishActivity.
     */
    public static void closeGame(){

        stopGameLoop();
        finishActivity(currentActivity);

    }

    /**
     * Example: calls one to four bring the count to 4, 3, 2 and 1, and each restarts StartScreen.
     * The fifth call reaches 0 and kills the process at once.
     */
    public static void restartApp(){
        restartCount -= 1;
        if(restartCount <= 0){
            Game.killAppDelayed(0);
        }else{
            Utils.logDebug("RESTARTING APP! "+restartCount);
            closeGame();
            Utils.resetApp(context);
            Intent intent = new Intent(application, StartScreen.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
            application.startActivity(intent);
        }
    }

    /**
     * Any exception is swallowed. If gameData.close throws, the activity is not finished; with a
     * null activity the game data is still closed.
     */
    public static void finishActivity(Activity activity){
        try{
            gameData.close();
            activity.finish();
            System.gc();
        } catch (Exception e){
        }
    }

    public static void sendPing(){
        // No ping is sent without player data and a wallet, or while the play time is 0 or less.
        if(Game.getGameData() == null || Game.getGameData().getPlayerData() == null || Game.getGameData().getPlayerWallet() == null || Game.getGameData().getPlayerData().getPlayTime() <= 0) return;
        // The "d" field joins the user id, latitude, longitude, a fixed 0 and the session id with
        // semicolons.
        String pingData = gameData.getUserId()+";"+gameData.getPlayerData().getPosition().getLatitude()+";"+gameData.getPlayerData().getPosition().getLongitude()+";"+ (0)+";"+gameData.getSessionId();
        HttpRequest httpRequest = new HttpRequest(false);
        List<NameValuePair> postData = new ArrayList<>();
        postData.add(new NameValuePair("d", pingData));
        // The three stored floats are cut to int, and each one is sent only when it is non-zero.
        int trD1 = (int) Game.getPrefFloat("trD1", 0);
        int trD2 = (int) Game.getPrefFloat("trD2", 0);
        int trD3 = (int) Game.getPrefFloat("trD3", 0);
        if(trD1 != 0) postData.add(new NameValuePair("trD1", String.valueOf(trD1)));
        if(trD2 != 0) postData.add(new NameValuePair("trD2", String.valueOf(trD2)));
        if(trD3 != 0) postData.add(new NameValuePair("trD3", String.valueOf(trD3)));
        Utils.logDebug("Ping Postdata fuss: " + String.valueOf(trD1));
        Utils.logDebug("Ping Postdata: velo" + String.valueOf(trD2));
        Utils.logDebug("Ping Postdata: vehicle" + String.valueOf(trD3));
        httpRequest.setCallback(new RequestCallback(){
            @Override
            public void onSuccess(String s) {
                // The reply "dbl" closes the game before any parsing.
                if(s.equals("dbl")){
                    Utils.showToast(Game.context,Game.context.getString(R.string.doubledevice));
                    Game.closeGame();
                    return;
                }
                // Any other reply is ten semicolon-separated numbers. A field that is not a number
                // jumps to the catch below, skipping the remaining updates, but checkMaintenance
                // and the broadcasts still run.
                String[] result = s.split(";");
                try{
                    int trD = Integer.parseInt(result[0]);
                    long serverTime = Long.parseLong(result[1]);
                    int maint = Integer.parseInt(result[2]);
                    int speed = Integer.parseInt(result[3]);
                    long lastGps = Long.parseLong(result[4]);
                    long lastStats = Long.parseLong(result[5]);
                    int tt = Integer.parseInt(result[6]);
                    int trTh = Integer.parseInt(result[7]);
                    int st = Integer.parseInt(result[8]);
                    lastServerTime = Long.parseLong(result[9]);
                    gameData.getPlayerData().setServerTime(serverTime);
                    try{
                        // Server time arrives in seconds. Example: device clock 1,000,300,000 ms
                        // against server 1,000,000 s gives an offset of +300,000 ms, meaning the
                        // device is 300 s ahead and is exactly at, not over, the default
                        // threshold.
                        setTimeOffset((System.currentTimeMillis() - serverTime*1000));

                    }catch (NumberFormatException e){
                        e.printStackTrace();
                    }
                    checkTimeCheat();



                    // A maintenance flag of 1 is written into the config and triggers logout right
                    // away; any other value marks the config as not in maintenance.
                    if(maint == 1){
                        gameData.getConfig().put("maintenance","true");
                        logout();
                    }else{
                        gameData.getConfig().put("maintenance","false");
                    }
                    gameData.getPlayerData().setSpeed(speed);
                    gameData.getPlayerData().setLastGpsTime(lastGps);
                    gameData.getPlayerData().setLastStatTime(lastStats);
                    gameData.getPlayerData().setTrackTime(tt);
                    gameData.getPlayerData().setVehicleSpeed(st);

                    // A level below the threshold sends one broadcast and a level above it sends
                    // the other; an equal level sends neither.
                    if(gameData.getPlayerData().getLevel() < trTh){
                        LocalBroadcastManager.getInstance(Game.application).sendBroadcast(new Intent("ch.pala.resources.indiincatmos"));
                    }
                    if(gameData.getPlayerData().getLevel() > trTh){
                        LocalBroadcastManager.getInstance(Game.application).sendBroadcast(new Intent("ch.pala.resources.indidecatmos"));
                    }
                    gameData.getPlayerData().setThreshold(trTh);

                    // When the server reports trD as 1, the four stored floats are reset to 0. The
                    // event shows trD1, the value read before this request was sent.
                    if (trD == 1) {
                        Game.putPrefFloat("trD1", 0);
                        Game.putPrefFloat("trD2", 0);
                        Game.putPrefFloat("trD3", 0);
                        Game.putPrefFloat("trD0", 0);
                        if(Game.getSyncTask()!=null) Game.getSyncTask().showEvent(R.string.event_trekker, trD1);
                    }
                }catch(NumberFormatException e){
                    e.printStackTrace();
                }
                checkMaintenance();
                LocalBroadcastManager.getInstance(Game.application).sendBroadcast(new Intent("ch.pala.resources.mainUiElements"));
                LocalBroadcastManager.getInstance(Game.application).sendBroadcast(new Intent("ch.pala.resources.allAdapters"));
            }
        @Override
        public void onFailure() {
            Utils.logDebug("REGULAR SYNC ANSWER: FAIL");

            }

            @Override
            public void onError(VolleyError error) {

            }
        });
        httpRequest.post("https://ssl2.example/2760/ping.php",postData);
    }

    private static boolean loggingOut = false;

    public static long getBuildKey() {
        return buildKey;
    }


    /**
     * Example: manufacturer "Maker" with model "Maker X1" gives "Maker X1"; with model "X1" it
     * also gives "Maker X1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    private static long buildKey = 4088810775L;

    public static void setBuildKey(long buildKey) {
        Game.buildKey = buildKey;
    }

    public static void setImmersiveMode(boolean immersiveMode) {
        Game.immersiveMode = immersiveMode;
    }

    public static GameState getGameData() {
        return gameData;
    }

    public static void setCurrentActivity(Activity currentActivity) {
        Game.currentActivity = currentActivity;
    }

    public static void setActive(boolean active) {
        Game.active = active;
    }

    public static void setConnectivityManager(ConnectivityManager connectivityManager) {
        Game.connectivityManager = connectivityManager;
    }

    public static SyncTask getSyncTask() {
        return Game.syncTask;
    }

    /**
     * A null argument is ignored and the current game data is kept. Otherwise the new data's daily
     * tasks are started if it has any.
     */
    public static void setGameData(GameState gameData) {
        if(gameData != null){
            Game.gameData = gameData;
            if(Game.gameData.getDailyTasks()!= null){
                Game.gameData.getDailyTasks().start();
            }
        }
    }

    /**
     * Returns the stored custom language, or else the first locale of the shared configuration. It
     * therefore needs applyCustomConfig to have run, which init ensures.
     */
    public static String getLanguage(){
        String langCode;
        // get language code
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            langCode = configuration.getLocales().get(0).getLanguage();
        } else {
            langCode = configuration.locale.getLanguage();
        }
        String customLangCode = Game.getPrefString("opt_customlang", langCode.split("_")[0]);
        return customLangCode;
    }

    public static float[] getAccelerometer() {
        return accelerometer;
    }



    public static void setPingEnabled(boolean pingEnabled) {
        Game.pingEnabled = pingEnabled;
    }


    public static Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Stores the index, rebuilds the configuration and applies it to the localized context's
     * resources at once.
     */
    public static void setFontSize(int sizeIndex){
        Game.putPrefInt("pref_fontsize",sizeIndex);
        applyCustomConfig(Game.application);
        context.getResources().updateConfiguration(configuration,context.getResources().getDisplayMetrics());
    }

    public static double getAzimuthDegrees(){
        if (Game.azimuth == null) {
            azimuth = 0f;
        }
        // The azimuth is taken as radians and mapped into the range 0 to 360. Example: −π/2 gives
        // −90 + 360 = 270, and 270 % 360 = 270.
        return (Math.toDegrees(azimuth) + 360) % 360;
    }



    public static void setSyncTask(SyncTask syncTask) {
        Game.syncTask = syncTask;
    }

    public static float[] getMagnetometer() {
        return magnetometer;
    }

    public static void setSoundEnabled(boolean soundEnabled) {
        Game.soundEnabled = soundEnabled;
    }

    public static long getLastInteractionTime() {
        return lastInteractionTime;
    }

    public static void setPaused(Boolean state) {
        paused = state;
    }

    public static DatabaseHelper getDbHelper() {
        return dbHelper;
    }

    public static void setTrackerActive(boolean trActive) {
        trackerActive = trActive;
    }

    /**
     * Created on first use with the application context, and GameSession.refresh is called at that
     * moment.
     */
    public static ActivityTracker getLocationHelper(){
        if(locationHelper == null){
            Utils.logDebug("LOCATION HELPER INITIALISIEREN");
            locationHelper  = new ActivityTracker(Game.application);
            GameSession.refresh();
        }
        return locationHelper;
    }

    public static void setAutoSave(boolean autoSave) {
        Game.autoSave = autoSave;
    }

    @Override public void onCreate() {
        super.onCreate();
        application = this;
        // context stays null until init reaches createLocalizedContext.
        context = null;
        // On API 26 and later, an AlarmReceiver is registered with the local broadcast manager
        // before init runs.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BroadcastReceiver notificationReceiver = new AlarmReceiver();
            LocalBroadcastManager.getInstance(Game.application).registerReceiver(notificationReceiver, new IntentFilter());
        }

        init();
    }
}
