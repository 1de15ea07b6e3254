/*
 * The app's Glide module must be the only one ManifestParser finds through the manifest's
 * meta-data, and its applyOptions must set the builder's decode format to PREFER_ARGB_8888.
 * GlideBuilder offers no getter for that format, so the test reads the private field decodeFormat
 * by reflection.
 */
package com.bradator.bharatanenenunewsongs;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void applyOptionsPrefersArgb8888() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Glide finds the module through the manifest's meta-data, as the app would.
        List<GlideModule> modules = new ManifestParser(app).parse();
        assertEquals(1, modules.size());
        GlideBuilder builder = new GlideBuilder(app);
        modules.get(0).applyOptions(app, builder);
        // If GlideBuilder has no field of this name, getDeclaredField throws NoSuchFieldException
        // and the test fails.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}
