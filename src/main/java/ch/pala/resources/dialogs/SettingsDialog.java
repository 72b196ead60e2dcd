/*
 * Each control writes its Game preference as soon as it changes; there is no save step. Language
 * and font-size changes are also sent as local broadcasts. The sound row shows the chosen
 * notification sound, and picking one launches the system ringtone picker from the given activity.
 * While the dialog is started, it listens for "ch.pala.resources.customsoundselected" to redraw
 * that row.
 */
package ch.pala.resources.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.pala.resources.Game;
import ch.pala.resources.R;
import ch.pala.resources.utilities.LanguageSpinner;

/**
 * The player's options, stored as Game preferences: language (opt_customlang), font size
 * (pref_fontsize, 0 to 4), tracker service (opt_trackerservice), news at start
 * (opt_show_news_startup) and the notification sound, picked with the ringtone picker; the
 * screen's onActivityResult (request code 99) stores that choice.
 */
public class SettingsDialog extends Dialog {

    private final TextView soundView;

    private final BroadcastReceiver soundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showSound();
        }
    };

    public SettingsDialog(final Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_settings);

        new LanguageSpinner(Game.context, (Spinner) findViewById(R.id.dlg_lang)).setOnLanguageSelectListener(lang -> {
            // Selecting the current language again neither saves nor broadcasts anything.
            if (!lang.equals(Game.getLanguage())) {
                Game.setLanguage(lang);
                broadcast("ch.pala.resources.languagechange");
            }
        });

        SeekBar fontSize = findViewById(R.id.dlg_fontsize);
        // An unset size (-1) gives the same scale as size 1.
        fontSize.setProgress(Math.max(Game.getPrefInt("pref_fontsize", 1), 0));
        fontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only changes made by the player are saved and broadcast; setProgress calls from
                // code are skipped.
                if (!fromUser) return;
                Game.setFontSize(progress);
                broadcast("ch.pala.resources.fontscalechange");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        CheckBox tracker = findViewById(R.id.dlg_tracker);
        tracker.setChecked(Game.getPrefBoolean("opt_trackerservice", false));
        // The service starts when the main screen stops (Game.startTrackerService) and stops when it comes back.
        tracker.setOnCheckedChangeListener((b, checked) -> Game.putPrefBoolean("opt_trackerservice", checked));

        CheckBox news = findViewById(R.id.dlg_news);
        // News at start defaults to on, and the tracker above defaults to off, when no preference
        // is stored.
        news.setChecked(Game.getPrefBoolean("opt_show_news_startup", true));
        news.setOnCheckedChangeListener((b, checked) -> Game.putPrefBoolean("opt_show_news_startup", checked));

        soundView = findViewById(R.id.dlg_sound);
        showSound();
        findViewById(R.id.dlg_sound_pick).setOnClickListener(v -> {
            Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            // Passes the current custom sound, or null for the default, so the picker opens with
            // it selected.
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, customSound());
            // The pick is delivered to the activity's onActivityResult with request code 99, not
            // to this dialog. The dialog only redraws the row when the customsoundselected
            // broadcast arrives.
            activity.startActivityForResult(i, 99);
        });
        findViewById(R.id.dlg_close).setOnClickListener(v -> dismiss());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is registered in onStart and removed in onStop, so a closed dialog no
        // longer receives the broadcast.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(soundReceiver, new IntentFilter("ch.pala.resources.customsoundselected"));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(soundReceiver);
        super.onStop();
    }

    /** The chosen sound, or null for the default one. */
    private Uri customSound() {
        String file = Game.getPrefString("notif_audiofile", null);
        // The default flag wins: if notif_defaultaudio is true or no file is stored, the result is
        // null even when a file was saved.
        return Game.getPrefBoolean("notif_defaultaudio", true) || file == null ? null : Uri.parse(file);
    }

    private void showSound() {
        Uri uri = customSound();
        // A URI that RingtoneManager cannot resolve gives null. Like a null URI, it shows the
        // standard-sound text.
        Ringtone r = uri == null ? null : RingtoneManager.getRingtone(getContext(), uri);
        soundView.setText(r != null ? r.getTitle(getContext()) : Game.context.getString(R.string.standardklang));
    }

    private void broadcast(String action) {
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(action));
    }
}
