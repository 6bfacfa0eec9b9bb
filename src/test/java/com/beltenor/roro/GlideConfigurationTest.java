/*
 * Checks that the Glide modules declared in the manifest set the decode format to ARGB_8888
 * exactly once, by recording every setDecodeFormat call on a builder they configure.
 */
package com.beltenor.roro;

import static com.beltenor.roro.TestSupport.app;
import static org.junit.Assert.assertEquals;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void moduleInTheManifestSetsArgb8888OnGlidesBuilder() {
        List<DecodeFormat> formats = new ArrayList<>();
        // The subclass records each format before passing it on, so the assertion sees both which
        // value was set and how many times.
        GlideBuilder builder = new GlideBuilder(app()) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                formats.add(format);
                return super.setDecodeFormat(format);
            }
        };
        // As Glide.get does: each module its manifest parser finds applies its options.
        for (GlideModule module : new ManifestParser(app()).parse()) {
            module.applyOptions(app(), builder);
        }
        assertEquals(List.of(DecodeFormat.PREFER_ARGB_8888), formats);
    }
}
