package com.beltenor.roro;

import static com.beltenor.roro.TestSupport.app;
import static org.junit.Assert.assertEquals;

import android.content.pm.PackageManager;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void registeredModuleSetsArgb8888OnTheBuilder() throws Exception {
        String module = app().getPackageManager().getApplicationInfo(app().getPackageName(),
                PackageManager.GET_META_DATA).metaData.keySet().iterator().next();
        f_2 builder = new f_2();
        ((com.bumptech.glide.d.a) Class.forName(module).getDeclaredConstructor().newInstance()).a(builder);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, builder.g);
    }
}
