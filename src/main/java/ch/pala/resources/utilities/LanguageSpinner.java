/*
 * Lists the game's language codes in a Spinner, each shown by its own name in its own language,
 * preselects the current game language and passes a newly picked code to the listener. The
 * constructor registers the object as the Spinner's item listener, and selected keeps the shown
 * position so that only real changes are reported.
 */
package ch.pala.resources.utilities;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ch.pala.resources.Colors;
import ch.pala.resources.Game;
import ch.pala.resources.callbacks.LanguageSelectListener;

/**
 * Fills a Spinner with the game's languages, each named in itself, shows the current one and
 * tells its listener the code of the one the player picks.
 */
public class LanguageSpinner implements AdapterView.OnItemSelectedListener {

    private final String[] codes = Colors.supportedLanguages;
    private LanguageSelectListener listener;
    private int selected;

    public LanguageSpinner(Context context, Spinner spinner) {
        List<String> names = new ArrayList<>();
        for (String code : codes) {
            Locale locale = new Locale(code);
            // For "fr", getDisplayLanguage gives "français", shown as "Français".
            names.add(Utils.capitalize(locale.getDisplayLanguage(locale)));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // A language missing from the list makes indexOf return -1, so the first entry is shown.
        selected = Math.max(0, Arrays.asList(codes).indexOf(Game.getLanguage()));
        spinner.setSelection(selected);
        spinner.setOnItemSelectedListener(this);
    }

    public void setOnLanguageSelectListener(LanguageSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Drops reports of the position already shown, such as the Spinner's report of its initial
        // selection after layout.
        if (position == selected) return;
        selected = position;
        if (listener != null) listener.onLanguageSelected(codes[position]);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
