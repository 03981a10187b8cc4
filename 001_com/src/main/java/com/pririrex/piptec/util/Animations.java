/*
 * Loads an animation resource and attaches a listener in one call.
 */
package com.pririrex.piptec.util;

import android.content.Context;
import android.support.annotation.AnimRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class Animations {

    private Animations() {
    }

    @NonNull
    public static Animation loadAnimation(@NonNull Context context, @AnimRes int animId,
            @Nullable Animation.AnimationListener listener) {
        Animation ret = AnimationUtils.loadAnimation(context, animId);
        // A null listener is passed straight through, which leaves the animation with no listener.
        ret.setAnimationListener(listener);

        return ret;
    }

}
