/*
 * Answers translation requests through an Android Context. Id lookups return that context's string
 * resource, and text lookups return the given English text. Scope and format arguments are not
 * used by either method.
 */
package app.payment5;

import android.content.Context;

import card.reader.Translations;

public final class ContextStringResolver implements Translations {
    private final Context context;


    public ContextStringResolver(Context context) {
        this.context = context;
    }


    @Override
    public String translateById(TranslationScope translationScope, int id, Object... args) {
        return context.getString(id);
    }

    @Override
    public String translate(TranslationScope scope, String english, Object... args) {
        return english;
    }
}
