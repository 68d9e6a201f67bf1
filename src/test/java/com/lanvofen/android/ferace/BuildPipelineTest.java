/*
 * Checks that the hand-written R class in com.lanvofen.android resolves to the generated one under
 * the app's package, and which index letter CharacterParser files names under.
 */
package com.lanvofen.android.ferace;

import android.app.Application;
import android.content.Context;

import com.lanvofen.android.ferace.utils.CharacterParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/** The build's joins: the app's resources under its own manifest, and a first-commit rule. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BuildPipelineTest {

    @Test
    public void handWrittenRAgreesWithTheGeneratedOne() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.hoinnet.android.cmcc.wear", context.getPackageName());
        // Equal ids and equal resolved strings mean a lookup through either R reaches the same
        // resource.
        assertEquals(com.hoinnet.android.cmcc.wear.R.string.app_name, com.lanvofen.android.R.string.app_name);
        assertEquals(context.getString(com.hoinnet.android.cmcc.wear.R.string.app_name),
                context.getString(com.lanvofen.android.R.string.app_name));
        assertEquals(com.hoinnet.android.cmcc.wear.R.style.AppBaseTheme, com.lanvofen.android.R.style.AppBaseTheme);
    }

    /** The letter a contact or friend is filed under in the side index. */
    @Test
    public void characterParserFilesNamesUnderTheirInitial() {
        // A Chinese name is filed under its initial's letter and a Latin one under its first
        // letter in upper case, while a leading digit or an empty name goes under #.
        assertEquals("Z", CharacterParser.convert("张三"));
        assertEquals("B", CharacterParser.convert("bob"));
        assertEquals("#", CharacterParser.convert("9lives"));
        assertEquals("#", CharacterParser.convert(""));
    }
}
