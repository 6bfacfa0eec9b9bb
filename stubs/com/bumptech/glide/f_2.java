// Stand-in for the image loader's builder, under the obfuscated name that GlideConfiguration takes;
// the served Glide does not have it. Only the decode format field GlideConfiguration sets.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g = DecodeFormat.DEFAULT;
}
