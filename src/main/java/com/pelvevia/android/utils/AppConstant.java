/*
 * Holds integer constants in two groups. The values 2, 3 and 4 tell crop, photo and take-photo
 * intents apart, and 0 and 1 tell below KitKat from KitKat and above.
 */
package com.pelvevia.android.utils;

/***********************************************************
 * @Description : 常量类
 ***********************************************************/
public class AppConstant {

    public static final int INTENT_CROP = 2;
    public static final int INTENT_PHOTO = 3;
    public static final int INTENT_TAKEPHOTO = 4;
    public static final int KITKAT_ABOVE = 1;
    public static final int KITKAT_LESS = 0;

}
