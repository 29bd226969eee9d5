package com.pririlia.myquran.data;

import com.pririlia.myquran.R;

public class Constants {

    /**
     * An icon per surah: surah n uses drawables[n - 1]. The placeholder shapes are used in turn.
     */
    public static final int[] drawables = new int[114];

    static {
        int[] shapes = {R.drawable.surah_icon_1, R.drawable.surah_icon_2, R.drawable.surah_icon_3};
        for (int i = 0; i < drawables.length; i++) {
            drawables[i] = shapes[i % shapes.length];
        }
    }
}
