/*
 * A Robolectric test that inflates each listed layout under the en, es, fr and ro qualifiers and
 * gathers the text and hint of every TextView. Each other language must give the same number of
 * entries as English, with a different string at each position.
 */
package com.caldeza.microiqlock;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class LanguagesTest {
    private static final int[] SCREENS_AND_DIALOGS = {R.layout.activity_history, R.layout.activity_history_popup,
            R.layout.activity_instructions, R.layout.activity_main, R.layout.activity_maps, R.layout.activity_settings,
            R.layout.activity_splash, R.layout.history_log, R.layout.instructions_child_layout,
            R.layout.instructions_parent_layout, R.layout.listedinstructions_layout, R.layout.progress_row,
            R.layout.set_names_layout, R.layout.set_phoneinfo_layout, R.layout.set_userpass_layout, R.layout.spinner_item};

    /**
     * Walks the tree depth-first, so entries from each language line up by position; a missing
     * hint shows as the word null after the bar.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText() + "|" + ((TextView) view).getHint());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void everyScreenAndDialogInflatesInEachLanguageWithItsOwnWords() {
        List<String> english = null;
        for (String language : new String[] {"en", "es", "fr", "ro"}) {
            // The qualifiers are set before the host activity is built, so inflation picks that
            // language's resources.
            RuntimeEnvironment.setQualifiers(language);
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            List<String> shown = new ArrayList<>();
            for (int layout : SCREENS_AND_DIALOGS) {
                // Inflating against a FrameLayout without attaching gives the root its layout
                // parameters but leaves it outside any view tree.
                texts(LayoutInflater.from(host).inflate(layout, new FrameLayout(host), false), shown);
            }
            if (english == null) {
                english = shown;
                continue;
            }
            // Equal counts show that each language's layouts hold the same text views, which the
            // position-by-position check needs.
            assertEquals(english.size(), shown.size());
            for (int i = 0; i < shown.size(); i++) {
                // empty views, the map stand-in's own text and "OK" (French and Romanian too) aside
                if (!english.get(i).matches("\\|null|OK\\|null|Map type(?s).*")) assertNotEquals(language, english.get(i), shown.get(i));
            }
        }
    }
}
