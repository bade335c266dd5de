/*
 * Static shortcuts that look up strings, drawables, dimensions, colours and integers by resource
 * id through the application instance's Resources, so callers need no Context of their own.
 */
package com.talronix.pepoandroid.helpers;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.talronix.pepoandroid.MyApplication;

public class ResourceHelper {

    /* Methods to be used if context not present.
    * Have used MyApplication to get the resources */
    public static String getStringValue(int resourceStringValue){
        return MyApplication.getInstance().getResources().getString(resourceStringValue);
    }

    public static Drawable getDrawableValue(int resourceDrawableValue){
        return MyApplication.getInstance().getResources().getDrawable(resourceDrawableValue);
    }

    public static int getDimensionValue(int dimension){
        // getDimension returns pixels as a float and the cast drops the fraction, so 12.75px
        // becomes 12.
        return (int) MyApplication.getInstance().getResources().getDimension(dimension);
    }

    public static Resources getResources(){
        return MyApplication.getInstance().getResources();
    }

    public static int getColorValue(int colorResource){ return MyApplication.getInstance().getResources().getColor(colorResource);}

    public static String getFormattedString(int resourceStringValue, Object ...stuff){
        // The varargs array is passed on as the format arguments, so getFormattedString(id, 3,
        // "x") fills the string's placeholders in order.
        return MyApplication.getInstance().getResources().getString(resourceStringValue, stuff);
    }

    public static Integer getIntegerValue(int integerValue, Object ...stuff){
        // Only the id is used; any extra arguments have no effect.
        return MyApplication.getInstance().getResources().getInteger(integerValue);
    }
}
