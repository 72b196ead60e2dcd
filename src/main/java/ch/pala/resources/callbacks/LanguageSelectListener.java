/*
 * Receives the language picked in a LanguageSpinner, as SettingsDialog uses it.
 */
package ch.pala.resources.callbacks;

public interface LanguageSelectListener {
    void onLanguageSelected(String lang);
}
