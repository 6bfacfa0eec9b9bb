// Stand-in for the image loader's module interface, under the obfuscated name that GlideConfiguration
// implements; the served Glide does not have it. Only the member GlideConfiguration overrides.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
